/*
 * Keeps per-method statistics in arrays indexed like getMethods(): exit folds each timed call into
 * a running mean, minimum, maximum and count, and write prints one CSV row, in seconds, per method
 * exited at least once.
 */
package org.seldetra.prof.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class LocalProfiler extends AbstractProfiler {

	private final long[] invocations;
	private final long[] errors;
	private final long[] averageDuration;
	private final long[] minimumDuration;
	private final long[] maximumDuration;
	
	public LocalProfiler(String className, String[] methods) {
		
		super(className, methods);
		this.invocations = new long[methods.length];
		this.errors = new long[methods.length];
		this.averageDuration = new long[methods.length];
		this.minimumDuration = new long[methods.length];
		this.maximumDuration = new long[methods.length];
		
		// Sentinels make the first duration replace both; rows print only after an exit, so these
		// values never appear.
		for (int i=0; i<methods.length; i++) {
			minimumDuration[i] = Long.MAX_VALUE;
			maximumDuration[i] = Long.MIN_VALUE;
		}
		
	}

	@Override
	public void error(int index) {
		
		errors[index]++;
		
	}

	@Override
	public void exit(int index, long start) {
		
		final long duration = System.nanoTime() - start;
		final long invokes = invocations[index];
		final long current = averageDuration[index];
		
		// Integer running mean: an average of 100 over 3 calls plus a 200 ns call gives
		// (300+200)/4 = 125, and any fraction is dropped.
		averageDuration[index] = (current * invokes + duration) / (invokes + 1L);
		if (duration < minimumDuration[index]) minimumDuration[index] = duration;
		if (duration > maximumDuration[index]) maximumDuration[index] = duration;
		invocations[index]++;
		calls++;
		
	}

	@Override
	public void write(OutputStream outputStream) throws IOException {

		PrintStream out = new PrintStream(outputStream);
		
		out.println("method,invoked,errored,avg,min,max,importance");
		
		String[] methods = getMethods();
		for (int i=0; i<methods.length; i++) {
			
			if (invocations[i] > 0) {
				// Commas in names become spaces to keep the columns; importance is average times
				// count, roughly total time, e.g. 0.002 s over 50 calls gives 0.1.
				out.format("%s,%d,%d,%.12f,%.12f,%.12f,%.12f\n", methods[i].replace(',',' '), invocations[i], errors[i], (averageDuration[i] * 1e-9), (minimumDuration[i] * 1e-9), (maximumDuration[i] * 1e-9), (averageDuration[i] * 1e-9 * invocations[i]));
			}
			
		}
		
	}

}
