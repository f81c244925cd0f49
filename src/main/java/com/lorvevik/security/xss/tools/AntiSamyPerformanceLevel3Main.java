/*
 * Benchmarks the Level3 policy against a larger set of HTML, XHTML and text files read from disk,
 * using several threads at once. main reads every file into memory before creating the policy or
 * any thread. Each thread builds its own AntiSamy over the shared Policy, runs one untimed warm-up
 * scan, then times each input per iteration into its own slice of a shared array. A CountDownLatch
 * sized to the thread count holds main until all threads have finished. main then sums each
 * input's samples and prints the average milliseconds with a size figure.
 */
package com.lorvevik.security.xss.tools;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.Policy;

public class AntiSamyPerformanceLevel3Main {
	
    private static InputStream getStream(String res) throws Exception {
		return new FileInputStream(res);
   	}
	
    private static String readResource(String res) throws Exception {
    	InputStreamReader in = new InputStreamReader(getStream(res),"UTF-8");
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
    
    /**
     * Every entry is treated as a file path; there is no literal-markup case here. The list holds
     * one group under level3 and a parallel group under level3errors with the same file names. The
     * reported line order follows this array.
     */
    private static final String[] files = {  	
       	"src/test/resources/com/lorvevik/security/xss/level3/advancededitor.txt",
       	"src/test/resources/com/lorvevik/security/xss/level3/advancededitor.xhtml",
       	"src/test/resources/com/lorvevik/security/xss/level3/archive_tag.html",
       	"src/test/resources/com/lorvevik/security/xss/level3/community_ambassador_3.txt",
       	"src/test/resources/com/lorvevik/security/xss/level3/community_ambassador_3.xhtml",   
       	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet_facebook.html",
       	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet_linkedin.html",
       	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet_twitter.html",  
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet1.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet1.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet2.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet3.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet4.html",
       	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet5.html",
       	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet6.html",
       	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet7.html",
    
       	"src/test/resources/com/lorvevik/security/xss/level3errors/advancededitor.txt",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/advancededitor.xhtml",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/archive_tag.html",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/community_ambassador_3.txt",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/community_ambassador_3.xhtml",   
       	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet_facebook.html",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet_linkedin.html",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet_twitter.html",  
    	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet1.html",
    	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet1.html",
    	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet2.html",
    	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet3.html",
    	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet4.html",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet5.html",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet6.html",
       	"src/test/resources/com/lorvevik/security/xss/level3errors/V8_snippet7.html", 	
    	
    };


	public final static void main(String[] argv) throws Exception {

		// The first argument is the thread count and the second is the iteration count; each
		// defaults to 1 when absent.
		final int numOfThreads = argv.length > 0 ? Integer.valueOf(argv[0]) : 1;
		final int numOfIterations = argv.length > 1 ? Integer.valueOf(argv[1]) : 1;
		
		System.out.println("num of threads   : " + numOfThreads);
		System.out.println("num of iterations: " + numOfIterations);
				
		final String[] htmls = new String[files.length];
		for (int i = 0; i < files.length; ++i) {
			System.out.println("loading file: " + files[i]);
			// Reads every entry as a UTF-8 file. A path that cannot be opened throws from
			// getStream before the try in readResource, which ends main.
			htmls[i] = readResource(files[i]);			
		}		
		
		final Policy level3Policy = Policy.getInstance("src/main/resources/com/lorvevik/security/xss/AntiSamy-Level3.xml");		
		// Indexed [thread][iteration][input]. For example, with 2 threads and 4 iterations there
		// are 8 samples per input.
		final long[][][] parsingStats = new long[numOfThreads][numOfIterations][htmls.length];
		final CountDownLatch countDown = new CountDownLatch(numOfThreads); 
		
		System.out.println("starting threads ..."); 
		for (int threadIdx = 0; threadIdx < numOfThreads; ++threadIdx) {
			final int myThreadNum = threadIdx;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each thread gets its own AntiSamy instance, while the Policy object is
					// shared by all threads.
					AntiSamy antiSamy = new AntiSamy(level3Policy);			
							
					try {				
						antiSamy.scan("test", AntiSamy.SAX);		
											
						for (int iterIdx = 0; iterIdx < numOfIterations; ++iterIdx){
							try {
								for (int fileIdx = 0; fileIdx < htmls.length; ++fileIdx) {													
									System.out.print( myThreadNum + " " );
									// Only the scan call sits between the two clock reads, so
									// console printing and the per-iteration sleep are excluded.
									long start = System.currentTimeMillis();						
									antiSamy.scan(htmls[fileIdx], AntiSamy.SAX);
									long elapsed = System.currentTimeMillis() - start;
									parsingStats[myThreadNum][iterIdx][fileIdx] = elapsed;				
								}
							}catch(Exception ex) {
								// A failed scan is wrapped and rethrown. The outer catch wraps it
								// again, and finally still counts down the latch.
								throw new RuntimeException(ex);
							}
						
							// Waits 50 ms after each pass over all inputs, then ends that pass's
							// line of printed thread numbers.
							Thread.sleep(50);						
							System.out.println();		
						}
					}catch(Exception ex){
						throw new RuntimeException(ex);
					}finally {
						countDown.countDown();
					}
				}
			});
			
			thread.setName("thread " + threadIdx);
			thread.start();
		}
		
		// Blocks until every thread has counted down, including threads that stopped with an
		// exception.
		countDown.await();
		BigDecimal[] stats = new BigDecimal[htmls.length];
		for (int threadIdx = 0; threadIdx < numOfThreads; ++threadIdx) {
			for (int iterIdx = 0; iterIdx < numOfIterations; ++iterIdx){
				for (int fileIdx = 0; fileIdx < htmls.length; ++fileIdx) {
					// Sums the samples of every thread and iteration; the report divides by their count for
					// the mean. Needs at least one thread and one iteration, or stats entries stay null.
					if (threadIdx == 0 && iterIdx == 0){
						stats[fileIdx] = new BigDecimal(parsingStats[threadIdx][iterIdx][fileIdx]);
					}else {
						stats[fileIdx] = stats[fileIdx].add( new BigDecimal(parsingStats[threadIdx][iterIdx][fileIdx]) );
					}
				}
			}
		}
		
		System.out.println();
		for (int i = 0; i < stats.length; ++i){
			// Average equals sum divided by threads times iterations: 4 samples totalling 18 ms
			// print 4.5. The bracketed value doubles the character count, so a 500-character input
			// shows (1000).
			System.out.println(files[i] + "(" + htmls[i].length()*2 + ")" + " --> " + stats[i].doubleValue() / (numOfThreads * numOfIterations) + " msecs");
		}
	}
}
