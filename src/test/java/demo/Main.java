/*
 * main catches each expected exception so the JVM exits with status 0, and prints "done 4" from
 * Hidden.run, which the integration test checks as the program's only output.
 */
package demo;

import demo.hidden.Hidden;

/**
 * A small program for the agent to profile: price throws once in four calls, fail and Broken
 * only ever throw.
 */
public class Main {

	public static void main(String[] args) {
		
		for (int i=0; i<4; i++) {
			
			try {
				price("tea", i);
			} catch (IllegalArgumentException e) {
				// expected once
			}
			
		}
		
		try {
			fail();
		} catch (IllegalStateException e) {
			// expected
		}
		
		try {
			Broken.fail();
		} catch (IllegalStateException e) {
			// expected
		}
		
		System.out.println("done " + Hidden.run());
		
	}
	
	static int price(String item, int count) {
		
		// main passes counts 0 to 3, so only the third call throws.
		if (count == 2) {
			throw new IllegalArgumentException(item);
		}
		
		return item.length() * count;
		
	}
	
	static void fail() {
		throw new IllegalStateException();
	}

}

class Broken {

	static void fail() {
		throw new IllegalStateException();
	}

}
