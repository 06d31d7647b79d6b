/*
 * Builds a Swing table model of a project's variants (rows) against its samples (columns), where
 * each cell holds the detected sample-variant tuple for the read type the driving tab shows. Cells
 * live in wholeTable by raw index, and the perturbRow and perturbCol lists map visible positions
 * to raw ones; sort() rebuilds them with a default name order, suppressed entries last, and then
 * applies each value key on sortStack in turn. Suppression combines automatic filtering of empty
 * or out-of-bounds cells with user suppress and unsuppress sets keyed by raw index. A listener on
 * the project's event hub turns additions, removals and changes into full resets or re-sorts.
 * These are deferred as counted requests while a mass update is open or the tab isn't selected,
 * and replayed by the end-mass-update methods or updateIfNecessary. The visible table can also be
 * written out as TSV.
 */
package com.melsato.analysis.gui.align;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.WriteTSVable;
import com.melsato.analysis.gui.util.Finalizable;
import com.melsato.collections.registry.FileFilterPlugin;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHub;
import com.melsato.observer.ModelListener;
import com.melsato.observer.ModelListenerAdapter;
import com.melsato.observer.RemovalEvent;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.EventQueue;
import java.awt.Point;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Raw rows index rowVar and raw columns index colSample; every index set, perturb list and
 * sortStack key holds these raw indices, so they only stay valid until resetModel rebuilds the
 * lists.
 */
public class VariantsTableModel extends AbstractTableModel implements WriteTSVable, Finalizable {

	private static final Resources RESOURCES = ResourceFactory.get(VariantsTableModel.class);

	/**
	 * Counts full resets asked for while they could not run; any positive value makes the end of a
	 * mass update, or updateIfNecessary, run swingResetAll.
	 */
	private int massResetRequests;
	/**
	 * Counts re-sorts asked for while they could not run; acted on only when no full reset is
	 * pending, because a reset sorts anyway.
	 */
	private int massSortFilterRequests;
	/**
	 * Shared by the sample, reference and variant name orderings.
	 */
	private final NumericalStringComparator nameComparator = new NumericalStringComparator();
	/**
	 * Kept in a field so setData can remove it from the old project's hub when the project
	 * changes.
	 */
	private final ModelListener projectListener;
	private AmpliconProject project;
	/**
	 * Supplies read type, bounds, compact mode and selection state; finalize sets it to null,
	 * after which most methods can no longer be called.
	 */
	private VariantsTab driver;

	/**
	 * Maps project events to reset or re-sort requests; only the Sample and Variant list
	 * categories and the properties tested below have any effect, and other events are ignored.
	 */
	private final class ProjectListener extends ModelListenerAdapter {
		public void receiveAddition(final AdditionEvent event) {
			Object category = event.getListCategory();
			if (category == Sample.class) {
				swingResetAddSamples((Sample) event.getAddedObject());
			} else if (category == Variant.class) {
				swingResetAddVariants((Variant) event.getAddedObject());
			}
		}

		/**
		 * A sample rename matters only for active samples; a variant's status or name matters only
		 * if the variant is listed; a reference rename rechecks each of its listed variants.
		 */
		public void receiveChange(final ChangeEvent event) {
			Object property = event.getProperty();
			Object sourceObject = event.getSource();
			if (sourceObject instanceof Sample) {
				if (property == ProjectProperty.ProjectDataRecordName) {
					swingResetChangeSamples((Sample) sourceObject);
				}
			} else if (sourceObject instanceof Variant) {
				if (property == ProjectProperty.VariantGlobalStatus) {
					swingResetUpdateVariantStatus((Variant) sourceObject);
				} else if (property == ProjectProperty.ProjectDataRecordName) {
					swingResetUpdateVariantName((Variant) sourceObject);
				}
			} else if (sourceObject instanceof ReferenceSequence) {
				// The bracket makes each name check below only count a request, so
				// endVariantMassUpdate in the finally runs at most one reset or re-sort for the
				// whole reference, and the counter is lowered even if the loop throws.
				if (property == ProjectProperty.ProjectDataRecordName) {
					// batch the name updates of all listed variants of this reference
					startVariantMassUpdate();
					try {
						for (Variant v : ((ReferenceSequence) sourceObject).getVariants()) {
							if (varToTableRow.get(v) != null) {
								swingResetUpdateVariantName(v);
							}
						}
					} catch (RuntimeException rte) {
						throw rte;
					} finally {
						endVariantMassUpdate();
					}
				}
			}
		}

		public void receiveRemoval(final RemovalEvent event) {
			Object category = event.getListCategory();
			if (category == Sample.class) {
				swingResetRemoveSamples((Sample) event.getRemovedObject());
			} else if (category == Variant.class) {
				swingResetRemoveVariants((Variant) event.getRemovedObject());
			}
		}

		/**
		 * resetModel never lists variants that fail isValidForComputation, so adding one changes
		 * no row, and a variant already listed needs no rebuild.
		 */
		private void swingResetAddVariants(final Variant newVar) {
			if (newVar.isValidForComputation()) {
				// only if we are not already listing it
				if (varToTableRow.get(newVar) == null) {
					swingResetForVariants();
				}
			}
		}

		/**
		 * Removing a variant that has no row leaves the table unchanged, so no reset is requested.
		 */
		private void swingResetRemoveVariants(final Variant oldVar) {
			// if we are removing a variant that
			// we actually are listing
			if (varToTableRow.get(oldVar) != null) {
				swingResetForVariants();
			}
		}

		/**
		 * Every sample is a column, so any sample removal rebuilds the whole model.
		 */
		private void swingResetRemoveSamples(final Sample sample) {
			swingResetForSamples();
		}

		/**
		 * Sorts a copy of rowVar with the table's variant ordering and re-sorts only when the
		 * order differs; during a mass update the check is skipped and a sort request is counted
		 * instead.
		 */
		private void swingResetUpdateVariantName(final Variant variant) {
			if (varToTableRow.get(variant) != null) {
				if (massUpdateVariantCounter == 0 && massUpdateSampleCounter == 0) {
					ArrayList<Variant> newVarOrder = new ArrayList<Variant>(VariantsTableModel.this.rowVar);
					Collections.sort(newVarOrder, new VariantNameComparator());
					if (!newVarOrder.equals(VariantsTableModel.this.rowVar)) {
						swingResetForSortAndFilters();
					}
				} else {
					massSortFilterRequests++;
				}

			}
		}

		/**
		 * Runs the full reset at once when no mass update is open, otherwise counts it for the end
		 * of the mass update.
		 */
		private void swingResetForVariants() {
			if (massUpdateVariantCounter == 0 && massUpdateSampleCounter == 0) {
				swingResetAll();
			} else {
				massResetRequests++;
			}
		}

		private void swingResetForSamples() {
			if (massUpdateVariantCounter == 0 && massUpdateSampleCounter == 0) {
				swingResetAll();
			} else {
				massResetRequests++;
			}
		}

		private void swingResetAddSamples(final Sample sample) {
			swingResetForSamples();
		}

		/**
		 * Status feeds the status predicate used by tupleInBounds, so a change can alter
		 * suppression and order, though not the rows themselves.
		 */
		private void swingResetUpdateVariantStatus(final Variant variant) {
			if (varToTableRow.get(variant) != null) {
				if (massUpdateVariantCounter == 0 && massUpdateSampleCounter == 0) {
					swingResetForSortAndFilters();
				} else {
					massSortFilterRequests++;
				}
			}
		}

		/**
		 * Changes to samples that are not active records do not trigger a reset.
		 */
		private void swingResetChangeSamples(final Sample sample) {
			if (sample.isActiveRecord()) {
				swingResetForSamples();
			}
		}

	}

	/**
	 * Nesting depths of open variant and sample mass updates; while either is nonzero, listener
	 * requests are counted instead of run.
	 */
	private int massUpdateVariantCounter = 0;
	private int massUpdateSampleCounter = 0;
	/**
	 * Indexed [raw row][raw column]; a null cell means that sample has no tuple for the variant in
	 * the read type currently shown.
	 */
	private DetectedSampleVariantTuple[][] wholeTable;
	/**
	 * Variants valid for computation in name order as of the last reset; a variant's position here
	 * is its raw row.
	 */
	private ArrayList<Variant> rowVar;
	/**
	 * Inverse of rowVar, also used as the "is this variant listed" test by the listener.
	 */
	private Map<Variant, Integer> varToTableRow;
	/**
	 * One entry per raw row: the tuple chosen by resetRowMax, which favours unsuppressed cells and
	 * then the largest combined fraction; null when the row has no tuples.
	 */
	private ArrayList<DetectedSampleVariantTuple> rowMax;
	private ArrayList<Sample> colSample;
	/**
	 * Visible index to raw index; for example perturbRow [2, 0, 1] shows raw row 2 first, and
	 * getVisRow(0) returns 1.
	 */
	private ArrayList<Integer> perturbRow;
	private ArrayList<Integer> perturbCol;
	/**
	 * Keys applied in list order after the default sort; Collections.sort is stable, so the last
	 * key decides the order and earlier keys only break its ties.
	 */
	private ArrayList<PerturbValueComparator> sortStack;
	/**
	 * Raw rows hidden from view: automatic suppression plus userSuppressRow, minus
	 * userUnsuppressRow.
	 */
	private Set<Integer> suppressRow;
	/**
	 * Raw rows with no cell that passes the bounds, regardless of user choices; countVars and
	 * countRefs use it.
	 */
	private Set<Integer> suppressRowFilterOnly;
	private Set<Integer> suppressCol;
	/**
	 * User choices keyed by raw index; resetSuppression(false) keeps them across sorts, while
	 * resetModel discards them.
	 */
	private Set<Integer> userSuppressRow;
	private Set<Integer> userSuppressCol;
	private Set<Integer> userUnsuppressRow;
	private Set<Integer> userUnsuppressCol;
	private int rowHeaderColumns = 3;
	/**
	 * Row header titles in the order used by getRowHeaderValueAt: reference, variant, then max.
	 */
	private String[] rowHeaderColumnNames = { RESOURCES.getString("VARIANTS_HEADER_REFERENCE"), RESOURCES.getString("VARIANTS_HEADER_VARIANT"), RESOURCES.getString("VARIANTS_HEADER_MAX") };
	/**
	 * Tuples of the shown read type that found no cell because their variant has no row or their
	 * sample has no column.
	 */
	private Set<DetectedSampleVariantTuple> extraAutoDetectedDSVT;

	/**
	 * Number of distinct variants among those tuples that pass the bounds and have an active
	 * reference; set by updateImportableExtraAutoDetectVariants.
	 */
	private int numExtraAutoDetectedDSVTQualifying = 0;

	private FileFilterPlugin selectedFileFilterPlugin = null;

	private static final Log log = LogFactory.getLog(VariantsTableModel.class);

	/**
	 * The listener and driver must be set before setData, which registers the listener and reads
	 * the driver's read type while filling the table.
	 */
	public VariantsTableModel(final AmpliconProject project, final VariantsTab driver) {
		super();
		projectListener = new ProjectListener();
		this.driver = driver;
		setData(project);
	}

	/**
	 * A null argument is ignored and the previous selection kept.
	 */
	public final void setSelectedOutputFormat(FileFilterPlugin selectedFileFilterPlugin) {
		if (null != selectedFileFilterPlugin) {
			this.selectedFileFilterPlugin = selectedFileFilterPlugin;
		}
	}

	/**
	 * Runs on the event dispatch thread and waits for it to finish, running in place when already
	 * on that thread; failures are logged rather than thrown.
	 */
	private void swingRunNow(final Runnable runner, final String errMsg) {
		if (!EventQueue.isDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch (Exception e) {
				log.error(errMsg + " " + e);
			}
		} else {
			runner.run();
		}
	}

	/**
	 * Queues the work on the event dispatch thread and logs any exception it raises instead of
	 * letting it propagate.
	 */
	private void swingRunLater(final Runnable runner, final String errMsg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					runner.run();
				} catch (Exception e) {
					log.error(errMsg + " " + e);
				}
			}
		});
	}

	/**
	 * Every public swingReset method goes through here, so the work always runs later on the event
	 * dispatch thread, even when called from it.
	 */
	private void swingRun(final Runnable runner, final String errMsg) {
		swingRunLater(runner, errMsg);
	}

	/**
	 * Runs only while the driver reports the tab as selected; otherwise the request is counted so
	 * updateIfNecessary can perform it later.
	 */
	public final void swingResetAll() {
		if (this.driver != null && driver.isSelected()) {
			swingRun(new Runnable() {
				public void run() {
					log.debug("swingResetAll: About to reset VariantTableModel");
					reset();
					log.debug("swingResetAll: Reset of VariantTableModel complete");
				}
			}, "Couldn't do full update of sample/variant table ");
		} else {
			massResetRequests++;
		}
	}

	/**
	 * Repaints from the current data without recomputing suppression or order.
	 */
	public final void swingResetCells() {
		swingRun(new Runnable() {
			public void run() {
				log.debug("swingResetCells: About to do fireTableDataChanged() VariantTableModel");
				fireTableDataChanged();
				log.debug("swingResetCells: Done doing fireTableDataChanged() VariantTableModel");
			}
		}, "Couldn't update cells of sample/variant table ");
	}

	/**
	 * Unlike the reset and sort requests, this is not gated on the tab being selected.
	 */
	public final void swingResetForReadType() {
		swingRun(new Runnable() {
			public void run() {
				log.debug("swingResetForReadType: About to updateForReadType() VariantTableModel");
				updateForReadType();
				log.debug("swingResetForReadType: Done updateForReadType() VariantTableModel");
			}
		}, "Couldn't update table to new read type ");
	}

	public final void swingResetForSortAndFilters() {
		if (this.driver != null && driver.isSelected()) {
			swingRun(new Runnable() {
				public void run() {
					log.debug("swingResetForSortAndFilters: About to sort() VariantTableModel");
					sort();
					log.debug("swingResetForSortAndFilters: Done doing sort() VariantTableModel");
				}
			}, "Couldn't sort sample/variant table ");
		} else {
			massSortFilterRequests++;
		}
	}

	/**
	 * Drops references and empties the collections; exceptions from the superclass finalizer are
	 * ignored.
	 */
	public final void finalize() {
		project = null;
		driver = null;
		wholeTable = null;
		if (rowVar != null) {
			rowVar.clear();
		}
		if (varToTableRow != null) {
			varToTableRow.clear();
		}
		if (rowMax != null) {
			rowMax.clear();
		}
		if (extraAutoDetectedDSVT != null) {
			extraAutoDetectedDSVT.clear();
		}
		if (colSample != null) {
			colSample.clear();
		}
		if (perturbRow != null) {
			perturbRow.clear();
		}
		if (perturbCol != null) {
			perturbCol.clear();
		}
		if (sortStack != null) {
			sortStack.clear();
		}
		if (suppressRow != null) {
			suppressRow.clear();
		}
		if (suppressRowFilterOnly != null) {
			suppressRowFilterOnly.clear();
		}
		if (suppressCol != null) {
			suppressCol.clear();
		}
		if (userSuppressRow != null) {
			userSuppressRow.clear();
		}
		if (userSuppressCol != null) {
			userSuppressCol.clear();
		}
		if (userUnsuppressRow != null) {
			userUnsuppressRow.clear();
		}
		if (userUnsuppressCol != null) {
			userUnsuppressCol.clear();
		}
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	public final VariantsTab getVariantsTab() {
		return this.driver;
	}

	/**
	 * Puts suppressed columns after unsuppressed ones, then orders by numerical-string name and
	 * then record id; suppressCol is null during resetModel's initial sort, so only names count
	 * there.
	 */
	private class SampleNameSuppressComparator implements Comparator<Sample> {
		public int compare(final Sample s1, final Sample s2) {
			if (suppressCol != null) {
				int s1Col = colSample.indexOf(s1);
				int s2Col = colSample.indexOf(s2);
				boolean deS1 = suppressCol.contains(new Integer(s1Col));
				boolean deS2 = suppressCol.contains(new Integer(s2Col));
				if (deS1 && !deS2) {
					return 1;
				} else if (!deS1 && deS2) {
					return -1;
				}
			}
			// Equal sample names are ordered by record id.
			int compare = nameComparator.compare(s1.getName(), s2.getName());
			if (compare == 0) {
				compare = s1.getRecordId().compareTo(s2.getRecordId());
			}
			return compare;
		}
	}

	/**
	 * Puts suppressed rows after unsuppressed ones, then orders by reference name and then variant
	 * name; suppressRow is null during resetModel's initial sort.
	 */
	private class VariantNameComparator implements Comparator<Variant> {
		public int compare(final Variant v1, final Variant v2) {
			if (suppressRow != null) {
				Integer v1Row = varToTableRow.get(v1);
				Integer v2Row = varToTableRow.get(v2);
				boolean deV1 = suppressRow.contains(v1Row);
				boolean deV2 = suppressRow.contains(v2Row);
				if (deV1 && !deV2) {
					return 1;
				} else if (!deV1 && deV2) {
					return -1;
				}
			}
			int compare;
			ReferenceSequence v1Ref = v1.getReferenceSeq();
			ReferenceSequence v2Ref = v2.getReferenceSeq();
			// A variant with no reference sorts before any variant with one.
			if (v1Ref == null) {
				if (v2Ref == null) {
					compare = 0;
				} else {
					compare = -1;
				}
			} else if (v2Ref == null) {
				compare = 1;
			} else {
				compare = nameComparator.compare(v1Ref.getName(), v2Ref.getName());
			}
			if (compare == 0) {
				compare = nameComparator.compare(v1.getName(), v2.getName());
			}
			if (compare == 0) {
				compare = -1;
			}
			return compare;
		}
	}

	/**
	 * Orders two raw indices by the cells at a fixed position: rawCol -2 compares rowMax entries
	 * of two rows, rawRow -1 compares two rows within column rawCol, and otherwise two columns
	 * within row rawRow are compared.
	 */
	private class NullValueComparator implements Comparator<Integer> {

		private int rawRow;
		private int rawCol;
		private boolean ascFlag;

		public NullValueComparator(final int rawRow, final int rawCol, final boolean ascFlag) {
			this.rawRow = rawRow;
			this.rawCol = rawCol;
			this.ascFlag = ascFlag;
		}

		public int compare(final Integer rc1, final Integer rc2) {
			DetectedSampleVariantTuple t1;
			DetectedSampleVariantTuple t2;
			boolean unsup1, unsup2;
			if (rawCol == -2) {
				t1 = rowMax.get(rc1);
				t2 = rowMax.get(rc2);
				unsup1 = isUnsuppressedRow(rc1);
				unsup2 = isUnsuppressedRow(rc2);
			} else if (rawRow == -1) {
				int cr = rawCol;
				t1 = wholeTable[rc1][cr];
				t2 = wholeTable[rc2][cr];
				unsup1 = isUnsuppressedRow(rc1);
				unsup2 = isUnsuppressedRow(rc2);
			} else {
				int cr = rawRow;
				t1 = wholeTable[cr][rc1];
				t2 = wholeTable[cr][rc2];
				unsup1 = isUnsuppressedColumn(rc1);
				unsup2 = isUnsuppressedColumn(rc2);
			}
			// True when both indices share the same suppression state; otherwise the unsuppressed
			// one comes first whatever ascFlag says.
			boolean both = (unsup1 && unsup2) || (!unsup1 && !unsup2);
			if (!both) {
				if (unsup1) {
					return -1;
				} else {
					return 1;
				}
			} else if (t1 == null) {
				return t2 == null ? 0 : 1;
			} else if (t2 == null) {
				return -1;
			} else {
				float v1 = t1.getCombinedFraction();
				float v2 = t2.getCombinedFraction();
				// For fractions 0.2 and 0.5, ascFlag true gives -1 and false gives 1.
				return v1 == v2 ? 0 : ascFlag ? (v1 < v2 ? -1 : 1) : (v1 < v2 ? 1 : -1);
			}
		}
	}

	/**
	 * Applies the variant name ordering to raw row indices by looking them up in rowVar.
	 */
	private class PerturbRowComparator implements Comparator<Integer> {
		private VariantNameComparator defCompare;

		public PerturbRowComparator() {
			this.defCompare = new VariantNameComparator();
		}

		public int compare(final Integer row1, final Integer row2) {
			return defCompare.compare(rowVar.get(row1.intValue()), rowVar.get(row2.intValue()));
		}
	}

	/**
	 * Applies the sample name ordering to raw column indices by looking them up in colSample.
	 */
	private class PerturbColComparator implements Comparator<Integer> {
		private SampleNameSuppressComparator defCompare;

		public PerturbColComparator() {
			this.defCompare = new SampleNameSuppressComparator();
		}

		public int compare(final Integer col1, final Integer col2) {
			return defCompare.compare(colSample.get(col1.intValue()), colSample.get(col2.intValue()));
		}
	}

	/**
	 * One sort key: rawRow -1 sorts perturbRow by column rawCol, or by the max column when rawCol
	 * is -2, and otherwise perturbCol is sorted by row rawRow.
	 */
	private class PerturbValueComparator implements Comparator<Integer> {
		private int rawRow;
		private int rawCol;
		private NullValueComparator valCompare;

		public PerturbValueComparator(int rawRow, int rawCol, boolean ascFlag) {
			this.rawRow = rawRow;
			this.rawCol = rawCol;
			this.valCompare = new NullValueComparator(rawRow, rawCol, ascFlag);
			// Equal selectors do not name a single row or column key, so the misuse is logged.
			if (rawRow == rawCol) {
				log.error("PerturbValueComparator misused..." + rawRow + "=" + rawCol);
			}
		}

		public int compare(final Integer rc1, final Integer rc2) {
			return valCompare.compare(rc1, rc2);
		}

		/**
		 * Sorts the perturb list in place; ties keep the order left by earlier keys.
		 */
		public void sort() {
			if (rawRow == -1) {
				Collections.sort(perturbRow, this);
			} else {
				Collections.sort(perturbCol, this);
			}
		}

		public String toString() {
			if (rawCol == -1) {
				return "rowSorter(" + rawRow + ")";
			}
			return "colSorter(" + rawCol + ")";
		}
	}

	/**
	 * Clears deferred requests and rebuilds everything from the current project.
	 */
	public final void reset() {
		massResetRequests = 0;
		massSortFilterRequests = 0;
		setData(project); // will also do sort/filter
	}

	/**
	 * Keeps rows and columns, empties every cell and refills from the driver's current read type;
	 * extraAutoDetectedDSVT is recomputed too.
	 */
	private void updateForReadType() {
		// clear the matrix, then refill it for the current read type
		for (int row = 0; row < wholeTable.length; row++) {
			DetectedSampleVariantTuple[] tableRow = wholeTable[row];
			int numCols = tableRow.length;
			for (int col = 0; col < numCols; col++) {
				tableRow[col] = null;
			}
		}
		// colSample is passed so every listed sample is scanned and placed by its own column
		// index.
		fillInDetectionTable(colSample);
		sort(); // will also call fireTableStructureChanged();
	}

	/**
	 * On first use the project must be non-null; a different project moves the listener to its
	 * hub, and the same project only rebuilds the model.
	 */
	public final void setData(final AmpliconProject project) {
		log.debug("Starting setData on VariantsTableModel");
		if (this.project == null) {
			this.project = project;
			EventHub<AmpliconProject> newEventHub = this.project.getEventHub();
			newEventHub.addListener(projectListener);
		} else if (this.project != project) {
			EventHub<AmpliconProject> eventHub = this.project.getEventHub();
			eventHub.removeListener(projectListener);
			this.project = project;
			EventHub<AmpliconProject> newEventHub = this.project.getEventHub();
			newEventHub.addListener(projectListener);
		} // else same project, just fall down to reset model
		resetModel();
		log.debug("Finished setData on VariantsTableModel");
	}

	/**
	 * Discards all suppression, user choices and sort keys, rebuilds columns and rows in name
	 * order, fills the cells, and sorts.
	 */
	private void resetModel() {
		log.debug("Starting resetModel()");
		massResetRequests = 0;
		massSortFilterRequests = 0;
		// With the suppression sets null, the name comparators in the sorts below compare names
		// only.
		suppressCol = null;
		suppressRow = null;
		extraAutoDetectedDSVT = null;
		suppressRowFilterOnly = null;
		userSuppressCol = null;
		userSuppressRow = null;
		userUnsuppressCol = null;
		userUnsuppressRow = null;
		perturbCol = null;
		perturbRow = null;
		wholeTable = null;
		sortStack = new ArrayList<PerturbValueComparator>();
		// Each variant that fails isValidForComputation is left out of the rows.
		HashSet<Variant> knownVariants = new HashSet<Variant>(project.getVariants());
		Set<Sample> knownSamples = project.getSamples();
		rowVar = new ArrayList<Variant>();
		varToTableRow = new HashMap<Variant, Integer>();
		colSample = new ArrayList<Sample>();
		for (Sample s : knownSamples) {
			colSample.add(s);
		}
		Collections.sort(colSample, new SampleNameSuppressComparator());
		for (Variant v : knownVariants) {
			if (v.isValidForComputation()) {
				rowVar.add(v);
			}
		}
		Collections.sort(rowVar, new VariantNameComparator());
		// Must be filled before fillInDetectionTable, which finds each tuple's row through this
		// map.
		for (int row = 0; row < rowVar.size(); row++) {
			varToTableRow.put(rowVar.get(row), row);
		}
		int nr = rowVar.size();
		int nc = colSample.size();
		wholeTable = new DetectedSampleVariantTuple[nr][nc];
		fillInDetectionTable(knownSamples);
		perturbCol = new ArrayList<Integer>();
		for (int i = 0; i < colSample.size(); i++) {
			perturbCol.add(i);
		}
		perturbRow = new ArrayList<Integer>();
		for (int i = 0; i < rowVar.size(); i++) {
			perturbRow.add(i);
		}
		sort(); // will also call fireTableStructureChanged();
		log.debug("Finished resetModel()");
	}

	/**
	 * Puts each tuple of the shown read type into the cell of its variant's row and its sample's
	 * column; a sample without a column gets col -1, so all its tuples land in the extra set.
	 */
	private void fillInDetectionTable(final Collection<Sample> knownSamples) {
		Set<DetectedSampleVariantTuple> notInTable = new HashSet<DetectedSampleVariantTuple>();
		for (Sample s : knownSamples) {
			Set<DetectedSampleVariantTuple> sampVar = s.getDetectedSampleVariants();
			if (sampVar != null) {
				int col = colSample.indexOf(s);
				for (DetectedSampleVariantTuple dsvt : sampVar) {
					if (dsvt.getReadType() != driver.getShowReadType()) {
						continue;
					}
					Variant v = dsvt.getVariant();
					Integer rowVal = varToTableRow.get(v);
					int row = rowVal == null ? -1 : rowVal.intValue();
					try {
						// May be out of sync with rows / columns
						if (row >= 0 && row < wholeTable.length && col >= 0 && col < wholeTable[row].length) {
							wholeTable[row][col] = dsvt;
						} else {
							notInTable.add(dsvt);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// Replaces the previous extra set on every fill.
		extraAutoDetectedDSVT = notInTable;
	}

	/**
	 * Restores identity mappings; the list sizes already match rowVar and colSample because
	 * resetModel built both together.
	 */
	private void resetPerturbs() {
		for (int i = 0; i < rowVar.size(); i++) {
			perturbRow.set(i, i);
		}
		for (int i = 0; i < colSample.size(); i++) {
			perturbCol.set(i, i);
		}
	}

	/**
	 * Suppression is recomputed before any ordering because both the name and value comparators
	 * read suppressRow and suppressCol; the structure-changed event follows because in compact
	 * mode the column count can change.
	 */
	public final void sort() {
		massSortFilterRequests = 0;
		defaultSortAndFilter();
		for (PerturbValueComparator pvc : sortStack) {
			pvc.sort();
		}
		fireTableStructureChanged();
	}

	private void defaultSortAndFilter() {
		// getVisRow and isUserSuppressRow convert raw to visible and back through the same perturb
		// list, so the user sets are checked by raw index even though perturbRow still holds the
		// previous order here.
		resetSuppression(false);
		resetPerturbs();
		Collections.sort(perturbCol, new PerturbColComparator());
		Collections.sort(perturbRow, new PerturbRowComparator());
		// Row maxima come after suppression because biggerTupleCol reads suppressCol.
		resetRowMax();
		updateImportableExtraAutoDetectVariants();
	}

	/**
	 * Counts distinct variants among extra tuples that pass the bounds without the status
	 * predicate and whose canonical variant has an active reference; the setter then notifies the
	 * driver.
	 */
	private void updateImportableExtraAutoDetectVariants() {
		// count the distinct variants of the extra DSVT
		// that could be imported
		Set<Variant> possibleVariants = new HashSet<Variant>();
		for (DetectedSampleVariantTuple dsvt : extraAutoDetectedDSVT) {
			if (tupleInBounds(dsvt, false) && dsvt.getCanonicalVariant() != null && dsvt.getCanonicalVariant().getReferenceSeq().isActiveRecord()) {
				// in bounds and potentially active
				Variant dsvtVar = dsvt.getVariant();
				if (dsvtVar != null) {
					// link between dsvt and variant
					// present
					possibleVariants.add(dsvt.getVariant());
				}
			}
		}
		setNumExtraAutoDetectedDSVTQualifying(possibleVariants.size());
	}

	/**
	 * Reuses the set after emptying it, or creates one when there is none.
	 */
	private Set<Integer> realloc(final Set<Integer> oldSet) {
		if (oldSet != null) {
			oldSet.clear();
			return oldSet;
		}
		return new HashSet<Integer>();
	}

	/**
	 * Keeps the user set unless erasing is asked for or there is none yet.
	 */
	private Set<Integer> reallocUserPref(final boolean erase, final Set<Integer> oldSet) {
		Set<Integer> answer = oldSet;
		if (erase || answer == null) {
			answer = realloc(answer);
		}
		return answer;
	}

	/**
	 * A row is suppressed when every cell is empty or out of bounds, or lies in a user-suppressed
	 * row or column; the filter-only flag ignores user choices, so a row whose only in-bounds cell
	 * sits in a user-suppressed column lands in suppressRow but not in suppressRowFilterOnly.
	 */
	private void resetSuppression(final boolean eraseUserPref) {
		suppressCol = realloc(suppressCol);
		suppressRow = realloc(suppressRow);
		suppressRowFilterOnly = realloc(suppressRowFilterOnly);
		userSuppressCol = reallocUserPref(eraseUserPref, userSuppressCol);
		userSuppressRow = reallocUserPref(eraseUserPref, userSuppressRow);
		userUnsuppressCol = reallocUserPref(eraseUserPref, userUnsuppressCol);
		userUnsuppressRow = reallocUserPref(eraseUserPref, userUnsuppressRow);
		for (int r = 0; r < wholeTable.length; r++) {
			boolean supRowFlag = true;
			boolean supRowFilterOnlyFlag = true;
			for (int c = 0; c < wholeTable[r].length; c++) {
				int vrow = getVisRow(r);
				int vcol = getVisCol(c);
				if (!isSuppressedCell(wholeTable[r][c])) {
					supRowFilterOnlyFlag = false;
					if (!isUserSuppressRow(vrow) && !isUserSuppressCol(vcol)) {
						supRowFlag = false;
						break;
					}
				}
			}
			if (supRowFlag) {
				suppressRow.add(r);
			}
			if (supRowFilterOnlyFlag) {
				suppressRowFilterOnly.add(r);
			}
		}
		// The column count is read from row 0, so with no rows no column is suppressed
		// automatically.
		if (wholeTable.length > 0) {
			for (int c = 0; c < wholeTable[0].length; c++) {
				boolean supColFlag = true;
				for (int r = 0; r < wholeTable.length; r++) {
					int vrow = getVisRow(r);
					int vcol = getVisCol(c);
					if (!isSuppressedCell(wholeTable[r][c]) && !isUserSuppressRow(vrow) && !isUserSuppressCol(vcol)) {
						supColFlag = false;
						break;
					}
				}
				if (supColFlag) {
					suppressCol.add(c);
				}
			}
		}
		// User suppressions are added before user unsuppressions are removed, so an unsuppression
		// overrides both the automatic and the user result.
		for (Integer i : userSuppressRow) {
			if (!suppressRow.contains(i)) {
				suppressRow.add(i);
			}
		}
		for (Integer i : userSuppressCol) {
			if (!suppressCol.contains(i)) {
				suppressCol.add(i);
			}
		}
		for (Integer i : userUnsuppressRow) {
			suppressRow.remove(i);
		}
		for (Integer i : userUnsuppressCol) {
			suppressCol.remove(i);
		}
	}

	/**
	 * Prints the index sets to standard error through debugSet and logs the sort keys; any failure
	 * ends the dump with a log line.
	 */
	private void debugInternal() {
		try {
			debugSet("perturbRow", perturbRow);
			debugSet("suppressRow", suppressRow);
			debugSet("suppressRowFilterOnly", suppressRowFilterOnly);
			debugSet("userSuppressRow", userSuppressRow);
			debugSet("userUnsuppressRow", userUnsuppressRow);
			debugSet("perturbCol", perturbCol);
			debugSet("suppressCol", suppressCol);
			debugSet("userSuppressCol", userSuppressCol);
			debugSet("userUnsuppressCol", userUnsuppressCol);
			log.debug("sortStack:");
			for (PerturbValueComparator pvc : sortStack) {
				log.debug(pvc);
			}
		} catch (Exception e) {
			log.debug("died in mid debug dump");
		}
	}

	private void debugSet(final String label, final Collection<Integer> collection) {
		System.err.print(label + " : ");
		for (int i : collection) {
			System.err.print(i + " ");
		}
		System.err.println("");
	}

	/**
	 * Picks the row winner column by column while tracking the winner's column, so the winner's
	 * own column suppression is rechecked at each step.
	 */
	public final void resetRowMax() {
		if (rowMax != null) {
			rowMax.clear();
		}
		rowMax = new ArrayList<DetectedSampleVariantTuple>();
		for (int r = 0; r < wholeTable.length; r++) {
			DetectedSampleVariantTuple rowWinner = null;
			int colWinner = -1;
			for (int c = 0; c < wholeTable[r].length; c++) {
				// incSuppressed true keeps suppressed cells as candidates, but any unsuppressed
				// in-bounds cell beats them.
				rowWinner = biggerTupleCol(rowWinner, colWinner, wholeTable[r][c], c, true);
				if (rowWinner == wholeTable[r][c]) {
					colWinner = c;
				}
			}
			rowMax.add(rowWinner);
		}
	}

	/**
	 * Both ends are inclusive.
	 */
	public static boolean valIn(final float value, final float low, final float high) {
		return value >= low && value <= high;
	}

	/**
	 * -1 passes through unchanged; other values are rounded to four decimals, so 0.123456 becomes
	 * 1234.56, then 1235, then 0.1235.
	 */
	public static float roundToDisplayPrecision(final float value) {
		if (value == -1f) {
			return value;
		} else {
			return Math.round(value * 100 * 100) / 10000f;
		}
	}

	/**
	 * Applies the driver's status predicate as well as the numeric limits.
	 */
	public final boolean tupleInBounds(final DetectedSampleVariantTuple tuple) {
		return tupleInBounds(tuple, true);
	}

	/**
	 * Passes the driver's read type, its limits and strand choice, and its status predicate when
	 * applyVariantStatus is true or null when it is false, to the tuple's own bounds check.
	 */
	public final boolean tupleInBounds(final DetectedSampleVariantTuple tuple, final boolean applyVariantStatus) {
		return tuple.isInBounds(driver.getShowReadType(), applyVariantStatus ? driver.getStatusPredicate() : null, driver.getShowLimMin(), driver.getShowLimMax(), driver.getShowLimWhich(),
				driver.isShowLimCombined());
	}

	/**
	 * Marks a candidate suppressed when its column is suppressed or the tuple fails the bounds,
	 * then lets biggerTupleCommon choose.
	 */
	private DetectedSampleVariantTuple biggerTupleCol(final DetectedSampleVariantTuple t1, final int t1col, final DetectedSampleVariantTuple t2, final int t2col, final boolean incSuppressed) {
		DetectedSampleVariantTuple d1 = t1;
		DetectedSampleVariantTuple d2 = t2;
		boolean d1sup = false;
		boolean d2sup = false;
		if (!isUnsuppressedColumn(t1col)) {
			d1sup = true;
		}
		if (d1 != null && !tupleInBounds(d1)) {
			d1sup = true;
		}
		if (!isUnsuppressedColumn(t2col)) {
			d2sup = true;
		}
		if (d2 != null && !tupleInBounds(d2)) {
			d2sup = true;
		}
		return biggerTupleCommon(d1, d1sup, d2, d2sup, incSuppressed);
	}

	/**
	 * Without incSuppressed, suppressed candidates drop out; with it, an unsuppressed candidate
	 * beats a suppressed one; otherwise the larger combined fraction wins, and equal fractions
	 * return d2, so in resetRowMax a tie goes to the later column.
	 */
	private DetectedSampleVariantTuple biggerTupleCommon(final DetectedSampleVariantTuple d1, final boolean d1sup, final DetectedSampleVariantTuple d2, final boolean d2sup, final boolean incSuppressed) {
		DetectedSampleVariantTuple t1 = d1;
		DetectedSampleVariantTuple t2 = d2;
		if (!incSuppressed) {
			if (d1sup) {
				t1 = null;
			}
			if (d2sup) {
				t2 = null;
			}
		}
		if (t1 == null) {
			return t2;
		} else if (t2 == null) {
			return t1;
		} else {
			if (incSuppressed) {
				if (d1sup && !d2sup) {
					return t2;
				} else if (d2sup && !d1sup) {
					return t1;
				}
			}
			if (t1.getCombinedFraction() > t2.getCombinedFraction()) {
				return t1;
			} else {
				return t2;
			}
		}
	}

	/**
	 * Same choice as biggerTupleCol, but suppression is checked by row.
	 */
	private DetectedSampleVariantTuple biggerTupleRow(final DetectedSampleVariantTuple t1, final int t1row, final DetectedSampleVariantTuple t2, final int t2row, final boolean incSuppressed) {
		DetectedSampleVariantTuple d1 = t1;
		DetectedSampleVariantTuple d2 = t2;
		boolean d1sup = false;
		boolean d2sup = false;
		if (!isUnsuppressedRow(t1row)) {
			d1sup = true;
		}
		if (d1 != null && !tupleInBounds(d1)) {
			d1sup = true;
		}
		if (!isUnsuppressedRow(t2row)) {
			d2sup = true;
		}
		if (d2 != null && !tupleInBounds(d2)) {
			d2sup = true;
		}
		return biggerTupleCommon(d1, d1sup, d2, d2sup, incSuppressed);
	}

	/**
	 * A null set means suppression has not been computed yet, so every index counts as
	 * unsuppressed.
	 */
	private boolean isUnsuppressedColumn(final int rawCol) {
		if (suppressCol == null) {
			return true;
		}
		return !(suppressCol.contains(rawCol));
	}

	private boolean isUnsuppressedRow(final int rawRow) {
		if (suppressRow == null) {
			return true;
		}
		return !(suppressRow.contains(rawRow));
	}

	private boolean isUnsuppressedFilterOnlyRow(final int rawRow) {
		if (suppressRowFilterOnly == null) {
			return true;
		}
		return !(suppressRowFilterOnly.contains(rawRow));
	}

	/**
	 * Negative visible indices count as unsuppressed; others are mapped to raw first.
	 */
	public final boolean isVisUnsuppressedColumn(final int visCol) {
		if (suppressCol == null) {
			return true;
		}
		if (visCol < 0) {
			return true;
		}
		int rawCol = perturbCol.get(visCol);
		return isUnsuppressedColumn(rawCol);
	}

	public final boolean isVisUnsuppressedRow(final int visRow) {
		if (suppressRow == null) {
			return true;
		}
		if (visRow < 0) {
			return true;
		}
		int rawRow = perturbRow.get(visRow);
		return isUnsuppressedRow(rawRow);
	}

	public final boolean isVisUnsuppressedFilterOnlyRow(final int visRow) {
		if (suppressRowFilterOnly == null) {
			return true;
		}
		if (visRow < 0) {
			return true;
		}
		int rawRow = perturbRow.get(visRow);
		return isUnsuppressedFilterOnlyRow(rawRow);
	}

	/**
	 * Null objects count as suppressed; an object in an unsuppressed row, and unless rowHeader an
	 * unsuppressed column, gives false; for a tuple in a suppressed row or column the result is
	 * the negation of isSuppressedCell.
	 */
	public final boolean isVisSuppressed(final boolean rowHeader, final int visRow, final int visCol, final Object object) {
		if (object == null) {
			return true;
		}
		boolean answer = !(isVisUnsuppressedRow(visRow));
		if (!answer && !rowHeader) {
			answer = !(isVisUnsuppressedColumn(visCol));
		}
		if (!answer) {
			return answer;
		}
		if (object instanceof DetectedSampleVariantTuple) {
			return !isSuppressedCell((DetectedSampleVariantTuple) object);
		}
		return answer;
	}

	/**
	 * Takes a visible index and looks up its raw index in the user set.
	 */
	public final boolean isUserSuppressRow(final int visRow) {
		int row = perturbRow.get(visRow);
		return userSuppressRow.contains(row);
	}

	/**
	 * An empty collection gives true.
	 */
	public final boolean isAllRowUserSuppressed(final Collection<Integer> visRows) {
		for (int visRow : visRows) {
			if (!isUserSuppressRow(visRow)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty collection gives false.
	 */
	public final boolean isAnyRowUserSuppressed(final Collection<Integer> visRows) {
		for (int visRow : visRows) {
			if (isUserSuppressRow(visRow)) {
				return true;
			}
		}
		return false;
	}

	public final boolean isUserSuppressCol(final int visCol) {
		int col = perturbCol.get(visCol);
		return userSuppressCol.contains(col);
	}

	public final boolean isUserUnsuppressRow(final int visRow) {
		int row = perturbRow.get(visRow);
		return userUnsuppressRow.contains(row);
	}

	public final boolean isAllRowUserUnuppressed(final Collection<Integer> visRows) {
		for (int visRow : visRows) {
			if (!isUserUnsuppressRow(visRow)) {
				return false;
			}
		}
		return true;
	}

	public final boolean isAnyRowUserUnuppressed(final Collection<Integer> visRows) {
		for (int visRow : visRows) {
			if (isUserUnsuppressRow(visRow)) {
				return true;
			}
		}
		return false;
	}

	public final boolean isUserUnsuppressCol(final int visCol) {
		int col = perturbCol.get(visCol);
		return userUnsuppressCol.contains(col);
	}

	/**
	 * Adding the raw index to one user set and removing it from its opposite keeps each suppress
	 * and unsuppress pair disjoint.
	 */
	private void suppressCommon(final int vis, final ArrayList<Integer> perturb, final Set<Integer> addTo, final Set<Integer> remFrom) {
		int raw = perturb.get(vis);
		addTo.add(raw);
		remFrom.remove(raw);
	}

	/**
	 * Clearing both user sets returns the index to automatic suppression.
	 */
	private void removeSuppressCommon(final int vis, final ArrayList<Integer> perturb, final Set<Integer> list1, final Set<Integer> list2) {
		int raw = perturb.get(vis);
		list1.remove(raw);
		list2.remove(raw);
	}

	/**
	 * Any existing key for this row is replaced and the new one appended, so it becomes the
	 * deciding key; it takes effect at the next sort.
	 */
	public final void addSortRow(final int visRow, final boolean ascFlag) {
		removeSortRow(visRow);
		int rawRow = perturbRow.get(visRow);
		sortStack.add(new PerturbValueComparator(rawRow, -1, ascFlag));
	}

	/**
	 * The loop breaks right after removing, so iteration never continues over the changed list;
	 * addSortRow keeps at most one key per row.
	 */
	public final void removeSortRow(final int visRow) {
		int rawRow = perturbRow.get(visRow);
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawRow == rawRow) {
				sortStack.remove(pvc);
				break;
			}
		}
	}

	public final boolean isSortRow(final int visRow) {
		int rawRow = perturbRow.get(visRow);
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawRow == rawRow) {
				return true;
			}
		}
		return false;
	}

	/**
	 * -2 stands for the max column and is not mapped through perturbCol.
	 */
	public final boolean isSortCol(final int visCol) {
		int rawCol = visCol;
		if (rawCol != -2) {
			rawCol = perturbCol.get(visCol);
		}
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawCol == rawCol) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Column keys have rawRow -1, so a rawCol other than -1 marks a column key, including the
	 * max-column key.
	 */
	public final boolean isAnySortCol() {
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawCol != -1) {
				return true;
			}
		}
		return false;
	}

	public final boolean isAnySortRow() {
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawRow != -1) {
				return true;
			}
		}
		return false;
	}

	public final boolean isAnyUserSuppressCol() {
		return userSuppressCol.size() + userUnsuppressCol.size() > 0;
	}

	public final boolean isAnyUserSuppressRow() {
		return userSuppressRow.size() + userUnsuppressRow.size() > 0;
	}

	public final void addSortCol(final int visCol, final boolean ascFlag) {
		removeSortCol(visCol);
		int rawCol = perturbCol.get(visCol);
		sortStack.add(new PerturbValueComparator(-1, rawCol, ascFlag));
	}

	public final void addSortMaxCol(final boolean ascFlag) {
		removeSortCol(-2);
		sortStack.add(new PerturbValueComparator(-1, -2, ascFlag));
	}

	public final void removeSortCol(final int visCol) {
		int rawCol = visCol;
		if (rawCol != -2) {
			rawCol = perturbCol.get(visCol);
		}
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawCol == rawCol) {
				sortStack.remove(pvc);
				break;
			}
		}
	}

	public final void clearSorts() {
		sortStack.clear();
	}

	/**
	 * Walks backwards so removing an entry does not shift entries still to be visited.
	 */
	public final void clearRowSorts() {
		for (int i = sortStack.size() - 1; i > -1; i--) {
			PerturbValueComparator pvc = sortStack.get(i);
			if (pvc.rawRow != -1) {
				sortStack.remove(pvc);
			}
		}
	}

	public final void clearColSorts() {
		for (int i = sortStack.size() - 1; i > -1; i--) {
			PerturbValueComparator pvc = sortStack.get(i);
			if (pvc.rawCol != -1) {
				sortStack.remove(pvc);
			}
		}
	}

	public final void clearUserSuppressRows() {
		userSuppressRow.clear();
		userUnsuppressRow.clear();
	}

	public final void clearUserSuppressCols() {
		userSuppressCol.clear();
		userUnsuppressCol.clear();
	}

	public final void setUserSuppressRow(final int visRow) {
		suppressCommon(visRow, perturbRow, userSuppressRow, userUnsuppressRow);
	}

	/**
	 * Clears both row sets first so they stay disjoint, then marks every raw row.
	 */
	public final void setUserSuppressAllRows() {
		clearUserSuppressRows();
		for (int i = 0; i < wholeTable.length; i++) {
			userSuppressRow.add(i);
		}
	}

	public final void setUserUnsuppressAllRows() {
		clearUserSuppressRows();
		for (int i = 0; i < wholeTable.length; i++) {
			userUnsuppressRow.add(i);
		}
	}

	/**
	 * One raw column per sample.
	 */
	public final void setUserSuppressAllCols() {
		clearUserSuppressCols();
		for (int i = 0; i < colSample.size(); i++) {
			userSuppressCol.add(i);
		}
	}

	public final void setUserUnsuppressAllCols() {
		clearUserSuppressCols();
		for (int i = 0; i < colSample.size(); i++) {
			userUnsuppressCol.add(i);
		}
	}

	public final void setUserSuppressCol(final int visCol) {
		suppressCommon(visCol, perturbCol, userSuppressCol, userUnsuppressCol);
	}

	public final void setUserUnsuppressRow(final int visRow) {
		suppressCommon(visRow, perturbRow, userUnsuppressRow, userSuppressRow);
	}

	public final void setUserUnsuppressCol(final int visCol) {
		suppressCommon(visCol, perturbCol, userUnsuppressCol, userSuppressCol);
	}

	public final void removeUserSuppressRow(final int visRow) {
		removeSuppressCommon(visRow, perturbRow, userSuppressRow, userUnsuppressRow);
	}

	public final void removeUserSuppressCol(final int visCol) {
		removeSuppressCommon(visCol, perturbCol, userSuppressCol, userUnsuppressCol);
	}

	/**
	 * A missing tuple counts as suppressed; otherwise the bounds check with the status predicate
	 * decides.
	 */
	public final boolean isSuppressedCell(final DetectedSampleVariantTuple dsvt) {
		if (dsvt == null) {
			return true;
		}
		return !tupleInBounds(dsvt);
	}

	/**
	 * In compact mode both the name and value orderings put suppressed columns last, so the first
	 * suppressed visible index equals the number shown; visible flags unsuppressed, unsuppressed,
	 * suppressed give 2.
	 */
	public final int getColumnCount() {
		if (driver.isCompactTable()) {
			for (int i = 0; i < perturbCol.size(); i++) {
				if (!isVisUnsuppressedColumn(i)) {
					return i;
				}
			}
		}
		return getAllColumnCount();
	}

	public final int getAllColumnCount() {
		return colSample.size();
	}

	/**
	 * Compact mode counts the leading unsuppressed rows the same way.
	 */
	public final int getRowCount() {
		if (driver.isCompactTable()) {
			for (int i = 0; i < perturbRow.size(); i++) {
				if (!isVisUnsuppressedRow(i)) {
					return i;
				}
			}
		}
		return getAllRowCount();
	}

	/**
	 * Before the first reset the table is null and no rows are reported.
	 */
	public final int getAllRowCount() {
		return wholeTable == null ? 0 : wholeTable.length;
	}

	public final String getColumnName(final int visCol) {
		int rawCol = perturbCol.get(visCol);
		return colSample.get(rawCol).getName();
	}

	/**
	 * Both visible indices are mapped to raw before reading the matrix.
	 */
	public final Object getValueAt(final int visRow, final int visCol) {
		int prow = perturbRow.get(visRow);
		int pcol = perturbCol.get(visCol);
		return wholeTable[prow][pcol];
	}

	public final DetectedSampleVariantTuple getDValueAt(final int visRow, final int visCol) {
		return (DetectedSampleVariantTuple) getValueAt(visRow, visCol);
	}

	public final int getRawCol(final int modelCol) {
		return perturbCol.get(modelCol);
	}

	public final int getRawRow(final int modelRow) {
		return perturbRow.get(modelRow);
	}

	/**
	 * Linear search; -1 when the raw index is not present.
	 */
	public final int getVisRow(final int rawRow) {
		return perturbRow.indexOf(rawRow);
	}

	public final int getVisCol(final int rawCol) {
		return perturbCol.indexOf(rawCol);
	}

	/**
	 * rowAtPoint picks the row from the y coordinate; the visible row is then mapped to raw, and
	 * -1 means no row there.
	 */
	public final int getRawRowFromPixel(final JTable table, final int py) {
		int cellRow = table.rowAtPoint(new Point(2, py));
		if (cellRow == -1) {
			return -1;
		}
		cellRow = getRawRow(cellRow);
		return cellRow;
	}

	public final int getVisRowFromPixel(final JTable table, final int py) {
		int cellRow = table.rowAtPoint(new Point(2, py));
		if (cellRow == -1) {
			return -1;
		}
		return cellRow;
	}

	/**
	 * -1 when the x coordinate is outside every column; otherwise the column index is mapped to
	 * raw through perturbCol.
	 */
	public final int getRawColFromPixel(final JTable table, final int px) {
		TableColumnModel tcm = table.getColumnModel();
		int visCol = tcm.getColumnIndexAtX(px);
		if (visCol == -1) {
			return -1;
		}
		return perturbCol.get(visCol);
	}

	public final int getVisColFromPixel(final JTable table, final int px) {
		TableColumnModel tcm = table.getColumnModel();
		int visCol = tcm.getColumnIndexAtX(px);
		if (visCol == -1) {
			return -1;
		}
		return visCol;
	}

	/**
	 * A missing tuple shows as "-"; a combined fraction of 0.0523 is scaled to 5.23 before the
	 * renderer's percent format is applied.
	 */
	public final String getStringValueAt(final DetectedSampleVariantTuple dsvt) {
		if (dsvt == null) {
			return "-";
		}
		float frac = dsvt.getCombinedFraction();
		frac *= 100;
		return VariantsCellRenderer.dfmtPercent.format(frac);
	}

	public final int getRowHeaderColumnCount() {
		return rowHeaderColumns;
	}

	public final String getRowHeaderColumnName(final int visCol) {
		return rowHeaderColumnNames[visCol];
	}

	/**
	 * rowIndex is visible and mapped to raw; column 0 gives the reference, and the two constant
	 * columns give the variant and its row maximum.
	 */
	public final Object getRowHeaderValueAt(final int rowIndex, final int columnIndex) {
		int prow = perturbRow.get(rowIndex);
		switch (columnIndex) {
			case 0 :
				return rowVar.get(prow).getReferenceSeq();
			case VariantsLeftTableModel.varCol :
				return rowVar.get(prow);
			case VariantsLeftTableModel.maxCol :
				return rowMax.get(prow);
			default :
				return null;
		}
	}

	/**
	 * Counts non-null cells regardless of suppression or bounds.
	 */
	public final int getTotalSamples(final int rawRow) {
		int tot = 0;
		for (int i = 0; i < wholeTable[rawRow].length; i++) {
			if (wholeTable[rawRow][i] != null) {
				tot++;
			}
		}
		return tot;
	}

	/**
	 * A suppressed row counts 0; otherwise it counts non-null cells in unsuppressed columns.
	 */
	public final int getUnsuppressedSamples(final int rawRow) {
		int tot = 0;
		if (!isUnsuppressedRow(rawRow)) {
			return 0;
		}
		for (int i = 0; i < wholeTable[rawRow].length; i++) {
			if (isUnsuppressedColumn(i)) {
				if (wholeTable[rawRow][i] != null) {
					tot++;
				}
			}
		}
		return tot;
	}

	/**
	 * Result [0] counts columns with a tuple in any of the given raw rows and [1] counts those
	 * with an in-bounds tuple, each column once; the width comes from row 0, so the table needs at
	 * least one row.
	 */
	public final int[] countSamplesForRows(final ArrayList<Integer> refrows) {
		int[] answer = new int[2];
		answer[0] = 0;
		answer[1] = 0;
		boolean[] cols = new boolean[wholeTable[0].length];
		boolean[] selcol = new boolean[wholeTable[0].length];
		for (Integer row : refrows) {
			for (int col = 0; col < wholeTable[row].length; col++) {
				if (wholeTable[row][col] != null) {
					if (!cols[col]) {
						cols[col] = true;
					}
					if (!isSuppressedCell(wholeTable[row][col])) {
						selcol[col] = true;
					}
				}
			}
		}
		for (int i = 0; i < cols.length; i++) {
			if (cols[i]) {
				answer[0]++;
			}
			if (selcol[i]) {
				answer[1]++;
			}
		}
		return answer;
	}

	/**
	 * Result [0] counts non-null cells in the raw column and [1] counts those that pass the
	 * bounds.
	 */
	public final int[] countSamplesForCol(final int rawCol) {
		int[] answer = new int[2];
		answer[0] = 0;
		answer[1] = 0;
		for (int row = 0; row < wholeTable.length; row++) {
			if (wholeTable[row][rawCol] != null) {
				answer[0]++;
				if (!isSuppressedCell(wholeTable[row][rawCol])) {
					answer[1]++;
				}
			}
		}
		return answer;
	}

	/**
	 * Result [0] counts distinct references over all rows, a null reference counting as one, and
	 * [1] counts references that have a row not in suppressRowFilterOnly; vars can be sized by row
	 * count because there are never more references than rows.
	 */
	public final int[] countRefs() {
		int[] answer = new int[2];
		answer[0] = 0;
		answer[1] = 0;
		ArrayList<ReferenceSequence> refs = new ArrayList<ReferenceSequence>();
		int[] vars = new int[wholeTable.length];
		for (int i = 0; i < rowVar.size(); i++) {
			Variant v = rowVar.get(i);
			ReferenceSequence rs = v.getReferenceSeq();
			if (!refs.contains(rs)) {
				refs.add(rs);
			}
			if (isUnsuppressedFilterOnlyRow(i)) {
				int varIndex = refs.indexOf(rs);
				vars[varIndex]++;
			}
		}
		answer[0] = refs.size();
		for (int i = 0; i < vars.length; i++) {
			if (vars[i] > 0) {
				answer[1]++;
			}
		}
		return answer;
	}

	/**
	 * Result [0] is the number of listed variants and [1] the number not in suppressRowFilterOnly.
	 */
	public final int[] countVars() {
		int[] answer = new int[2];
		answer[0] = rowVar.size();
		answer[1] = 0;
		for (int i = 0; i < rowVar.size(); i++) {
			if (isUnsuppressedFilterOnlyRow(i)) {
				answer[1]++;
			}
		}
		return answer;
	}

	/**
	 * References are matched by identity; a row without a reference gives an empty list.
	 */
	public final ArrayList<Integer> getRowsForReference(final int rawRow) {
		ArrayList<Integer> answer = new ArrayList<Integer>();
		ReferenceSequence rs = rowVar.get(rawRow).getReferenceSeq();
		if (rs == null) {
			return answer;
		}
		for (int i = 0; i < rowVar.size(); i++) {
			Variant v = rowVar.get(i);
			if (v.getReferenceSeq() == rs) {
				answer.add(i);
			}
		}
		return answer;
	}

	/**
	 * Header suffixes for the exported TSV columns, read from resources.
	 */
	public static final String VARIANTS_TRACKER_COMBINED_PCT = RESOURCES.getString("VARIANTS_TRACKER_COMBINED_PCT");
	public static final String VARIANTS_TRACKER_FORWARD_PCT = RESOURCES.getString("VARIANTS_TRACKER_FORWARD_PCT");
	public static final String VARIANTS_TRACKER_REVERSE_PCT = RESOURCES.getString("VARIANTS_TRACKER_REVERSE_PCT");
	public static final String VARIANTS_TRACKER_COMBINED_DENOM = RESOURCES.getString("VARIANTS_TRACKER_COMBINED_DENOM");
	public static final String VARIANTS_TRACKER_FORWARD_DENOM = RESOURCES.getString("VARIANTS_TRACKER_FORWARD_DENOM");
	public static final String VARIANTS_TRACKER_REVERSE_DENOM = RESOURCES.getString("VARIANTS_TRACKER_REVERSE_DENOM");

	/**
	 * The suffix order matches the field order written by writeTSVtuple; an unknown showWhich
	 * falls back to VariantsTable.MOUSE_LABELS_CELL.
	 */
	private static String[] getTSVColumnSuffixes(final int showWhich, final boolean showDenom) {
		switch (showWhich) {
			case VariantsTab.SHOW_COMBINED :
				if (showDenom) {
					return new String[]{VARIANTS_TRACKER_COMBINED_PCT, VARIANTS_TRACKER_COMBINED_DENOM};
				} else {
					return new String[]{VARIANTS_TRACKER_COMBINED_PCT};
				}
			case VariantsTab.SHOW_FORWARD_REVERSE :
				if (showDenom) {
					return new String[]{VARIANTS_TRACKER_FORWARD_PCT, VARIANTS_TRACKER_FORWARD_DENOM, VARIANTS_TRACKER_REVERSE_PCT, VARIANTS_TRACKER_REVERSE_DENOM};
				} else {
					return new String[]{VARIANTS_TRACKER_FORWARD_PCT, VARIANTS_TRACKER_REVERSE_PCT};
				}
			case VariantsTab.SHOW_ALL_THREE :
				if (showDenom) {
					return new String[]{VARIANTS_TRACKER_COMBINED_PCT, VARIANTS_TRACKER_COMBINED_DENOM, VARIANTS_TRACKER_FORWARD_PCT, VARIANTS_TRACKER_FORWARD_DENOM, VARIANTS_TRACKER_REVERSE_PCT,
							VARIANTS_TRACKER_REVERSE_DENOM};
				} else {
					return new String[]{VARIANTS_TRACKER_COMBINED_PCT, VARIANTS_TRACKER_FORWARD_PCT, VARIANTS_TRACKER_REVERSE_PCT};
				}
		}
		return VariantsTable.MOUSE_LABELS_CELL;
	}

	/**
	 * Writes a header, then one line per visible row: reference, variant, status, the max tuple
	 * and each visible sample's tuple; every field, including the last on a line, is followed by a
	 * tab.
	 */
	public final void writeTSV(final PrintWriter output) throws IOException {
		String tab = "\t";
		String[] colsuffix = getTSVColumnSuffixes(driver.getShowWhich(), driver.isShowDenom());
		int entriesPerColumn = colsuffix.length;
		// The first two row header columns are the reference and the variant.
		for (int c = 0; c < 2; c++) { // reference and variant
			output.print(getRowHeaderColumnName(c) + "\t");
		}
		output.print("Status" + "\t");
		String colname = getRowHeaderColumnName(VariantsLeftTableModel.maxCol) + " ";
		for (int t = 0; t < entriesPerColumn; t++) {
			output.print(colname + colsuffix[t] + "\t");
		}
		// getColumnCount leaves suppressed columns out in compact mode, so the export matches what
		// is shown.
		for (int c = 0; c < getColumnCount(); c++) {
			int col = perturbCol.get(c);
			colname = colSample.get(col).getName() + " ";
			for (int t = 0; t < entriesPerColumn; t++) {
				output.print(colname + colsuffix[t] + "\t");
			}
		}
		output.println();
		for (int r = 0; r < getRowCount(); r++) {
			for (int c = 0; c < 2; c++) {
				// Both the reference and the variant are read as primary data records to get their
				// names.
				PrimaryProjectDataRecord rec = (PrimaryProjectDataRecord) getRowHeaderValueAt(r, c);
				output.print(((rec == null) ? "" : rec.getName()) + "\t");
			}
			Variant v = (Variant) getRowHeaderValueAt(r, VariantsLeftTableModel.varCol);
			Variant.VariantStatus vStatus = v.getGlobalStatus();
			output.print((vStatus == null ? "" : vStatus.getUserName()) + "\t");
			DetectedSampleVariantTuple tuple = (DetectedSampleVariantTuple) getRowHeaderValueAt(r, VariantsLeftTableModel.maxCol);
			writeTSVtuple(output, tuple, tab);
			for (int c = 0; c < getColumnCount(); c++) {
				tuple = getDValueAt(r, c);
				writeTSVtuple(output, tuple, tab);
			}
			output.println();
		}
	}

	/**
	 * A missing tuple writes "0" in every field; fractions go through tsvfmt, and depths are
	 * written as plain numbers.
	 */
	private void writeTSVtuple(final PrintWriter output, final DetectedSampleVariantTuple tuple, final String tab) throws IOException {
		String zero = "0";
		String val = zero;
		if (driver.getShowWhich() != VariantsTab.SHOW_FORWARD_REVERSE) { // get combined data
			if (tuple != null) {
				val = tsvfmt(tuple.getCombinedFraction());
			}
			output.print(val + tab);
			if (driver.isShowDenom()) {
				val = zero;
				if (tuple != null) {
					val = tuple.getCombinedDepth() + "";
				}
				output.print(val + tab);
			}
		}
		if (driver.getShowWhich() != VariantsTab.SHOW_COMBINED) { // get forward/reverse data
			val = zero;
			if (tuple != null) {
				val = tsvfmt(tuple.getForwardFraction()) + "";
			}
			output.print(val + tab);
			if (driver.isShowDenom()) {
				val = zero;
				if (tuple != null) {
					val = tuple.getForwardDepth() + "";
				}
				output.print(val + tab);
			}
			val = zero;
			if (tuple != null) {
				val = tsvfmt(tuple.getReverseFraction()) + "";
			}
			output.print(val + tab);
			if (driver.isShowDenom()) {
				val = zero;
				if (tuple != null) {
					val = tuple.getReverseDepth() + "";
				}
				output.print(val + tab);
			}
		}
	}

	/**
	 * -1 is written as "0"; other values use the renderer's fraction format.
	 */
	private String tsvfmt(final float fraction) {
		String zero = "0";
		if (fraction == -1) {
			return zero;
		}
		return VariantsCellRenderer.fmtFraction(fraction);
	}

	/**
	 * Each start must be matched by an end; until both counters are back to zero, listener
	 * requests are only counted.
	 */
	public final void startVariantMassUpdate() {
		this.massUpdateVariantCounter++;
	}

	public final void startSampleMassUpdate() {
		this.massUpdateSampleCounter++;
	}

	public final void endVariantMassUpdate() {
		endVariantMassUpdate(true);
	}

	public final void endSampleMassUpdate() {
		endSampleMassUpdate(true);
	}

	/**
	 * A negative counter is logged and clamped to 0; when both counters reach zero, one deferred
	 * reset runs, or else one deferred sort, unless allowResets is false, which leaves the counts
	 * for a later updateIfNecessary.
	 */
	public final void endVariantMassUpdate(final boolean allowResets) {
		this.massUpdateVariantCounter--;
		if (this.massUpdateVariantCounter < 0) {
			log.error("massUpdateVariantCounter went negative... resetting to 0");
			this.massUpdateVariantCounter = 0;
		}
		if (this.massUpdateVariantCounter == 0 && this.massUpdateSampleCounter == 0) {
			if (this.massResetRequests > 0) {
				if (allowResets) {
					swingResetAll();
				}
			} else {
				if (this.massSortFilterRequests > 0) {
					if (allowResets) {
						swingResetForSortAndFilters();
					}
				}
			}
		}
	}

	public final void endSampleMassUpdate(final boolean allowResets) {
		this.massUpdateSampleCounter--;
		if (this.massUpdateSampleCounter < 0) {
			log.error("massUpdateSampleCounter went negative... resetting to 0");
			this.massUpdateSampleCounter = 0;
		}
		if (this.massUpdateVariantCounter == 0 && this.massUpdateSampleCounter == 0) {
			if (this.massResetRequests > 0) {
				if (allowResets) {
					swingResetAll();
				}
			} else {
				if (this.massSortFilterRequests > 0) {
					if (allowResets) {
						swingResetForSortAndFilters();
					}
				}
			}
		}

	}

	public final int getNumExtraAutoDetectedDSVTQualifying() {
		return this.numExtraAutoDetectedDSVTQualifying;
	}

	/**
	 * The driver is notified on every update, even when the count is unchanged.
	 */
	private void setNumExtraAutoDetectedDSVTQualifying(final int numExtraAutoDetectedDSVTQualifying) {
		this.numExtraAutoDetectedDSVTQualifying = numExtraAutoDetectedDSVTQualifying;
		driver.updateEligibleImportedVariants();
	}

	public final void updateIfNecessary() {
		// priority is reset over sort because
		// reset will end up doing the sort anyway.
		if (this.massResetRequests > 0) {
			// These calls defer again, adding to the count, if the tab is still not selected.
			swingResetAll();
		} else if (this.massSortFilterRequests > 0) {
			swingResetForSortAndFilters();
		} else {
			log.debug("Nothing to update in updateIfNecessary");
		}
	}

}
