/*
 * Edits a two-dimensional multiplex sample mapping: each table cell pairs one MID from the row
 * headers with one from the column headers and holds the sample assigned to that pair. The three
 * view builders lay out action buttons, a flippable scroll pane over the shared table model, and a
 * status area. The top view must be built before the bottom one, because building the bottom view
 * runs processMappings, which toggles the auto-fill button and writes the status title. Clearing,
 * auto-filling and cell updates reported by the model all feed back into processMappings, which
 * counts filled cells, groups cells by sample name and republishes diagnostics as status messages.
 */
package com.melsato.amplicons.view.cells.multiplex;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MappingBothPanelFlip extends Mapping2DPanel
{
  private final Log                          log            = LogFactory.getLog(this.getClass());
  /**
   * Shared table model whose data cells hold the sample per MID pair; every method here reads or
   * writes it.
   */
  private final SampleMappingBothTableModelFlip smbtm;
  /**
   * Stays null until createTopView runs; processMappings dereferences it.
   */
  private JButton                            autoFill;
  /**
   * Stays null until createBottomView runs; processMappings writes the fill summary into it.
   */
  private JLabel                             statusTitle;
  /**
   * Preferred viewport size of the mapping table in pixels, 400 wide by 160 high.
   */
  private static final Dimension            TABLE_PREFERRED_SIZE = new Dimension(400, 160);

  public MappingBothPanelFlip(String muxName, SampleMappingBothTableModelFlip smbtm, Set<Sample> samples)
  {
    super(muxName, samples);
    this.smbtm = smbtm;
  }

  /**
   * Nulls every data cell, then recomputes counts and diagnostics so the status and auto-fill
   * button reflect the empty grid.
   */
  public void clearMappings()
  {
    int rows = smbtm.getRowCount();
    int cols = smbtm.getDataColumnCount();
    for (int ri = 0; ri < rows; ri++)
    {
      for (int ci = 0; ci < cols; ci++)
      {
        smbtm.setDataValueAt(null, ri, ci);
      }
    }
    processMappings();
  }

  /**
   * Swaps which MID set is shown on rows and which on columns; autoFill reads the orientation to
   * keep the first MID first in generated names.
   */
  public void flipMid1Mid2()
  {
    smbtm.setOrientation(smbtm.getOrientation().flip());
  }

  /**
   * Returns sn unchanged unless a pre-existing sample has that exact name. On a clash it appends
   * "_" plus index, so "Sample_M_A_B" becomes "Sample_M_A_B_1", and checks the suffixed name again
   * with the same index, so each further clash appends another suffix.
   */
  private String checkName(final String sn, int index)
  {
    String rsn = sn;
    Set<Sample> sSet = getPreExistingSamples();
    for (Sample s : sSet)
    {
      if (sn.equals(s.getName()))
      {
        rsn = sn + "_" + index;
        rsn = checkName(rsn, index++);
      }
    }
    return rsn;
  }

  /**
   * Fills only empty cells, leaving user-entered samples untouched, then refreshes status through
   * processMappings.
   */
  public void autoFill()
  {
    int rows = smbtm.getRowCount();
    int cols = smbtm.getDataColumnCount();
    String muxName = getMuxName();
    for (int ri = 0; ri < rows; ri++)
    {
      for (int ci = 0; ci < cols; ci++)
      {
        Object old = smbtm.getDataValueAt(ri, ci);
        if (old == null)
        {
          Object mid1;
          Object mid2;
          // In RowColumn orientation the row header is the first MID; otherwise the axes are
          // swapped, so a cell keeps the same name whichever way the table is flipped.
          if (smbtm.getOrientation() == FlipOrientation.RowColumn)
          {
            mid1 = smbtm.getRowInfo(ri);
            mid2 = smbtm.getColInfo(ci);
          }
          else
          {
            mid2 = smbtm.getRowInfo(ri);
            mid1 = smbtm.getColInfo(ci);
          }

          // A header that is not a MIDSequence falls back to its toString text and is logged as an
          // error instead of aborting the fill.
          String uidName1 = mid1.toString();
          if (mid1 instanceof MIDSequence)
          {
            MIDSequence uidsw = (MIDSequence) mid1;
            uidName1 = uidsw.getName();
          }
          else
          {
            log.error(" getValue class?:" + mid1.getClass());
          }

          String uidName2 = mid2.toString();
          if (mid2 instanceof MIDSequence)
          {
            MIDSequence uidsw2 = (MIDSequence) mid2;
            uidName2 = uidsw2.getName();
          }
          else
          {
            log.error(" getValue2 class?:" + mid2.getClass());
          }

          // For mux "M" with MIDs named "A" and "B" this yields "Sample_M_A_B", before any suffix
          // from checkName.
          String sn = "Sample_" + muxName + "_" + (uidName1) + "_" + (uidName2);

          String csn = checkName(sn, 1);
          smbtm.setDataValueAt(csn, ri, ci);
        }
      }
    }
    processMappings();
  }

  /**
   * Counts non-null data cells, i.e. MID pairs that already have a sample.
   */
  private int calcFillCount()
  {
    int rows = smbtm.getRowCount();
    int cols = smbtm.getDataColumnCount();
    int count = 0;
    for (int ri = 0; ri < rows; ri++)
    {
      for (int ci = 0; ci < cols; ci++)
      {

        Object sample = smbtm.getDataValueAt(ri, ci);

        if (sample != null)
        {
          count++;
        }

      }
    }
    return count;
  }

  /**
   * Every row-column pair is one possible association, so an 8 by 12 grid gives 96.
   */
  private int calcFillTotal()
  {
    int rows = smbtm.getRowCount();
    int cols = smbtm.getDataColumnCount();
    return rows * (cols);
  }

  /**
   * Builds text such as "5 / " followed by quantify's wording of the total and " Defined".
   */
  public static String updateFillDescription(int count, int total)
  {
    return count + " / " + quantify(total, " Sample Association") + " Defined";
  }

  private void processMuxMIDs()
  {
    createCommonMIDDiagnostics(smbtm);
  }

  /**
   * Needs autoFill and statusTitle to exist, so it must not run before both the top and bottom
   * views are built. Non-null cells must hold SampleWrapper values, since each one is cast.
   */
  private void processMappings()
  {
    log.debug("MBPF processMappings --");
    int fillTotal = calcFillTotal();
    int fillCount = calcFillCount();
    String fillDescription = updateFillDescription(fillCount, fillTotal);
    // Auto-fill is disabled only when every cell is filled, because then it has nothing left to
    // do.
    if (fillTotal == fillCount)
    {
      autoFill.setEnabled(false);
    }
    else
    {
      autoFill.setEnabled(true);
    }
    int rows = smbtm.getRowCount();
    int cols = smbtm.getDataColumnCount();
    // smap tracks which sample names were already seen, newSamples keeps names whose wrapper has
    // no delegate, and dMap collects, per name, the MID names of every cell using it.
    Map<String, SampleWrapper> smap = new HashMap<String, SampleWrapper>();
    Collection<String> newSamples = new ArrayList<String>();
    Map<String, List<String>> dMap = new HashMap<String, List<String>>();
    for (int ri = 0; ri < rows; ri++)
    {

      for (int ci = 0; ci < cols; ci++)
      {

        Object sample = smbtm.getDataValueAt(ri, ci);

        if (sample != null)
        {
          SampleWrapper sw = (SampleWrapper) sample;
          Object existing = smap.get(sw.getName());
          // On the first sighting the list starts with the column MID name and then the row MID
          // name; each later cell with the same name appends another such pair, so a name used in
          // two cells ends with four entries.
          if (existing == null)
          {
            smap.put(sw.getName(), sw);
            if (sw.getDelegate() == null)
            {
              newSamples.add(sw.getName());
            }
            MIDSequence usw1 = smbtm.getColInfo(ci);
            MIDSequence usw2 = smbtm.getRowInfo(ri);
            List<String> midList = new ArrayList<String>(2);
            midList.add(usw1.getName());
            midList.add(usw2.getName());
            dMap.put(sw.getName(), midList);
          }
          else
          {
            List<String> midList = dMap.get(sw.getName());
            MIDSequence usw1 = smbtm.getColInfo(ci);
            MIDSequence usw2 = smbtm.getRowInfo(ri);
            midList.add(usw1.getName());
            midList.add(usw2.getName());
          }
        }

      }
    }

    // Diagnostics are rebuilt on each call: a copy of the MID diagnostics, then duplicate-sample
    // findings from dMap, then notices for new samples.
    List<DiagnosticMessage> mList = new ArrayList<DiagnosticMessage>(getMIDDiagnostics());
    addDuplicateSampleDiagnostics(mList, dMap);

    addNewSampleMessages(mList, newSamples);

    StatusMessage[] messages = new StatusMessage[mList.size()];
    // Each diagnostic becomes a status message carrying its text and its level converted to the
    // table's level type.
    for (int i = 0; i < messages.length; i++)
    {
      messages[i] = new StatusMessage(mList.get(i).getMessage());
      DiagnosticMessage.Level dl = mList.get(i).getLevel();
      com.melsato.ui.table.StatusMessageInterface.Level sml = convertDMLevel(dl);
      messages[i].setLevel(sml);
    }
    getStatusComponent().setData(messages);
    statusTitle.setText(fillDescription);

  }

  /**
   * Builds the button bar with the clear, flip and auto-fill actions.
   */
  protected JComponent createTopView()
  {
    // Buttons sit in columns 2, 4 and 8. The growing column 6 pushes auto-fill to the right edge,
    // and the odd columns are gaps.
    final String columns = "(B/2)RU, pref, (B/2)RU, pref, (B/2)RU, fill:10dlu:grow , (B/2)RU, pref, (B/2)RU";
    final String rows = "(B/2)RU, pref, (B/2)RU";
    final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));
    final CellConstraints constraints = new CellConstraints();
    final PanelBuilder panelBuilder = new PanelBuilder(layout);
    JButton clear = new JButton(getMappingAction(MappingActions.Clear));
    panelBuilder.add(clear, constraints.xy(2, 2));

    JButton flip = new JButton(getMappingAction(MappingActions.FlipMid1Mid2));
    panelBuilder.add(flip, constraints.xy(4, 2));

    // Kept in a field because processMappings enables or disables it from the fill count.
    autoFill = new JButton(getMappingAction(MappingActions.AutoFill));
    panelBuilder.add(autoFill, constraints.xy(8, 2));

    final JComponent panel = panelBuilder.getPanel();
    panel.setName("style:RocheDialogBackgroundStyle");
    return panel;
  }

  /**
   * One listener instance, so createMiddleView can register this same trigger on the model.
   */
  private final TableModelListener pmTableModelListener = new ProcessMappingsTrigger();

  private class ProcessMappingsTrigger implements TableModelListener
  {

    public void tableChanged(TableModelEvent tme)
    {
      // Reacts only to update events with a real first row, ignoring header-row events and inserts
      // or deletes. processMappings is queued with invokeLater so it runs after the current event
      // is handled.
      if (tme.getType() == TableModelEvent.UPDATE && tme.getFirstRow() >= 0)
      {
        log.debug("---- MEP TME update rc " + tme.getFirstRow() + ":" + tme.getColumn());
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            processMappings();
          }
        });

      }
    }

  }

  protected JComponent createMiddleView()
  {

    final String columns = "(B/2)RU, pref, (B/2)RU, fill:10dlu:grow , (B/2)RU, pref, (B/2)RU";
    final String rows = "(B/2)RU, fill:default:grow, (B/2)RU";
    final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));
    final CellConstraints constraints = new CellConstraints();
    final PanelBuilder panelBuilder = new PanelBuilder(layout);
    // Editor choices are the pre-existing samples, sorted, behind a "--remove--" entry at index 0.
    // The combo box is editable, so a new sample name can also be typed.
    List<SampleWrapper> sw = new ArrayList<SampleWrapper>();
    for (Sample s : getPreExistingSamples())
    {
      sw.add(new SampleWrapper(s));
    }
    Collections.sort(sw, new SampleWrapperComparator());
    Object[] sampleArray = new Object[sw.size() + 1]; // 1 = "remove"
    sampleArray[0] = "--remove--";
    for (int i = 0; i < sw.size(); i++)
    {
      sampleArray[i + 1] = sw.get(i);
    }
    JComboBox sampleList = new JComboBox(sampleArray);
    sampleList.setEditable(true);

    sampleList.setRenderer(new SampleComboListCellRenderer());
    TableCellEditor dataEditor = new DefaultCellEditor(sampleList);
    SampleWrapperTableCellRenderer dataRenderer = new SampleWrapperTableCellRenderer();

    ColHeaderRenderer colHeaderRenderer = new ColHeaderRenderer();
    FlipScrollPane jspTable = new FlipScrollPane();
    jspTable.getViewport().setPreferredSize(TABLE_PREFERRED_SIZE);
    jspTable.setColumnHeaderRenderer(colHeaderRenderer);
    RowHeaderRendererInterface rowHeaderRenderer = new RowHeaderRenderer();
    jspTable.setRowHeaderRenderer(rowHeaderRenderer);

    jspTable.setDataCellEditor(dataEditor);
    jspTable.setDataCellRenderer(dataRenderer);
    // Strips every listener currently on the model before handing it to the scroll pane; the
    // change trigger is added back only after setData.
    TableModelListener[] listeners = smbtm.getTableModelListeners();
    for (TableModelListener aTml : listeners)
    {
      smbtm.removeTableModelListener(aTml);
    }
    jspTable.setData(smbtm);

    JLabel flippedComp = new JLabel();
    // Each corner shows the icon with its text as a tooltip when an icon exists, and otherwise the
    // text alone. One label serves each orientation of the table.
    if (getCornerIconFlipped() != null)
    {
      flippedComp.setIcon(getCornerIconFlipped());
      flippedComp.setToolTipText(getCornerTextFlipped());
    }
    else
    {
      flippedComp.setText(getCornerTextFlipped());
    }
    flippedComp.setHorizontalAlignment(JLabel.CENTER);
    flippedComp.setOpaque(true);
    flippedComp.setBackground(Colors454.ROCHE_TABLE_HEADER);

    JLabel normalComp = new JLabel();
    if (getCornerIcon() != null)
    {
      normalComp.setIcon(getCornerIcon());
      normalComp.setToolTipText(getCornerText());
    }
    else
    {
      normalComp.setText(getCornerText());
    }
    normalComp.setHorizontalAlignment(JLabel.CENTER);
    normalComp.setOpaque(true);
    normalComp.setBackground(Colors454.ROCHE_TABLE_HEADER);

    jspTable.setUnflippedCornerComponent(normalComp, "UPPER_LEFT_CORNER");
    jspTable.setFlippedCornerComponent(flippedComp, "UPPER_LEFT_CORNER");

    // Spans columns 2 through 6, everything between the outer gap columns.
    panelBuilder.add(jspTable, constraints.xywh(2, 2, 5, 1));

    smbtm.addTableModelListener(pmTableModelListener);
    final JComponent panel = panelBuilder.getPanel();
    panel.setName("style:RocheDialogBackgroundStyle");
    return panel;

  }

  /**
   * Row 1 holds the fill summary title and row 3 the growing status list.
   */
  protected JComponent createBottomView()
  {

    final String columns = "fill:default:grow";
    final String rows = "pref, (B/2)RU, fill:default:grow";
    final FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));
    final CellConstraints constraints = new CellConstraints();
    final PanelBuilder panelBuilder = new PanelBuilder(layout);

    statusTitle = new JLabel("-------");
    panelBuilder.add(statusTitle, constraints.xy(1, 1));

    panelBuilder.add(getStatusComponent().getComponent(), constraints.xy(1, 3));

    // MID diagnostics are created first, ahead of processMappings, which copies them into the
    // status list. That call also gives the placeholder title its first real text.
    processMuxMIDs();
    processMappings();
    final JComponent panel = panelBuilder.getPanel();
    panel.setName("style:RocheDialogBackgroundStyle");
    return panel;
  }

}
