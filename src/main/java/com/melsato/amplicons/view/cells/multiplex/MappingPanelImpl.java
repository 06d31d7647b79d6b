package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.roche.RocheMeasures;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.action.ActionPerformer;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.table.StatusMessageComponentInterface;
import com.melsato.ui.table.StatusTableJSP;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MappingPanelImpl extends AbstractTriPanel implements MappingPanel {

   /**
    * Interface for constructing mappings associating DNA samples with amplicon
    * or multiplex MIDs. Provides an interface for a multiplex mapping
    * process.
    *
    */
    private final Log log = LogFactory.getLog(getClass());
    private String muxName;
    private Set<Sample> preExistingSamples;
    private StatusTableJSP statusTable;
    private List<DiagnosticMessage> midDiagnostics;
    private ActionInfoMap actionInfoMap;

   /**
    * Construct a mapping panel for a MIDMux with a list of pre-existing
    * Samples already in the project.
    *
    * @param muxName MID Mux name currently selected for this map.
    * @param preExistingSamples Set of pre-existing Samples in the project.
    */
    public MappingPanelImpl(String muxName, Set<Sample> preExistingSamples) {
        setMuxName(muxName);
        setPreExistingSamples(preExistingSamples);
        init();
    }

   /**
    * Prepares the panel prior to being built with JGoodies FormLayout.
    */
    private void init() {
        midDiagnostics = new LinkedList<DiagnosticMessage>();
        statusTable = new StatusTableJSP();
        initActionInfoMap();
    }

   /**
    * Fills in the ActionInfoMap with clear, auto fill and MID1/MID2 flip
    * actions.
    */
    private void initActionInfoMap() {
        actionInfoMap = new ActionInfoMap(20);
        actionInfoMap.put(new ActionPerformer(MappingActions.Clear) {
            public void actionPerformed(ActionEvent event) {
                clearMappings();
            }
        });
        actionInfoMap.put(new ActionPerformer(MappingActions.AutoFill) {
            public void actionPerformed(ActionEvent event) {
                autoFill();
            }
        });
        actionInfoMap.put(new ActionPerformer(MappingActions.FlipMid1Mid2) {
            public void actionPerformed(ActionEvent event) {
                flipMid1Mid2();
            }
        });
    }

    public void flipMid1Mid2() {
        log.debug("null flip mid1 mid2");
    }

   /*
    * MappingPanel methods
    */
   /**
    * Returns the ActionInfoMap which provides ActionPerformers for this
    * Panel (and Wizard) and uses ActionInfo objects as keys.
    *
    * @return ActionInfoMap
    */
    public final ActionInfoMap getActionInfoMap() {
        return actionInfoMap;
    }

   /**
    * Given an ActionInfo, return an ActionPerformer.
    *
    * @param actionInfo ActionInfo to retrieve as ActionPerformer.
    * @return ActionPerformer
    */
    protected final ActionPerformer getMappingAction(ActionInfo actionInfo) {
        return (ActionPerformer) actionInfoMap.get(actionInfo);
    }

   /**
    * Returns a List of any MID sequence diagnostics regarding the
    * Sequence Mux. This list may be empty.
    *
    * @return List<DiagnosticMessage>
    */
    public final List<DiagnosticMessage> getMIDDiagnostics() {
        return midDiagnostics;
    }

   /**
    * Returns the existing name of the MultiplexMIDMux.
    *
    * @return String
    */
    public final String getMuxName() {
        return muxName;
    }

   /**
    * Sets the name of the MultiplexMIDMux for this Panel.
    *
    * @param uidmux New name.
    */
    private void setMuxName(String uidmux) {
        this.muxName = uidmux;
    }

   /**
    * Accepts a Set of existing Samples. This might be used in determining
    * if a mapped Sample is new or an old, pre-existing Sample.
    *
    * @param samples Set of Samples that already exist in the Project.
    */
    private void setPreExistingSamples(Set<Sample> samples) {
        this.preExistingSamples = samples;
    }

   /**
    * Returns a Set of pre-existing Samples
    *
    * @return Set<Sample>
    */
    public final Set<Sample> getPreExistingSamples() {
        return preExistingSamples;
    }

   /**
    * Return the JComponent used to display mapping results.
    *
    * @return StatusMessageComponentInterface
    */
    public final StatusMessageComponentInterface getStatusComponent() {
        return statusTable;
    }

   /**
    * Builds, finishes and returns the completed panel containing
    * all of the selected components and their layout for the implementing
    * class. For this usage, it causes a call to create the three
    * view components: Top, Middle, and Bottom for the TriPanel.
    *
    * @return Component containing the selected components and layout.
    */
    public final Component buildPanel() throws BuilderException {
        return super.build();

    }
    

   /**
    * Generates the status messages after each edit of the sample-mapping
    * table. The messages are added to the provided List implementation.
    *
    * @param prefix String to prepend to each message
    * @param mList List of Diagnostic messages
    * @param updateList List of MIDSequences to check
    */
    public static void generateStatusMsgs(String prefix, List<DiagnosticMessage> mList, List<MIDSequence> updateList) {
        Map<Integer, List<String>> lenMap = new HashMap<Integer, List<String>>();
        List<String> undefList = new ArrayList<String>();
        Map<String, List<String>> seqMap = new HashMap<String, List<String>>();
        List<MIDSequence> mids = new LinkedList<MIDSequence>();
        // Every MID is kept in mids, including those with an empty sequence, so the edit-distance
        // check sees the full list; only non-empty sequences are grouped by length and by
        // sequence.
        for (MIDSequence usw : updateList) {
            mids.add(usw);
            String uswSequence = usw.getSequence();
            int len = uswSequence.length();
            // An empty sequence counts as undefined: it is reported in the warning below and is
            // left out of the length and identical-sequence checks.
            if (len == 0) {
                undefList.add(usw.getName());
                continue;
            }
            List<String> lList = lenMap.get(len);
            if (lList == null) {
                lList = new ArrayList<String>();
                lList.add(usw.getName());
                lenMap.put(len, lList);
            } else {
                lList.add(usw.getName());
                lenMap.put(len, lList);
            }
            List<String> sList = seqMap.get(uswSequence);
            if (sList == null) {
                sList = new ArrayList<String>();
                sList.add(usw.getName());
                seqMap.put(uswSequence, sList);
            } else {
                sList.add(usw.getName());
                seqMap.put(uswSequence, sList);
            }
        }
        // The minimum edit distance is only meaningful with at least two distinct sequences; any
        // later problem (duplicates, undefined MIDs, mixed lengths) turns it off, so it is shown
        // only for a clean, uniform set.
        boolean displayMED = (seqMap.keySet().size() > 1);
        for (Map.Entry<String, List<String>> entry : seqMap.entrySet()) {
            List<String> midNameList = entry.getValue();
            // Each sequence shared by two or more MIDs gets its own message naming every MID that
            // uses it.
            if (midNameList.size() > 1) {
                UID1SpecificationPanel.addIdenticalSeqMessage(prefix, mList, midNameList);
                displayMED = false;
            }
        }
        int maxToShow = 4;
        int zcount = undefList.size();
        if (zcount > 0) {
            // Sorting with NumericalStringComparator orders names by numeric value, so the list
            // reads in natural order before being cut to maxToShow entries.
            Collections.sort(undefList, new NumericalStringComparator());
            String sl = UID1SpecificationPanel.formatStringList(undefList, maxToShow);
            String zc = quantify(zcount, " undefined MID") + ": " + sl;
            mList.add(DiagnosticMessage.createWarningMessage(prefix + zc));
            displayMED = false;
        }
        // More than one length key means the MIDs are not all the same length: one error is added,
        // followed by an indented info line per length, e.g. "Length 10: [MID1, MID2]".
        if (lenMap.keySet().size() > 1) {
            mList.add(DiagnosticMessage.createErrorMessage(prefix + "MIDs with different lengths "));
            for (Map.Entry<Integer, List<String>> entry : lenMap.entrySet()) {
                Integer length = entry.getKey();
                List<String> midNames = entry.getValue();
                String lenerr = "Length " + length + ": " + midNames;
                mList.add(DiagnosticMessage.createInfoMessage("   " + lenerr));
            }
            displayMED = false;
        }
        if (displayMED) {
            // Reached only when every MID is defined, unique and of one length. Only a minimum of
            // exactly 1 is reported; larger distances add no message.
            int minMED = MIDSequence.minOfMinEditDistances(mids.toArray(new MIDSequence[0])).getFirst();
            if (minMED == 1) {
                mList.add(DiagnosticMessage.createWarningMessage(prefix + "Minimum Edit Distance = " + minMED));
            }
        }
    }
    
    /**
     * Adds one info message listing up to four new sample names in natural order, with ", ..."
     * when more exist, e.g. 6 names gives "6 New Samples: [a, b, c, d, ...]". An empty collection
     * adds nothing.
     */
    public static void addNewSampleMessages(List<DiagnosticMessage> mList, Collection<String> newSamples) {
        if (newSamples.isEmpty()) {
            return;
        }
        int maxToShow = 4;
        int numNewSamples = newSamples.size();
        // Clamps the shown count to the list size, so fewer than four names are all printed with
        // no ellipsis.
        int reallyShow = (maxToShow<numNewSamples)?maxToShow:numNewSamples;
        StringBuilder dmStr = new StringBuilder();
        dmStr.append(quantify(numNewSamples, " New Sample") + ": [");
        List<String> sortedList = new ArrayList<String>(newSamples);
        Collections.sort(sortedList, new NumericalStringComparator());
        for (int i=0; i<reallyShow; i++) {
            dmStr.append(sortedList.get(i).toString());
            if (i<(reallyShow-1)) {
                dmStr.append(", ");
            }
        }
        if (reallyShow!=numNewSamples) {
            dmStr.append(", ...");
            
        }
        dmStr.append(']');
        mList.add(DiagnosticMessage.createInfoMessage(dmStr.toString()));
    }

    /**
     * Appends an "s" to the word unless the number is exactly one.
     *
     * @param word Word to potentially pluralize.
     * @param number Count the word refers to.
     *
     * @return The plural form, or the original word for a count of one.
     */
    protected static String doPlural(String word, int number) {
        // Zero counts as plural, so quantify(0, " MID") gives "0  MIDs".
        if (number == 1)
            return word;
        else
            return word + "s";
    }

    /**
     * Prefixes a number to a word, pluralized to match the number.
     *
     * @param number The number to prefix to the word.
     * @param word The word to quantify.
     *
     * @return A quantified word, like "3 buicks"
     */
    protected static String quantify(int number, String word) {
        // Callers pass words with a leading space, so the result has two spaces, e.g. quantify(3,
        // " New Sample") gives "3  New Samples".
        return number + " " + doPlural(word, number);
    }
    
    protected JComponent createTopView() {
        String columns = "(B/2)RU, fill:pref:grow , (B/2)RU";
        String rows = "(B/2)RU, pref, (B/2)RU";
        FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
                RocheMeasures.convert(rows));

        CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder =
                new PanelBuilder(layout, new FormDebugPanel());

        JLabel space = new JLabel("Top");
        panelBuilder.add(space, constraints.xy(2, 2));
        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }
    
    protected JComponent createMiddleView() {
        String columns = "(B/2)RU, pref, (B/2)RU";
        String rows = "(B/2)RU, pref, (B/2)RU";
        FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
                RocheMeasures.convert(rows));

        CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder =
                new PanelBuilder(layout, new FormDebugPanel());

        JLabel groupl = new JLabel("Middle");
        panelBuilder.add(groupl, constraints.xy(2, 2));
        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

    protected JComponent createBottomView() {
        String columns = "(B/2)RU, fill:pref:grow, (B/2)RU";
        String rows = "(B/2)RU, pref,  (B/2)RU";
        FormLayout layout = new FormLayout(RocheMeasures.convert(columns),
                RocheMeasures.convert(rows));

        CellConstraints constraints = new CellConstraints();
        PanelBuilder panelBuilder =
                new PanelBuilder(layout, new FormDebugPanel());

        JLabel sl = new JLabel("Bottom");
        panelBuilder.add(sl, constraints.xy(2, 2));
        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDialogBackgroundStyle");
        return panel;
    }

}
