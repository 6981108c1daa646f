/*
 * Sets up the profiling agent when the JVM starts: premain reads theprof.xml, turns its elements
 * into a Configuration and registers what Transformer.get(inst, config) returns as a shutdown
 * hook. parseXml sends each element that XmlFilter yields from the root to a handler by tag name.
 * Exclude and include both fill the inclusion tree, with false and true, and profiler fills the
 * profilers tree with its class attribute. Each whitespace-separated dotted name in an element's
 * text becomes one path in that tree.
 */
package org.seldetra.prof;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.Scanner;

import org.seldetra.prof.log.Logger;
import org.seldetra.prof.tree.EntityTree;
import org.seldetra.prof.xml.XmlFilter;
import org.seldetra.prof.xml.XmlLoader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Agent {
	
	public static void premain(String agentArgs, Instrumentation inst) throws Exception {
		
		// read xml from the working directory, or else from the class path
		InputStream input = getConfigurationStream();
		Element root = XmlLoader.getXml(input);
		
		// parse xml into configuration -- default tree = true.  Invalid tags are ignored
		Configuration config = parseXml(root);
		
		// set up the shutdown hook
		Logger.log("adding shutdown hook and agent...");
		// A failure here is only logged with its message, and premain still returns normally.
		try {
			
			Runtime.getRuntime().addShutdownHook(Transformer.get(inst, config));
			
			Logger.log("success adding agent and hook");
			
		} catch (Exception e) {
			
			Logger.log("error adding agent: %s", e.getMessage());
			
		}
		
	}
	
	/**
	 * Returns null when neither the file nor the class-path resource exists, since
	 * getResourceAsStream gives null for a missing resource; XmlLoader then receives that null.
	 */
	private static InputStream getConfigurationStream() throws FileNotFoundException {
		
		InputStream input = null;
		File file = new File("theprof.xml");
		
		if (file.isFile()) {
			
			Logger.log("Loading user-defined theprof.xml");
			input = new FileInputStream(file);
			
		} else {
		
			Logger.log("Loading default theprof.xml, user-defined not found!");
			input = Agent.class.getClassLoader().getResourceAsStream("theprof.xml");
			
		}
		
		return input;
		
	}
	
	private static Configuration parseXml(Element root) {
		
		Configuration config = new Configuration();
		XmlFilter<Element> elements = new XmlFilter<Element>(root, Node.ELEMENT_NODE);
		
		for (Element e : elements) {
			
			String tag = e.getNodeName();
			
			if (tag.equals("exclude")) {
				handleExclusions(e, config);
			} else if (tag.equals("include")) {
				handleInclusions(e, config);
			} else if (tag.equals("profiler")) {
				handleProfiler(e, config);
			} else {
				Logger.log("Invalid tag %s in configuration, ignored!", tag);
			}
			
		}
		
		return config;
		
	}
	
	private static void handleExclusions(Element e, Configuration config) {
		
		// Exclusions share the inclusion tree and store false, so a later element naming the same
		// path overwrites the earlier value.
		populate(e, config.getInclusion(), false);
		
	}
	
	private static void handleInclusions(Element e, Configuration config) {
		
		populate(e, config.getInclusion(), true);
		
	}
	
	private static void handleProfiler(Element e, Configuration config) {
		
		String profilerClass = e.getAttribute("class");
		populate(e, config.getProfilers(), profilerClass);
		
		// A missing attribute reads as an empty string and never matches; if several profilers are
		// marked default, the last one parsed wins.
		if (e.getAttribute("default").equalsIgnoreCase("true")) {
			config.getProfilers().setDefault(profilerClass);
		}
		
	}
	
	private static <T> void populate(Element e, EntityTree<T> tree, T value) {
		
		iterate(e.getTextContent(), tree, value);
		
		for (Text t : new XmlFilter<Text>(e, Node.TEXT_NODE)) {
			iterate(t.getTextContent(), tree, value);
		}
		
	}
	
	private static <T> void iterate(String content, EntityTree<T> tree, T value) {
		
		Scanner input = new Scanner(content);
		
		while (input.hasNext()) {
			
			// Scanner splits on whitespace, then each token on dots: "com.foo.Bar" becomes the
			// path com, foo, Bar.
			String[] path = input.next().split("\\.");
			tree.add(value, path);
			
		}		
		
	}

}
