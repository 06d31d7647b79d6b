/*
 * Drives a two-dimensional sample mapping grid in which one MID list forms the rows and the other
 * the columns, and each filled cell names the sample for that MID pair. The constructor compares
 * the two MID lists once to choose an auto-fill mode. That mode later decides whether AutoFill is
 * enabled, whether a confirmation dialog appears, and which cells get filled. Cell edits reach
 * processMappings through a table listener that defers the call with invokeLater. processMappings
 * creates no status label of its own; it writes to the one createBottomView creates, so
 * createBottomView must run before it.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.Closure;
import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.table.FlipOrientation;
import com.melsato.ui.table.FlipScrollPane;
import com.melsato.ui.table.RowHeaderRendererInterface;
import com.melsato.ui.table.StatusMessage;
import com.melsato.ui.table.StatusMessageInterface;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MappingEitherPanelFlip extends Mapping2DPanel {
    /**
     * Chosen once in the constructor: SameMids when both MID lists are equal in content and order,
     * SameNumberMids when they only have the same length, and None otherwise.
     */
    enum AutoFillType {
        None, SameMids, SameNumberMids
    }

    private final Log log = LogFactory.getLog(this.getClass());
    private final SampleMappingEitherTableModelFlip smetm;
    private final AutoFillType autoFillType;
    /**
     * Added to the model in createMiddleView after the model's earlier listeners are removed, so
     * that cell edits re-run processMappings.
     */
    private final TableModelListener pmTableModelListener = new ProcessMappingsTrigger();
    /**
     * Receives the haveErrors flag from every processMappings run.
     */
    private final Closure<Boolean> muxErrorsSwitch;
    /**
     * Stays null until createBottomView runs; after that it shows the fill summary text.
     */
    private JLabel statusTitle;

    public MappingEitherPanelFlip(final String muxName, final SampleMappingEitherTableModelFlip smetm, final Set<Sample> samples, final Closure<Boolean> muxErrorsSwitch) {
        super(muxName, samples);
        this.smetm = smetm;

        List<MIDSequence> uidList1 = smetm.getColInfo();
        List<MIDSequence> uidList2 = smetm.getRowInfo();
        // List equality depends on order, so the same MIDs in a different order give
        // SameNumberMids rather than SameMids. For example, columns [A,B] with rows [B,A] give
        // SameNumberMids, and [A,B] with [A,B,C] give None.
        if (uidList1.size() == uidList2.size()) {
            if (uidList1.equals(uidList2)) {
                autoFillType = AutoFillType.SameMids;
            } else {
                autoFillType = AutoFillType.SameNumberMids;
            }
        } else {
            autoFillType = AutoFillType.None;
        }

        this.muxErrorsSwitch = muxErrorsSwitch;
    }

    /** {@inheritDoc} */
    @Override
    public void clearMappings() {
        // Sets every data cell to null, then queues processMappings so that counts and status are
        // rebuilt for the emptied grid.
        int rows = smetm.getRowCount();
        int cols = smetm.getDataColumnCount();

        for (int ri = 0; ri < rows; ri++) {
            for (int ci = 0; ci < cols; ci++) {
                smetm.setDataValueAt(null, ri, ci);
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                processMappings();
            }
        });
    }

    /**
     * Fills each empty diagonal cell (ri, ri) with a name built from the mux name and both header
     * MID names, and leaves cells that already hold a value alone. The throw below guards the
     * square shape that the diagonal walk needs.
     */
    private void autoFillNotIdentical() {
        int rows = smetm.getRowCount();
        int cols = smetm.getDataColumnCount();
        // Should be square for this case
        if (rows != cols) { throw new RuntimeException("Should never get to autoFillNotIdentical if rows != cols: "
                + rows + "x" + cols); }

        String muxName = getMuxName();

        for (int ri = 0; ri < rows; ri++) {
            int ci = ri;

            Object old = smetm.getDataValueAt(ri, ci);
            if (old == null) {
                Object value1;
                Object value2;
                // The order of the two MID names follows the orientation. With mux M, row MID r1
                // and column MID c1, RowColumn gives Sample_M_r1_c1, while the flipped orientation
                // gives Sample_M_c1_r1.
                if (smetm.getOrientation() == FlipOrientation.RowColumn) {
                    value1 = smetm.getRowInfo(ri);
                    value2 = smetm.getColInfo(ci);
                } else {
                    value2 = smetm.getRowInfo(ri);
                    value1 = smetm.getColInfo(ci);
                }

                // When a header object is not a MIDSequence, its toString text is used and an
                // error is logged.
                String uidName1 = value1.toString();
                if (value1 instanceof MIDSequence) {
                    MIDSequence uidsw = (MIDSequence) value1;
                    uidName1 = uidsw.getName();
                } else {
                    log.error(" getValue class?:" + value1.getClass());
                }
                String uidName2 = value2.toString();
                if (value2 instanceof MIDSequence) {
                    MIDSequence uidsw2 = (MIDSequence) value2;
                    uidName2 = uidsw2.getName();
                } else {
                    log.error(" getValue2 class?:" + value2.getClass());
                }

                String sn = "Sample_" + muxName + "_" + uidName1 + "_" + uidName2;
                smetm.setDataValueAt(sn, ri, ci);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void autoFill() {
        // SameNumberMids asks for confirmation first, and only a Yes answer fills cells. No or
        // Cancel leave the grid untouched and skip the refresh.
        boolean somethingDone = false;
        switch (autoFillType) {
        case SameNumberMids:
            int response = JOptionPane.showConfirmDialog(getThePanelComponent(),
                    "<html>This Multiplexer has an Asymmetric Design:<br>"
                            + "Are you sure you want to AutoFill the Samples?<br><br>"
                            + "(This is typically only done to define Samples when<br>completing the Prototype Multiplexers provided for use<br>with the GS FLX Titanium Rapid Library chemistry)", "AutoFill Asymmetric Design Confirmation",
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (response == JOptionPane.YES_OPTION) {
                autoFillNotIdentical();
                somethingDone = true;
            }
            break;
        case SameMids:
            int rows = smetm.getRowCount();
            String muxName = getMuxName();

            // Fills each empty diagonal cell with the mux name plus the name of the model column
            // one past the data index. Cells that are already filled are kept.
            for (int ri = 0; ri < rows; ri++) {
                Object old = smetm.getDataValueAt(ri, ri);
                if (old == null) {
                    String sampleName = "Sample_" + muxName + "_" + smetm.getColumnName(ri + 1);

                    smetm.setDataValueAt(sampleName, ri, ri);
                }
            }
            somethingDone = true;
            break;
        // Reached with None; createTopView disables the AutoFill button in that mode.
        default:
            throw new RuntimeException(
                    "Should never get to autoFill of Mapping Either Panel with autoFillType=" + autoFillType);
        }

        // Refresh only when cells were actually filled.
        if (somethingDone) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    processMappings();
                }
            });
        }
    }

    @Override
    public void flipMid1Mid2() {
        smetm.setOrientation(smetm.getOrientation().flip());
    }

    /**
     * Counts non-null data cells across the whole grid, whether they lie on the diagonal or not.
     */
    private int calcFillCount() {
        int rows = smetm.getRowCount();
        int cols = smetm.getDataColumnCount();

        int count = 0;
        for (int ri = 0; ri < rows; ri++) {
            for (int ci = 0; ci < cols; ci++) {
                Object sample = smetm.getDataValueAt(ri, ci);

                if (sample != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the smaller of the row and column counts. For example, 8 rows by 12 columns gives 8.
     */
    private int calcFillTotal() {
        int rows = smetm.getRowCount();
        int cols = smetm.getDataColumnCount();

        int total = cols;
        if (rows < total)
            total = rows;

        return total;
    }

    /**
     * The paired count is the smaller MID count, and the leftover is the difference between the
     * two counts. The leftover part is added only when it is nonzero. For example, 12 and 8 MIDs
     * with 5 samples give 5, 8 and a leftover of 4, while 8 and 8 leave out the leftover part.
     */
    public static String updateFillDescription(final int numUID1, final int numUID2, final int numSamples) {
        int numLeftover = Math.abs(numUID1 - numUID2);
        int numPaired = Math.min(numUID1, numUID2);

        String str = quantify(numSamples, "Sample") + " / " + quantify(numPaired, "Association Pair")
                + (numLeftover == 0 ? "" : (" + " + quantify(numLeftover, "Unbalanced Association")));

        return str;
    }

    /**
     * Process the currently set MIDs in a rectangular table sense, if they are in rows vs. cols.
     * and determine the diagnostic state (only intended for MIDs).
     */
    private void processMuxMIDs() {
        // The common MID diagnostics are built first, and design warnings are then appended to the
        // list returned by getMIDDiagnostics. createBottomView calls this once, before the first
        // processMappings.
        createCommonMIDDiagnostics(smetm);
        List<DiagnosticMessage> midDiagnostics = getMIDDiagnostics();

        final int rows = smetm.getRowCount();
        final int cols = smetm.getDataColumnCount();

        // A square grid gets a set comparison of the MIDs. A non-square grid always gets the
        // unbalanced warning.
        if (rows == cols) {
            // Symmetric design => each (square) row == col
            List<MIDSequence> uidList1 = smetm.getColInfo();
            List<MIDSequence> uidList2 = smetm.getRowInfo();

            checkForAsymmetricDesign(midDiagnostics, uidList1, uidList2);
        } else {
            String msg = "Unbalanced Design - Unequal numbers of Primer 1 and Primer 2 MIDs";
            DiagnosticMessage dm = DiagnosticMessage.createWarningMessage(msg);
            midDiagnostics.add(dm);
        }

    }

    /**
     * Adds the column and row diagnostic messages related to whether the mux is 
     * asymmetric or not.  This implements the algorithm for determining if the mux is asymmetric, but 
     * does not set the class state related if the mux is symmetric or not.
     * @param midDiagnostics - Collection used to store the outflow diagnostics
     * @param uidList1 - typically column MIDs
     * @param uidList2 - typicsally row MIDs
     */
    public static void checkForAsymmetricDesign(final Collection<DiagnosticMessage> midDiagnostics,
            final List<MIDSequence> uidList1, final List<MIDSequence> uidList2) {
        // The lists are compared as sets, so order and repeats do not matter: [A,B] against [B,A]
        // adds nothing, while [A,B] against [A,C] adds the asymmetric warning.
        Set<MIDSequence> mid1s = new HashSet<MIDSequence>(uidList1);
        Set<MIDSequence> mid2s = new HashSet<MIDSequence>(uidList2);

        if (!mid1s.equals(mid2s)) {
            String msg = "Asymmetric Design - Primer 1 and Primer 2 MIDs differ";
            DiagnosticMessage dm = DiagnosticMessage.createWarningMessage(msg);

            midDiagnostics.add(dm);
        }
    }

    /**
     * Rebuilds the fill summary, the MID usage per sample, the AutoFill state and the status
     * messages from the current grid. It then passes the error flag to muxErrorsSwitch and returns
     * the same flag.
     */
    public boolean processMappings() {
        log.debug(" MEP processMappings ");
        int numUID2 = smetm.getRowCount();
        int numUID1 = smetm.getDataColumnCount();

        int fc = calcFillCount();
        String fillDescription = updateFillDescription(numUID1, numUID2, fc);

        // Check for duplicate sample names

        int rows = smetm.getRowCount();
        int cols = smetm.getDataColumnCount();
        Map<String, SampleWrapper> smap = new HashMap<String, SampleWrapper>();
        List<String> newSamples = new ArrayList<String>();
        // Counts filled cells that lie off the diagonal; any such cell disables AutoFill below.
        int offDiagonalCount = 0;
        // Maps each sample name to a flat list of MID names, two per cell in column-then-row
        // order. A name used in two cells therefore gets four entries, and this map is what
        // addDuplicateSampleDiagnostics receives.
        Map<String, List<String>> dMap = new HashMap<String, List<String>>();
        for (int ri = 0; ri < rows; ri++) {
            for (int ci = 0; ci < cols; ci++) {
                Object sample = smetm.getDataValueAt(ri, ci);
                // Note: Empty table values are null
                if (sample != null) {
                    if (ri != ci) {
                        offDiagonalCount++;
                    }
                    // Filled cells are treated as SampleWrapper values and grouped by name. Only
                    // the first cell seen for a name goes into smap.
                    SampleWrapper sw = (SampleWrapper) sample;
                    Object existing = smap.get(sw.getName());

                    if (existing == null) {
                        smap.put(sw.getName(), sw);
                        // Wrappers without a delegate are collected into newSamples once per name,
                        // for addNewSampleMessages.
                        if (sw.getDelegate() == null) {
                            newSamples.add(sw.getName());
                        }

                        MIDSequence usw1 = smetm.getColInfo(ci);
                        MIDSequence usw2 = smetm.getRowInfo(ri);
                        List<String> midList = new ArrayList<String>();
                        midList.add(usw1.getName());
                        midList.add(usw2.getName());
                        dMap.put(sw.getName(), midList);
                    } else {
                        List<String> midList = dMap.get(sw.getName());
                        MIDSequence usw1 = smetm.getColInfo(ci);
                        MIDSequence usw2 = smetm.getRowInfo(ri);
                        midList.add(usw1.getName());
                        midList.add(usw2.getName());
                    }
                }
            }
        }

        // In None mode the action keeps the state createTopView gave it. Otherwise AutoFill is
        // disabled when the filled count equals paired plus leftover, or when any off-diagonal
        // cell is filled. For example, an 8x8 grid with 8 cells filled gives 8+0 == 8 and disables
        // it, while 3 filled diagonal cells leave it enabled.
        if (this.autoFillType != AutoFillType.None) {
            int numLeftover = Math.abs(numUID1 - numUID2);
            int numPaired = Math.min(numUID1, numUID2);

            Action autoAction = getMappingAction(MappingActions.AutoFill);
            if ((numPaired + numLeftover) == (fc)) {
                autoAction.setEnabled(false);
            } else if (offDiagonalCount > 0) {
                autoAction.setEnabled(false);
            } else {
                autoAction.setEnabled(true);
            }
        }

        // Works on a copy, so the duplicate and new-sample messages added on each run do not build
        // up in the stored MID diagnostics.
        List<DiagnosticMessage> mList = new ArrayList<DiagnosticMessage>(getMIDDiagnostics());
        addDuplicateSampleDiagnostics(mList, dMap);
        addNewSampleMessages(mList, newSamples);

        DiagnosticMessage[] dm = new DiagnosticMessage[mList.size()];
        dm = mList.toArray(dm);

        StatusMessage[] messages = new StatusMessage[mList.size()];
        boolean haveErrors = false;
        // Only messages at Error level set haveErrors; warnings do not.
        for (int i = 0; i < messages.length; i++) {
            messages[i] = toStatusMessage(mList.get(i));
            if (messages[i].getLevel() == StatusMessageInterface.Level.Error) {
                haveErrors = true;
            }
        }

        getStatusComponent().setData(messages);
        statusTitle.setText(fillDescription);

        this.muxErrorsSwitch.execute(haveErrors);
        return haveErrors;
    }

    @Override
    protected JComponent createMiddleView() {
        final String columns = "(B/2)RU, pref, (B/2)RU, fill:10dlu:grow "
                + ", (B/2)RU, pref, (B/2)RU";
        final String rows = "(B/2)RU, fill:default:grow, (B/2)RU";

        final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures
                .convert(rows));
        final CellConstraints constraints = new CellConstraints();

        PanelBuilder panelBuilder = new PanelBuilder(layout);

        List<SampleWrapper> sw = new ArrayList<SampleWrapper>();
        for (Sample s : getPreExistingSamples()) {
            sw.add(new SampleWrapper(s));
        }

        Collections.sort(sw, new SampleWrapperComparator());

        // Index 0 holds the "--remove--" entry, so the samples start at index 1.
        Object[] sampleArray = new Object[sw.size() + 1];
        sampleArray[0] = "--remove--";
        for (int i = 0; i < sw.size(); i++) {
            sampleArray[i + 1] = sw.get(i);
        }

        JComboBox sampleList = new JComboBox(sampleArray);

        sampleList.setEditable(true);
        sampleList.setRenderer(new SampleComboListCellRenderer());

        TableCellEditor dataEditor = new SampleWrapperTableEditor(sampleList);

        SampleWrapperTableCellRenderer dataRenderer = new SampleWrapperTableCellRenderer();

        ColHeaderRenderer colHeaderRenderer = new ColHeaderRenderer();

        FlipScrollPane jspTable = new FlipScrollPane();

        // Preferred viewport size in pixels, width 400 by height 160.
        int vpw = 400;
        int vph = 160;
        jspTable.getViewport().setPreferredSize(new Dimension(vpw, vph));

        jspTable.setColumnHeaderRenderer(colHeaderRenderer);

        RowHeaderRendererInterface rowHeaderRenderer = new RowHeaderRenderer();
        jspTable.setRowHeaderRenderer(rowHeaderRenderer);

        jspTable.setDataCellEditor(dataEditor);
        jspTable.setDataCellRenderer(dataRenderer);

        // Drops every listener the model already has before setData. The trigger is added only
        // after setData, so it is not removed by this loop and is added once per build.
        TableModelListener[] listeners = smetm.getTableModelListeners();
        for (TableModelListener listener : listeners) {
            smetm.removeTableModelListener(listener);
        }

        jspTable.setData(smetm);

        JButton cornerButton = new JButton();

        if (this.getCornerIcon() != null) {
            cornerButton.setIcon(getCornerIcon());
            cornerButton.setToolTipText(getCornerText());
        } else {
            cornerButton.setText(getCornerText());
        }
        cornerButton.setHorizontalAlignment(SwingConstants.CENTER);
        cornerButton.setOpaque(true);
        cornerButton.setBackground(Colors454.ROCHE_TABLE_HEADER);

        // There is one corner label per orientation. Each shows its icon with the text as a
        // tooltip when an icon exists, and shows the text alone otherwise.
        JLabel flippedComp = new JLabel();
        if (this.getCornerIconFlipped() != null) {
            flippedComp.setIcon(getCornerIconFlipped());
            flippedComp.setToolTipText(getCornerTextFlipped());
        } else {
            flippedComp.setText(getCornerTextFlipped());
        }
        flippedComp.setHorizontalAlignment(SwingConstants.CENTER);
        flippedComp.setOpaque(true);
        flippedComp.setBackground(Colors454.ROCHE_TABLE_HEADER);

        JLabel normalComp = new JLabel();
        if (this.getCornerIcon() != null) {
            normalComp.setIcon(getCornerIcon());
            normalComp.setToolTipText(getCornerText());
        } else {
            normalComp.setText(getCornerText());
        }
        normalComp.setHorizontalAlignment(SwingConstants.CENTER);
        normalComp.setOpaque(true);
        normalComp.setBackground(Colors454.ROCHE_TABLE_HEADER);

        jspTable.setUnflippedCornerComponent(normalComp, JScrollPane.UPPER_LEFT_CORNER);
        jspTable.setFlippedCornerComponent(flippedComp, JScrollPane.UPPER_LEFT_CORNER);

        // Column 2 with a span of 5 covers every layout column between the outer padding columns,
        // including the growing one.
        panelBuilder.add(jspTable, constraints.xywh(2, 2, 5, 1));

        smetm.addTableModelListener(this.pmTableModelListener);

        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

    /**
     * Only UPDATE events with a first row of 0 or more trigger a refresh. Header-row events, which
     * carry row -1, and insert or delete events are ignored.
     */
    private class ProcessMappingsTrigger implements TableModelListener {
        public void tableChanged(final TableModelEvent tme) {
            if (tme.getType() == TableModelEvent.UPDATE) {
                if (tme.getFirstRow() >= 0) {
                    log.debug("------ MEP TME update rc " + tme.getFirstRow() + ":" + tme.getColumn());
                    // The refresh is deferred to the event queue instead of running inside the
                    // model's event dispatch.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            processMappings();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected JComponent createBottomView() {
        final String columns = "fill:default:grow";
        final String rows = "pref, (B/2)RU, fill:default:grow";

        final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures
                .convert(rows));
        final CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder = new PanelBuilder(layout);
        statusTitle = new JLabel("-------");
        panelBuilder.add(statusTitle, constraints.xy(1, 1));

        panelBuilder.add(getStatusComponent().getComponent(), constraints.xy(1, 3));

        processMuxMIDs();
        processMappings();
        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

    /** {@inheritDoc} */
    @Override
    protected JComponent createTopView() {
        // Places Clear and Flip on the left and AutoFill after a growing gap, then sets AutoFill's
        // starting state from the mode.
        final String columns = "(B/2)RU, pref, (B/2)RU, pref, (B/2)RU"
                + ", fill:10dlu:grow, (B/2)RU, pref, (B/2)RU";
        final String rows = "(B/2)RU, pref, (B/2)RU";

        final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures
                .convert(rows));
        final CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder = new PanelBuilder(layout);
        JButton clear = new JButton(getMappingAction(MappingActions.Clear));
        panelBuilder.add(clear, constraints.xy(2, 2));

        JButton flip = new JButton(getMappingAction(MappingActions.FlipMid1Mid2));
        panelBuilder.add(flip, constraints.xy(4, 2));

        JButton auto = new JButton(getMappingAction(MappingActions.AutoFill));
        panelBuilder.add(auto, constraints.xy(8, 2));

        // SameNumberMids keeps AutoFill enabled but appends an asymmetric-design warning to its
        // tooltip as HTML. None disables it and replaces the tooltip with the reason.
        switch (this.autoFillType) {
        case SameNumberMids:
            String currentToolTipText = auto.getToolTipText();
            auto.setToolTipText("<html>" + currentToolTipText
                    + "<br>Warning: Asymmetric Design - Primer 1 and Primer 2 MIDs differ" + "</html>");
            auto.setEnabled(true);
            break;
        case SameMids:
            auto.setEnabled(true);
            break;
        case None:
            auto.setEnabled(false);
            auto.setToolTipText("Unbalanced Design - Unequal numbers of Primer 1 and Primer 2 MIDs");
            break;

        default:
            break;
        }

        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }
}
