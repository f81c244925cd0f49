/*
 * Times AntiSamy scans of a fixed set of inputs under the Level1 policy while several threads scan
 * at once. main loads every input first, then starts the requested threads. Each thread has its
 * own AntiSamy, but all threads share one Policy. Each thread times every input once per iteration
 * and writes into its own slice of a shared array. main waits on a latch for all threads, then
 * prints the mean milliseconds for each input.
 */
package com.lorvevik.security.xss.tools;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.Policy;

public class AntiSamyPerformanceLevel1Main {
	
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
     * Entries starting with "src/" are paths, resolved against the working directory and read in
     * main. Any other entry is scanned as literal markup. One path is listed twice, so it is timed
     * and reported on two lines.
     */
    private static final String[] files = {
    	"Some text and description",    	
    	"the 1500s, when an unknown printer took a galley of type and scrambled it to make a type specimen book. It has survived not only five centuries, but also the leap into electronic typesetting, remaining essentially unchanged. It was popularised in the 1960s with the release of Letraset sheets containing Lo",
    	"<b>Company Name</b>",
    	"<b><i>Company Name</i></b>",    	
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet1.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet1.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet2.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet3.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet4.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet5.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet6.html",
    	"src/test/resources/com/lorvevik/security/xss/level3/V8_snippet7.html",     	   	
    };

	public final static void main(String[] argv) throws Exception {

		// The optional arguments are the thread count and then the iteration count, each
		// defaulting to 1. A non-numeric argument makes Integer.valueOf throw before any loading
		// starts.
		final int numOfThreads = argv.length > 0 ? Integer.valueOf(argv[0]) : 1;
		final int numOfIterations = argv.length > 1 ? Integer.valueOf(argv[1]) : 1;
		
		System.out.println("num of threads   : " + numOfThreads);
		System.out.println("num of iterations: " + numOfIterations);
				
		final String[] htmls = new String[files.length];
		for (int i = 0; i < files.length; ++i) {
			System.out.println("loading file: " + files[i]);
			if (files[i].startsWith("src/")) {
				htmls[i] = readResource(files[i]);
			}else {
				htmls[i] = files[i];
			}
		}		
		
		final Policy policy = Policy.getInstance("src/main/resources/com/lorvevik/security/xss/AntiSamy-Level1.xml");		
		// Indexed [thread][iteration][input]. Cells start at 0, so a thread that stops early
		// leaves zeros that still count toward the mean.
		final long[][][] parsingStats = new long[numOfThreads][numOfIterations][htmls.length];
		final CountDownLatch countDown = new CountDownLatch(numOfThreads); 
		
		System.out.println("starting threads ..."); 
		for (int threadIdx = 0; threadIdx < numOfThreads; ++threadIdx) {
			final int myThreadNum = threadIdx;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AntiSamy antiSamy = new AntiSamy(policy);			
							
					try {				
						// This scan is not timed, so any cost special to the first scan on this
						// instance stays out of the samples.
						antiSamy.scan("test", AntiSamy.SAX);		
											
						for (int iterIdx = 0; iterIdx < numOfIterations; ++iterIdx){
							try {
								for (int fileIdx = 0; fileIdx < htmls.length; ++fileIdx) {													
									System.out.print( myThreadNum + " " );
									// Wall-clock milliseconds, so a scan shorter than the clock's
									// resolution can record 0.
									long start = System.currentTimeMillis();						
									antiSamy.scan(htmls[fileIdx], AntiSamy.SAX);
									long elapsed = System.currentTimeMillis() - start;
									parsingStats[myThreadNum][iterIdx][fileIdx] = elapsed;				
								}
							}catch(Exception ex) {
								throw new RuntimeException(ex);
							}
						
							Thread.sleep(50);						
							System.out.println();		
						}
					}catch(Exception ex){
						throw new RuntimeException(ex);
					}finally {
						// Counting down in finally lets main's await return even if this thread
						// ends with an exception.
						countDown.countDown();
					}
				}
			});
			
			thread.setName("thread " + threadIdx);
			thread.start();
		}
		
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
			// The bracketed figure is twice the character count: "<b>Company Name</b>" has 19
			// characters and prints (38). The mean is the sum over threads times iterations; for
			// example, 60 ms with 2 threads and 3 iterations prints 10.0.
			System.out.println(files[i] + "(" + htmls[i].length()*2 + ")" + " --> " + stats[i].doubleValue() / (numOfThreads * numOfIterations) + " msecs");
		}
	}
}
