/*
 * Turns a collection of elements into a forest of ElementNode trees by following element links.
 * buildTreeWith makes a root for each element whose in-links do not lead back into the collection.
 * It then walks each root's out-links depth-first and, through a NodeFactory, attaches every
 * collection member it meets under the nearest collection ancestor. Elements outside the
 * collection are passed through but get no node.
 */
package app.contacts;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import app.ui.ItemSet;

public class ElementNode {

	private static NodeFactory nodeFactory = null;
	
	private Element element = null;
	private HashSet<ElementNode> children = null;

	/**
	 * A node is made only for members of denes, and that node becomes the parent for everything
	 * below it; non-members pass the current parent down. visited is shared across one
	 * buildChildren call, so each element is reached at most once per root.
	 */
	private static void collectLinks(ElementNode tn, Element startElement, NodeFactory nodeFactory, Collection<Element> denes, HashSet<Element> visited) {
		visited.add(startElement);
		if (denes.contains(startElement)) {								
			tn = nodeFactory.create(tn, startElement);				
		}
		
		if (startElement.getLinkCount() > 0) {
			for (Element child : startElement.getLinks().toHashSet()) {
				if (!visited.contains(child)) {
					collectLinks(tn, child, nodeFactory, denes, visited);
				}				
			}
		}							
	}
	
	private static void buildChildren(ElementNode tn, NodeFactory nodeFactory, Collection<Element> denes) {
		HashSet<Element> visited = new HashSet<Element>();				
		if (tn.element != null && tn.element.getLinkCount() > 0) {
			for (Element child : tn.element.getLinks().toHashSet()) {
				collectLinks(tn, child, nodeFactory, denes, visited);
			}
		}
	}

	/**
	 * Walks in-links recursively and returns true as soon as any direct or indirect in-link is in
	 * itms. Example: A links to B and B links to C, all in itms. C's in-link B is in itms, so C is
	 * not top level, while A has no in-links and is.
	 */
	private static boolean reachesCollection(Element e, Collection<Element> itms, HashSet<Element> visited) {
		if (e.getInLinkCount() <= 0) {
			return false;
		}
		
		ItemSet inns = e.getInLinks();
		for (Element child : inns.toHashSet()) {
			if (itms.contains(child)) {
				return true;
			}
			
			if (!visited.contains(child)) {
				visited.add(child);
				if (reachesCollection(child, itms, visited)) {
					return true;
				}				
			}
		}
		
		return false;
	}
	
	// top level unless its in links reach the collection, followed recursively
	private static boolean isTopLevel(Element el, Collection<Element> itms, HashSet<Element> visited) {
		boolean result = false;
		if (visited.contains(el)) {
			// protect against recursion .. 
			return true;
		} else {
			visited.add(el);		
		}
		result = !reachesCollection(el, itms, visited);
		return result;
	}
	
	// default node factory
	public static ElementNode getDefaultFactoryNode(ElementNode parent, Element e) {
		return getDefaultFactory().create(parent, e);
	}
	
	private static NodeFactory getDefaultFactory() {
		if (nodeFactory == null) {
			nodeFactory = new NodeFactory() {
				@Override
				public ElementNode create(ElementNode parent, Element el) {
					ElementNode n = new ElementNode();
					n.element = el;
					if (parent != null) {
						parent.addChild(n);
					}
					return n;
				}
			};			
		}
		return nodeFactory;
	}
	
	public static HashSet<ElementNode> buildTree(Collection<Element> denes) {
		return buildTreeWith(denes, getDefaultFactory());
	}
		
	public static HashSet<ElementNode> buildTreeWith(Collection<Element> denes, NodeFactory nodeFactory) {				
		HashSet<ElementNode> roots = new HashSet<ElementNode>();		
		if (denes == null || nodeFactory == null) {
			return roots;
		}		
		HashSet<Element> visited = new HashSet<Element>();
				
		// create a tree structure 
		for (Element el : denes) {
			// Cleared for each element, so each top-level check starts fresh.
			visited.clear();
			if (isTopLevel(el, denes, visited)) {			
				ElementNode tn = nodeFactory.create(null, el);
				roots.add(tn);
				buildChildren(tn, nodeFactory, denes);
			}													
		}
		return roots;
	}	
	
	/* Non static stuff */
	public boolean addChild(ElementNode child) {		
		if (children == null) {
			children = new HashSet<ElementNode>();
		}
		return children.add(child);
	}
	
	public int getChildCount() {
		return (children == null) ? 0 : children.size();
	}
	
	/**
	 * Creates the child set if needed, so the iterator is never null, while getChildren can still
	 * return null for a leaf.
	 */
	public Iterator<ElementNode> iterateChildren() {
		if (children == null) {
			children = new HashSet<ElementNode>();
		}
		return children.iterator();				
	}
	
	public HashSet<ElementNode> getChildren() {
		return children;
	}
	
	public Element getElement() {
		return element;
	}
	
	public interface NodeFactory {		
		ElementNode create(ElementNode parent, Element e);
	}
	
}
