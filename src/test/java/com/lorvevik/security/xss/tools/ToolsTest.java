/*
 * Runs the command-line tools through their static main methods, capturing what they print to
 * standard output. The run helper keeps only the report lines: timings ending in " msecs",
 * "validating file: " headers and "*****" error markers. The tests then assert the count and
 * position of those lines. The apply test copies the sample inputs into a temporary folder and
 * passes their paths on standard input. It then checks that error markers belong only to
 * level3errors files and that cleaned copies are written beside the inputs.
 */
package com.lorvevik.security.xss.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each tool from the project root, as its users do, and reads what it prints or writes. */
public class ToolsTest {

    /**
     * A relative path, so it only resolves when the working directory is the project root.
     */
    private static final File INPUTS = new File("src/test/resources/com/lorvevik/security/xss");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Lets a tool's static main be passed as a method reference, such as
     * AntiSamyPerformanceLevel1Main::main. It declares Exception so tools with checked exceptions
     * still fit.
     */
    private interface Main {
        void main(String[] args) throws Exception;
    }

    private static List<String> run(Main tool, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on and the encoding is UTF-8, matching the decode below, so no printed
        // output is lost or garbled.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            tool.main(args);
        } finally {
            // Restored in finally so that stdout comes back even when a tool throws. Otherwise
            // later tests would print into a discarded buffer.
            System.setOut(out);
        }
        List<String> reports = new ArrayList<String>();
        for (String line : new String(printed.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            // Anything else a tool prints is dropped, so the counts asserted by each test cover
            // only these three kinds of line.
            if (line.endsWith(" msecs") || line.startsWith("validating file: ") || line.startsWith("*****")) {
                reports.add(line);
            }
        }
        return reports;
    }

    @Test
    public void level1TimesItsInputs() throws Exception {
        List<String> reports = run(AntiSamyPerformanceLevel1Main::main, "2", "1");
        assertEquals(12, reports.size());
        assertTrue(reports.get(2).startsWith("<b>Company Name</b>(38) --> "));
    }

    @Test
    public void level2TimesItsInputs() throws Exception {
        List<String> reports = run(AntiSamyPerformanceLevel2Main::main);
        assertEquals(10, reports.size());
        assertTrue(reports.get(9).startsWith("src/test/resources/com/lorvevik/security/xss/level3/V8_snippet7.html("));
    }

    @Test
    public void level3TimesItsInputs() throws Exception {
        List<String> reports = run(AntiSamyPerformanceLevel3Main::main, "1", "2");
        assertEquals(32, reports.size());
        assertTrue(reports.get(31).startsWith("src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet7.html("));
    }

    @Test
    public void applyReportsErrorsAndSavesCleanHtml() throws Exception {
        StringBuilder names = new StringBuilder();
        for (String dir : new String[] { "level3", "level3errors" }) {
            // The folder names are kept in the copied paths, because the check further down looks
            // for "level3errors" in the line before each error marker.
            File copy = temp.newFolder(dir);
            for (File input : new File(INPUTS, dir).listFiles()) {
                Files.copy(input.toPath(), new File(copy, input.getName()).toPath());
                names.append(new File(copy, input.getName()).getPath()).append('\n');
            }
        }
        InputStream in = System.in;
        // The tool reads one input path per line from standard input.
        System.setIn(new ByteArrayInputStream(names.toString().getBytes(StandardCharsets.UTF_8)));
        List<String> reports;
        try {
            reports = run(ApplyAntiSamyPolicyMain::main, "save-clean-html");
        } finally {
            // Restored in finally, for the same reason as stdout in run.
            System.setIn(in);
        }

        int errors = 0;
        for (int i = 0; i < reports.size(); i++) {
            if (reports.get(i).startsWith("*****")) {
                errors++;
                // Each marker must come straight after a line mentioning level3errors. So a level3
                // file with errors fails here, and so do two markers in a row. A marker as the
                // very first report line would make get(-1) throw.
                assertTrue(reports.get(i - 1), reports.get(i - 1).contains("level3errors"));
            }
        }
        assertEquals(15, errors);
        // The 45 report lines include the 15 markers counted above.
        assertEquals(45, reports.size());

        String clean = new String(Files.readAllBytes(
                new File(temp.getRoot(), "level3errors/V8_snippet3.clean.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(clean.contains("<li>Bring your questions</li>"));
        // Checks the saved text as a whole, so "script" must not appear anywhere in it, whether as
        // a tag, an attribute or plain text.
        assertFalse(clean.contains("script"));
        // Clean copies are also saved for level3 inputs, not only for those that produced errors.
        assertTrue(new File(temp.getRoot(), "level3/advancededitor.clean.html").isFile());
    }
}
