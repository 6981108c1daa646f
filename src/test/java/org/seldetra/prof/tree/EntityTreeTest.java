/*
 * Checks EntityTree lookups: get walks a path and returns the value of the deepest node added on
 * it, falling back to the root's value, and adding at the same path again overwrites.
 */
package org.seldetra.prof.tree;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EntityTreeTest {

	@Test
	public void deepestAddedPathWins() {
		
		EntityTree<String> tree = new EntityTree<String>("root");
		tree.add("com", "com");
		tree.add("foo", "com", "foo");
		tree.add("Bar", "com", "foo", "deep", "Bar");
		
		assertEquals("foo", tree.get("com", "foo", "Baz"));
		// x is not in the tree, so com's value applies.
		assertEquals("com", tree.get("com", "x"));
		assertEquals("root", tree.get("org", "foo"));
		
		// com.foo.deep was only created on the way to Bar
		assertEquals("foo", tree.get("com", "foo", "deep", "Other"));
		assertEquals("Bar", tree.get("com", "foo", "deep", "Bar"));
		
	}
	
	@Test
	public void addingAgainReplaces() {
		
		EntityTree<Boolean> tree = new EntityTree<Boolean>(true);
		tree.add(false, "com", "foo");
		tree.add(true, "com", "foo");
		
		assertEquals(true, tree.get("com", "foo", "Bar"));
		
	}

}
