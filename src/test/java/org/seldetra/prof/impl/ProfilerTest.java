/*
 * Feeds start, exit and error calls straight to LocalProfiler and StaticProfiler instances and
 * reads back the rows their write method produces. A row is the method name, exit count, error
 * count, then mean, minimum and maximum in seconds, with the comma inside a method name written as
 * a space. Start values are faked as System.nanoTime() minus a duration, so each exit records
 * about that many seconds. The last two tests drive one StaticProfiler from several threads to
 * check its counts and averages.
 */
package org.seldetra.prof.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.seldetra.prof.Configuration;
import org.seldetra.prof.Profiler;
import org.seldetra.prof.Transformer;

/**
 * The same cases run against both profilers.
 */
public class ProfilerTest {

	/**
	 * One second in System.nanoTime units.
	 */
	private static final long SECOND = 1000000000L;
	
	/**
	 * Profilers register with the Transformer, so it is set up as Agent does; this Instrumentation
	 * only takes the transformer.
	 */
	@BeforeClass
	public static void setUp() {
		
		// A proxy whose every method does nothing and returns null, which is enough for get to
		// register with.
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(ProfilerTest.class.getClassLoader(), new Class<?>[] { Instrumentation.class }, (proxy, method, args) -> null);
		Transformer.get(inst, new Configuration());
		
	}
	
	private static Profiler[] profilers(String... methods) {
		
		return new Profiler[] { new LocalProfiler("demo.Shop", methods), new StaticProfiler("demo.Shop", methods) };
		
	}
	
	/**
	 * The columns of the method's row, or null when write leaves it out.
	 */
	private static String[] row(Profiler profiler, String method) throws Exception {
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		profiler.write(output);
		
		for (String line : output.toString("UTF-8").split("\n")) {
			
			if (line.startsWith(method + ",")) {
				return line.split(",");
			}
			
		}
		
		return null;
		
	}
	
	@Test
	public void exitKeepsCountMeanMinimumAndMaximum() throws Exception {
		
		for (Profiler p : profilers("price(java.lang.String,int)")) {
			
			p.exit(0, System.nanoTime() - 2 * SECOND);
			p.exit(0, System.nanoTime() - SECOND);
			p.exit(0, System.nanoTime() - 6 * SECOND);
			String[] row = row(p, "price(java.lang.String int)");
			
			assertEquals("3", row[1]);
			assertEquals("0", row[2]);
			// Durations of 2, 1 and 6 seconds give a mean of (2+1+6)/3 = 3, a minimum of 1 and a
			// maximum of 6.
			assertEquals(3.0, Double.parseDouble(row[3]), 0.01);
			assertEquals(1.0, Double.parseDouble(row[4]), 0.01);
			assertEquals(6.0, Double.parseDouble(row[5]), 0.01);
			
		}
		
	}
	
	@Test
	public void errorsCountButAloneAreNoStatistics() throws Exception {
		
		for (Profiler p : profilers("price()", "fail()")) {
			
			p.error(0);
			p.error(1);
			assertFalse(p.hasStatistics());
			
			// Errors still count once a method has an exit: price() then shows its earlier error,
			// while fail(), with errors only, gets no row.
			p.exit(0, p.start(0));
			assertTrue(p.hasStatistics());
			assertEquals("1", row(p, "price()")[2]);
			assertNull(row(p, "fail()"));
			
		}
		
	}
	
	@Test
	public void staticProfilerCountsConcurrentExits() throws Exception {
		
		final Profiler p = new StaticProfiler("demo.Shop", new String[] { "run()" });
		Thread[] threads = new Thread[4];
		
		for (int i=0; i<threads.length; i++) {
			
			threads[i] = new Thread(() -> {
				for (int j=0; j<100000; j++) {
					p.exit(0, p.start(0));
				}
			});
			threads[i].start();
			
		}
		
		for (Thread t : threads) {
			t.join();
		}
		
		// Four threads of 100000 exits each; any lost update shows as a count below 400000.
		assertEquals("400000", row(p, "run()")[1]);
		
	}
	
	/**
	 * Four threads exit at once, two after one second and two after three; the first exits are
	 * where an average taken with a stale count shows.
	 */
	@Test
	public void staticProfilerAveragesConcurrentExits() throws Exception {
		
		// Repeated 1000 times with fresh profilers, since a race shows only in some interleavings.
		for (int round=0; round<1000; round++) {
			
			final Profiler p = new StaticProfiler("demo.Shop", new String[] { "run()" });
			final CountDownLatch go = new CountDownLatch(1);
			Thread[] threads = new Thread[4];
			
			for (int i=0; i<threads.length; i++) {
				
				// Even threads report 1 second and odd ones 3, so the true mean over all 12 exits
				// is 2.
				final long duration = (i % 2 == 0 ? 1 : 3) * SECOND;
				threads[i] = new Thread(() -> {
					try {
						go.await();
					} catch (InterruptedException e) {
						return;
					}
					for (int j=0; j<3; j++) {
						p.exit(0, System.nanoTime() - duration);
					}
				});
				threads[i].start();
				
			}
			
			go.countDown();
			for (Thread t : threads) {
				t.join();
			}
			
			assertEquals(2.0, Double.parseDouble(row(p, "run()")[3]), 0.01);
			
		}
		
	}

}
