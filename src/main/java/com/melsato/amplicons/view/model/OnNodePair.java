/*
 * Double dispatch over a pair of tree nodes. run visits the first node, and that visitor visits
 * the second, so exactly one of the four abstract methods runs, chosen by whether each node is
 * realized or virtual. Subclasses supply the four cases, and run returns the result of the one
 * chosen.
 */
package com.melsato.amplicons.view.model;

public abstract class OnNodePair<T> {
	
	public abstract T runRealReal(final RealizedTreeNode node1, final RealizedTreeNode node2);
	
	public abstract T runRealVirt(final RealizedTreeNode node1, final VirtualTreeNode node2);
	
	public abstract T runVirtReal(final VirtualTreeNode node1, final RealizedTreeNode node2);
	
	public abstract T runVirtVirt(final VirtualTreeNode node1, final VirtualTreeNode node2);
	
	public final T run(final ProjectTreeNode node1, final ProjectTreeNode node2) {
		final ProjectTreeNodeVisitor<T> node1Visitor = new ProjectTreeNodeVisitor<T>() {
			
			@Override
			public T visitRealized(final RealizedTreeNode realNode1) {
				final ProjectTreeNodeVisitor<T> node2Visitor =
					new ProjectTreeNodeVisitor<T>() {
					@Override
					public T visitRealized(final RealizedTreeNode realNode2) {
						return runRealReal(realNode1, realNode2);
					}
					@Override
					public T visitVirtual(final VirtualTreeNode virtNode2) {
						return runRealVirt(realNode1, virtNode2);
					}
				};
				// The inner visitor already holds the first node narrowed to its realized type.
				return node2.accept(node2Visitor);
			}
			
			@Override
			public T visitVirtual(final VirtualTreeNode virtNode1) {
				final ProjectTreeNodeVisitor<T> node2Visitor =
					new ProjectTreeNodeVisitor<T>() {
					@Override
					public T visitRealized(final RealizedTreeNode realNode2) {
						return runVirtReal(virtNode1, realNode2);
					}
					@Override
					public T visitVirtual(final VirtualTreeNode virtNode2) {
						return runVirtVirt(virtNode1, virtNode2);
					}
				};
				return node2.accept(node2Visitor);
			}
		};
		// The first node picks the outer branch and the second node picks the inner one.
		return node1.accept(node1Visitor);
	}
}
