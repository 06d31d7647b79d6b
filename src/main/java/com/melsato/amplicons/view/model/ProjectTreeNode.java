package com.melsato.amplicons.view.model;

import com.melsato.amplicons.project.ProjectDataRecord;

import java.util.Comparator;
import java.util.List;

/**
 * A node in the project tree, either realized or virtual. The visitor picks the case.
 */
public interface ProjectTreeNode {

    public <T> T accept(ProjectTreeNodeVisitor<T> visitor);

    /**
     * Returns whether this node contains a ProjectDataRecord
     * that is equal to the search parameter.
     *
     * @param searchPdr pdr to search for.
     * @return true if a child contains the searchPdr, false otherwise
     */
    public boolean hasChild(ProjectDataRecord searchPdr);

    /**
     * Returns the virtual or realized ProjectTreeNode
     * equal to the search parameter.
     *
     * @param searchPdr pdr to search for.
     * @return ProjectTreeNode containing the search parameter.
     */
    public ProjectTreeNode getChild(ProjectDataRecord searchPdr);


    /**
     * Checks for this child node, where hasChild(ProjectDataRecord) checks by record equality.
     */
    public boolean hasChild(ProjectTreeNode childNode);

    public List<? extends ProjectTreeNode> getChildren();


    public int getNumChildren();

    public ProjectDataRecord getProjectDataRecord();

    /**
     * Returns the parent node
     * @return the parent node of this node
     */
    public ProjectTreeNode getParentNode();


    /**
     * Returns an array of nodes leading to this node
     * @return path from the root
     */
    public ProjectTreeNode[] getPath();

    /**
     * The order this node keeps its children in. Index lookups use binary search with it.
     */
    public Comparator<ProjectTreeNode> getComparator();

}
