/*
 * Instruments classes at load time by rewriting their bytecode with Javassist, and at shutdown
 * gathers the profilers those classes created into a CSV report. transform looks up the class's
 * slash-separated path in two configuration trees, one giving a profiler class name and one an
 * inclusion flag. instrument then adds a static profiler field and wraps each concrete method in
 * start, exit and error calls. The profiler list is filled from whatever thread initializes an
 * instrumented class and read by run at shutdown, so both sides lock it.
 */
package org.seldetra.prof;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.bytecode.Descriptor;

import org.seldetra.prof.log.Logger;

/**
 * Instruments the configured classes as they load and, as the shutdown hook, writes theprof.csv
 * from the profilers that registered.
 */
public class Transformer extends Thread implements ClassFileTransformer {

	/**
	 * Name of the static field added to each instrumented class; the woven method code refers to
	 * it by this name.
	 */
	private static final String FIELD = "_theprof";
	/**
	 * Name of the local variable added to each method to carry the value start returned on to
	 * exit.
	 */
	private static final String START = "_theprofStart";
	
	private static Transformer instance;
	
	private final Configuration config;
	/**
	 * Guarded by its own monitor, since registrations and the shutdown copy in run can happen on
	 * different threads.
	 */
	private final List<Profiler> profilers;
	
	private Transformer(Configuration config) {
		
		this.config = config;
		this.profilers = new ArrayList<Profiler>();
		
	}
	
	/**
	 * Makes the one instance and registers it with the Instrumentation.
	 */
	public static synchronized Transformer get(Instrumentation inst, Configuration config) {
		
		// Each call replaces the held instance, so get() returns only the latest one.
		instance = new Transformer(config);
		inst.addTransformer(instance);
		
		return instance;
		
	}
	
	public static synchronized Transformer get() {
		return instance;
	}
	
	public void addProfiler(Profiler profiler) {
		
		synchronized (profilers) {
			profilers.add(profiler);
		}
		
	}
	
	/**
	 * Returns null, so the class loads as it was, unless the class is included and has a profiler.
	 */
	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		
		if (className == null) {
			return null;
		}
		
		// The internal name becomes path segments, e.g. demo/hidden/Back gives [demo, hidden,
		// Back], the key both configuration trees are looked up with.
		String[] path = className.split("/");
		String profiler = config.getProfilers().get(path);
		
		if (profiler == null || !config.getInclusion().get(path)) {
			return null;
		}
		
		try {
			
			return instrument(loader, profiler, classfileBuffer);
			
		} catch (Exception e) {
			
			// Any failure, such as a profiler class name that does not compile, is logged with the
			// dotted class name, and the class loads unchanged rather than failing to load.
			Logger.log("could not instrument %s: %s", className.replace('/', '.'), e);
			return null;
			
		}
		
	}
	
	/**
	 * Adds a static field holding the profiler, which registers itself when the class initializes,
	 * and has every method with a body report to it under its index in the profiler's array.
	 */
	private byte[] instrument(ClassLoader loader, String profiler, byte[] classfileBuffer) throws Exception {
		
		// A fresh pool per class holding the system path, plus the defining loader so the class's
		// own references resolve; a null loader is the bootstrap loader and gets nothing added.
		ClassPool pool = new ClassPool(true);
		
		if (loader != null) {
			pool.appendClassPath(new LoaderClassPath(loader));
		}
		
		CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
		
		// Interfaces load unchanged, so their default methods are not timed.
		if (cc.isInterface()) {
			return null;
		}
		
		List<CtMethod> methods = new ArrayList<CtMethod>();
		StringBuilder names = new StringBuilder();
		
		// Constructors and static initializers are not among the declared methods, so they are not
		// timed; abstract and native methods have no body to wrap.
		for (CtMethod m : cc.getDeclaredMethods()) {
			
			if (!Modifier.isAbstract(m.getModifiers()) && !Modifier.isNative(m.getModifiers())) {
				names.append(methods.isEmpty() ? "\"" : ", \"").append(m.getName()).append(Descriptor.toString(m.getSignature())).append('"');
				// Added in step with names, so a method's position here is its index in the
				// profiler's array and the argument of its start, exit and error calls.
				methods.add(m);
			}
			
		}
		
		CtField field = CtField.make("public static final org.seldetra.prof.Profiler " + FIELD + ";", cc);
		// The initializer runs in the class's static initializer as new <profiler>(className,
		// names), so the profiler class needs that constructor and must be reachable from the
		// class's loader; otherwise compiling fails and transform logs it.
		cc.addField(field, "new " + profiler + "(\"" + cc.getName() + "\", new String[] { " + names + " })");
		
		for (int i=0; i<methods.size(); i++) {
			
			CtMethod m = methods.get(i);
			m.addLocalVariable(START, CtClass.longType);
			m.insertBefore(START + " = " + FIELD + ".start(" + i + ");");
			// insertAfter without the finally flag runs only on normal return, so exit sees only
			// calls that returned.
			m.insertAfter(FIELD + ".exit(" + i + ", " + START + ");");
			// A throw from the body is counted as an error and then rethrown, so callers still see
			// the original exception.
			m.addCatch("{ " + FIELD + ".error(" + i + "); throw $e; }", pool.get("java.lang.Throwable"));
			
		}
		
		return cc.toBytecode();
		
	}
	
	/**
	 * Writes theprof.csv into the working directory: for each profiler with statistics, in class
	 * name order, a line with the class name and then what the profiler writes.
	 */
	@Override
	public void run() {
		
		List<Profiler> sorted;
		
		synchronized (profilers) {
			// Copied under the lock so classes still initializing on other threads can register
			// while the report is written.
			sorted = new ArrayList<Profiler>(profilers);
		}
		
		Collections.sort(sorted);
		File file = new File("theprof.csv");
		
		try {
			
			// PrintStream does not throw on writes, so the IOException below can only come from
			// opening the file.
			PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file)));
			
			for (Profiler p : sorted) {
				
				if (p.hasStatistics()) {
					out.println(p.getClassName());
					p.write(out);
				}
				
			}
			
			out.close();
			Logger.log("report written to %s", file.getAbsolutePath());
			
		} catch (IOException e) {
			
			Logger.log("error writing report: %s", e.getMessage());
			
		}
		
	}

}
