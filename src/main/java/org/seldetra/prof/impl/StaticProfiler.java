package org.seldetra.prof.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicLongArray;

public class StaticProfiler extends AbstractProfiler {

    /**
     * Atomic arrays, so that error and write take no lock; exit takes one, so that the average and
     * the invocation count change together.
     */
    private final AtomicLongArray invocations;
    private final AtomicLongArray errors;
    private final AtomicLongArray averageDuration;
    private final AtomicLongArray minimumDuration;
    private final AtomicLongArray maximumDuration;

    public StaticProfiler(String className, String[] methods) {
        super(className, methods);
        this.invocations = new AtomicLongArray(methods.length);
        this.errors = new AtomicLongArray(methods.length);
        this.averageDuration = new AtomicLongArray(methods.length);
        this.minimumDuration = new AtomicLongArray(methods.length);
        this.maximumDuration = new AtomicLongArray(methods.length);

        // Sentinels so that the first recorded duration replaces both the minimum and the maximum.
        for (int i = 0; i < methods.length; i++) {
            minimumDuration.set(i, Long.MAX_VALUE);
            maximumDuration.set(i, Long.MIN_VALUE);
        }
    }

    @Override
    public void error(int index) {
        errors.incrementAndGet(index);
    }

    @Override
    public void exit(int index, long start) {
        final long duration = System.nanoTime() - start;
        synchronized (this) {
            updateAverageDuration(index, duration);
            updateMinimumDuration(index, duration);
            updateMaximumDuration(index, duration);
            // Incremented after averaging, because the average formula treats the invocation
            // count as the number of prior calls.
            invocations.incrementAndGet(index);
        }
        calls++;
    }

    /**
     * Runs under exit's lock, so the invocation count is that of the calls already averaged. Uses
     * the same running-mean formula as LocalProfiler, e.g. (100*3+200)/4 = 125.
     */
    private void updateAverageDuration(int index, long duration) {
        long invokes;
        long current;
        long avg;
        do {
            invokes = invocations.get(index);
            current = averageDuration.get(index);
            avg = (current * invokes + duration) / (invokes + 1);
        } while (!averageDuration.compareAndSet(index, current, avg));
    }

    /**
     * Stops once the duration is no smaller than the stored minimum, or the swap succeeds, which
     * under exit's lock it does at the first try.
     */
    private void updateMinimumDuration(int index, long duration) {
        long min;
        do {
            min = minimumDuration.get(index);
        } while (duration < min && !minimumDuration.compareAndSet(index, min, duration));
    }

    /**
     * Mirror of the minimum update: exits when the duration is not larger, or once it is stored.
     */
    private void updateMaximumDuration(int index, long duration) {
        long max;
        do {
            max = maximumDuration.get(index);
        } while (duration > max && !maximumDuration.compareAndSet(index, max, duration));
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        PrintStream out = new PrintStream(outputStream);

        out.println("method,invoked,errored,avg,min,max,importance");

        String[] methods = getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Never-exited methods are skipped, so the MAX/MIN sentinels are not printed.
            if (invocations.get(i) > 0) {
                out.format("%s,%d,%d,%.12f,%.12f,%.12f,%.12f\n",
                        methods[i].replace(',', ' '),
                        invocations.get(i),
                        errors.get(i),
                        (averageDuration.get(i) * 1e-9),
                        (minimumDuration.get(i) * 1e-9),
                        (maximumDuration.get(i) * 1e-9),
                        (averageDuration.get(i) * 1e-9 * invocations.get(i)));
            }
        }
    }
}
