/*
 * Shows a global alignment of reads against a reference sequence as a Swing tab, with a histogram
 * plot above a scrollable alignment table in a vertical split pane, plus option controls, two
 * toolboxes, a mouse tracker and a legend placed by a SplitPaneBigLayout. The tab is built in one
 * of two ways. The title-only constructor builds it at once. The other path is
 * fillInGlobalAlignTab, which loads the AlignGroup on a SwingWorker and then runs init (first
 * load) or reinit (later loads) on the event thread before firing a project tab change event.
 * Option radio buttons feed setShowWhichFrequency, setShowWhichOrientation and
 * setShowAlignmentType, and the last of these reloads through MainFrameFactory. Filter, assembly,
 * variant-removal and orientation work runs through ComputeOnAlignTableAdapter on the
 * AlignTableModel owned by the table. rawColOfInterest is written and read inside blocks
 * synchronized on the tab.
 */
package com.melsato.analysis.gui.align;

import com.melsato.None;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Some;
import com.melsato.SomeImpl;
import com.melsato.StringUtilities;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.MemoryWarningSystem;
import com.melsato.amplicons.OutOfMemoryNotifier;
import com.melsato.amplicons.OutOfMemoryNotifierImpl;
import com.melsato.amplicons.TabDataProperty;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.reportalign.ReportAlignMediator;
import com.melsato.amplicons.cli.reportalign.plugins.FastaWriter;
import com.melsato.amplicons.cli.reportalign.plugins.WriterPluginRegistry;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.view.DeclareVariantAction;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.Utilities;
import com.melsato.analysis.WriteTSVable;
import com.melsato.analysis.gui.SaveDialog;
import com.melsato.analysis.gui.Writable;
import com.melsato.analysis.gui.util.CanDisableJComponent;
import com.melsato.analysis.gui.util.ConsequenceSplitPane;
import com.melsato.analysis.gui.util.MarginPanel;
import com.melsato.analysis.gui.util.Mcr;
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
import com.melsato.analysis.plot.HistoDatable;
import com.melsato.analysis.plot.HistoLegend;
import com.melsato.analysis.plot.HorizCategoryAxis;
import com.melsato.analysis.project.FileUtils;
import com.melsato.analysis.sampleVariants.DelayedCursor;
import com.melsato.collections.registry.FileFilterPlugin;
import com.melsato.collections.registry.FileFilterPluginRegistry;
import com.melsato.observer.EventHub;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.SwingWorker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlobalAlignTab extends TitledPanel {
	private static final Log LOG = LogFactory.getLog(GlobalAlignTab.class);

	/**
	 * Static, so it is shared by every tab and replaceable through setOomNotifier. The background
	 * loader hands it any Throwable it catches, including OutOfMemoryError.
	 */
	private static OutOfMemoryNotifier oomNotifier = new OutOfMemoryNotifierImpl();

	private static final Resources RESOURCES = ResourceFactory
			.get(GlobalAlignTab.class);
	/**
	 * Icon keys passed to Utilities.createButton for the table toolbox buttons.
	 */
	private static final String FILTER_MENU_BUTTON_ICON = "filtermenubutton";
	private static String TO_VARIANT_BUTTON_ICON = "tovariantbutton";
	private static String DO_ASSEMBLY_ICON = "doAssembly";
	private static String DO_REMOVAL_VARIANT_ICON = "doRemoveVariant";

	/**
	 * Index i of the label, tooltip and value arrays for frequency describes the same option, so
	 * the three arrays must keep the same length and order.
	 */
	private static final String[] SHOW_WHICH_FREQUENCY_LABELS = {
		RESOURCES.getString("GALIGN_SHOW_GLOBAL_FREQUENCY"),
		RESOURCES.getString("GALIGN_SHOW_RELATIVE_FREQUENCY"), };

	private static final String[] SHOW_WHICH_FREQUENCY_TOOLTIPS = {
		RESOURCES.getString("GALIGN_SHOW_GLOBAL_FREQUENCY_TOOLTIP"),
		RESOURCES.getString("GALIGN_SHOW_RELATIVE_FREQUENCY_TOOLTIP"), };
	/**
	 * makeOptions compares these codes with getShowWhichFrequency to preselect a radio button. A
	 * click passes the code at the same index to setShowWhichFrequency.
	 */
	private static final int[] SHOW_WHICH_FREQUENCY_VALUES = { AlignTableModel.USE_GLOBAL_FREQUENCY, AlignTableModel.USE_RELATIVE_FREQUENCY };
	private static final String[] SHOW_WHiCH_ORIENTATION_TYPE_LABELS = {
		RESOURCES.getString("GALIGN_SHOW_EITHER_ORIENTATION"),
		RESOURCES.getString("GALIGN_SHOW_FORWARD_ORIENTATION"),
		RESOURCES.getString("GALIGN_SHOW_REVERSE_ORIENTATION") };

	private static final String[] SHOW_WHiCH_ORIENTATION_TYPE_TOOLTIPS = {
		RESOURCES.getString("GALIGN_SHOW_EITHER_ORIENTATION_TOOLTIP"),
		RESOURCES.getString("GALIGN_SHOW_FORWARD_ORIENTATION_TOOLTIP"),
		RESOURCES.getString("GALIGN_SHOW_REVERSE_ORIENTATION_TOOLTIP") };

	// must be consistent with SHOW_WHiCH_ORIENTATION_TYPE_LABELS which users see.
	private static final int[] SHOW_WHiCH_ORIENTATION_TYPE_VALUES = { AlignTableModel.USE_EITHER_ORIENTATION,
		AlignTableModel.USE_FORWARD_ORIENTATION, AlignTableModel.USE_REVERSE_ORIENTATION };

	/**
	 * Labels for the alignment-type radios, parallel to SHOW_WHICH_ALIGNMENT_TYPE_TOOTIPS and
	 * SHOW_WHICH_ALIGNMENT_TYPE_VALUES.
	 */
	private static final String[] SHOW_WHICH_ALIGNMENT_TYPE_LABELS = {
		RESOURCES.getString("GALIGN_SHOW_CONSENSUSREAD_ALIGNMENT"),
		RESOURCES.getString("GALIGN_SHOW_INDIVIDUALREAD_ALIGNMENT"), };

	private static final String[] SHOW_WHICH_ALIGNMENT_TYPE_TOOTIPS = {
		RESOURCES.getString("GALIGN_SHOW_CONSENSUSREAD_ALIGNMENT_TOOLTIP"),
		RESOURCES.getString("GALIGN_SHOW_INDIVIDUALREAD_ALIGNMENT_TOOLTIP"), };
	/**
	 * These strings become showAlignmentType and are passed to getAlignmentFileOfType.
	 * "consensusId" also selects the "con_" file-name prefix and the Consensus read type on
	 * export; any other value gives "ind_" and Individual.
	 */
	private static final String[] SHOW_WHICH_ALIGNMENT_TYPE_VALUES = { "consensusId", "id", };

	/**
	 * Finds the tab registered under the localized TAB_GLOBALIGN title and casts it. The cast
	 * throws ClassCastException if that content pane is not a GlobalAlignTab.
	 */
	public static JSplitPane getCurrentSplitPane() {
		return ((GlobalAlignTab) AllGlobal.tabManager
				.getContentPane(RESOURCES.getString("TAB_GLOBALIGN")))
				.getSplitPane();
	}

	/**
	 * Checks only the consensus-to-reference file, whatever alignment type the tab is set to show.
	 */
	public static boolean hasData() {
		return AmpGlobal.getCurrentProject()
				.getConsensusToReferenceAlignmentFile() != null;
	}

	protected static TableLayoutConstraint tlc(int row, int col, int span) {
		return new TableLayoutConstraint(row, col, span);
	}

	/**
	 * Builds no panels. Only rawColOfInterest is set, so getRawColOfInterest does not return null
	 * before a subclass calls init.
	 */
	protected GlobalAlignTab() {
		super(false, MarginPanel.NO_INSETS);
		rawColOfInterest = new NoneImpl<Integer>();
	}

	/**
	 * Builds the tab synchronously on the calling thread from the whole-reference alignment of the
	 * current alignment type, fetched with no sample and no reference. The project needs at least
	 * one sample: with none, indexing element 0 of the empty array throws.
	 */
	public GlobalAlignTab(String title) {
		super(false, MarginPanel.NO_INSETS);
		AmpliconProject currentProject = AmpGlobal.getCurrentProject();
		File alignFile = currentProject.getAlignmentFileOfType(getShowAlignmentType(), (Sample) null, (ReferenceSequence) null);
		AlignGroup localAlignGroup = new AlignGroup(currentProject, alignFile, getShowAlignmentType());
		localAlignGroup.setGlobal(true);
		setReferenceSequence(localAlignGroup.getReferenceSequence());
		setAmplicons(new HashSet<Amplicon>());
		// Filled from a new HashSet, so later changes to this tab's amplicon set do not touch the
		// reference sequence's own collection.
		getAmplicons().addAll(getReferenceSequence().getAmplicons());
		setSample(currentProject.getSamples().toArray(new Sample[0])[0]);

		setBaseTitle(title);
		rawColOfInterest = new NoneImpl<Integer>();
		// Calls the four-argument init with -1 and -1, which leaves no column of interest.
		init(title + " - " + getReferenceSequence().getName(), localAlignGroup);

		// notify
		EventHub<AmpliconProject> eventHub = currentProject.getEventHub();
		// A change whose old value is null and new value is this tab. It has the same shape as the
		// success path in fillInGlobalAlignTab's finished().
		eventHub.fireChange(eventHub.createChange(
				TabDataProperty.ProjectTab, 
			    TabDataProperty.GlobalAlignTab, null, this));
	}

	/**
	 * The null check and reset make a second call do nothing.
	 */
	public void release() {
		if (panelDisabler != null) {
			panelDisabler.release();
			panelDisabler = null;
		}
	}

	public String getBaseTitle() {
		return baseTitle;
	}

	public void setBaseTitle(String baseTitle) {
		this.baseTitle = baseTitle;
	}

	protected void init(String title, AlignGroup gAlign) {
		init(title, gAlign, -1, -1);
	}

	/**
	 * setAlignGroup must come first because makeMainDataView and addSampleAmpliconBrowserControl
	 * read getAlignGroup. makeMainDataView must precede makeTracker, makeTools and makeLegend,
	 * since they use the table, histogram and scroller it creates.
	 */
	protected void init(String title, AlignGroup gAlign, int rawCol, int refPosn) {
		setAlignGroup(gAlign);

		content = new JPanel(new SplitPaneBigLayout()) {
			// Returning false tells Swing that children of this panel may overlap, so it does not
			// take the shortcut of painting each child on its own.
			public boolean isOptimizedDrawingEnabled() {
				return false;
			}
		};
		content.setBorder(BorderFactory.createEmptyBorder());
		content.setName("style:RocheWorkingArea");
		setContent(content);

		setTitle(title);
		makeMainDataView();
		makeOptions();
		makeTracker();
		makeTools();
		makeLegend();

		// A positive reference position wins over rawCol. For example init(t, g, 5, 120) stores
		// the column for reference position 120 and ignores 5.
		if (refPosn > 0) {
			rawCol = gAlign.getColForReferencePosition(refPosn);
		}

		// Only positive columns count. Both 0 and -1 store None, so raw column 0 can never be the
		// column of interest.
		if (rawCol > 0) {
			synchronized (this) {
				this.rawColOfInterest = new SomeImpl<Integer>(rawCol);
			}
		} else {
			synchronized (this) {
				this.rawColOfInterest = new NoneImpl<Integer>();
			}
		}

		// Set last. setNewData reads this flag to choose reinit instead of init for every later
		// load.
		setGUIInitialized(true);
	}

	private void makeMainDataView() {
		// Goes through the overridable createTableModel, so subclasses can supply their own model.
		AlignTableModel tableModel = createTableModel(getAlignGroup());
		// table
		table = new AlignTable(this, tableModel);
		tableModel.setFrequencyCode(getShowWhichFrequency());

		// Keeps the top of the split filled until setGAlignChart replaces the left (top, in a
		// vertical split) component with the histogram.
		JLabel placeHolder = new JLabel( "Holder for Global Graph");

		setScroller(new SGScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS));
		tableController = new CanDisableJComponent(getScroller());
		tableController.enable();

		ConsequenceSplitPane split = new ConsequenceSplitPane(JSplitPane.VERTICAL_SPLIT,
				placeHolder, tableController);
		setSplitPane(split);

		split.setOpaque(false);
		split.setOneTouchExpandable(true);
		// Gives 20% of any extra height to the plot and 80% to the table. A 100-pixel grow adds 20
		// px to the plot and 80 px to the table.
		split.setResizeWeight(0.2);
		split.setDividerSize(11);

		// Must follow setSplitPane, because setGAlignChart calls getSplitPane().setLeftComponent.
		setGAlignChart(new AlignHistogram(this, tableModel));
		// Histogram numbers are shown with at most two fraction digits.
		histogram.getDecimalFormat().setMaximumFractionDigits(2);

		content.add(split, "SPLITPANE");
		JScrollBar bar = getScroller().getHorizontalScrollBar();
		// Refreshes the plot range on every scrollbar adjustment, both while dragging and when the
		// drag ends, so the histogram follows the table's horizontal scrolling.
		AdjustmentListener al = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent ae) {
				if (!ae.getValueIsAdjusting()) {
					histogram.refreshPlotRange();
				} else {
					histogram.refreshPlotRange();
				}
			}
		};
		bar.addAdjustmentListener(al);
	}


	protected AlignTableModel createTableModel(AlignGroup aGroup) {
		return new AlignTableModel(aGroup);
	}

	/**
	 * Installs the chart as the top of the split, wrapped in a CanDisableJComponent, and registers
	 * the table toolbox against the scroller. It then styles the axes, grid and bar width. The
	 * split pane must exist before this call.
	 */
	public void setGAlignChart(AlignHistogram gac) {
		gac.setBackground(Color.white);
		histogram = gac;

		histogramController = new CanDisableJComponent(histogram);
		histogramController.enable();

		getSplitPane().setLeftComponent(histogramController);

		SplitPaneBigLayout splay = (SplitPaneBigLayout) content.getLayout();
		splay.addToolbox(1, tableButtons, getScroller());

		gac.setBorder(AllGlobal.DARK_BORDER);
		
		gac.setAxisLabels(RESOURCES.getString("GALIGN_XAXIS"),
				RESOURCES.getString("GALIGN_YAXIS_LEFT"), false);

		gac.getOverlayPlot().setRightAxisLabel(RESOURCES.getString("GALIGN_YAXIS_RIGHT"));
		gac.setMinBarWidth(2, false);
		gac.setGridLines(true, false);
		HorizCategoryAxis hca = gac.getHorizAxis();
		hca.setAllOrNothingLabels(true);
		hca.setMinLabelSpacing(1);
		hca.setTickFont(AllGlobal.SMALLEST_FONT);
	}

	/**
	 * row is passed through each add* helper, which returns the next free row. A spacer or
	 * separator is added only when a helper actually advanced it. For example, in a legacy project
	 * the browse control adds nothing, returns 0, and no blank label follows.
	 */
	private void makeOptions() {
		int row=0;
		options = TabElements.makeOptions(content, "OPTIONS");
		TableLayout tl = (TableLayout) options.getLayout();
		tl.setCenter(false,false);
		
		int newRow = addSampleAmpliconBrowserControl(options ,row);
		if(row != newRow) {
			row=newRow;
			options.add(new JLabel(" "), tlc(row++,0));
		}
		newRow = addAlignmentTypeControl(options,row);
		
		if(row != newRow) {
			row=newRow;
			JLabel separator = new JLabel();
			FontMetrics fm = getFontMetrics(this.getFont());
			// The separator line is two thirds the pixel width of the frequency heading. A 150-px
			// heading gives a 100-px line, one text line high.
			int width = (int) ((2./3.)*SwingUtilities.computeStringWidth(fm, RESOURCES.getString("GALIGN_SHOW_WHICH_FREQUENCY")));
			int height = fm.getHeight();
		
			BufferedImage separatorImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) separatorImage.getGraphics();
			g2d.setColor(options.getForeground());
			g2d.setStroke(new BasicStroke(1.0f));
			// Drawn across the vertical middle of the image in the panel's foreground color.
			g2d.drawLine(0, height/2, width, height/2);
			
			ImageIcon separatorIcon = new ImageIcon(separatorImage);
			separator.setText(null);
			separator.setHorizontalAlignment(SwingConstants.CENTER);
			separator.setIcon(separatorIcon);
			separator.setToolTipText(RESOURCES.getString("GALIGN_LOAD_VS_OPERATE_SEPARATOR_TOOLTIP"));
			options.add(separator,tlc(row++,0));
		}
		
		
		JLabel label = new JLabel(RESOURCES
				.getString("GALIGN_SHOW_WHICH_FREQUENCY"),
				SwingConstants.LEFT);

		options.add(label, tlc(row++, 0));
		label.setToolTipText(RESOURCES
				.getString("GALIGN_SHOW_WHICH_FREQUENCY_TOOLTIP"));

		// The ButtonGroup keeps exactly one frequency radio selected. The one whose code equals
		// the current frequency starts selected.
		ButtonGroup whichFrequencyRadioGroup = new ButtonGroup();
		JRadioButton[] whichFrequencyRadios = new JRadioButton[GlobalAlignTab.SHOW_WHICH_FREQUENCY_LABELS.length];
		for (int i = 0; i < whichFrequencyRadios.length; i++) {
			whichFrequencyRadios[i] = new JRadioButton(
					GlobalAlignTab.SHOW_WHICH_FREQUENCY_LABELS[i]);
			whichFrequencyRadios[i]
					.setToolTipText(SHOW_WHICH_FREQUENCY_TOOLTIPS[i]);
			whichFrequencyRadioGroup.add(whichFrequencyRadios[i]);
			if (GlobalAlignTab.SHOW_WHICH_FREQUENCY_VALUES[i] == getShowWhichFrequency()) {
				whichFrequencyRadios[i].setSelected(true);
			} else {
				whichFrequencyRadios[i].setSelected(false);
			}

			// Copied into a final local so the anonymous listener can use the loop index.
			final int finali = i;
			ActionListener cl = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// Reacts only when the clicked radio is now selected. setShowWhichFrequency
					// also ignores a repeat of the current value.
					boolean b = ((JRadioButton) ae.getSource()).isSelected();
					if (b) {
						setShowWhichFrequency(GlobalAlignTab.SHOW_WHICH_FREQUENCY_VALUES[finali]);
					}
				}
			};

			whichFrequencyRadios[i].addActionListener(cl);
			options.add(whichFrequencyRadios[i], tlc(row++, 0));
		}

		
		options.add(new JLabel(" "),
				GlobalAlignTab.tlc(row++, 0));
		// Kept in a field so setShowWhichOrientation can update the radios when the orientation is
		// changed from code.
		this.readOrientationChooser = new ReadOrientationChooser(getShowWhichOrientation());
		row = this.readOrientationChooser.addToJPanel(options, row);

		options.setVisible(true);
	}
	

	protected int addSampleAmpliconBrowserControl(JPanel options, int row) {
		// Legacy projects get no browse control. Returning row unchanged also stops makeOptions
		// from adding the blank spacer after it.
		if(AmpGlobal.getCurrentProject().isLegacyProject()) return row;
		AlignGroup localAlignGroup = getAlignGroup();
		// Seeded with the amplicons the loaded group actually found. reinit later calls
		// refreshContents with each new group's set.
		this.sampleRefAmpChooser = new BrowseBySample(this, this.getSample(), this.getReferenceSequence(), localAlignGroup.getAmpliconsFound());

		JLabel label = new JLabel(RESOURCES
				.getString("GALIGN_SHOW_WHICH_ALIGNDATA"),
				SwingConstants.LEFT);
		label.setToolTipText(RESOURCES
				.getString("GALIGN_SHOW_WHICH_ALIGNDATA_TOOLTIP"));
		options.add(label, tlc(row++, 0));
		options.add(this.sampleRefAmpChooser.getGUI(), tlc(row++,0));
		return row;
	}
	
	protected int addAlignmentTypeControl(JPanel options, int row) {
		// Always adds a heading and one radio per type, so row always advances and makeOptions
		// always draws the line separator after it.
		return new AlignmentTypeChooser(this.getShowAlignmentType()).addToJPanel(options, row);
		
	}
	
	
	/**
	 * Needs init to have run, since it reaches the table's model and the histogram. Rebinding the
	 * histogram to the same model and then calling calcSize makes the plot recompute with the new
	 * frequency code.
	 */
	public void setShowWhichFrequency(int showWhichFrequency) {
		if (showWhichFrequency != this.showWhichFrequency) {
			this.showWhichFrequency = showWhichFrequency;
			getAlignTableModel().setFrequencyCode(showWhichFrequency);
			histogram.setAlignTableModel(getAlignTableModel());
			histogram.calcSize();
			histogram.repaint();
		}
	}


	protected static TableLayoutConstraint tlc(int row, int col) {
		return new TableLayoutConstraint(row, col);
	}

	private void makeTracker() {
		// The tracker sits in the histogram's north-west corner. It listens to mouse events on
		// both the table body and its header.
		tracker = TabElements.makeTracker(histogram,
				SwingConstants.NORTH_WEST, content, "TRACKER");
		tracker.addListeners(table);
		tracker.addListeners(table.getMouseHeader());
	}

	/**
	 * Builds two toolboxes: index 0 is attached to the histogram and index 1 to the table
	 * scroller. The last string argument of each createButton call matches a method of the target
	 * object (for example "zoomToLabels" or "doAssembly" on this tab), so renaming such a method
	 * means changing these strings too.
	 */
	private void makeTools() {
		plotButtons = new JPanel();
		plotButtons.setName("style:RocheWorkingArea");
		plotButtons.setVisible(true);
		ToolboxLayout tlay = new ToolboxLayout(plotButtons, 1);
		plotButtons.setLayout(tlay);

		SplitPaneBigLayout glay = (SplitPaneBigLayout) content.getLayout();
		content.add(plotButtons);
		glay.addToolbox(0, plotButtons, histogram);

		// zoom buttons on the plotButtons
		plotButtons.add(Utilities.createButton(
				RESOURCES.getString("FIT_BUTTON_TOOLTIP"),
				"fit", histogram, "fit"));
		plotButtons.add(Utilities.createButton(
				RESOURCES.getString("ZOOM_IN_BUTTON_TOOLTIP"),
				"zoomin", histogram, "zoomInY"));
		plotButtons.add(Utilities.createButton(
				RESOURCES.getString("ZOOM_OUT_BUTTON_TOOLTIP"),
				"zoomout", histogram, "zoomOutY"));
		plotButtons.add(Utilities.createButton(
				RESOURCES.getString("ZOOM_LABELS_TOOLTIP"),
				"zoomlabels", this, "zoomToLabels"));
		JLabel separator = new JLabel(" ");

		plotButtons.add(separator);
		plotButtons.add(Utilities.createButton(
				RESOURCES.getString("PNG_PLOT_TOOLTIP"),
				"pngsnapshot", this, "pngOutput"));
		plotButtons.add(Utilities.createButton(
				RESOURCES.getString("TSV_PLOT_TOOLTIP"),
				"tsv", this, "tsvOutput"));

		// tools for table
		tableButtons = new JPanel();
		tableButtons.setName("style:RocheWorkingArea");
		tableButtons.setVisible(true);
		tableButtons.setLayout(new ToolboxLayout(tableButtons, 1));
		content.add(tableButtons);
		glay.addToolbox(1, tableButtons, getScroller());
		AbstractButton button = Utilities.createButton(
				RESOURCES.getString("GALIGN_REMOVE_FILTER_TOOLTIP"),
				FILTER_MENU_BUTTON_ICON, this,
				"popupAllFilterMenu");
		tableButtons.add(button);

		button = Utilities.createButton(
				RESOURCES.getString("GALIGN_TO_VARIANT_TOOLTIP"),
				TO_VARIANT_BUTTON_ICON, this,
				"popupVariantDeclareMenu");
		tableButtons.add(button);

		separator = new JLabel(" ");
		tableButtons.add(separator);

		button = Utilities
				.createButton(RESOURCES.getString("GALIGN_DO_ASSEMBLY"), DO_ASSEMBLY_ICON, this, "doAssembly");
		tableButtons.add(button);

		button = Utilities.createButton(RESOURCES.getString("GALIGN_REMOVE_AND_RESET"), DO_REMOVAL_VARIANT_ICON,
				this, "doVariantRemove");
		tableButtons.add(button);
		
		separator = new JLabel(" ");
		tableButtons.add(separator);

		tableButtons.add(Utilities.createButton(
				RESOURCES.getString("PNG_TABLE_TOOLTIP"),
				"pngsnapshot", this, "pngOutputTable"));
		// The two arrays choose the plainTextOutputTable(FileFilterPlugin) overload and pass a
		// FastaWriter as its default output type.
		tableButtons.add(Utilities.createButton(
				RESOURCES.getString("TEXT_TABLE_TOOLTIP_SAVE_ALIGNMENT_AS"),
				"tsv", this, "plainTextOutputTable", 
				new Class<?>[] {FileFilterPlugin.class}, new Object[] { new FastaWriter()}));

	}
	


	private void makeLegend() {
		legend = histogram.makeLegend();
		// Fixes the legend width at 5.
		legend.setFixedWidth(5);
		content.add(legend, "LEGEND");
	}

	public GlobalAlignTab(String title, Sample sample,
			Set<Amplicon> amplicons) {
		this(title, sample, amplicons, -1);
	}

	/**
	 * Loading is asynchronous. Until the worker finishes, no panels exist, isGUIInitialized is
	 * false and rawColOfInterest is still null.
	 */
	public GlobalAlignTab(String title, Sample sample,
			Set<Amplicon> amplicons, int refPosn) {
		super(false, MarginPanel.NO_INSETS);
		this.setBaseTitle(title);
		fillInGlobalAlignTab(sample, amplicons, false, -1, refPosn);
	}

	/**
	 * Queues the work with invokeLater, then starts a SwingWorker whose construct() loads the data
	 * and whose finished() reports the result, fires a tab change event and scrolls to the column
	 * of interest. isRefill selects reinit over init once the GUI exists.
	 */
	private void fillInGlobalAlignTab(final Sample sample,
			final Set<Amplicon> amplicons, final boolean isRefill, final int rawCol, final int refPosn) {

		final GlobalAlignTab thisTab = this;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					SwingWorker worker = new SwingWorker() {
						public Object construct() {
							boolean error=false;
							try {
								// Runs on the SwingWorker's background thread, so the alignment is
								// built off the event thread while init or reinit runs on the
								// event thread; any Throwable,
								// including OutOfMemoryError, is caught so finished() still runs
								// and can report the failure.
								fillInGlobalAlignTabInner(sample, amplicons, isRefill, rawCol, refPosn);
							} catch (Throwable e) {
								error=true;
								oomNotifier.notifyOnOutOfMemoryError(e,true,true);
								LOG.error("Got error loading alignment "+e);

							}
							return new Boolean(error);
						}

						public void finished() {
							// A null worker value is treated as an error, just like a true one.
							Boolean loadingError = (Boolean) getValue();
							boolean isError = loadingError == null
									|| loadingError.booleanValue();

							AmpliconProject currentProject = AmpGlobal.getCurrentProject();

							// notify
							EventHub<AmpliconProject> eventHub = currentProject.getEventHub();
							if(isError) {
								JOptionPane.showMessageDialog(
										AllGlobal.mainFrame,
										"Error Loading Alignment",
										RESOURCES.getString("TAB_GLOBALIGN"),
										JOptionPane.ERROR_MESSAGE);
								// On failure the change goes from this tab to null, the reverse of
								// the success event below.
								eventHub.fireChange(eventHub.createChange(
										TabDataProperty.ProjectTab, 
									    TabDataProperty.GlobalAlignTab, thisTab, null));

							} else {
								eventHub.fireChange(eventHub.createChange(
										TabDataProperty.ProjectTab, 
									    TabDataProperty.GlobalAlignTab, null, thisTab));

							}
							// Runs on failure as well as success. invokeLater puts the scroll
							// behind the events already queued.
							scrollToRawColOfInterestLater();
							
						}

					};

					worker.start();
				} catch (Exception e) {
					// Only failures to create or start the worker land here; they are logged and
					// nothing is reported to the user.
					LOG.error("Problem with SwingWorker filling in alignment",e);
				}
			}
		});
	}

	/**
	 * Builds the tab on the event thread from a loading thread and waits for it. An Error or
	 * RuntimeException from the build is thrown here as it was thrown there.
	 */
	protected static void runOnEventThread(final Runnable build) {
		try {
			// Must not be called from the event thread, where invokeAndWait itself throws an
			// Error.
			SwingUtilities.invokeAndWait(build);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping, so code further up the loading thread
			// can still see the interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// Unwrapping lets an OutOfMemoryError thrown by init reach construct()'s catch as
			// itself, so oomNotifier sees the real error.
			Throwable cause = e.getCause();
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Runs on the worker thread. It resolves the reference, loads the AlignGroup, updates the
	 * tab's fields and builds the title, then blocks while init or reinit runs on the event
	 * thread.
	 */
	private void fillInGlobalAlignTabInner(Sample sample,
			Set<Amplicon> amplicons, final boolean isRefill, final int rawCol, final int refPos) {
			ReferenceSequence refSeq = null;
		for(Amplicon amp : amplicons) {
			// The first non-null reference wins. Amplicons with a null reference are skipped in
			// the comparison. A different reference is only logged, so with amplicons on two
			// references the AlignGroup is built for whichever the set's iteration order gives
			// first.
			if(refSeq == null) {
				refSeq = amp.getReferenceSeq();
			} else {
				ReferenceSequence thisAmpRefSeq = amp.getReferenceSeq();
				if(thisAmpRefSeq != null && thisAmpRefSeq!=refSeq) {
					GlobalAlignTab.LOG.error("Received request get alignment with amplicons not on the same reference sequence");
				}
			}
		
		}
	
		// Read once, so the chosen file and the AlignGroup use the same type even if the setting
		// changes during the load.
		String alignmentType = this.getShowAlignmentType();
		AmpliconProject currentProject = AmpGlobal.getCurrentProject();
		File alignFile = currentProject.getAlignmentFileOfType(alignmentType, sample, refSeq);
		final AlignGroup localAlignGroup = new AlignGroup(currentProject, alignFile, alignmentType, amplicons);
		localAlignGroup.setGlobal(true);
	
		// Written on the worker thread before init or reinit reads them on the event thread
		// through invokeAndWait.
		this.setAmplicons(new HashSet<Amplicon>());
		this.getAmplicons().addAll(amplicons);
		this.setReferenceSequence(refSeq);
		this.setSample(sample);
	
		Set<Amplicon> ampliconsFound = localAlignGroup.getAmpliconsFound();
		String ampliconTitle;
		// Title cases, for sample S1: one amplicon found gives "S1 x AmpA"; three found gives "S1
		// x 3 Amplicons of chr1"; none found gives "S1 --- Amplicons Not Found", with the plural
		// taken from the number requested.
		if (ampliconsFound.size() == 1) {
			Amplicon[] amps = ampliconsFound
					.toArray(new Amplicon[0]);				
			ampliconTitle = sample.getName() + " x " + amps[0].getName();
		} else if (ampliconsFound.size() > 1) {
			ampliconTitle = sample.getName() + " x "
					+ ampliconsFound.size() + " Amplicons of "
					+ refSeq.getName();

		} else {
			ampliconTitle = sample.getName()
					+ " --- Amplicon"
					+ (amplicons.size() > 1 ? "s" : "") + " Not Found";
		}
	
		final String fullTitle = getBaseTitle() + " - " + ampliconTitle;
		// Waits for the build, so construct() returns only after init or reinit finishes, and
		// anything they throw reaches construct()'s catch.
		runOnEventThread(new Runnable() {
			public void run() {
				if (isRefill) {
					reinit(fullTitle, localAlignGroup, rawCol, refPos);
				} else {
					init(fullTitle, localAlignGroup, rawCol, refPos);
				}
			}
		});
		
	
	}

	protected AlignGroup getAlignGroup() {
		return alignGroup;
	}

	private void setAlignGroup(AlignGroup alignGroup) {
		this.alignGroup = alignGroup;
	}

	public Set<Amplicon> getAmplicons() {
		return amplicons;
	}

	public void setAmplicons(Set<Amplicon> amplicons) {
		this.amplicons = amplicons;
	}

	public AlignHistogram getHistogram() {
		return histogram;
	}

	public final CanDisableJComponent getPanelDisabler() {
		return panelDisabler;
	}

	public void setPanelDisabler(CanDisableJComponent panelDisabler) {
		this.panelDisabler = panelDisabler;
	}

	public ReferenceSequence getReferenceSequence() {
		return referenceSequence;
	}

	public void setReferenceSequence(ReferenceSequence referenceSequence) {
		this.referenceSequence = referenceSequence;
	}

	public Sample getSample() {
		return sample;
	}

	public void setSample(Sample sample) {
		this.sample = sample;
	}

	public int getShowWhichFrequency() {
		return showWhichFrequency;
	}
	
	public final int getShowWhichOrientation() {
		return showWhichOrientation;
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}

	public void setSplitPane(ConsequenceSplitPane splitPane) {
		this.splitPane = splitPane;
	}

	public AlignTable getTable() {
		return table;
	}

	public MouseTracker getTracker() {
		return tracker;
	}

	/**
	 * Passes the column to the adapter as well as to the filter call. The adapter's run() drives
	 * compute() on the current table model.
	 */
	public void doAddFilter(final int rawColumn, final String filterString) {
		(new ComputeOnAlignTableAdapter(this, rawColumn) {

			public void compute(AlignTableModel atm) throws InterruptedException {
				atm.addFilter(rawColumn, filterString, true, true);
			}
			
		}).run();
	}

	public void doAssembly() {
		(new ComputeOnAlignTableAdapter(this) {

			public void compute(AlignTableModel atm) throws InterruptedException {
				atm.doAssembly(true);
			}
			
		}).run();
	}

	public void doRemoveAllFilters() {
		(new ComputeOnAlignTableAdapter(this) {

			public void compute(AlignTableModel atm) throws InterruptedException {
				atm.removeAllFilters(true);
			}
		}).run();
	}

	public void doVariantRemove() {
		(new ComputeOnAlignTableAdapter(this) {

			public void compute(AlignTableModel atm) throws InterruptedException {
				atm.doVariantRemove(true);
			}
		}).run();
	}

	public int getCurrentColumn() {
		return table.getCurrentColumn();
	}

	public AlignHistogram getGAlignChart() {
		return histogram;
	}

	/**
	 * With exactly one selected column, returns its raw column. Otherwise it takes the middle of
	 * the visible range and converts it to raw. For example, a visible range of [40, 60] gives the
	 * raw column of visible column 50.
	 */
	public int getTablePosition() {
		int[] visRange;

		AlignTable table = getTable();
		int ans;
		if (table.getSelectedColumnCount() != 1) {
			visRange = getTableVisRange();
			ans = (visRange[visRange.length - 1] + visRange[0]) / 2;
			ans = getAlignTableModel().getRawColumn(ans);
		} else {
			ans = table.getCurrentRawColumn();
		}

		return ans;

	}

	/**
	 * Converts the viewport's pixel span into column indexes, assuming every column has the same
	 * width plus spacing. With width 10, spacing 1, x 225 and viewport width 330: ceil(225/11) =
	 * 21 and floor(555/11) = 50, so a partly hidden first column is left out.
	 */
	public int[] getTableVisRange() {
		JViewport vp = getScroller().getViewport();
		Dimension d = vp.getExtentSize();
		int[] range = new int[2];
		Point posn = vp.getViewPosition();
		int vp0 = posn.x;
		int colWidth = table.getColumnWidth()
				+ table.getIntercellSpacing().width;

		range[0] = (int) Math.ceil(((double) vp0) / colWidth);
		range[1] = (int) Math.floor(((double) (vp0 + d.width)) / colWidth);

		return range;

	}

	private String getGlobalAlignFileDescription() {
		
		// For example "con_S1_vs_chr1". The sample may be null ("NoSample"), but the reference
		// sequence must not be.
		String readTypeStr = "consensusId".equals(this.getShowAlignmentType()) ? "con_":"ind_";
		return  readTypeStr + (this.getSample() == null ? "NoSample" : this.getSample().getName())+"_vs_"+getReferenceSequence().getName();
	}
	
	public void plainTextOutputTable(FileFilterPlugin outputType) {
		plainTextOutputTable(outputType,"galign_"+getGlobalAlignFileDescription());
	}
	/**
	 * The suggested name is cleaned of characters illegal on the host OS. The DataExportAdapter
	 * does the writing once the user picks a file and format.
	 */
	public void plainTextOutputTable(FileFilterPlugin outputType, String defaultName) {
		
		StringBuilder annotation = new StringBuilder();
        annotation.append(getTitle());
        annotation.append(" - ");
        annotation.append(RESOURCES.getString("TSV_CAVEAT"));
        annotation.append(' ');
        annotation.append(table.makeFilterLabelList());
        
        String dialogTitle = "Save Alignments As";

       
		FileFilterPluginRegistry pluginRegistry = WriterPluginRegistry.getSingleton();

		
		SaveDialog sd = new SaveDialog(this,
				pluginRegistry, dialogTitle,
				getHostOSFilterResult(defaultName),
				new DataExportAdapter(this,outputType, getAlignTableModel()));
		sd.showDialog();

	}
	
	protected String getHostOSFilterResult(String filename) {
		// catch illegal symbols for this OS
		FileUtils.SymbolSet filenameSymbolSet = new FileUtils.SymbolSet();
		return FileUtils.getFilteredFileName(filenameSymbolSet,
				ArgValidators.FileFilter.getFilterMatchingHostOS(), filename);
	}
	
	
	
	/**
	 * Connects SaveDialog to ReportAlignMediator. The output plugin is chosen in the constructor,
	 * by setSelectedOutputFormat, or by write(), which replaces it with the plugin in the
	 * parameters. The sample, reference, amplicons and alignment type are read from the enclosing
	 * tab when writing, not when this object is created.
	 */
	public class DataExportAdapter implements WriteTSVable, Writable {
		private FileFilterPlugin selectedFileFilterPlugin;
		private AlignTableModel model;
		private JPanel parentPanelForBusyCusor;
		
		
		
		public DataExportAdapter(JPanel parentPanelForBusyCusor, FileFilterPlugin outputType, AlignTableModel model) {
			this.parentPanelForBusyCusor = parentPanelForBusyCusor;
			this.selectedFileFilterPlugin = outputType;
			this.model = model;
		}



		public void writeTSV(PrintWriter output) throws IOException {
			// With no plugin chosen, nothing is written: the problem is logged and an exception is
			// thrown.
			if (null == this.selectedFileFilterPlugin) {
				String msg = "No file type set";
				LOG.error(msg);
				throw new RuntimeException(msg);
			}
			
			DelayedCursor busyCursor = new DelayedCursor(this.parentPanelForBusyCusor);
			try {
				// The busy cursor is stopped in the finally block even when the plugin throws.
				busyCursor.start(); 
				AmpliconProject currentProject = AmpGlobal.getCurrentProject();
				// Streams the model's viewable alignment iterator through the chosen plugin,
				// starting at the reference's start position, always in the Tsv table format with
				// no directory creation. The read type follows the same "consensusId" rule as the
				// file prefix.
				ReportAlignMediator.delegateToPlugin(currentProject, this.selectedFileFilterPlugin, model.getViewableAlignmentIterator(), output, getSample(), getReferenceSequence(),
						("consensusId".equals(getShowAlignmentType()) ? ArgValidators.ReadType.Consensus
								.toStringPatternsRemoved() : ArgValidators.ReadType.Individual
								.toStringPatternsRemoved()), getReferenceSequence().getStartPos(), -1,
						10, 60,
						ArgValidators.MakeDirectory.None, ArgValidators.FileFilter.All,
						ArgValidators.TableOutputFormat.Tsv, getAmplicons());
			} finally {
				busyCursor.stop();
			}
			
		}



		public void setSelectedOutputFormat(FileFilterPlugin selectedFileFilterPlugin) {
			// A null plugin is ignored, so the previous choice is kept.
			if(null != selectedFileFilterPlugin) {
				this.selectedFileFilterPlugin = selectedFileFilterPlugin;
			}
			
		}



		public void write(InjectableParameters ip) throws IOException {
			LOG.info("write-ip");
			// Overwrites the plugin without a null check. A null from the parameters makes
			// writeTSV throw.
			this.selectedFileFilterPlugin = ip.getPluginType();
			writeTSV(ip.getPrintWriter());
		}
	}
	
	public void pngOutput() {
		List<SaveFileFilter> filters = new ArrayList<SaveFileFilter>();
		filters.add(SaveImageDialog.PNG_FILE_FILTER);

		// Reads the last image directory and saves back the one chosen, so the next image dialog,
		// for plot or table, opens there.
		String savePath = TransientConfig.getInstance().getItem("app.save.image.dir");
		String filename = "galign_plot_"+getGlobalAlignFileDescription();
		SaveImageDialog sd = new SaveImageDialog(this.histogram,
				RESOURCES.getString("PNG_PLOT_PROMPT"), getHostOSFilterResult(filename), savePath, filters, histogram);
		savePath = sd.getSavedPath();
		TransientConfig.getInstance().saveItem("app.save.image.dir", savePath);
	
	}
	
	public void pngOutputTable() {
		
		List<SaveFileFilter> filters = new ArrayList<SaveFileFilter>();
		filters.add(SaveImageDialog.PNG_FILE_FILTER);

		String savePath = TransientConfig.getInstance().getItem("app.save.image.dir");
		String filename = "galign_"+getGlobalAlignFileDescription();


		SaveImageDialog sd = new SaveImageDialog(this.getScroller(),
				RESOURCES.getString("PNG_TABLE_PROMPT"), getHostOSFilterResult(filename), savePath, filters, getScroller());
		savePath = sd.getSavedPath();
		TransientConfig.getInstance().saveItem("app.save.image.dir", savePath);

		
	}

	public void popupAllFilterMenu() {
		// Anchors the popup at the top-right corner of the table toolbox, in the coordinates of
		// the toolbox's parent.
		Point popWhere = new Point(tableButtons.getX() + tableButtons.getWidth(),
				tableButtons.getY());
		table.popupAllFilterMenu(popWhere);
	
	}

	public final void popupVariantDeclareMenu() {
		// Declares an ACCEPTED variant whose annotation is the filter label plus the current date
		// and time. Its definition comes from the model's active filters.
		DeclareVariantAction action = new DeclareVariantAction(table, RESOURCES.getString("GALIGN_FILTER_POPUP_VARIANT_TITLE")) {
			public String getVariantAnnotation() {
				return RESOURCES.getString("GALIGN_FILTER_VARIANT") + " " + new Date();
			}

			public final Variant.VariantStatus getVariantStatus() {
				return Variant.VariantStatus.ACCEPTED;
			}
		};

		action.createNewVariantDialog(getAlignGroup().getReferenceSequence(), getAlignTableModel()
				.filtersToVariantActionString());
	}

	
	
	protected void reinit(String title, AlignGroup gAlign) {
		reinit(title, gAlign, null, -1, -1);
	}

	protected void reinit(String title, AlignGroup gAlign, int rawCol) {
		reinit(title, gAlign, null, rawCol, -1);
	}


	protected void reinit(String title, AlignGroup gAlign, int rawCol,  int refPos) {
		reinit(title, gAlign, null, rawCol, refPos);
	}

	/**
	 * The model gets the current orientation and frequency codes before tableModel.reinit, so it
	 * is rebuilt with them. The old group is released only after the model has switched to the new
	 * one, and memory use is then reported.
	 */
	protected void reinit(String title, AlignGroup gAlign, AlignTableModel driverModel, int rawCol, int refPos) {
		setTitle(title);
		AlignGroup oldAlignGroup = getAlignGroup();
		setAlignGroup(gAlign);
		AlignTableModel tableModel = getAlignTableModel();
		tableModel.setReadOrientationCode(getShowWhichOrientation());
		tableModel.setFrequencyCode(getShowWhichFrequency());
		tableModel.reinit(gAlign, driverModel);
		if (oldAlignGroup != null) {
			oldAlignGroup.release();
			MemoryWarningSystem.reportMemoryUsage();
		}
	
		// The browse chooser exists only in non-legacy projects, so it is refreshed only when
		// present.
		if(sampleRefAmpChooser != null) sampleRefAmpChooser.refreshContents(getSample(), getReferenceSequence(), alignGroup.getAmpliconsFound());
		histogram.setAlignTableModel(tableModel); 						
		histogram.calcSize();
		
		// Same column-of-interest rule as init: a positive reference position replaces rawCol, and
		// a non-positive result stores None.
		if(refPos>0) {
			rawCol = gAlign.getColForReferencePosition(refPos);
		}
		
		if(rawCol > 0) {
			synchronized(this) {
				this.rawColOfInterest = new SomeImpl<Integer>(rawCol);
			} 
		} else {
			synchronized(this) {
				this.rawColOfInterest = new NoneImpl<Integer>();
			} 
		}
	
	}

	public AlignTableModel getAlignTableModel() {
		// The table owns the model, so this is unusable until makeMainDataView has built the
		// table.
		return table.getAlignTableModel();
	}
		
	public void reloadWith(Sample sample, Set<Amplicon> amplicons) {
		MainFrameFactory.populateGAlignTab(sample, amplicons);
	}

    /**
     * Centers the plot on a visible column while keeping the current x span. Limits lx=0, ux=100
     * with visCol 250 give halfwidth 50, so lx=200 and ux=300. With zoomY, bars of 30 and 20 sum
     * to 50 and the y range becomes 0 to 55. A total of 1 or less keeps the y range.
     */
    public void scrollPlotTo(int visCol, boolean zoomX, boolean zoomY) {
        Mcr newLims = new Mcr(histogram.getCurLims());
        List<HistoDatable> datas = histogram.getClumps();
        // A visCol outside the clump list throws from List.get.
        HistoDatable data = datas.get(visCol);
        float height = 0f;
        for (int i = 0, numBars = data.getNumBars(); i < numBars; i++) {
            height += data.getBarHeight(i);
        }
        if (zoomY && height > 1f) {
            newLims.ly = 0.0;
            newLims.uy = 1.1 * height;
        }
        double halfwidth = (newLims.ux - newLims.lx) / 2.0;
        newLims.lx = visCol - halfwidth;
        newLims.ux = visCol + halfwidth;
        if (zoomX) {
            histogram.getHorizAxis().toJustVisibleLabels(newLims);
        }
        histogram.newlimsToTrue(newLims);
        histogram.setCurLimitsCopy(newLims);
    }

    public void scrollPlotTo(int visCol) {
        scrollPlotTo(visCol, true, true);
    }

	public void scrollPlotToRaw(int rawCol) {
		scrollPlotToRaw(rawCol, true, true);
	}
	
	public void scrollPlotToRaw(int rawCol, boolean zoomX, boolean zoomY) {
		 scrollPlotTo(getAlignTableModel().getVisibleColumn(rawCol), zoomX, zoomY);
	}

	/**
	 * Selects the column and scrolls so its cell lands in the middle of the viewport. The cell
	 * rectangle is moved into viewport-relative coordinates, which JViewport.scrollRectToVisible
	 * works with, then shifted by half the spare width. With a view 800 wide and a 20-px cell, the
	 * shift is 390. A cell at 1000 becomes 1390, so the view scrolls right until the cell sits at
	 * 390. A cell at 100 is shifted left to -290 instead.
	 */
	public void scrollTableTo(int rawCol) {
		int visCol = getAlignTableModel().getVisibleColumn(rawCol);
        table.selectColumn(visCol);
        // Needs the table's parent to be a JViewport, which holds while the table sits in its
        // scroll pane.
        JViewport viewport = (JViewport) table.getParent();
        Point upperLeftCell = viewport.getViewPosition();
        int currentRow = table.rowAtPoint(upperLeftCell);
        Rectangle ourCellRect = table.getCellRect(currentRow, visCol, true);
        Rectangle viewRect = viewport.getViewRect();
        ourCellRect.setLocation(ourCellRect.x - viewRect.x, ourCellRect.y - viewRect.y);
        int centerX = (viewRect.width - ourCellRect.width) / 2;
        if (ourCellRect.x < centerX) {
            centerX = -centerX;
        }
        ourCellRect.translate(centerX, 0);
        viewport.scrollRectToVisible(ourCellRect);
    }

	/**
	 * Both parts are null-checked, so this can be called before the GUI exists. The old model is
	 * released only after the table has switched to the new one.
	 */
	public void setAlignTableModel(AlignTableModel model) {
		AlignHistogram histo = getHistogram();
		if (histo != null) {
			histo.setAlignTableModel(model);
			histo.calcSize();
		}
	
		AlignTable aTable = getTable();
		if (aTable != null) {
			AlignTableModel oldModel = aTable.getAlignTableModel();
			aTable.setModel(model);
			oldModel.release();
		}
	}

	
	public void setNewData(Sample sample, Amplicon amplicon) {
		 Set<Amplicon> amplicons = new HashSet<Amplicon>();
		 amplicons.add(amplicon);
		 setNewData(sample, amplicons);
	}

	public void setNewData(Sample sample, Set<Amplicon> amplicons) {
		setNewData(sample, amplicons, -1, -1);
	}
	
	
	
	/**
	 * False until init finishes. setNewData uses it to choose a full build or a reinit.
	 */
	private boolean isGUIInitialized;
	
	public void setNewData(Sample sample, Set<Amplicon> amplicons, int rawCol, int refPosn){

		// The first load builds the GUI with init. Each later load reuses it through reinit.
		this.fillInGlobalAlignTab(sample, amplicons, this.isGUIInitialized(), rawCol, refPosn);
	}
	
	public void setShowWhichOrientation(int showWhichOrientation) {
		this.setShowWhichOrientation(showWhichOrientation, true);
	}
	/**
	 * Unlike the frequency setter, this runs even when the value is unchanged. setSelected on the
	 * radios fires no ActionEvent, so updating the chooser does not call back here. Passing
	 * execute=false only records the choice and syncs the radios.
	 */
	public void setShowWhichOrientation(int showWhichOrientation, boolean execute) {
		
		int oldShowWhichOrientation = this.showWhichOrientation;
		this.showWhichOrientation = showWhichOrientation;
		if(readOrientationChooser != null) {
			readOrientationChooser.setReadOrientation(showWhichOrientation);
		}
		
		 
		if(execute) {		
			doSetRequiredOrientation();
		} 
	}

	public void doSetRequiredOrientation() {
		(new ComputeOnAlignTableAdapter(this) {

			public void compute(AlignTableModel atm) throws InterruptedException {
				// Reads the field when compute() runs, so the latest orientation set before that
				// is used.
				atm.doSetRequiredOrientation(showWhichOrientation, true);
			}
		}).run();
	}

	public String toString() {
		return "GAlignTab[]";
	}
	
	public void tsvOutput() {
		String filename = "galign_plot_"+getGlobalAlignFileDescription();
		String filteredResult = getHostOSFilterResult(filename);
		tsvOutput(filteredResult);
		
	}

	/**
	 * Offers the histogram's data through the default text-format registry. The header is written
	 * before the data: the filter annotation, a blank line, the main frame title with the current
	 * time, two location comments from the status panel and another blank line. The status panel
	 * must supply at least two comments.
	 */
	public void tsvOutput(String sugName) {
		StringBuilder annotation = new StringBuilder(200);
		annotation.append(getTitle());
		annotation.append(" - ");
		annotation.append(RESOURCES.getString("TSV_CAVEAT"));
		annotation.append(' ');
		annotation.append(this.table.makeFilterLabelList());

		 FileFilterPluginRegistry pluginRegistry = SaveDialog.createDefaultTextFileFilterPluginRegistry();
        SaveDialog sd = new SaveDialog(this,
        		pluginRegistry, RESOURCES.getString("TSV_TABLE_PROMPT"),sugName, this.histogram);
        
        
        String title = AllGlobal.mainFrame.getTitle();
        String[] locComments = AllGlobal.statusPanel.getLocComments();
        String comment = annotation.toString();
        // Build header for output file, one line per list element.
        List<String> header = new ArrayList<String>();
        header.add(comment);
        header.add("");
        header.add(title + ", " + new Date().toString());
        header.add(locComments[0]);
        header.add(locComments[1]);
        header.add("");
        
        sd.setPrependHeader(header);
        
      
        sd.showDialog();
		
	}

	public void zoomToLabels() {
		// The table scroller is hidden while the histogram zooms and shown again afterwards.
		getScroller().setVisible(false);
		histogram.zoomToLabels();
		getScroller().setVisible(true);
	}
	
	/**
	 * Null until makeOptions runs, which is why setShowWhichOrientation checks it.
	 */
	private ReadOrientationChooser readOrientationChooser;
	
	/**
	 * Stays null in legacy projects, where no browse control is added.
	 */
	private BrowseBySample sampleRefAmpChooser;
	
	/**
	 * Keeps its own copy of the orientation and the radios that addToJPanel creates. addToJPanel
	 * must run before setReadOrientation is given a new value, or the radio slots are still empty.
	 */
	private class ReadOrientationChooser {
		private int readOrientation;
		private JRadioButton[] whichOrientationRadios = new JRadioButton[GlobalAlignTab.SHOW_WHiCH_ORIENTATION_TYPE_LABELS.length];
		ReadOrientationChooser(int readOrientation) {
			this.readOrientation = readOrientation;
			
		}

		void setReadOrientation(int readOrientation) {
			// The equality check ends the round trip when a radio click calls
			// setShowWhichOrientation, which then calls back here with the same value.
			if(this.readOrientation != readOrientation) {
				this.readOrientation = readOrientation;
				for (int i = 0; i < whichOrientationRadios.length; i++) {
					// Selects the first radio whose code matches. A code not found in the table
					// updates the stored value but leaves the radios as they were.
					if(GlobalAlignTab.SHOW_WHiCH_ORIENTATION_TYPE_VALUES[i] == readOrientation) {
						whichOrientationRadios[i].setSelected(true);
						return;
					}
				}
			}
		}

		int getReadOrientation() {
			return readOrientation;
		}

		/**
		 * Adds a heading at row and then one radio per orientation below it, returning the next
		 * free row. Starting at row 10, the heading takes 10, the radios 11 to 13, and 14 is
		 * returned.
		 */
		int addToJPanel(JPanel options, int row) {

			JLabel orientationLabel = new JLabel(
					RESOURCES.getString("GALIGN_SHOW_WHICH_ORIENTATION"), SwingConstants.LEFT);
			options.add(orientationLabel, GlobalAlignTab.tlc(row, 0));
			orientationLabel.setToolTipText(RESOURCES
					.getString("GALIGN_SHOW_WHICH_ORIENTATION_TOOLTIP"));
			row++;
			
			ButtonGroup whichOrientationRadioGroup = new ButtonGroup();
			for (int i=0; i<whichOrientationRadios.length; i++) {
				whichOrientationRadios[i] = new JRadioButton(GlobalAlignTab.SHOW_WHiCH_ORIENTATION_TYPE_LABELS[i]);
				whichOrientationRadios[i].setToolTipText(GlobalAlignTab.SHOW_WHiCH_ORIENTATION_TYPE_TOOLTIPS[i]);
				whichOrientationRadioGroup.add(whichOrientationRadios[i]);
				whichOrientationRadios[i].setSelected(SHOW_WHiCH_ORIENTATION_TYPE_VALUES[i]==this.readOrientation);

				final int finali = i;
				ActionListener cl = new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						if (((JRadioButton) ae.getSource()).isSelected()) {
							readOrientation = SHOW_WHiCH_ORIENTATION_TYPE_VALUES[finali];
							setShowWhichOrientation(readOrientation);
						}
					}
				};
				whichOrientationRadios[i].addActionListener(cl);
				options.add(whichOrientationRadios[i],GlobalAlignTab.tlc(row++,0));
			}
			return row;
		}

	}

	public boolean isGUIInitialized() {
		return isGUIInitialized;
	}

	public void setGUIInitialized(boolean isGUIInitialized) {
		this.isGUIInitialized = isGUIInitialized;
	}
	
	/**
	 * Not kept in a field. Its radios call setShowAlignmentType, which reloads the tab when the
	 * type changes.
	 */
	private class AlignmentTypeChooser {
		private String alignmentType;
		private JRadioButton[] whichAlignmentTypeRadios = new JRadioButton[GlobalAlignTab.SHOW_WHICH_ALIGNMENT_TYPE_LABELS.length];
		
		AlignmentTypeChooser(String alignmentType) {
			this.alignmentType = alignmentType;
		}

		int addToJPanel(JPanel options, int row) {

			JLabel orientationLabel = new JLabel(
					RESOURCES.getString("GALIGN_SHOW_WHICH_ALIGNMENT"), SwingConstants.LEFT);
			options.add(orientationLabel, GlobalAlignTab.tlc(row, 0));
			orientationLabel.setToolTipText(RESOURCES
					.getString("GALIGN_SHOW_WHICH_ALIGNMENT_TOOLTIP"));
			row++;
			
			ButtonGroup whichOrientationRadioGroup = new ButtonGroup();
			for (int i=0; i<whichAlignmentTypeRadios.length; i++) {
				whichAlignmentTypeRadios[i] = new JRadioButton(GlobalAlignTab.SHOW_WHICH_ALIGNMENT_TYPE_LABELS[i]);
				whichAlignmentTypeRadios[i].setToolTipText(GlobalAlignTab.SHOW_WHICH_ALIGNMENT_TYPE_TOOTIPS[i]);
				whichOrientationRadioGroup.add(whichAlignmentTypeRadios[i]);
				// Preselects the radio whose value equals the type the tab showed when the chooser
				// was built.
				whichAlignmentTypeRadios[i].setSelected(StringUtilities.equal(SHOW_WHICH_ALIGNMENT_TYPE_VALUES[i],alignmentType));

				final int finali = i;
				ActionListener cl = new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						if (((JRadioButton) ae.getSource()).isSelected()) {
							alignmentType = SHOW_WHICH_ALIGNMENT_TYPE_VALUES[finali];
							setShowAlignmentType(alignmentType);
						}
					}
				};
				whichAlignmentTypeRadios[i].addActionListener(cl);
				options.add(whichAlignmentTypeRadios[i],GlobalAlignTab.tlc(row++,0));
			}
			return row;
		}

	}

	public String getShowAlignmentType() {
		return showAlignmentType;
	}

	/**
	 * Reloads only when the type really changes and a group is already loaded. Before a load, the
	 * value is just stored and used by the next load. The reload goes through MainFrameFactory
	 * with the current sample and amplicons.
	 */
	public void setShowAlignmentType(String showAlignmentType) {
		String oldShowAlignmentType = this.showAlignmentType;
		this.showAlignmentType = showAlignmentType;
		if (! StringUtilities.equal(oldShowAlignmentType,showAlignmentType) && this.getAlignGroup() != null) {
			reloadWith(this.getSample(), this.getAmplicons());
		}
	}
	public final int getSequencePosition() {
		return getSequencePosition(getSequenceAlign());
	}
	
	/**
	 * Maps the current visible column to its raw column and asks the line which query base is
	 * there.
	 */
	public final int getSequencePosition(AlignLine aline) {

		int visCol = table.getCurrentColumn();
		int rawCol = getAlignTableModel().getRawColumn(visCol);
		
		return aline.getQueryBaseNum(rawCol);
	}

	/**
	 * Converts the selected visible row to a raw row and fetches that line from the model's align
	 * group.
	 */
	public AlignLine getSequenceAlign() {
		AlignTableModel tableModel = getAlignTableModel();
		int visCol = table.getCurrentColumn();
		tableModel.getRawColumn(visCol);
		int row = table.getSelectedRow();
		int rawRow = tableModel.getRawRow(row);
		return tableModel.getAlignGroup().getOtherAlignLine(rawRow);
	}

	public int getSequenceOrientation() {
		AlignLine aline = getSequenceAlign();
		// Gives the strand recorded in the selected line's metadata.
		return aline.getMeta().getStrand();
	}
	
	/**
	 * Synchronized like the writes in init and reinit, so callers on other threads see the latest
	 * value.
	 */
	public synchronized Optional<Integer> getRawColOfInterest() {
		return rawColOfInterest;
	}
	
	public void scrollToRawColOfInterest() {
		// None does nothing. Some scrolls the table to the column and centers the plot on it
		// without changing the zoom.
		OptionalVisitor<Void, Integer> visitor = new OptionalVisitor<Void,Integer>() {
			public Void visitNone(None<Integer> none) {
				return null;
			}

			public Void visitSome(Some<Integer> some) {
				int rawCol = some.object();
				scrollTableTo(rawCol);
				scrollPlotToRaw(rawCol, false, false);
				return null;
			}
		};
		synchronized (this) {
			// The visitor runs while holding the tab's lock, so a concurrent init or reinit cannot
			// swap the value mid-scroll.
			rawColOfInterest.accept(visitor);
		}
	}
	
   public void scrollToRawColOfInterestLater() {
    	Runnable runner = new Runnable() {public void run() {scrollToRawColOfInterest();}};
    	// Queues the scroll on the event thread behind events already pending.
    	SwingUtilities.invokeLater(runner);
    }
    
	private JSplitPane splitPane;
	private JPanel content, options;
	private AlignTable table;
	private JScrollPane scroller;

    private JPanel plotButtons, tableButtons;
    private AlignHistogram histogram;
    private CanDisableJComponent histogramController;
    private MouseTracker tracker;
    private HistoLegend legend;
    private String baseTitle;

	private AlignGroup alignGroup;
	private Set<Amplicon> amplicons;
	private CanDisableJComponent tableController;   
	private CanDisableJComponent panelDisabler = null;
	/**
	 * Consensus alignments are shown until the alignment-type radios choose otherwise.
	 */
	private String showAlignmentType = "consensusId";
	

	private Sample sample;
	private ReferenceSequence referenceSequence;

	private int showWhichFrequency = AlignTableModel.USE_GLOBAL_FREQUENCY;
	private int showWhichOrientation = AlignTableModel.USE_EITHER_ORIENTATION;

	/**
	 * Either None or Some holding a positive raw column. It stays null until init runs on tabs
	 * built through the sample constructors.
	 */
	private Optional<Integer> rawColOfInterest;

	public void setScroller(JScrollPane scroller) {
		this.scroller = scroller;
	}

	public JScrollPane getScroller() {
		return scroller;
	}

	/**
	 * Static, so the replacement applies to every tab's background load from then on.
	 */
	public static void setOomNotifier(OutOfMemoryNotifier oomNotifier) {
		GlobalAlignTab.oomNotifier = oomNotifier;
	}

	public static OutOfMemoryNotifier getOomNotifier() {
		return oomNotifier;
	}
	
}
