package com.melsato.amplicons.view.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.view.cells.AmpliconRangeRecord;
import com.melsato.amplicons.view.cells.PopupSequenceRecord;

import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The amplicon table shows each amplicon of a project in the seven columns ProjectPresenter
 * configures: name, reference, annotation, primer 1, primer 2, target start and target end.
 */
public class AmpliconsTableModelTest {

    private Timer timer;
    private AmpliconProject project;
    private ReferenceSequence reference;
    private Amplicon amplicon;

    @Before
    public void setUp() {
        timer = new Timer(true);
        project = new AmpliconProject();
        AmpliconProjectDescription apd = project.makeAmpliconProjectDescription();
        apd.setName("proj");
        project.add(apd);

        reference = project.makeReferenceSequence();
        reference.setName("Ref1");
        reference.setSequence("ACGTACGTTTGGCCAAGGTTACGATCGA");
        project.add(reference);

        amplicon = project.makeAmplicon();
        amplicon.setName("Amp1");
        amplicon.setAnnotation("first amplicon");
        amplicon.setReferenceSeq(reference);
        amplicon.setPrimer1("ACGTACG");
        amplicon.setPrimer2("TCGATCG");
        amplicon.setTargetStart(8);
        amplicon.setTargetEnd(20);
        project.add(amplicon);
    }

    @After
    public void tearDown() {
        timer.cancel();
    }

    @Test
    public void showsEachAmpliconInTheConfiguredColumns() {
        AmpliconsTableModel model = new AmpliconsTableModel(timer, project);

        assertEquals(7, model.getColumnCount());
        assertEquals(1, model.getRowCount());

        assertEquals("Amp1", model.getValueAt(0, AmpliconsTableModel.NAME_COL));
        assertSame(reference, model.getValueAt(0, AmpliconsTableModel.REFERENCE_COL));
        assertEquals("first amplicon", model.getValueAt(0, AmpliconsTableModel.ANNOTATION_COL));

        PopupSequenceRecord primer1 = (PopupSequenceRecord) model.getValueAt(0, AmpliconsTableModel.PRIMER1_COL);
        assertEquals("ACGTACG", primer1.getSequence());
        assertEquals(1, primer1.getStartPosition());
        assertEquals("ACGTACG", primer1.toString());
        PopupSequenceRecord primer2 = (PopupSequenceRecord) model.getValueAt(0, AmpliconsTableModel.PRIMER2_COL);
        assertEquals("TCGATCG", primer2.getSequence());

        AmpliconRangeRecord start = (AmpliconRangeRecord) model.getValueAt(0, AmpliconsTableModel.TARGETSTART_COL);
        assertTrue(start.isStart());
        assertSame(amplicon, start.getAmplicon());
        assertEquals("8", start.toString());
        AmpliconRangeRecord end = (AmpliconRangeRecord) model.getValueAt(0, AmpliconsTableModel.TARGETEND_COL);
        assertEquals("20", end.toString());

        // Column -1 gives the record of the row.
        assertSame(amplicon, model.getValueAt(0, -1));
    }

    @Test
    public void editsGoBackToTheAmplicon() {
        AmpliconsTableModel model = new AmpliconsTableModel(timer, project);

        // The sequence editor hands back a String, the range editor the edited range record.
        model.setValueAt("GGCCAAG", 0, AmpliconsTableModel.PRIMER1_COL);
        model.setValueAt("renamed", 0, AmpliconsTableModel.NAME_COL);
        AmpliconRangeRecord range = (AmpliconRangeRecord) model.getValueAt(0, AmpliconsTableModel.TARGETEND_COL);
        range.setTargetStart(10);
        range.setTargetEnd(18);
        model.setValueAt(range, 0, AmpliconsTableModel.TARGETEND_COL);

        assertEquals("GGCCAAG", amplicon.getPrimer1());
        assertEquals("renamed", amplicon.getName());
        assertEquals(10, amplicon.getTargetStart());
        assertEquals(18, amplicon.getTargetEnd());
        assertEquals("renamed", model.getValueAt(0, AmpliconsTableModel.NAME_COL));
    }

    @Test
    public void anAmpliconWithoutPrimersShowsEmptyCells() {
        Amplicon bare = project.makeAmplicon();
        bare.setName("Amp2");
        project.add(bare);
        AmpliconsTableModel model = new AmpliconsTableModel(timer, project);

        assertEquals(2, model.getRowCount());
        int row = "Amp2".equals(model.getValueAt(0, AmpliconsTableModel.NAME_COL)) ? 0 : 1;
        assertNull(model.getValueAt(row, AmpliconsTableModel.REFERENCE_COL));
        assertEquals("", model.getValueAt(row, AmpliconsTableModel.PRIMER1_COL).toString());
        assertEquals("", model.getValueAt(row, AmpliconsTableModel.TARGETSTART_COL).toString());
        // Without a reference there is nothing to place the target on.
        assertTrue(!model.isCellEditable(row, AmpliconsTableModel.TARGETSTART_COL));
        assertTrue(model.isCellEditable(1 - row, AmpliconsTableModel.TARGETSTART_COL));
    }
}
