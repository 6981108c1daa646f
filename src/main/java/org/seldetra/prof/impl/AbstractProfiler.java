/*
 * Base keeping a class name, its method names, whose positions are the indexes given to start,
 * error and exit, and a total call count; each new instance registers itself with
 * Transformer.get().
 */
package org.seldetra.prof.impl;

import org.seldetra.prof.Profiler;
import org.seldetra.prof.Transformer;

public abstract class AbstractProfiler implements Profiler {

	private String className;
	private String[] methods;
	
	protected long calls;
	
	protected AbstractProfiler(String className, String[] methods) {
		
		this.calls = 0;
		this.className = className;
		this.methods = methods;
		
		Transformer.get().addProfiler(this);
		
	}

	@Override
	public long start(int index) {
		
		return System.nanoTime();
		
	}
	
	public String getClassName() {
		return className;
	}

	public String[] getMethods() {
		return methods;
	}

	@Override
	public int compareTo(Profiler o) {
		
		// Orders by class name only, so two profilers for one class compare equal.
		return className.compareTo(o.getClassName());
		
	}

	@Override
	public boolean hasStatistics() {
		return calls > 0;
	}

}
