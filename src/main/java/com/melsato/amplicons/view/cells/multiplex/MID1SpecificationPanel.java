/*
 * Swing panel for choosing MID sequences: a combo box picks a group, and MIDs move between an
 * available list (group members not yet chosen) and a chosen list, each kept in sorted order. Each
 * of the five registered actions first changes the two list models, then calls
 * updateSelectionModel and updateMED. updateSelectionModel refreshes the button states, copies the
 * chosen list into the shared MIDSelectionModel, and rebuilds the status table from diagnostics.
 * createMiddleView fills the lists from that model and selects a group. The static helpers
 * (updateMED, generateStatusMsgs, addIdenticalSeqMessage, formatStringList) depend only on their
 * arguments and the resource bundle.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.action.ActionPerformer;
import com.melsato.ui.table.StatusMessage;
import com.melsato.ui.table.StatusMessageInterface;
import com.melsato.ui.table.StatusTableJSP;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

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

/**
 * Displays the core UI panel for MID selection.
 */

public class MID1SpecificationPanel extends AbstractTriPanel {

    private static final Log                         
        LOG=LogFactory.getLog(MID1SpecificationPanel.class);
    
    /**
     * Supplies localized text by key, for the labels and for the identical-sequence and
     * common-length messages.
     */
    private static final Resources 
        RESOURCES=ResourceFactory.get(MID1SpecificationPanel.class);

    /**
     * Shared with the caller. It supplies the group list and the preselected MIDs, and receives
     * the chosen list each time updateSelectionModel runs.
     */
    private final MIDSelectionModel  
        model;


    /**
     * Group chooser. Its action is SetGroup, so each selection it fires rebuilds the available
     * list for that group.
     */
    private JComboBox    
        groupc=new JComboBox<MIDGroupWrapper>();

    private DefaultComboBoxModel 
        grouplm=new DefaultComboBoxModel<MIDGroupWrapper>();

    private JList 
        fromList=new JList<MIDSequence>();

    /**
     * Backs fromList: MIDs of the current group that are not chosen, kept ordered by
     * MIDSequenceComparator wherever they are added.
     */
    private SortedListModel<MIDSequence> 
        fromdlm=new SortedListModel<MIDSequence>(new MIDSequenceComparator());

    private JList 
        toList=new JList<MIDSequence>();

    /**
     * Backs toList: the chosen MIDs. Its contents are what updateSelectionModel copies into the
     * model.
     */
    private SortedListModel<MIDSequence> 
        todlm=new SortedListModel<MIDSequence>(new MIDSequenceComparator());

    /**
     * Shown in the bottom view; processSelections replaces its whole contents after every change.
     */
    private final StatusTableJSP statusTable=new StatusTableJSP();
    /**
     * Maps {@link MIDSelectionActions} to {@link ActionInfo}s.
     */
    private ActionInfoMap actions=new ActionInfoMap(20);

    /**
     * Last text built by updateMED(), in the form "label = number" or "... = N/A". It stays empty
     * until the first update.
     */
    private String med="";

    /**
     * Initialize the panel with an explicitly-supplied model
     * {@link MIDSelectionModel}.
     * @param   sModel  the model with model info
     */
    public MID1SpecificationPanel(MIDSelectionModel sModel) {
        super();
        this.model=sModel;
        // Must run before any create*View method, since those build their buttons and combo box
        // from entries looked up in this map.
        initActions();
    }

    /**
     * Registers the five actions. Each changes the list models first, so the copy made by
     * updateSelectionModel sees the new contents.
     */
    private void initActions() {

        getActions().put(new ActionPerformer(MIDSelectionActions.Add) {
                @Override
    public void actionPerformed(ActionEvent ae) {
            addSelections();
            updateSelectionModel();
            updateMED();
        }
            });



        getActions().put(new ActionPerformer(MIDSelectionActions.Remove) {
                @Override
    public void actionPerformed(ActionEvent ae) {
            removeSelections();
            updateSelectionModel();
            updateMED();
        }
            });

        getActions().put(new ActionPerformer(MIDSelectionActions.Clear) {
                @Override
    public void actionPerformed(ActionEvent ae) {
            clearSelections();
            updateSelectionModel();
            updateMED();
        }
            });

        getActions().put(new ActionPerformer(MIDSelectionActions.AddAll) {
                @Override
    public void actionPerformed(ActionEvent ae) {
            addAll();
            updateSelectionModel();
            updateMED();
        }
            });

        getActions().put(new ActionPerformer(MIDSelectionActions.SetGroup) {
                @Override
    public void actionPerformed(ActionEvent ae) {
            setGroup();
            updateSelectionModel();
            updateMED();
        }
            });
    }


    /**
     * Update the {@link #med} field containing a descriptive version of the
     * minimum edit distance (MED).
     */
    public final void updateMED() {
        // Reads the model's chosen list, so it reflects the lists only after updateSelectionModel
        // has written them there.
        this.med=updateMED(getModel().getMidSelectedList());
    }

    /**
     * Compute a descriptive version of the minimum edit distance (MED)
     * of the supplied list.
     * @param   swList  the list (MIDSequence entries) supplied
     * @return  the MED as a descriptive string
     */
    public static String updateMED(List<MIDSequence> swList) {
        // Takes the smallest minEditDistance over every unordered pair whose sequences are both
        // non-empty. For example, with distances A-B=3, A-C=1 and B-C=2 the result is "Minimum
        // Edit Distance = 1". The text before "=" must stay as it is, because generateStatusMsgs
        // parses the number after it.
        String med="?";
        int lSize=swList.size();
        // With fewer than two MIDs there is no pair to compare.
        if (lSize<2) {
            med="Minimum Edit Distance = N/A";
        } else {
            int value=Integer.MAX_VALUE;
            for (int i=0; i<(lSize-1); i++) {
                MIDSequence uid=swList.get(i);
                // MIDs with an empty sequence count as undefined; generateStatusMsgs reports them
                // separately, so they are left out of the distance.
                if (uid.getSequence().length()>0) {
                    for (int j=(i+1); j<(lSize); j++) {
                        MIDSequence uid2=swList.get(j);
                        if (uid2.getSequence().length()>0) {
                            int ed=uid.minEditDistance(uid2);
                            // A result of -1 is skipped, so it can never become the minimum.
                            if (ed !=(-1)) {
                                if (ed < value) {
                                    value=ed;
                                }
                            } 
                        } 
                    } 
                }
            }
            // The value is still MAX_VALUE when no pair produced a usable distance, for example
            // when all but one sequence is empty.
            if (value<Integer.MAX_VALUE) {
                med="Minimum Edit Distance = "+value;
            } else {
                med="Minimum Edit Distance = N/A";
            }
        }
        return med;
    }

    /**
     * Clear and AddAll need a non-empty list; Remove and Add also need at least one selected row
     * in their list. Runs on every list-selection change and on every action.
     */
    final void updateUIElements() {

        if (getTodlm().getSize()==0) {
            getToList().repaint();
            ((ActionPerformer)
             getActions().get(MIDSelectionActions.Clear)).setEnabled(false);
            ((ActionPerformer)
             getActions().get(MIDSelectionActions.Remove)).setEnabled(false);
        } else {
            ((ActionPerformer)
             getActions().get(MIDSelectionActions.Clear)).setEnabled(true);

            if (getToList().getSelectedIndices().length>0) {
                ((ActionPerformer)
                 getActions().get(MIDSelectionActions.Remove)).setEnabled(true);
            } else {
                ((ActionPerformer)
                 getActions().get(MIDSelectionActions.Remove)).setEnabled(false);
            } 
        } 


        if (getFromdlm().getSize()==0) {
            getFromList().repaint();
            ((ActionPerformer)
             getActions().get(MIDSelectionActions.AddAll)).setEnabled(false);
            ((ActionPerformer)
             getActions().get(MIDSelectionActions.Add)).setEnabled(false);

        } else {
            ((ActionPerformer)
             getActions().get(MIDSelectionActions.AddAll)).setEnabled(true);
            if (getFromList().getSelectedIndices().length>0) {
                ((ActionPerformer)
                 getActions().get(MIDSelectionActions.Add)).setEnabled(true);
            } else {
                ((ActionPerformer)
                 getActions().get(MIDSelectionActions.Add)).setEnabled(false);
            } 
        } 

    }

    /**
     * Update the {@link #med} field containing a descriptive version of the
     * minimum edit distance (MED) value and enable/disable UI elements.
     */
    final void updateSelectionModel() {
        // Runs first so button states match the lists that the actions just changed.
        updateUIElements();

        List<MIDSequence> updateList=new ArrayList<MIDSequence>();
        for (int i=0; i<getTodlm().getSize(); i++) {
            updateList.add(getTodlm().getElementAt(i));
        }
        // The model must hold the new list before processSelections, because updateMED() reads it
        // from the model.
        getModel().setMidSelectedList(updateList);

        processSelections(updateList);
    }


    /**
     * Turns each DiagnosticMessage into a StatusMessage with the same text and a level mapped by
     * convertDMLevel. The order in which generateStatusMsgs appended them is kept.
     */
    final void processSelections(List<MIDSequence> updateList) {

        updateMED();
        List<DiagnosticMessage> mList=new ArrayList<DiagnosticMessage>();

        generateStatusMsgs(mList,updateList,med);

        StatusMessage[] messages=new StatusMessage[mList.size()];

        for (int i=0; i<messages.length; i++) {
            messages[i]=new StatusMessage(mList.get(i).getMessage());
            DiagnosticMessage.Level dl=mList.get(i).getLevel();
            StatusMessageInterface.Level sml=convertDMLevel(dl);
            messages[i].setLevel(sml);
        }

        statusTable.setData(messages);
    }

    /**
     * Generate status messages for the individual MIDs selected.
     * @param   mList   the list of messages to be generated
     * @param   updateList  the list of MIDs to convert
     * @param   med the minimum edit distance to be shown
     */
    public static void generateStatusMsgs(List<DiagnosticMessage> mList, 
                                          List<MIDSequence> updateList, String med) {

        // Makes one pass that sorts MIDs into the undefined names (empty sequence), a count of
        // defined ones, names grouped by length, and names grouped by exact sequence. It then
        // appends, in order: identical-sequence errors, the undefined warning, the defined-count
        // message, and the length messages.
        int nzcount=0;
        Map<Integer,List<String>> lenMap=new HashMap<Integer,List<String>>();

        List<String> undefList=new ArrayList<String>();

        Map<String,List<String>> seqMap=new HashMap<String,List<String>>();

        for (MIDSequence usw: updateList) {
            int len=usw.getSequence().length();
            if (len==0) {
                undefList.add(usw.getName());
            } else {
                
                nzcount++;
                List<String> lList=lenMap.get(len);
                if (lList==null) {
                    lList=new ArrayList<String>();
                    lList.add(usw.getName());
                    lenMap.put(len,lList);
                } else {
                    lList.add(usw.getName());
                    lenMap.put(len,lList);
                }

                String seq=usw.getSequence();
                List<String> sList=seqMap.get(seq);
                if (sList==null) {
                    sList=new ArrayList<String>();
                    sList.add(usw.getName());
                    seqMap.put(seq,sList);
                } else {
                    sList.add(usw.getName());
                    seqMap.put(seq,sList);
                }
            }
        }

        // Caps how many undefined names the warning lists.
        int maxToShow=4;
        
        // seqMap is a HashMap, so the identical-sequence messages come in no fixed order.
        Iterator<String> ii=seqMap.keySet().iterator();
        String prefix="";
        
        while (ii.hasNext()) {
            List<String> sList=seqMap.get(ii.next());
            // Only a sequence shared by two or more MIDs is reported.
            if (sList.size()>1) {
                addIdenticalSeqMessage(prefix,mList,sList);
            }
        }

        int zcount=undefList.size();
        if (zcount>0) {
            String sl=formatStringList(undefList,maxToShow);
            // Example: undefined MIDs X and Y give "2 undefined MIDs: [X, Y]".
            String zc=zcount+" undefined MID"+((zcount==1)?"":"s")+": "+sl;
            DiagnosticMessage dm1=DiagnosticMessage.createWarningMessage(zc);
            mList.add(dm1);
        }

        if (nzcount>0) {
            String nzc=nzcount+" defined MID"+((nzcount==1)?"":"s");
            // The distance is appended only when there are at least two defined MIDs to compare.
            if (nzcount>1) {
                nzc+=(" with "+med);
            }
            // Parses the number after "=". With "Minimum Edit Distance = 1" the substring " 1"
            // trims to 1 and the message becomes a warning. "= N/A" throws NumberFormatException,
            // which is logged at error level, and the message stays info. Text without "=", such
            // as "" or "?", is not parsed at all.
            int equalMark=med.indexOf('=');
            boolean showAsWarning=false;
            if (equalMark>0) {
                try {
                    String medNumeric=med.substring(equalMark+1).trim();
                    int medNum=Integer.parseInt(medNumeric);
                    if (medNum==1) {
                        showAsWarning=true;
                    }
                } catch (NumberFormatException nfe) {
                    LOG.error(nfe);
                }
            }
            DiagnosticMessage dm2=(showAsWarning)
                ? DiagnosticMessage.createWarningMessage(nzc)
                : DiagnosticMessage.createInfoMessage(nzc);
            mList.add(dm2);
        }

        // With two or more distinct lengths, one error header is followed by one indented info
        // line per length, such as "   Length 6: [A, B]". The list prints through its toString,
        // and lengths come in HashMap order.
        if (lenMap.keySet().size()>1) {
            StringBuilder sb=new StringBuilder();
            sb.append("MIDs with different lengths ");
            DiagnosticMessage dm=DiagnosticMessage.createErrorMessage(sb.toString());
            mList.add(dm);
            for (Map.Entry<Integer,List<String>> entry: lenMap.entrySet()) {
                List<String> sList=entry.getValue();
                String lenerr="Length "+entry.getKey()+": "+sList;
                DiagnosticMessage dm1=DiagnosticMessage.createInfoMessage
                    ("   "+lenerr);
                mList.add(dm1);
            }
        } else {
            // nzcount>0 means lenMap holds exactly one key here, so next() always finds it. When
            // nzcount is 0, lenMap is empty and no length message is added.
            if (nzcount>0) {
                Iterator<Integer> i=lenMap.keySet().iterator();
                Object flen=i.next();
                String maol=RESOURCES.getString("mid.all_of_length");
                String w1=maol+" = "+flen;
                DiagnosticMessage dm=DiagnosticMessage.createInfoMessage(w1);
                mList.add(dm);
            }
        }
    
    }

    /**
     * Add a diagnostic message for an identical sequence, preserving the
     * actual identifiers but showing only the first n of them to avoid
     * overwhelming the display. 
     * @param   prefix  the prefix to be shown
     * @param   mList   the list of messages to be extended
     * @param   uids    the list of identifiers to show
     */
    public static void addIdenticalSeqMessage(String prefix, 
                                              List<DiagnosticMessage> mList, 
                                              List<String> uids) {
        
        // Lists at most four names and adds ", ..." when more exist. For example, [A, B, C, D, E]
        // gives "<text>: [A, B, C, D, ...]" at error level.
        int maxToShow=4;
        int numUids=uids.size();
        int reallyShow=(maxToShow<numUids)?maxToShow:numUids;
        StringBuilder dmStr=new StringBuilder();
        String ids=RESOURCES.getString("mid.identical_sequence");
        dmStr.append(prefix+ids+": [");
        for (int i=0; i<reallyShow; i++) {
            dmStr.append(uids.get(i).toString());
            if (i<(reallyShow-1)) {
                dmStr.append(", ");
            }
        }
        if (reallyShow!=numUids) {
            dmStr.append(", ...");
        }
        dmStr.append(']');
        DiagnosticMessage dm=DiagnosticMessage.createErrorMessage(dmStr.toString());
        mList.add(dm);
    }
    
    /**
     * Makes the lists agree with the newly chosen group. Chosen MIDs outside the group are
     * dropped, chosen ones inside it are kept, and the available list becomes the group's other
     * members.
     */
    final void setGroup() {
        // Needs a selected group, because getName is called on it directly.
        MIDGroupWrapper selectedGroup=(MIDGroupWrapper)getGroupc().getSelectedItem();
        LOG.debug("Selected group = "+selectedGroup.getName());
        
        // contains and remove below rely on MIDSequence's equals and hashCode.
        Set<MIDSequence> uids=new HashSet<MIDSequence>(selectedGroup.getMIDSequences());

        // Copies the chosen list first, so removing from todlm inside the loop does not disturb
        // the iteration.
        List<MIDSequence> currentTo=new ArrayList<MIDSequence>();
        for (int i=0; i<getTodlm().getSize(); i++) {
            currentTo.add(getTodlm().getElementAt(i));
        }
  

        List<MIDSequence> remainingFroms=new ArrayList<MIDSequence>(uids);
        for (MIDSequence usw: currentTo) {
            if (!uids.contains(usw)) {
                getTodlm().removeElement(usw);
            } else {
                remainingFroms.remove(usw);
            }
        }

        getFromdlm().clear();
        for (MIDSequence usw: remainingFroms) {
            getFromdlm().add(usw);
        }
    }

    /**
     * Moves the selected available MIDs to the chosen list and selects them there. If exactly one
     * MID moved and it was the last available entry, the new last entry gets selected.
     */
    final void addSelections() {
        Object[] sel=getFromList().getSelectedValues();
        if (sel.length==0) {
            LOG.debug("add-from-nothing selected");
            return;
        }
        
        for (Object si: sel) {
            getTodlm().add((MIDSequence)si);
        }

        // The sorted model may put the added items anywhere, so their new positions are found by
        // an identity scan. For example, items landing at rows 0 and 3 give {0, 3}.
        int[] sIndexes=new int[sel.length];
        int ls=getToList().getModel().getSize();
        for (int i=0; i<ls; i++) {
            Object item=getTodlm().getElementAt(i);
            for (int si=0; si<sel.length; si++) {
                if (sel[si]==item) {
                    sIndexes[si]=i;
                }
            }
        }

        getToList().setSelectedIndices(sIndexes);
        boolean last=false;
        // Captured before removal, because removing items changes which element is last.
        MIDSequence lastObj=getFromdlm().lastElement();
        for (Object si: sel) {
            getFromdlm().removeElement((MIDSequence)si);
            if (si==lastObj) {
                last=true;
            }
        }

        // When several MIDs moved, no single neighbour is the natural next row, so the selection
        // is cleared.
        if (sel.length>1) {
            getFromList().clearSelection();
        } else {
            if (last) {
                getFromList().setSelectedIndex(getFromdlm().getSize()-1);
            }
        } 
    }

    final void addAll() {
        // The size is read before any change, and the available list is emptied only after every
        // item is copied, so the indexes stay valid during the copy.
        int count=getFromList().getModel().getSize(); // save the size
        for (int i=0; i<count; i++) {
            getTodlm().add(getFromdlm().getElementAt(i));
        }
        for (int i=0; i<count; i++) {
            getFromdlm().clear();
        }
    }

    /**
     * Mirrors addSelections in the other direction: chosen MIDs go back to the available list, and
     * the selection rules are the same.
     */
    final void removeSelections() {
        Object[] sel=getToList().getSelectedValues();
        if (sel.length==0) {
            LOG.debug("remove-to-nothing selected");
            return;
        }
        for (Object si: sel) {
            getFromdlm().add((MIDSequence)si);
        }

        int[] sIndexes=new int[sel.length];
        int ls=getFromList().getModel().getSize();

        for (int i=0; i<ls; i++) {
            Object item=getFromdlm().getElementAt(i);
            for (int si=0; si<sel.length; si++) {
                if (sel[si]==item) {
                    sIndexes[si]=i;
                }
            }
        }

        getFromList().setSelectedIndices(sIndexes);
        boolean last=false;
        // Captured before removal, because removing items changes which element is last.
        Object lastObj=getTodlm().lastElement();
        for (Object si: sel) {
            getTodlm().removeElement((MIDSequence)si);
            if (si==lastObj) {
                last=true;
            }
        }

        if (sel.length>1) {
            getToList().clearSelection();
        } else {
            if (last) {
                getToList().setSelectedIndex(getTodlm().getSize()-1);
            }
        } 
    }

    /**
     * With both lists emptied, setGroup keeps nothing chosen and refills the available list with
     * every member of the current group.
     */
    final void clearSelections() {
        getFromdlm().clear();  
        getTodlm().clear(); 
        setGroup();
    }

    /**
     * Create the UI panel.  Called during initialization.
     * @return  the panel created.
     */
    @Override
    protected JComponent createTopView() {

        // Two button columns around a gap column. The spec strings pass through
        // RocheMeasures.convert before FormLayout parses them.
        String columns="pref, (B/2)RU, fill:pref:grow , (B/2)RU, pref";
        String rows="pref";

        FormLayout layout=
            new FormLayout(RocheMeasures.convert(columns),
                           RocheMeasures.convert(rows));

        CellConstraints constraints=new CellConstraints();
        PanelBuilder panelBuilder=new PanelBuilder(layout);
        
        // Built from map entries, so the button's enabled state follows updateUIElements.
        JButton addall=
            new JButton(getActions().get(MIDSelectionActions.AddAll));
        panelBuilder.add(addall, constraints.xy(1,1));

        javax.swing.JLabel space=new javax.swing.JLabel("   ");
        panelBuilder.add(space, constraints.xy(3,1));

        JButton clear=
            new JButton(getActions().get(MIDSelectionActions.Clear));
        panelBuilder.add(clear, constraints.xy(5,1));

        JComponent panel=panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

    /**
     * Create the UI panel.  Called during initialization.
     * @return  the panel created.
     */
    @Override
    protected final JComponent createMiddleView() {

        // Grid layout: the group label and combo are in row 1. The available list spans columns
        // 1-3 and rows 3-7, Add and Remove sit in column 5, and the chosen list spans columns 7-9
        // and rows 3-7.
        String columns=
            "pref, (B/2)RU, pref , (B/2)RU, pref, "+
            "(B/2)RU, pref, (B/2)RU,  fill:pref:grow";

        String rows=
            "pref, (B/2)RU, pref , pref, (B/2)RU, pref, "+
            "fill:pref:grow";

        FormLayout layout=
            new FormLayout(RocheMeasures.convert(columns),
                           RocheMeasures.convert(rows));

        CellConstraints constraints=new CellConstraints();        
        PanelBuilder panelBuilder=new PanelBuilder(layout);
        
        String mgstr=RESOURCES.getString("mid.group");
        JLabel groupl=new JLabel(mgstr);
        panelBuilder.add(groupl, constraints.xy(1,1));
        
        // Because the combo box carries the SetGroup action, selecting a group further down fires
        // it. That fills the available list, the model and the status table.
        getGroupc().setAction
            (getActions().get(MIDSelectionActions.SetGroup));
        getGroupc().setModel(getGrouplm());
        getGroupc().setRenderer(new MIDGroupWrapperListCellRenderer());

        getFromList().setModel(getFromdlm());
        panelBuilder.add(getGroupc(), constraints.xy(3,1));

        String selstr=RESOURCES.getString("mid.selections");
        JLabel sel=new JLabel(selstr);
        panelBuilder.add(sel, constraints.xy(7,1));

        getFromList().setModel(getFromdlm());
        getFromList().setCellRenderer(new MIDSequenceListCellRenderer());
        JScrollPane jspFrom=new JScrollPane(getFromList());
        panelBuilder.add(jspFrom, constraints.xywh(1,3,3,5));
        
        getToList().setModel(getTodlm());
        getToList().setCellRenderer(new MIDSequenceListCellRenderer());
        JScrollPane jspTo=new JScrollPane(getToList());
        panelBuilder.add(jspTo, constraints.xywh(7,3,3,5));

        javax.swing.JLabel dum=new javax.swing.JLabel("    ");
        panelBuilder.add(dum, constraints.xy(5,3));

        JButton add=
            new JButton(getActions().get(MIDSelectionActions.Add));
        panelBuilder.add(add, constraints.xy(5,4));

        JButton remove=
            new JButton(getActions().get(MIDSelectionActions.Remove));
        panelBuilder.add(remove, constraints.xy(5,6));

        javax.swing.JLabel space=new javax.swing.JLabel("          ");
        panelBuilder.add(space, constraints.xy(9,1));

        // Groups are loaded and preselected MIDs placed in the chosen list before a group is
        // selected. That way the SetGroup run keeps the preselected MIDs that belong to the group.
        List<MIDGroupWrapper> groupList=getModel().getMidGroupList();
        List<MIDSequence> preselectedUIDs=getModel().getMidSelectedList();
        for (MIDGroupWrapper g: groupList) {
            getGrouplm().addElement(g);
        }
        
        MIDGroupWrapper compatibleGroup=
            getModel().getMostSpecificUIDGroupWrapper(preselectedUIDs);

        getFromdlm().clear();
        getTodlm().clear();
        
        for (MIDSequence usw: preselectedUIDs) {
            getTodlm().add(usw);
        }
        
        // Falls back to the first group; setSelectedIndex(0) needs at least one group in the combo
        // box.
        if (compatibleGroup!=null) {
            getGroupc().setSelectedItem(compatibleGroup);
        } else {
            getGroupc().setSelectedIndex(0);
        }
        
        // Selection changes only update which buttons are enabled; the data stays unchanged.
        getFromList().addListSelectionListener(new ListSelectionListener() {
                
                @Override
    public void valueChanged(ListSelectionEvent lse) {
                updateUIElements();
            }
            });
        
        getToList().addListSelectionListener(new ListSelectionListener() {
                @Override
    public void valueChanged(ListSelectionEvent lse) {
                updateUIElements();
            }
            });

        JComponent panel=panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

    /**
     * Create the UI panel.  Called during initialization.
     * @return  the panel created.
     */
    @Override
    protected final JComponent createBottomView() {
        // A single cell that grows in both directions, so the status table takes all the space in
        // the bottom view.
        String columns="fill:default:grow";
        String rows="fill:default:grow";
        FormLayout layout=
            new FormLayout(RocheMeasures.convert(columns),
                           RocheMeasures.convert(rows));
        
        CellConstraints constraints=new CellConstraints();        
        PanelBuilder panelBuilder=new PanelBuilder(layout);
        panelBuilder.add(statusTable, constraints.xy(1,1));

        javax.swing.JComponent panel=panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");

        return panel;
    }

    /**
     * Show the strings in an abbreviated form.
     * @param   sList   the list to be formatted
     * @param   maxToShow   the maximum number to show
     */
    public static String formatStringList(List<String> sList, int maxToShow) {
        // Uses the same abbreviation as addIdenticalSeqMessage. For example, ["A", "B"] with a
        // limit of 4 gives "[A, B]", and an empty list gives "[]".
        int num=sList.size();
        int reallyShow=(maxToShow<num)?maxToShow:num;
        StringBuilder dmStr=new StringBuilder();
        dmStr.append("[");
        for (int i=0; i<reallyShow; i++) {
            dmStr.append(sList.get(i).toString());
            if (i<(reallyShow-1)) {
                dmStr.append(", ");
            }
        }
        if (reallyShow!=num) {
            dmStr.append(", ...");
        }
        dmStr.append(']');
        return dmStr.toString();
    }

    /**
     * Actions and views reach the components through these accessors, so they use whatever these
     * return at the moment they are called.
     */
    protected final MIDSelectionModel getModel() {
        return model;
    }

    protected final void setGroupc(JComboBox groupc) {
        this.groupc=groupc;
    }

    protected final JComboBox getGroupc() {
        return groupc;
    }

    protected final void setGrouplm(
        DefaultComboBoxModel grouplm) {
        this.grouplm=grouplm;
    }

    protected final DefaultComboBoxModel getGrouplm() {
        return grouplm;
    }

    protected final void setFromList(JList fromList) {
        this.fromList=fromList;
    }

    protected final JList getFromList() {
        return fromList;
    }

    protected final void setFromdlm(SortedListModel<MIDSequence> fromdlm) {
        this.fromdlm=fromdlm;
    }

    protected final SortedListModel<MIDSequence> getFromdlm() {
        return fromdlm;
    }

    protected final void setToList(JList toList) {
        this.toList=toList;
    }

    protected final JList getToList() {
        return toList;
    }

    protected final void setTodlm(SortedListModel<MIDSequence> todlm) {
        this.todlm=todlm;
    }

    protected final SortedListModel<MIDSequence> getTodlm() {
        return todlm;
    }

    protected final void setActions(ActionInfoMap actions) {
        this.actions=actions;
    }

    protected final ActionInfoMap getActions() {
        return actions;
    }
}
