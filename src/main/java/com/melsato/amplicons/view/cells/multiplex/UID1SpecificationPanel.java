/*
 * Swing panel for picking MID sequences: a group combo box fills a sorted "from" list, and Add,
 * Remove, Add All and Clear move entries between it and a sorted "to" list. Each action changes
 * the list models first, then calls updateSelectionModel, which refreshes the button states,
 * pushes the "to" contents into the MIDSelectionModel and rebuilds the status messages. createView
 * wires the models to the widgets and loads the groups and preselected MIDs, so it must run before
 * any action can act on real data. Static helpers turn a MID list into edit-distance text and
 * diagnostic messages.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.roche.RocheBuilder;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.action.ActionPerformer;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UID1SpecificationPanel extends RocheBuilder {

  /** Use a Logging component. */
  private static final Log LOG = LogFactory.getLog(UID1SpecificationPanel.class);

  /**
   * Column and row specs for the outer form; populate puts the whole view in cell (2,2), the
   * growing cell between the half-border gaps.
   */
  private static final String[] LAYOUT
      = new String[]{"(B/2)RU, fill:default:grow, (B/2)RU", // columns
        "(B/2)RU, fill:default:grow, BRU"}; // rows

  /**
   * Holds the groups and the preselected MIDs read by createView, and receives the new "to" list
   * after each action.
   */
  private MIDSelectionModel model;

 
  /**
   * Combo box of MIDGroupWrapper entries; its action is SetGroup, so choosing a group refills the
   * lists.
   */
  private JComboBox groupc = new JComboBox();
  private DefaultComboBoxModel grouplm = new DefaultComboBoxModel();
  /**
   * "From" list: MIDs of the current group that are not yet selected, kept sorted by
   * MIDSequenceComparator.
   */
  private JList from = new JList();
  private SortedListModel fromdlm = new SortedListModel(new MIDSequenceComparator());
  /**
   * "To" list: the chosen MIDs, sorted the same way, whose contents become the model's selected
   * list.
   */
  private JList to = new JList();
  private SortedListModel todlm = new SortedListModel(new MIDSequenceComparator());
  private MessageFormatter status = new MessageFormatter();

  private ActionInfoMap actions = new ActionInfoMap(20);

  /**
   * Last edit-distance text from updateMED(); processSelections passes it to generateStatusMsgs,
   * which parses the number after '='.
   */
  private String MED = "";

  /**
   * Only registers the actions; no widgets are wired until createView runs.
   */
  public UID1SpecificationPanel(MIDSelectionModel model) {
    this.model = model;
    initActions();
  }

  private void initActions() {

    // Every action follows the same order: change the list models, then copy the "to" list into
    // the model, then refresh the distance text, so the model always reflects the list the user
    // sees.
    getActions().put(new ActionPerformer(MIDSelectionActions.Add) {

      @Override
      public void actionPerformed(ActionEvent e) {
        addSelections();
        updateSelectionModel();
        updateMED();
      }
    });

    getActions().put(new ActionPerformer(MIDSelectionActions.Remove) {

      @Override
      public void actionPerformed(ActionEvent e) {
        removeSelections();
        updateSelectionModel();
        updateMED();
      }
    });

    getActions().put(new ActionPerformer(MIDSelectionActions.Clear) {

      @Override
      public void actionPerformed(ActionEvent e) {
        clearSelections();
        updateSelectionModel();
        updateMED();
      }
    });

    getActions().put(new ActionPerformer(MIDSelectionActions.AddAll) {

      @Override
      public void actionPerformed(ActionEvent e) {
        addAll();
        updateSelectionModel();
        updateMED();
      }
    });

    // Fired by the combo box action when a group is chosen; setGroup reads the combo's current
    // item.
    getActions().put(new ActionPerformer(MIDSelectionActions.SetGroup) {

      @Override
      public void actionPerformed(ActionEvent e) {
        setGroup();
        updateSelectionModel();
        updateMED();
      }
    });

  }

  public final void updateMED() {
    
    // Computed from the model's list, so it reflects the last updateSelectionModel call, not the
    // raw "to" list.
    MED = updateMED(getModel().getMidSelectedList());
    
  }

  /**
   * Builds the minimum edit distance text over all pairs of defined MIDs.
   */
  public static String updateMED(List<MIDSequence> swList) {
    // Takes the smallest distance over every pair in which both sequences are non-empty, skipping
    // pairs where minEditDistance returns -1. For distances AB=3, AC=1, BC=2 the text is "Minimum
    // Edit Distance = 1"; with fewer than two entries, or when every pair is skipped, it reads
    // "N/A".
    String med = "?";

    int lSize = swList.size();
    if (lSize < 2) {
      med = "Minimum Edit Distance = N/A";
      return med;
    }
    int value = Integer.MAX_VALUE;
    for (int i = 0; i < lSize - 1; i++) {
      MIDSequence uid = swList.get(i);
      if (uid.getSequence().length() <= 0) {
        continue;
      }
      for (int j = i + 1; j < lSize; j++) {
        MIDSequence uid2 = swList.get(j);
        if (uid2.getSequence().length() <= 0) {
          continue;
        }

        int ed = uid.minEditDistance(uid2);
        if (ed == -1) {
          continue;
        }
        if (ed < value) {
          value = ed;
        }

      }
    }

    // value stays at Integer.MAX_VALUE only when no pair was measured, which is why that sentinel
    // selects the N/A text.
    if (value < Integer.MAX_VALUE) {
      med = "Minimum Edit Distance = " + value;
    } else {
      med = "Minimum Edit Distance = N/A";
    }

    return med;
  }

  /**
   * Clear and Add All need a non-empty list, while Remove and Add also need at least one selected
   * row; the list selection listeners call this method so the buttons track each click.
   */
  final void updateUIElements() {

    // Selected List
    if (getTodlm().getSize() == 0) {
      getTo().repaint();
      ((ActionPerformer) getActions().get(MIDSelectionActions.Clear)).setEnabled(false);
      ((ActionPerformer) getActions().get(MIDSelectionActions.Remove)).setEnabled(false);
    } else {
      ((ActionPerformer) getActions().get(MIDSelectionActions.Clear)).setEnabled(true);
      if (getTo().getSelectedIndices().length > 0) {
        ((ActionPerformer) getActions().get(MIDSelectionActions.Remove)).setEnabled(true);
      } else {
        ((ActionPerformer) getActions().get(MIDSelectionActions.Remove)).setEnabled(false);
      }
    }
    // Possible List
    if (getFromdlm().getSize() == 0) {
      getFrom().repaint();
      ((ActionPerformer) getActions().get(MIDSelectionActions.AddAll)).setEnabled(false);
      ((ActionPerformer) getActions().get(MIDSelectionActions.Add)).setEnabled(false);
    } else {
      ((ActionPerformer) getActions().get(MIDSelectionActions.AddAll)).setEnabled(true);
      if (getFrom().getSelectedIndices().length > 0) {
        ((ActionPerformer) getActions().get(MIDSelectionActions.Add)).setEnabled(true);
      } else {
        ((ActionPerformer) getActions().get(MIDSelectionActions.Add)).setEnabled(false);
      }
    }

  }

  /**
   * Copies the "to" list in its sorted display order into a fresh list, so the model does not
   * share the list model's storage.
   */
  final void updateSelectionModel() {

    updateUIElements();

    List<MIDSequence> updateList = new ArrayList<MIDSequence>();
    for (int i = 0; i < getTodlm().getSize(); i++) {
      updateList.add((MIDSequence) getTodlm().getElementAt(i));
    }

    // Must come before processSelections, whose updateMED call reads the model's list.
    getModel().setMidSelectedList(updateList);

    processSelections(updateList);

  }

  /**
   * Rebuilds the status area: it refreshes MED, collects messages in a fixed order and hands them
   * to the formatter under one heading.
   */
  final void processSelections(List<MIDSequence> updateList) {
    updateMED();
    List<DiagnosticMessage> mList = new ArrayList<DiagnosticMessage>();
    generateStatusMsgs(mList, updateList, MED);

    DiagnosticMessage[] dm = new DiagnosticMessage[mList.size()];
    dm = mList.toArray(dm);

    String md = "  Selection Status  ";

    getStatus().updateMessage(md, dm);
  }

  /**
   * In one pass it puts names with empty sequences in an undefined list and groups the others by
   * length and by sequence text. It then appends, in this order: errors for identical sequences, a
   * warning for undefined MIDs, a count of defined MIDs, and a length error or length summary.
   */
  public static void generateStatusMsgs(List<DiagnosticMessage> mList, List<MIDSequence> updateList, String med) {
    int nzcount = 0;
    Map<Integer, List<String>> lenMap = new HashMap<Integer, List<String>>();
    List<String> undefList = new ArrayList<String>();
    Map<String, List<String>> seqMap = new HashMap<String, List<String>>();

    for (MIDSequence usw : updateList) {
      int len = usw.getSequence().length();
      if (len == 0) {
        undefList.add(usw.getName());
        continue;
      }
      nzcount++;

      List<String> lList = lenMap.get(len);
      if (lList == null) {
        lList = new ArrayList<String>();
        lList.add(usw.getName());
        lenMap.put(len, lList);
      } else {
        lList.add(usw.getName());
        lenMap.put(len, lList);
      }

      String seq = usw.getSequence();
      List<String> sList = seqMap.get(seq);
      if (sList == null) {
        sList = new ArrayList<String>();
        sList.add(usw.getName());
        seqMap.put(seq, sList);
      } else {
        sList.add(usw.getName());
        seqMap.put(seq, sList);
      }
    }

    // Show the MIDs with identical content as error messages, first, since
    //  they are likely to relate to the rest of the errors/warnings below.
    int maxToShow = 4;
    // HashMap order, so groups of identical sequences are reported in no fixed order.
    Iterator<String> ii = seqMap.keySet().iterator();

    // Stays empty, so each identical-content message starts with a single space.
    String prefix = "";
    while (ii.hasNext()) {
      List<String> sList = seqMap.get(ii.next());
      if (sList.size() > 1) {
        addIdenticalSeqMessage(prefix, mList, sList);
      }
    }

    // Undefined MIDs are shown as a warning
    int zcount = undefList.size();
    if (zcount > 0) {

      // At most four names are listed, so seven undefined MIDs give "7 undefined MIDs: [a, b, c,
      // d, ...]".
      String sl = formatStringList(undefList, maxToShow);

      String zc = zcount + " undefined MID" + (zcount == 1 ? "" : "s") + ": " + sl;
      DiagnosticMessage dm1 = DiagnosticMessage.createWarningMessage(zc);
      mList.add(dm1);
    }

    // Defined MIDs; a minimum edit distance of 1 is shown as a warning
    if (nzcount > 0) {
      String nzc = nzcount + " defined MID" + (nzcount == 1 ? "" : "s");
      // The distance is only appended with two or more defined MIDs, since a single sequence has
      // no pair to measure.
      if (nzcount > 1) {
        
        nzc += " with " + med;
      }

      // Parses the number after '=': "Minimum Edit Distance = 1" yields 1 and makes the count a
      // warning. With "N/A" the parse fails, an error is logged and the count stays an info
      // message.
      int equalMark = med.indexOf('=');
      boolean showAsWarning = false;
      if (equalMark > 0) {
        String frag = med.substring(equalMark + 1).trim();
        try {
          int medNum = Integer.parseInt(frag);
          if (medNum == 1)
          {
            showAsWarning = true;
          }
        } catch (NumberFormatException nfe) {
          LOG.error("Trouble parsing integer from: " + frag, nfe);
        }
      }

      DiagnosticMessage dm2 = (showAsWarning) ? 
             DiagnosticMessage.createWarningMessage(nzc) :
             DiagnosticMessage.createInfoMessage(nzc);
             
      mList.add(dm2);
    }

    // More than one distinct length gives an error header followed by one indented info line per
    // length, listing its names in List.toString form, e.g. "Length 8: [m1, m2]".
    if (lenMap.keySet().size() > 1) {
      StringBuilder sb = new StringBuilder();
      sb.append("MIDs with different lengths ");

      DiagnosticMessage dm = DiagnosticMessage.createErrorMessage(sb.toString());
      mList.add(dm);

      for (Map.Entry<Integer, List<String>> entry : lenMap.entrySet()) {
        List<String> sList = entry.getValue();

        String lenerr = "Length " + entry.getKey() + ": " + sList;
        DiagnosticMessage dm1 = DiagnosticMessage.createInfoMessage("   " + lenerr);
        mList.add(dm1);

      }
    } else if (nzcount > 0) {
      // nzcount > 0 with at most one key means lenMap holds exactly one length here, so next()
      // always finds it.
      Iterator i = lenMap.keySet().iterator();
      Object flen = i.next();

      String w1 = "All defined MIDs of length = " + flen;
      DiagnosticMessage dm = DiagnosticMessage.createInfoMessage(w1);
      mList.add(dm);
    }

  }

  /**
   * Lists up to four names and adds "..." for the rest, so six identical MIDs give " Identical
   * Sequence Content: [a, b, c, d, ...]" as an error.
   */
  public static void addIdenticalSeqMessage(String prefix, List<DiagnosticMessage> mList, List<String> uids) {
    int maxToShow = 4;
    int numUids = uids.size();
    int reallyShow = (maxToShow < numUids) ? maxToShow : numUids;

    StringBuilder dmStr = new StringBuilder();
    dmStr.append(prefix + " Identical Sequence Content: [");
    for (int i = 0; i < reallyShow; i++) {
      dmStr.append(uids.get(i).toString());
      if (i < reallyShow - 1) {
        dmStr.append(", ");
      }
    }
    if (reallyShow != numUids) {
      dmStr.append(", ...");
    }
    dmStr.append(']');

    DiagnosticMessage dm = DiagnosticMessage.createErrorMessage(dmStr.toString());
    mList.add(dm);
  }

  /**
   * Makes the lists match the chosen group: "to" entries outside the group are dropped, group
   * members already in "to" stay there, and the rest of the group refills "from". Membership uses
   * MIDSequence equals and hashCode through the HashSet.
   */
  final void setGroup() {

    MIDGroupWrapper selectedGroup = (MIDGroupWrapper) (getGroupc().getSelectedItem());

    LOG.debug("Selected group = " + selectedGroup.getName());

    Set<MIDSequence> uids = new HashSet(selectedGroup.getMIDSequences());

    List<MIDSequence> currentTo = new ArrayList<MIDSequence>();
    for (int i = 0; i < getTodlm().getSize(); i++) {
      currentTo.add((MIDSequence) getTodlm().getElementAt(i));
    }

    // A separate copy, so removing already-selected members does not shrink the uids set used for
    // the contains checks.
    List<MIDSequence> remainingFroms = new ArrayList(uids);

    for (MIDSequence usw : currentTo) {

      if (!uids.contains(usw)) {
        getTodlm().removeElement(usw);
      } else {
        remainingFroms.remove(usw);
      }
    }

    getFromdlm().clear();
    for (MIDSequence usw : remainingFroms) {
      getFromdlm().add(usw);
    }

  }

  /**
   * Moves the selected "from" entries into "to" and selects them there. Since "to" is sorted,
   * their new indexes are found by scanning it and matching each entry by identity.
   */
  final void addSelections() {
    // Add selections from From to To
    Object[] sel = getFrom().getSelectedValues();

    if (sel.length == 0) {
      LOG.debug("add-from-nothing selected");
      return;
    }

    for (Object si : sel) {
      getTodlm().add(si);
    }

    int[] sIndexes = new int[sel.length];
    int ls = getTo().getModel().getSize();
    for (int i = 0; i < ls; i++) {
      Object item = getTodlm().getElementAt(i);
      for (int si = 0; si < sel.length; si++) {
        if (sel[si] == item) {
          sIndexes[si] = i;
        }
      }
    }
    getTo().setSelectedIndices(sIndexes);

    // If a single entry was the last row of "from", the new last row is selected so the user can
    // keep adding from the bottom; a multi-row move clears the selection instead.
    boolean last = false;
    Object lastObj = getFromdlm().lastElement();
    for (Object si : sel) {
      getFromdlm().removeElement(si);
      if (si == lastObj) {
        last = true;
      }
    }

    if (sel.length > 1) {
      getFrom().clearSelection();
    } else if (last) {
      getFrom().setSelectedIndex(getFromdlm().getSize() - 1);
    }
  }

  /**
   * Copies every "from" entry into "to" and then empties "from"; the count comes from the JList's
   * model, which createView sets to fromdlm.
   */
  final void addAll() {

    int count = getFrom().getModel().getSize();

    for (int i = 0; i < count; i++) {
      getTodlm().add(getFromdlm().getElementAt(i));
    }
    for (int i = 0; i < count; i++) {
      getFromdlm().clear();
    }
  }

  /**
   * Mirror of addSelections: it moves the selected "to" entries back into "from", selects them
   * there by identity, then removes them from "to" with the same last-row handling.
   */
  final void removeSelections() {
    // Move selections from To back to From
    Object[] sel = getTo().getSelectedValues();

    if (sel.length == 0) {
      LOG.debug("remove-to-nothing selected");
      return;
    }
    for (Object si : sel) {
      getFromdlm().add(si);
    }

    int[] sIndexes = new int[sel.length];
    int ls = getFrom().getModel().getSize();
    for (int i = 0; i < ls; i++) {
      Object item = getFromdlm().getElementAt(i);
      for (int si = 0; si < sel.length; si++) {
        if (sel[si] == item) {
          sIndexes[si] = i;
        }
      }
    }
    getFrom().setSelectedIndices(sIndexes);

    boolean last = false;
    Object lastObj = getTodlm().lastElement();
    for (Object si : sel) {
      getTodlm().removeElement(si);
      if (si == lastObj) {
        last = true;
      }
    }

    if (sel.length > 1) {
      getTo().clearSelection();
    } else if (last) {
      getTo().setSelectedIndex(getTodlm().getSize() - 1);
    }
  }

  /**
   * Both lists are emptied before setGroup, so setGroup finds nothing in "to" and refills "from"
   * with the whole current group.
   */
  final void clearSelections() {

    getFromdlm().clear();

    getTodlm().clear();

    setGroup();
  }

  @Override
  protected final Component build() throws BuilderException {

    // The name string is read as a style key for the working area.
    JComponent component = (JComponent) super.build();
    component.setName("style:RocheWorkingAreaStyle");

    return component;

  }

  public final String[] getLayoutSpecs() {
    return LAYOUT;
  }

  public final PanelBuilder populate(PanelBuilder panelBuilder, CellConstraints constraints) throws BuilderException
  {
      // Places the full view in the growing cell that LAYOUT defines.
      panelBuilder.add(createView(), constraints.xy(2, 2));
      return panelBuilder;
  }

  /**
   * Builds the form, wires the actions, renderers and list models, then loads the groups and
   * preselected MIDs. The "to" list is filled before a group is chosen in the combo box, so the
   * group's action sees the preselected MIDs and keeps them selected.
   */
  public JComponent createView() {

    getStatus().setBulletedList(false);

    // Odd columns are half-border gaps; the widgets sit in columns 2, 4, 6 and 8, and column 10
    // absorbs extra width.
    String columns = "(B/2)RU, pref, (B/2)RU, pref , (B/2)RU, pref, (B/2)RU, pref, (B/2)RU, fill:pref:grow , (B/2)RU";
    String rows = "(B/2)RU, pref, (B/2)RU, pref, (B/2)RU, pref , pref, (B/2)RU, pref, fill:pref:grow, (B/2)RU, pref,  (B/2)RU";

    FormLayout layout = new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows));
    CellConstraints constraints = new CellConstraints();
    PanelBuilder panelBuilder = new PanelBuilder(layout);

    //
    // Upper Right Clear Button
    //
    JButton clear = new JButton(getActions().get(MIDSelectionActions.Clear));
    panelBuilder.add(clear, constraints.xy(8,2));

    //
    // Upper Left Add All Button
    //
    JButton addall = new JButton(getActions().get(MIDSelectionActions.AddAll));
    panelBuilder.add(addall, constraints.xy(2,2));

    //
    // Middle Left Label, Select Box
    //
    JLabel groupl = new JLabel("MID Group");
    panelBuilder.add(groupl, constraints.xy(2,4));

    getGroupc().setAction(getActions().get(MIDSelectionActions.SetGroup));
    getGroupc().setModel(getGrouplm());
    getGroupc().setRenderer(new MIDGroupWrapperListCellRenderer());
    getFrom().setModel(getFromdlm());
    panelBuilder.add(getGroupc(), constraints.xy(4, 4));


    //
    // Middle Right Label
    //
    JLabel sel = new JLabel("Selections");
    panelBuilder.add(sel, constraints.xy(8,4));

    //
    // Middle Left From Select List
    //
    getFrom().setModel(getFromdlm());
    getFrom().setCellRenderer(new MIDSequenceListCellRenderer());
    JScrollPane jspFrom = new JScrollPane(getFrom());
    panelBuilder.add(jspFrom, constraints.xywh(2, 6, 3, 5));

    //
    // Middle Right Selection List
    //
    getTo().setModel(getTodlm());
    getTo().setCellRenderer(new MIDSequenceListCellRenderer());
    JScrollPane jspTo = new JScrollPane(getTo());
    panelBuilder.add(jspTo, constraints.xywh(8, 6, 3, 5));

    //
    // Middle Center Between Column Selection Buttons
    //
    JLabel dum = new JLabel("    ");
    panelBuilder.add(dum, constraints.xy(6,6));

    //
    // Add Button
    //
    JButton add = new JButton(getActions().get(MIDSelectionActions.Add));
    panelBuilder.add(add, constraints.xy(6,7));

    //
    // Remove Button
    //
    JButton remove = new JButton(getActions().get(MIDSelectionActions.Remove));
    panelBuilder.add(remove, constraints.xy(6,9));

    //
    // Wrap things up
    //
    JComponent panel = panelBuilder.getPanel();
    panel.setName("style:RocheDialogBackgroundStyle");

    //
    // Populate the lists before the status area is added
    List<MIDGroupWrapper> groupList = getModel().getMidGroupList();
    List<MIDSequence> preselectedUIDs = getModel().getMidSelectedList();

    for (MIDGroupWrapper g : groupList) {
      getGrouplm().addElement(g);
    }

    // The most specific group matching the preselected MIDs is shown; when there is none, the
    // first group is used.
    MIDGroupWrapper compatibleGroup = getModel().getMostSpecificUIDGroupWrapper(preselectedUIDs);

    getFromdlm().clear();

    getTodlm().clear();

    for (MIDSequence usw : preselectedUIDs) {
      getTodlm().add(usw);
    }

    if (compatibleGroup != null) {
      getGroupc().setSelectedItem(compatibleGroup);
    } else {
      getGroupc().setSelectedIndex(0);
    }

    //
    // Lower status
    //
    getStatus().setEditable(false);
    JScrollPane jsp = new JScrollPane(getStatus());
    // The status area spans ten columns from column 2 in row 12, below both lists.
    panelBuilder.add(jsp, constraints.xywh(2, 12, 10, 1));

    // Each selection change re-evaluates which buttons are enabled.
    getFrom().addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent lse) {
        updateUIElements();
      }
    });

    getTo().addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent lse) {
        updateUIElements();
      }
    });

    return panel;
  }

  /**
   * Joins at most maxToShow strings in brackets and adds "..." when entries were cut: five names
   * with a limit of 4 give "[a, b, c, d, ...]", and an empty list gives "[]".
   */
  public static String formatStringList(List<String> sList, int maxToShow) {

    int num = sList.size();
    int reallyShow = (maxToShow < num) ? maxToShow : num;

    StringBuilder dmStr = new StringBuilder();
    dmStr.append("[");
    for (int i = 0; i < reallyShow; i++) {
      dmStr.append(sList.get(i).toString());
      if (i < reallyShow - 1) {
        dmStr.append(", ");
      }
    }
    if (reallyShow != num) {
      dmStr.append(", ...");
    }
    dmStr.append(']');

    return dmStr.toString();

  }

  /**
   * @return the model
   */
  public final MIDSelectionModel getModel() {
    return model;
  }

  /**
   * @return the actions
   */
  public final ActionInfoMap getActions() {
    return actions;
  }

  /**
   * @return the todlm
   */
  public final SortedListModel getTodlm() {
    return todlm;
  }

  /**
   * @return the to
   */
  public final JList getTo() {
    return to;
  }

  /**
   * @return the fromdlm
   */
  public final SortedListModel getFromdlm() {
    return fromdlm;
  }

  /**
   * @return the from
   */
  public final JList getFrom() {
    return from;
  }

  /**
   * @return the grouplm
   */
  public final DefaultComboBoxModel getGrouplm() {
    return grouplm;
  }

  /**
   * @return the groupc
   */
  public final JComboBox getGroupc() {
    return groupc;
  }

  /**
   * @return the status
   */
  public final MessageFormatter getStatus() {
    return status;
  }

}
