/*
 * Snapshots, when built, the children of a node whose type matches, for a for-each loop; later
 * changes to the node are not seen.
 */
package org.seldetra.prof.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The direct children of a node that have one node type, such as Node.ELEMENT_NODE.
 */
public class XmlFilter<T extends Node> implements Iterable<T> {

	private final List<T> nodes;
	
	@SuppressWarnings("unchecked")
	public XmlFilter(Node parent, short type) {
		
		this.nodes = new ArrayList<T>();
		NodeList children = parent.getChildNodes();
		
		for (int i=0; i<children.getLength(); i++) {
			
			if (children.item(i).getNodeType() == type) {
				// Unchecked: T must fit the type, e.g. Element for ELEMENT_NODE, or the cast fails
				// where the node is used.
				nodes.add((T) children.item(i));
			}
			
		}
		
	}

	@Override
	public Iterator<T> iterator() {
		return nodes.iterator();
	}

}
