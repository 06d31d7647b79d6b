/*
 * Provides the align view's sample-browsing controls: a combo box of samples and a button that
 * opens a three-step dialog for choosing a reference sequence, a set of amplicons and one sample.
 * The outer object holds the current sample, reference sequence and amplicon set, and the nested
 * helpers read that state back through their driver reference. One CompatibleSampleModel instance
 * backs both the combo and the dialog's sample list, so refiltering it in the dialog also changes
 * what the combo offers. Choices from the combo or the dialog go through acceptSelections, which
 * stores them, refreshes every helper and asks the GlobalAlignTab to reload. Callers should call
 * release when done, since it clears the helpers and drops their references.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.Utilities;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Widget for changing the context of the align view to focus on the
 * alignment events for a specific sample.
 *
 */
public class BrowseBySample implements ItemListener {
    private static final Log LOG = LogFactory.getLog(BrowseBySample.class);
    private static final Resources RESOURCES =
                        ResourceFactory.get(BrowseBySample.class);

    /**
     * One visitor instance is passed to every cell renderer built here; each render calls visit
     * and then reads getDescription, so both calls must run back to back on the same object.
     */
    private DescriptionVisitor descriptionVisitor = new DescriptionVisitor();
    private GlobalAlignTab gAlignTab;
    private Sample currentSample;
    private ReferenceSequence currentRefSeq;
    /**
     * The amplicons whose alignment results are being shown; the compatible-sample filter, the
     * reporter label and the dialog's initial amplicon selection are all computed from this set.
     */
    private Set<Amplicon> currentAmpliconSet;
    private CompatibleSampleModel compatibleSampleModel;
    private SampleChooserCombo sampleChooserCombo;
    private RefAmpSampleChooser refAmpSampleChooser;
    private BrowseBySampleWizardButton wizardTriggerButton;

    /**
     * Computes a row index above the selection and asks the list to make that row visible, leaving
     * nothing to do when there is no selection. Example: with 8 visible rows, aboveSpace is
     * 8-2-1=5, so a selection at index 12 requests row 7 and a selection at index 3 requests row
     * 0.
     */
    private static void scrollToSelected(JList list) {
        int index = list.getSelectedIndex();
        if (index != -1) {
            final int minBelowSpace = 2;
            int minRows = list.getVisibleRowCount();
            // Lists showing fewer than 3 rows get no padding, which keeps aboveSpace from going
            // negative.
            int aboveSpace = (minRows < minBelowSpace +1
                              ? 0
                              : minRows-minBelowSpace-1);
            int paddedIndex = (index < aboveSpace ? 0 : index-aboveSpace);
            list.ensureIndexIsVisible(paddedIndex);
        }
    }

    /**
     * The shared sample model must be created before the combo and the dialog chooser, because
     * both constructors read it back through getCompatibleSampleModel and bind their widgets to
     * it.
     */
    public BrowseBySample(GlobalAlignTab gAlignTab,
                          Sample sample, ReferenceSequence refSeq,
                          Set<Amplicon> amplicons) {
        this.gAlignTab = gAlignTab;
        currentSample = sample;
        currentRefSeq = refSeq;
        currentAmpliconSet = amplicons;

        compatibleSampleModel = new CompatibleSampleModel(this);
        sampleChooserCombo = new SampleChooserCombo(this);
        refAmpSampleChooser = new RefAmpSampleChooser(this);
        wizardTriggerButton = new BrowseBySampleWizardButton(this);

        // This object listens to the combo's item events, so a user's pick in the combo goes to
        // acceptSelections through itemStateChanged below.
        sampleChooserCombo.getGUI().addItemListener(this);
        // Fills the model and sets the initial selections from the given sample, reference
        // sequence and amplicons.
        refreshContents(sample, refSeq, amplicons);
    }

    /**
     * Releases the helpers first, while their references are still set, then drops every field so
     * the widgets and project records can be collected.
     */
    public final void release() {
        sampleChooserCombo.release();
        refAmpSampleChooser.release();
        wizardTriggerButton.release();
        compatibleSampleModel.release();

        descriptionVisitor = null;
        sampleChooserCombo = null;
        refAmpSampleChooser = null;
        wizardTriggerButton = null;
        compatibleSampleModel = null;
        gAlignTab = null;
        currentSample = null;
        currentRefSeq = null;
        currentAmpliconSet = null;
    }

    @Override
    public final void finalize() {
        release();
    }

    /**
     * Stores the new state before refreshing, because each helper reads it through its driver. The
     * model is refreshed first so that the dialog list and the combo select from the updated set
     * of samples.
     */
    public final void refreshContents(Sample sample,
                                      ReferenceSequence refSeq,
                                      Set<Amplicon> amplicons) {
        setCurrentSample(sample);
        setCurrentRefSeq(refSeq);
        setCurrentAmpliconSet(amplicons);

        compatibleSampleModel.refreshContents();
        refAmpSampleChooser.refreshContents();
        wizardTriggerButton.refreshContents();
        sampleChooserCombo.refreshContents();
    }

    public final Set<Amplicon> getCurrentAmpliconSet() {
        return currentAmpliconSet;
    }

    public final void setCurrentAmpliconSet(Set<Amplicon> currentAmpliconSet) {
        this.currentAmpliconSet = currentAmpliconSet;
    }

    public final ReferenceSequence getCurrentRefSeq() {
        return currentRefSeq;
    }

    public final void setCurrentRefSeq(ReferenceSequence currentRefSeq) {
        this.currentRefSeq = currentRefSeq;
    }

    public final Sample getCurrentSample() {
        return currentSample;
    }

    public final void setCurrentSample(Sample currentSample) {
        this.currentSample = currentSample;
    }

    public final CompatibleSampleModel getCompatibleSampleModel() {
        return compatibleSampleModel;
    }

    public final void setCompatibleSampleModel(
        CompatibleSampleModel compatibleSampleModel) {
        this.compatibleSampleModel = compatibleSampleModel;
    }

    /**
     * Builds a renderer that shows a record's name and sets its description as the tooltip. A null
     * cell shows "No " plus itemLabel, for example "No Sample". Non-null values must be
     * PrimaryProjectDataRecord instances, or the cast fails.
     */
    public static ListCellRenderer getCommonListCellRenderer(
        final String itemLabel,
        final DescriptionVisitor descriptionVisitor) {
        return new DefaultListCellRenderer() {
                public Component
                    getListCellRendererComponent(JList list, Object value,
                                                 int index, boolean isSelected,
                                                 boolean cellHasFocus) {
                    String toolTipText, name;
                    if (value == null) {
                        toolTipText = "No " + itemLabel;
                        name = toolTipText;
                    } else {
                        name = ((PrimaryProjectDataRecord)value).getName();
                        descriptionVisitor.visit((ProjectDataRecord)value);
                        toolTipText = descriptionVisitor.getDescription();
                    }
                    setToolTipText(toolTipText);
                    // Passes the name string, not the record, so the default label shows the
                    // record's name rather than its toString.
                    return super.getListCellRendererComponent
                        (list, name, index, isSelected, cellHasFocus);
                }
            };
    }

    /**
     * A list and combo model holding the project's samples that have a global alignment result for
     * at least one amplicon in a given set. It also records whether the driver's current sample is
     * among them, which the choosers use to decide what to select.
     */
    public static class CompatibleSampleModel
        extends AbstractListModel implements ComboBoxModel {
        private BrowseBySample driver;
        private Vector<Sample> compatibleSamples;
        private Sample selectedSample;
        /**
         * Set by refreshContents when the driver's current sample passed the filter; it is
         * compared by identity, not equals.
         */
        private boolean hasCurrentSample = false;

        public CompatibleSampleModel(BrowseBySample driver) {
            super();
            this.driver = driver;
        }

        public final void release() {
            driver = null;
            compatibleSamples.removeAllElements();
            selectedSample = null;
        }

        final Sample getCurrentSample() {
            return driver.getCurrentSample();
        }

        public final Set<Amplicon> getCurrentAmpliconSet() {
            return driver.getCurrentAmpliconSet();
        }

        public final void refreshContents() {
            refreshContents(getCurrentAmpliconSet());
        }

        public final Vector<Sample> getCompatibleSamples() {
            return compatibleSamples;
        }

        public final void setCompatibleSamples
            (Vector<Sample> compatibleSamples) {
            this.compatibleSamples = compatibleSamples;
        }

        public final boolean hasCurrentSample() {
            return hasCurrentSample;
        }

        public final void setHasCurrentSample(boolean flag) {
            hasCurrentSample = flag;
        }

        /**
         * Rebuilds the sample list for the given amplicons and tells listeners that the whole
         * range was replaced. Example: a sample with amplicons {A,B} and a given set of {B,C} is
         * kept only if the project has a global alignment result for that sample and B. An empty
         * amplicon set leaves no samples.
         */
        public final void refreshContents(Set<Amplicon> amplicons) {
            AmpliconProject ap = AmpGlobal.getCurrentProject();
            Sample currentSample = getCurrentSample();

            Vector<Sample> sampleList = new Vector<Sample>();
            boolean foundCurrentSample = false;
            for (Sample sample : ap.getSamples()) {
                // Copies the sample's amplicons so that retainAll narrows only this local set and
                // not the sample's own collection.
                Set<Amplicon> sampleAmplicons =
                    new HashSet<Amplicon>(sample.getAmplicons());

                sampleAmplicons.retainAll(amplicons);

                boolean foundResult = false;
                for (Amplicon amp : sampleAmplicons) {
                    if (ap.hasGlobalAlignmentResult(sample,amp)) {
                        foundResult = true;
                        break;
                    }
                }

                if (foundResult) {
                    sampleList.add(sample);
                    if (sample == currentSample) {
                        foundCurrentSample = true;
                    }
                }
            }
            // Sorting keeps the order stable for display and makes element 0 the fallback choice
            // in both choosers.
            Collections.sort(sampleList,
                             new PrimaryProjectDataRecordComparator());

            setHasCurrentSample(foundCurrentSample);

            // Sizes are taken before and after the swap so listeners see all old rows removed and
            // then all new rows added. Example: going from 4 samples to 2 fires
            // intervalRemoved(0,3) and then intervalAdded(0,1); empty ranges fire nothing.
            int oldModelSize = getSize();
            setCompatibleSamples(sampleList);
            int newModelSize = getSize();
            if (oldModelSize > 0) {
                fireIntervalRemoved(this, 0,oldModelSize-1);
            }
            if (newModelSize > 0) {
                fireIntervalAdded(this, 0, newModelSize-1);
            }
        }
        /**
         * The -1,-1 range marks a selection change rather than a change to the rows, as combo box
         * models do.
         */
        public final void setSelectedItem(Object anItem) {
            selectedSample = (Sample)anItem;
            fireContentsChanged(anItem, -1, -1);
        }
        public final Object getSelectedItem() {
            return selectedSample;
        }
        /**
         * Returns 0 before the first refresh, when the vector has not been assigned yet.
         */
        public final int getSize() {
            return (compatibleSamples == null ? 0 : compatibleSamples.size());
        }
        public final Object getElementAt(int index) {
            return compatibleSamples.get(index);
        }
        public final void removeAllElements() {
            compatibleSamples.removeAllElements();
        }
    }

    /**
     * Wraps the combo box bound to the shared sample model. After each action event it picks the
     * driver's current sample if the model holds it, or else the first sample; when the model is
     * empty it disables itself.
     */
    public class SampleChooserCombo implements ActionListener {
        private Sample sampleLabel;
        private JComboBox sampleSelectionGUI;
        public SampleChooserCombo(BrowseBySample driver) {
            sampleSelectionGUI = makeGUI(driver.getCompatibleSampleModel());
            sampleSelectionGUI.addActionListener(this);
        }
        public final void release() {
            sampleLabel = null;
            ((CompatibleSampleModel)sampleSelectionGUI.
             getModel()).removeAllElements();
            sampleSelectionGUI = null;
        }
        public final void refreshContents() {
            getGUI().setSelectedItem(getCurrentSample());
        }

        public final JComboBox getGUI() {
            return sampleSelectionGUI;
        }
        public final Sample getSelectedSample() {
            return (sampleSelectionGUI == null
                    ? null
                    : (Sample)sampleSelectionGUI.getSelectedItem() );
        }

        /**
         * The prototype value is a throwaway sample made by the project, with a fixed name that
         * sets the combo's width, so the width does not depend on which samples are listed.
         */
        private JComboBox makeGUI(CompatibleSampleModel model) {
            if (sampleLabel == null) {
                AmpliconProject ap = AmpGlobal.getCurrentProject();
                sampleLabel = ap.makeSample();
                sampleLabel.setName("Sample_12345");
            }
            JComboBox sampleListGUI = new JComboBox(model);
            sampleListGUI.setRenderer
                (BrowseBySample.getCommonListCellRenderer
                 ("Sample",
                  BrowseBySample.this.descriptionVisitor));
            sampleListGUI.setPrototypeDisplayValue(sampleLabel);
            return sampleListGUI;
        }

        public final void actionPerformed(ActionEvent e) {
            reselectCurrentSample();
        }

        /**
         * Whenever the model is non-empty the combo is re-enabled and given a selection, which
         * undoes the disabled state set by an earlier empty refresh.
         */
        private void reselectCurrentSample() {
            CompatibleSampleModel guiModel =
                (CompatibleSampleModel)sampleSelectionGUI.getModel();
            if (guiModel.getSize() == 0) {
                sampleSelectionGUI.setEnabled(false);
                sampleSelectionGUI.setToolTipText
                    ("There are no Samples with results for the given Amplicons");
            } else {
                sampleSelectionGUI.setToolTipText
                    (BrowseBySample.RESOURCES.getString
                     ("GALIGN_SHOW_WHICH_SAMPLE_TOOLTIP"));
                sampleSelectionGUI.setEnabled(true);
                // Falls back to element 0 when the current sample was filtered out. The list is
                // sorted, so this is the first sample by the comparator's order.
                Sample selectionSample =
                    (Sample)(guiModel.hasCurrentSample()
                             ? guiModel.getCurrentSample()
                             : guiModel.getElementAt(0));
                sampleSelectionGUI.setSelectedItem(selectionSample);
            }
        }
    }

    /**
     * The single-selection list used in the dialog's third column. It shares the driver's sample
     * model with the combo, and the dialog's amplicon listeners call reselectCurrentSample to keep
     * a selection after each refilter.
     */
    public class SampleChooserList {
        private Sample sampleLabel;
        private JList sampleSelectionGUI;
        public SampleChooserList(BrowseBySample driver) {
            sampleSelectionGUI = makeGUI(driver.getCompatibleSampleModel());
        }
        public final JList getGUI() {
            return sampleSelectionGUI;
        }
        public final Sample getSelectedSample() {
            return (sampleSelectionGUI == null
                    ? null
                    : (Sample)sampleSelectionGUI.getSelectedValue() );
        }

        private JList makeGUI(CompatibleSampleModel model) {
            if (sampleLabel == null) {
                AmpliconProject ap = AmpGlobal.getCurrentProject();
                sampleLabel = ap.makeSample();
                sampleLabel.setName("Sample_12345");
            }
            JList sampleListGUI = new JList(model);
            sampleListGUI.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            sampleListGUI.setCellRenderer
                (BrowseBySample.getCommonListCellRenderer
                 ("Sample", BrowseBySample.this.descriptionVisitor));
            sampleListGUI.setPrototypeCellValue(sampleLabel);
            return sampleListGUI;
        }

        /**
         * Prefers the sample the user had selected before the refilter, or the driver's current
         * sample if nothing was selected. The preferred value is used only when the model's
         * hasCurrentSample flag is set; otherwise the first sample is selected. The boolean
         * argument to setSelectedValue scrolls the list to the chosen row.
         */
        private void reselectCurrentSample(Sample previousSelection) {
            CompatibleSampleModel guiModel =
                (CompatibleSampleModel)sampleSelectionGUI.getModel();
            Sample preferredValue = (previousSelection == null
                                     ? guiModel.getCurrentSample()
                                     : previousSelection);
            if (guiModel.getSize() == 0) {
                sampleSelectionGUI.setEnabled(false);
                sampleSelectionGUI.setToolTipText
                    ("There are no Samples with results for the given Amplicons");
            } else {
                sampleSelectionGUI.setToolTipText
                    (BrowseBySample.RESOURCES.getString
                     ("GALIGN_SHOW_WHICH_SAMPLE_TOOLTIP"));
                sampleSelectionGUI.setEnabled(true);
                if (guiModel.hasCurrentSample()) {
                    sampleSelectionGUI.setSelectedValue(preferredValue,true);
                } else {
                    sampleSelectionGUI.setSelectedValue(guiModel.getElementAt(0),
                                                  true);
                }
            }
        }
        public final void release() {
            sampleLabel = null;
            ((CompatibleSampleModel)sampleSelectionGUI.
             getModel()).removeAllElements();
            sampleSelectionGUI = null;
        }
    }

    /**
     * Holds the button that opens the selection dialog, plus a label that reports how many
     * amplicons are in the driver's current set. Both widgets are created lazily on first request.
     */
    public static class BrowseBySampleWizardButton {
        private BrowseBySample driver;
        private AbstractButton triggerButton;
        private JLabel reporterLabel;

        BrowseBySampleWizardButton(BrowseBySample driver) {
            this.driver = driver;
        }

        public final void release() {
            driver = null;
            triggerButton = null;
            reporterLabel = null;
        }

        public final void refreshContents() {
            updateReporterLabel();
        }

        /**
         * Delegates to the dialog owner; the dialog is rebuilt on every trigger.
         */
        public final void triggerWizard() {
            driver.getRefAmpSampleChooser().triggerDialog();
        }

        /**
         * Builds the button once and caches it, so every later call returns the same instance.
         */
        final AbstractButton getTriggerButton() {
            if (triggerButton == null) {
                Resources amp_resources = ResourceFactory.get(AmpGlobal.class);

                ImageIcon ampliconIcon =
                    (ImageIcon)amp_resources.getIcon("amplicon_node");
                Image ampliconImage = ampliconIcon.getImage();

                // The icon is redrawn onto a canvas 6 pixels larger in each direction with a white
                // background, and the original is drawn at offset 6/2-1=2. Example: a 16x16 icon
                // becomes 22x22, with 2 pixels of margin at the left and top and 4 at the right
                // and bottom.
                int addedBorder = 6;
                int iWidth = ampliconImage.getWidth(null) + addedBorder;
                int iHeight = ampliconImage.getHeight(null) + addedBorder;
                BufferedImage bimage = new BufferedImage(iWidth,iHeight,
                                                         BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bimage.createGraphics();
                g.setBackground(Color.WHITE);
                g.clearRect(0, 0, iWidth, iHeight);
                g.drawImage(ampliconImage,addedBorder/2-1,
                            addedBorder/2-1,null);
                g.dispose();

                ampliconIcon = new ImageIcon(bimage);

                // The string argument matches this class's triggerWizard method name, with this
                // object as the target.
                triggerButton =
                    Utilities.createButton
                    (RESOURCES.getString("GALIGN_SHOW_WHICH_AMPLICONS_TOOLTIP"),
                     ampliconIcon, this, "triggerWizard");
                triggerButton.setName("BrowseReferenceAmpliconSample:Open");
            }

            return triggerButton;
        }

        final JLabel getReporterLabel() {
            // The field is assigned before updateReporterLabel runs. That call reaches back into
            // getReporterLabel, which now returns this label instead of creating another one and
            // recursing.
            if (reporterLabel == null) {
                reporterLabel = new JLabel();
                reporterLabel.setHorizontalAlignment(SwingConstants.LEFT);
                updateReporterLabel();
            }

            return reporterLabel;
        }

        /**
         * Sets the label text to the amplicon count and builds an HTML tooltip listing the first
         * five names in sorted order, one per line. Example: 7 amplicons give "7 Selected" and a
         * tooltip of five names ending with "...". The driver's amplicon set must not be null
         * here.
         */
        final void updateReporterLabel() {
            Set<Amplicon> amplicons = driver.getCurrentAmpliconSet();
            getReporterLabel().setText(amplicons.size() +
                                   " Selected");
            StringBuilder sb = new StringBuilder("<html>");
            List<Amplicon> amps = new ArrayList<Amplicon>(amplicons);
            Collections.sort(amps, new PrimaryProjectDataRecordComparator());
            for (int i=0; i<Math.min(amps.size(),5); i++) {
                if (i>0) {
                    sb.append(",<br>");
                }
                sb.append(amps.get(i).getName());
            }
            if (amps.size() > 5) {
                sb.append("...");
            }
            getReporterLabel().setToolTipText(sb.toString());
        }
    }

    /**
     * Builds and runs the modal selection dialog. Its three columns are reference sequences with
     * non-empty global results, that sequence's amplicons with results, and the samples compatible
     * with the selected amplicons. Its listeners chain the columns together: a new reference
     * sequence repopulates the amplicons, and a new amplicon selection refilters the shared sample
     * model.
     */
    public class RefAmpSampleChooser
        implements ItemListener, PropertyChangeListener, ListSelectionListener {
        private BrowseBySample driver;
        /**
         * Throwaway records made by the project, with fixed names. They serve only as prototype
         * cell values that set the width of the lists.
         */
        private ReferenceSequence refSeqLabel;
        private Amplicon ampliconLabel;
        private JList refSeqListGUI;
        private JList ampliconListGUI;
        private SampleChooserList compatibleSampleChooser;

        RefAmpSampleChooser(BrowseBySample driver) {
            this.driver = driver;

            AmpliconProject ap = AmpGlobal.getCurrentProject();
            refSeqLabel = ap.makeReferenceSequence();
            ampliconLabel = ap.makeAmplicon();
            refSeqLabel.setName("RefSeq_12345");
            ampliconLabel.setName("Amplicon_12345");

            compatibleSampleChooser = new SampleChooserList(driver);
        }

        public final void release() {
            driver = null;
            refSeqLabel = null;
            ampliconLabel = null;
            if (refSeqListGUI != null) {
                ((DefaultListModel)refSeqListGUI.getModel()).removeAllElements();
            }
            refSeqListGUI = null;
            if (ampliconListGUI != null) {
                ((DefaultListModel)ampliconListGUI.getModel()).removeAllElements();
            }
            ampliconListGUI = null;
            compatibleSampleChooser.release();
            compatibleSampleChooser = null;
        }

        public final Sample getCurrentSample() {
            return driver.getCurrentSample();
        }

        public final Set<Amplicon> getCurrentAmplicons() {
            return driver.getCurrentAmpliconSet();
        }

        public final ReferenceSequence getCurrentReferenceSequence() {
            return driver.getCurrentRefSeq();
        }

        /**
         * Selects the current sample in the dialog list only when the model reports it present, so
         * an absent sample does not change the selection.
         */
        public final void refreshContents() {
            CompatibleSampleModel model =
                (CompatibleSampleModel)compatibleSampleChooser.getGUI().getModel();
            if (model.hasCurrentSample()) {
                compatibleSampleChooser.getGUI().
                    setSelectedValue(getCurrentSample(),true);
            }
        }

        /**
         * Rebuilds the reference-sequence list on every call and reuses the amplicon list, which
         * is created on the first call. Nothing is changed on Cancel. On OK with at least one
         * amplicon and a sample, the choices are handed to the driver. Otherwise an error is shown
         * and the dialog reopens.
         */
        public final void triggerDialog() {
            ReferenceSequence currentRefSeq = getCurrentReferenceSequence();
            // Without a current reference sequence there is no project to read from, so the dialog
            // is not shown.
            if (currentRefSeq == null) {
                LOG.error("currentReferenceSequence==null when triggeringDialog");
                return;
            }
            AmpliconProject ap = currentRefSeq.getAmpliconProject();

            PrimaryProjectDataRecordComparator comparer =
                new PrimaryProjectDataRecordComparator();
            Vector<ReferenceSequence> refSeqList = new Vector<ReferenceSequence>();
            for (ReferenceSequence refSeq : ap.getReferenceSequences()) {
                if (ap.hasNonEmptyGlobalAlignmentResult(refSeq)) {
                    refSeqList.add(refSeq);
                }
            }
            Collections.sort(refSeqList,comparer);

            refSeqListGUI = new JList(refSeqList);
            refSeqListGUI.setCellRenderer
                (BrowseBySample.getCommonListCellRenderer
                 ("Reference Sequence",
                  BrowseBySample.this.descriptionVisitor));
            refSeqListGUI.setPrototypeCellValue(refSeqLabel);
            refSeqListGUI.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            refSeqListGUI.setToolTipText
                (BrowseBySample.RESOURCES.
                 getString
                 ("GALIGN_SHOW_WHICH_REFERENCESEQUENCE_TOOLTIP"));

            Vector<Amplicon> ampliconList = new Vector<Amplicon>();
            for (Amplicon amp : currentRefSeq.getAmplicons()) {
                if (ap.hasGlobalAlignmentResult(amp)) {
                    ampliconList.add(amp);
                }
            }
            // This must run before the scroller is made, because on the first call it is what
            // creates ampliconListGUI. Replacing the list data also refilters the shared sample
            // model through the "model" property listener.
            populateAmpliconListGUI(ampliconList);
            final JScrollPane ampliconsScroller =
                new JScrollPane(ampliconListGUI);

            // The initial selection is set before this object starts listening, so preselecting
            // the current sequence does not repopulate the amplicon list a second time.
            refSeqListGUI.setSelectedValue(currentRefSeq,true);
            refSeqListGUI.addListSelectionListener(this);

            JPanel settingsPanel = new JPanel();

            // Lays the three steps out side by side as equal-width columns in one row.
            settingsPanel.setLayout(new GridLayout(1,3));

            Box refseqSettings = Box.createVerticalBox();
            final JLabel refseqLabel =
                new JLabel("1. Select Reference Sequence",
                           SwingConstants.LEFT);
            refseqLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            JComponent refSeqScroller = new JScrollPane(refSeqListGUI);
            refSeqScroller.setAlignmentX(Component.LEFT_ALIGNMENT);
            refseqSettings.add(refseqLabel);
            refseqSettings.add(Box.createVerticalStrut(5));
            refseqSettings.add(refSeqScroller);
            settingsPanel.add(refseqSettings);

            Box ampliconSettings = Box.createVerticalBox();
            final JLabel ampliconLabel =
                new JLabel("2. Select Set of Amplicons",
                           SwingConstants.LEFT);
            ampliconLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            ampliconsScroller.setAlignmentX(Component.LEFT_ALIGNMENT);
            ampliconSettings.add(ampliconLabel);
            ampliconSettings.add(Box.createVerticalStrut(5));
            ampliconSettings.add(ampliconsScroller);
            settingsPanel.add(ampliconSettings);

            Box sampleSettings = Box.createVerticalBox();
            final JLabel sampleLabel =
                new JLabel("3. Select One Sample",
                           SwingConstants.LEFT);
            sampleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The list wraps the shared model, so it already reflects the amplicon selection made
            // just above.
            JComponent sampleScroller = new JScrollPane(compatibleSampleChooser.getGUI());
            CompatibleSampleModel model =
                (CompatibleSampleModel)compatibleSampleChooser.getGUI().getModel();
            if (model.hasCurrentSample()) {
                compatibleSampleChooser.getGUI().
                    setSelectedValue(getCurrentSample(),true);
            }
            sampleScroller.setAlignmentX(Component.LEFT_ALIGNMENT);
            sampleSettings.add(sampleLabel);
            sampleSettings.add(Box.createVerticalStrut(5));
            sampleSettings.add(sampleScroller);
            settingsPanel.add(sampleSettings);

            settingsPanel.setPreferredSize(new Dimension(640,300));

            // Scrolling is requested before the modal dialog opens, so each list starts near its
            // selection.
            BrowseBySample.scrollToSelected(refSeqListGUI);
            BrowseBySample.scrollToSelected(ampliconListGUI);
            BrowseBySample.scrollToSelected(compatibleSampleChooser.getGUI());
            int retVal =
                JOptionPane.showConfirmDialog(AllGlobal.mainFrame,
                                              settingsPanel,
                                              "Choose Alignment Data ",
                                              JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.PLAIN_MESSAGE);

            boolean changed = false;

            if (retVal == JOptionPane.OK_OPTION) {
                ReferenceSequence chosenRefSeq =
                    (ReferenceSequence)refSeqListGUI.getSelectedValue();
                Set<Amplicon> chosenAmps = new HashSet<Amplicon>();
                for (Object selAmp : ampliconListGUI.getSelectedValues()) {
                    chosenAmps.add((Amplicon)selAmp);
                }
                // Sets are compared by equals, so the same amplicons picked in a different order
                // count as unchanged.
                if (!chosenAmps.equals(getCurrentAmplicons())) {
                    changed = true;
                }
                Sample chosenSample =
                    compatibleSampleChooser.getSelectedSample();
                // Both a sample and at least one amplicon are required; a choice without them is
                // never passed to the driver.
                if (chosenSample != null && chosenAmps.size()!=0) {
                    if (chosenSample != getCurrentSample()) {
                        changed = true;
                    }
                } else {
                    JOptionPane.showMessageDialog
                        (AllGlobal.mainFrame,
                         "You must select one or more amplicons and a sample",
                         "Alignment Results Selection Error",
                         JOptionPane.ERROR_MESSAGE);
                    // Reopens a new dialog by recursion and returns, so the rejected choice is not
                    // applied after the nested dialog closes.
                    triggerDialog();
                    return;
                }

                // Always passes true as the changed flag, so on OK the driver refreshes and
                // reloads the align tab even if the choices equal the current ones.
                driver.acceptSelections(chosenRefSeq, chosenAmps,
                                        chosenSample, true);
            }
        }

        /**
         * Replaces the amplicon list's contents with the given amplicons in sorted order. It then
         * selects those that are in the driver's current set, or the first row if none are, or
         * nothing if the list is empty. Example: a list of [A,B,C] with current amplicons {B,X}
         * selects only row 1.
         */
        private void populateAmpliconListGUI(Collection<Amplicon> amplicons) {
            if (ampliconListGUI == null) {
                ampliconListGUI = new JList();
                ampliconListGUI.setCellRenderer
                    (BrowseBySample.getCommonListCellRenderer
                     ("Amplicon",
                      BrowseBySample.this.descriptionVisitor));
                ampliconListGUI.setLayoutOrientation
                    (JList.VERTICAL);
                ampliconListGUI.setSelectionMode
                    (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                ampliconListGUI.setToolTipText
                    (BrowseBySample.RESOURCES.getString
                     ("GALIGN_SHOW_WHICH_AMPLICONS_TOOLTIP"));

                // Listening to "model" catches every setListData call below, because JList
                // replaces its model when the data is set.
                ampliconListGUI.addPropertyChangeListener("model",this);
                ampliconListGUI.addListSelectionListener(this);
            }

            Vector<Amplicon> ampliconList = new Vector<Amplicon>(amplicons);
            Collections.sort(ampliconList,
                             new PrimaryProjectDataRecordComparator());
            ampliconListGUI.setListData(ampliconList);

            ListSelectionModel selectionModel
                = ampliconListGUI.getSelectionModel();
            ListModel dataModel = ampliconListGUI.getModel();

            // Selection changes made while adjusting are ignored by valueChanged. Only the event
            // fired when adjusting ends triggers a sample refilter, once, based on the final
            // selection.
            selectionModel.setValueIsAdjusting(true);
            selectionModel.clearSelection();
            Set<Amplicon> currentSelections = getCurrentAmplicons();
            boolean someSelectionMade = false;
            for(int i = 0; i < dataModel.getSize(); i++){
                if (currentSelections.contains((Amplicon)dataModel.getElementAt(i))) {
                    selectionModel.addSelectionInterval(i,i);
                    someSelectionMade = true;
                }
            }
            if (!someSelectionMade) {
                if (dataModel.getSize()>0) {
                    selectionModel.addSelectionInterval(0,0);
                } else {
                    selectionModel.clearSelection();
                }
            }
            selectionModel.setValueIsAdjusting(false);
        }

        /**
         * Handles a SELECTED item event from the reference-sequence list in the same way as
         * valueChanged: the amplicon list is refilled with that sequence's amplicons that have
         * global alignment results.
         */
        public final void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED &&
                e.getItemSelectable() == refSeqListGUI) {
                ReferenceSequence newSeq = (ReferenceSequence)e.getItem();
                AmpliconProject ap = newSeq.getAmpliconProject();
                Set<Amplicon> ampWithResult = new HashSet<Amplicon>();
                for (Amplicon amp : newSeq.getAmplicons()) {
                    if (ap.hasGlobalAlignmentResult(amp)) {
                        ampWithResult.add(amp);
                    }
                }
                populateAmpliconListGUI(ampWithResult);
            }
        }

        /**
         * Runs after the amplicon list's model is replaced. It refilters samples against every
         * listed amplicon, not only the selected ones, and then restores the user's earlier sample
         * choice where the model permits it.
         */
        public final void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("model") &&
                evt.getSource()==ampliconListGUI) {
                //User has changed refseq list
                Set<Amplicon> amplicons = new HashSet<Amplicon>();
                ListModel ampListModel = ampliconListGUI.getModel();
                for (int i=0; i<ampListModel.getSize(); i++) {
                    amplicons.add((Amplicon)ampListModel.getElementAt(i));
                }

                // The previous selection must be read before the model refresh, because the
                // refresh removes and re-adds every row and clears the list's selection.
                Sample previousSelection =
                    getCompatibleSampleChooser().getSelectedSample();
                driver.getCompatibleSampleModel().refreshContents(amplicons);
                getCompatibleSampleChooser().reselectCurrentSample(previousSelection);
            }
        }

        public final void valueChanged(ListSelectionEvent e) {
            // Skips intermediate events, such as during a drag or inside populateAmpliconListGUI's
            // adjusting block, so each change refilters only once.
            if (e.getValueIsAdjusting()) return;

            if (e.getSource()==refSeqListGUI) {
                //User has changed refseq list
                ReferenceSequence newSeq =
                    (ReferenceSequence)refSeqListGUI.getSelectedValue();
                // A null selection, as when the list is cleared, leaves the amplicon list as it
                // is.
                if (newSeq != null) {
                    AmpliconProject ap = newSeq.getAmpliconProject();
                    Set<Amplicon> ampWithResult = new HashSet<Amplicon>();
                    for (Amplicon amp : newSeq.getAmplicons()) {
                        if (ap.hasGlobalAlignmentResult(amp)) {
                            ampWithResult.add(amp);
                        }
                    }
                    populateAmpliconListGUI(ampWithResult);
                }
            } else if (e.getSource()==ampliconListGUI) {
                // Filters samples by the selected amplicons only. An empty selection therefore
                // empties the sample list and disables it.
                Set<Amplicon> amplicons = new HashSet<Amplicon>();
                for (Object amp : ampliconListGUI.getSelectedValues()) {
                    amplicons.add((Amplicon)amp);
                }

                Sample previousSelection =
                    getCompatibleSampleChooser().getSelectedSample();

                driver.getCompatibleSampleModel().refreshContents(amplicons);
                getCompatibleSampleChooser().reselectCurrentSample(previousSelection);
            }
        }
        public final SampleChooserList getCompatibleSampleChooser() {
            return compatibleSampleChooser;
        }
    }

    public final RefAmpSampleChooser getRefAmpSampleChooser() {
        return refAmpSampleChooser;
    }

    /**
     * Applies a choice only when changed is true: it first updates the driver's state and all
     * helpers, then reloads the align tab with the chosen sample and amplicons.
     */
    public final void acceptSelections(ReferenceSequence chosenRefSeq,
                                       Set<Amplicon> chosenAmps,
                                       Sample chosenSample,
                                       boolean changed) {
        if (changed) {
            refreshContents(chosenSample, chosenRefSeq, chosenAmps);
            gAlignTab.reloadWith(chosenSample, chosenAmps);
        }
    }
    public final SampleChooserCombo getSampleChooserCombo() {
        return sampleChooserCombo;
    }

    public final BrowseBySampleWizardButton getWizardTriggerButton() {
        return wizardTriggerButton;
    }

    /**
     * Builds a new container on each call: the combo on top, with the dialog button and the count
     * label in a row below it, separated by glue. A Swing component has only one parent, so a
     * second call moves these shared widgets into the new box.
     */
    public final JComponent getGUI() {
        Box wholeGui = Box.createVerticalBox();
        wholeGui.add(getSampleChooserCombo().getGUI());
        Box refgui = Box.createHorizontalBox();
        refgui.add(getWizardTriggerButton().getTriggerButton());
        refgui.add(Box.createHorizontalGlue());
        refgui.add(getWizardTriggerButton().getReporterLabel());
        wholeGui.add(refgui);

        return wholeGui;
    }
    /**
     * Reacts only to SELECTED events from this combo. It keeps the current reference sequence and
     * amplicons, and asks for a reload only when the picked sample is a different object from the
     * current one.
     */
    public final void itemStateChanged(ItemEvent e) {
        if (e.getItemSelectable() == getSampleChooserCombo().getGUI() &&
            e.getStateChange() == ItemEvent.SELECTED) {
            Sample chosenSample = (Sample)e.getItem();
            acceptSelections(getCurrentRefSeq(), getCurrentAmpliconSet(),
                             chosenSample,
                             chosenSample != getCurrentSample());
        }
    }
}
