/*
 * Reads file names from standard input one per line and scans each file with the Level3 AntiSamy
 * policy. It prints the scan time and any error messages for each file, and can save the cleaned
 * output. Command-line words choose SAX or DOM scanning, verbose printing of the input and cleaned
 * HTML, and saving. A failure on one file is reported on standard error, and the loop moves on to
 * the next name until input ends.
 */
package com.lorvevik.security.xss.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;

public class ApplyAntiSamyPolicyMain {

    private static final URL getResource(String res) {
        return ApplyAntiSamyPolicyMain.class.getResource(res);
   	}
    private static final String readFile(String filename) throws IOException {
        // Input files are decoded as windows-1252, while doSaveOutput writes its result as UTF-8.
        InputStreamReader in = new InputStreamReader(new FileInputStream(filename),"windows-1252");
        try {
            char[] buf = new char[1024];
            int read = -1;
            StringBuilder builder = new StringBuilder();

            while ((read=in.read(buf)) != -1) {
                builder.append(buf, 0, read);
            }

            return  builder.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            in.close();
        }
    }

    private static final String getFileName(BufferedReader in) throws Exception {
        // Returns null at end of input, which ends the loop in main. Trimming removes surrounding
        // whitespace, so a trailing space or carriage return does not become part of the path.
        String filename = in.readLine();
        if (filename != null){
            filename = filename.trim();
        }
        return filename;
    }
    public static void main(String[] args) throws Exception {

        boolean isVerbose = isVerbose(args);
        boolean isUseSax = isUseSax(args);
        boolean isSaveCleanHtml = isSaveCleanHtml(args);

        System.out.println("useSax: " + isUseSax + ", verbose: " + isVerbose + ", save-clean-html: " + isSaveCleanHtml);
        
        Policy level3Policy = Policy.getInstance("src/main/resources/com/lorvevik/security/xss/AntiSamy-Level3.xml");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // A blank line trims to "" rather than null, so it is attempted as a file. The per-file
        // catch reports the open failure.
        for (String filename = getFileName(in); filename != null; filename = getFileName(in)) {
            try {
                System.out.println("validating file: " + filename);
                String html = readFile(filename);
                CleanResults cleanResults = null;
                long start = System.currentTimeMillis();

                if (isUseSax)   {
                    // A new AntiSamy is built for every file, while the Policy is loaded once
                    // before the loop.
                    cleanResults = new AntiSamy(level3Policy).scan(html, AntiSamy.SAX);
                }else {
                    cleanResults = new AntiSamy(level3Policy).scan(html, AntiSamy.DOM);
                }

                System.out.println("parsing elapsed time: " + (System.currentTimeMillis() - start));

                List<String> list = cleanResults.getErrorMessages();
                if (isVerbose) {
                    System.out.println(html);
                }
                // The error heading, the messages and, in verbose mode, the cleaned HTML print
                // only when the scan reported errors.
                if (!list.isEmpty()) {
                    System.out.println("***** ERRORS ******");
                    for (String message : list) {
                        System.out.println(message);
                    }
                    if (isVerbose){
                        System.out.println(cleanResults.getCleanHTML());
                    }
                }
                System.out.println("\n\n");

                if (isSaveCleanHtml) {
                    doSaveOutput(filename, cleanResults.getCleanHTML());
                }

            }catch(Exception e) {
                System.err.println("!!!! ERROR processing file: " + filename);
                System.err.println(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static void doSaveOutput(String filename, String cleanHtml) throws Exception {
        OutputStreamWriter writer = null;
        try {
            // Replaces the text after the last dot with "clean.html": "in/page.xhtml" becomes
            // "in/page.clean.html". A name with no dot makes substring throw. That exception is
            // not an IOException, so it reaches the per-file catch in main.
            String saveToFileName = filename.substring(0, filename.lastIndexOf('.')) + ".clean.html";
            System.out.println("saving clean html: " + saveToFileName);
            writer = new OutputStreamWriter(new FileOutputStream(saveToFileName), "utf-8");
            writer.append(cleanHtml);
            writer.flush();
        } catch (IOException e) {
            System.err.println("error writing to file: " + e.getMessage());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private static boolean isSaveCleanHtml(String[] args) {
        return hasWord(args, "save-clean-html");
    }

    private static boolean isUseSax(String[] args) {
        // SAX is used unless "dom" is given without "sax". Passing both words still selects SAX.
        return !hasWord(args, "dom") || hasWord(args, "sax");
    }

    private static boolean isVerbose(String[] args) {
        return hasWord(args, "verbose");
    }

    /**
     * Matching ignores case and compares whole arguments, so "Verbose" counts but "verbose=1" does
     * not.
     */
    private static boolean hasWord(String[] args, String word) {
        if (args.length <= 0){
            return false;
        }
        for (String one : args){
            if (one.equalsIgnoreCase(word)){
                return true;
            }
        }
        return false;
    }
}
