/*
 * Holds the two trees Agent fills; inclusion's root default is true, so unmatched paths count as
 * included, while profilers has no default until one is set.
 */
package org.seldetra.prof;

import org.seldetra.prof.tree.EntityTree;

public class Configuration {

	private final EntityTree<Boolean> inclusion;
	private final EntityTree<String> profilers;
	
	public Configuration() {

		this.inclusion = new EntityTree<Boolean>(true);
		this.profilers = new EntityTree<String>();
		
	}
	
	public EntityTree<Boolean> getInclusion() {
		return inclusion;
	}
	
	public EntityTree<String> getProfilers() {
		return profilers;
	}
	
}
