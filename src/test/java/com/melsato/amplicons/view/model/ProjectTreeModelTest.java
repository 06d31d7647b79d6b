/*
 * Tests that ReferenceSequenceTreeModel and MIDGroupTreeModel present an AmpliconProject as a
 * Swing TreeModel. The project description is the root, with references and their amplicons, or
 * MID groups and ungrouped MID sequences, beneath it. setUp builds a fresh project for each test.
 * The helpers create records through the project's factory methods and add them. childNames reads
 * names back through the TreeModel interface alone, so the assertions check only what the model
 * exposes.
 */
package com.melsato.amplicons.view.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ReferenceSequence;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;

import org.junit.Before;
import org.junit.Test;

/**
 * The project trees the GUI shows list a project's records under the project description.
 */
public class ProjectTreeModelTest {

    /**
     * Rebuilt by setUp before every test, so records added in one test never reach another.
     */
    private AmpliconProject project;
    private AmpliconProjectDescription apd;

    @Before
    public void setUp() {
        project = new AmpliconProject();
        // The description is made and added before any other record; test one asserts that it
        // becomes the tree root.
        apd = project.makeAmpliconProjectDescription();
        apd.setName("proj");
        project.add(apd);
    }

    /**
     * Every reference gets the same fixed sequence, so the tests tell references apart only by
     * name.
     */
    private ReferenceSequence addReference(String name) {
        ReferenceSequence ref = project.makeReferenceSequence();
        ref.setName(name);
        ref.setSequence("ACGTACGTTTGGCCAAGGTTACGATCGA");
        project.add(ref);
        return ref;
    }

    private Amplicon addAmplicon(String name, ReferenceSequence ref) {
        Amplicon amplicon = project.makeAmplicon();
        amplicon.setName(name);
        amplicon.setReferenceSeq(ref);
        project.add(amplicon);
        return amplicon;
    }

    /**
     * Casts each child to ProjectTreeNode and its record to PrimaryProjectDataRecord, so a child
     * of any other kind fails with ClassCastException.
     */
    private static List<String> childNames(TreeModel model, Object parent) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < model.getChildCount(parent); i++) {
            ProjectTreeNode child = (ProjectTreeNode) model.getChild(parent, i);
            names.add(((PrimaryProjectDataRecord) child.getProjectDataRecord()).getName());
        }
        return names;
    }

    @Test
    public void referenceTreeListsReferencesThenTheirAmplicons() {
        // Records are added out of order (Ref2 before Ref1, AmpB before AmpA), so the asserted
        // order can only come from the model sorting them.
        ReferenceSequence ref2 = addReference("Ref2");
        ReferenceSequence ref1 = addReference("Ref1");
        addAmplicon("AmpB", ref1);
        addAmplicon("AmpA", ref1);
        addAmplicon("AmpC", ref2);

        TreeModel model = new ReferenceSequenceTreeModel(project);
        ProjectTreeNode root = (ProjectTreeNode) model.getRoot();
        assertSame(apd, root.getProjectDataRecord());

        assertEquals(java.util.Arrays.asList("Ref1", "Ref2"), childNames(model, root));
        Object ref1Node = model.getChild(root, 0);
        assertEquals(java.util.Arrays.asList("AmpA", "AmpB"), childNames(model, ref1Node));
        assertEquals(java.util.Arrays.asList("AmpC"), childNames(model, model.getChild(root, 1)));

        // An amplicon without samples is a leaf; its path runs from the root.
        Object ampNode = model.getChild(ref1Node, 0);
        assertTrue(model.isLeaf(ampNode));
        assertFalse(model.isLeaf(ref1Node));
        assertEquals(0, model.getIndexOfChild(ref1Node, ampNode));
        // Three entries: the description root, the Ref1 node and the amplicon node, matching their
        // depth in the tree.
        ProjectTreeNode[] path = ((ProjectTreeNode) ampNode).getPath();
        assertEquals(3, path.length);
        assertSame(root, path[0]);
        assertSame(ref1Node, path[1]);
        assertSame(ampNode, path[2]);
    }

    @Test
    public void midTreeListsGroupsAndUngroupedSequencesAtTheRoot() {
        MIDGroup group = project.makeMIDGroup();
        group.setName("Group1");
        project.add(group);
        MIDSequence inGroup = project.makeMIDSequence();
        inGroup.setName("MID2");
        inGroup.setSequence("ACGAGTGCGT");
        inGroup.setMIDGroup(group);
        project.add(inGroup);
        MIDSequence alone = project.makeMIDSequence();
        alone.setName("MID1");
        alone.setSequence("ACGCTCGACA");
        project.add(alone);

        TreeModel model = new MIDGroupTreeModel(project);
        Object root = model.getRoot();
        List<String> rootChildren = childNames(model, root);
        // Exactly two root children, because MID2 belongs to Group1 and must appear only under
        // that group, not again at the root.
        assertEquals(2, rootChildren.size());
        assertTrue(rootChildren.contains("Group1"));
        assertTrue(rootChildren.contains("MID1"));

        // The order of root children is not asserted, so the group's index is looked up by name.
        Object groupNode = model.getChild(root, rootChildren.indexOf("Group1"));
        assertEquals(java.util.Arrays.asList("MID2"), childNames(model, groupNode));
        assertTrue(model.isLeaf(model.getChild(groupNode, 0)));
    }

    @Test
    public void virtualChildrenAreSortedAndKnowTheirPath() {
        ReferenceSequence ref = addReference("Ref1");
        // Amp10 is added before Amp9, yet the test expects Amp9 first, so the model's order is not
        // plain string comparison, which would put "Amp10" first.
        addAmplicon("Amp10", ref);
        addAmplicon("Amp9", ref);

        ReferenceSequenceTreeModel model = new ReferenceSequenceTreeModel(project);
        RealizedTreeNode root = (RealizedTreeNode) model.getRoot();
        // Before realization the children come as virtual nodes from the records provider.
        ProjectTreeNode refNode = root.getChild(ref);
        List<? extends ProjectTreeNode> amplicons = refNode.getChildren();
        assertEquals(2, amplicons.size());
        List<String> names = new ArrayList<String>();
        for (ProjectTreeNode node : amplicons) {
            names.add(((PrimaryProjectDataRecord) node.getProjectDataRecord()).getName());
            // Virtual nodes report the same three-entry path as the realized nodes checked in the
            // first test.
            assertEquals(3, node.getPath().length);
        }
        assertEquals(java.util.Arrays.asList("Amp9", "Amp10"), names);
    }
}
