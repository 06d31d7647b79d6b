/*
 * Builds a three-part Swing view that maps each MID of a multiplex to a sample name, backed by a
 * SampleMappingSingleTableModel supplied by the caller. The top view holds Clear and Auto Fill
 * buttons wired to the inherited action map. The middle view shows the table with a sample
 * combo-box editor, and the bottom view shows a fill-count title above a status list. Once the
 * bottom view is built, each cell-update event on the model schedules processMappings on the Swing
 * event thread, which recounts filled cells, toggles the Auto Fill button and replaces the status
 * messages. MID diagnostics are computed once, in createBottomView, and every later
 * processMappings call reuses them.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.table.StatusMessage;
import com.melsato.ui.table.StatusMessageInterface;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MappingSinglePanel extends Mapping1DPanel {

   /**
    * Concrete implementation of a panel containing a matrix of amplicon
    * Unique Identifier 1 sequences and the corresponding pointers to 
    * their respective Sample Wrappers.
    *
    */
    private Log log = LogFactory.getLog(getClass());
    private static final Resources RESOURCES =
            ResourceFactory.get(MappingSinglePanel.class);
    /**
     * The same table model is displayed by the middle view's JTable, written by the action methods
     * and read by processMappings. It is assigned only after the superclass constructor returns,
     * so it is null while that constructor runs.
     */
    private final SampleMappingSingleTableModel smstm;
    /**
     * Created once per panel, but registered on the model only in createBottomView.
     */
    private final TableModelListener pmTableModelListener = new PM_TML();
    /**
     * Kept as a field so processMappings can enable it while unfilled cells remain and disable it
     * once every cell is filled.
     */
    private JButton autoFill;
    /**
     * Holds placeholder text until processMappings writes the fill description into it.
     */
    private JLabel statusTitle;

    public MappingSinglePanel(String uidmName, SampleMappingSingleTableModel tableModel, Set<Sample> samples) {
        super(uidmName, samples);
        this.smstm = tableModel;
    }

    /**
     * Writes null into the sample column of every row, which calcFillCount then treats as
     * unmapped.
     */
    public final void clearMappings() {
        int rows = smstm.getRowCount();
        for (int ri = 0; ri < rows; ri++) {
            smstm.setValueAt(null, ri, SampleMappingSingleTableModel.COL_SAMPLE_INDEX);
        }
    }

    /**
     * Fills only rows whose sample cell is null, so names the user has already chosen are kept.
     * For mux "M1" and a MID named "MID3", the cell gets "Sample_M1_MID3".
     */
    public final void autoFill() {
        int rows = smstm.getRowCount();
        String uidmName = getMuxName();
        for (int ri = 0; ri < rows; ri++) {
            Object old = smstm.getValueAt(ri, SampleMappingSingleTableModel.COL_SAMPLE_INDEX);
            if (old == null) {
                Object value = smstm.getValueAt(ri, SampleMappingSingleTableModel.COL_MID_NAME_INDEX);
                // Uses the cell value's toString when the value is not a MIDSequence.
                String uidName = value.toString();
                if (value instanceof MIDSequence) {
                    MIDSequence uidsw = (MIDSequence) value;
                    uidName = uidsw.getName();
                }
                String sn = "Sample_" + uidmName + "_" + uidName;
                smstm.setValueAt(sn, ri, SampleMappingSingleTableModel.COL_SAMPLE_INDEX);
            }
        }
    }

    public final JComponent createTopView() {
        // Seven columns: Clear sits in column 1, the growing column 3 pushes Auto Fill in column 5
        // to the right, and columns 2 and 6 are half-unit gaps.
        String columns = "pref, (B/2)RU, fill:default:grow, pref, pref, (B/2)RU, pref";
        String rows = "fill:pref:grow";
        FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
                RocheMeasures.convert(rows));
        CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder = new PanelBuilder(layout);

        JButton clear = new JButton(getMappingAction(MappingActions.Clear));
        panelBuilder.add(clear, constraints.xy(1, 1));
        // This field must be set before processMappings runs, since that method dereferences it.
        autoFill = new JButton(getMappingAction(MappingActions.AutoFill));
        panelBuilder.add(autoFill, constraints.xy(5, 1));

        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

    public final JComponent createMiddleView() {
        String columns = "fill:default:grow";
        String rows = "fill:default:grow";
        FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
                RocheMeasures.convert(rows));

        CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder =
                new PanelBuilder(layout);

        JTable jt = new JTable(smstm);

        int rowHeight = 30;
        jt.setRowHeight(rowHeight);
        
        // Existing samples are wrapped and sorted so the combo box lists them in a fixed order
        // after the removal entry.
        List<SampleWrapper> wrappedPreexistingSamples = new ArrayList<SampleWrapper>();
        for (Sample s : getPreExistingSamples()) {
            wrappedPreexistingSamples.add(new SampleWrapper(s));
        }
        Collections.sort(wrappedPreexistingSamples, new SampleWrapperComparator());
        Object[] sampleArray = new Object[wrappedPreexistingSamples.size() + 1];
        // Index 0 is the removal choice and the wrapped samples follow at indexes 1..n, so the
        // array is one longer than the sample list.
        sampleArray[0] = "--remove--";
        for (int i = 0; i < wrappedPreexistingSamples.size(); i++) {
            sampleArray[i + 1] = wrappedPreexistingSamples.get(i);
        }
        JComboBox sampleListCombo = new JComboBox(sampleArray);
        // The combo box is editable, so a user can type a sample name that is not in the project.
        sampleListCombo.setEditable(true);
        sampleListCombo.setRenderer(new SampleComboListCellRenderer());
        
        TableColumn sampleNameCol = jt.getColumnModel().getColumn(SampleMappingSingleTableModel.COL_SAMPLE_INDEX);
        DefaultCellEditor dce = new DefaultCellEditor(sampleListCombo);
        sampleNameCol.setCellEditor(dce);
        SampleWrapperTableCellRenderer sampleRenderer = new SampleWrapperTableCellRenderer();
        sampleNameCol.setCellRenderer(sampleRenderer);
        // The MID column is drawn with the row-header renderer, which must be given the table
        // reference first.
        RowHeaderRenderer rowRenderer = new RowHeaderRenderer();
        rowRenderer.setTable(jt);
        TableColumn uidCol = jt.getColumnModel().getColumn(SampleMappingSingleTableModel.COL_MID_NAME_INDEX);
        uidCol.setCellRenderer(rowRenderer);
        jt.setRowSelectionAllowed(false);
        jt.setColumnSelectionAllowed(false);
        // With header reordering off, view column positions keep matching the model column
        // constants used to look up the columns above.
        jt.getTableHeader().setReorderingAllowed(false);
        jt.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        TableColumn column = null;
        for (int i = 0; i < jt.getColumnCount(); i++) {
            column = jt.getColumnModel().getColumn(i);
            // Only the first column is capped, at 140 pixels. Under AUTO_RESIZE_LAST_COLUMN, extra
            // width goes to the last column.
            if (i == 0) {
                column.setPreferredWidth(80);
                column.setMaxWidth(140);
            } else {
                column.setPreferredWidth(80);
            }
        }
        JScrollPane jspJ = new JScrollPane(jt);
        jspJ.getViewport().setPreferredSize(new Dimension(250,160));
        jspJ.setBorder(BorderFactory.createEmptyBorder());
        
        panelBuilder.add(jspJ, constraints.xy(1, 1));
        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

    public final JComponent createBottomView() {
        String columns = "fill:default:grow";
        String rows = "pref, (B/2)RU,  fill:default:grow";
        FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
                RocheMeasures.convert(rows));
        CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder = new PanelBuilder(layout);

        // Shows "----" until processMappings replaces it with the fill description.
        statusTitle = new JLabel("----");
        panelBuilder.add(statusTitle, constraints.xy(1, 1));
        panelBuilder.add(getStatusComponent().getComponent(), constraints.xy(1, 3));
        // MID diagnostics must be regenerated first, because processMappings copies them to the
        // head of its message list.
        processMuxMIDs();
        processMappings();
        // The listener is attached only after the initial pass, so only later edits trigger
        // processMappings through the event queue.
        smstm.addTableModelListener(pmTableModelListener);
        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

   /**
    * Calculate how many mappings have been defined.
    *
    * @return int
    */
    private int calcFillCount() {
        int rows = smstm.getRowCount();
        int count = 0;
        for (int ri = 0; ri < rows; ri++) {
            Object sample = smstm.getValueAt(ri, SampleMappingSingleTableModel.COL_SAMPLE_INDEX);
            // Any non-null value counts, whether it wraps an existing sample or a newly typed
            // name.
            if (sample != null) {
                count++;
            }
        }
        return count;
    }

   /**
    * Calculate how many possible mappings are available. This is the total
    * number of cells in the table less the first column (MID column).
    *
    * @return int
    */
    private int calcFillTotal() {
        int rows = smstm.getRowCount();
        int cols = smstm.getColumnCount();
        // Counts one cell per row for each non-MID column, so a 12-row, 2-column model gives 12 *
        // (2 - 1) = 12.
        int count = rows * (cols - 1);
        return count;
    }

   /**
    * Given Map counts and totals, returns text describing fill status.
    *
    */
    public static String updateFillDescription(int count, int total) {
        // quantify adds its own space before a word that already starts with one. Count 3 of 12
        // therefore reads "3 / 12  Sample Associations Defined" with two spaces, and a total of 1
        // keeps the singular.
        return count + " / " + quantify(total, " Sample Association") + " Defined";
    }

   /**
    * Rebuilds the MID diagnostics from the table model's MID list.
    *
    */
    private void processMuxMIDs() {
        // Create Diagnostics messages
        List<DiagnosticMessage> midDiagnostics = getMIDDiagnostics();
        // The inherited list is cleared in place, so anyone holding the list from
        // getMIDDiagnostics sees the rebuilt content rather than stale entries.
        midDiagnostics.clear();
        List<MIDSequence> uidList = smstm.getMidList();
        // An empty prefix is passed, so these messages stand alone at the top of the status list.
        generateStatusMsgs("", midDiagnostics, uidList);
    }

   /**
    * Recomputes the fill status and mapping diagnostics and updates the
    * status display.
    */
    final void processMappings() {
        log.debug("MSP processMappings --");
        int ft = calcFillTotal();
        int fc = calcFillCount();
        String md = updateFillDescription(fc, ft);
        // Auto Fill is offered only while at least one sample cell is still empty.
        if (ft == fc) {
            autoFill.setEnabled(false);
        } else {
            autoFill.setEnabled(true);
        }
        // smap keeps the first wrapper seen for each sample name, and dMap collects, in row order,
        // the MID names that each sample name is mapped to.
        Map<String, SampleWrapper> smap = new HashMap<String, SampleWrapper>();
        Map<String, List<String>> dMap = new HashMap<String, List<String>>();
        List<String> newSamples = new ArrayList<String>();
        int rows = smstm.getRowCount();
        for (int ri = 0; ri < rows; ri++) {
            SampleWrapper sw = (SampleWrapper) smstm.getValueAt(ri, SampleMappingSingleTableModel.COL_SAMPLE_INDEX);
            if (sw != null) {
                String swName = sw.getName();
                SampleWrapper previousSw = smap.get(swName);
                if (previousSw == null) {
                    //Not already in map
                    smap.put(swName, sw);
                    // A wrapper with no delegate holds a typed name rather than an existing
                    // project Sample, so it is reported as new. It is reported once per name,
                    // however many rows use it.
                    if (sw.getDelegate() == null) {
                        newSamples.add(swName);
                    }
                    List<String> midList = new ArrayList<String>();
                    MIDSequence usw = (MIDSequence) smstm.getValueAt(ri, SampleMappingSingleTableModel.COL_MID_NAME_INDEX);
                    midList.add(usw.getName());
                    dMap.put(swName, midList);
                } else {
                    //Sample name already in Map.
                    List<String> midList = dMap.get(sw.getName());
                    MIDSequence usw = (MIDSequence) smstm.getValueAt(ri, SampleMappingSingleTableModel.COL_MID_NAME_INDEX);
                    midList.add(usw.getName());
                }
            }
        }
        // Starts from a copy of the MID diagnostics, so repeated calls never add to the shared
        // list.
        List<DiagnosticMessage> mList = new ArrayList<DiagnosticMessage>(getMIDDiagnostics());
        // Despite its name, this list holds every mapped name, sorted numerically; only names with
        // more than one MID produce a warning.
        List<String> duplicateSampleNames = new ArrayList<String>(dMap.keySet());
        Collections.sort(duplicateSampleNames, new NumericalStringComparator());
        for (String duplicateSampleName : duplicateSampleNames) {
            List<String> midList = dMap.get(duplicateSampleName);
            if (midList.size() > 1) {
                StringBuilder sb = new StringBuilder();
                sb.append("Sample ");
                sb.append(duplicateSampleName);
                sb.append(" is used ");
                sb.append(midList.size());
                sb.append(" times: ");
                // For example, sample S on the rows for MID1 and MID4 yields "Sample S is used 2
                // times: [MID1, MID4]".
                sb.append(midList);
                mList.add(DiagnosticMessage.createWarningMessage(sb.toString()));
            }
        }
        // New-sample information goes last, after the MID and duplicate messages.
        addNewSampleMessages(mList, newSamples);
        // Each DiagnosticMessage becomes a StatusMessage with the same text and a converted level
        // before the array is handed to the status component.
        StatusMessage[] messages = new StatusMessage[mList.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new StatusMessage(mList.get(i).getMessage());
            DiagnosticMessage.Level dl = mList.get(i).getLevel();
            StatusMessageInterface.Level sml = convertDMLevel(dl);
            messages[i].setLevel(sml);
        }
        getStatusComponent().setData(messages);
        statusTitle.setText(md);
    }

    /**
     * Declared as an inner class so it can call processMappings on the enclosing panel.
     */
    class PM_TML implements TableModelListener {

        public void tableChanged(TableModelEvent tme) {
            // Only cell-update events for a real row qualify. Header-row events carry a negative
            // first row, and all other event types are ignored.
            if (tme.getType() == TableModelEvent.UPDATE && tme.getFirstRow() >= 0) {
                log.debug("------ MSP TME update rc " + tme.getFirstRow() + ":" + tme.getColumn());
                // The recount is queued on the event thread, so it runs after the model change and
                // the current listener round finish. Each qualifying event queues its own recount.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        processMappings();
                    }
                });
            }
        }
    }
}
