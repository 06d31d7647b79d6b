/*
 * Serves a filtered, sorted view of a group of aligned reads as a Swing table model. Rows are the
 * group's non-reference alignment lines and columns are alignment positions, and each visible
 * index maps to a raw one through a row map and a column map that may be null. reinit sets up
 * depth arrays and empty filters. Filter changes, orientation changes, removal and assembly all
 * end in applyColumnFilters or fastAssemble, which rebuild the maps and then run
 * recalcDifferenceStats to fill per-visible-column symbol counts and difference flags. Several
 * steps clear the maps first so that visible and raw indices coincide while they work, and long
 * loops report to the shared progress model and can be cancelled through a listener that sets
 * stopComputing.
 */
package com.melsato.analysis.gui.align;

import com.melsato.CancellationListener;
import com.melsato.MultiProgressModel;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.view.cells.VariantOneActionRecord;
import com.melsato.analysis.AlignColumnCount;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;
import com.melsato.analysis.AllGlobal;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Visible indices are the ones the JTable uses; raw indices address the group's other align lines
 * and the reference line's columns, and most public methods state which kind they take.
 */
public class AlignTableModel extends AbstractTableModel implements Cloneable {
	private static final Log LOG = LogFactory.getLog(AlignTableModel.class);
	private static final Resources RESOURCES = ResourceFactory.get(AlignTableModel.class);

	/**
	 * Frequency codes read by getDepthAt. Global divides by the depth summed over all unremoved
	 * rows covering a raw column; relative divides by the total counted in the visible column's
	 * statistics.
	 */
	public static final int USE_GLOBAL_FREQUENCY = 1;
	public static final int USE_RELATIVE_FREQUENCY = 2;

	/**
	 * Orientation codes. Forward or reverse count only that strand and hide rows without reads on
	 * it. Either sums both strands. Joint keeps depth only where both strands are nonzero and
	 * merges symbol counts through intersectAddIn.
	 */
	public static final int USE_FORWARD_ORIENTATION = 0;
	public static final int USE_REVERSE_ORIENTATION = 1;
	public static final int USE_EITHER_ORIENTATION = 2;
	public static final int USE_JOINT_ORIENTATION = 3;

	private int frequencyCode = USE_GLOBAL_FREQUENCY;
	private int readOrientationCode = USE_EITHER_ORIENTATION;
	/**
	 * Passed to intersectAddIn when strand tallies are combined under joint orientation.
	 */
	private int minJointAgreement = 1;
	private int minQueryAcc = 70;

	/**
	 * Model whose forward and reverse depth arrays a non-global group reuses; when it is null the
	 * model uses its own arrays.
	 */
	private AlignTableModel driverModel;

	/**
	 * Set from the cancellation listener and polled by long loops, hence volatile; each
	 * computation clears it at start so that a cancel from an earlier run does not stop the new
	 * one.
	 */
	private volatile boolean stopComputing = false;
	
	private AlignGroup gAlign;

	/**
	 * Depth per raw column for the current orientation, derived from the forward and reverse
	 * arrays below.
	 */
	private int[] unfilteredDepth;
	private int[] unfilteredForwardDepth;
	private int[] unfilteredReverseDepth;

	/**
	 * Both are indexed by visible column once filtering has run; see recalcDifferenceStats and the
	 * compaction in applyColumnFilters.
	 */
	private boolean[] differenceColumn;
	private AlignColumnCount positionStats[];
	/**
	 * When true, a row is tested only against filters on columns inside its own alignment span.
	 * applyColumnFilters clears it when there are no filters, and doAssembly sets it.
	 */
	private boolean inclusiveFiltering = true;
	// unhide rows after remove filters
	private boolean[] rowHiddenByRemoval;
	// hide rows for other purposes
	private boolean[] rowHidden;

	/**
	 * Width of the reference alignment line, fixed in reinit.
	 */
	private int rawColumnCount;
	/**
	 * Maps a raw column to the symbol a row must show there to stay visible.
	 */
	private HashMap<Integer, String> rawColumnFilters;
	/**
	 * Visible row to raw row and visible column to raw column; null means the identity, which
	 * getRowCount, getColumnCount, getRawRow and getRawColumn all honour.
	 */
	private ArrayList<Integer> filteredRowMap;
	private ArrayList<Integer> filteredColumnMap;

	/**
	 * Raw column to visible column, used to turn a row's raw span into visible columns; for a
	 * dropped column, invMin holds the next kept column's index and invMax one more than that.
	 */
	private ArrayList<Integer> invMinFilteredColumnMap;
	private ArrayList<Integer> invMaxFilteredColumnMap;

	/**
	 * super.clone copies only field references, so every array and collection is replaced with a
	 * copy and each AlignColumnCount is cloned; the clone can then refilter without disturbing
	 * this model. gAlign and driverModel stay shared, and the Integer and String entries need no
	 * copying because they are immutable.
	 */
	public final Object clone() {
		try {
			AlignTableModel theClone = (AlignTableModel) super.clone();
			
			if (unfilteredDepth != null) {
				theClone.unfilteredDepth = unfilteredDepth.clone();
			}
			if (unfilteredForwardDepth != null) {
				theClone.unfilteredForwardDepth = unfilteredForwardDepth.clone();
			}
			if (unfilteredReverseDepth != null) {
				theClone.unfilteredReverseDepth = unfilteredReverseDepth.clone();
			}
			if (differenceColumn != null) {
				theClone.differenceColumn = differenceColumn.clone();
			}
			
			
			if (positionStats != null) {
				AlignColumnCount[] positionStatsCopy = new AlignColumnCount[positionStats.length];
				for (int i = 0; i < positionStats.length; ++i) {
					positionStatsCopy[i] = (AlignColumnCount) positionStats[i].clone();
				}				
				theClone.positionStats = positionStatsCopy;
			}
			
			if (rowHiddenByRemoval != null) {
				theClone.rowHiddenByRemoval = rowHiddenByRemoval.clone();
			}
			if (rowHidden != null) {
				theClone.rowHidden = rowHidden.clone();				
			}
			if (rawColumnFilters != null) {
				theClone.rawColumnFilters = (HashMap<Integer, String>) rawColumnFilters.clone();
			}
			if (filteredRowMap != null) {
				theClone.filteredRowMap = (ArrayList<Integer>) filteredRowMap.clone();
			}
			if (filteredColumnMap != null) {
				theClone.filteredColumnMap = (ArrayList<Integer>) filteredColumnMap.clone();
			}
			if (invMinFilteredColumnMap != null) {
				theClone.invMinFilteredColumnMap = (ArrayList<Integer>) invMinFilteredColumnMap.clone();
			}
			if (invMaxFilteredColumnMap != null) {
				theClone.invMaxFilteredColumnMap = (ArrayList<Integer>) invMaxFilteredColumnMap.clone();				
			}
			
			return theClone;
		}
		catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so Object.clone does not throw here; if it did, null
			// would be returned.
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Drops every reference the model holds; after this, reinit must supply a group before any
	 * table method is called again.
	 */
	public final void release() {
		this.driverModel = null;
		this.gAlign = null;
		unfilteredDepth = null;
		unfilteredForwardDepth = null;
		unfilteredReverseDepth = null;
		differenceColumn = null;
		positionStats = null;
		rowHiddenByRemoval = null;
		rowHidden = null;
		rawColumnFilters = null;
		filteredRowMap = null;
		filteredColumnMap = null;
		invMinFilteredColumnMap = null;
		invMaxFilteredColumnMap = null;
	}

	public AlignTableModel(AlignGroup gAlign) {
		this(gAlign, USE_EITHER_ORIENTATION);
	}

	public AlignTableModel(AlignGroup gAlign, int readOrientation) {
		this(gAlign, readOrientation, null);
	}

	public AlignTableModel(AlignGroup gAlign, AlignTableModel driverModel) {
		this(gAlign, USE_EITHER_ORIENTATION, driverModel);
	}

	/**
	 * The orientation is stored before reinit because reinit computes depth and the first row
	 * filtering from it.
	 */
	public AlignTableModel(AlignGroup gAlign, int readOrientation, AlignTableModel driverModel) {
		setReadOrientationCode(readOrientation);
		reinit(gAlign, driverModel);
	}

	public final void reinit(AlignGroup gAlign, AlignTableModel driverModel) {
		this.gAlign = gAlign;
		this.driverModel = driverModel;

		// The column count comes from the reference line, so every other line is indexed by the
		// same raw columns.
		int width = gAlign.getRefseqAlignLine().getWidth();
		setRawColumnCount(width);

		// Clearing the maps first makes getRowCount return the raw count and getRawRow act as the
		// identity in the steps below.
		removeRowColumnMaps();
		setRowHiddenByRemoval(new boolean[getRawRowCount()]);
		setRowHidden(new boolean[getRawRowCount()]);
		// With the maps null, this clears the removal flag on every raw row; rowHidden keeps its
		// freshly allocated false values.
		unmarkRowsHiddenByRemoval();

		// Must follow the removal flags, because removed rows contribute no depth.
		initUnfilteredDepth();

		// Builds the first maps and statistics with no filters; the table is then told that its
		// structure changed.
		initializeFilters();
		fireTableStructureChanged();
	}

	/**
	 * Marks every currently visible row as removed and hidden, then drops all filters and
	 * refilters. The rows that matched the filters disappear and the rest come back.
	 */
	public final void doVariantRemove(boolean allowInterrupt) throws InterruptedException {
		setRowsHiddenByRemoval(true);
		removeAllFilters(allowInterrupt);
	}

	/**
	 * Does nothing when the orientation is unchanged. Otherwise the row map is reset to the
	 * unremoved raw rows, depth is recomputed for the new orientation, and the rows and columns
	 * are filtered again.
	 */
	public final void doSetRequiredOrientation(int orientationCode, boolean allowInterrupt) throws InterruptedException {
		if (getReadOrientationCode() == orientationCode)
			return;
		setReadOrientationCode(orientationCode);
		setFilteredRowMapFromHiddenByRemoval();
		// A null driver falls back to this model's own forward and reverse arrays.
		setUnfilteredDepthByOrientation(getDriverModel());
		applyOrientationAndColumnFilters(allowInterrupt);
	}

	public final void unmarkRowsHiddenByRemoval() {
		setRowsHiddenByRemoval(false);
	}

	/**
	 * Walks visible rows only, through the current row map, so rows already filtered out keep
	 * their flags. Setting true also hides the row. Setting false leaves rowHidden alone, so the
	 * row reappears only when the next refilter rebuilds rowHidden from the removal flags.
	 */
	public final void setRowsHiddenByRemoval(boolean flag) {
		int rowCount = getRowCount();
		for (int row = 0; row < rowCount; row++) {
			int rawRow = getRawRow(row);
			rowHiddenByRemoval[rawRow] = flag;
			if (flag)
				rowHidden[rawRow] = flag;
		}
	}

	/**
	 * The column parameter is a raw column
	 */
	public final void removeFilter(int rawCol) {
		addFilter(rawCol, null);
	}

	/**
	 * The header text is the reference symbol at the mapped raw column.
	 */
	public final String getColumnName(int visCol) {
		AlignLine refLine = gAlign.getRefseqAlignLine();
		int rawCol = getRawColumn(visCol);
		return refLine.getValueAt(rawCol);
	}

	public final AlignGroup getAlignGroup() {
		return gAlign;
	}

	/**
	 * A cell is a difference when its symbol has a positive frequency in its column and differs
	 * from the reference symbol. Out-of-range indices and empty cells give false, and so does the
	 * -1 returned for a zero-depth neighbourhood.
	 */
	public final boolean isDifference(int row, int visColumn) {
		if (row < 0 || visColumn < 0 || row >= getRowCount() || visColumn >= getColumnCount()) {
			return false;
		}

		int rawCol = getRawColumn(visColumn);
		double composition = 0;
		String value = (String) getValueAt(row, visColumn);
		if (!"".equals(value)) {
			composition = getCompositionFraction(visColumn, value);
		}
		return (composition > 0 && !getRefValueAt(rawCol).equals(value));
	}
	
	/**
	 * Builds a variant action string from the current column filters.
	 */
	public final String filtersToVariantActionString() {
		AlignGroup alignGroup = this.getAlignGroup();
		ReferenceSequence refSeq = alignGroup.getReferenceSequence();
		AlignLine refAlign = alignGroup.getRefseqAlignLine();
		HashMap<Integer, String> filters = this.getRawColumnFilters();
		// Filtered columns are handled in increasing raw order, so records come out in alignment
		// order.
		ArrayList<Integer> filteredCols = new ArrayList<Integer>(filters.keySet());
		Collections.sort(filteredCols);

		ArrayList<VariantOneActionRecord> actionList = new ArrayList<VariantOneActionRecord>();
		boolean buildingInsert = false;
		VariantOneActionRecord currentRecord = null;
		StringBuilder insertContents = new StringBuilder();

		boolean sawNFilter = false;
		for (int col: filteredCols) {
			int numericPosn;

			String posnLabel = alignGroup.getPosnLabel(col);

			// A label without a dot is parsed as it stands; a label with a dot takes its integer
			// part plus one, e.g. "12" gives 12 and "12.1" gives 13.
			int findDot = posnLabel.indexOf('.');
			if (findDot == -1) {
				numericPosn = Integer.parseInt(posnLabel);
			} else {
				numericPosn = Integer.parseInt(posnLabel.substring(0, findDot)) + 1;
			}

			boolean isInsert = alignGroup.isReferenceInsertion(col);
			String refValueHere = refAlign.getValueAt(col);
			String filterValueHere = filters.get(col).toUpperCase();
			sawNFilter = sawNFilter || (filterValueHere.equals("N"));

			// Insertion columns are merged into one record per numeric position. A new position
			// closes the open record, which is kept only if it gathered at least one symbol.
			if (isInsert) {
				// Continuing an insertion
				if ((currentRecord != null) && (currentRecord.getBegin() != numericPosn)) {
					// Bring a halt to current insertion
					if (insertContents.length() > 0) {
						currentRecord.setInsert(insertContents.toString());
						actionList.add(currentRecord);
					}
					currentRecord = null;					
				}
				if (currentRecord == null) {
					// New (or replacement) record
					currentRecord = VariantOneActionRecord.makeInsert(numericPosn);
					insertContents.setLength(0);

					// Filter values not found in "ACTGN", such as "-", add nothing to the
					// insertion.
					if ("ACTGN".indexOf(filterValueHere) != -1) {
						insertContents.append(filterValueHere);
					}
					// Only bit that is different from below
					buildingInsert = true;

					continue;
				} else {
					// Continuation
					if ("ACTGN".indexOf(filterValueHere) != -1) {
						insertContents.append(filterValueHere);
					}
					continue;
				}
			} else {
				// Wrap up and flush any insertion we might be in the middle of
				if (currentRecord != null) {
					// Wrap up / flush
					if (!buildingInsert) {
						LOG.error("Shouldn't get here unless building an insert");
					} else if (insertContents.length() > 0) {
						// was inserting, now time to flush
						currentRecord.setInsert(insertContents.toString());
						actionList.add(currentRecord);
					}

					currentRecord = null;
					buildingInsert = false;
				}
				
				// Now deal with current position (has previously all insertions been flushed)
				if (filterValueHere.equals("-")) {
					currentRecord = VariantOneActionRecord.makeDelete(numericPosn);
				} else if (filterValueHere.equals(refValueHere)) {
					currentRecord = VariantOneActionRecord.makeMatch(numericPosn);
				} else {
					currentRecord = VariantOneActionRecord.makeReplace(numericPosn);
					currentRecord.setChangeTo(filterValueHere.charAt(0));
				}
				currentRecord.setRefseqPart(refValueHere.toUpperCase());
				actionList.add(currentRecord);
				currentRecord = null;
				continue;
			}
		} // for
		
		// An insertion still open after the last column is flushed here.
		if (buildingInsert && insertContents.length() > 0) {
			// Wrap up / flush
			// was inserting, now time to flush
			currentRecord.setInsert(insertContents.toString());
			actionList.add(currentRecord);
		}

		// Look for sequential insertion / deletions and tween them with replace
		// Operates on actionList
		for (int i = 0; i < actionList.size() - 1; ++i) {
			VariantOneActionRecord r1 = actionList.get(i);
			VariantOneActionRecord r2 = actionList.get(i + 1);
			if (r1.getAction() == 'd' && r2.getAction() == 'i') {
				if (r1.getBegin() == r2.getBegin() - 1) {
					// Modify r1, r2
					convertToSub(r1, r2.getInsert().charAt(0), refSeq);
					if (r2.getInsert().length() == 1) {
						actionList.remove(r2); // reduce list size
					} else {
						r2.setInsert(r2.getInsert().substring(1));
					}
				}
			} else if (r1.getAction() == 'i' && r2.getAction() == 'd') {
				if (r1.getBegin() == r2.getBegin()) {
					String ins = r1.getInsert();
					convertToSub(r2, r1.getInsert().charAt(ins.length()-1), refSeq);

					if (r1.getInsert().length() == 1) {
						actionList.remove(r1); // reduce list size
					} else {
						r1.setInsert(ins.substring(0, ins.length() - 1));
					}
				}
			}
		}

		// Record strings are concatenated with no separator.
		StringBuilder actionString = new StringBuilder();
		for (VariantOneActionRecord actionRecord: actionList) {
			actionString.append(actionRecord.toString());
		}

		return actionString.toString();
	}
	
	/**
	 * Looks up the reference base at the record's begin minus the sequence start; with start 100
	 * and begin 105 it reads index 5. An equal base turns the record into a match 'm', otherwise
	 * into a substitution 's' to changeTo.
	 */
	private void convertToSub(VariantOneActionRecord rec, char changeTo, ReferenceSequence refseq) {
		char was = refseq.getSequence().charAt(rec.getBegin() - refseq.getStartPos());
		if (changeTo == was) {
			rec.setAction('m');
		} else {
			rec.setAction('s');
			rec.setChangeTo(changeTo);
		}		
	}

	/**
	 * The column parameter is a raw column
	 */
	public final void addFilter(int rawCol, String value) {
		// Applies the filter at once, without allowing interruption.
		addFilter(rawCol, value, true);
	}

	/**
	 * The column parameter is a raw column
	 */
	public final void addFilter(int rawCol, String value, boolean executeFilter) {
		// With interruption disabled, the exception is only logged.
		try {
			addFilter(rawCol, value, executeFilter, false);
		} catch (InterruptedException e) {
			LOG.error("Unexpected InterruptedException " + e);
		}
	}

	/**
	 * The column parameter is a raw column
	 */
	public final void addFilter(int rawCol, String value, boolean executeFilter, boolean allowInterrupt) throws InterruptedException {
		// Refilters only when the map changed and executeFilter is set. Passing false lets several
		// filters be added before a single addFilterEnd call.
		boolean changed = addOneFilter(rawCol, value);

		if (changed) {
			if (executeFilter) {
				addFilterEnd(allowInterrupt);
			}
		}
	}

	public final void addFilterEnd(boolean allowInterrupt) throws InterruptedException {
		// Reruns orientation and column filtering, then notifies the table.
		applyOrientationAndColumnFilters(allowInterrupt);
		fireTableStructureChanged();
	}

	/**
	 * Returns whether the filter map changed. A null value removes an existing filter and a new or
	 * different value is stored; re-adding the same value or removing an absent filter changes
	 * nothing.
	 */
	public final boolean addOneFilter(int rawCol, String value) {
		boolean changed = false;

		HashMap<Integer, String> filters = getRawColumnFilters();
		Integer filterKey = rawCol;

		if (value == null) {
			if (filters.containsKey(filterKey)) {
				filters.remove(filterKey);
				changed = true;
			}
		} else {
			if (filters.containsKey(filterKey)) {
				String currentFilter = filters.get(filterKey);
				if (!currentFilter.equals(value)) {
					filters.put(filterKey, value);
					changed = true;
				}
			} else {
				filters.put(filterKey, value);
				changed = true;
			}
		}

		return changed;
	}

	public final void removeAllFilters() {
		try {
			removeAllFilters(false);
		} catch (InterruptedException e) {
			LOG.error("Unexpected InterruptedException " + e);
		}
	}

	/**
	 * Resets the filter map to empty and refilters; the catch only rethrows a cancellation.
	 */
	public final void removeAllFilters(boolean allowInterrupt) throws InterruptedException {
		try {
			initializeFilters(allowInterrupt);
			fireTableStructureChanged();
		} catch (InterruptedException e) {
			throw e;
		}
	}

	public final boolean isDifferenceColumn(int col) {
		// Indexed by visible column.
		return differenceColumn[col];
	}

	public final double getCompositionFraction(int row, int col) {
		Object cell = getValueAt(row, col);
		return getCompositionFraction(col, cell);
	}

	/**
	 * Divides the value's count in the visible column by that column's depth, but when a column
	 * within five visible columns on either side has at least ten times that depth, the larger
	 * depth is used. E.g. count 3, depth 4 and a neighbour depth of 50: 50 >= 40, so the result is
	 * 3/50 = 0.06. A zero column depth always takes the neighbourhood maximum, so -1 comes back
	 * only when the whole window has zero depth.
	 */
	public final double getCompositionFraction(int col, Object value) {
		int valueCnt = positionStats[col].getSymbolCount(value);
		int colDepth = getDepthAt(col);

		final int neighborWidth = 5;
		int neighborLow = Math.max(0, col - neighborWidth);
		int neighborHigh = Math.min(col + neighborWidth, getColumnCount() - 1);

		int maxDepth = 0;
		for (int i = neighborLow; i <= neighborHigh; ++i) {
			int iDepth = getDepthAt(i);
			if (iDepth > maxDepth) {
				maxDepth = iDepth;
			}
		}

		// If the max neighborhood counts are substantially more than used here.
		if (maxDepth >= (10 * colDepth)) {
			colDepth = maxDepth;
		}

		if (colDepth == 0) {
			return -1;
		}

		return (1.0 * valueCnt) / colDepth;
	}

	protected final AlignLine getAlignmentAt(int row) {
		return getAlignmentAtRaw(getRawRow(row));
	}

	protected final AlignLine getAlignmentAtRaw(int rawRow) {
		// Takes a raw row index into the group's other align lines.
		return (AlignLine) gAlign.getOtherAlignLines().elementAt(rawRow);
	}

	/**
	 * Returns one specifier per visible row, in display order, carrying the line's name and read
	 * data.
	 */
	public final List<ReadSpecifier> getAlignLineReadSpecifiers() {
		int numRows = getRowCount();
		List<ReadSpecifier> specs = new ArrayList<ReadSpecifier>(); 
		for (int i = 0; i < numRows; ++i) {
			AlignLine al = getAlignmentAt(i);
			
			AlignMeta meta = al.getMeta();
			specs.add(new ReadSpecifier(meta.getName(), meta.getReadData()));
		}
		return specs;
	}

	/**
	 * Builds a new depth array from the driver's strand arrays, using this model when the driver
	 * is null. The last branch, which covers joint orientation, counts a column only when both
	 * strands are present: forward 3 and reverse 2 give 5, forward 3 and reverse 0 give 0.
	 */
	private void setUnfilteredDepthByOrientation(AlignTableModel driver) {
		int width = getRawColumnCount();
		int orientCode = getReadOrientationCode();
		int[] unfilteredDepth = new int[width];
		
		if (driver == null) {
			driver = this;
		}

		if (orientCode == USE_FORWARD_ORIENTATION) {
			System.arraycopy(driver.unfilteredForwardDepth, 0, unfilteredDepth, 0, width);
		} else if (orientCode == USE_REVERSE_ORIENTATION) {
			System.arraycopy(driver.unfilteredReverseDepth, 0, unfilteredDepth, 0, width);
		} else if (orientCode == USE_EITHER_ORIENTATION) {
			for (int i = 0; i < width; i++) {
				unfilteredDepth[i] = driver.unfilteredReverseDepth[i] + driver.unfilteredForwardDepth[i];
			}
		} else {
			for (int i = 0; i < width; i++) {
				int forward = driver.unfilteredForwardDepth[i];
				int reverse = driver.unfilteredReverseDepth[i];
				if (forward > 0 && reverse > 0) {
					unfilteredDepth[i] = forward + reverse;
				}
			}
		}

		setUnfilteredDepth(unfilteredDepth);
	}

	private void initUnfilteredDepth() {
		// For a global group, each unremoved row adds its forward and reverse read counts to every
		// raw column in its alignment span. Otherwise the driver's arrays are reused, so a
		// non-global group needs a driver model.
		if (gAlign.isGlobal()) {
			int width = getRawColumnCount();

			int[] unfilteredForwardDepth = new int[width];
			int[] unfilteredReverseDepth = new int[width];

			for (int i = 0; i < width; i++) {
				unfilteredForwardDepth[i] = 0;
				unfilteredReverseDepth[i] = 0;
			}

			// Relies on the maps being null at this point, so visible row i is raw row i.
			int rows = getRowCount();
			boolean[] hidden = this.getRowHiddenByRemoval();

			for (int i = 0; i < rows; i++) {
				if (!hidden[getRawRow(i)]) {
					int minRawCol = getMinRawColumn(i);
					int maxRawCol = getMaxRawColumn(i);

					AlignLine currAlignLine = getAlignmentAt(i);
					AlignMeta meta = currAlignLine.getMeta();
					int addedForwardDepth = meta.getForwardReadCount();
					int addedReverseDepth = meta.getReverseReadCount();

					for (int j = minRawCol; j <= maxRawCol; j++) {
						unfilteredForwardDepth[j] += addedForwardDepth;
						unfilteredReverseDepth[j] += addedReverseDepth;
					}
				}
			}

			setUnfilteredForwardDepth(unfilteredForwardDepth);
			setUnfilteredReverseDepth(unfilteredReverseDepth);

			setUnfilteredDepthByOrientation(null);
		} else {
			// The arrays are shared with the driver by reference and are not copied.
			setUnfilteredForwardDepth(driverModel.getUnfilteredForwardDepth());
			setUnfilteredReverseDepth(driverModel.getUnfilteredReverseDepth());
			setUnfilteredDepthByOrientation(driverModel);
		}
	}

	private void recalcDifferenceStats() {
		try {
			recalcDifferenceStats(false);
		} catch (InterruptedException e) {
			LOG.error("Unexpected InterruptedException " + e);
		}
	}

	/**
	 * Recounts symbols for every visible column over the visible rows, keeping forward and reverse
	 * read counts in separate tallies. It then merges the tallies according to the orientation and
	 * flags the columns that differ from the reference.
	 */
	private void recalcDifferenceStats(boolean allowInterrupt) throws InterruptedException {
		Object progressKey = new Object();
		double nextUpdate = 0.1;

		AllGlobal.progressModel.start(progressKey, allowInterrupt);
		if (allowInterrupt) {
			installCancellationListener(AllGlobal.progressModel, progressKey);
		}
		stopComputing = false;

		// The arrays are sized by the current visible column count, so they are indexed by visible
		// column.
		int width = getColumnCount();
		differenceColumn = new boolean[width];
		positionStats = new AlignColumnCount[width];

		AlignColumnCount positionForwardStats[] = new AlignColumnCount[width];
		AlignColumnCount positionReverseStats[] = new AlignColumnCount[width];

		for (int i = 0; i < width; i++) {
			positionForwardStats[i] = new AlignColumnCount();
			positionReverseStats[i] = new AlignColumnCount();
			differenceColumn[i] = false;
		}

		int rows = getRowCount();
		AlignLine referenceLine = gAlign.getRefseqAlignLine();

		for (int i = 0; i < rows; i++) {
			if (stopComputing) {
				AllGlobal.progressModel.cancel(progressKey);
				throw new InterruptedException("Asked to cancel computation");
			}

			// Progress text and value are updated about once per tenth of the rows.
			double percent = (1.0 * i) / rows;

			if (percent >= nextUpdate) {
				AllGlobal.progressModel.setText(progressKey, RESOURCES.getString("GALIGN_LOAD_DIFFS"));
				AllGlobal.progressModel.setProgress(progressKey, percent);
				nextUpdate += .1;
			}

			int minRawCol = getMinRawColumn(i);
			int maxRawCol = getMaxRawColumn(i);

			int minCol = minRawCol;
			int maxCol = maxRawCol;

			// When the inverse maps exist, the row's raw span is converted to visible columns. A
			// missing entry widens the span to the table edge, and the upper end is clamped to the
			// last visible column.
			ArrayList invMin = getInvMinFilteredColumnMap();
			ArrayList invMax = getInvMaxFilteredColumnMap();
			if (invMin != null && invMax != null) {
				Integer minColInteger = (Integer) invMin.get(minRawCol);
				Integer maxColInteger = (Integer) invMax.get(maxRawCol);
				minCol = (minColInteger == null) ? 0 : minColInteger.intValue();
				maxCol = (maxColInteger == null) ? (width - 1) : maxColInteger.intValue();
				if (maxCol > (width - 1)) {
					maxCol = width - 1;
				}
			}

			AlignLine currAlignLine = getAlignmentAt(i);
			AlignMeta meta = currAlignLine.getMeta();
			int addedForwardDepth = meta.getForwardReadCount();
			int addedReverseDepth = meta.getReverseReadCount();

			for (int j = minCol; j <= maxCol; j++) {
				int rawCol = getRawColumn(j);
				String valString = currAlignLine.getValueAt(rawCol);
				// Empty cells and "X" are not counted. Other symbols are upper-cased, with a gap
				// kept as "-", and weighted by the row's forward and reverse read counts.
				if (!valString.equals("") && !valString.equals("X")) {
					String valStringUpper = (valString.equals("-")) ? "-" : valString.toUpperCase();
					positionForwardStats[j].addSymbol(valStringUpper, addedForwardDepth);
					positionReverseStats[j].addSymbol(valStringUpper, addedReverseDepth);
				}
			} // end for j
		} // end for i (row)

		int orientCode = getReadOrientationCode();
		for (int j = 0; j < width; j++) {
			if (stopComputing) {
				AllGlobal.progressModel.cancel(progressKey);
				throw new InterruptedException("Asked to cancel computation");
			}
			int rawCol = getRawColumn(j);

			// Joint orientation passes minJointAgreement to intersectAddIn, either orientation
			// adds the two tallies, forward takes the forward tally, and any other code takes the
			// reverse tally.
			if (orientCode == USE_JOINT_ORIENTATION) {
				positionStats[j] = (AlignColumnCount) positionForwardStats[j].clone();
				positionStats[j].intersectAddIn(positionReverseStats[j], minJointAgreement);
			} else if (orientCode == USE_EITHER_ORIENTATION) {
				positionStats[j] = (AlignColumnCount) positionForwardStats[j].clone();
				positionStats[j].addIn(positionReverseStats[j]);
			} else if (orientCode == USE_FORWARD_ORIENTATION) {
				positionStats[j] = (AlignColumnCount) positionForwardStats[j].clone();
			} else {
				positionStats[j] = (AlignColumnCount) positionReverseStats[j].clone();
			}

			AlignColumnCount jStat = positionStats[j];

			String refString = referenceLine.getValueAt(rawCol);

			int posTotal = jStat.getCountTotal();
			int posOther = jStat.getCountOther();
			int posRefCount = jStat.getSymbolCount(refString);

			// A column differs when its counts are neither all reference nor all reference plus
			// other. E.g. total 10, reference 7 and other 3 give false; reference 7 and other 1
			// give true.
			differenceColumn[j] = (posTotal != posRefCount && posTotal != (posRefCount + posOther));
		}

		AllGlobal.progressModel.finish(progressKey);

	}

	private void initializeFilters() {
		try {
			initializeFilters(false);
		} catch (InterruptedException e) {
			LOG.error("Unexpected InterruptedException " + e);
		}
	}

	private void initializeFilters(boolean allowInterrupt) throws InterruptedException {
		setRawColumnFilters(new HashMap<Integer, String>());
		applyOrientationAndColumnFilters(allowInterrupt);
	}

	/**
	 * Rebuilds the row map to list, in raw order, every raw row not hidden by removal.
	 */
	private void setFilteredRowMapFromHiddenByRemoval() {
		ArrayList<Integer> rowMap = new ArrayList<Integer>();

		boolean[] hiddenByRemoval = getRowHiddenByRemoval();
		for (int i = 0; i < hiddenByRemoval.length; i++) {
			if (!hiddenByRemoval[i]) {
				rowMap.add(new Integer(i));
			}
		}

		setFilteredRowMap(rowMap);
	}

	private void applyOrientationAndColumnFilters(boolean allowInterrupt) throws InterruptedException {
		// Each row's hidden flag starts from its removal flag, so flags set by earlier filtering
		// are dropped. Forward and reverse orientation also hide rows with no reads on that
		// strand; either and joint hide nothing more.
		boolean[] rowHidden = this.getRowHiddenByRemoval().clone();
		int orientCode = getReadOrientationCode();
		int rawRowCount = getRawRowCount();

		int minReadAcc = this.getMinQueryAcc();
		for (int rawRow = 0; rawRow < rawRowCount; rawRow++) {
			boolean hide = rowHidden[rawRow];
			if (!hide) {
				AlignLine alignLine = getAlignmentAtRaw(rawRow);

				if (orientCode == AlignTableModel.USE_FORWARD_ORIENTATION) {
					hide = (alignLine.getMeta().getForwardReadCount() == 0);
				} else if (orientCode == AlignTableModel.USE_REVERSE_ORIENTATION) {
					hide = (alignLine.getMeta().getReverseReadCount() == 0);
				}

				rowHidden[rawRow] = hide;
			}
		}

		setRowHidden(rowHidden);
		applyColumnFilters(allowInterrupt);
	}

	/**
	 * The column parameter is a visible column
	 */
	public final String getColumnFilter(int visCol) {
		// Translates the visible column to the raw key used by the filter map; returns null when
		// that column has no filter.
		Integer columnInteger = getRawColumn(visCol);
		HashMap columnFilters = getRawColumnFilters();
		return (String) (columnFilters.containsKey(columnInteger) ? columnFilters.get(columnInteger) : null);
	}

	/**
	 * Orders rows by their AlignLine ordering. The sorted values are raw rows but getAlignmentAt
	 * maps through the row map, so both callers sort only while the row map is null.
	 */
	private class AlignmentComparator implements Comparator<Integer> {
		private AlignTableModel atm;

		public AlignmentComparator(AlignTableModel atm) {
			this.atm = atm;
		}

		public int compare(Integer o1, Integer o2) {
			return atm.getAlignmentAt(o1).compareTo(atm.getAlignmentAt(o2));
		}
	}

	/**
	 * For each visible column whose reference symbol is a gap, adds a "-" filter on its raw column
	 * when the share of gap reads exceeds percentageCutoff; the filters are recorded but not
	 * applied. E.g. 8 gaps out of 10 with a cutoff of 0.5 gives 0.8 and a filter. Zero gaps out of
	 * a zero total gives NaN, which never exceeds the cutoff.
	 */
	private void autoGapRemovalFilter(float percentageCutoff) {
		int colCount = getColumnCount();

		Object progressKey = new Object();
		AllGlobal.progressModel.start(progressKey, false);

		double nextUpdate = 0;

		AlignColumnCount acc[] = getPositionStats();
		for (int col = 0; col < colCount; ++col) {
			double percent = (1.0 * col) / colCount;

			if (percent >= nextUpdate) {
				AllGlobal.progressModel.setText(progressKey, RESOURCES.getString("GALIGN_REMOVE_RAREGAPS"));
				AllGlobal.progressModel.setProgress(progressKey, percent);
				nextUpdate += 0.1;
			}

			int rawCol = getRawColumn(col);
			String refVal = getRefValueAt(rawCol);

			if (refVal.equals("-")) {
				int readGapCount = acc[col].getCountGap();
				float gapPercent = ((float) readGapCount)/acc[col].getCountTotal();
				if (gapPercent > percentageCutoff) {
					addFilter(rawCol, "-", false);
				}
			}
		}
		AllGlobal.progressModel.finish(progressKey);
	}

	private void removeRowColumnMaps() {
		setInvMinFilteredColumnMap(null);
		setInvMaxFilteredColumnMap(null);
		setFilteredRowMap(null);
		setFilteredColumnMap(null);
	}

	private void applyColumnFilters() {
		try {
			applyColumnFilters(false);
		} catch (InterruptedException e) {
			LOG.error("Unexpected InterruptedException" + e);
		}
	}

	/**
	 * Rebuilds the visible rows and columns in three steps. It hides rows that fail a filter and
	 * sorts the rest, then recomputes statistics, then drops columns that are gaps in both the
	 * reference and the reads and compacts the statistics to the new column indices.
	 */
	private void applyColumnFilters(boolean allowInterrupt) throws InterruptedException {
		ArrayList<Integer> rowMap = new ArrayList<Integer>();
		ArrayList<Integer> colMap = new ArrayList<Integer>();
		ArrayList<Integer> invMinColMap = new ArrayList<Integer>();
		ArrayList<Integer> invMaxColMap = new ArrayList<Integer>();

		HashMap<Integer, String> columnFilters = getRawColumnFilters();
		// With no filters, inclusive filtering is switched off; it stays off until doAssembly or
		// setInclusiveFiltering turns it on.
		if (columnFilters.size() == 0) {
			setInclusiveFiltering(false);
		}

		Object progressKey = new Object();
		AllGlobal.progressModel.start(progressKey, allowInterrupt);
		if (allowInterrupt) {
			installCancellationListener(AllGlobal.progressModel, progressKey);
		}
		stopComputing = false;

		// From here until the new maps are installed, isRowHidden, getValueAt and getMinRawColumn
		// below receive raw indices.
		setFilteredRowMap(null);
		setFilteredColumnMap(null);
		setInvMinFilteredColumnMap(null);
		setInvMaxFilteredColumnMap(null);

		// With the maps cleared, these counts are the raw counts
		int rawRowCount = getRowCount();
		int rawColCount = getColumnCount();
		boolean[] emptyColumn = new boolean[rawColCount];
		int filterRowCount = 0;

		AlignLine refLine = gAlign.getRefseqAlignLine();
		AlignLine consLine = gAlign.getConsAlignLine();
		// A column becomes a removal candidate when the reference has a gap there and the
		// consensus, if present, is also a gap or empty; candidates are confirmed later from the
		// read counts.
		for (int col = 0; col < rawColCount; ++col) {
			emptyColumn[col] = refLine.getValueAt(col).equals("-");
			if (emptyColumn[col] && consLine != null) { // Probably a degenerate alignment. Then must check consensus.
				String consValue = consLine.getValueAt(col);
				boolean consEmpty = consValue.equals("-")  || consValue.equals("");
				if (!consEmpty) {
					emptyColumn[col] = false; // Consensus not all gap. Therefore not an empty column.
				}
			}
		}

		float nextUpdate = 0;

		// Precompute flag outside inner loop.  Doesn't change in loop.
		boolean doInclusiveFilter = isInclusiveFiltering();

		for (int row = 0; row < rawRowCount; row++) {
			if (stopComputing) {
				AllGlobal.progressModel.cancel(progressKey);
				throw new InterruptedException("Asked to cancel computation");
			}

			double percent = (1.0 * row) / rawRowCount;

			if (percent >= nextUpdate) {
				AllGlobal.progressModel.setText(progressKey, RESOURCES.getString("GALIGN_APPLY_FILTER"));
				AllGlobal.progressModel.setProgress(progressKey, percent);
				nextUpdate += 0.1;
			}

			// rowHidden already reflects orientation and removal, as set by
			// applyOrientationAndColumnFilters.
			boolean keepRow = !isRowHidden(row);

			if (keepRow)
			{
				if (columnFilters.size() > 0) {
					int minRawCol = getMinRawColumn(row);
					int maxRawCol = getMaxRawColumn(row);

					for (Map.Entry<Integer,String> entry: columnFilters.entrySet()) {
						Integer colInteger = entry.getKey();
						int columnInt = colInteger.intValue();

						// A row fails on the first filter whose symbol differs from its cell.
						// Under inclusive filtering, filters outside the row's span are ignored,
						// so a short read is not rejected for columns it does not cover.
						if (!doInclusiveFilter || (doInclusiveFilter && (columnInt >= minRawCol && columnInt <= maxRawCol))) {
							String filterValue = entry.getValue();
							String colValue = (String) getValueAt(row, columnInt);

							if (!colValue.equals(filterValue)) {
								keepRow = false;

								break;
							}
						}
					} // for key
				}

				if (keepRow) {
					rowMap.add(filterRowCount++, Integer.valueOf(row));
				} else {
					// A failing row is also marked in rowHidden, which later refilters rebuild
					// from the removal flags.
					setRowHidden(row, true);
				}
			}
		} // for row

		// Sorted while the row map is still null; see AlignmentComparator.
		Collections.sort(rowMap, new AlignmentComparator(this));

		setFilteredRowMap(rowMap);

		int filterColCount = 0;
		nextUpdate = 0;

		try {
			// Runs with the new row map but no column map, so the statistics are computed per raw
			// column.
			recalcDifferenceStats(allowInterrupt);
		} catch (InterruptedException e) {
			AllGlobal.progressModel.cancel(progressKey);
			throw e;
		}

		for (int rawCol = 0; rawCol < rawColCount; ++rawCol) {
			double percent = (1.0 * rawCol) / rawColCount;

			if (percent >= nextUpdate) {
				AllGlobal.progressModel.setText(progressKey, RESOURCES.getString("GALIGN_REMOVE_GAPS"));
				AllGlobal.progressModel.setProgress(progressKey, percent);
				nextUpdate += 0.1;
			}

			AlignColumnCount rawAcc = positionStats[rawCol];

			// A candidate column is dropped only if every counted read is a gap, or the gaps plus
			// other make up the total. E.g. total 10 with 9 gaps and 1 other drops it; 8 gaps and
			// 1 other keeps it.
			if (emptyColumn[rawCol]) {
				int gapCount = rawAcc.getCountGap();
				int totalCount = rawAcc.getCountTotal();
				int otherCount = rawAcc.getCountOther();
				emptyColumn[rawCol] = (gapCount == totalCount || (gapCount+otherCount) == totalCount);
			}

			// Kept columns are compacted in place. filterColCount never exceeds rawCol, so each
			// entry is read before its slot can be overwritten. For columns 0 to 4 with column 2
			// dropped, colMap is [0,1,3,4], invMin is [0,1,2,2,3] and invMax is [0,1,3,2,3].
			if (!emptyColumn[rawCol]) {
				colMap.add(filterColCount, rawCol);
				positionStats[filterColCount] = positionStats[rawCol];
				differenceColumn[filterColCount] = differenceColumn[rawCol];
				invMaxColMap.add(rawCol, Integer.valueOf(filterColCount));
				invMinColMap.add(rawCol, Integer.valueOf(filterColCount));
				filterColCount++;
			} else {
				invMinColMap.add(rawCol, Integer.valueOf(filterColCount));
				invMaxColMap.add(rawCol, Integer.valueOf(filterColCount + 1));
			}
		}

		setFilteredColumnMap(colMap);
		setInvMaxFilteredColumnMap(invMaxColMap);
		setInvMinFilteredColumnMap(invMinColMap);

		AllGlobal.progressModel.finish(progressKey);
	}

	private int getRawRowCount() {
		return gAlign.getOtherAlignLines().size();
	}

	/**
	 * Counts visible rows; with no row map every raw row is counted, hidden ones included.
	 */
	public final int getRowCount() {
		ArrayList filteredRowMap = getFilteredRowMap();
		return (filteredRowMap == null) ? getRawRowCount() : filteredRowMap.size();
	}

	private void setRawColumnCount(int count) {
		rawColumnCount = count;
	}

	public final int getRawColumnCount() {
		return this.rawColumnCount;
	}

	public final int getColumnCount() {
		ArrayList filteredColumnMap = getFilteredColumnMap();
		return (filteredColumnMap == null) ? getRawColumnCount() : filteredColumnMap.size();
	}

	/**
	 * Maps a visible row through the row map, or returns it unchanged when the map is null.
	 */
	public final int getRawRow(int row) {
		ArrayList<Integer> filteredRowMap = getFilteredRowMap();
		if (filteredRowMap != null) {
			row = filteredRowMap.get(row).intValue();
		}
		return row;
	}

	public final int getRawColumn(int col) {
		ArrayList<Integer> filteredColumnMap = getFilteredColumnMap();
		if (filteredColumnMap != null) {
			col = filteredColumnMap.get(col).intValue();
		}
		return col;
	}

	/**
	 * Returns the visible index of rawCol. When that column was dropped, it returns the visible
	 * column just before it, or 0 when none precedes it. E.g. with colMap [0,1,3,4], raw 3 gives 2
	 * and raw 2 gives 1.
	 */
	public final int getVisibleColumn(int rawCol) {
		int col = rawCol;
		ArrayList<Integer> filteredColumnMap = getFilteredColumnMap();

		if (filteredColumnMap != null) {
			col = 0;

			for (int i = 0; i < filteredColumnMap.size(); ++i) {
				int aRaw = filteredColumnMap.get(i).intValue();
				if (rawCol == aRaw) {
					col = i;
					break;
				}
				if (aRaw > rawCol) {
					break;
				}
				col = i;
			}
		}

		return col;
	}

	/**
	 * Only the row index is used; the count comes from that row's metadata, as in the two methods
	 * below.
	 */
	public final int getForwardDepthAt(int visRow, int visColumn) {
		int rawRow = getRawRow(visRow);
		AlignLine alignData = (AlignLine) gAlign.getOtherAlignLines().elementAt(rawRow);
		return alignData.getMeta().getForwardReadCount();
	}

	public final int getReverseDepthAt(int visRow, int visColumn) {
		int rawRow = getRawRow(visRow);
		AlignLine alignData = (AlignLine) gAlign.getOtherAlignLines().elementAt(rawRow);
		return alignData.getMeta().getReverseReadCount();
	}

	public final int getReadDepthAt(int visRow, int visColumn) {
		int rawRow = getRawRow(visRow);
		AlignLine alignData = (AlignLine) gAlign.getOtherAlignLines().elementAt(rawRow);
		return alignData.getReadDepth();
	}

	public final int getDepthAt(int visColumn) {
		return getDepthAt(visColumn, getFrequencyCode());
	}

	/**
	 * Global frequency reads the unfiltered depth at the raw column. Relative frequency, or a
	 * missing depth array, uses the total counted in the visible column's statistics. The initial
	 * value of 1 is always overwritten.
	 */
	public final int getDepthAt(int visColumn, int frequencyCode) {
		int[] unfilteredDepth = getUnfilteredDepth();
		int depth = 1;
		if (unfilteredDepth != null) {
			if (frequencyCode == USE_GLOBAL_FREQUENCY) {
				int rawCol = getRawColumn(visColumn);
				depth = unfilteredDepth[rawCol];
			} else {
				depth = getPositionStats()[visColumn].getCountTotal();
			}
		} else {
			depth = getPositionStats()[visColumn].getCountTotal();
		}

		return depth;
	}

	/**
	 * Row and column are visible indices.
	 */
	public final Object getValueAt(int row, int column) {
		int rawRow = getRawRow(row);
		AlignLine alignData = (AlignLine) gAlign.getOtherAlignLines().elementAt(rawRow);
		return alignData.getValueAt(getRawColumn(column));
	}

	/**
	 * Returns null when statistics are absent or col is out of range; otherwise returns the bases
	 * AlignColumnCount reports for that column.
	 */
	public final Object[] getColumnBases(int col) {
		AlignColumnCount[] positionStats = getPositionStats();

		Object[] result = null;
		if (positionStats != null && col >= 0 && col < positionStats.length) {
			result = positionStats[col].getBases(false);
		}

		return result;
	}

	/**
	 * Takes a raw column, unlike most accessors here.
	 */
	public final String getRefValueAt(int rawCol) {
		AlignLine al = gAlign.getRefseqAlignLine();
		return al.getValueAt(rawCol);
	}

	public final HashMap<Integer, String> getRawColumnFilters() {
		return rawColumnFilters;
	}

	public final void setRawColumnFilters(HashMap<Integer, String> rawColumnFilters) {
		this.rawColumnFilters = rawColumnFilters;
	}

	public final ArrayList<Integer> getFilteredRowMap() {
		return filteredRowMap;
	}

	private void setFilteredRowMap(ArrayList<Integer> filteredRowMap) {
		this.filteredRowMap = filteredRowMap;
	}

	public final ArrayList<Integer> getFilteredColumnMap() {
		return filteredColumnMap;
	}

	public final void setFilteredColumnMap(ArrayList<Integer> filteredColumnMap)
	{
		this.filteredColumnMap = filteredColumnMap;
	}

	public final AlignColumnCount[] getPositionStats() {
		return positionStats;
	}

	public final void setPositionStats(AlignColumnCount[] positionStats) {
		this.positionStats = positionStats;
	}

	public final boolean isInclusiveFiltering() {
		return inclusiveFiltering;
	}

	public final void setInclusiveFiltering(boolean inclusiveFiltering) {
		this.inclusiveFiltering = inclusiveFiltering;
	}

	public final ArrayList getInvMaxFilteredColumnMap() {
		return invMaxFilteredColumnMap;
	}

	public final void setInvMaxFilteredColumnMap(ArrayList<Integer> invMaxFilteredColumnMap) {
		this.invMaxFilteredColumnMap = invMaxFilteredColumnMap;
	}

	public final ArrayList<Integer> getInvMinFilteredColumnMap() {
		return invMinFilteredColumnMap;
	}

	public final void setInvMinFilteredColumnMap(ArrayList<Integer> invMinFilteredColumnMap) {
		this.invMinFilteredColumnMap = invMinFilteredColumnMap;
	}

	public final boolean[] getRowHiddenByRemoval() {
		return rowHiddenByRemoval;
	}

	public final void setRowHiddenByRemoval(boolean[] rowHidden) {
		this.rowHiddenByRemoval = rowHidden;
	}

	public final void setRowHidden(boolean[] rowHidden) {
		this.rowHidden = rowHidden;
	}

	public final boolean[] getRowHidden() {
		return this.rowHidden;
	}

	public final boolean isRowHidden(int rawRow) {
		// Indexed by raw row.
		return rowHidden[rawRow];
	}

	public final void setRowHidden(int rawRow, boolean flag) {
		rowHidden[rawRow] = flag;
	}

	/**
	 * Returns the row's minimum alignment offset, which the filtering and counting code uses as
	 * the first raw column the row covers.
	 */
	public final int getMinRawColumn(int row) {
		int rawRow = getRawRow(row);
		AlignLine alignData = (AlignLine) gAlign.getOtherAlignLines().elementAt(rawRow);
		return alignData.getMinAlignmentOffset();
	}

	public final int getMaxRawColumn(int row) {
		int rawRow = getRawRow(row);
		AlignLine alignData = (AlignLine) gAlign.getOtherAlignLines().elementAt(rawRow);
		return alignData.getMaxAlignmentOffset();
	}

	/**
	 * Binds a listener to the calling thread. On cancel, the listener sets stopComputing and
	 * interrupts that thread, and the loops polling the flag then cancel their progress entry and
	 * throw InterruptedException. Each call adds a new listener.
	 */
	private void installCancellationListener(MultiProgressModel mpm, Object progressKey) {
		final Thread currentThread = Thread.currentThread();

		CancellationListener stopIt = new CancellationListener(mpm, progressKey, new Runnable() {
			public void run() {
				stopComputing = true;
				currentThread.interrupt();
				LOG.info("Got cancel, stopComputing=" + stopComputing);
			}
		});

		mpm.addMultiProgressListener(stopIt);
	}

	/** Perform an assembly of the model in progress -- may take a while. */
	public final void doAssembly(boolean allowInterrupt) throws InterruptedException {
		setInclusiveFiltering(true);

		try {
			fastAssemble(allowInterrupt);
			recalcDifferenceStats(allowInterrupt);
		} catch (InterruptedException e) {
			throw e;
		}

		fireTableStructureChanged();
	}

	/**
	 * Walks raw columns left to right, tallying the symbols of visible rows that cover each
	 * column, weighted by read depth. The majority symbol becomes that column's filter, and rows
	 * that disagree are hidden. A row gains age equal to its read depth for each column it agrees
	 * on; once any row has age, only rows aged at least 0.7 times the largest age are tallied, so
	 * well-supported reads steer the later columns.
	 */
	private void fastAssemble(boolean allowInterrupt) throws InterruptedException {
		final int minConstraintAge = 1;

		int rawColCount = getRawColumnCount();
		int rawRowCount = getRawRowCount();
		HashMap<Integer, String> columnFilters = getRawColumnFilters();
		AlignColumnCount colCount = new AlignColumnCount();
		ArrayList<Integer> colMap = new ArrayList<Integer>();
		ArrayList<Integer> invMinColMap = new ArrayList<Integer>();
		ArrayList<Integer> invMaxColMap = new ArrayList<Integer>();

		boolean[] emptyColumn = new boolean[rawColCount];
		boolean[] inConstraints = new boolean[rawRowCount];
		int[] rawRowAge = new int[rawRowCount];

		for (int rawRow = 0; rawRow < rawRowCount; ++rawRow) {
			inConstraints[rawRow] = false;
			rawRowAge[rawRow] = 0;
		}
		boolean startedConstraints = false;

		AlignLine refline = gAlign.getRefseqAlignLine();
		// Only reference-gap columns are candidates for dropping, and a non-gap majority keeps a
		// column.
		for (int rawCol = 0; rawCol < rawColCount; ++rawCol) {
			emptyColumn[rawCol] = refline.getValueAt(rawCol).equals(AlignColumnCount.getSymbolGap());
		}

		int filterColCount = 0;
		// Before any column is assembled, startedConstraints is false, so every covering row is
		// tallied regardless of the cutoff.
		int maxActiveAge = minConstraintAge;

        Object progressKey = new Object();
        double nextUpdate = 0.0;

		AllGlobal.progressModel.start(progressKey, allowInterrupt);
		if (allowInterrupt) {
			installCancellationListener(AllGlobal.progressModel, progressKey);
		}
		stopComputing = false;

		for (int rawCol = 0; rawCol < rawColCount; ++rawCol) {
			if (stopComputing) {
				AllGlobal.progressModel.cancel(progressKey);
				LOG.debug("fastAssemble Got stop =" + stopComputing);
				throw new InterruptedException("Asked to cancel computation");
			}

			double percent = (1.0 * rawCol) / rawColCount;

			if (percent >= nextUpdate) {
				AllGlobal.progressModel.setText(progressKey, "Assemble " + rawCol + "/" + rawColCount);
				AllGlobal.progressModel.setProgress(progressKey, percent);
				nextUpdate += 0.1;
			}
			colCount.init();

			Integer rawColInteger = rawCol;
			// The row count shrinks as disagreeing rows leave the row map, so it is read again for
			// each column, and symbolAtRow is indexed by visible row.
			int rowCount = getRowCount();
			String[] symbolAtRow = new String[rowCount];
			int consideredCount = 0;
			// E.g. a largest age of 10 gives a cutoff of 7.0, so a row aged 6 is not tallied for
			// this column.
			double ageCutoff = ((float) maxActiveAge)*0.7;

			// Build per-row constraints for assembly algorithm. Incrementally include reads with deeper representation in constraints.
			// If empty constraint set, we relax the constraints and try again, including all reads possible.
			for (int attempt = 0; attempt < 2; ++attempt) {
				for (int row = 0; row < rowCount; ++row) {
					int rawRow = getRawRow(row);

					if (!rowHidden[rawRow]) {
						AlignLine rowAlignment = getAlignmentAt(row);

						if (rawCol >= rowAlignment.getMinAlignmentOffset() && rawCol <= rowAlignment.getMaxAlignmentOffset()) {
							symbolAtRow[row] = rowAlignment.getValueAt(rawCol);
							if (!startedConstraints || rawRowAge[rawRow] >= ageCutoff) {
								++consideredCount;
								colCount.addSymbol(symbolAtRow[row], rowAlignment.getReadDepth());
							}
						}
					}
				}

				// consideredCount and colCount need no reset between passes, because a second pass
				// runs only when the first added nothing.
				if (consideredCount != 0) {
					break;
				}

				startedConstraints = false; // constraints were violated so relax...
			}

			// Null when nothing was tallied; then no filter is stored and the row map stays as it
			// was.
			String maxSymbol = colCount.getMaxCompositionSymbol();
			if (maxSymbol != null) {
				columnFilters.put(rawColInteger, maxSymbol);

				if (!maxSymbol.equals(AlignColumnCount.getSymbolGap())) {
					emptyColumn[rawCol] = false;
				}

				// Rows that agree with the maxSymbol just tallied for a column are tallied in
				// the new age -- simultaneously rebuild table rows.
				ArrayList<Integer> rowMap = new ArrayList<Integer>();
				int filterRowCount = 0;
				maxActiveAge = 0;
				startedConstraints = false;

				for (int row = 0; row < rowCount; ++row) {
					int rawRow = getRawRow(row);
					// Rows that do not cover the column (null symbol) stay visible without ageing,
					// and rows with another symbol are hidden for the rest of the assembly.
					// maxActiveAge becomes the largest age among the rows that agree here.
					if (!rowHidden[rawRow] && (symbolAtRow[row] == null || symbolAtRow[row].equals(maxSymbol))) {
						if (symbolAtRow[row] != null) {
							AlignLine rowAlignment = getAlignmentAt(row);
							rawRowAge[rawRow] += rowAlignment.getReadDepth();
							if (rawRowAge[rawRow] >= minConstraintAge) {
								inConstraints[rawRow] = true;
								startedConstraints = true;
							}
							if (rawRowAge[rawRow] >= maxActiveAge) {
								maxActiveAge = rawRowAge[rawRow];
							}
						}
						rowMap.add(filterRowCount++, Integer.valueOf(rawRow));
					} else {
						rowHidden[rawRow] = true;
					}
				}
				// The new map holds raw rows, so getRawRow for the next column sees only the
				// surviving rows.
				setFilteredRowMap(rowMap);
			} // maxSymbol != null

			// Uses the same inverse-map scheme as applyColumnFilters.
			if (!emptyColumn[rawCol]) {
				colMap.add(filterColCount, rawCol);
				invMaxColMap.add(rawCol, Integer.valueOf(filterColCount));
				invMinColMap.add(rawCol, Integer.valueOf(filterColCount));
				++filterColCount;
			} else {
				invMinColMap.add(rawCol, Integer.valueOf(filterColCount));
				invMaxColMap.add(rawCol, Integer.valueOf(filterColCount + 1));
			}
		} // for rawCol loop

		LOG.debug("Before Sort, rowMap size=" + getFilteredRowMap().size());
		ArrayList<Integer> rowMap = getFilteredRowMap();
		// The row map is nulled during the sort so that AlignmentComparator reads raw rows
		// directly.
		setFilteredRowMap(null);
		Collections.sort(rowMap, new AlignmentComparator(this));
		setFilteredRowMap(rowMap);
		LOG.debug("After sort");

		LOG.debug("Installing colMap with size=" + colMap.size());
		setFilteredColumnMap(colMap);
		setInvMaxFilteredColumnMap(invMaxColMap);
		setInvMinFilteredColumnMap(invMinColMap);
		LOG.debug("About to return");

		AllGlobal.progressModel.finish(progressKey);
		return;
	}

	public final int[] getUnfilteredDepth() {
		return unfilteredDepth;
	}

	private void setUnfilteredDepth(int[] unfilteredDepth) {
		this.unfilteredDepth = unfilteredDepth;
	}

	public final int getFrequencyCode() {
		return frequencyCode;
	}

	public final void setFrequencyCode(int frequencyCode) {
		this.frequencyCode = frequencyCode;
	}

	public final int getReadOrientationCode() {
		return readOrientationCode;
	}

	public final void setReadOrientationCode(int readOrientationCode) {
		this.readOrientationCode = readOrientationCode;
	}

	public final int getMinQueryAcc() {
		return minQueryAcc;
	}

	public final void setMinQueryAcc(int minQueryAcc) {
		this.minQueryAcc = minQueryAcc;
	}

	public final int[] getUnfilteredForwardDepth() {
		return unfilteredForwardDepth;
	}

	public final void setUnfilteredForwardDepth(int[] unfilteredForwardDepth) {
		this.unfilteredForwardDepth = unfilteredForwardDepth;
	}

	public final int[] getUnfilteredReverseDepth() {
		return unfilteredReverseDepth;
	}

	public final void setUnfilteredReverseDepth(int[] unfilteredReverseDepth) {
		this.unfilteredReverseDepth = unfilteredReverseDepth;
	}
	
	public final AlignTableModel getDriverModel() {
		return this.driverModel;
	}
	
	public final void setDriverModel(AlignTableModel driverModel) {
		this.driverModel = driverModel;
	}
	
	/**
	 * Yields the reference line first and then each visible row's line in display order; the row
	 * count is taken when reset runs.
	 */
	public final ResettableIterator<AlignLine> getViewableAlignmentIterator() {
		return new ResettableIterator<AlignLine>() {
			private int numRows;
			private int rowCount;
			private boolean hasNextItem;
			private AlignLine nextItem;
			
			{
				reset();
			}
			
			public void reset() {
				// One extra slot is reserved for the reference line, and a rowCount of -1 means
				// the reference has not been returned yet.
				numRows = 1 + AlignTableModel.this.getRowCount();
				rowCount = -1;
				hasNextItem = false;
				nextItem = null;
				
				calcNext();
			}
			
			public boolean hasNext() {
				return hasNextItem;
			}
			
			// Prefetches the following item, so hasNext is known before the caller asks.
			public AlignLine next() {
				AlignLine ret = nextItem;				
				calcNext();				
				return ret;
			}
			
			private void calcNext() {
				hasNextItem = false;
				try {
					AlignLine alignLine = null;
					if (-1 == rowCount) {
						alignLine = AlignTableModel.this.getAlignGroup().getRefseqAlignLine();
						rowCount = 0;
					} else if (rowCount < numRows - 1) {
						alignLine = AlignTableModel.this.getAlignmentAt(rowCount++);
					}
					
					if (null != alignLine) {
						hasNextItem = true;
					}
					nextItem = alignLine;
				} catch (ArrayIndexOutOfBoundsException e) {
					// An out-of-range fetch ends the iteration, and it is rethrown as
					// NoSuchElementException unless rowCount already equals numRows.
					hasNextItem = false;
					if (rowCount != numRows) {
						LOG.error("Iteration over alignments in model failed.", e);
						throw new NoSuchElementException(e.getMessage());
					}
				}
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}			
		};
	}
}
