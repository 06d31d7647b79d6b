/*
 * Lets callers branch on whether a tree node is realized or virtual, returning T.
 */
package com.melsato.amplicons.view.model;

public interface ProjectTreeNodeVisitor<T> {

    public T visitRealized(RealizedTreeNode rtn);

    public T visitVirtual(VirtualTreeNode vtn);

}
