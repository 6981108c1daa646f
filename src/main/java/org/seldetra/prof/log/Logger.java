/*
 * Each message is formatted with String.format; a format that does not match its arguments throws
 * at the call.
 */
package org.seldetra.prof.log;

/**
 * Writes the agent's messages to standard error, so the profiled program's standard output stays
 * its own.
 */
public class Logger {

	public static void log(String format, Object... args) {
		
		System.err.println(String.format(format, args));
		
	}

}
