/*
 * Immutable tree node holding a type, a parent node and an id; it keeps Object's identity
 * equality, which the tree caches rely on. NONE serves as the parent of the root and of nodes not
 * nested under a read.
 */
package com.melsato.amplicons.view.computation.coverage;

public class Node {

	public static final Node NONE = new Node(Type.Coverage, null, "");

	public static enum Type {
		Coverage, Reads, Samples, Amplicons, Read, Sample, Amplicon
	}

	private final Type type;
	private final Node parent;
	private final String id;

	Node(final Type type, final Node parent, final String id) {
		this.type = type;
		this.parent = parent;
		this.id = id;
	}

	public Type getType() {
		return type;
	}

	public Node getParent() {
		return parent;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "Node{" + "type=" + type + ", parent=" + parent + ", id='" + id + '\'' + '}';
	}
}
