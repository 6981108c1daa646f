/*
 * Launches a separate JVM with the built agent jar and the test classes, working in a fresh
 * temporary directory per test, so each run reads its own theprof.xml if one is there and writes
 * theprof.csv there. run checks the exit status and that standard output holds only the program's
 * line, then returns standard error for message checks; report reads the CSV lines. The first test
 * relies on the configuration bundled with the agent, the second on one written into the
 * directory.
 */
package org.seldetra.prof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs demo.Main in its own JVM under the packaged agent, as a user would, and reads the report.
 */
public class AgentIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Runs the program in dir and returns its standard error; its output must be its own.
	 */
	private static String run(File dir) throws Exception {
		
		String java = System.getProperty("java.home") + "/bin/java";
		// The jar and class paths are relative to the build's working directory, so both must be
		// built first; the child's own working directory is dir.
		ProcessBuilder builder = new ProcessBuilder(java, "-javaagent:" + new File("target/prof.jar").getAbsolutePath(), "-cp", new File("target/test-classes").getAbsolutePath(), "demo.Main");
		builder.directory(dir).redirectOutput(new File(dir, "out")).redirectError(new File(dir, "err"));
		
		assertEquals(0, builder.start().waitFor());
		assertEquals(Arrays.asList("done 4"), Files.readAllLines(new File(dir, "out").toPath()));
		
		return new String(Files.readAllBytes(new File(dir, "err").toPath()), "UTF-8");
		
	}
	
	private static List<String> report(File dir) throws Exception {
		
		return Files.readAllLines(new File(dir, "theprof.csv").toPath());
		
	}
	
	@Test
	public void bundledConfigurationProfilesTheProgram() throws Exception {
		
		File dir = folder.newFolder();
		run(dir);
		List<String> report = report(dir);
		
		assertTrue(report.contains("demo.Main"));
		assertTrue(report.contains("demo.hidden.Hidden"));
		// Four calls with one throw give three exits and one error in the columns after the name.
		assertTrue(report.stream().anyMatch(l -> l.startsWith("price(java.lang.String int),3,1,")));
		
		// a method that only threw has no row, and a class that never returned is left out
		assertFalse(report.stream().anyMatch(l -> l.startsWith("fail()")));
		assertFalse(report.contains("demo.Broken"));
		
	}
	
	@Test
	public void userConfigurationIsObeyed() throws Exception {
		
		File dir = folder.newFolder();
		// Excluding demo.hidden and including demo.hidden.Back checks that the deeper rule wins;
		// the unknown profiler class and the bogus tag check that bad entries are logged, not
		// fatal.
		String xml = "<theprof><exclude>demo.hidden</exclude><include>demo.hidden.Back</include>"
				+ "<profiler class=\"org.seldetra.prof.impl.LocalProfiler\">demo.hidden</profiler>"
				+ "<profiler class=\"no.such.Profiler\">demo.Broken</profiler><bogus/></theprof>";
		Files.write(new File(dir, "theprof.xml").toPath(), xml.getBytes("UTF-8"));
		String err = run(dir);
		
		assertTrue(err.contains("Invalid tag bogus in configuration, ignored!"));
		assertTrue(err.contains("demo.Broken") && err.contains("no.such.Profiler"));
		
		// Hidden is excluded, Back included again, and Main has no profiler
		List<String> report = report(dir);
		assertTrue(report.contains("demo.hidden.Back"));
		assertFalse(report.contains("demo.hidden.Hidden"));
		assertFalse(report.contains("demo.Main"));
		
	}

}
