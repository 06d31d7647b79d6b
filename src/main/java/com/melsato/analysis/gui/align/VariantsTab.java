/*
 * Shows a sample-by-variant table of detected variants for one project, with an options column and
 * a small toolbox beside it. The constructor builds the table model, the main table and the
 * row-header table, then the mouse tracker, the toolbox and the options, in that order, because
 * each later step uses components the earlier ones made. Option widgets call setters that store a
 * display setting and ask the table model for the narrowest refresh that covers the change: cells
 * only, sort and filters, read type, or everything. The show-which, denominator, compact and limit
 * settings are static, so all tabs share them, while read type and status filter belong to each
 * tab. Scroll bar listeners turn scroll offsets into a visible row and column range for the model.
 * An inner panel counts qualifying auto-detected variants and can realize them into the project in
 * one batched mass update.
 */
package com.melsato.analysis.gui.align;

import com.melsato.Predicate;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.VariantContentManager;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.RowHeaderTrackableTable;
import com.melsato.analysis.TrackableTable;
import com.melsato.analysis.Utilities;
import com.melsato.analysis.gui.SaveDialog;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.analysis.gui.util.Finalizable;
import com.melsato.analysis.gui.util.MarginPanel;
import com.melsato.analysis.gui.util.MouseTracker;
import com.melsato.analysis.gui.util.SGScrollPane;
import com.melsato.analysis.gui.util.SaveFileFilter;
import com.melsato.analysis.gui.util.SaveImageDialog;
import com.melsato.analysis.gui.util.SplitPaneBigLayout;
import com.melsato.analysis.gui.util.TabElements;
import com.melsato.analysis.gui.util.TableLayout;
import com.melsato.analysis.gui.util.TableLayoutConstraint;
import com.melsato.analysis.gui.util.TitledPanel;
import com.melsato.analysis.gui.util.ToolboxLayout;
import com.melsato.analysis.sampleVariants.SampleVariantsLeftTable;
import com.melsato.analysis.sampleVariants.SampleVariantsLeftTableModel;
import com.melsato.analysis.sampleVariants.SampleVariantsTable;
import com.melsato.analysis.sampleVariants.SampleVariantsTableModel;
import com.melsato.collections.registry.FileFilterPluginRegistry;
import com.melsato.observer.EventHub;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel which displays detected sampleVariants relationships for a project.
 */
public class VariantsTab extends TitledPanel implements Finalizable {

	/**
	 * Resource key for the minimum-limit caption; makeMinMaxPlex and editMinMax both use it.
	 */
	private final static String VARIANTS_SHOW_LIMITS_MIN = "VARIANTS_SHOW_LIMITS_MIN";

	private static final Log LOG = LogFactory.getLog(VariantsTab.class);

	private static final Resources RESOURCES = ResourceFactory.get(VariantsTab.class);

	/**
	 * Replaced by setData and set to null by finalize, so any call that reaches the project
	 * afterwards fails.
	 */
	private AmpliconProject project;

    // main component on which the table lives, to this
    // is added options and the MouseTracker.
    private JPanel content;

    // the main table of Samples Variants
    private TrackableTable table;
    /**
     * Left-hand table of row headers, sharing the row selection model with table; stays null if
     * building the table model threw an IOException.
     */
    private RowHeaderTrackableTable rowHeaders;
    private SampleVariantsTableModel tableModel;

    // scroller for the table.
    private SGScrollPane scroller;

    // tracker.
    private MouseTracker tracker;

	// panel to align with tracker to hold the option elements of the page.
	private JPanel options;

    // mini-toolbox holding the output buttons and table reset
    private JPanel buttons;

	// label showing showLimMin
	private JLabel showLimMinLabel;

	// label showing showLimMax
	private JLabel showLimMaxLabel;

	// default red popup color
	private Color popupProblemColor = new Color(204, 0, 0);

    // base name for tsv export
    private String tsvName = "variants";
    
	// Display genotype or read type specific data
	private int showReadType = DetectedSampleVariantTuple.CONSENSUS_READ_TYPE;

	// defaults for various settings
	private static boolean showDenoms = false;

	/**
	 * These values double as indexes into SHOW_WHICH_VALUE_LABELS and SHOW_WHICH_TOOLTIPS, because
	 * makeOptions compares radio index i with showWhich and passes i to setShowWhich, so their
	 * order must match those arrays.
	 */
	public static final int SHOW_COMBINED = 0;
	public static final int SHOW_FORWARD_REVERSE = 1;
	public static final int SHOW_ALL_THREE = 2;

	/**
	 * Static, so the choice is shared by every tab and carries over to tabs made later in the same
	 * run.
	 */
	private static int showWhich = SHOW_COMBINED;
	private static boolean compactTable = false;

	/**
	 * When true the limit filter also takes the combined value into account; changing it refreshes
	 * sort and filters.
	 */
	private static boolean showLimCombined = false;
	/**
	 * Must be one of SHOW_LIM_CHOICE_VALUES, or no limit radio starts selected in makeOptions.
	 */
	private static DetectedSampleVariantTuple.EvidenceCode showLimWhich = DetectedSampleVariantTuple.EvidenceCode.ANY;
	/**
	 * Starting values only; the live limits are showLimMin and showLimMax.
	 */
	private static float defShowLimMin = 0.0f;
	private static float defShowLimMax = 1.0f;

	/**
	 * Limits are fractions, 0.0 to 1.0, while the dialog and labels show percentages. Only
	 * editMinMax checks that 0 <= min <= max <= 1; the setters store whatever they get.
	 */
	private static float showLimMin = defShowLimMin;
	private static float showLimMax = defShowLimMax;

	/**
	 * Chooses which variant statuses are shown; the constructor sets it to StatusPredicates.ALL
	 * before init, so the status combo box has a valid item to select.
	 */
	private Predicate<Variant> statusPredicate;
	
	/**
	 * Created before init, because makeOptions adds its panel to the options column.
	 */
	private EligibleVariantUI eligibleVariantUI;
	
	/**
	 * Index i pairs with SHOW_WHICH_TOOLTIPS[i] and the show-which constant i, so all three must
	 * keep the same order and length.
	 */
	private static final String[] SHOW_WHICH_VALUE_LABELS = {
		RESOURCES.getString("VARIANTS_SHOW_COMBINED"),
		RESOURCES.getString("VARIANTS_SHOW_FORWARD_REVERSE"),
		RESOURCES.getString("VARIANTS_SHOW_ALL_THREE")
	};

	private static final String[] SHOW_WHICH_TOOLTIPS = {
		RESOURCES.getString("VARIANTS_SHOW_COMBINED_TOOLTIP"),
		RESOURCES.getString("VARIANTS_SHOW_FORWARD_REVERSE_TOOLTIP"),
		RESOURCES.getString("VARIANTS_SHOW_ALL_THREE_TOOLTIP")
	};

	/**
	 * Parallel to SHOW_LIM_CHOICE_VALUES and SHOW_LIMITS_TOOLTIPS; makeOptions walks them with one
	 * index, so their lengths and order must match.
	 */
	private static final String[] SHOW_LIMITS_CHOICES = {
		RESOURCES.getString("VARIANTS_SHOW_LIMITS_ANY_FR"),
		RESOURCES.getString("VARIANTS_SHOW_LIMITS_ALL_FR"),
		RESOURCES.getString("VARIANTS_SHOW_LIMITS_AVAILABLE_FR")
	};

	private static final DetectedSampleVariantTuple.EvidenceCode[] SHOW_LIM_CHOICE_VALUES = {
		DetectedSampleVariantTuple.EvidenceCode.ANY,
		DetectedSampleVariantTuple.EvidenceCode.ALL,
		DetectedSampleVariantTuple.EvidenceCode.AVAILABLE
	};

	private static final String[] SHOW_LIMITS_TOOLTIPS = {
		RESOURCES.getString("VARIANTS_SHOW_LIMITS_ANY_FR_TOOLTIP"),
		RESOURCES.getString("VARIANTS_SHOW_LIMITS_ALL_FR_TOOLTIP"),
		RESOURCES.getString("VARIANTS_SHOW_LIMITS_AVAILABLE_FR_TOOLTIP")
	};

	/**
	 * Parallel to SHOW_WHICH_READ_TYPE_TOOLTIPS and SHOW_WHICH_READ_TYPE_VALUES; ReadTypeChooser
	 * sizes its radio array from this one.
	 */
	private static final String[] SHOW_WHICH_READ_TYPE_LABELS = {
		RESOURCES.getString("VARIANTS_SHOW_CONSENSUS_READTYPE"),
		RESOURCES.getString("VARIANTS_SHOW_INDIVIDUAL_READTYPE")
	};
	private static final String[] SHOW_WHICH_READ_TYPE_TOOLTIPS = {
		RESOURCES.getString("VARIANTS_SHOW_CONSENSUS_READTYPE_TOOLTIP"),
		RESOURCES.getString("VARIANTS_SHOW_INDIVIDUAL_READTYPE_TOOLTIP")
    };

    private static final int[] SHOW_WHICH_READ_TYPE_VALUES = {
		DetectedSampleVariantTuple.CONSENSUS_READ_TYPE,
		DetectedSampleVariantTuple.INDIVIDUAL_READ_TYPE
    };

	private static final String VARIANTS_SHOW_LIMITS_POPUP_BAD_PERCENT = "VARIANTS_SHOW_LIMITS_POPUP_BAD_PERCENT";
	
	/**
	 * Region for showing auto-detected, QC'd, variants which can be added to
	 * our project.
	 */
	private class EligibleVariantUI {
		
	    private JLabel label;
	    private AbstractButton button;
	    private JPanel ui;
	    private VariantsTab variantsTab;
	    /**
	     * Adds grouping separators, so with a comma-grouping locale 12345 prints as 12,345.
	     */
	    private final DecimalFormat myFormatter = new DecimalFormat("###,###");
	    private static final String GOOD_TOOLTIP = "Load filtered auto-detected variants";
	    /**
	     * Shown when the project reports its auto-detected variants as not valid, so the count may
	     * be off.
	     */
	    private static final String WARN_TOOLTIP = "<html>Computation interrupted:<br>"
        		+ "The number of variants available to load may be inaccurate.<br>"
        		+ "For best results, re-run the computation to completion.</html>";

	    
	    /**
	     * Builds the panel at once, so the button's target is the tab given here.
	     */
	    public EligibleVariantUI(VariantsTab variantsTab) {
	    	this.variantsTab = variantsTab;
	    	makeUI();
	    }
	    
		/**
		 * Points the panel at another tab and recounts straight away.
		 */
		public void setVariantsTab(VariantsTab variantsTab) {
			this.variantsTab = variantsTab;
			refresh();
		}
		
		/**
		 * Drops every component reference; refresh must not run after this, because label and
		 * button are then null.
		 */
		public void finalize() {
			label = null;
			button = null;
			ui = null;
			variantsTab = null;
		}

		private void makeUI() {
			ui = new JPanel();
	        ui.setName("style:RocheWorkingArea");
			label = new JLabel();
			label.setToolTipText(GOOD_TOOLTIP);
	        // The last argument names the tab method the button runs, so it must stay in step with
	        // loadAutoDetectedVariants.
	        button = Utilities.createButton(GOOD_TOOLTIP,
	        		RESOURCES.getIcon("tovariantbutton"),
	        		variantsTab,
	        		"loadAutoDetectedVariants");
	        TableLayout tl = new TableLayout();
	        ui.setLayout(tl);
	        tl.setPadY(0);
	        tl.setPadX(6);
	        tl.setMarginX(0);
	        tl.setCenter(false, false);
	        // Button and label sit side by side in row 0, columns 0 and 1.
	        ui.add(button, tlc(0, 0));
	        ui.add(label, tlc(0, 1));
			
		}

		public JComponent getUI() {
			return ui;
		}
		
		/**
		 * Reaches the model through the tab's table, not the tab's tableModel field, so it does
		 * nothing when the tab was cleared or the table could not be built. Otherwise it sets
		 * tooltips, text and enabled state from the count of qualifying extra variants and from
		 * the project's auto-detected state.
		 */
		public void refresh() {
	        TrackableTable sVariantsTable = variantsTab==null? 
	        		null : variantsTab.getTable();
	        SampleVariantsTableModel svTableModel = sVariantsTable==null? 
	        		null : (SampleVariantsTableModel)sVariantsTable.getModel();

	        if (svTableModel != null) {
		        final int numToLoad = svTableModel.getNumExtraAutoDetectedDSVTQualifying();
		        LOG.info("VarTab - EVUI - refresh - num ex:" + numToLoad);
		        // Uses the outer tab's project; when the project has no auto-detected variant
		        // support, both controls are disabled and the label asks for a recompute.
		        if (project.supportsAutoDetectedVariants()) {
			        // An invalid auto-detected set switches both tooltips to the warning and wraps
			        // the label text in red.
			        boolean possiblyIncomplete = !project.isAutoDetectedVariantsValid(); 
			        if (possiblyIncomplete) {
			        	label.setToolTipText(WARN_TOOLTIP);
			        	button.setToolTipText(WARN_TOOLTIP);
			        } else {
			        	label.setToolTipText(GOOD_TOOLTIP);
			        	button.setToolTipText(GOOD_TOOLTIP);
			        }
			        String numberText;
			        String variantText;
			        String startColor = "";
			        String endColor = "";
			        String output = myFormatter.format(numToLoad);
			        // For example, 0 gives "No Variants To Load", 1 gives "1 Variant To Load", and
			        // 1234 gives "1,234 Variants To Load".
			        numberText = numToLoad == 0 ? "No" : output;
			        variantText = numToLoad == 1 ? "Variant" : "Variants";
			        label.setHorizontalTextPosition(SwingConstants.CENTER);
			        startColor = possiblyIncomplete ? 
			        		"<font color=" + UIUtilities.toHTMLval(Color.RED) + ">" : "";
		            endColor = possiblyIncomplete ? "</font>" : "";
			        
			        label.setText("<html>"+ startColor + numberText + "<br>" + variantText + " To Load" + endColor + "</html>");
			        // Nothing to load disables both the button and its label.
			        boolean enabled = numToLoad > 0;
			        button.setEnabled(enabled);
			        label.setEnabled(enabled);
		        }
			    else { // Not data yet.
			        button.setEnabled(false);
			        label.setEnabled(false);
			        label.setText("<html>Recompute to<br>Enable Feature</html>");
		        }
	        }
		}
	}
		
	/** Constructor. */
    public VariantsTab(String title, AmpliconProject project) {
        // The project must be stored before init, because makeMainDataView loads its detected
        // variant data and builds the model from it.
        super(false, MarginPanel.NO_INSETS);
		this.project = project;
		this.statusPredicate = StatusPredicates.ALL;
		// The panel must exist before init, because makeOptions adds it; it is refreshed only
		// after init, once the table and model exist.
		this.eligibleVariantUI = new EligibleVariantUI(this);
		init(title);
		eligibleVariantUI.refresh();
    }

    /**
     * Releases components and listeners so callbacks cannot reach a half-torn-down tab. Because it
     * overrides Object.finalize, the garbage collector may also call it. After it runs, tableModel
     * is null, so every setter that refreshes the table would throw.
     */
    public final void finalize() {
        // prevent dangling call backs by init'ing everything to null.
        // many elements of the dialog have listeners attached
        // e.g. adjustment listeners.
    	project = null;
        if (content != null) {
            content.setVisible(false);
            content = null;
        }

        if (scroller != null) {
            scroller.removeAll();
            scroller = null;
        }

        if (tracker != null) {
            tracker.finalize();
            tracker = null;
        }

        if (options != null) {
            options.removeAll();
            options = null;
        }

        if (buttons != null) {
            buttons.removeAll();
            buttons = null;
        }

		// The eligible-variant panel is cleared before the table model it reads counts from.
		if (eligibleVariantUI != null) {
			eligibleVariantUI.finalize();
			eligibleVariantUI = null;
		}
		
        if (tableModel != null) {
            tableModel.finalize();
            tableModel = null;
        }

        if (table != null) {
            table.finalize();
            table = null;
        }

        if (rowHeaders != null) {
            rowHeaders.finalize();
            rowHeaders = null;
        }

        // Object.finalize is declared to throw Throwable; any failure there is ignored so teardown
        // finishes quietly.
        try {
            super.finalize();
        } catch (Throwable throwable) {
		}
    }

	/** Return the table. */
	public final TrackableTable getTable() {
		return table;
	}
	
	/** Return the rowheaders table. */
	public final JTable getRowHeaders() {
		return rowHeaders;
	}

	public final boolean isShowDenom() {
		return showDenoms;
	}

	public final int getShowWhich() {
		return showWhich;
	}

	/**
	 * Static, so it changes the setting for every tab, though only this tab is redrawn. It needs
	 * rowHeaders to be non-null, and only the cells are rebuilt.
	 */
	public final void setShowWhich(int which) {
		showWhich = which;
		// the row header width depends on which values are shown
		rowHeaders.resetMaxColWidth();
		updateTableCells();
	}

	public final void setShowDenoms(boolean denoms) {
		showDenoms = denoms;
		updateTableCells();
	}

	public final boolean isShowLimCombined() {
		return showLimCombined;
	}

	public final DetectedSampleVariantTuple.EvidenceCode getShowLimWhich() {
		return showLimWhich;
	}

	public final float getShowLimMin() {
		return showLimMin;
	}

	public final float getShowLimMax() {
		return showLimMax;
	}
	
	public final Predicate<Variant>getStatusPredicate() {
		return statusPredicate;
	}
	
	/** Reset any and all sorts, suppressions, etc. */
	public final void resetTable() {
		tableModel.clearColSorts();
		tableModel.clearRowSorts();
		tableModel.clearUserSuppressCols();
		tableModel.clearUserSuppressRows();
		updateTableForSortAndFilters();
	}
	
	/** Start a "mass update" of variants */
	public final void startVariantMassUpdate() {
		tableModel.startVariantMassUpdate();
	}

	/** Start a "mass update" of samples */
	public final void startSampleMassUpdate() {
		tableModel.startSampleMassUpdate();
	}

	/** End a "mass update" of variants */
	public final void endVariantMassUpdate() {
		tableModel.endVariantMassUpdate();
	}

	/** End a "mass update" of samples */
	public final void endSampleMassUpdate() {
		tableModel.endSampleMassUpdate();
	}
	
	/**
	 * The broadest refresh. The read-type, sort-and-filter and cells-only versions below are
	 * narrower, and the setters pick the narrowest one that covers their change.
	 */
	public final void updateTables() {
		tableModel.swingResetAll();
	}

	public final void updateTableForReadType() {
		tableModel.swingResetForReadType();
	}
	
	public final void updateTableForSortAndFilters() {
		tableModel.swingResetForSortAndFilters();
	}
	
	public final void updateTableCells() {
		tableModel.swingResetCells();
	}

	/**
	 * Compacting changes which rows and columns are shown, so it needs a sort-and-filter refresh
	 * rather than a cell refresh.
	 */
	public final void setCompactTable(boolean compact) {
		compactTable = compact;
		updateTableForSortAndFilters();
	}

	public final boolean isCompactTable() {
		return compactTable;
	}

	public final void setShowLimCombined(boolean combined) {
		showLimCombined = combined;
		updateTableForSortAndFilters();
	}

	public final void setShowLimWhich(DetectedSampleVariantTuple.EvidenceCode code) {
		showLimWhich = code;
		updateTableForSortAndFilters();
	}

	public final void setShowLimMin(float min) {
		showLimMin = min;
		updateTableForSortAndFilters();
	}

	public final void setShowLimMax(float max) {
		showLimMax = max;
		updateTableForSortAndFilters();
	}
	
	/**
	 * Silent only in that the min and max labels keep their old text; the table is still
	 * refreshed.
	 */
	public final void setShowLimMinMaxSilent(float min, float max) {
		showLimMin = min;
		showLimMax = max;
		updateTableForSortAndFilters();		
	}
	
	/**
	 * Updates the option labels first, then stores both limits and refreshes once; the edit dialog
	 * and its reset button use it.
	 */
	public final void setShowLimMinMax(float min, float max) {
		showLimMinLabel.setText(VariantsCellRenderer.fmtFraction(min) + " %");
		showLimMaxLabel.setText(VariantsCellRenderer.fmtFraction(max) + " %");
		setShowLimMinMaxSilent(min, max);
	}
	
	public final void setStatusPredicate(Predicate<Variant> predicate) {
		statusPredicate = predicate;
		updateTableForSortAndFilters();
	}

	/**
	 * Loads the detected variant data before passing the project to the model. If the load throws,
	 * the error is logged and rethrown after this.project has already been replaced, while the
	 * model still holds the earlier data.
	 */
	public final void setData(AmpliconProject project) throws Exception {
		LOG.info("VarTab setData --- call DVM load");

        this.project = project;
        try {
    		project.getDetectedVariantManager().load(true);
        } catch (Exception e) {
        	LOG.error("Can't load variant statistics:" + e, e);
        	throw e;
        }

        tableModel.setData(project);
	}

	public final AmpliconProject getProject() {
		return project;
	}

	/** Whether the project has detected variant data to show. */
	public static boolean hasData(AmpliconProject project) {
		boolean isExternalData = project.getDetectedVariantManager().isDataAvailable();
		LOG.info("VarTab hasData isExData:" + isExternalData);
		if (isExternalData) {
			return true;
		}
		Set<Sample> knownSamples = project.getSamples();
		for (Sample s : knownSamples) {
			Set<DetectedSampleVariantTuple> sampVar = s.getDetectedSampleVariants();
			if (sampVar != null && sampVar.size() > 0) {
				LOG.info("VarTab hasData ??? sampVar - hasData?");
				return true;
			}
		}
		return false;
	}

	/**
	 * Order matters: makeMainDataView creates the table and scroller, makeTracker needs the table,
	 * row headers and content, makeTools attaches the toolbox to the scroller, and makeOptions
	 * fills the options panel that makeSeparator draws with.
	 */
	protected final void init(String title) {
		content = new JPanel(new SplitPaneBigLayout()) {
			// children of the split pane layout may overlap
			@Override
			public boolean isOptimizedDrawingEnabled() {
				return false;
			}
		};
		setName("style:RocheWorkingArea");
		content.setBorder(BorderFactory.createEmptyBorder());
		setContent(content);
		setTitle(title);
		makeMainDataView();
		makeTracker();
		makeTools();
		makeOptions();
	}

    /**
     * Unlike setData, a failed load here is only logged, and the table is still built from
     * whatever data is available.
     */
    private void makeMainDataView() {
    	// load the detected variant data before building the table
    	try {
			LOG.info("VabTab - make main data view - call DVM load");
    		project.getDetectedVariantManager().load(true);
        } catch (Exception e) {
        	LOG.error("Couldn't load variant data:", e);
        }

		// selection of multiple rows is enabled.
		ListSelectionModel rowSelectionModel = new DefaultListSelectionModel();
		rowSelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    	JComponent mainContents = null;

        try {
            // If an IOException is thrown, a message label takes the table's place, and table or
            // rowHeaders may stay null; makeTracker and finalize both check for that.
            tableModel = new SampleVariantsTableModel(project, this);
    		table = new SampleVariantsTable(this, tableModel, rowSelectionModel);
    		table.setModel(tableModel);

            rowHeaders = new SampleVariantsLeftTable(this, table, tableModel, rowSelectionModel);
			SampleVariantsLeftTableModel rowTableModel = new SampleVariantsLeftTableModel(tableModel);
			rowHeaders.setModel(rowTableModel);

            mainContents = table;
        } catch (IOException ioe) {
            mainContents = new JLabel("Error loading Sample/Variant Data");
        }

        scroller = new SGScrollPane(
                mainContents,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        scroller.setRowHeaderView(rowHeaders);

        // add the column headers corner for rowheaders on the same panel
        if (rowHeaders != null) {
            // The row-header table's own header fills the top-left corner, so its column titles
            // line up with the main table's header.
            scroller.setCorner(JScrollPane.UPPER_LEADING_CORNER, rowHeaders.getTableHeader());
        }

        JScrollBar hsb = scroller.getHorizontalScrollBar();
        JScrollBar vsb = scroller.getVerticalScrollBar();
        // Each listener reads the other scroll bar's current value, so the model always gets both
        // offsets together.
        hsb.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
            	int hval = e.getValue();
            	int vval = vsb.getValue();
				updateModelWithVisRowsAndCols(vval, hval, false, e.getValueIsAdjusting());
            }
        });
        vsb.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
            	int vval = e.getValue();
            	int hval = hsb.getValue();
				updateModelWithVisRowsAndCols(vval, hval, true, e.getValueIsAdjusting());
            }
        });

        content.add(scroller, "SPLITPANE");

    }

	/**
	 * Turns scroll offsets in pixels into a visible cell range. For rows: row height 20, viewport
	 * height 410 and vval 95 give vrows 410/20+1 = 21, startRow 4 and stopRow 25. For columns: the
	 * first column whose running width reaches hval starts the range (hval 0 gives column 0), then
	 * widths from there are summed until they cover the viewport width minus the row header.
	 */
	private void updateModelWithVisRowsAndCols(int vval, int hval, boolean rowAdj, boolean isAdjusting) {
		LOG.debug(" VTab updateModel ----");
    	int rh = table.getRowHeight();
		Dimension ts = scroller.getSize();

		// The +1 counts a partly visible row at the bottom edge.
		int vrows = ts.height / rh + 1;
		
		TableColumnModel tcm = table.getColumnModel();
    	int wsum = 0;
    	int startCol = 0;
    	int stopCol = 0;
    	for (int ci = 0; ci < tcm.getColumnCount(); ++ci) {
    		int cw = tcm.getColumn(ci).getWidth();
    		wsum += cw;
    		// With 100-pixel columns and hval 250, the running sums 100, 200, 300 reach 250 at
    		// column 2, which is the partly visible first column.
    		if (wsum >= hval) {
				// NOT -1
	    		startCol = ci;
    			break;
    		}
    	}

    	wsum = 0;

		int rowHeaderWidth = scroller.getRowHeader().getSize().width;
    	// Continuing the example, width 520 minus a 120-pixel row header leaves tw 400. From
    	// column 2 the sums reach 400 at column 5, so stopCol becomes 6, one past the last visible
    	// column.
    	int tw = ts.width - rowHeaderWidth;
    	LOG.debug(" SVT tw:" + tw + " tc:" + tcm.getColumnCount());
    	for (int ci = startCol; ci < tcm.getColumnCount(); ++ci) {
    		int cw = tcm.getColumn(ci).getWidth();
			LOG.debug(ci + " SVT cw:" + cw);
    		wsum += cw;
    		if (wsum >= tw) {
    			// this HAS to be + 1
	    		stopCol = ci + 1;
    			break;
    		}
    	}

		// scrolling back up and right, we may not reach the 
		// end without being able to accumulate enough width.
		// stopCol=0 causes trouble if 0 = startCol
		if (stopCol == 0) {
			if (startCol == 0) {
				LOG.info(" stopCol = 0 col width issue - return:");
				stopCol = tcm.getColumnCount();
			} else {
				LOG.info(" stopCol = 0 end of col issue set to all tcm:" + tcm.getColumnCount());
				stopCol = tcm.getColumnCount();
			}
		}

    	int startRow = vval / rh;
    	int stopRow = startRow + vrows;

		if (isAdjusting) {
			tableModel.setVisRegion(startRow, stopRow, startCol, stopCol, isAdjusting);
		} else {
			tableModel.setVisRegion(startRow, stopRow, startCol, stopCol, isAdjusting);
		}
	}

	/**
	 * Skipped when the table could not be built. Otherwise one tracker serves both tables and both
	 * headers, so pointer tracking spans the whole grid.
	 */
	private void makeTracker() {
		if (table == null || rowHeaders == null) {
			return;
		}
		tracker = TabElements.makeTracker(table, SwingConstants.NORTH_WEST, content, "TRACKER");
		table.setTracker(tracker);
        rowHeaders.setTracker(tracker);
		tracker.addListeners(table.getMouseHeader(tracker));
        tracker.addListeners(rowHeaders);
        tracker.addListeners(rowHeaders.getMouseHeader(tracker));
    }
	
	/**
	 * Makes a label whose icon is a horizontal line at mid-height, two thirds as wide as the
	 * prototype text. For example, 150 pixels of text give a 100-pixel line one font height tall.
	 * It reads options, so it must run after makeOptions has created that panel.
	 */
	private JLabel makeSeparator(String prototypeForWidth) {
		JLabel separator = new JLabel();
		FontMetrics fm = getFontMetrics(getFont());
		int width = (int) (2.0 / 3.0 * SwingUtilities.computeStringWidth(fm, prototypeForWidth));
		int height = fm.getHeight();
        BufferedImage separatorImage =  new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D)separatorImage.getGraphics();
        g2d.setColor(this.options.getForeground());
        g2d.setStroke(new BasicStroke(1));
        g2d.drawLine(0, height/2, width, height/2);
        ImageIcon separatorIcon = new ImageIcon(separatorImage);
        separator.setText(null);
        separator.setHorizontalAlignment(SwingConstants.CENTER);
        separator.setIcon(separatorIcon);
        return separator;
	}
	

	/**
	 * Realizes, as PUTATIVE, each passing extra variant whose canonical variant has a reference
	 * sequence that is an active record; the others are skipped. For example, 10 passing variants
	 * of which 3 have an inactive reference give 7 realized variants.
	 */
	public final void loadAutoDetectedVariants()
    {
		LOG.info("---- doing loadAutoDetectedVariants()");
		
		Set<Variant> passingMissingVariants = 
				tableModel.getPassedExtraVariants();
		
		LOG.info("VarTab - loadAutoDetVar - passed missing vars:" +
		passingMissingVariants.size());

		VariantContentManager vMgr = project.getVariantContentManager();
		
		// The model's mass update is opened before the event batch and closed after it. The
		// finally block closes both even if realizing a variant throws.
		tableModel.startVariantMassUpdate();
		
		// batch project events while realizing the variants.
		EventHub<AmpliconProject> eventHub = project.getEventHub();
		eventHub.pushBatch();
		
		try {
			LOG.debug("About to realize " + passingMissingVariants.size() + " variants");
			for (Variant v : passingMissingVariants) {
				CanonicalVariant cv = vMgr.getCanonicalVariant(v);
				if (cv != null) {
					ReferenceSequence cvRefSeq = cv.getReferenceSeq();
					if (cvRefSeq != null) {
						if (cvRefSeq.isActiveRecord()) {
							vMgr.realizePlaceHolderVariant(v, Variant.VariantStatus.PUTATIVE);
						}	
					}
				}
			}
			LOG.debug("Finished realizing " + passingMissingVariants.size() + " variants");
		} finally {
			eventHub.popBatch();
			tableModel.endVariantMassUpdate(false);
		}
        // Realizing variants changes the variant set, so everything is rebuilt, not just the
        // cells.
        updateTables();
    }

	/**
	 * Row 0 holds the caption across two columns. Row 1 holds the edit button and a small grid of
	 * min and max readouts. The readout labels are kept in fields so setShowLimMinMax can rewrite
	 * them.
	 */
	private JPanel makeMinMaxPlex() {
		JPanel minmax = new JPanel();
        minmax.setName("style:RocheWorkingArea");
		TableLayout tl = new TableLayout();
		minmax.setLayout(tl);
		tl.setPadY(0);
		tl.setPadX(6);
		tl.setMarginX(0);
		tl.setCenter(false, false);
		
		int row = 0;
		String val;
		JLabel label;
			
		label = new JLabel(RESOURCES.getString("VARIANTS_SHOW_LIMITS"), SwingConstants.LEFT);
        label.setToolTipText(RESOURCES.getString("VARIANTS_SHOW_LIMITS_TOOLTIP"));
		minmax.add(label, tlc(row, 0, 2));
		
		row++;
        javax.swing.AbstractButton button = Utilities.createButton(
        		RESOURCES.getString("VARIANTS_SHOW_LIMITS_EDIT_TOOLTIP"),
        		RESOURCES.getIcon("editright"), this, "editMinMax");
        minmax.add(button, tlc(row, 0, 1));
        
        JPanel subplex = new JPanel();
        subplex.setName("style:RocheWorkingArea");
        TableLayout tableLayout = new TableLayout(false, false, 0, 0, 0, 0);
        subplex.setLayout(tableLayout);
        int srow = 0;
        val = RESOURCES.getString(VARIANTS_SHOW_LIMITS_MIN) +
				" = ";
		label = new JLabel(val,
        		SwingConstants.RIGHT);
        subplex.add(label, tlc(srow, 0));
        
        val = VariantsCellRenderer.fmtFraction(showLimMin) + " %";
        showLimMinLabel = new JLabel(val,
        		SwingConstants.RIGHT);
        subplex.add(showLimMinLabel, tlc(srow, 1));
        
        srow++;
        val = RESOURCES.getString("VARIANTS_SHOW_LIMITS_MAX") +
				" = ";
        label = new JLabel(val,
        		SwingConstants.RIGHT);
		subplex.add(label, tlc(srow, 0));
		
		val = VariantsCellRenderer.fmtFraction(showLimMax) + " %";
		showLimMaxLabel = new JLabel(val,
				SwingConstants.RIGHT);
		subplex.add(showLimMaxLabel, tlc(srow, 1));

		minmax.add(subplex, tlc(row, 1));
		
		return minmax;
	}
	
	/**
	 * The listener casts the selected item to Predicate<Variant> without a check, so every item in
	 * the list must be one.
	 */
	private JPanel makePutativeFilter() {
        JPanel panel = new JPanel();
        panel.setName("style:RocheWorkingArea");
        final Object[] items = { StatusPredicates.ALL, 
        		StatusPredicates.ACCEPTED_AND_PUTATIVE, 
        		StatusPredicates.ACCEPTED,
        		StatusPredicates.PUTATIVE,
        		StatusPredicates.REJECTED };
        final JComboBox<Object> box = new JComboBox<Object>(items);

		// Selecting the item before the listener is added means building the panel does not call
		// setStatusPredicate.
		box.setSelectedItem(statusPredicate);
        
        final ActionListener listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				@SuppressWarnings("unchecked")
				Predicate<Variant> p = (Predicate<Variant>)box.getSelectedItem();
				setStatusPredicate(p);
			}
    	};

        box.addActionListener(listener);

        final JLabel label = new JLabel(
        		RESOURCES.getString("VARIANTS_SHOW_PUTATIVE"), SwingConstants.LEFT);
        label.setToolTipText(
        		RESOURCES.getString("VARIANTS_SHOW_PUTATIVE_TOOLTIP"));
        
        box.setToolTipText(
				RESOURCES.getString("VARIANTS_SHOW_PUTATIVE_TOOLTIP"));

        final TableLayout layout = new TableLayout();
		layout.setPadY(0);
		layout.setPadX(6);
		layout.setMarginX(0);
		layout.setCenter(false, false);
        panel.setLayout(layout);

		panel.add(label, tlc(0, 0, 1));
        panel.add(box,   tlc(1, 0, 1));
        return panel;
	}
	
	public final void editMinMax() {
		editMinMax(false, false, null, null, null);
    }
	
	/**
	 * Builds the limit dialog. After invalid input it calls itself again with the typed texts and
	 * a message. When either entry was bad, both fields show the last typed text instead of the
	 * current limits, and only the bad fields turn red.
	 */
	public final void editMinMax(boolean badmin, boolean badmax, String lastEntryMin, String lastEntryMax, String whine) {
        JPanel contents = new JPanel(new TableLayout());
		int sRow = 0;

		// add the stuff for the min set
		String val;
		JLabel minLabel;
		val = RESOURCES.getString(VARIANTS_SHOW_LIMITS_MIN) +
				" = ";
        minLabel = new JLabel(val,
        		SwingConstants.RIGHT);
        contents.add(minLabel, tlc(sRow, 0));
        val = VariantsCellRenderer.fmtFraction(showLimMin);
        JTextField minField = new JTextField(val, 4);
		if (badmin || badmax) {
			minField.setText(lastEntryMin);
		}
		if (badmin) {
			minField.setForeground(popupProblemColor);
		}
        contents.add(minField, tlc(sRow, 1));        
		JLabel label = new JLabel(" %", SwingConstants.RIGHT);
		contents.add(label, tlc(sRow, 2));
        
        // add the stuff for the max set
		sRow++;
        val = RESOURCES.getString("VARIANTS_SHOW_LIMITS_MAX") +
				" = ";
        JLabel maxLabel = new JLabel(val, SwingConstants.RIGHT);
        contents.add(maxLabel, tlc(sRow, 0));
        
        val = VariantsCellRenderer.fmtFraction(showLimMax);
        JTextField maxField = new JTextField(val, 4);
		if (badmin || badmax) {
			maxField.setText(lastEntryMax);
		}
		if (badmax) {
			maxField.setForeground(popupProblemColor);
		}
        contents.add(maxField, tlc(sRow, 1));
        label = new JLabel(" %", SwingConstants.RIGHT);
        contents.add(label, tlc(sRow, 2));
        sRow++;
        
        // The message spans all three columns in its own row below the fields.
        if (whine != null) {
        	label = new JLabel(whine, SwingConstants.LEFT);
        	label.setForeground(popupProblemColor);
        	contents.add(label, tlc(sRow, 0, 3));
        }
 
        BasicDialog bd = new BasicDialog(JOptionPane.getFrameForComponent(this.getTable()),
        		RESOURCES.getString("VARIANTS_SHOW_LIMITS_POPUP_TITLE"),
        		contents, true);
        Action okAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				boolean badmin = false;
				boolean badmax = false;
				String problem = null;
				float newmin = 0.0f;
				float newmax = 0.0f;
				// Entries are percentages, so "12.5" becomes 0.125 and "150" becomes 1.5, which is
				// out of range. An unreadable min leaves newmin at 0, and the max order check then
				// compares against 0.
				try {
					Float value =  new Float(minField.getText());
				    newmin = value/100;
				    if ((newmin < 0.0) || (newmin > 1.0)) {
				    	problem = RESOURCES.getString("VARIANTS_SHOW_LIMITS_POPUP_BAD_PERCENT");
				    	badmin = true;
				    }
				} catch (NumberFormatException nfe) {
					problem = RESOURCES.getString("VARIANTS_SHOW_LIMITS_POPUP_BAD_PERCENT");
					badmin = true;
				}
				
				try {
					Float value =  new Float(maxField.getText());
				    newmax = value/100;
				    if ((newmax < 0.0) || (newmax > 1.0)) {
				    	problem = RESOURCES.getString("VARIANTS_SHOW_LIMITS_POPUP_BAD_PERCENT");
				    	badmax = true;
				    } else if (newmax < newmin) {
						problem = RESOURCES.getString("VARIANTS_SHOW_LIMITS_POPUP_BAD_ORDER");
						badmax = true;
				    }
				} catch (NumberFormatException nfe) {
					problem = RESOURCES.getString("VARIANTS_SHOW_LIMITS_POPUP_BAD_PERCENT");
					badmax = true;
				}
				 		            
				// Valid input updates labels, limits and table together; otherwise the dialog is
				// opened again with the errors marked.
				if (!badmin && !badmax) {
					VariantsTab.this.setShowLimMinMax(newmin, newmax);
				} else {
					VariantsTab.this.editMinMax(badmin, badmax, minField.getText(), maxField.getText(), problem);
				}
			}		
        };
        bd.addOK(okAction);
        // Extra dialog button that restores the full 0 to 100 percent range without validating the
        // fields.
        class AllFilterAction extends AbstractAction {
			public AllFilterAction(String label) {
				super(label);
			}

			public void actionPerformed(ActionEvent e) {
				VariantsTab.this.setShowLimMinMax(0.0f, 1.0f);
			}
		};
		JButton button = bd.addButton(
				new AllFilterAction(RESOURCES.getString("VARIANTS_RESET_FILTER_ALL")));
		button.setToolTipText(RESOURCES.getString("VARIANTS_RESET_FILTER_ALL_TOOLTIP"));

        bd.showIt(BasicDialog.PLACE_AT_MOUSE);
	}

	/**
	 * Fills the options column from top to bottom, passing one row counter through every block:
	 * read type, a blank row, show-which radios, the denominator check box, the limit block,
	 * limit-mode radios, the combined check box, the status filter, compact mode, a separator, and
	 * the eligible-variant panel.
	 */
	private void makeOptions() {
		options = TabElements.makeOptions(content, "OPTIONS");
		
		// Assumes TabElements.makeOptions gives the panel a TableLayout; any other layout makes
		// this cast throw.
		TableLayout tl = (TableLayout)options.getLayout();
		tl.setCenter(false, false);
		
		int row = 0;

		ReadTypeChooser rtc = new ReadTypeChooser(getShowReadType());		
		row = rtc.addToJPanel(options, row);
		
		// blank line
        options.add(new JLabel(" "), new TableLayoutConstraint(row, 0));
        row++;
        JLabel label = new JLabel(RESOURCES.getString("VARIANTS_SHOW_WHICH_VALUES"), SwingConstants.LEFT);
        options.add(label, tlc(row, 0));
        label.setToolTipText(RESOURCES.getString("VARIANTS_SHOW_WHICH_VALUES_TOOLTIP"));

        row++;
        
        ButtonGroup whichValueRadioGroup = new ButtonGroup();
        JRadioButton[] whichValueRadios = new JRadioButton[SHOW_WHICH_VALUE_LABELS.length];
        for (int i = 0; i < whichValueRadios.length; ++i) {
            whichValueRadios[i] = new JRadioButton(SHOW_WHICH_VALUE_LABELS[i]);
            whichValueRadios[i].setToolTipText(SHOW_WHICH_TOOLTIPS[i]);
            whichValueRadioGroup.add(whichValueRadios[i]);
            // Radio index i matches the show-which constant of the same value, so the stored
            // choice starts selected.
            if (i == showWhich)
                whichValueRadios[i].setSelected(true);
            else
                whichValueRadios[i].setSelected(false);

            final int finali = i;

            ActionListener cl = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                	// Only the radio being turned on changes the setting.
                	boolean selected = ((JRadioButton)ae.getSource()).isSelected();
                	if (selected)
					VariantsTab.this.setShowWhich(finali);
                }
            };
            whichValueRadios[i].addActionListener(cl);
            options.add(whichValueRadios[i], tlc(row, 0));
            row++;
        }
        
        // Starts from the static setting, so a new tab shows the last choice made in any tab.
        JCheckBox cbox = new JCheckBox(RESOURCES.getString("VARIANTS_SHOW_DENOMS"), showDenoms);
        cbox.setToolTipText(RESOURCES.getString("VARIANTS_SHOW_DENOMS_TOOLTIP"));
        options.add(cbox, new TableLayoutConstraint(row, 0));
        row++;

        // Item events fire on both check and uncheck, and the current state is passed through
        // either way.
        ItemListener il = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
    			boolean selected = ((JCheckBox)ie.getSource()).isSelected();
    			VariantsTab.this.setShowDenoms(selected);
            }
	    };
	    cbox.addItemListener(il);
	    
	    JPanel minmax = makeMinMaxPlex();
	    options.add(minmax, tlc(row, 0));
	    row++;

	    label = new JLabel(RESOURCES.getString("VARIANTS_SHOW_LIMITS_WHAT_PERCENT"), SwingConstants.LEFT);
        options.add(label, tlc(row, 0));
        label.setToolTipText(RESOURCES.getString("VARIANTS_SHOW_LIMITS_WHAT_PERCENT_TOOLTIP"));
        row++;
	    
        whichValueRadioGroup = new ButtonGroup();
        whichValueRadios = new JRadioButton[SHOW_LIMITS_CHOICES.length];
	    for (int i = 0; i < whichValueRadios.length; ++i) {
            JRadioButton iButton = new JRadioButton(SHOW_LIMITS_CHOICES[i]);
            iButton.setToolTipText(SHOW_LIMITS_TOOLTIPS[i]);
            whichValueRadioGroup.add(iButton);
            // Matches by enum identity, so exactly the radio for the stored mode starts selected.
            iButton.setSelected(SHOW_LIM_CHOICE_VALUES[i] == showLimWhich);
            
            final DetectedSampleVariantTuple.EvidenceCode finalCode = SHOW_LIM_CHOICE_VALUES[i];
            
            ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
                	boolean selected = ((JRadioButton)ae.getSource()).isSelected();
                	if (selected)
						VariantsTab.this.setShowLimWhich(finalCode);	
				}
            };
            iButton.addActionListener(al);
            options.add(iButton, tlc(row, 0));
            row++;
        }
	    
        
        
        cbox = new JCheckBox(RESOURCES.getString("VARIANTS_SHOW_LIMITS_INC_COMBINED"), showLimCombined);
        cbox.setToolTipText(RESOURCES.getString("VARIANTS_SHOW_LIMITS_INC_COMBINED_TOOLTIP"));
        options.add(cbox, new TableLayoutConstraint(row, 0));
        row++;

        il = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
    			boolean selected = ((JCheckBox)ie.getSource()).isSelected();
    			VariantsTab.this.setShowLimCombined(selected);
            }
	    };
	    cbox.addItemListener(il);
	    
	    JPanel putativeFilter = makePutativeFilter();
	    options.add(putativeFilter, tlc(row, 0));
	    row++;
	    
	    cbox = new JCheckBox(RESOURCES.getString("VARIANTS_COMPACT_TABLE"), compactTable);
        cbox.setToolTipText(RESOURCES.getString("VARIANTS_COMPACT_TABLE_TOOLTIP"));
        options.add(cbox, new TableLayoutConstraint(row, 0));
        row++;

        il = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
    			boolean selected = ((JCheckBox)ie.getSource()).isSelected();
    			VariantsTab.this.setCompactTable(selected);
            }
	    };
	    cbox.addItemListener(il);
        
	    JLabel separator = makeSeparator(
	    		RESOURCES.getString("VARIANTS_SHOW_WHICH_VALUES"));
	    options.add(separator, tlc(row, 0));
	    row++;
	    
	    options.add(eligibleVariantUI.getUI(), tlc(row, 0));
	    row++;

	    options.setVisible(true);
	}

    /**
     * Needs the scroller from makeMainDataView, because the layout anchors the toolbox to it. The
     * strings passed to each button name the tab methods it runs: resetTable, pngOutput and
     * tsvOutput.
     */
    private void makeTools() {
		// a toolbox for the table reset and output buttons.
        buttons = new JPanel();
        buttons.setName("style:RocheWorkingArea");
        buttons.setVisible(true);
		ToolboxLayout tlay = new ToolboxLayout(buttons, 1);
		buttons.setLayout(tlay);
		SplitPaneBigLayout glay = (SplitPaneBigLayout)content.getLayout();

		content.add(buttons);
		glay.addToolbox(0, buttons, scroller);
		
		javax.swing.AbstractButton button = Utilities.createButton(
				RESOURCES.getString("VARIANTS_RESET_TABLE_TOOLTIP"),
				RESOURCES.getIcon("resettable"), this,
				"resetTable");
		buttons.add(button);
		      	
      	JLabel separator = new JLabel(" ");
		buttons.add(separator);
		      	
        buttons.add(Utilities.createButton(
        		RESOURCES.getString("PNG_TABLE_TOOLTIP"), 
        		"pngsnapshot", this, "pngOutput"));
        buttons.add(Utilities.createButton(
        		RESOURCES.getString("TSV_TABLE_TOOLTIP"), 
                "tsv", this, "tsvOutput"));
    }

	/** Save the table display as a png. */
	public final void pngOutput() {
		String savePath = TransientConfig.getInstance()
		.getItem("app.save.image.dir");
		List<SaveFileFilter> filters = new ArrayList<SaveFileFilter>();
		filters.add(SaveImageDialog.PNG_FILE_FILTER);
		SaveImageDialog sd = new SaveImageDialog(scroller, 
				RESOURCES.getString("PNG_TABLE_PROMPT"), 
				tsvName, 
				savePath, 
				filters,
				scroller);
		savePath = sd.getSavedPath();
		TransientConfig.getInstance().saveItem("app.save.image.dir", savePath);
	}

	/** Save the table display as a text file. */
	public final void tsvOutput() {
		final int readType = getShowReadType();
		final String readTypeStr;
		switch (readType) {
			case DetectedSampleVariantTuple.CONSENSUS_READ_TYPE: readTypeStr = "con_"; break;
			case DetectedSampleVariantTuple.INDIVIDUAL_READ_TYPE: readTypeStr = "ind_"; break;
			default: readTypeStr = "unk_"; break;
		}
		final String comment = this.getTitle();
		final String sugName = tsvName + '_' + readTypeStr + tableModel.getRowCount() + 'x' + tableModel.getColumnCount();		
		final String title = AllGlobal.mainFrame.getTitle();
		String[] locComments =  AllGlobal.statusPanel.getLocComments();
		FileFilterPluginRegistry pluginRegistry = SaveDialog.createDefaultTextFileFilterPluginRegistry();
		SaveDialog sd = new SaveDialog(this,
				pluginRegistry, RESOURCES.getString("TSV_TABLE_PROMPT"), sugName, tableModel);
		String pp = locComments[0] + "\n" + locComments[1];
		sd.createDefaultHeader(comment, title, pp, true);
		sd.showDialog();
	}

    protected static TableLayoutConstraint tlc(int row, int col) {
        return new TableLayoutConstraint(row, col);
    }

    protected static TableLayoutConstraint tlc(int row, int col, int span) {
        return new TableLayoutConstraint(row, col, span);
    }

	/**
	 * Keeps its own copy of the read type and reports user choices to the tab through
	 * setShowReadType.
	 */
	private class ReadTypeChooser {
		
		private int readType;
		private JRadioButton[] whichReadTypeRadios = new JRadioButton[SHOW_WHICH_READ_TYPE_LABELS.length];;
		
		public ReadTypeChooser(int readType) {
			this.readType = readType;
		}

		/**
		 * Must run after addToJPanel has filled the radio array. Calling setSelected does not fire
		 * the radios' action listeners, so this moves the selection without updating the tab.
		 */
		public void setReadType(int readType) {
			if (this.readType != readType) {
				this.readType = readType;
				for (int i = 0; i < whichReadTypeRadios.length; ++i) {
					if (SHOW_WHICH_READ_TYPE_VALUES[i] == readType) {
						whichReadTypeRadios[i].setSelected(true);
						return;
					}
				}
			}
		}
		
		public int getReadType() {
			return readType;
		}
		
		/**
		 * Puts the caption at the given row and one radio per read type in the rows below, then
		 * returns the next free row. With two read types, a start at row 0 returns 3.
		 */
		private int addToJPanel(JPanel options, int row) {
			JLabel orientationLabel = new JLabel(RESOURCES.getString("VARIANT_READ_TYPE"), SwingConstants.LEFT);
			options.add(orientationLabel, tlc(row, 0));
			orientationLabel.setToolTipText(RESOURCES.getString("VARIANT_READ_TYPE_TOOLTIP"));

			int rowTracker = row;
			rowTracker++;
	        ButtonGroup whichReadTypeRadioGroup = new ButtonGroup();
	        for (int i = 0; i < whichReadTypeRadios.length; ++i) {
	            whichReadTypeRadios[i] = new JRadioButton(SHOW_WHICH_READ_TYPE_LABELS[i]);
	            whichReadTypeRadios[i].setToolTipText(SHOW_WHICH_READ_TYPE_TOOLTIPS[i]);
	            whichReadTypeRadioGroup.add(whichReadTypeRadios[i]);
	            whichReadTypeRadios[i].setSelected(SHOW_WHICH_READ_TYPE_VALUES[i] == readType);
	
	            final int finali = i;
	
	            ActionListener cl = new ActionListener() {
	                public void actionPerformed(ActionEvent ae) {
	                	// Updates the chooser's copy first, then the tab, which reloads only if
	                	// the type really changed.
	                	if (((JRadioButton)ae.getSource()).isSelected()) {
	                		readType = SHOW_WHICH_READ_TYPE_VALUES[finali];
	                		VariantsTab.this.setShowReadType(readType);
	                	}
	                }
	            };
	            whichReadTypeRadios[i].addActionListener(cl);
	            options.add(whichReadTypeRadios[i], tlc(rowTracker, 0));
	            rowTracker++;
	        }
	        return rowTracker;
		}
	};


	public final int getShowReadType() {
		return showReadType;
	}

	/**
	 * The table is rebuilt for the read type only when the value changes, so choosing the current
	 * type again does nothing.
	 */
	public final void setShowReadType(int showReadType) {
		int oldShowReadType = this.showReadType;
		this.showReadType = showReadType;
		if (oldShowReadType != showReadType) {
			updateTableForReadType();
		}
	}

	public final void updateEligibleImportedVariants() {
		eligibleVariantUI.refresh();
	}

	/**
	 * Skips work while another tab is showing, so hidden tabs are not refreshed; the model decides
	 * whether anything is stale.
	 */
	public final void updateVariantsTab() {
		if (isSelected())
			tableModel.updateIfNecessary();
	}

	/**
	 * Compares the tab manager's selected index with the index of the tab whose title is the
	 * TAB_VARIATION resource; with no tab manager the answer is false.
	 */
	public final boolean isSelected() {
		boolean result = false;
		if (null == AllGlobal.tabManager)
			result = false;
		else
		{
			int selectedIndex = AllGlobal.tabManager.getSelectedIndex();
			int varantsTabIndex = AllGlobal.tabManager
					.indexOfTab(RESOURCES.getString("TAB_VARIATION"));
			result = selectedIndex == varantsTabIndex;
		}
		return result;
	}
}
