/*
 * Maps dotted-name paths to values; get returns the value of the deepest end node along the path,
 * else the root default. After add(false, "com", "foo"), get("com", "foo", "Bar") gives false and
 * get("org") the default.
 */
package org.seldetra.prof.tree;

public class EntityTree<T> {

	private final EntityNode<T> root;
	
	public EntityTree() {
		this.root = new EntityNode<T>(null);
	}
	
	public EntityTree(T defaultValue) {
		
		this();
		setDefault(defaultValue);
		
	}
	
	public void setDefault(T defaultValue) {
		
		root.setValue(defaultValue);
		
	}
	
	public void add(T value, String ... nodes) {
		
		EntityNode<T> current = root;
		
		for (String n : nodes) {
			current = current.take(n);
		}
		
		current.setEnd(true);
		current.setValue(value);
		
	}
	
	public T get(String ... nodes) {
		
		EntityNode<T> current = root;
		T value = current.getValue();
		
		for (String n : nodes) {
			
			current = current.child(n);
			
			if (current == null) {
				break;
			}
			
			if (current.isEnd()) {
				value = current.getValue();
			}
			
		}
		
		return value;
		
	}
	
}
