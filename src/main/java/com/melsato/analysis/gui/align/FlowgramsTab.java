/*
 * Shows a three-plot flowgram comparison for one aligned read: an ideal flowgram built from the
 * reference region the read aligns to, the read's own flowgram, and their per-flow difference.
 * setupData loads the read through a FlowgramsReadCache and trims it to the aligned bases. It
 * reverse-complements minus-strand reads, aligns the read against the ideal flowgram, and leaves
 * the results in r1, r2, r3 and flowFocus. plotFlowgrams then pushes those fields into the
 * TriFlowgram and rescales it. A combo box and previous/next buttons pick another read from the
 * alignment table, and readSelectorIsUpdating keeps programmatic combo box changes from
 * re-entering displayReadFlowgram.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.project.NucleotideSequence;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.FlowgramAlign;
import com.melsato.analysis.SffWellFlowgram;
import com.melsato.analysis.Utilities;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.analysis.gui.util.MarginPanel;
import com.melsato.analysis.gui.util.TabElements;
import com.melsato.analysis.gui.util.TableLayoutConstraint;
import com.melsato.analysis.gui.util.TitledPanel;
import com.melsato.analysis.gui.wells.Flowgram;
import com.melsato.analysis.gui.wells.TriFlowgram;
import com.melsato.analysis.plot.HistoData;
import com.melsato.analysis.wells.WellFlowgram;
import com.melsato.analysis.wells.WellStatus;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FlowgramsTab extends TitledPanel {
	private static final Resources RESOURCES = ResourceFactory.get(FlowgramsTab.class);

	private static enum Versus {
		ReferenceVersusConsensus, ConsensusVersusReads, ReferenceVersusRead, ReferenceVersusReverseCompRead
	}

	/**
	 * Axis titles per comparison mode, indexed by Versus ordinal; each entry holds the top, middle
	 * and difference plot titles, then a short combined label, and the read modes title the
	 * difference as read minus reference, matching how r3 is computed.
	 */
	private static final String[][] whichDataLabels = new String[Versus.values().length][];

	/**
	 * Floor for the difference plot's y limit; setYLimits never proposes less than this, and
	 * populateReadSelector resets r3MinHeight to it.
	 */
	private static final double preferredR3MinHeight = 2;
	private static final int PANEL_COUNT = 3;
	static {
		whichDataLabels[Versus.ReferenceVersusConsensus.ordinal()] = new String[] {
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE")+' ',
				RESOURCES.getString("TRIFLOWGRAM_CONSENSUS")+' ',
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE")+' '+
				RESOURCES.getString("TRIFLOWGRAM_MINUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_CONSENSUS"),
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE_SHORT")+' '+
				RESOURCES.getString("TRIFLOWGRAM_VERSUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_CONSENSUS_SHORT")
		};
		whichDataLabels[Versus.ConsensusVersusReads.ordinal()] = new String[] {
				RESOURCES.getString("TRIFLOWGRAM_CONSENSUS")+' ',
				RESOURCES.getString("TRIFLOWGRAM_READ")+' ',
				RESOURCES.getString("TRIFLOWGRAM_CONSENSUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_MINUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_READ"),
				RESOURCES.getString("TRIFLOWGRAM_CONSENSUS_SHORT")+' '+
				RESOURCES.getString("TRIFLOWGRAM_VERSUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_READ_SHORT")
		};
		whichDataLabels[Versus.ReferenceVersusRead.ordinal()] = new String[] {
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE")+' ',
				RESOURCES.getString("TRIFLOWGRAM_READ")+' ',
				RESOURCES.getString("TRIFLOWGRAM_READ")+' '+
				RESOURCES.getString("TRIFLOWGRAM_MINUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE"),
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE_SHORT")+' '+
				RESOURCES.getString("TRIFLOWGRAM_VERSUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_READ_SHORT")
		};
		whichDataLabels[Versus.ReferenceVersusReverseCompRead.ordinal()] = new String[] {
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE")+' ',
				RESOURCES.getString("TRIFLOWGRAM_READ")+' '+
				RESOURCES.getString("TRIFLOWGRAM_REVERSECOMP")+' ',
				RESOURCES.getString("TRIFLOWGRAM_READ")+' '+
				RESOURCES.getString("TRIFLOWGRAM_REVERSECOMP")+' '+
				RESOURCES.getString("TRIFLOWGRAM_MINUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE"),
				RESOURCES.getString("TRIFLOWGRAM_REFERENCE_SHORT")+' '+
				RESOURCES.getString("TRIFLOWGRAM_VERSUS")+' '+
				RESOURCES.getString("TRIFLOWGRAM_READ_SHORT")+' '+
				RESOURCES.getString("TRIFLOWGRAM_REVERSECOMP_SHORT")
		};
	}

	private ReadSpecifier readSpec;
	private GlobalAlignTab alignTab;
	private String titlePrefix;

	/**
	 * Flow numbers for the plots; reallocated on every makeData call and also handed to the
	 * TriFlowgram when it is built.
	 */
	private int[] flowNums;

	private FlowgramsReadCache readCache;
	/**
	 * Frees the read cache once; later calls do nothing because the field is nulled.
	 */
	public final void release() {
		if (readCache != null) {
			readCache.release();
			readCache = null;
		}
	}

	private TriFlowgram tripanel;

	private JComboBox readSelector;
	/**
	 * Set around programmatic combo box changes so the action listener ignores them instead of
	 * reloading the selected read.
	 */
	private boolean readSelectorIsUpdating = false;
	private AbstractButton[] readTravButtons; // 0 - previous, 1 - next

	/**
	 * Chooses the axis titles; setupData switches it to the reverse-complement mode for
	 * minus-strand reads and back to the plain read mode otherwise.
	 */
	private Versus showWhichVs = Versus.ReferenceVersusRead;
	private int showWhichPlot = 0;
	/**
	 * Aligned ideal reference flowgram (r1), aligned read flowgram (r2) and their difference (r3),
	 * all set together by setupData; they keep the previous read's values whenever setupData
	 * returns early.
	 */
	private SffWellFlowgram r1, r2;
	private WellFlowgram r3;
	/**
	 * Aligned flow index of the base at the alignment tab's current position, used as every plot's
	 * current position.
	 */
	private int flowFocus;
	/**
	 * Current y limit of the difference plot; setYLimits raises it at once but lowers it only on a
	 * large drop.
	 */
	private double r3MinHeight = preferredR3MinHeight;

	public FlowgramsTab(String titlePrefix, final ReadSpecifier readSpec, final GlobalAlignTab calignTab) {
		super(false, MarginPanel.NO_INSETS);

		readCache = new FlowgramsReadCache(new AmpliconsSffWellFlowgramLoader());

		this.readSpec = readSpec;
		alignTab = calignTab;
		this.titlePrefix = titlePrefix;

		resetTitle();

		// makeTrigram leaves tripanel null when no flowgram could be set up for the read, and the
		// panel then gets no options or content.
		makeTrigram();
		if (tripanel == null) {
			return;
		}

		makeOptions();

		// Selecting the initial read with the flag set avoids a second load through the listener;
		// the buttons are then enabled to match that position.
		if (readSelector != null) {
			readSelectorIsUpdating = true;
			readSelector.setSelectedItem(readSpec);
			readSelectorIsUpdating = false;
			adjustSelectorButtons();
		}

		setContent(tripanel);

		removeBorder();
		tripanel.setVisible(true);
	}

	private HistoData makeData(final WellFlowgram wfg) {
		final List<String> vCatLabels = new ArrayList<String>(20);

		// Sized by r1's flow count whichever flowgram is being converted, then filled by
		// Flowgram.makeHistoData along with the label list.
		flowNums = new int[r1.getNumFlows()];
		return Flowgram.makeHistoData(null, wfg, vCatLabels, flowNums,
				showWhichPlot, 1);
	}

	private void setupData(final ReadSpecifier readSpec, final int readPosition,
			final AlignLine readAlign, final AlignLine refSeqAlign) {
		if (readSelector != null) {
			readSelectorIsUpdating = true;
			readSelector.setSelectedItem(readSpec);
			readSelectorIsUpdating = false;
		}

		// The begin/end positions are nucleotide #s in the trimmed sequence
		// (as reflected in the cached flowgram)
		final AlignMeta readAlignMeta = readAlign.getMeta();

		int readAlignBegin = readAlignMeta.getQueryCoordsBegin();
		int readAlignEnd = readAlignMeta.getQueryCoordsEnd();
		final boolean readNegative = (readAlignMeta.getStrand() < 0);

		// The read must be one of the alignment table's reads; the cache is given the whole list
		// and the read's index.
		final List<ReadSpecifier> allnames = alignTab.getAlignTableModel().getAlignLineReadSpecifiers();
		final int curIndex = allnames.indexOf(readSpec);
		if (curIndex < 0) {
			return;
		}
		final SffWellFlowgram readFlowgram = readCache.get(allnames, curIndex);
		if (readFlowgram == null || !readFlowgram.isLoaded()) {
			return; // oh, well, problem, return quietly.
		}

		// A begin of zero is treated as unset, so coordinates are recovered by finding the aligned
		// bases in the untrimmed SFF sequence and converting the 0-based match offset past the key
		// to a 1-based position; e.g. key length 4, match at offset 10 and 50 bases give begin 7
		// and end 56, stored back into the meta.
		if (readAlignBegin == 0) {
			final String readAlignedSubSequence = readAlign.getUngapped().toUpperCase();
			final String readSffUntrimmedSequence = readFlowgram.getUntrimmedBases();
			int alignOffset = readSffUntrimmedSequence.indexOf(readAlignedSubSequence);

			if (alignOffset > 0) {
				readAlignBegin = alignOffset + 1 - readFlowgram.getKeyLength();
				readAlignEnd = readAlignBegin + readAlignedSubSequence.length() - 1;
				readAlignMeta.setQueryCoords(readAlignBegin, readAlignEnd);
			} else {
				// With no forward match the reverse complement is searched, and begin is placed
				// past end, the ordering the strand-based trim choice below uses for minus strand.
				final NucleotideSequence ns = new NucleotideSequence(readAlignedSubSequence);
				final NucleotideSequence revNs = ns.reverseComplement();
				alignOffset = readSffUntrimmedSequence.indexOf(revNs.getContents());

				if (alignOffset > 0) {
					readAlignEnd = alignOffset + 1 - readFlowgram.getKeyLength();
					readAlignBegin = readAlignEnd + readAlignedSubSequence.length() - 1;
					readAlignMeta.setQueryCoords(readAlignBegin, readAlignEnd);
				}
			}
		}

		// On the minus strand begin is the larger coordinate, so the roles swap: the right trim
		// uses begin and the left trim uses end.
		int trimRightBase = (readNegative ? readAlignBegin : readAlignEnd);
		int trimLeftBase  = (readNegative ? readAlignEnd : readAlignBegin);

		// Right trimming isn't easy at the alignment matrix level, so
		// for now, we'll assume no gaps from the front and just check 
		// the "local" trimming parameter.
		int primerTrimOffset = readAlignMeta.getLeftClip();
		// A positive left clip becomes a base offset past the key, e.g. clip 20 with key length 4
		// gives 15; it shifts both trim points and later the focus position.
		if (primerTrimOffset > 0) {
			primerTrimOffset = primerTrimOffset - readFlowgram.getKeyLength() - 1;
		}
		trimLeftBase += primerTrimOffset;
		trimRightBase += primerTrimOffset;

		// Non-positive trim points are skipped, so that end stays untrimmed; the right end is
		// trimmed before the left.
		if (trimRightBase > 0) {
			readFlowgram.trimAtBaseRight(trimRightBase);
		}
		if (trimLeftBase > 0) {
			readFlowgram.trimAtBaseLeft(trimLeftBase);
		}
		// Minus-strand reads are reverse-complemented to run in reference orientation, and the
		// titles switch to the reverse-complement mode.
		if (readNegative) {
			showWhichVs = Versus.ReferenceVersusReverseCompRead;
			readFlowgram.reverseComplement();
		} else {
			showWhichVs = Versus.ReferenceVersusRead;
		}

		// Find the start and end in the REF sequence, relative to the
		// start and end in the ASSEMBLED sequence, so we can look it
		// up in the REF seq itself.

		final String refSubSeq = refSeqAlign.getUngapped();
		final int refSubSeqBegin = refSeqAlign.getMeta().getRefCoordsBegin();
		// Read coordinates on the reference become offsets inside the ungapped reference line and
		// are clamped to its bounds; e.g. line begin 100 and read coordinates 120..180 take
		// substring(20, 81).
		final int readInRefSubSeqBegin = readAlignMeta.getRefCoordsBegin()-refSubSeqBegin;
		final int readInRefSubSeqEnd = readAlignMeta.getRefCoordsEnd()-refSubSeqBegin;
		final String refSeqAlignedRegion = refSubSeq.substring(Math.max(0, readInRefSubSeqBegin),
				Math.min(refSubSeq.length(), readInRefSubSeqEnd+1));
		// The read flowgram builds an ideal flowgram from the reference bases, and the two are
		// aligned so r1, r2 and r3 can be compared flow by flow.
		final SffWellFlowgram refFlowgram = readFlowgram.makeIdealFlowgram("Reference",
				refSeqAlignedRegion, false);

		final FlowgramAlign fAlign = new FlowgramAlign(readFlowgram, refFlowgram, true);

		r1 = fAlign.getAlignedB();  // aligned ideal reference flowgram
		r2 = fAlign.getAlignedA();  // aligned read flowgram (trimmed 3' and 5')
		r3 = subFlowgram(r2, r1, false);  // read flowgram - ideal ref flowgram

		// Maps the current read position plus the primer offset to a flow of the trimmed read,
		// then to the aligned read's flow, minus one.
		flowFocus = fAlign.findAlignedAFlow(readFlowgram.getFlowNumFromTrimmedNuc(readPosition+primerTrimOffset)) - 1;
	}

	private void makeTrigram() {
		setupData(this.readSpec, alignTab.getSequencePosition(), alignTab.getSequenceAlign(),
				alignTab.getAlignGroup().getRefseqAlignLine());
		// At construction r1 is still null if setupData returned early, and then no tripanel is
		// made.
		if (r1 == null) {
			return;
		}

		final HistoData data = makeData(r1);

		// Eliminate last label (for P) - this is because the TriFlowgram
		// can't support one plot having more flow labels than the others
		// (since it's one triflowgram and not 3 individual flowgrams)
		final String[] myLabels = new String[WellFlowgram.FLOW_LABELS.length-1];
		System.arraycopy(WellFlowgram.FLOW_LABELS, 0, myLabels, 0, myLabels.length);

		// Built with the reference plot's data and the shortened labels; plotFlowgrams then fills
		// all three plots.
		tripanel = new TriFlowgram(readSpec == null ? null : readSpec.getReadId(),
				data, this, AllGlobal.statusPanel.getLocComments(),
				false, myLabels, flowNums, Colors454.BASE_BAR_COLORS, Colors454.BASE_LINE_COLORS, r1);
		tripanel.resetPlotStyle();

		plotFlowgrams(getTitle());
	}

	// This is, for now, the way we use the flowgram... choose the read from the combo-box.
	public void setNewData(final ReadSpecifier readSpec, final GlobalAlignTab calignTab) {
		alignTab = calignTab;
		// The selector is refilled from the new alignment tab before the read is shown; the flag
		// set during refilling stops the listener from loading reads midway.
		populateReadSelector();
		displayReadFlowgram(readSpec);
	}

	public void displayReadFlowgram(final ReadSpecifier readSpec) {
		this.readSpec = readSpec;

		// Uses the chosen read's align line for both the current position and the alignment
		// metadata, then replots under a title of prefix and read id.
		final AlignLine theLine = alignTab.getAlignGroup().getAlignLine(readSpec);
		setupData(readSpec, alignTab.getSequencePosition(theLine),
				theLine, alignTab.getAlignGroup().getRefseqAlignLine());
		plotFlowgrams(titlePrefix+'-'+readSpec.getReadId());
		zoomToCurrentPosition();
	}

	/**
	 * Requires tripanel; the three plots are rebuilt from r1, r2 and r3 in that order, then
	 * limits, current position, fit and titles are applied.
	 */
	public void plotFlowgrams(final String title) {
		setTitle(title);
		tripanel.setStemName(readSpec == null ? null : readSpec.getReadId());

		tripanel.getPlot(0).setData(makeData(r1), false);
		tripanel.getPlot(1).setData(makeData(r2), false);
		tripanel.getPlot(2).setData(makeData(r3), false);

		setYLimits();

		for (int i = 0; i < PANEL_COUNT; i++) {
			tripanel.getSet(i).getPlot().setCurrentPosition(flowFocus);
			tripanel.getSet(i).getPlot().fit();
		}
		setYTitles();
	}

	public void zoomToCurrentPosition() {
		if (tripanel == null) {
			return;
		}
		// All three plots zoom to their labels, but only the top and difference plots are scrolled
		// to the current position.
		for (int i = 0; i < PANEL_COUNT; i++) {
			tripanel.getSet(i).getPlot().zoomToLabels();
		}

		tripanel.getSet(0).getPlot().scrollToCurrentPosition();
		tripanel.getSet(2).getPlot().scrollToCurrentPosition();

		repaint();
	}

	private void resetTitle() {
		setTitle(titlePrefix+" - "+(readSpec == null ? null : readSpec.getReadId()));
	}

	private void populateReadSelector() {
		readSelectorIsUpdating = true; // Prevents action listener from reacting, causing a clobber.

		readSelector.removeAllItems();
		for (final ReadSpecifier readSpec : alignTab.getAlignTableModel().getAlignLineReadSpecifiers()) {
			readSelector.addItem(readSpec);
		}
		readSelectorIsUpdating = false;
		// Resets the difference plot's limit so setYLimits starts afresh for the new read list.
		r3MinHeight = preferredR3MinHeight;
	}

	private void makeOptions() {
		final JPanel options = TabElements.makeOptions(tripanel, "OPTIONS");

		final JLabel label = new JLabel(RESOURCES.getString("TRIFLOWGRAM_READ")+':', JLabel.LEFT);
		label.setToolTipText(RESOURCES.getString("TRIFLOWGRAM_READ_TOOLTIP"));
		// t is the options table row; each control takes the next row in column 0.
		int t = 0;
		options.add(label, tlc(t, 0));
		t++;

		readSelector = new JComboBox<ReadSpecifier>();
		readSelector.setToolTipText(RESOURCES.getString("TRIFLOWGRAM_READ_COMBO_TOOLTIP"));
		populateReadSelector();

		final ActionListener cl = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				final ReadSpecifier readSpec = (ReadSpecifier)((JComboBox)ae.getSource()).getSelectedItem();
				// Null selections, such as those from removeAllItems, and programmatic changes are
				// ignored.
				if (readSpec != null && !readSelectorIsUpdating) {
					adjustSelectorButtons(); // Make them greyed out, if appropriate.
					displayReadFlowgram(readSpec);
				}
			}
		};
		readSelector.addActionListener(cl);
		options.add(readSelector, tlc(t, 0));
		t++;

		options.add(makeOptionsTraverse(), tlc(t, 0));
		t++;

		options.add(new JLabel(" "), tlc(t, 0));

		tripanel.addOptions(options);
		options.setVisible(true);
	}

	private JPanel makeOptionsTraverse() {
		final JPanel panel = new JPanel();
		readTravButtons = new AbstractButton[2];
		panel.setName("style:RocheWorkingArea"); // Use our own look here
		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 1));

		AbstractButton button = Utilities.createButton(RESOURCES.getString("TRIFLOWGRAM_READ_BUTTON_PREV_TOOLTIP"),
				RESOURCES.getIcon("prevbutton"));
		// Both traversal buttons share a fixed 20 by 20 preferred size.
		final Dimension smallerButton = new Dimension(20, 20);
		button.setPreferredSize(smallerButton);
		panel.add(button);
		readTravButtons[0] = button;
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				nextPrevRead(false);
			}
		});

		button = Utilities.createButton(RESOURCES.getString("TRIFLOWGRAM_READ_BUTTON_NEXT_TOOLTIP"),
				RESOURCES.getIcon("nextbutton"));
		button.setPreferredSize(smallerButton);
		panel.add(button);
		readTravButtons[1] = button;
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				nextPrevRead(true);
			}
		});

		return panel;
	}

	/**
	 * Steps with wrap-around, adding num so the modulus stays non-negative: with 5 reads, index 0
	 * moves back to 4 and index 4 forward to 0. With fewer than two reads there is nothing to step
	 * to, and setSelectedIndex fires the combo listener, which loads the read.
	 */
	public void nextPrevRead(final boolean nextFlag) {
		if (readSelector != null) {
			final int num = readSelector.getItemCount();
			if (num <= 1) {
				return;
			}
			final int b = (nextFlag?1:-1);
			final int r = (readSelector.getSelectedIndex()+b+num)%num;
			readSelector.setSelectedIndex(r); // This makes it fire, too.
		}
	}

	/**
	 * Hides the panel while data, limits, titles and zoom change, then shows it again.
	 */
	public void setPlotVs(final Versus which) {
		showWhichVs = which;
		tripanel.setVisible(false);
		plotFlowgrams(getTitle());
		setYLimits();
		setYTitles();
		zoomToCurrentPosition();
		tripanel.setVisible(true);
	}

	/**
	 * Builds fg1 minus fg2 flow by flow, sized, placed and flow-labelled from fg1 with a
	 * passed-filter status; fg2 needs at least as many flows as fg1.
	 */
	public static WellFlowgram subFlowgram(final WellFlowgram fg1, final WellFlowgram fg2, final boolean incP) {
		final int nflows = fg1.getNumFlows();
		final float[] signals = new float[nflows];

		// P flows stay zero unless incP is set
		for (int i = 0; i < nflows; i++) {
			// Flows that fg2 marks as pad stay zero unless incP is set.
			if (incP || fg2.getFlowChar(i) != WellFlowgram.PAD_FLOW) {
				signals[i] = fg1.getFlowgramSignal(i) - fg2.getFlowgramSignal(i);
			}
		}

		return new WellFlowgram(1, fg1.getX(), fg1.getY(), WellStatus.PassedFilter, 1.0f, nflows, fg1.getFlowChars(), signals);
	}

	private void setYLimits() {
		// The top and middle plots share one limit: the larger peak of r1 and r2, rounded up to a
		// quarter, e.g. 3.1 becomes 3.25.
		float max = r1.getMaxFlowgramSignal();
		final float tent = r2.getMaxFlowgramSignal();
		if (tent > max) {
			max = tent;
		}

		// Round up to nearest quarter.
		final float roundedHeight = 0.25f*(float)Math.ceil(max/0.25);
		tripanel.setSpecificYLimits(0, roundedHeight);

		// Here we adjust the r3 lower limit: Take MAX(height, 2), and round
		// up to nearest quarter.
		final double proposedR3Height = Math.max(preferredR3MinHeight, r3.getMaxFlowgramSignal());
		final double rounderR3Height = 0.25f*(float)Math.ceil(proposedR3Height/0.25);
		// Hysteresis keeps the difference plot from jumping between reads: a larger value is taken
		// at once, a smaller one only below three quarters of the current limit; e.g. from 4.0,
		// 3.25 is ignored and 2.5 is taken.
		if (rounderR3Height < r3MinHeight) {
			if (rounderR3Height < 0.75*r3MinHeight) {
				r3MinHeight = rounderR3Height;	
			}
		} else {
			r3MinHeight = rounderR3Height;
		}
		tripanel.setThirdLimits(r3MinHeight);
	}

	protected static TableLayoutConstraint tlc(final int row, final int col) {
		return new TableLayoutConstraint(row, col);
	}

	private void setYTitles() {
		tripanel.setYTitles(whichDataLabels[showWhichVs.ordinal()]);
	}

	private void adjustSelectorButtons() {
		// Next is disabled on the last item and previous on the first, so the buttons themselves
		// never wrap.
		final int num = readSelector.getSelectedIndex();
		setNextSelectorEnabled(num != readSelector.getItemCount()-1);
		setPreviousSelectorEnabled(num != 0);
	}

	private void setNextSelectorEnabled(final boolean enable) {
		// readTravButtons exists only after makeOptionsTraverse runs, hence the null check.
		if (readTravButtons != null) {
			final AbstractButton button = readTravButtons[1];
			button.setEnabled(enable);
		}
	}

	private void setPreviousSelectorEnabled(final boolean enable) {
		if (readTravButtons != null) {
			final AbstractButton button = readTravButtons[0];
			button.setEnabled(enable);
		}
	}	

	/**
	 * Loader given to the read cache: finds the read's SFF file in the current project and loads
	 * the flowgram before returning it.
	 */
	public static class AmpliconsSffWellFlowgramLoader implements FlowgramsReadCache.SffWellFlowgramLoader {
		@Override
		public SffWellFlowgram load(final ReadSpecifier readSpec) {
			final File readSffFile = AmpGlobal.getCurrentProject().getSffFile(readSpec);
			final SffWellFlowgram readFlowgram = new SffWellFlowgram(readSpec.getReadId(), readSffFile);
			readFlowgram.load();
			return readFlowgram;
		}
	}
}
