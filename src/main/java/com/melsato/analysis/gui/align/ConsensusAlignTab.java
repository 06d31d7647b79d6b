/*
 * Shows the alignment of one consensus's member reads as a tab that depends on a separate global
 * alignment tab, the driver, for its sample, reference sequence, align group and table model. The
 * constructor and setNewData each choose a read orientation from the consensus's forward and
 * reverse read counts, then hand off to fillInConsensusAlignTab, which queues a SwingWorker from
 * the event thread. The worker loads the alignment group through getData and builds or rebuilds
 * the table on the event thread. When it finishes, it fires a change on the current project's
 * event hub and scrolls to the requested column. The export methods name their files from the
 * consensus id, sample name and reference name.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.TabDataProperty;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.FileFormat;
import com.melsato.analysis.gui.util.SaveFileFilter;
import com.melsato.analysis.gui.util.SaveImageDialog;
import com.melsato.collections.registry.FileFilterPlugin;
import com.melsato.observer.EventHub;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.SwingWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsensusAlignTab extends GlobalAlignTab {
    private final Log log = LogFactory.getLog(getClass());
    private static final Resources RESOURCES = ResourceFactory.get(ConsensusAlignTab.class);

    // secondary constructor parameters
    private long consId;                // Consensus which has this tab
    private AlignLine consensusAlignLine;     // The aligned sequence of the consensus
    private GlobalAlignTab driver;           // Global alignment tab this tab depends on
    /**
     * Kept from the constructor and reused by setNewData, so every title is this prefix, a dash,
     * then the consensus id.
     */
    private String titlePrefix;

    /**
     * Calls the superclass release first, then drops the driver, consensus line and title prefix.
     * After this, methods that go through driver, such as getSample or createTableModel, can no
     * longer be used.
     */
    @Override
	public final void release() {
    	super.release();
    	driver = null;
    	consensusAlignLine = null;
    	titlePrefix = null;
    }

    /**
     * Builds the tab for the given consensus and starts loading its alignment.
     *
     * @param title
     * @param consAlign
     * @param driver
     * @param rawCol
     */
    public ConsensusAlignTab(final String title, AlignLine consAlign,
            final GlobalAlignTab driver, final int rawCol) {
    	titlePrefix = title;
    	consensusAlignLine = consAlign;
    	consId = consAlign.getMeta().getConsId();

        // initial view state from constructor
        this.driver = driver;

        // correct the orientation from the actual consensus, in case
        // only one orientation exists amongst the member reads.
        // 2 = both, 1 = reverse only, 0 = forward only
        AlignMeta consensusMeta = consAlign.getMeta();
        int forward = consensusMeta.getForwardReadCount();
        int reverse = consensusMeta.getReverseReadCount();
        // Both counts being zero also leaves the either-orientation setting; only exactly one zero
        // count narrows it. Example: forward 0 and reverse 5 gives reverse, forward 3 and reverse
        // 0 gives forward, and 3 and 5 gives either.
        int orientationCode = AlignTableModel.USE_EITHER_ORIENTATION;
        if (forward == 0) {
            if (reverse != 0) {
                orientationCode = AlignTableModel.USE_REVERSE_ORIENTATION;
            }
        } else {
            if (reverse == 0) {
                orientationCode = AlignTableModel.USE_FORWARD_ORIENTATION;
            }
        }
        setShowWhichOrientation(orientationCode, false);

        // A null driver model sends the worker down the init path rather than reinit. With prefix
        // Sample1 and consensus id 42 the title is "Sample1 - 42". Loading completes later, after
        // the constructor has returned.
        fillInConsensusAlignTab(titlePrefix + " - " + consId, null, rawCol);

        // Restricts the tab to the single amplicon recorded in the consensus metadata.
        Set<Amplicon> ampliconSet = new HashSet<Amplicon>();
        ampliconSet.add(consAlign.getMeta().getAmplicon());
        setAmplicons(ampliconSet);
    }

    /**
     * The table model is built on top of the driver's table model.
     */
    @Override
	protected final AlignTableModel createTableModel(final AlignGroup aGroup) {
        // Builds on the driver's table model, so driver must be non-null here; the constructor and
        // setNewData assign it before any loading is scheduled.
        return new AlignTableModel(aGroup, getShowWhichOrientation(), driver.getAlignTableModel());
    }

    /**
     * Returns the row unchanged, so no sample or amplicon browser is added and the next control
     * takes this same row.
     */
    @Override
	protected final int addSampleAmpliconBrowserControl(final JPanel options, final int row) {
        return row;
    }

    /**
     * Same as above: no alignment type control is added and the row is not advanced.
     */
    @Override
	protected final int addAlignmentTypeControl(final JPanel options, final int row) {
        return row;
    }

	/**
	 * Sample and reference always come from the driver, so this tab follows whatever the driver
	 * currently holds.
	 */
	@Override
	public final ReferenceSequence getReferenceSequence() {
		return driver.getReferenceSequence();
	}
	
	@Override
	public final Sample getSample() {
		return driver.getSample();
	}

	/**
	 * Runs on the worker thread. It builds the consensus group from the project's consensus
	 * alignment file for the driver's sample and reference, linked to the driver's align group and
	 * this tab's consensus line.
	 */
	private AlignGroup getData() {
		AmpliconProject currentProject = AmpGlobal.getCurrentProject();
        // use project to decide which (sample, refSeq)s to load.  Get data accordingly.
        File consFile = currentProject.getConsensusAlignmentFile(getSample(), getReferenceSequence());
        Sample samp = getSample();
        // The sample may be null here, and the log line copes with that, as
        // does getConsensusAlignFileDescription.
        String sampName = (samp == null ? "<NoSample>" : samp.getName());
        log.info("Loading " + consId +" from " + consFile + " for " + sampName + "/" + getReferenceSequence().getName());
        AlignGroup alignGroup = new AlignGroup(currentProject, consFile, driver.getAlignGroup(), consensusAlignLine);
        // Flags the group as non-global before it is handed to init or reinit.
        alignGroup.setGlobal(false);
        log.info("Loaded  " + consId + " from " + consFile);
        return alignGroup;
	}

    /**
     * Reloads the tab for a new consensus line and driver.
     * @param consAlign
     * @param driver
     * @param rawCol
     */
    public final void setNewData(final AlignLine consAlign, final GlobalAlignTab driver, final int rawCol) {
    	this.consensusAlignLine = consAlign;
    	consId = consAlign.getMeta().getConsId();

        this.driver = driver;

        // correct the orientation from the actual consensus, in case
        // only one orientation exists amongst the member reads.
        // 2 = both, 1 = reverse only, 0 = forward only
        AlignMeta consensusMeta = consAlign.getMeta();
        int forward = consensusMeta.getForwardReadCount();
        int reverse = consensusMeta.getReverseReadCount();
        // Same orientation choice as in the constructor: either, unless exactly one of the two
        // counts is zero.
        int orientationCode = AlignTableModel.USE_EITHER_ORIENTATION;
        if (forward == 0) {
            if (reverse != 0) {
                orientationCode = AlignTableModel.USE_REVERSE_ORIENTATION;
            }
        } else {
            if (reverse == 0) {
                orientationCode = AlignTableModel.USE_FORWARD_ORIENTATION;
            }
        }
        setShowWhichOrientation(orientationCode, false);

        // Unlike the constructor, the title prefix is kept and the driver's current table model is
        // passed on, which selects the reinit path in the worker.
        fillInConsensusAlignTab(titlePrefix + " - " + consId, driver.getAlignTableModel(), rawCol);
    }

    /**
     * Both creating and starting the worker are deferred with invokeLater, so callers return at
     * once. The worker's construct step does the loading, and its finished step reports the
     * outcome.
     */
    private void fillInConsensusAlignTab(final String title,
            final AlignTableModel driverModel, final int rawCol) {
        // Captured so the anonymous classes below can name this tab in the change events.
        final ConsensusAlignTab thisTab = this;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    SwingWorker worker = new SwingWorker() {
                        @Override
						public Object construct() {
                            boolean error = false;
                            try {
                                log.debug("doing inner");
                                // Any Throwable thrown while loading or scheduling, including an
                                // out of memory error, is caught below and turns the result into
                                // an error.
                                final AlignGroup alignGroup = getData();
                                // The data is loaded here, off the event thread; the tab is built on it.
                                runOnEventThread(new Runnable() {
                                    public void run() {
                              // A null driver model means the first build from the constructor;
                              // otherwise the existing table is rebuilt against the given driver
                              // model.
                              if (driverModel == null) {
                                    init(title, alignGroup, rawCol, -1);
                              } else {
                                  reinit(title, alignGroup, driverModel, rawCol, -1);
                              }
                                    }
                                });
                            } catch (Throwable e) {
                                error = true;
                                // Every caught Throwable is passed to the out of memory notifier.
                                // The returned flag then makes finished show the error dialog.
                                GlobalAlignTab.getOomNotifier().notifyOnOutOfMemoryError(e,true,true);
                                log.error("Got error loading alignment " + e);
                            }
                            return new Boolean(error);
                        }

                        @Override
						public void finished() {
                            Boolean loadingError = (Boolean)this.getValue();
                            // A null result is treated as an error as well.
                            boolean isError = (loadingError == null || loadingError.booleanValue());
                            // Fire external event
                            EventHub<AmpliconProject> eventHub = AmpGlobal.getCurrentProject().getEventHub();
                            // On error this tab goes in the first tab slot of the change and null
                            // in the second; on success the order is reversed, so listeners can
                            // tell a failed load from a loaded tab.
                            if (isError) {
                                JOptionPane.showMessageDialog(AllGlobal.mainFrame, "Error Loading Alignment", RESOURCES.getString("TAB_CONALIGN"), JOptionPane.ERROR_MESSAGE);
                                eventHub.fireChange(eventHub.createChange(
                                        TabDataProperty.GlobalAlignTab, TabDataProperty.ConsensusAlignTab,
                                        thisTab, null));
                            } else {
                                eventHub.fireChange(eventHub.createChange(
                                        TabDataProperty.GlobalAlignTab, TabDataProperty.ConsensusAlignTab,
                                        null, thisTab));
                            }
                            // Runs after both outcomes, so the scroll is requested even when
                            // loading failed.
                            scrollToRawColOfInterestLater();
                        }
                    };
                    // An exception while creating or starting the worker is swallowed, so no
                    // dialog or change event follows in that case.
                    worker.start();
                } catch (Exception e) {
                    // nothing special
                }
            }
        });

    }

    /**
     * Invoke the file save dialog to prompt the user, and output the plot to PNG
     */
    @Override
	public final void pngOutput() {
        List<SaveFileFilter> filters = new ArrayList<SaveFileFilter>();
        filters.add(SaveImageDialog.PNG_FILE_FILTER);

        // get remembered path from around this point in the GUI
        String savePath = TransientConfig.getInstance().getItem("app.save.image.dir");
        // With consensus id 7, sample S1 and reference R, the suggested name is
        // calign_plot_7_S1_vs_R, before the host OS filter adjusts it.
        String filename = "calign_plot_" + getConsensusAlignFileDescription();
        String filteredFilename = super.getHostOSFilterResult(filename);
        SaveImageDialog sd = new SaveImageDialog(getHistogram(), RESOURCES.getString("PNG_PLOT_PROMPT"), filteredFilename, savePath, filters, getHistogram());
        // Whatever path the dialog reports is stored back under the same key, so the next image
        // save starts there.
        savePath = sd.getSavedPath();
        // save path wherever the file landed
        TransientConfig.getInstance().saveItem("app.save.image.dir", savePath);
    }

    @Override
	public final void pngOutputTable() {
        // The table export renders the scroller rather than the histogram and uses a PNG filter
        // built locally.
        List<SaveFileFilter> filters = new ArrayList<SaveFileFilter>();
        SaveFileFilter PngFileFilter =
            new SaveFileFilter("PNG image file (*.png)",
                    ".png", FileFormat.PNG);

        filters.add(PngFileFilter);

        // get remembered path from around this point in the GUI
        String savePath = TransientConfig.getInstance().getItem("app.save.image.dir");
        String filename = "calign_table_" + getConsensusAlignFileDescription();
        String filteredFilename = super.getHostOSFilterResult(filename);
        SaveImageDialog sd = new SaveImageDialog(getScroller(), RESOURCES.getString("PNG_TABLE_PROMPT"),
            filteredFilename, savePath, filters, getScroller());
        savePath = sd.getSavedPath();
        // save path wherever the file landed
        TransientConfig.getInstance().saveItem("app.save.image.dir", savePath);
    }

    @Override
	public final void tsvOutput() {
        // Uses the same calign_plot_ prefix as the PNG plot export.
        String filename = "calign_plot_" + getConsensusAlignFileDescription();
        String filteredFilename = super.getHostOSFilterResult(filename);
        tsvOutput(filteredFilename);
    }

    @Override
	public final String toString() {
        return "CAlignTab[]";
    }

    /**
     * @return consensusAlignLine
     */
    public final AlignLine getConsensusAlignLine() {
        return this.consensusAlignLine;
    }


    @Override
	public final void plainTextOutputTable(FileFilterPlugin outputType) {
        // Plain text tables use the shorter calign_ prefix.
        String filename = "calign_" + getConsensusAlignFileDescription();
        String filteredFilename = super.getHostOSFilterResult(filename);
        plainTextOutputTable(outputType, filteredFilename);
    }

    /**
     * A missing sample becomes NoSample here, without the angle brackets used in the log line in
     * getData. The reference sequence must not be null.
     */
    private String getConsensusAlignFileDescription() {
        Sample samp = getSample();
        String sampName = (samp == null ? "NoSample" : samp.getName());
        return consId + "_" + sampName + "_vs_" + getReferenceSequence().getName();
    }

}
