/*
 * start's return value goes back into exit with the same method index; error counts failures and
 * write dumps the statistics.
 */
package org.seldetra.prof;

import java.io.IOException;
import java.io.OutputStream;

public interface Profiler extends Comparable<Profiler> {

	public long start(int index);
	
	public void error(int index);
	
	public void exit(int index, long start);
	
	public String getClassName();
	
	public String[] getMethods();
	
	public void write(OutputStream output) throws IOException;
	
	public boolean hasStatistics();
	
}
