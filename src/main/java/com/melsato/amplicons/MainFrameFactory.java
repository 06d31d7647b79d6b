/*
 * Builds the application's Swing main window and acts as a static controller for the contents of
 * its tabs: overview, project, computations, variation, global alignment, consensus alignment and
 * flowgrams. createMainFrame sets up the presenter, progress objects and glass pane, then
 * createContentPane lays out the status area, tab manager and toolbar, and can add an embedded
 * command terminal driven on its own thread. The alignment tabs are cleared as a chain: clearing
 * the global alignment tab also clears the consensus tab, and clearing the consensus tab also
 * clears the flowgrams tab, so each populate step clears what lies below it first. Tab instances
 * live in static fields next to the AllGlobal and AmpGlobal state, and clear or reset must run
 * when projects switch so they are released.
 */
package com.melsato.amplicons;

import com.melsato.amplicons.cli.CliConfig;
import com.melsato.amplicons.cli.CliConfigImpl;
import com.melsato.amplicons.cli.CliMainRunnerCallback;
import com.melsato.amplicons.cli.CliRunner;
import com.melsato.amplicons.cli.CliRunnerImpl;
import com.melsato.amplicons.cli.CommandSet;
import com.melsato.amplicons.cli.engine.CliConstants;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ContextImpl;
import com.melsato.amplicons.cli.processreads.AmpliconReadContentSummary;
import com.melsato.amplicons.cli.processreads.VariantConstraints;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.view.AppAction;
import com.melsato.amplicons.view.AppFrame;
import com.melsato.amplicons.view.Overview;
import com.melsato.amplicons.view.ProjectPresenter;
import com.melsato.amplicons.view.ProjectView2;
import com.melsato.amplicons.view.computation.ComputationPresenter;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.TabManager;
import com.melsato.analysis.gui.CommonObjectFactory;
import com.melsato.analysis.gui.CommonObjectFactoryImpl;
import com.melsato.analysis.gui.align.ConsensusAlignTab;
import com.melsato.analysis.gui.align.FlowgramsTab;
import com.melsato.analysis.gui.align.GlobalAlignTab;
import com.melsato.analysis.gui.align.ReadSpecifier;
import com.melsato.analysis.gui.align.VariantsTab;
import com.melsato.analysis.gui.util.CanDisableJComponent;
import com.melsato.analysis.gui.util.MemCleaner;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.StatusAreaPanel;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.term.TermModel;
import com.melsato.ui.term.TermModelImpl;
import com.melsato.ui.term.TermModelReader;
import com.melsato.ui.term.TermModelWriter;
import com.melsato.ui.term.TermPanelBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for creating the application's main JFrame as well as controlling the contents
 * of its tabs.
 * <p>
 */
public class MainFrameFactory
{
	// Logging
    private static final Log LOG = LogFactory.getLog(MainFrameFactory.class);

    // Reads the resource file
    private final static Resources RESOURCES =
            ResourceFactory.get(MainFrameFactory.class);
    
    // Default tab labels
    private static final String[] TAB_LABELS = {
            RESOURCES.getString("TAB_OVERVIEW"),  // Overview tab
            RESOURCES.getString("TAB_PROJECT"),   // Project tab
            RESOURCES.getString("TAB_COMPUTATIONS"), // Computations tab
            RESOURCES.getString("TAB_VARIATION"), // Variation tab
            RESOURCES.getString("TAB_GLOBALIGN"), // Global alignment tab
            RESOURCES.getString("TAB_CONALIGN"),  // Consensus alignment tab
            RESOURCES.getString("TAB_FLOWGRAMS")  // SFF flowgrams tab
    };
    
    // Default tab tooltips
    private static final String[] TAB_LABELS_TOOLTIP = {
        RESOURCES.getString("TAB_OVERVIEW_TOOLTIP"),  // Overview tab	
        RESOURCES.getString("TAB_PROJECT_TOOLTIP"),   // Project tab
        RESOURCES.getString("TAB_COMPUTATIONS_TOOLTIP"),   // Computations tab
        RESOURCES.getString("TAB_VARIATION_TOOLTIP"), // Variation tab
        RESOURCES.getString("TAB_GLOBALIGN_TOOLTIP"), // Global alignment tab
        RESOURCES.getString("TAB_CONALIGN_TOOLTIP"),  // Consensus alignment tab
        RESOURCES.getString("TAB_FLOWGRAMS_TOOLTIP")  // SFF flowgrams tab  	
    };
    
    // Presenter for the entire application
    private static final AppPresenter APP_PRESENTER = new AppPresenter();

    // Permanent tabs for alignments and variation
    private static ConsensusAlignTab calignTab;
    /**
     * Null until the first global alignment is built, and set back to null whenever
     * clearGlobalAlignTab or clear releases it; updateConsensusAlignTabView and the GlobalAlignTab
     * revert case of updateDataView call its disabler directly, so those paths need it to exist.
     */
    private static GlobalAlignTab galignTab;
    /**
     * Unlike the alignment tabs, the variants tab is never released here; it is either reused
     * through setData, finalized in populateVariantsTab, or simply dropped by clear, and the
     * overview listener refreshes it whenever it is non-null.
     */
    private static VariantsTab variantsTab;
    /**
     * A new instance is assigned on every populateFlowgramsTab call; the clear paths release it
     * and null it out.
     */
    private static FlowgramsTab flowgramsTab;
    /**
     * One presenter is shared across projects; createComputationTab asks it for a fresh view each
     * time a project is loaded.
     */
    private static final ComputationPresenter computationPresenter = new ComputationPresenter();   

    /**
     * Creates the GUI and displays the main frame.
     * <p>
     * @throws BuilderException
     */
    public static void createMainFrame() throws BuilderException
    {
    	// Create main frame with setup for application 
        AppFrame appFrame = new AppFrame(RESOURCES)
        {
        	// Overrides the frame's exit hook to return true with no extra processing.
        	protected boolean exitProcessing()
        	{
        		return true;
        	}
        };

        // Publishes the JFrame globally so that code elsewhere, such as the stale-computation
        // dialog in populateGAlignTab, can use it as a dialog parent.
        AllGlobal.mainFrame = appFrame.getFrame();
        
        // Hook up the application presenter 
        APP_PRESENTER.init(appFrame); 
        // Add application's exit button
        JComponent exitButton = UIUtilities.
            adjustRocheGlobalButton(new JButton(APP_PRESENTER.
                getAction(AppAction.Exit)));
        exitButton.setName("style:normalButton");
        
        Container pane = appFrame.getFrame().getContentPane();
        
        CommonObjectFactory commonObjectFactory = new CommonObjectFactoryImpl();

        // The progress objects are built from the content pane and the exit button, and they must
        // exist before createContentPane runs, because the progress component is placed inside the
        // status panel built there.
        CommonObjectFactory.ProgressObjects progressObjects = commonObjectFactory.getProgressObjects(pane, exitButton);
        AllGlobal.progressModel = progressObjects.getProgressModel();
        AllGlobal.modalModeModel = progressObjects.getModalModeModel();
        JComponent progressComponent = progressObjects.getProgressComponent();

        // Create content pane where most of the widgets are
        pane.add(createContentPane(progressComponent, exitButton),
                 BorderLayout.CENTER);
        
        // Set the glass pane that handles the busy/wait cursor and view
        // blocking for modal mode
        Component glassPane
            = progressObjects.getModalGlassPane();
        // The glass pane is installed after the content so it can cover the whole frame for the
        // busy cursor and for blocking input in modal mode.
        appFrame.getFrame().setGlassPane(glassPane);
        
        // SPLIT_TOP is a quarter of the screen height, computed with integer division; for example
        // a 1080-pixel-high screen gives 270 and a 1050-pixel one gives 262.
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        AllGlobal.SPLIT_TOP = size.height / 4;
        
        // The frame is shown only after all of its content, glass pane and globals are in place,
        // then raised above other windows.
        appFrame.getFrame().setVisible(true);
        appFrame.getFrame().toFront();
    }
    
    /**
     * Starts the command loop on a separate thread named CliDriver, so reading terminal input does
     * not run on the thread that is building the GUI.
     */
    private static void runCliDriver(final Reader reader, final Writer writer) {
        // A single PrintWriter wraps the terminal writer and is later passed as both the output
        // stream and the error stream.
        final PrintWriter printWriter = new PrintWriter(writer);
        
        final Runnable runner = new Runnable() {
            @Override
            public void run() {
                runCliDriverAux(reader, printWriter);
            }
        };
        
        
        final Thread thread = new Thread(runner, "CliDriver"); //$NON-NLS-1$
        thread.start();

    }
    
    /**
     * Builds the command-line stack in order: utilities, a callback that writes to the terminal, a
     * context rooted at the system library and user directories, a configuration limited to the
     * GUI command set, and a runner that then processes input from the reader.
     */
    private static void runCliDriverAux(final Reader reader, final PrintWriter writer) {
        final CliUtils cliUtils = new CliUtilsImpl();
        // The same writer is given for both output streams, so normal output and error output
        // appear together in the one terminal.
        final CliMainRunnerCallback mainRunnerCallback = new CliMainRunnerCallback(cliUtils, writer, writer);
        // Context created with the system library directory, the user directory and the default
        // maximum stack depth.
        final Context context = new ContextImpl(cliUtils.getSysLibDirProperty(), cliUtils.getUserDir(), CliConstants.DEFAULT_MAX_STACK_DEPTH);
        // The context is flagged as interactive and as continuing on errors before it is published
        // or used.
        context.setInteractive(true);
        context.setContinueOnErrors(true);
        // The context is published through AmpGlobal so other code can reach the running
        // terminal's context; since this runs on the CliDriver thread, the field stays unset until
        // that thread gets here.
        AmpGlobal.cliContext = context;
        final CliConfig config = new CliConfigImpl(CommandSet.GUI);

        final CliRunner cliRunner = new CliRunnerImpl(cliUtils, writer);
        // The reader is passed twice, together with a label naming the input source.
        cliRunner.run(mainRunnerCallback, config, context, reader, "AVA terminal stdin", reader);
    }
    
    /**
     * Creates one TermModel and hands it to the reader, the writer and the panel builder, so that
     * the panel and the command driver share a single terminal model.
     */
    private static JPanel makeCliPanel() {
        final TermModel termModel = new TermModelImpl();
        final Reader reader = new TermModelReader(termModel);
        final Writer writer = new  TermModelWriter(termModel);
        
        // The driver thread starts before the panel is built, so it is already running even if
        // building the panel fails below.
        runCliDriver(reader, writer);


        final TermPanelBuilder builder = new TermPanelBuilder(termModel);
        
        try {
            final JPanel jp = builder.get();
            // Pressing the mouse on the terminal gives it keyboard focus so typed input reaches
            // the terminal model.
            jp.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent event) {
                    jp.requestFocus();
                }
            });
            return jp;
        }
        catch (BuilderException ex) {
            // On a builder failure the error is logged and an empty panel is returned, so the
            // caller still has a component for the lower half of the split pane.
            LOG.error(ex.getMessage(),ex);
            return new JPanel();
        }
    }
    
    /**
     * Sets up the content pane and all the tabs.
     * <p>
     * @param exitButton The button to exit the application
     * @return The content pane
     */
    private static Container createContentPane(JComponent progressComponent, JComponent exitButton)
    {
        // Labels and tooltips are parallel arrays: entry i of each belongs to the same tab, so
        // both must keep the same order and length.
        AllGlobal.tabManager = new TabManager(TAB_LABELS, TAB_LABELS_TOOLTIP);
        
        ChangeListener tabChangeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent event)
            {
                // Every tab change, whatever its source, appends the presenter's current
                // navigation key to the shared navigation history.
                LOG.debug("State changed: " + event);
                AllGlobal.NAVIGATION_HISTORY.add(APP_PRESENTER.getCurrentNavigationKey());
            }
        };
        AllGlobal.tabManager.addChangeListener(tabChangeListener);

        AllGlobal.tabManager.setName("style:tabbedPaneTabMain");
        
        // Grid layout: the status panel spans both columns of row 0 and stretches horizontally,
        // the tab manager fills row 1 column 0 with all the extra space (weights 1 and 1), and the
        // toolbar sits in column 1 spanning two rows with zero weight, so it keeps its preferred
        // width and stretches only vertically.
        JPanel typicalPane = new JPanel(new GridBagLayout());
        typicalPane.setName("style:RocheLightBackground");
        typicalPane.add(createStatusPanel(progressComponent),
                      new GridBagConstraints(0, 0, 2, 1, 1, 0,
                                             GridBagConstraints.EAST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(0, 8, 0, 8), 0, 0));
        typicalPane.add(AllGlobal.tabManager,
                      new GridBagConstraints(0, 1, 1, 1, 1, 1,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.BOTH,
                                             new Insets(14, 0, 0, 0), 0, 0));
        typicalPane.add(createToolbar(exitButton),
                      new GridBagConstraints(1, 1, 1, 2, 0, 0,
                                             GridBagConstraints.EAST,
                                             GridBagConstraints.VERTICAL,
                                             new Insets(14, 8, 0, 8), 0, 0));

        // Install the overview tab and keep it up to date on tab changes
        final Overview overviewPresenter = APP_PRESENTER.getOverview(); 
        String overviewLabel = RESOURCES.getString("TAB_OVERVIEW");
        String overviewTooltip = RESOURCES.getString("TAB_OVERVIEW_TOOLTIP");

        try
        {
        	// If the overview cannot be built, the exception is only logged: the overview tab is
        	// left without content and the overview updater is never registered.
        	final JComponent overview = overviewPresenter.get();
            AllGlobal.tabManager.setContentPane(overviewLabel, overview,
                                                overviewTooltip);            
            // On each tab change the overview is refreshed, and so is the variants tab if one
            // currently exists.
            ChangeListener overviewUpdater = new ChangeListener()
            {
                @Override
				public void stateChanged(ChangeEvent event)
                {
                	APP_PRESENTER.updateOverview();
                	if (variantsTab != null)
                	{
                		variantsTab.updateVariantsTab();
                	}
                }
            };
            
            AllGlobal.tabManager.addChangeListener(overviewUpdater);
        
        }
        catch (BuilderException e)
        {
            LOG.error(e.getMessage(), e);
        }

        // With the integrated terminal allowed, the main panel goes above the terminal in a
        // vertical split pane with continuous layout; otherwise the main panel is returned by
        // itself.
        if (AmpliconProject.allowIntegratedCli()) {
               
               final JPanel cliPanel = makeCliPanel();
               return new JSplitPane(JSplitPane.VERTICAL_SPLIT,true, typicalPane, cliPanel);
        }
        else {
            return typicalPane;
        }
    }
    
    /**
     * Sets up the overall status area.
     * <p>
     * @param progressComponent Progress bar if one is desired
     * @return The status area
     */
    private static Component createStatusPanel(JComponent progressComponent)
    {
        // The status area has two label slots, index 0 for the project name and index 1 for its
        // location, plus the progress component as a supplement.
        StatusAreaPanel statusAreaPanel = new StatusAreaPanel(2);
        // Project name
        statusAreaPanel.setLabel(RESOURCES.getString("STATUS_PANEL_PROJECT_NAME"), 0);
        // Project location
        statusAreaPanel.setLabel(RESOURCES.getString("PROJECT_PROPERTIES_LOCATION"), 1);
        statusAreaPanel.setSupplementalComponent(progressComponent);
        // Stored globally so other code can update the status area later.
        AllGlobal.statusPanel = statusAreaPanel;
        return statusAreaPanel;
    }

    /**
     * Sets up the app toolbar.
     * <p>
     * @param exitButton Button used to exit application
     * @return The toolbar area
     */
    private static Component createToolbar(JComponent exitButton)
    {
        // The toolbar is a single grid column built from top to bottom: exit in row 0 with 24
        // pixels above and 28 below to set it apart, then the new, open and save project buttons
        // and back in rows 1 to 4, each anchored to the north.
        JPanel toolbarPanel = new JPanel(new GridBagLayout());
        toolbarPanel.setName("style:RocheLightBackground");
      
        toolbarPanel.add(exitButton,
                       new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                              GridBagConstraints.NORTH,
                                              GridBagConstraints.NONE,
                                              new Insets(24, 0, 28, 0), 0, 0));

        final Component newProjectButton =
            UIUtilities.adjustRocheGlobalButton(new JButton(APP_PRESENTER.
                getAction(AppAction.NewProject)));
        toolbarPanel.add(newProjectButton,
                       new GridBagConstraints(0, 1, 1, 1, 0, 0,
                                             GridBagConstraints.NORTH,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 4, 0), 0, 0));
        newProjectButton.setName("style:normalButton");
        
        final Component openProjectButton =
            UIUtilities.adjustRocheGlobalButton(new JButton(APP_PRESENTER.
                getAction(AppAction.OpenProject)));
        toolbarPanel.add(openProjectButton,
                       new GridBagConstraints(0, 2, 1, 1, 0, 0,
                                              GridBagConstraints.NORTH,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 4, 0), 0, 0));
        openProjectButton.setName("style:normalButton");
        final Component saveProjectButton =
            UIUtilities.adjustRocheGlobalButton(new JButton(APP_PRESENTER.
                getAction(AppAction.SaveProject)));
        toolbarPanel.add(saveProjectButton,
                       new GridBagConstraints(0, 3, 1, 1, 0, 0,
                                              GridBagConstraints.NORTH,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 4, 0), 0, 0));
        saveProjectButton.setName("style:normalButton");

        Component backButton =
            UIUtilities.adjustRocheGlobalButton(new JButton(APP_PRESENTER.
                getAction(AppAction.Back)));
        backButton.setName("style:normalButton");
        toolbarPanel.add(backButton,
                new GridBagConstraints(0, 4, 1, 1, 0, 0,
                                       GridBagConstraints.NORTH,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 4, 0), 0, 0));
        Component aboutButton =
            UIUtilities.adjustRocheGlobalButton(new JButton(APP_PRESENTER.
                getAction(AppAction.About)));
        aboutButton.setName("style:normalButton");
        // About is the only cell with non-zero weights, so it takes all the spare vertical space,
        // and its south anchor pushes it and the help button below it to the bottom of the
        // toolbar.
        toolbarPanel.add(aboutButton,
                       new GridBagConstraints(0, 5, 1, 1, 1, 1,
                                              GridBagConstraints.SOUTH,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 4, 0), 0, 0));
        Component helpButton
            = UIUtilities.adjustRocheGlobalButton(new JButton(APP_PRESENTER.
                getAction(AppAction.Help)));
        helpButton.setName("style:normalButton");
        toolbarPanel.add(helpButton,
                       new GridBagConstraints(0, 6, 1, 1, 0, 0,
                                              GridBagConstraints.SOUTH,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 4, 0), 0, 0));

        return toolbarPanel;
    }

    /**
     * Clears all the tabs.
     * <p>
     */
    private static void clear()
    {
        // Tab contents, AmpGlobal state and the navigation history are cleared first; then the
        // flowgrams, consensus and global alignment tabs are released and nulled, so the next
        // populate call creates new ones.
        AllGlobal.tabManager.clearTabs();
        AmpGlobal.clear();
        AllGlobal.NAVIGATION_HISTORY.clear();
        
        // Release the flowgram and alignment tabs
        if (flowgramsTab != null) 
        {
            flowgramsTab.release();
            flowgramsTab = null;	
        }
        if (calignTab != null) 
        {
            calignTab.release();
            calignTab = null;
        }
        if (galignTab != null) 
        {
            galignTab.release();
            galignTab = null;
        }
        
        // Variants tab is replaceable
        if (variantsTab != null) 
        {
        	// Only the reference is dropped here; no release or finalize call is made for the
        	// variants tab.
        	variantsTab = null;  // Let Java manage this
        }
    }
    
    /**
     * Resets the tabs if something was changed for tabs that won't be replaced
     * with new data.
     * <p>
     */
    public static void reset()
    {
        // After clear, the overview is reset and brought to the front, and the current project is
        // set to null; as a result populateVariantsTab ignores every call until a new current
        // project is set, because its project no longer matches.
        clear();
        APP_PRESENTER.getOverview().reset();
        AllGlobal.tabManager.toTop(RESOURCES.getString("TAB_OVERVIEW"));
        AmpGlobal.setCurrentProject(null);
    }

    /**
     * Opens the global alignment for a detected variant in a sample, using only the amplicons
     * whose target range fully covers the variant's [minPos, maxPos] range.
     */
    public static void populateGAlignTab(DetectedSampleVariantTuple dsvt) {
        final Variant detectedVariant = dsvt.getVariant();
        final Sample sample = dsvt.getSample();
        
        final VariantConstraints vConstr = new VariantConstraints(detectedVariant);
        final int minPos = vConstr.getMinPos();
        final int maxPos = vConstr.getMaxPos();
        
        final ReferenceSequence refSeq = detectedVariant.getReferenceSeq();
        // Sized to all of the reference's amplicons, which is an upper bound on how many can cover
        // the variant.
        final Set<Amplicon> amps = new HashSet<Amplicon>(refSeq.getAmplicons().size());
        for (Amplicon amp : refSeq.getAmplicons()) {
            // Both ends must be covered: for a variant spanning 120 to 125, an amplicon targeting
            // 100 to 200 is kept, while one targeting 121 to 300 is skipped because 121 is greater
            // than 120.
            if (amp.getTargetStart() <= minPos && amp.getTargetEnd() >= maxPos) {
                amps.add(amp);
            }
        }
        // If there is no global alignment result containing one of the covering
        // amplicons, a modal popup indicates that the global alignment
        // can not be shown.
        final AmpliconProject ap = dsvt.getAmpliconProject();
        
        // The alignment is shown only if a global alignment result exists for this sample and
        // reference, and, when the amplicon id file can be read, at least one covering amplicon is
        // listed in it.
        boolean isPossible = ap.hasGlobalAlignmentResult(sample, refSeq);
        if (isPossible) {
            try {
                final File ampIdFile = ap.getAmpliconIdFile(sample, refSeq);
                final AmpliconReadContentSummary ampsInFile = AmpliconReadContentSummary.makeFrom(ampIdFile);
                boolean oneFound = false;
                // Stops at the first covering amplicon found in the file, since one is enough.
                for (Amplicon amp : amps) {
                    if (ampsInFile.contains(amp)) {
                        oneFound = true;
                        break;
                    }
                }
                isPossible = oneFound;
            }
            catch (Exception ignore) {
                
            }
        }
        
        if (isPossible) {
            // minPos, the variant's start, is passed on as the reference position.
            populateGAlignTab(sample, amps, minPos);
        }
        else {
            // Otherwise a modal error dialog, parented to the main frame, tells the user to re-run
            // the project.
            JOptionPane.showMessageDialog(AllGlobal.mainFrame,
                    "No valid computed alignments exist for this Sample/Variant combination.\n"
                    + "Go to the Computations tab and re-run the project to completion\n"
                    + "in order to get the project into a consistent state.",
                    "Stale Computation Result",
                JOptionPane.ERROR_MESSAGE);
        }
        
        
    }
   
    /**
     * Populate the alignment tab at the top level
     */
    public static void populateGAlignTab(Sample sample, Amplicon amplicon) 
    {
        // Wraps the single amplicon in a set and takes the set overload, which uses -1 as the
        // reference position.
        Set<Amplicon> amplicons = new HashSet<Amplicon>();
        amplicons.add(amplicon);
        populateGAlignTab(sample, amplicons);
    }
    
    /**
     * Clears the global alignment tab and the tabs downstream of it.
     * <p>
     */
    private static void clearGlobalAlignTab(boolean freeMemory)
    {
        // The old tab is saved before anything is cleared so that it can still be released
        // afterwards; the downstream tabs are cleared first, then the global tab's content is
        // emptied and its tooltip reset to the base text plus the parenthetical suffix.
        GlobalAlignTab oldGAlignTab = galignTab;
        
        clearDownStreamOfGlobalAlignTab(freeMemory);
        AllGlobal.tabManager.clearTab(RESOURCES.getString("TAB_GLOBALIGN"));    
        AllGlobal.tabManager.setToolTip(RESOURCES.getString("TAB_GLOBALIGN"),
            RESOURCES.getString("TAB_GLOBALIGN_TOOLTIP") + " "
            + RESOURCES.getString("TAB_GLOBALIGN_TOOLTIP_PARENS"));
        // With freeMemory false the tab object is kept for reuse and only its tab content is
        // cleared.
        if (freeMemory && oldGAlignTab != null)
        {
            oldGAlignTab.release();
            galignTab = null;
        }
    }
    
    /**
     * Clears all data from global align tab child XAlignTabView tabs
     */
    private static void clearDownStreamOfGlobalAlignTab(boolean freeMemory)
    {
        // Same pattern one level down: flowgrams first, then the consensus tab's content and
        // tooltip, then an optional release.
        ConsensusAlignTab oldCAlignTab = calignTab;
        clearDownStreamOfConsensusAlignTab(freeMemory);
    
        AllGlobal.tabManager.clearTab(RESOURCES.getString("TAB_CONALIGN"));
        AllGlobal.tabManager.setToolTip(RESOURCES.getString("TAB_CONALIGN"),
                                         RESOURCES.getString("TAB_CONALIGN_TOOLTIP")
                                         + " " + RESOURCES.
                                           getString("TAB_CONALIGN_TOOLTIP_PARENS"));
        if (freeMemory && oldCAlignTab != null)
        {
            oldCAlignTab.release();
            calignTab = null;
        }
    }

    /**
     * Public entry for clearing everything below a given tab, always freeing memory; the tab is
     * compared with equals against the stored global and consensus tabs, any other tab does
     * nothing, and the argument must be non-null since equals is called on it.
     */
    public static void clearDownStreamOfTab(JComponent tab) {
        if (tab.equals(galignTab)) {
            clearDownStreamOfGlobalAlignTab(true);
        }
        else if (tab.equals(calignTab)) {
            clearDownStreamOfConsensusAlignTab(true);
        }                
    }

    
    
    /**
     * Clears the flowgrams tab.
     * @param freeMemory whether to release the old flowgrams tab
     */
    private static void clearDownStreamOfConsensusAlignTab(boolean freeMemory) {
    
        // The flowgrams tab is the end of the chain, so only its own content, tooltip and
        // optionally its instance are cleared.
        FlowgramsTab oldFlowgramsTab = flowgramsTab;
    
        AllGlobal.tabManager.clearTab(RESOURCES.getString("TAB_FLOWGRAMS"));
        AllGlobal.tabManager.setToolTip(RESOURCES.getString("TAB_FLOWGRAMS"),
                                         RESOURCES.getString("TAB_FLOWGRAMS_TOOLTIP")
                                         + " " + RESOURCES.
                                           getString("TAB_FLOWGRAMS_TOOLTIP_PARENS"));
        if (freeMemory && oldFlowgramsTab != null)
        {
        	oldFlowgramsTab.release();
        	flowgramsTab = null;
        }
    }
    
    /**
     * Populates the global alignment tab from scratch, without a reference
     * position.
     */
    public static void populateGAlignTab(Sample sample,
    		Set<Amplicon> amplicons)
    {
    	// -1 means no reference position.
    	populateGAlignTab(sample, amplicons, -1); 
    }
    
     /**
     * Reloads the state of the global alignment tab new Sample or Amplicon(s).
     */
    public static void populateGAlignTab(Sample sample,
    		Set<Amplicon> amplicons, int refPosn)
    {
    	// Create the global alignment tab or load the new data into it
        String tabName = RESOURCES.getString("TAB_GLOBALIGN");
        try
        {    
            // The downstream tabs are cleared without freeing memory, so existing consensus and
            // flowgrams tab objects are kept for reuse while their displayed content is removed.
            clearDownStreamOfGlobalAlignTab(false);

        	// The first call logs memory usage and builds a new tab; later calls disable the
        	// existing panel, bring the tab to the front only if its disabler is what the tab
        	// currently shows, and load the new data into it.
        	if(galignTab == null)
        	{
                LOG.info("making new tab");
                MemoryWarningSystem.reportMemoryUsage();

                galignTab =
                    new GlobalAlignTab(tabName, sample, amplicons, refPosn);

            }
            else
            {
                galignTab.getPanelDisabler().disable();
                if (AllGlobal.tabManager.getContentPane(tabName)
                    == galignTab.getPanelDisabler())
                {
                   AllGlobal.tabManager.toTop(tabName);
                }
                // The third argument is fixed at -1 and refPosn is passed on unchanged.
                galignTab.setNewData(sample, amplicons, -1, refPosn);
            }
        }
        catch (Exception e)
        {
            LOG.error("trapped error populating " + tabName + " tab, " 
                      + e, e );
            // Any failure clears and releases the global tab along with everything downstream of
            // it, so no partly loaded tab is left.
            clearGlobalAlignTab(true);
        }         
    }
    
    /**
     * Populates the global alignment tab from scratch when loaded from legacy
     */
    public static void populateGAlignTab()
    {
    	// If there's something to populate it with, 
    	// populate the global alignment tab
        String tabName = RESOURCES.getString("TAB_GLOBALIGN");
        try
        {
            // Builds a tab only when GlobalAlignTab reports stored data; it is called from
            // createVariantsTab for legacy projects, after populateFromProject has run clear and
            // so nulled galignTab.
            if(GlobalAlignTab.hasData())
            { 
                clearDownStreamOfGlobalAlignTab(false);
                galignTab = new GlobalAlignTab(tabName);
            }
        }
        catch (Exception e)
        {
            LOG.error("trapped error populating " + tabName + " tab, " 
                + e, e );
            clearGlobalAlignTab(true);
        }            
    }
    
    /**
     * Installs the tab's disabler as the content of the named tab, enables it
     * and brings the tab to the top.
     */
    private static void updateXAlignTabView(GlobalAlignTab galignTab, 
            String tabName, String tabToolTip)
    {

        // Shared by both alignment tabs: updateConsensusAlignTabView passes a ConsensusAlignTab
        // into this GlobalAlignTab parameter, so ConsensusAlignTab is a subclass of
        // GlobalAlignTab.
        try
        {
            CanDisableJComponent galignTabDisabler = galignTab.getPanelDisabler();
            
            JComponent currentContents = AllGlobal.tabManager.getContentPane(tabName);
            // The content is swapped only when the tab shows something other than this tab's
            // disabler: an old disabler is disabled, a disabler is created and attached if the tab
            // has none, and then it is installed.
            if (galignTabDisabler != currentContents) 
            {           	    
                LOG.debug("Current contents for " + tabName + " has changed");
                
                if (currentContents instanceof CanDisableJComponent)
                {
                    CanDisableJComponent currentDisabler = 
                        ((CanDisableJComponent) currentContents);
                    currentDisabler.disable();
                    LOG.debug("Expired disabler for " + tabName + " just disabled");
                }
                
        	    if (galignTabDisabler == null) 
        	    {
        	        LOG.debug("Current disabler is null, installing one for " + tabName);
        	        galignTabDisabler = new CanDisableJComponent(galignTab);
        	        galignTab.setPanelDisabler(galignTabDisabler);
        	    }
        	    AllGlobal.tabManager.setContentPane(tabName, 
        	            galignTabDisabler, tabToolTip);
            }
            // Runs whether or not a swap happened, so an already installed tab is also made
            // visible, enabled and brought to the front.
            galignTabDisabler.setVisible(true);
            galignTabDisabler.enable();
            
            AllGlobal.tabManager.toTop(tabName);
        }
        catch (Exception e)
        {
            // Failures are logged only; the tab keeps whatever content it had.
            LOG.error("trapped error loading " + tabName + " tab, " + e, e );
        }
    }

    private static void updateGlobalAlignTabView(GlobalAlignTab galignTab) {
        updateXAlignTabView(galignTab, RESOURCES.getString("TAB_GLOBALIGN"),
                            RESOURCES.getString("TAB_GLOBALIGN_TOOLTIP"));
    }        

    private static void updateConsensusAlignTabView(ConsensusAlignTab consensusAlignTab) 
    {    	
        // The tooltip names the consensus shown; for consensus id 42 it reads as the base tooltip,
        // then " 42 ", then the parenthetical suffix.
        long consensusId = consensusAlignTab.getConsensusAlignLine().
                                        getMeta().getConsId();
        String tooltip = RESOURCES.getString("TAB_CONALIGN_TOOLTIP")
                + ' ' + consensusId + ' '
                + RESOURCES.getString("TAB_CONALIGN_TOOLTIP_PARENS");
        updateXAlignTabView(consensusAlignTab, RESOURCES.getString("TAB_CONALIGN"), tooltip);
        
        // Re-enables the global alignment panel that populateConsensusTab disabled while the
        // consensus was loading.
        galignTab.getPanelDisabler().enable();
    }

    /**
     * Loads the data into the Consensus alignment tab.
     */
    public static void populateConsensusTab(GlobalAlignTab gAlignTab, 
                                            AlignLine consensusAlign, int rawCol)
    {
    	// Create the consensus tab or load the new data into it
        String tabName = RESOURCES.getString("TAB_CONALIGN");
    	// The global alignment panel stays disabled while the consensus loads; it is enabled again
    	// by updateConsensusAlignTabView on success, or in the catch block below on failure.
    	CanDisableJComponent gAlignDisabler = gAlignTab.getPanelDisabler();
    	gAlignDisabler.disable();
        try
        {
            // Clears the flowgrams tab's content but keeps its instance.
            clearDownStreamOfConsensusAlignTab(false);
            
            // Same create-or-reuse pattern as the global tab: build the tab the first time,
            // otherwise disable it, bring it to the front if its disabler is on display, and load
            // the new data.
            if (calignTab == null)
            {
                calignTab =
                    new ConsensusAlignTab(tabName, consensusAlign, gAlignTab, rawCol);
                
            }
            else
            {
                calignTab.getPanelDisabler().disable(); 
                if (AllGlobal.tabManager.getContentPane(tabName)
                    == calignTab.getPanelDisabler())
                {
                   AllGlobal.tabManager.toTop(tabName);
                }
            	calignTab.setNewData(consensusAlign, gAlignTab, rawCol);
            }
        }
        catch (Exception e)
        {
            LOG.error("trapped error populating " + tabName + " tab, " 
                      + e, e );
            gAlignDisabler.enable();

        }        
    }
	 
    /**
     * Loads the data into the Variants tab.
     */
    public static void populateVariantsTab(AmpliconProject ap)
    {
    	// If there's something to populate it with, 
    	// populate the variants tab, otherwise clear it
    	try
    	{
    	    // Calls for a null project or for any project other than the current one are ignored;
    	    // identity is compared, so only the exact current instance is accepted.
    	    final AmpliconProject currentProject = AmpGlobal.getCurrentProject();
    	    
    	    if(ap == null || ap != currentProject)
    	    {
    	        return;
    	    }
    	    
    	    // Without data, an existing tab has its content cleared and finalize called on it
    	    // directly before the reference is dropped.
    	    if(!VariantsTab.hasData(ap)) 
    	    { 
    	        if(variantsTab != null)
    	    	{	
    	            AllGlobal.tabManager.clearTab(RESOURCES.getString("TAB_VARIATION"));
                    variantsTab.finalize();
    	    	}
                variantsTab = null;
                
    	    }
			else
			{
	            if(variantsTab == null)
	            {
	                variantsTab = new VariantsTab(RESOURCES.getString(
	                    "TAB_VARIATION"), ap);
	            }
	            else
	            {
	                // An existing tab is reused and given the new project's data rather than
	                // rebuilt.
	                variantsTab.setData(ap);
	            }
                // The content pane is reinstalled in both branches, so the tab shows the current
                // instance.
                AllGlobal.tabManager.setContentPane(RESOURCES.getString("TAB_VARIATION"),
                        variantsTab, RESOURCES.getString("TAB_VARIATION_TOOLTIP"));
			}
    	}
        catch (Exception e)
        {
        	LOG.error("trapped error loading variants tab, " + e, e );
        	// A failure is handled like the no-data case: the tab is cleared, finalized and
        	// dropped.
        	if(variantsTab != null)
        	{
        	    AllGlobal.tabManager.clearTab(RESOURCES.getString("TAB_VARIATION"));
                variantsTab.finalize();
        	}
            variantsTab = null;


        }
		// Runs after success, no-data and failure, but not after the early return for a null or
		// non-current project.
		MemCleaner.cleanup();
    } 

    /**
     * The tooltip names the read; for read id R7 it reads as the base tooltip, then " R7 ", then
     * the parenthetical suffix. Each call clears the tab and builds a new FlowgramsTab.
     */
    public static void populateFlowgramsTab(final ReadSpecifier readSpec, GlobalAlignTab driver)
    {
        String tabName = RESOURCES.getString("TAB_FLOWGRAMS");
        final String toolTip = RESOURCES.getString("TAB_FLOWGRAMS_TOOLTIP")
                + ' ' + readSpec.getReadId() + ' '
                + RESOURCES.getString("TAB_FLOWGRAMS_TOOLTIP_PARENS");
            
        try
        {
            AllGlobal.tabManager.clearTab(RESOURCES.getString("TAB_FLOWGRAMS"));
            flowgramsTab =
                new FlowgramsTab(RESOURCES.getString("TAB_FLOWGRAMS"), readSpec, driver);
            AllGlobal.tabManager.setContentPane(RESOURCES.getString("TAB_FLOWGRAMS"),
                    flowgramsTab, toolTip);
            
            flowgramsTab.repaint();
            // The zoom is queued on the event thread so it runs after the new tab has been
            // installed and repainted; it reads the static field at run time, so it acts on
            // whichever flowgrams tab is stored then.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    flowgramsTab.zoomToCurrentPosition();                    
                }});
        }
        catch (Exception e)
        {
            LOG.error("trapped error loading " +  tabName + " tab, " + e, e );
        }
        // Cleanup runs after both success and failure.
        MemCleaner.cleanup();
    }
    
    /**
     * Loads the data into tabs.
     */
    public static void populateFromProject(AmpliconProject project)
    {
        // All tabs and global state are cleared first, so nothing from the previous project
        // survives a failed load.
        clear();
        boolean projectLoaded = false;
    	try
    	{
            try
            {     
                // The project tab is built only for a non-null project; a builder failure is
                // logged and leaves projectLoaded false, which later decides which tab comes to
                // the front.
                if(project != null)
                {
                    ProjectView2 projectViews = new ProjectView2(project);
                    ProjectPresenter projectPresenter =
                        new ProjectPresenter(project, projectViews);
                    // The application presenter gets the project and its presenter before
                    // initView, and the navigation history entry is added after initView, so the
                    // key recorded is the one for the project view.
                    APP_PRESENTER.setProject(project);
                    APP_PRESENTER.setProjectPresenter(projectPresenter);
                    AllGlobal.tabManager.setContentPane(RESOURCES.getString("TAB_PROJECT"),
                        projectViews.get(),
                        RESOURCES.getString("TAB_PROJECT_TOOLTIP"));
                    projectPresenter.initView();
                    AllGlobal.NAVIGATION_HISTORY.add(APP_PRESENTER.
                        getCurrentNavigationKey());
                    projectLoaded = true;
                }
            }
            catch (BuilderException e)
            {
                LOG.error("trapped error loading project tab, " + e, e );
            }
            
            // Populate computations tab
            createComputationTab(project);
            
            // Populate variation tab
            createVariantsTab(project, projectLoaded);
        }
        catch (Exception e)
        {
            // Failures outside the project-tab step are logged at info level and loading stops
            // there.
            LOG.info("Populating tabs.", e);
        }
    }
    
    /**
     * Creates the variants tab if there is data for it and brings the
     * appropriate tab to the top.
     */
    private static void createVariantsTab(AmpliconProject project,
            boolean projectLoaded) {
        try
        {
            // Uses the current project from AmpGlobal, not the project parameter, both for the
            // data check and for building the tab.
            boolean haveData = 
            	VariantsTab.hasData(AmpGlobal.getCurrentProject());
            if(haveData) 
            {
                variantsTab = 
                    new VariantsTab(RESOURCES.getString("TAB_VARIATION"),  
                                    AmpGlobal.getCurrentProject());
                AllGlobal.tabManager.setContentPane(RESOURCES.getString("TAB_VARIATION"),
                        variantsTab, RESOURCES.getString("TAB_VARIATION_TOOLTIP"));
               
            }
        }
        catch (Exception e)
        {
            LOG.error("trapped error loading variants tab, " + e, e );
        }
        // Chooses what to show last: legacy projects rebuild the global alignment tab from stored
        // data, otherwise the project tab comes to the front if it loaded, and the overview if it
        // did not.
        if (project.isLegacyProject())
        {
            populateGAlignTab();
        }
        else if (projectLoaded)
        {
           AllGlobal.tabManager.toTop(RESOURCES.getString("TAB_PROJECT"));
        }
        else
        {
           AllGlobal.tabManager.toTop(RESOURCES.getString("TAB_OVERVIEW"));
        }
    }
    
    /**
     * The computations tab content is rebuilt from the project on every load.
     */
    private static void createComputationTab(AmpliconProject project) {
        AllGlobal.tabManager.setContentPane(RESOURCES.getString("TAB_COMPUTATIONS"),
                computationPresenter.createView(project),
                RESOURCES.getString("TAB_COMPUTATIONS_TOOLTIP"));              
    }

    /**
     * Update the TabManager's data store, and optionally,
     * switch tabs.
     * 
     * With no component value the selected tab and its downstream tabs
     * are cleared and the revert-to tab is brought to the top; otherwise
     * the component is installed in the selected tab.
     * 
     * @param selectedTab  The tab to populate or clear.
     * @param revertToTab  The tab to show when the selected tab is cleared
     * @param componentValue  The new JComponent to display, or null
     */
    public static void updateDataView(final TabDataProperty selectedTab, 
                                      final TabDataProperty revertToTab,
                                      final Object componentValue)
    {
       // With no component, the selected tab and everything below it are cleared and freed:
       // GlobalAlignTab clears all three alignment tabs, ConsensusAlignTab clears consensus and
       // flowgrams, FlowgramsTab only flowgrams, and any other value clears nothing.
       if (componentValue == null)
       {
           switch (selectedTab)
           {
               case GlobalAlignTab:
                   clearGlobalAlignTab(true);
                   break;
               case ConsensusAlignTab:
                   clearDownStreamOfGlobalAlignTab(true);
                   break;
               case FlowgramsTab:
                   clearDownStreamOfConsensusAlignTab(true);
                   break;
                   
               default:
                       
           }       
           
           // The project tab is the default; a revert value not listed in the switch keeps it.
           String revertToTabString = RESOURCES.getString("TAB_PROJECT");
           switch (revertToTab)
           {
               case VariantsTab:
                   revertToTabString = RESOURCES.getString("TAB_VARIATION");
                   break;
               case GlobalAlignTab:
                   revertToTabString = RESOURCES.getString("TAB_GLOBALIGN");
                   // Reverting to the global tab also re-enables its panel, which needs galignTab
                   // to exist.
                   MainFrameFactory.galignTab.getPanelDisabler().enable();
                   break;
               case ConsensusAlignTab:
                   revertToTabString = RESOURCES.getString("TAB_CONALIGN");
                   break;
               case ProjectTab:
                    revertToTabString = RESOURCES.getString("TAB_PROJECT");
                   break;
           }
           
           AllGlobal.tabManager.toTop(revertToTabString);
       }    
       else
       {
           // Any value that is not a JComponent is logged and ignored, so nothing changes.
           if (!(componentValue instanceof JComponent))
           {
               LOG.error("Tried to install a non-JComponent in the tab:" 
                         + selectedTab);
               return;
           }
           
           // Only the two alignment tab values install anything, and the cast requires the value
           // to be of the matching tab class, otherwise a ClassCastException is thrown; other
           // selected tabs are ignored.
           switch (selectedTab)
           {
               case GlobalAlignTab:
                   updateGlobalAlignTabView((GlobalAlignTab) componentValue);
                   break;
               case ConsensusAlignTab:
                   updateConsensusAlignTabView((ConsensusAlignTab) componentValue);
                   break;
               default:
           }
       }
    }

    

    /**
     * Returns the current variants tab, or null when none has been built or it has been dropped.
     */
    public static VariantsTab getVariantsTab() {
        return variantsTab;
    }
}
