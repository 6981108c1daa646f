/*
 * One node of a name trie: children are keyed by path segment, and end marks a node where add
 * finished a path, the only kind whose value lookups use.
 */
package org.seldetra.prof.tree;

import java.util.HashMap;
import java.util.Map;

public class EntityNode<T> {

	private final String name;
	private final Map<String, EntityNode<T>> children;
	private boolean end;
	private T value;
	
	public EntityNode(String name) {
		
		this.name = name;
		this.children = new HashMap<String, EntityNode<T>>();
		this.end = false;
		
	}
	
	/**
	 * Returns null for an unknown name without creating a node, unlike take.
	 */
	public EntityNode<T> child(String name) {
		
		return children.get(name);
		
	}
	
	public EntityNode<T> take(String name) {
		
		EntityNode<T> child = children.get(name);
		
		if (child == null) {
			
			child = new EntityNode<T>(name);
			children.put(name, child);
			
		}
		
		return child;
		
	}
	
	public String name() {
		
		return name;
		
	}
	
	public boolean isEnd() {
		
		return end;
		
	}
	
	public void setEnd(boolean end) {
		
		this.end = end;
		
	}
	
	public void setValue(T value) {
		this.value = value;
	}
	
	public T getValue() {
		return value;
	}
	
}
