/*
 * Shows variants as rows and samples as columns of a Swing table, where each cell holds a detected
 * sample-variant tuple read from the data manager dsvm and ordered by a VariantDataSorter. Project
 * add, change and removal events reach ProjectListener. It either updates counts and rows in place
 * or asks for a full reset. During a mass update it only counts requests, which
 * endVariantMassUpdate, endSampleMassUpdate or updateIfNecessary carry out later.
 * fillInDetectionTable and fillInDetectionTableLater copy a window of sorted rows into
 * _availableDataTable, indexed by raw column, and getValueAt maps each visible cell through
 * availableRowStartIndex and the _perturbCol column order. A stack of PerturbValueComparator
 * sorts, the user suppression sets and maps, and a DataFilter built from the driver's settings
 * decide row order, column order and which cells count as suppressed; the same state feeds the
 * delimited text export in writeTSV and write.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.NumericalStringComparator;
import com.melsato.Predicate;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.DetectedVariantManager;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectProperty;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.VariantContentManager;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.AbstractSampleVariantTableModel;
import com.melsato.analysis.FileFormat;
import com.melsato.analysis.WriteTextable;
import com.melsato.analysis.gui.SaveDialog;
import com.melsato.analysis.gui.Writable;
import com.melsato.analysis.gui.align.VariantsTab;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Both export interfaces are served from the same cached table and sort state; writeTSV always
 * writes tabs, while write takes its delimiter from a FileFormat.
 */
public class SampleVariantsTableModel extends AbstractSampleVariantTableModel
		implements WriteTextable, Writable {
	
	/**
	 * Supplies the three row-header titles and the export column suffixes, so all user-visible
	 * labels come from resources keyed by this class.
	 */
	private static final Resources RESOURCES = ResourceFactory
			.get(SampleVariantsTableModel.class);

	private static final Log log = LogFactory
			.getLog(SampleVariantsTableModel.class);

	/**
	 * For row based column max sort information
	 */
	private static final int ROW_MAX_COL_SORT = -2;

	/**
	 * Not a column sort
	 */
	private static final int NOT_COL_SORT = -1;

	/**
	 * Message that the application is waiting for data
	 */
	private static final String WAITING_FOR_DATA = "....";

	/**
	 * The project
	 */
	private AmpliconProject project;

	/**
	 * The number of rows of variant data read in a quick read
	 */
	private int quickReadRowSize = 100;

	/*********************************************************
	 * Several variables are used to determine what data from the model should
	 * be read eagerly/quickly so as to enable a fast response to
	 * scrolling and selection change.
	 */
	/**
	 * The maximum number of rows of data to keep in memory
	 */
	private int maxAvailableRowSize = 1000;

	/**
	 * The actual number of rows available.
	 */
	private int availableRowSize = maxAvailableRowSize;

	/**
	 * The offset into the local available data table of the read ahead for the
	 * quickReadRowSize number of rows
	 */
	private int _availableQuickReadRowOffsetCenter = 400;

	/**
	 * The offset into the local available data table of the read ahead for the
	 * quickReadRowSize number of rows
	 */
	private int _availableQuickReadRowOffset = 400;

	/**
	 * Sorted row index that row 0 of _availableDataTable stands for; getValueAt subtracts it from
	 * a visible row. It is recomputed as the visible start row minus
	 * _availableQuickReadRowOffsetCenter and clamped at 0, so a visible start of 1000 with a
	 * center of 400 gives 600.
	 */
	private int availableRowStartIndex = 0;

	private int maxAvailableColSize = 100;

	private int availableColSize = maxAvailableColSize;

	/**
	 * True only after a fill has read the whole window of availableRowSize rows; while false,
	 * getValueAt serves only the quick block, and getRowAt and getTupleAt fall back to reading
	 * from dsvm.
	 */
	private boolean allDataValid = false;

	/**
	 * True once the quick block of quickReadRowSize rows has been read; while false, getValueAt
	 * returns WAITING_FOR_DATA for every cell, including those already loaded.
	 */
	private boolean quickDataValid = false;

	/**
	 * The start row that the table view needs to see
	 */
	private int _visRowStartIndex = 0;

	/**
	 * The stop row that the table view needs to see
	 */
	private int _visRowStopIndex = 20;

	/**
	 * The start column that the table view needs to see
	 */
	private int _visColStartIndex = 0;

	/**
	 * The stop column that the table view needs to see
	 */
	private int _visColStopIndex = 20;

	/**
	 * The provider of all our data
	 */
	private DetectedSampleVariantInterface dsvm;

	/**
	 * A list of all the variants in the project that are valid for
	 * computation, used for sorting.
	 */
	private List<Variant> variantList;

	/**
	 * Holds the sort data of the variants and supports sorting
	 */
	private VariantDataSorter variantSorter;

	/**
	 * Column sort information
	 */
	private ColumnSortInfo _colSortInfo = new ColumnSortInfo();

	/**
	 * An object that handles filtering of data
	 */
	private DataFilter _dataFilter;

	/**
	 * A map from sample Id String's to SampleSortData objects that have
	 * sampleMetaData stats about the sample given the variants and filter at
	 * hand.
	 */
	private Map<String, SampleSortData> sampleSortMap;

	/**
	 * The number of the known/detected variants that were kept after
	 * filtering
	 */
	private int varDataInFilterCount = 0;

	/**
	 * The number of references for the variants
	 */
	private int refCount = 0;

	/**
	 * The number of the references filtered in. This is derived from the
	 * variants
	 */
	private int refDataInFilterCount = 0;

	/**
	 * Source of every filter setting (read type, fraction limits, evidence code, status predicate,
	 * compact flag) and of the export options; its isSelected state decides whether resets run now
	 * or are only counted.
	 */
	private VariantsTab driver;

	/**
	 * Classification of sortStack made by getSortType: Default when empty, Both when it holds two
	 * or more entries, otherwise RowBased or ColBased according to the single entry's rawCol.
	 */
	private enum SortType {
		Default, RowBased, ColBased, Both
	}

	/**
	 * Suppress repeated resets on the table when doing multiple actions
	 */
	private int massUpdateVariantCounter = 0;

	/**
	 * Nesting depth of sample mass updates; while this or massUpdateVariantCounter is nonzero,
	 * listener events only increment _massResetRequests or _massSortFilterRequests.
	 */
	private int massUpdateSampleCounter = 0;

	/****************************************
	 * The local cache for detected variant data
	 */
	private DetectedSampleVariantTuple[][] _availableDataTable;

	/**
	 * A list of all the samples in the project
	 */
	private List<Sample> sampleList;

	/**
	 * Map samples to raw index - used for sort
	 */
	private Map<Sample, Integer> sampleRawIndex;

	/**
	 * Map sample id strings to sample objects - handy
	 */
	private Map<String, Sample> sampleMap;

	/**
	 * The perturbed column order. This list maps the column number as it appears
	 * on the screen to the rawCol. This column order is used to display the
	 * columns in sorted order as well as with unsuppressed columns to the right
	 */
	private List<Integer> _perturbCol;

	/**
	 * A stack ( list ) of comparators that together sort the variants
	 */
	private List<PerturbValueComparator> sortStack;

	/*********************************************************
	 * Row/Column Sup/UnSup information
	 */

	/**
	 * Record ids of the variants ( rows ) the user has suppressed between
	 * calls to reset model.
	 */
	private Map<String, String> suppressRowMap = new HashMap<String, String>();

	/**
	 * Record ids of rows the user forced to stay shown; isVisSuppressed consults it for rows with
	 * no filtered samples, and only the presence of a key matters, since the stored "row:N" value
	 * is never read back.
	 */
	private Map<String, String> _unSuppressRowMap = new HashMap<String, String>();

	/**
	 * A list of columns that have been suppressed
	 * between or in sorting or in model rebuild ( due to filter changes ).
	 * These are the rawCols !
	 */
	private Set<Integer> _suppressCol;

	/**
	 * A list of columns ( user-selected by index ) that have been suppressed
	 * between calls to reset model.
	 */
	private Set<Integer> _userSuppressCol;

	/**
	 * A list of columns ( user-selected by index ) that have been unsuppressed
	 * between calls to reset model.
	 */
	private Set<Integer> _userUnsuppressCol;

	/*********************************************************
	 * Variables used to define the cell column headers for the variant table.
	 */

	/** All variant table row headers have 3 columns */
	private int rowHeaderColumns = 3;

	/**
	 * Row header column names, indexed by column number, row header column
	 * names.
	 */
	private String[] rowHeaderColumnNames = { RESOURCES.getString("VARIANTS_HEADER_REFERENCE"),
			RESOURCES.getString("VARIANTS_HEADER_VARIANT"), RESOURCES.getString("VARIANTS_HEADER_MAX") };

	/**
	 * How many extra variants that are not in the table
	 * would qualify if they were in the user's projects
	 */
	private int _numExtraAutoDetectedDSVTQualifying = 0;

	/**
	 * A set of variant in the user's project, regardless of computation or
	 * import status that pass the filters for inclusion in the
	 * DetectedSampleVariantTable
	 */
	private Set<Variant> passExtraVariants = new HashSet<Variant>();

	/**
	 * Number of request to reset ( vs perform sort/filters ) that came in while
	 * mass update was occurring
	 */
	private int _massResetRequests;

	/**
	 * Number of request to do a sort vs perform reset/filters that came in while
	 * the mass update was occurring
	 */
	private int _massSortFilterRequests;

	/**
	 * Natural ordering of name strings, used for samples, reference sequences and variant names,
	 * so that embedded numbers compare by value.
	 */
	private final NumericalStringComparator nameComparator = new NumericalStringComparator();

	/**
	 * Registered on the project's event hub by setDataBg and moved to the new hub whenever a
	 * different project is set, so events from only one project reach this model.
	 */
	private final ModelListener projectListener;

	/**
	 * Maps project events onto table work: sample events lead to a full reset, and variant events
	 * lead to incremental row, sort or status updates, each deferred while a mass update is open.
	 */
	private final class ProjectListener extends ModelListenerAdapter {
		@Override
		public void receiveAddition(AdditionEvent event) {
			// The category is compared by identity with Class objects, so only events whose
			// category is exactly Sample.class or Variant.class are handled.
			Object category = event.getListCategory();
			if (log.isDebugEnabled())
				log.debug(">>>> receiveAddition cat:" + category);

			if (category == Sample.class) {
				Sample sample = (Sample) event.getAddedObject();
				swingResetAddSamples(sample);
			} else if (category == Variant.class) {
				Variant variant = (Variant) event.getAddedObject();
				swingResetAddVariants(variant);
			}
		}

		@Override
		public void receiveChange(ChangeEvent event) {
			// Reacts to renames of samples, variants and reference sequences, to variant status
			// changes, and to changes in variant actions or reference association; the last two
			// can add or drop a row.
			Object property = event.getProperty();
			Object sourceObject = event.getSource();
			boolean currentlyPresent;
			if (log.isDebugEnabled()) {
				log.debug(">>>> receiveChange property:" + property + " sObj:"
						+ sourceObject.getClass());
			}

			if (sourceObject instanceof Sample
					&& property == ProjectProperty.ProjectDataRecordName) {
				Sample sample = (Sample) sourceObject;
				swingResetChangeSamples(sample);
			} else if (sourceObject instanceof Variant) {
				Variant variant = (Variant) sourceObject;
				// A variant counts as present only while the sorter holds sort data for it,
				// meaning it currently has a row.
				currentlyPresent = variantSorter.getVSD(variant) != null;
				// Status and rename changes are ignored for variants without a row, because there
				// are no counts or order of theirs to update.
				if (property == ProjectProperty.VariantGlobalStatus) {
					if (currentlyPresent) {
						swingResetUpdateVariantStatus(variant,
								(Variant.VariantStatus) event.getOldValue(),
								(Variant.VariantStatus) event.getNewValue());
					}
				} else if (property == ProjectProperty.ProjectDataRecordName) {
					if (currentlyPresent) {
						swingResetUpdateVariantName(variant);
					}
				} else if (property == ProjectProperty.ProjectDataRecordAnnotation) {
					// annotation changes need no table update
				} else if (property == ProjectProperty.VariantActions
						|| property == ProjectProperty.ReferenceSequenceAssociation) {
					// balance is -1, 0 or +1. A remove has already fired a rows-deleted event, so
					// a full table change is fired whenever a row was removed or the row count
					// changed.
					int balance = 0;

					// Removing before re-adding rebuilds the row from scratch; a present variant
					// that stays valid ends with balance 0 and someChange true, so the table is
					// still refilled and, being present, gets a full data-changed event.
					boolean someChange = false;
					if (currentlyPresent) {
						removeVariant(variant);
						balance--;
						someChange = true;
					}

					// A variant that was absent and has become valid gives balance +1, while a
					// present one that is no longer valid gives -1; in both cases the second
					// argument to fillInDetectionTable is true.
					if (variant.isValidForComputation()) {
						addVariant(variant);
						balance++;
						someChange = true;
					}

					if (someChange) {
						// The whole window is reloaded because a row was added or removed and
						// every later row shifted in the sorted order.
						fillInDetectionTable(true, currentlyPresent || balance != 0);
					}

				} else {
					if (log.isDebugEnabled()) {
						log.debug(">>>> receiveChange variant property was not handled:"
								+ property);
					}
				}
			} else if (sourceObject instanceof ReferenceSequence
					&& property == ProjectProperty.ProjectDataRecordName) {
				// the names of the variants of the ref-sequence are affected
				if (log.isDebugEnabled()) {
					log.debug(">>>> receiveChange property refseq - startVariantMassUpdate");
				}
				// Opening a variant mass update makes each swingResetUpdateVariantName in the loop
				// only count a sort request, so one update follows when the counter drops back.
				startVariantMassUpdate();
				try {
					ReferenceSequence refSeq = (ReferenceSequence) sourceObject;
					for ( Variant v : refSeq.getVariants() ) {
						currentlyPresent = variantSorter.getVSD(v) != null;
						if (currentlyPresent ) {
							swingResetUpdateVariantName(v);
						}
					}
				} catch (RuntimeException rte) {
					throw rte;
				} finally {
					// Runs in finally so the counter always returns to its previous depth; an
					// unbalanced counter would leave every later event deferred.
					endVariantMassUpdate();
				}
			}

		}

		@Override
		public void receiveRemoval(RemovalEvent event) {
			Object category = event.getListCategory();
			if (log.isDebugEnabled())
				log.debug(">>>> receiveRemoval cat:" + category);

			if (category == Sample.class) {
				Sample sample = (Sample) event.getRemovedObject();
				swingResetRemoveSamples(sample);
			} else if (category == Variant.class) {
				Variant variant = (Variant) event.getRemovedObject();
				swingResetRemoveVariants(variant);
			}
		}

		/**
		 * Only variants valid for computation that have no row yet are added; repeated addition
		 * events for the same variant are therefore ignored.
		 */
		private void swingResetAddVariants(final Variant newVar) {
			if (log.isDebugEnabled())
				log.debug(" *** AddVariant:" + newVar.getName());

			if (newVar.isValidForComputation()
					&& variantSorter.getVSD(newVar) == null) {
				swingResetForVariants(null, newVar);
			}
		}

		/**
		 * Removal is acted on only for variants that have a row; any other removal event is logged
		 * as an error and otherwise ignored.
		 */
		private void swingResetRemoveVariants(Variant oldVar) {
			if (log.isDebugEnabled())
				log.debug(" *** RemoveVariants:" + oldVar.getName() + ":"
						+ oldVar.getName());
			if (variantSorter.getVSD(oldVar) != null) {
				log.debug(" *** RemoveVariants:" + oldVar.getName()
						+ ":" + oldVar.getName());
				swingResetForVariants(oldVar, null);
			} else {
				if (log.isErrorEnabled())
					log.error(" swingResetRemoveVariants not in map id:"
							+ oldVar.getName());
			}
		}

		private void swingResetRemoveSamples(Sample sample) {
			if (log.isDebugEnabled())
				log.debug(" *** RemoveSamples:" + sample.getName());
			swingResetForSamples();
		}

		/**
		 * A rename can move the row in the reference/variant-name order, so the variants are
		 * re-sorted and the whole window refilled, or a sort request is counted during a mass
		 * update.
		 */
		private void swingResetUpdateVariantName(Variant variant) {
			if (log.isDebugEnabled())
				log.debug(" *** swResetUpdateVariantName:" + variant.getName());
			if (variantSorter.getVSD(variant) != null) {
				if (massUpdateVariantCounter != 0
						|| massUpdateSampleCounter != 0) {
					_massSortFilterRequests++;
				} else {
					if (log.isDebugEnabled())
						log.debug("--- swResetUpdateVariantName massupdate vc and sc = 0");
					sortVars();
					boolean all = true;
					fillInDetectionTable(all, false);
				}
			}
		}

		/**
		 * Exactly one of rmVar and addVar is expected to be non-null: a null rmVar means add
		 * addVar, otherwise rmVar is removed. During a mass update the change is recorded as a
		 * full reset request instead of being applied in place.
		 */
		private void swingResetForVariants(Variant rmVar, Variant addVar) {
			if (log.isDebugEnabled())
				log.debug(" *** swResetForVariants vc:"
						+ massUpdateVariantCounter + " sc:"
						+ massUpdateSampleCounter);
			if (massUpdateVariantCounter != 0 || massUpdateSampleCounter != 0) {
				_massResetRequests++;
			} else {
				if (rmVar == null) {
					if (log.isDebugEnabled())
						log.debug(" add variant:" + addVar.getName());
					if (addVar.isValidForComputation()) {
						addVariant(addVar);
					} else {
						if (log.isDebugEnabled())
							log.debug(" variant is not valid for computation:"
									+ addVar.getName());
					}
				} else {
					if (log.isDebugEnabled())
						log.debug(" rm variant:" + rmVar.getName());
					removeVariant(rmVar);
				}
				boolean all = true;

				fillInDetectionTable(all, false);
				checkForExtraVars();
			}
		}

		/**
		 * Sample changes never update incrementally; the column list, raw indexes and sample sort
		 * data are rebuilt only by resetModel.
		 */
		private void swingResetForSamples() {
			log.debug(" *** swingResetForSamples:");
			if (massUpdateVariantCounter != 0 || massUpdateSampleCounter != 0) {
				_massResetRequests++;
			} else {
				swingResetAll();
			}
		}

		private void swingResetAddSamples(final Sample sample) {
			if (log.isDebugEnabled())
				log.debug(" *** AddSamples:" + sample.getName());
			swingResetForSamples();
		}

		/**
		 * The variant's status is read from the event, so oldV and newV are the values before and
		 * after the change; sample counts are moved from one to the other.
		 */
		private void swingResetUpdateVariantStatus(final Variant variant,
				final Variant.VariantStatus oldV, final Variant.VariantStatus newV) {
			if (log.isDebugEnabled())
				log.debug(" *** swResetUpdateVariantStatus:" + variant.getName()
						+ ":" + oldV + " to:" + newV);
			VariantSortData vsd = variantSorter.getVSD(variant);
			if ( vsd == null )
				return;
			if (massUpdateVariantCounter != 0 || massUpdateSampleCounter != 0) {
				_massSortFilterRequests++;
			} else {
				if (log.isDebugEnabled())
					log.debug(" - do swRFSAF UpdateVariantStatus:"
							+ variant.getName());
				swingResetForVariantStatusChange(variant, oldV, newV);
			}
		}

		/**
		 * Renames of samples that are not active records are ignored and leave the table
		 * unchanged.
		 */
		private void swingResetChangeSamples(final Sample sample) {
			if (log.isDebugEnabled())
				log.debug(" *** ChangeSamples:" + sample.getName());
			if ( sample.isActiveRecord()) {
				swingResetForSamples();
			}
		}

	}

	/**
	 * Moves each sample's filtered counts from the old status to the new one, for every tuple of
	 * the variant that is within the filter bounds. Returns early when dsvm has no data for the
	 * variant's sort data.
	 */
	private void updateSMD(Variant v, Variant.VariantStatus oldVS,
			Variant.VariantStatus newVS) {
		long t1 = System.currentTimeMillis();
		VariantSortData vsd = variantSorter.getVSD(v);
		// The variant must have sort data here; callers check getVSD before reaching this method.
		VariantData vd = dsvm.getVariantData(vsd, false);
		if (vd == null)
			return;
		List<DetectedSampleVariantTuple> dsvtList = vd.getDsvTuples();
		SampleSortData ssd;
		SampleMetaData smd;

		for (DetectedSampleVariantTuple dsvt : dsvtList) {
			Sample sample = dsvt.getSample();
			// Every project sample got an entry in sampleSortMap in resetModel, so a tuple whose
			// sample was not in the project at reset time would have no entry here.
			ssd = sampleSortMap.get(sample.getRecordId());

			// The tuple's variant is cleared during the bounds test and put back right after it,
			// so the test sees the tuple without a variant attached.
			dsvt.setVariant(null);
			boolean inBounds = _dataFilter.tupleInBounds(dsvt);
			if (log.isDebugEnabled())
				log.debug(sample.getRecordId() + " inbounds:" + inBounds);
			if (inBounds) {
				smd = ssd.getSampleMetaData();
				smd.updateCounts(oldVS, newVS);
			}
			dsvt.setVariant(v);
		}
		if (log.isDebugEnabled()) {
			long t2 = System.currentTimeMillis();
			log.debug(" - updateSMD(v) ms:" + (t2 - t1));
		}
	}

	/**
	 * Adds (change +1) or subtracts (change -1) this variant's contribution to each sample's total
	 * variant count and to its filtered count for the variant's status. For example, adding an
	 * ACCEPTED variant whose tuple for sample S is in bounds raises S's variant count from 3 to 4
	 * and its filtered accepted count from 1 to 2.
	 */
	private void updateSMDForVariantAddRm(VariantSortData vsd, boolean add) {
		long t1 = System.currentTimeMillis();
		int change = -1;
		if (add)
			change = 1;
		VariantData vd = dsvm.getVariantData(vsd, false);
		if (vd == null)
			return;
		List<DetectedSampleVariantTuple> dsvtList = vd.getDsvTuples();
		if (log.isDebugEnabled())
			log.debug(" updateSMD - tuples:" + dsvtList.size() + " for:"
					+ vsd.getVariant().getRecordId());
		SampleSortData ssd;
		SampleMetaData smd;
		int vc, ac, pc, rc;
		
		// this code assumes the status of the variant does not change when it transitions
		// in/out of the VariantTable
		Variant.VariantStatus vStatus = vsd.getVariant().getGlobalStatus();

		for (DetectedSampleVariantTuple dsvt : dsvtList) {
			Sample sample = dsvt.getSample();
			ssd = sampleSortMap.get(sample.getRecordId());
			smd = ssd.getSampleMetaData();
			// sample tuple total count
			vc = smd.getVariantCount();
			vc += change;
			smd.setVariantCount(vc);
			// sample tuple filtered count
			dsvt.setVariant(null);
			boolean inBounds = _dataFilter.tupleInBounds(dsvt);
			// Only in-bounds tuples touch the filtered counts, while the total count changes for
			// every tuple; statuses other than the three listed leave the filtered counts alone.
			if ( inBounds ) {
				if ( vStatus == Variant.VariantStatus.ACCEPTED ) {
					ac = smd.getFilteredAcceptedCount();
					ac += change;
					smd.setFilteredAcceptedCount(ac);
				} else if ( vStatus == Variant.VariantStatus.PUTATIVE ) {
					pc = smd.getFilteredPutativeCount();
					pc += change;
					smd.setFilteredPutativeCount(pc);
				} else if ( vStatus == Variant.VariantStatus.REJECTED ) {
					rc = smd.getFilteredRejectedCount();
					rc += change;
					smd.setFilteredRejectedCount(rc);
				}
			}
		}
		if (log.isDebugEnabled()) {
			long t2 = System.currentTimeMillis();
			log.debug(" - updateSMDAddRm(vsd) ms:" + (t2 - t1));
		}
	}

	/**
	 * Re-sorts the sorter's rows using the current column sort description and filter; the sort
	 * stack itself is not consulted here.
	 */
	private void sortVars() {
		variantSorter.sortVariants(_colSortInfo, _dataFilter);
	}

	/**
	 * The table view will call this to set the visRegion that it is currently
	 * viewing.
	 * 
	 * @param startRow
	 * @param stopRow
	 * @param startCol
	 * @param stopCol
	 * @param isAdj
	 *            - is adjustment to the same column view.
	 */
	public void setVisRegion(int startRow, int stopRow, int startCol,
			int stopCol, boolean isAdj) {

		if (log.isDebugEnabled()) {
			log.debug("\n SVT vis  startRow:" + startRow + " stopRow:"
					+ stopRow);
			log.debug(" SVT vis  startCol:" + startCol + " stopCol:" + stopCol);
			log.debug(" SVT vis  isAdj:" + isAdj);
		}

		// Only a move of the start row counts as a row change; moving the stop row alone updates
		// the bounds but triggers no reload.
		boolean rowChanged = false;
		if (startRow != _visRowStartIndex) {
			rowChanged = true;
		}

		_visRowStartIndex = startRow;
		_visRowStopIndex = stopRow;

		// The stop row is clamped to getRowCount, which in compact mode is the compact size rather
		// than the full row count.
		if (stopRow > variantSorter.getRowCount()) {
			if (log.isDebugEnabled())
				log.debug(" setVisRegion ??? stopRow:" + stopRow + " rowVar:"
						+ variantSorter.getRowCount());
			_visRowStopIndex = getRowCount();
		}

		boolean colChanged = false;
		// An adjustment keeps the previous column range, so only a non-adjusting call can change
		// the columns read by a quick fill.
		if (!isAdj) {
			if (startCol != _visColStartIndex) {
				colChanged = true;
			}
			_visColStartIndex = startCol;
			_visColStopIndex = stopCol;
			// Clamped so that getDSVData never asks _perturbCol for a column beyond the sample
			// count.
			if (stopCol > sampleList.size()) {
				if (log.isDebugEnabled())
					log.debug(" setVisRegion ??? stopCol:" + stopCol
							+ " colSample:" + sampleList.size());
				_visColStopIndex = sampleList.size();
			}
		}

		// Decides on reload from the updated visible rectangle; colChanged is passed on, but only
		// the row change and data validity drive the decisions below.
		updateData(rowChanged, colChanged, isAdj);
	}

	/**
	 * update the underlying data if necessary
	 * 
	 * @param rowChanged
	 * @param colChanged
	 * @param isAdj
	 */
	private void updateData(boolean rowChanged, boolean colChanged, boolean isAdj) {

		// While scrolling (isAdj) the data is refilled synchronously with only the quick block;
		// otherwise both the quick block and the full window are loaded.
		if (rowChanged) {
			if (isAdj) {
				// Absolute sorted-row bounds of the quick block; with availableRowStartIndex 600,
				// offset 400 and quickReadRowSize 100 the block covers rows 1000 up to 1100.
				int quickRowStart = availableRowStartIndex
						+ _availableQuickReadRowOffset;
				int quickRowStop = quickRowStart + quickReadRowSize;
				boolean needMoreQuickRowData = false;
				// Once the whole window is loaded, only leaving the window forces a reload;
				// otherwise leaving the smaller quick block does.
				if (isAllDataValid()) {
					int avRowStart = availableRowStartIndex;
					int avRowStop = availableRowStartIndex + availableRowSize;
					if (log.isDebugEnabled()) {
						log
								.debug(" rc isAdj all data valid as:"
										+ avRowStart + " vrs:"
										+ _visRowStartIndex);
					}
					if (_visRowStartIndex < avRowStart) {
						needMoreQuickRowData = true;
					} else if (_visRowStopIndex > avRowStop) {
						needMoreQuickRowData = true;
					}
				} else {
					if (_visRowStartIndex < quickRowStart) {
						needMoreQuickRowData = true;
					} else if (_visRowStopIndex > quickRowStop) {
						needMoreQuickRowData = true;
					}
				}

				// Both flags are cleared and an update is fired before refilling, so the view
				// shows WAITING_FOR_DATA rather than stale cells while the window moves.
				if (needMoreQuickRowData) {
					setAllDataValid(false);
					setQuickDataValid(false);
					fireTableRowsUpdated(0, getRowCount() - 1);
					// Recentres the window on the visible start: start 1050 with center 400 gives
					// 650. Start 150 gives -250, so the window is pinned at 0 and the quick offset
					// becomes 150, which keeps the quick block starting at the first visible row.
					availableRowStartIndex = _visRowStartIndex
							- _availableQuickReadRowOffsetCenter;
					if (availableRowStartIndex < 0) {
						availableRowStartIndex = 0;
						_availableQuickReadRowOffset = _visRowStartIndex;
					} else {
						_availableQuickReadRowOffset = _availableQuickReadRowOffsetCenter;
					}
					if (log.isDebugEnabled()) {
						log.debug("updateData vrsi:" + _visRowStartIndex);
						log.debug("updateData new arsi:"
								+ availableRowStartIndex);
						log.debug("updateData qrro:"
								+ _availableQuickReadRowOffset);
					}

					boolean all = false;
					fillInDetectionTable(all, false);
				}
			} else {
				// Outside an adjustment the whole window is reloaded when it is not fully valid or
				// when the visible rows leave it.
				int avRowStart = availableRowStartIndex;
				int avRowStop = availableRowStartIndex + availableRowSize;
				boolean needMoreRowData = false;

				if (!isAllDataValid()) {
					needMoreRowData = true;
				} else if (_visRowStartIndex < avRowStart) {
					needMoreRowData = true;
				} else if (_visRowStopIndex > avRowStop) {
					needMoreRowData = true;
				}

				if (needMoreRowData) {
					availableRowStartIndex = _visRowStartIndex
							- _availableQuickReadRowOffsetCenter;
					if (availableRowStartIndex < 0) {
						availableRowStartIndex = 0;
						_availableQuickReadRowOffset = _visRowStartIndex;
					} else {
						_availableQuickReadRowOffset = _availableQuickReadRowOffsetCenter;
					}
					fillInDetectionTableLater(false);
				}
			}
		} else if (!isAllDataValid()) {
			// With an unchanged start row, an invalid window alone is enough to recentre it and
			// reload.
			availableRowStartIndex = _visRowStartIndex
					- _availableQuickReadRowOffsetCenter;
			if (availableRowStartIndex < 0) {
				availableRowStartIndex = 0;
				_availableQuickReadRowOffset = _visRowStartIndex;
			} else {
				_availableQuickReadRowOffset = _availableQuickReadRowOffsetCenter;
			}
			fillInDetectionTableLater(false);
		}
	}

	public int getRowStartIndex() {
		return _visRowStartIndex;
	}

	public int getColStartIndex() {
		return _visColStartIndex;
	}

	/**
	 * The listener must exist and the driver must be set before setData, because setDataBg
	 * registers the listener and reads the read type from the driver.
	 */
	public SampleVariantsTableModel(AmpliconProject project,
			VariantsTab driver) throws IOException {
		this.projectListener = new ProjectListener();

		this.driver = driver;
		setData(project);
	}

	/**
	 * Runs the task synchronously on the event dispatch thread, blocking a non-Swing caller until
	 * it finishes; failures of invokeAndWait are logged, not rethrown.
	 */
	private void swingRunNow(final Runnable runner, final String errMsg) {

		// Calling invokeAndWait from the dispatch thread itself is an error in Swing, so on that
		// thread the task is run directly.
		if (!EventQueue.isDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch (Exception e) {
				log.error(errMsg + " " + e, e);
			}
		} else {
			runner.run();
		}
	}

	/**
	 * Run a runnable on the swing event thread later, logging any exception
	 * 
	 * @param runner
	 */
	private void swingRunLater(final Runnable runner, final String errMsg) {
		// The wrapper logs any exception from the task with the given message instead of letting
		// it reach the event queue.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					runner.run();
				} catch (Exception e) {
					log.error(errMsg + " " + e, e);
				}
			}
		});
	}

	/**
	 * Every swing* reset goes through this and is always queued with invokeLater, even when
	 * already on the dispatch thread, so it runs after the current event completes.
	 */
	private void swingRun(final Runnable runner, final String errMsg) {
		swingRunLater(runner, errMsg);
	}

	/**
	 * When the tab is not selected, the reset is only counted in _massResetRequests, and
	 * updateIfNecessary performs it later.
	 */
	public void swingResetAll() {
		log.debug("--- swingResetAll ----");
		
		// A null driver also takes the counting branch, so no reset is scheduled.
		if ( driver != null && driver.isSelected() ) {
			swingRun(new Runnable() {
				public void run() {
					log.debug("swingResetAll: About to reset VariantTableModel");
					try {
						reset();
					} catch (IOException ioe) {
						log.error(
								"Couldn't reset the SampleVariantsTableModel "
										+ ioe, ioe);
					}
					log.debug("swingResetAll: Reset of VariantTableModel complete");
				}
			}, "Couldn't do full update of sample/variant table ");
		} else { // not selected - so queue up a reset request
			log.debug(" swResetAll - not reset - increment request counter");
			_massResetRequests++;
		}
	}

	/**
	 * Fires a full data-changed event without reloading, so the view repaints from whatever the
	 * cache already holds.
	 */
	public void swingResetCells() {
		swingRun(new Runnable() {
			public void run() {
				log
						.debug("swingResetCells: About to do fireTableDataChanged() VariantTableModel");
				fireTableDataChanged();
				log
						.debug("swingResetCells: Done doing fireTableDataChanged() VariantTableModel");
			}
		}, "Couldn't update cells of sample/variant table ");
	}

	/**
	 * Performed later on the dispatch thread and, unlike the other resets, not gated on the tab
	 * being selected.
	 */
	public void swingResetForReadType() {
		swingRun(new Runnable() {
			public void run() {
				if (log.isDebugEnabled())
					log
							.debug("swingResetForReadType: About to updateForReadType() VariantTableModel");
				updateForReadType();
				if (log.isDebugEnabled())
					log
							.debug("swingResetForReadType: Done updateForReadType() VariantTableModel");
			}
		}, "Couldn't update table to new read type ");
	}

	/**
	 * Re-sorts and refilters only when the tab is selected; otherwise a sort/filter request is
	 * counted for updateIfNecessary.
	 */
	public void swingResetForSortAndFilters() {
		if ( driver != null && driver.isSelected() ) {
			swingRun(new Runnable() {
				public void run() {
					log
							.debug("--- swingResetForSortAndFilters: About to sort() VariantTableModel");

					// The busy cursor is started before the work and stopped in finally, so an
					// exception in sorting cannot leave it showing.
					DelayedCursor dc = new DelayedCursor(driver);
					dc.start();

					try {
						updateSorting();
						checkForExtraVars();
					} catch (Exception ex) {
						log.error(ex, ex);
					} finally {
						dc.stop();
					}

					log.debug("  - swingResetForSortAndFilters: Done doing sort() VariantTableModel");
				}
			}, "Couldn't sort sample/variant table ");
		} else {
			_massSortFilterRequests++;
		}
	}

	/**
	 * Update the table models just based on a single variant status change
	 * @param variant
	 * @param oldV
	 * @param newV
	 */
	public void swingResetForVariantStatusChange(final Variant variant, 
			final Variant.VariantStatus oldV, final Variant.VariantStatus newV) {
		// Updates in place for one variant's status change instead of a full reset, and only while
		// the tab is selected; otherwise it counts a sort/filter request.
		if ( driver != null && driver.isSelected() ) {
			swingRun(new Runnable() {
				public void run() {
					log
							.debug("--- swingResetForVariantStatusChange");

					DelayedCursor dc = new DelayedCursor(driver);
					dc.start();

					// Order matters: sample counts first, then the re-sort, then reference/sample
					// counts for both read types, then totals over the sorted rows, and finally a
					// full reload with a data-changed event.
					try {
						updateSMD(variant, oldV, newV);
						sortVars();
						updateRefSampleInfoForVariantStatusChange(oldV, variant, _dataFilter);
						calcRefTotals();
						
						boolean all = true;
						fillInDetectionTable(all, true);
					} catch (Exception ex) {
						log.error("variant status change", ex);
					} finally {
						dc.stop();
					}

					log.debug("  - swingResetForVarinatStatusChange: Done doing sort() VariantTableModel");
				}
			}, "Couldn't sort sample/variant table ");
		} else {
			_massSortFilterRequests++;
		}
	}
	
	/**
	 * Drops the project, driver and cache references and empties the collections when the object
	 * is finalized; the sort objects themselves are left untouched.
	 */
	public void finalize() {
		log.info("--- SVTM finalize ---");
		if ( variantSorter != null ) {
		}
		project = null;
		driver = null;
		_availableDataTable = null;
		if ( sampleList != null ) 
			sampleList.clear();
		if ( _perturbCol != null ) 
			_perturbCol.clear();
		if ( sortStack != null )
			sortStack.clear();
		if ( _suppressCol != null ) 
			_suppressCol.clear();
		if ( _userSuppressCol != null ) 
			_userSuppressCol.clear();
		if ( _userUnsuppressCol != null ) 
			_userUnsuppressCol.clear();
	}

	public VariantsTab getVariantsTab() {
		return driver;
	}

	/**
	 * Sorting using natural order, with suppressed columns placed after
	 * unsuppressed ones
	 *
	 */
	private class SampleNameSuppressComparator implements
			Comparator<Sample> {
		/**
		 * Places samples whose raw column is in _suppressCol after the others, then orders by
		 * natural name, with record id as the last tie-breaker.
		 */
		public int compare(Sample s1, Sample s2) {
			
			// resetModel sets _suppressCol to null before its sample sort, which skips the
			// raw-index lookups while sampleRawIndex is still empty.
			if ( _suppressCol != null ) {
				int s1Col = sampleRawIndex.get(s1);
				int s2Col = sampleRawIndex.get(s2);
				
				boolean deS1 = _suppressCol.contains(new Integer(s1Col));
				boolean deS2 = _suppressCol.contains(new Integer(s2Col));
				
				if ( deS1 && !deS2 )
					return 1;
				if ( !deS1 && deS2 )
					return -1;
			}
			// For example "S2" comes before "S10", because nameComparator compares embedded
			// numbers by value.
			int compare = nameComparator.compare(s1.getName(), s2.getName()); 
			// Equal names are ordered by record id, so two samples with the same name keep a fixed
			// order relative to each other.
			if ( compare == 0 )
				compare = s1.getRecordId().compareTo(s2.getRecordId());
			
			return compare;
		}
	}

	/**
	 * Natural sort of variant names by reference then variant, with
	 * suppressed rows pushed to the bottom of the list
	 * 
	 */
	private class VariantNameComparator implements
			Comparator<Variant> {
		/**
		 * Rows whose name is a key of suppressRowMap sort after the others, and two such rows
		 * compare equal. All other rows sort by reference name, then by variant name.
		 */
		public int compare(Variant v1, Variant v2) {
			// The map is checked with variant names, while setUserSuppressRow stores record ids as
			// its keys.
			if ( suppressRowMap != null ) {
				if ( suppressRowMap.get(v1.getName()) != null ) {
					if ( suppressRowMap.get(v2.getName()) != null )
						return 0;
					else
						return 1;
				}
				if ( suppressRowMap.get(v2.getName()) != null )
					return -1;
			}
			
			int compare;
			
			// sort by ref then var id
			ReferenceSequence v1Ref = v1.getReferenceSeq();
			ReferenceSequence v2Ref = v2.getReferenceSeq();
			// A variant without a reference sorts before any variant that has one.
			if ( v1Ref == null ) {
				if ( v2Ref == null )
					compare = 0;
				else
					compare = -1;
			} else {
				if ( v2Ref == null )
					compare = 1;
				else {
					compare = nameComparator.compare(v1Ref.getName(), v2Ref.getName());
				}
			}
			// Only when the references tie does the variant name decide the order.
			if ( compare == 0) {
				compare = nameComparator.compare(v1.getName(), v2.getName());
			}
			// Ties are reported as -1 rather than 0, so duplicate ref/variant names are never
			// treated as equal.
			if ( compare == 0 )
				return -1;
			else
				return compare;
		}
	}

	/**
	 * A generic null safe value comparator used by various sorts. Nulls are
	 * considered equal and are sorted after non-null values regardless of
	 * the sort direction.
	 * 
	 */
	private class NullValueComparator implements
			Comparator<Integer> {

		/**
		 * Record id of the variant whose row values drive the column order; with a null id every
		 * comparison returns 0.
		 */
		private String varId;

		/**
		 * Either a raw column or ROW_MAX_COL_SORT; only the misuse check below reads it.
		 */
		private int rawCol;

		/**
		 * True for ascending order of combined fraction; null cells are placed last in both
		 * directions.
		 */
		private boolean ascFlag;

		/**
		 * The first assignment of varId is overwritten at once by the next line.
		 */
		public NullValueComparator(String vid, int rawCol, boolean ascFlag) {
			this.varId = null;
			this.varId = vid;
			this.rawCol = rawCol;
			this.ascFlag = ascFlag;
		}

		/**
		 * Compare two raw columns
		 */
		public int compare(Integer rc1, Integer rc2) {
			// The row-max pseudo column has no cell in _availableDataTable, so a comparator built
			// for it gives no ordering.
			if ( rawCol == ROW_MAX_COL_SORT ) {
				log.error(" NullValComp - misuse - not for rowMax");
				return 0;
			}
			if (varId == null)
				return 0;
			
			// Looks up the sort variant's current row and converts it to a cache row; a row
			// outside the loaded window makes every pair compare equal, which leaves the column
			// order as it was.
			int vRow = variantSorter.getRow(varId);
			if ( vRow < 0)
				return 0;

			int cr = vRow - availableRowStartIndex;
			if ( cr < 0 )
				return 0;
			
			if ( cr >= _availableDataTable.length ) 
				return 0;
			
			DetectedSampleVariantTuple t1 = _availableDataTable[cr][rc1
					.intValue()];
			DetectedSampleVariantTuple t2 = _availableDataTable[cr][rc2
					.intValue()];

			// Unsuppressed columns come first whatever the direction, so in compact mode the first
			// getColumnCount perturbed columns are the shown ones.
			boolean unsup1 = isUnsuppressedColumn(rc1);
			boolean unsup2 = isUnsuppressedColumn(rc2);
			boolean both = ((unsup1 && unsup2) || (!unsup1 && !unsup2));
			if (!both) {
				if (unsup1) {
					return -1;
				} else {
					return 1;
				}
			}

			// A missing tuple compares greater than any present one, so empty cells land after
			// cells with data.
			if (t1 == null) {
				if (t2 == null)
					return 0; // both null
				else
					return 1; // t1 is null and t2 is not so t2 is greater
			} else {
				if (t2 == null)
					return -1;
			}

			// Compares combined fractions in the requested direction: ascending 0.2 against 0.5
			// gives -1, descending gives 1, and equal fractions give 0.
			float v1 = t1.getCombinedFraction();
			float v2 = t2.getCombinedFraction();
			if (v1 == v2) {
				return 0;
			} else if (ascFlag) {
				return v1 < v2 ? -1 : 1;
			} else {
				return v1 < v2 ? 1 : -1;
			}
		}
	}

	/**
	 * Comparator used for sorting the perturb col list of raw cols.
	 * 
	 * 
	 */
	private class PerturbColComparator implements
			Comparator<Integer> {

		/**
		 * Column order is delegated to the name/suppression comparator, which works on samples
		 * rather than raw column numbers.
		 */
		private SampleNameSuppressComparator defCompare;

		/**
		 * A new delegate is created per comparator, and the delegate reads _suppressCol at each
		 * comparison, so it always sees the current suppression.
		 */
		public PerturbColComparator() {
			defCompare = new SampleNameSuppressComparator();
		}
		
		/**
		 * Each raw column is turned into its sample through sampleList, whose index is the raw
		 * column by construction in resetModel.
		 */
		public int compare(Integer col1, Integer col2) {
			return defCompare.compare(sampleList.get(col1.intValue()), sampleList.get(col2.intValue()));
		}
	}

	/**
	 * Used by the sort stack to handle a single sort scope that is on rows/cols
	 * ( and with a direction )
	 * 
	 * 
	 */
	private class PerturbValueComparator implements
			Comparator<Integer> {

		/**
		 * Set for row sorts and null for column sorts; together with rawCol it identifies the
		 * entry in the sort stack.
		 */
		private String varId;

		private int rawCol;

		private NullValueComparator valCompare;

		private boolean ascFlag;

		/**
		 * 
		 * @param vid -
		 *            the record id of the variant of a row sort ( or null for columns )
		 * @param rawCol
		 * @param ascFlag
		 */
		public PerturbValueComparator(String vid, int rawCol, boolean ascFlag) {
			this.varId = null;
			this.varId = vid;
			this.rawCol = rawCol;
			this.valCompare = new NullValueComparator(varId, rawCol, ascFlag);
			this.ascFlag = ascFlag;
		}

		/**
		 * Read by updateColSortInfo to choose between the ascending and descending column sort
		 * types.
		 */
		public boolean isAsending() {
			return ascFlag;
		}

		/**
		 * Only the row-based value comparison is delegated here; column sorts are done by the
		 * sorter from _colSortInfo.
		 */
		public int compare(Integer rc1, Integer rc2) {
			return valCompare.compare(rc1, rc2);
		}

		/**
		 * Only a row sort reorders the columns: _perturbCol is sorted by that variant's cell
		 * values. Column sorts return here without doing anything.
		 */
		public void sort() {
			// if a column and not row based sort
			if (varId == null) {
				log.debug(" no varId - no row based sort");
				return;
			}
			// The variant may no longer have a row after filtering or removal; the column order is
			// then left as it was.
			if (variantSorter.getRow(varId) < 0 ) {
				return;
			}

			log.debug(" PVC sort columns ascFlag:" + ascFlag);
			Collections.sort(_perturbCol, this);
		}

		/**
		 * Uses rawCol NOT_COL_SORT to tell row sorts from column sorts in the log text.
		 */
		public String toString() {
			if (rawCol == NOT_COL_SORT) {
				return "rowSorter(" + varId + ")";
			} else
				return "colSorter(" + rawCol + ")";
		}

	}

	/**
	 * Resets the table model. If the data source still belongs to the
	 * project's directory only the model is rebuilt, otherwise the data is
	 * set up again for the project.
	 * 
	 * @throws IOException
	 */
	public void reset() throws IOException {
		// Rebuilds either the whole data setup or only the model, depending on whether dsvm still
		// serves this project's directory.
		if (log.isDebugEnabled())
			log.debug(" ----- reset ----- ");

		long t1 = System.currentTimeMillis();
		// Any counted requests are satisfied by this reset, so they are cleared first.
		_massResetRequests = 0;
		_massSortFilterRequests = 0;
		
		// Without a data manager, or when it points at another project directory, setData builds
		// everything again; otherwise only the model is rebuilt.
		if ( dsvm == null ) 
			setData(project);
		else if ( dsvm.getAmpProjDir().equals(project.getProjectDirPath()) )
			resetModel();
		else
			setData(project);
		
		long t2 = System.currentTimeMillis();
		if (log.isDebugEnabled())
			log.debug(" -- reset ms:" + (t2 - t1));
	}
	
	/**
	 * setTable refuses to overwrite a filled cell, so every fill clears the cache first; an empty
	 * table with no rows is left as it is.
	 */
	void clearTable() {
		int numRows = _availableDataTable.length;
		if ( numRows > 0 ) {
			int numCols = _availableDataTable[0].length;
			for ( int row = 0; row < numRows; row++ ) {
				for ( int col = 0; col < numCols; col++ ) {
					_availableDataTable[row][col] = null;
				}
			}
		}
	}

	/**
	 * Pushes the driver's read type to dsvm before rebuilding meta-data; a failure is logged and
	 * the busy cursor is still stopped.
	 */
	private void updateForReadType() {
		log.debug(" -- updateForReadType ---");
		
		DelayedCursor dc = new DelayedCursor(driver);
		dc.start();

		try {
			// The read type must be set on dsvm before resetModelReadType so that later data reads
			// use it.
			int readType = driver.getShowReadType();
			dsvm.setReadType(readType);
			resetModelReadType();
		} catch (Exception ex ) {
			log.error(ex, ex);
			return;
		} finally {
			dc.stop();
		}
	}

	/**
	 * The argument must be an AmpliconProject; setDataBg casts it without a check.
	 */
	public void setData(Object data) throws IOException {
		log.debug("---- setData on SampleVariantsTableModel");
		setDataBg(data);
	}

	/**
	 * Moves the listener to the project's event hub, creates the data manager once, gives the
	 * manager the project and read type, then builds a new sorter and rebuilds the model.
	 */
	private void setDataBg(Object data) throws IOException {
		log.debug("---- setDataBg on SampleVariantsTableModel");
		AmpliconProject project = (AmpliconProject) data;
		
		// The first call only registers; later calls with a different project unregister from the
		// old hub first, so events from only one project are received.
		if ( this.project == null ) {
			this.project = project;
			EventHub<AmpliconProject> newEventHub = this.project.getEventHub();
			newEventHub.addListener(projectListener);
		} else if ( this.project != project  ) {
			EventHub<AmpliconProject> eventHub = this.project.getEventHub();
			eventHub.removeListener(projectListener);
			this.project = project;
			EventHub<AmpliconProject> newEventHub = this.project.getEventHub();
			newEventHub.addListener(projectListener);

		}

		// The data manager is created once and reused; only its project and read type change on
		// later calls.
		if (dsvm == null) {
			dsvm = new DetSamVarModelBoth();
		}
		dsvm.setProject(project);
		int readType = driver.getShowReadType();
		dsvm.setReadType(readType);
		
		// A new sorter is created on every call, so all earlier row sort data is discarded.
		variantSorter = new VariantDataSorter();
		variantSorter.setDataManager(dsvm);
		variantSorter.setProject(project);

		// The hub is silenced while the model is rebuilt, and its earlier silent state is restored
		// in finally rather than forced to false, so an outer caller that silenced it stays
		// silent.
		boolean ehOld = this.project.getEventHub().isSilent(); 
		try {
			this.project.getEventHub().setSilent(true);
			resetModel();
		} finally {
			log.debug(" !!! eventHub setSilent - ehOld :"+ehOld);
			this.project.getEventHub().setSilent(ehOld);
		}
		
		log
				.debug("Finished setData on VariantsTableModel");

	}
	
	/**
	 * Returns the live set, which checkForExtraVars clears and refills on each run.
	 */
	public Set<Variant> getPassedExtraVariants() {
		return passExtraVariants;
	}

	/**
	 * Counts variants outside the table that would pass the current filter: canonical variants of
	 * the project not covered by any row are collected, their variants are tested against the
	 * filter, and the count goes to the driver.
	 */
	private void checkForExtraVars() {
		if ( variantSorter.getRowCount() == 0 )
			log.debug( "-- check extra vars - varMap empty --");
		// any cvs in the project that are not covered by the existing vars
		// qualify -- there could be more than one variant for a cv
		boolean debugEnabled = log.isDebugEnabled();
		
		if ( debugEnabled )
			log.debug( "-- check extra vars - varMap - size:"+variantSorter.getRowCount());
		
		// A covered canonical variant is one that some listed variant maps to; each uncovered one
		// contributes all its variants, or one placeholder-or-real variant when it has none.
		Set<CanonicalVariant> cvSet = project.getCanonicalVariants();
		if ( debugEnabled )
			log.debug(" - project cvSet size:"+cvSet.size());

		// Built from variantList, the variants valid for computation, not from the sorter's rows.
		Set<CanonicalVariant> varCvSet = new HashSet<CanonicalVariant>();
		VariantContentManager vMgr = project.getVariantContentManager();
		for ( Variant variant: variantList ) {
			CanonicalVariant cv = vMgr.getCanonicalVariant(variant);
			if ( cv != null )
				varCvSet.add(cv);
		}
		
		if ( debugEnabled )
			log.debug(" - check extra cvSet size:"+varCvSet.size());
		// A HashSet, so a variant reached through two canonical variants is tested only once.
		Set<Variant> extraVariants = new HashSet<Variant>();
		for ( CanonicalVariant cv : cvSet ) {
			if ( !varCvSet.contains(cv) ) {
				// an extra canonical variant
				Set<Variant> vars = vMgr.getVariants(cv);
				// A canonical variant with no variants still contributes one variant from
				// getPlaceHolderOrRealVariant.
				if ( vars.isEmpty() ) {
					Variant placeHolderOrReal = vMgr.getPlaceHolderOrRealVariant(cv);
					extraVariants.add(placeHolderOrReal);
					continue;
				}
				if ( debugEnabled )
					log.debug("variants for this new cv:"+cv.getRecordId()+":"+vars.size());
				for ( Variant variant : vars ) {
					extraVariants.add(variant);
				}
				
			}
		}
		
		if ( debugEnabled )
			log.debug("check extraVariants:"+extraVariants.size());
		
		// Cleared on every run, so the set reflects only the latest filter.
		passExtraVariants.clear();
		if ( extraVariants.size() > 0 ) {
			for ( Variant variant: extraVariants ) {
				// Temporary sort data lets dsvm load this variant's tuples although the variant
				// has no row.
				VariantSortData vsd = new VariantSortData();
				vsd.setVariant(variant);
				vsd.setRefSeq(variant.getReferenceSeq());
				CanonicalVariant cv = vMgr.getCanonicalVariant(variant);
				// Only variants with a canonical variant whose reference sequence is an active
				// record are tested; all others are skipped.
				if ( cv != null ) {
					ReferenceSequence cvRefSeq = cv.getReferenceSeq();
					if ( cvRefSeq != null && cvRefSeq.isActiveRecord() ) {
						vsd.setCanonicalVariant(cv);
						VariantData vd = dsvm.getVariantData(vsd, false);
						if ( vd != null ) {
							// walk tuples checking for match
							int passCount = VariantDataSorter.filterVariantData(_dataFilter, vd, null);
							if ( debugEnabled ) 
								log.debug(" extra - varId:"+variant.getRecordId()+" passCount:"+passCount);
							// A positive count means at least one tuple of the variant passes the
							// filter.
							if ( passCount > 0 ) {
								passExtraVariants.add(variant);
							}
						}
					}
				}
			}
		}
		
		if ( debugEnabled )
			log.debug("check newVar:"+passExtraVariants.size());
		// The driver is told the new count on every run, through
		// setNumExtraAutoDetectedDSVTQualifying.
		updateImportableExtraAutoDetectVariants(passExtraVariants.size());
	}
	
	/**
	 * Rebuilds the whole model from the project: filter, sorter state, suppression, sample lists,
	 * variant list, cache size, column order, meta-data and finally the loaded data.
	 */
	private void resetModel() {
		log.debug(" ---- starting resetModel() ----");

		Set< CanonicalVariant > cvSet = project.getCanonicalVariants();
		log.info("resetModel - number of CV:"+cvSet.size());
		
		DelayedCursor dc = new DelayedCursor(driver);
		dc.start();

		try {
			// The filter must be current before any meta-data or sorting below uses it.
			updateFilter();
			variantSorter.resetModel();
			_massResetRequests = 0;
			_massSortFilterRequests = 0;
			// User suppression and sort choices do not survive a model rebuild; everything is
			// reset here.
			_suppressCol = null;
			_userSuppressCol = null;
			_userUnsuppressCol = null;
			suppressRowMap.clear();
			_unSuppressRowMap.clear();
			_perturbCol = null;
			_availableDataTable = null;

			// A new empty stack means getSortType returns Default until the user adds sorts again.
			sortStack = new ArrayList<PerturbValueComparator>();

			Set<Sample> knownSamples = project.getSamples();
			if (log.isDebugEnabled())
				log.debug("samples:" + knownSamples.size());

			variantList = new ArrayList<Variant>();
			sampleList = new ArrayList<Sample>();
			sampleMap = new HashMap<String,Sample>();
			sampleRawIndex = new HashMap<Sample, Integer>();
			sampleSortMap = new HashMap<String, SampleSortData>();

			for (Sample s : knownSamples) {
				sampleList.add(s);
				sampleMap.put(s.getRecordId(), s);
				SampleSortData ssd = new SampleSortData();
				ssd.setSample(s);
				sampleSortMap.put(s.getRecordId(), ssd);
			}
			// The position in this name order becomes each sample's raw column, so raw column i
			// always means sampleList.get(i) until the next rebuild.
			Collections.sort(sampleList, new SampleNameSuppressComparator());
			// sampleRawIndex is filled after sorting, so raw columns follow name order.
			int si = 0;
			for ( Sample s : sampleList ) {
				sampleRawIndex.put(s, si);
				si++;
			}

			// prefetch the known variants
			Set<Variant> knownVariants = new HashSet<Variant>(project
					.getVariants());

			if (log.isDebugEnabled())
				log.debug(" total known variants:" + knownVariants.size());
			// Only variants valid for computation become rows.
			for (Variant v : knownVariants) {
				if (v.isValidForComputation()) {
					variantList.add(v);
				}
			}

			// set it up
			variantSorter.setVariantList(variantList);

			// the data
			int numCols = sampleList.size(); 
			// With all data in memory the window covers every variant, and the quick block is
			// centred in it.
			if (dsvm.isAllDataInMemory()) {
				availableRowSize = variantList.size();
				log.info("set available row data size to all vars:" 
						+ availableRowSize);
				// Small tables (200 or fewer rows with quickReadRowSize 100) start the quick block
				// at 0; the center keeps its previous value.
				if (availableRowSize <= 2 * quickReadRowSize) {
					_availableQuickReadRowOffset = 0;
 				} else {
					// For 1000 variants the center is 500 - 50 = 450, and the quick block starts
					// there.
					int aCenter = availableRowSize / 2;
					_availableQuickReadRowOffsetCenter = aCenter
							- quickReadRowSize / 2;
					_availableQuickReadRowOffset = _availableQuickReadRowOffsetCenter;
				}
				log.debug("set quick row offset center to:"
						+ _availableQuickReadRowOffsetCenter);
				log.debug("set quick row offset to:"
						+ _availableQuickReadRowOffset);
			} else {
				// Otherwise the window size equals the data manager's canonical-variant cache
				// size.
				maxAvailableRowSize = dsvm.getCvCacheSize();

				availableRowSize = maxAvailableRowSize;
				log.info("set available data row size to max cv in mem:"
						+ availableRowSize);

				// A cache of 200 or fewer rows sets both the offset and the center to 0.
				if (availableRowSize <= 2 * quickReadRowSize) {
					_availableQuickReadRowOffset = 0;
					_availableQuickReadRowOffsetCenter = 0;
				} else {
					int aCenter = availableRowSize / 2;
					_availableQuickReadRowOffsetCenter = aCenter
							- quickReadRowSize / 2;
					// The center is computed (1000 rows gives 450), but the first quick block
					// still starts at the top of the window.
					_availableQuickReadRowOffset = 0;
				}
				log.debug("set quick row offset center to:"
						+ _availableQuickReadRowOffset);
			}
			// One cache row per window row and one column per sample, indexed by raw column, not
			// by visible column.
			int numRows = availableRowSize;
			if (log.isInfoEnabled())
				log.info("table - available data rows:" + numRows + " cols:"
						+ numCols);
			// Allocated once per rebuild; later fills only clear and refill it.
			_availableDataTable = new DetectedSampleVariantTuple[numRows][numCols];
			// Keeps the visible column range within the new sample count.
			if (_visColStopIndex > sampleList.size())
				_visColStopIndex = sampleList.size();

			/*
			 * reset and then filter up the data for the table.
			 */
			_perturbCol = new ArrayList<Integer>();
			// Identity order before sorting: visible column i shows raw column i.
			for (int i = 0; i < sampleList.size(); i++) {
				_perturbCol.add(i);
			}
			// Suppression is reset before the meta-data update, and the full fill comes last
			// because doRowBasedSort inside it needs _suppressCol to exist.
			defaultSortAndFilter();
			updateMetaData();
			
			boolean all = true;
			fillInDetectionTable(all, true);

		} catch (Exception e) {
			log.error("Exception During resetModel" + e, e);
		} finally {
			dc.stop();
		}

		if (log.isDebugEnabled())
			log.debug(" -- finished resetModel()");
	}

	/**
	 * Looks only at the stack size and, for a single entry, at its rawCol: a sample column or row
	 * max gives ColBased, and NOT_COL_SORT gives RowBased.
	 */
	SortType getSortType() {
		log.debug(" --- getSortType -- ss:" + sortStack.size());
		SortType sortType;
		// Two or more entries are always Both, whatever their kinds.
		if (sortStack.size() == 0) {
			sortType = SortType.Default;
		} else if (sortStack.size() > 1) {
			sortType = SortType.Both;
		} else {
			boolean colBasedSort = false;
			boolean rowBasedSort = false;
			boolean colBasedSort1 = false;
			// The last branch can never be reached, because exactly one of the two flags is set.
			PerturbValueComparator pvc1 = sortStack.get(0);
			int col1 = pvc1.rawCol;
			String varId = pvc1.varId;
			log.debug(" - col1:" + col1 + " row1-varId:" + varId);
			colBasedSort1 = isColSort(col1);
			if (!colBasedSort1) {
				log.debug(" ss1 - not column based sort - row based sort -pvc1");
				rowBasedSort = true;
			} else {
				colBasedSort = true;
			}
			if (rowBasedSort) {
				sortType = SortType.RowBased;
			} else if (colBasedSort) {
				sortType = SortType.ColBased;
			} else {
				sortType = SortType.Default;
			}
		}

		return sortType;
	}

	/**
	 * Do a row based sort. fillInDetectionTable() calls this at the end
	 * 
	 * @param sortType
	 */
	void doRowBasedSort(SortType sortType) {
		// Sets the column order after a fill: the suppression set is recomputed first, then either
		// the name order or the values of the row being sorted on decide _perturbCol.
		log.debug(" -- doRowBasedSort:" + sortType);

		// The column comparators read _suppressCol, so it must be recomputed before any column
		// sort.
		reprocessSampleMetaData();
		// With no sorts the columns fall back to name order, with suppressed columns last.
		if (sortType == SortType.Default) {
			log.debug(" -- doRowBasedSort default sort:" + sortType);
			// default column sort appropriate for the column headers
			Collections.sort(_perturbCol, new PerturbColComparator());

		} else if (sortType == SortType.RowBased) {
			// Only a row entry reaches this branch, so its sort reorders the columns by that row's
			// values.
			PerturbValueComparator pvc = sortStack.get(0);
			int col = pvc.rawCol;
			String varId = pvc.varId;
			log.debug(" - doRowBasedSort col:" + col + " rowvarId:" + varId);
			pvc.sort();
		} else if (sortType == SortType.Both) {
			// With two or more entries, the first row sort among the first two entries reorders
			// the columns; entries beyond the second are ignored.
			PerturbValueComparator pvc = sortStack.get(0);
			int col = pvc.rawCol;
			String varId = pvc.varId;
			log.debug(" - doRowBasedSort - both 1- col:" + col + " row-varId:"
					+ varId);
			// When neither of the first two entries is a row sort, the column order is left as it
			// was.
			boolean colBasedSort = isColSort(col);
			if (!colBasedSort) {
				pvc.sort();
			} else {
				pvc = sortStack.get(1);
				col = pvc.rawCol;
				varId = pvc.varId;
				log.debug(" - doRowBasedSort - both 2- col:" + col
						+ " row-varId:" + varId);
				colBasedSort = isColSort(col);
				if (!colBasedSort) {
					pvc.sort();
				}
			}
		} else { // colbased sort
			// default column sort appropriate for the column headers
			Collections.sort(_perturbCol, new PerturbColComparator());
		}

	}

	/**
	 * Applies the current sort stack and driver filter: it decides between a full meta-data update
	 * and a plain re-sort, then recentres the window and reloads it.
	 */
	private void updateSorting() {
		long t1 = System.currentTimeMillis();
		// Worked out before updateColSortInfo and updateFilter run, although only the log uses it.
		SortType sortType = getSortType();
		updateColSortInfo();
		if (log.isDebugEnabled()) {
			log.debug("-------- updateSorting() ------");
			log.debug("--- updateSorting() sortType:" + sortType);
			log.debug("--- updateSorting() colSortType:"
					+ _colSortInfo.getColSortType());
		}
		
		// Compared by identity with the current filter's predicate, and before updateFilter
		// replaces the filter.
		boolean variantStatusChanged = false;
		if ( driver.getStatusPredicate() != _dataFilter.getVariantStatusType() )
			variantStatusChanged = true;
		// Read type is ignored by this comparison, so a read-type change alone is handled by
		// updateForReadType.
		boolean filterChanged = updateFilter();
		log.debug("--- updateSorting() filterChanged:"+filterChanged);

		// A changed filter recomputes all meta-data, which also re-sorts; otherwise only the sort
		// and the totals are redone.
		if ( filterChanged ) {
			updateMetaData();
		} else {
			if ( variantStatusChanged ) {
				calcRefTotals();
			}
			// Sample-column sorts also recompute reference totals; the other two cases only
			// re-sort.
			if (_colSortInfo.getColSortType() == ColumnSortInfo.ColumnSortType.SampleAscending
					|| _colSortInfo.getColSortType() == ColumnSortInfo.ColumnSortType.SampleDescending) {
				updateColumnSampleSortData();
			} else if (_colSortInfo.getColSortType() == ColumnSortInfo.ColumnSortType.RowMaxAscending
					|| _colSortInfo.getColSortType() == ColumnSortInfo.ColumnSortType.RowMaxDescending) {
				sortVars();
			} else {
				sortVars();
			}
		}

		// The window is recentred on the visible start exactly as in updateData before reloading.
		availableRowStartIndex = _visRowStartIndex
				- _availableQuickReadRowOffsetCenter;
		if (availableRowStartIndex < 0) {
			availableRowStartIndex = 0;
			_availableQuickReadRowOffset = _visRowStartIndex;
		} else {
			_availableQuickReadRowOffset = _availableQuickReadRowOffsetCenter;
		}
		// The fill fires a full data-changed event because the row order may have changed.
		fillInDetectionTableLater(true);
		
		if (log.isDebugEnabled()) {
			long t5 = System.currentTimeMillis();
			log.debug("updateSorting ms:" + (t5 - t1));
		}
	}

	/**
	 * Rebuilds meta-data for a new read type on the existing rows, then re-sorts, recomputes
	 * totals, reloads the window and recounts extra variants.
	 */
	private void resetModelReadType() {
		log.debug("-- starting resetModelReadType() -- prev-rt:" +
				_dataFilter.getReadType());
		// Updates the filter from the driver so that its read type matches the one just set on
		// dsvm.
		updateFilter();
		variantSorter.updateCurrentVariantMetaData(_dataFilter);
		variantSorter.updateCurrentSampleMetaData(_dataFilter, sampleSortMap);
		// Both flags are cleared before re-sorting so that getValueAt shows WAITING_FOR_DATA until
		// the reload.
		setAllDataValid(false);
		setQuickDataValid(false);
		variantSorter.sortVariants(_colSortInfo, _dataFilter);
		calcRefTotals();

		availableRowStartIndex = _visRowStartIndex
				- _availableQuickReadRowOffsetCenter;
		if (availableRowStartIndex < 0) {
			availableRowStartIndex = 0;
			_availableQuickReadRowOffset = _visRowStartIndex;
		} else {
			_availableQuickReadRowOffset = _availableQuickReadRowOffsetCenter;
		}
		// Reloads both the quick block and the whole window, then fires a full data-changed event.
		fillInDetectionTableLater(true);
		checkForExtraVars();
		
		log.debug(" -- finished resetModelReadType()");
	}

	/**
	 * Copies tuples into the cache: each one is cloned through dsvm, given the row's variant, and
	 * stored at row ri + dataRowOffset and its sample's raw column. Filled cells are never
	 * overwritten.
	 */
	private void convertVDtoTable(List<VariantData> vdList,
			int dataRowOffset) {
		long t1 = System.currentTimeMillis();
		int dcount = 0;
		int ccount = 0;

		// vdList is ordered like the requested sorted rows, so its index ri is the row position
		// within the read.
		for (int ri = 0; ri < vdList.size(); ri++) {
			VariantData vd = vdList.get(ri);
			Variant v = vd.getVariant();
			
			List<DetectedSampleVariantTuple> dsvtList = vd.getDsvTuples();
			if ( dsvtList != null ) {
				for (DetectedSampleVariantTuple dsvt : dsvtList) {
					// work on a copy of the tuple
					DetectedSampleVariantTuple tdsvt = dsvm.cloneDSVT(dsvt);
					// set the variant of the row for display
					tdsvt.setVariant(v);
					// Tuples of samples unknown to sampleRawIndex, such as samples added since the
					// last rebuild, are skipped.
					Integer rawColInteger = sampleRawIndex.get(tdsvt.getSample());
					if ( rawColInteger != null ) {
						int rawCol = rawColInteger.intValue();
						if ( rawCol >= 0 ) {
							// For quick reads the offset is _availableQuickReadRowOffset, so the
							// block lands where a full read would put it: with
							// availableRowStartIndex 600 and offset 400, sorted row 1000 goes to
							// cache row 400.
							int vrow = ri + dataRowOffset;
							// A second tuple for the same cell, possible when several variants
							// share a row, is counted in dcount and dropped, so the first tuple
							// wins.
							if (_availableDataTable[vrow][rawCol] != null ) {
								dcount++;
							} else {
								setTable(vrow, rawCol, tdsvt);
								ccount++;
							}
						}
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			long t2 = System.currentTimeMillis();
			log.debug("SVTM - convertVD vd size:" + vdList.size() + " ms:"
					+ (t2 - t1));
		}
	}

	/**
	 * Quick read: reads sorted rows dataStartRow up to dataStopRow, but only the visible columns,
	 * whose raw columns come from _perturbCol and are turned into sample ids for dsvm.
	 */
	void getDSVData(int dataStartRow, int dataStopRow, int dataStartCol,
			int dataStopCol, int dataOffset) {

		// A start at or past the last row reads nothing and leaves the quick block empty.
		if (dataStartRow >= variantSorter.getRowCount()) {
			if (log.isInfoEnabled())
				log.info(" * getDSVData read past end of data - startRow:"
						+ dataStartRow);
			return;
		}

		int stopRowIndex = dataStopRow;
		if (stopRowIndex > variantSorter.getRowCount())
			stopRowIndex = variantSorter.getRowCount();

		// The stop index is clamped to the row count, so a short table gives a shorter list.
		List<VariantSortData> subVdsList = variantSorter.getSubList(dataStartRow, stopRowIndex);
		// the sample ids of the requested columns
		List<String> sIds = new ArrayList<String>();

		int rawCol;
		
		// Uses visible column positions, so the quick block follows the current column order and
		// range.
		for (int ci = dataStartCol; ci < dataStopCol; ci++) {
			rawCol = _perturbCol.get(ci);
			String sId = sampleList.get(rawCol).getRecordId();
			sIds.add(sId);
		}

		// dsvm receives sort data plus sample ids and returns partial variant data for those
		// samples only.
		List<VariantData> vdList = dsvm.getPartialRowsFromVariantNames(
				subVdsList, sIds);
		convertVDtoTable(vdList, dataOffset);
	}

	/**
	 * Full read: loads every sample of the sorted rows in the range into the cache at the given
	 * offset.
	 */
	void getDSVDataAll(int dataStartRow, int dataStopRow, int offset) {
		long t1 = System.currentTimeMillis();

		int startRowIndex = dataStartRow;
		int stopRowIndex = dataStopRow;
		if (stopRowIndex > variantSorter.getRowCount())
			stopRowIndex = variantSorter.getRowCount();
		// An empty or inverted range is logged and skipped, which happens when the window starts
		// past the last row.
		if (startRowIndex >= stopRowIndex) {
			log.error(" getDSVDataAll ** from " + startRowIndex + " to "
					+ stopRowIndex);
			return;
		}

		if (startRowIndex >= variantSorter.getRowCount()) {
			log.error(" getDSVDataAll ** from " + startRowIndex + " to "
					+ stopRowIndex);
			return;
		}

		if (startRowIndex < 0) {
			log.error(" getDSVDataAll ** from " + startRowIndex + " to "
					+ stopRowIndex);
			return;
		}

		// dsvm returns full variant data, so all columns of each row are filled.
		List<VariantSortData> subVdsList = variantSorter.getSubList(startRowIndex, stopRowIndex);
		List<VariantData> vdList = dsvm.getVariantData(subVdsList);
		long t2 = System.currentTimeMillis();
		convertVDtoTable(vdList, offset);

		if (log.isDebugEnabled()) {
			long t3 = System.currentTimeMillis();
			log.debug("getDSVDataAll total time:" + (t3 - t1));
			log.debug("  - getDataForVars time:" + (t2 - t1));
			log.debug("  - convertVDS time:" + (t3 - t2));
		}
	}

	/**
	 * Recomputes _suppressCol from sample meta-data: a column is suppressed when its sample has no
	 * variants or no variants passing the status filter. User choices are then applied on top.
	 */
	void reprocessSampleMetaData() {
		Set<String> sIds = sampleSortMap.keySet();
		SampleSortData ssd;
		SampleMetaData smd;
		int rawCol;
		Sample sample;
		for (String sId : sIds) {
			ssd = sampleSortMap.get(sId);
			smd = ssd.getSampleMetaData();
			// sampleMap and sampleRawIndex come from the last rebuild; a sample missing from
			// either would give a null here.
			sample = sampleMap.get(ssd.getSampleId());

			// the sample list has the recalculated default column
			// order for the table.
			rawCol = sampleRawIndex.get(sample);

			// A negative raw column ends the whole pass, including the user overrides below.
			if ( rawCol < 0 ) {
				if (log.isInfoEnabled())
					log.info("   - reprocessSMD - could not find sId:"
							+ ssd.getSampleId());
				return;
			}
			
			// Example: a sample with 5 variants but 0 filtered by the status predicate is
			// suppressed; one with 2 filtered is not.
			if (smd.getVariantCount() > 0) {
				if (smd.getFilteredVariantCount(_dataFilter.getVariantStatusType()) > 0) {
					_suppressCol.remove(rawCol);
				} else {
					_suppressCol.add(rawCol);
				}
			} else {
				_suppressCol.add(rawCol);
			}
		}

		// over write all the variability above with the user set suppression.
		for (Integer i : _userSuppressCol) {
			// User suppression is applied after the automatic rule, so it holds even for columns
			// with data.
			if (!_suppressCol.contains(i))
				_suppressCol.add(i);
		}
		// over write all the variability above with the user set suppression.
		for (Integer i : _userUnsuppressCol) {
			// User unsuppression is applied last, so a column in both user sets ends up
			// unsuppressed.
			_suppressCol.remove(i);
		}
	}

	
	/**
	 * Requires that the variants to include have been set in the variant
	 * sorter.
	 */
	private void fillInDetectionTable(boolean all, boolean tableChanged) {
		// With all, the whole window is read at offset 0; otherwise only the quick block of
		// visible columns is read at the quick offset. After either, the column order is rebuilt
		// and an event is fired.
		if (log.isDebugEnabled())
			log.debug("------------- fillInDetTab all:" + all + " tc:"
					+ tableChanged);

		// Cleared first so that getValueAt does not trust whole-window data while the cache is
		// being cleared and refilled.
		setAllDataValid(false);

		// The cache must be empty before a fill because setTable never overwrites a filled cell.
		clearTable();
		// Requires the sorter's rows to be final, since the read windows are ranges of sorted
		// rows.
		if (all) {
			int dataStartRow = availableRowStartIndex;
			int dataStopRow = dataStartRow + availableRowSize;
			int offset = 0;
			getDSVDataAll(dataStartRow, dataStopRow, offset);
			setAllDataValid(true);
			setQuickDataValid(true);
		} else {
			// The quick block uses the same offset in the read and in the cache, so the cells
			// match what getValueAt expects.
			int dataStartRow = availableRowStartIndex + _availableQuickReadRowOffset;
			int dataStopRow = dataStartRow + quickReadRowSize;
			int dataStartCol = _visColStartIndex;
			int dataStopCol = _visColStopIndex;
			int offset = _availableQuickReadRowOffset;
			getDSVData(dataStartRow, dataStopRow, dataStartCol,
					dataStopCol, offset);
			setQuickDataValid(true);
			// A quick-only fill leaves allDataValid false, so getValueAt serves only the quick
			// block.
			if (isAllDataValid()) {
				setAllDataValid(false);
			}
		}

		// Columns are reordered after the data is loaded because row sorts compare cached cell
		// values.
		SortType sortType = getSortType();

		doRowBasedSort(sortType);

		// A data-changed event makes the view rebuild its structure; a rows-updated event over all
		// rows only repaints them.
		if (tableChanged) {
			fireTableDataChanged();
		} else {
			fireTableRowsUpdated(0, getRowCount() - 1);
		}
		
		// Every fill also recounts the extra qualifying variants and notifies the driver.
		checkForExtraVars();
	}
	
	/**
	 * Does two reads in sequence on the calling thread: the quick block of visible columns, with a
	 * rows-updated event so the view can paint it, then the whole window with every column.
	 */
	private void fillInDetectionTableLater(boolean tableChanged) {
		if (log.isDebugEnabled())
			log.debug("------------- fillInDT later --- tc:" + tableChanged);
		setAllDataValid(false);

		// The cache is cleared once, so the full read keeps the quick block's cells and fills the
		// rest around them.
		clearTable();
		// first the quick read of the visible region, then all available rows
		int dataStartRow = availableRowStartIndex + _availableQuickReadRowOffset;
		// The stop row may run past the last row; getDSVData clamps it to the row count.
		int dataStopRow = dataStartRow + quickReadRowSize;
		int dataStartCol = _visColStartIndex;
		int dataStopCol = _visColStopIndex;
		int offset = _availableQuickReadRowOffset;
		getDSVData(dataStartRow, dataStopRow, dataStartCol,
				dataStopCol, offset);
		setQuickDataValid(true);
		// Fired between the two reads, while allDataValid is still false, so the view shows the
		// quick block and waits for the rest.
		fireTableRowsUpdated(0, getRowCount() - 1);
		
		// The full read starts at the window start with offset 0, so it covers the quick block
		// region again; those cells are already filled and are skipped.
		dataStartRow = availableRowStartIndex;
		dataStopRow = dataStartRow + availableRowSize;
		offset = 0;
		getDSVDataAll(dataStartRow, dataStopRow, offset);
		setAllDataValid(true);
		setQuickDataValid(true);

		// Sorting runs only after the full read, because a row sort needs cached values in every
		// column.
		SortType sortType = getSortType();

		doRowBasedSort(sortType);

		if (tableChanged) {
			fireTableDataChanged();
		} else {
			fireTableRowsUpdated(0, getRowCount() - 1);
		}
	}
	
	/**
	 * Restores identity order, so visible column i is raw column i; the list must already hold one
	 * entry per sample.
	 */
	private void resetPerturbs() {
		log.debug(" ------- resetPerturbs ");
		for (int i = 0; i < sampleList.size(); i++) {
			_perturbCol.set(i, i);
		}

	}

	/**
	 * A sample column (0 or more) or ROW_MAX_COL_SORT (-2) is a column sort; NOT_COL_SORT (-1)
	 * marks a row sort.
	 */
	boolean isColSort(int col) {
		if (col >= 0)
			return true;
		else if (col == ROW_MAX_COL_SORT)
			return true;

		return false;
	}

	/**
	 * Builds a new filter from the driver's current settings, always replaces _dataFilter, and
	 * reports whether anything other than read type changed; true when there was no filter before.
	 */
	boolean updateFilter() {
		log.debug("-------- updateFilter --");
		int readType = driver.getShowReadType();
		float fmin = driver.getShowLimMin();
		float fmax = driver.getShowLimMax();
		DetectedSampleVariantTuple.EvidenceCode which = driver.getShowLimWhich();
		boolean combinedAlso = driver.isShowLimCombined();
		Predicate<Variant> sp = driver.getStatusPredicate();
		boolean compact = driver.isCompactTable();

		DataFilter newDF = new DataFilter();
		newDF.setReadType(readType);
		newDF.setMin(fmin);
		newDF.setMax(fmax);
		newDF.setApplyMinMax(which);
		newDF.setCombinedAlso(combinedAlso);
		newDF.setVariantStatusType(sp);
		newDF.setCompact(compact);

		// Read-type changes are excluded from the result, so callers react to them on their own.
		boolean filterChanged = false;
		if (_dataFilter != null) {
			boolean same = _dataFilter.equalsIgnoreReadType(newDF);
			if (!same) {
				if (log.isDebugEnabled())
					log.debug(" filterChanged current:" + _dataFilter
							+ " new:" + newDF);
				filterChanged = true;
			}
		} else {
			filterChanged = true;
		}
		// Replaced even when unchanged, so the new read type is always stored.
		_dataFilter = newDF;
		return filterChanged;
	}

	/**
	 * Same rebuild as updateFilter, but it returns the kinds of change, or ALL_CHANGES when no
	 * filter existed yet.
	 */
	private Set<DataFilter.FilterChangeType> updateDataFilter() {
		log.debug("-------- updateDataFilter --");
		int readType = driver.getShowReadType();
		float fmin = driver.getShowLimMin();
		float fmax = driver.getShowLimMax();
		DetectedSampleVariantTuple.EvidenceCode which = driver.getShowLimWhich();
		boolean combinedAlso = driver.isShowLimCombined();
		Predicate<Variant> sp = driver.getStatusPredicate();
		boolean compact = driver.isCompactTable();

		DataFilter newDF = new DataFilter();
		newDF.setReadType(readType);
		newDF.setMin(fmin);
		newDF.setMax(fmax);
		newDF.setApplyMinMax(which);
		newDF.setCombinedAlso(combinedAlso);
		newDF.setVariantStatusType(sp);
		newDF.setCompact(compact);
		// The change set comes from the old filter compared with the new one, before the old
		// filter is replaced.
		Set<DataFilter.FilterChangeType> filterChanges;
		if (_dataFilter != null) {
			filterChanges = _dataFilter.getChangeType(newDF);
		} else {
			filterChanges = DataFilter.ALL_CHANGES;
		}

		_dataFilter = newDF;
		return filterChanges;
	}

	/**
	 * Update ref-sample counts after a variant status change, for the other
	 * read type and then for the current one
	 * 
	 * @param oldVS
	 * @param variant
	 * @param df
	 */
	private void updateRefSampleInfoForVariantStatusChange(Variant.VariantStatus oldVS, Variant variant,
			DataFilter df) {
		
		// Without sort data there is no row whose counts could change, so the call is logged and
		// skipped.
		VariantSortData vsd = variantSorter.getVSD(variant);
		if ( vsd == null ) {
			log.error(" no VSD for v:"+variant);
			return;
		}

		// Read types are treated as 0 and 1: 0 maps to 1, and any other value maps to 0.
		int origRT = _dataFilter.getReadType();
		int otherRT = 0;
		if (origRT == 0) {
			otherRT = 1;
		} else {
			otherRT = 0;
		}

		// A copy of the current filter with only the read type switched, so counts for the read
		// type not shown stay current too.
		DataFilter newDF = new DataFilter();
		newDF.setReadType(otherRT);
		newDF.setMin(_dataFilter.getMin());
		newDF.setMax(_dataFilter.getMax());
		newDF.setApplyMinMax(_dataFilter.getApplyMinMax());
		newDF.setCombinedAlso(_dataFilter.isCombinedAlso());
		newDF.setVariantStatusType(_dataFilter.getVariantStatusType());
		newDF.setCompact(_dataFilter.isCompact());

		// The other read type is processed first and the original last, so dsvm ends set to the
		// read type on screen; an exception in between is logged and can leave dsvm on the other
		// read type.
		try {
			dsvm.setReadType(otherRT);
			variantSorter.updateRefSampleInfoForVariantStatusChange(oldVS, vsd, newDF);
			dsvm.setReadType(origRT);
			variantSorter.updateRefSampleInfoForVariantStatusChange(oldVS, vsd, _dataFilter);
		} catch (Exception ex) {
			log.error("ref-sample:", ex);
		}
	}

	/**
	 * Same two-pass pattern as for a status change, but with no try block, so an exception
	 * propagates to the caller.
	 */
	private void updateRefSampleInfoForVariantRemoval(final VariantSortData vsd) {
		// Read types are treated as 0 and 1: 0 maps to 1, and any other value maps to 0.
		int origRT = _dataFilter.getReadType();
		int otherRT = 0;
		if (origRT == 0) {
			otherRT = 1;
		} else {
			otherRT = 0;
		}

		DataFilter newDF = new DataFilter();
		newDF.setReadType(otherRT);
		newDF.setMin(_dataFilter.getMin());
		newDF.setMax(_dataFilter.getMax());
		newDF.setApplyMinMax(_dataFilter.getApplyMinMax());
		newDF.setCombinedAlso(_dataFilter.isCombinedAlso());
		newDF.setVariantStatusType(_dataFilter.getVariantStatusType());
		newDF.setCompact(_dataFilter.isCompact());

		// The original read type is set back on dsvm after the other pass, so later reads use the
		// read type on screen.
		dsvm.setReadType(otherRT);
		variantSorter.updateRefSampleInfoForVariantRemoval(vsd, newDF);
		dsvm.setReadType(origRT);
		variantSorter.updateRefSampleInfoForVariantRemoval(vsd, _dataFilter);
	}

	/**
	 * The order matters: counts are taken out while the variant still has sort data, the deletion
	 * event uses its row before the sorter drops it, and totals are recomputed afterwards.
	 */
	private void removeVariant(Variant rmVar) {
		VariantSortData vsd = variantSorter.getVSD(rmVar);
		log.debug(" ---- remove vsd:" + vsd);
		// The variant must have sort data; a null vsd would fail on the next dereference.
		variantList.remove(rmVar);
		CanonicalVariant cv = vsd.getCanonicalVariant();
		if (cv != null) {
			boolean add = false;
			updateSMDForVariantAddRm(vsd, add);
			updateRefSampleInfoForVariantRemoval(vsd);
		}

		// The row index must be read before the sorter removes the variant, after which it would
		// no longer resolve.
		int rowIndex = variantSorter.getRow(rmVar);
		if ( rowIndex >= 0 )
			fireTableRowsDeleted(rowIndex, rowIndex);

		// Once removed, getVSD returns null for the variant, so listener checks treat it as
		// absent.
		variantSorter.removeVariant(rmVar);
		calcRefTotals();
	}

	/**
	 * Adds the row to the sorter first, so the new sort data exists for the count updates; the
	 * rows are then re-sorted and totals recomputed.
	 */
	private void addVariant(Variant addVar) {
		variantList.add(addVar);
		// The sorter receives the current filter, which it uses for the new row's filtered state.
		variantSorter.addVariant(addVar, _dataFilter);
		VariantSortData vsd = variantSorter.getVSD(addVar);
		// Without sort data nothing else is updated; the variant stays only in variantList.
		if (vsd == null) {
			log.error(" did not get VSD for var:" + addVar.getRecordId());
			return;
		}
		boolean add = true;
		updateSMDForVariantAddRm(vsd, add);
		updateRefSampleInfoForVariantAddition(vsd);
		// The row is re-sorted after its counts are in place, since the filtered data can affect
		// its position.
		sortVars();
		calcRefTotals();
	}

	/**
	 * Counts reference/sample data for the other read type first and then for the current one,
	 * leaving dsvm on the current read type.
	 */
	private void updateRefSampleInfoForVariantAddition(final VariantSortData vsd) {
		log.info(" upRefS for add:" + vsd.getVariant().getName());
		int origRT = _dataFilter.getReadType();
		int otherRT = 0;
		if (origRT == 0) {
			otherRT = 1;
		} else {
			otherRT = 0;
		}

		DataFilter newDF = new DataFilter();
		newDF.setReadType(otherRT);
		newDF.setMin(_dataFilter.getMin());
		newDF.setMax(_dataFilter.getMax());
		newDF.setApplyMinMax(_dataFilter.getApplyMinMax());
		newDF.setCombinedAlso(_dataFilter.isCombinedAlso());
		newDF.setVariantStatusType(_dataFilter.getVariantStatusType());
		newDF.setCompact(_dataFilter.isCompact());

		dsvm.setReadType(otherRT);
		variantSorter.updateRefSampleInfoForVariantAddition(vsd, newDF);
		dsvm.setReadType(origRT);
		variantSorter.updateRefSampleInfoForVariantAddition(vsd, _dataFilter);
	}

	/**
	 * Recomputes all variant and sample meta-data for the current read type (marked current),
	 * passes the user row choices to the sorter, sorts, recomputes totals, and then computes
	 * meta-data for the other read type.
	 */
	void updateMetaData() {
		long t1 = System.currentTimeMillis();
		boolean setCurrent = true;
		variantSorter.updateMetaDataAll(_dataFilter, sampleSortMap, setCurrent);

		if (log.isDebugEnabled()) {
			log.debug(" sort suppressMap size:" + suppressRowMap.size());
			log.debug(" sort unSuppressMap size:" + _unSuppressRowMap.size());
		}
		// The user row choices must reach the sorter before sortVariants below.
		variantSorter.setUserSuppressedRows(suppressRowMap);
		variantSorter.setUserUnSuppressedRows(_unSuppressRowMap);
		setAllDataValid(false);
		setQuickDataValid(false);
		// Both validity flags are cleared beforehand, since the row order may change.
		variantSorter.sortVariants(_colSortInfo, _dataFilter);
		calcRefTotals();

		// Read types are treated as 0 and 1: 0 maps to 1, and any other value maps to 0.
		int origRT = _dataFilter.getReadType();
		int otherRT = 0;
		if (origRT == 0) {
			otherRT = 1;
		} else {
			otherRT = 0;
		}

		DataFilter newDF = new DataFilter();
		newDF.setReadType(otherRT);
		newDF.setMin(_dataFilter.getMin());
		newDF.setMax(_dataFilter.getMax());
		newDF.setApplyMinMax(_dataFilter.getApplyMinMax());
		newDF.setCombinedAlso(_dataFilter.isCombinedAlso());
		newDF.setVariantStatusType(_dataFilter.getVariantStatusType());
		newDF.setCompact(_dataFilter.isCompact());

		// dsvm is switched to the other read type only for this pass and set back right after, so
		// later reads use the read type on screen.
		dsvm.setReadType(otherRT);
		setCurrent = false;
		variantSorter.updateMetaDataAll(newDF, sampleSortMap, setCurrent);
		dsvm.setReadType(origRT);

		if (log.isDebugEnabled()) {
			long t2 = System.currentTimeMillis();
			log.debug(" --- updateMetaData ms:" + (t2 - t1));
		}
	}

	/**
	 * Re-sorts for a sample-column sort and recomputes reference totals.
	 */
	private void updateColumnSampleSortData() {
		variantSorter.sortVariants(_colSortInfo, _dataFilter);
		calcRefTotals();
	}

	/**
	 * Turns the first two sort stack entries into one ColumnSortInfo type: a column entry in
	 * second place overrides the first. For example, [row sort on V, sample column 3 descending]
	 * gives SampleDescending for the sample at raw column 3.
	 */
	void updateColSortInfo() {
		log.debug(" --- updateColSortInfo --");
		// An empty stack means the default order by reference then variant name.
		if (sortStack.size() == 0) {
			log.debug(" - no sortStack - RefVarName ");
			_colSortInfo
					.setColSortType(ColumnSortInfo.ColumnSortType.RefVarName);
		} else {
			boolean colBasedSort1 = false;
			int colSortType = NOT_COL_SORT;
			boolean colSortAscending = false;
			// Only the first two entries are read; later ones do not affect the column sort type.
			PerturbValueComparator pvc1 = sortStack.get(0);
			int col1 = pvc1.rawCol;
			String varId = pvc1.varId;
			boolean ascending1 = pvc1.isAsending();
			log.debug(" - col1:" + col1 + " row1-varId:" + varId);
			colBasedSort1 = isColSort(col1);
			if (!colBasedSort1) {
				log.debug(" - not column based sort - sortVDS row based sort -pvc1");
			} else {
				colSortType = col1;
				colSortAscending = ascending1;
			}

			if (sortStack.size() > 1) {
				PerturbValueComparator pvc2 = sortStack.get(1);
				int col2 = pvc2.rawCol;
				String varId2 = pvc2.varId;
				boolean ascending2 = pvc2.isAsending();
				log.debug(" - SVTM - sortVDS col2:" + col2 + " row2-varId:"
						+ varId2);
				// a column based sort second in the stack takes precedence
				boolean colBasedSort2 = isColSort(col2);
				// A row entry in second place leaves whatever the first entry chose.
				if (!colBasedSort2) {
					log.debug(" - not col sort - sortVDS row sort - pvc2");
				} else {
					colSortType = col2;
					colSortAscending = ascending2;
				}
			}

			// Row max is told apart by the special value -2, which can never be a raw column.
			if (colSortType == ROW_MAX_COL_SORT) {
				if (colSortAscending) {
					_colSortInfo
							.setColSortType(ColumnSortInfo.ColumnSortType.RowMaxAscending);
				} else {
					_colSortInfo
							.setColSortType(ColumnSortInfo.ColumnSortType.RowMaxDescending);
				}
			} else if (colSortType >= 0) {
				// colSortType is a raw column here, so sampleList indexes it directly.
				Sample sample = sampleList.get(colSortType);
				if (sample != null) {
					String sId = sample.getRecordId();
					_colSortInfo.setSampleId(sId);
				}
				if (colSortAscending) {
					_colSortInfo
							.setColSortType(ColumnSortInfo.ColumnSortType.SampleAscending);
				} else {
					_colSortInfo
							.setColSortType(ColumnSortInfo.ColumnSortType.SampleDescending);
				}
			} else {
				// Reached when neither entry is a column sort, that is, when only row sorts are
				// stacked.
				if (log.isDebugEnabled())
					log
							.debug("  -- filter must have changed - col sort:"
									+ colSortType);
				_colSortInfo
						.setColSortType(ColumnSortInfo.ColumnSortType.RefVarName);
			}
		}
	}

	/**
	 * Recomputes three counts: distinct references of listed variants that are not marked deleted,
	 * rows with at least one sample passing the status filter, and distinct references of those
	 * rows.
	 */
	private void calcRefTotals() {
		log.trace("--- calcRefTTotals ---");

		int varPassCount = 0;
		
		// Maps are used as sets of references; the stored variant ids are never read.
		Map<ReferenceSequence, String> refMap = new HashMap<ReferenceSequence, String>();
		Map<ReferenceSequence, String> refPassMap = new HashMap<ReferenceSequence, String>();
		
		// Runs over variantList, not the sorter's rows, so refCount counts every variant valid for
		// computation.
		for ( Variant v: variantList ) {
			ReferenceSequence rs = v.getReferenceSeq();
			if ( rs != null && !rs.isMarkedDeleted()) {
				refMap.put(rs, v.getRecordId());
			}
		}
		
		// Example: rows V1 and V2 on reference A and V3 on reference B, where only V3 has filtered
		// samples, give varDataInFilterCount 1, refCount 2 and refDataInFilterCount 1.
		for ( VariantSortData vsd : variantSorter.getVDSList()) {
			Variant v = vsd.getVariant();
			if ( v.isMarkedDeleted() ) {
				log.error("v marked deleted?"+v.getRecordId());
				continue;
			}
			ReferenceSequence rs = v.getReferenceSeq();
			if ( rs == null ) {
				continue;
			}
			// A row passes when its filtered sample count under the current status predicate is
			// above zero.
			if ((vsd.getFilteredSampleCount(_dataFilter.getVariantStatusType()) > 0) ) {
				refPassMap.put(rs, v.getRecordId());
				varPassCount++;
			}
			// Refreshes the filtered row-max tuple's variant to this row's variant on every call.
			VariantMetaData vmd = vsd.getVariantMetaData();
			DetectedSampleVariantTuple f_rowMax = vmd.getFilterRowMaxDsvt();
			if ( f_rowMax != null ) {
				f_rowMax.setVariant(v);  // can be changed if another var is a canonical for
				// one using the row max.  This is because all computed variants
				// for the canonical are collapsed to share one row... and the canonical
				// is the one that it is the max for.
			}
		}

		// These fields feed countVars and countRefs.
		varDataInFilterCount = varPassCount;
		refCount = refMap.size();
		refDataInFilterCount = refPassMap.size();
	}

	/**
	 * Sets up the context for the sort/filter/rendering of data in the initial
	 * trivial cases.
	 */
	private void defaultSortAndFilter() {
		// Resets automatic suppression but keeps the user's column choices when they exist, then
		// restores identity column order.
		log.debug(" -- defaultSortAndFilter --");

		// false keeps existing user suppression sets; they are created only when missing.
		resetSuppression(false);
		resetPerturbs();
	}

	/**
	 * @param pc - number of extra variants that pass the filters
	 */
	private void updateImportableExtraAutoDetectVariants(
			int pc) {
		// Stores the count and asks the driver to refresh its eligible-import display.
		setNumExtraAutoDetectedDSVTQualifying(pc);
	}
	
	/**
	 * Reuses and empties an existing set, so references to it held elsewhere see the emptied
	 * contents; creates a new set only when given null.
	 */
	private Set<Integer> realloc(final Set<Integer> oldSet) {
		if (oldSet != null) {
			oldSet.clear();
		} else {
			return new HashSet<Integer>();
		}
		return oldSet;
	}

	/**
	 * User sets are emptied only when erase is true; they are created when missing in either case.
	 */
	private Set<Integer> reallocUserPref(final boolean erase,
			final Set<Integer> oldSet) {
		Set<Integer> newSet = oldSet;
		if (erase || oldSet == null) {
			newSet = realloc(oldSet);
		}
		return newSet;
	}

	/**
	 * The automatic set is always emptied, while user sets depend on eraseUserPref.
	 */
	private void resetSuppression(final boolean eraseUserPref) {
		log.debug(" --  resetSuppression ---");
		_suppressCol = realloc(_suppressCol);
		_userSuppressCol = reallocUserPref(eraseUserPref, _userSuppressCol);
		_userUnsuppressCol = reallocUserPref(eraseUserPref,
				_userUnsuppressCol);
	}

	/**
	 * Dumps column sets and sort entries; any exception during the dump is swallowed after a debug
	 * line.
	 */
	private void debugInternal() {
		try {
			debugSet("perturbCol", _perturbCol);
			debugSet("suppressCol", _suppressCol);
			debugSet("userSuppressCol", _userSuppressCol);
			debugSet("userUnsuppressCol", _userUnsuppressCol);

			if (log.isDebugEnabled())
				log.debug("sortStack:");
			for (PerturbValueComparator pvc : sortStack) {
				log.debug(pvc);
			}
		} catch (Exception e) {
			log.debug("died in mid debug dump");
		}
	}

	/**
	 * Prints to standard error rather than the log, one line per collection; a null collection
	 * throws, which debugInternal catches.
	 */
	private void debugSet(String label, Collection<Integer> collection) {
		System.err.print(label + " : ");
		for (int i : collection) {
			System.err.print(i + " ");
		}
		System.err.println("");
	}

	/**
	 * Both bounds are inclusive: 0.5 lies in [0.5, 1.0].
	 */
	public static boolean valIn(float value, float low, float high) {

		return value >= low && value <= high;
	}

	/**
	 * Rounds a fraction to four decimal places for display; -1 is returned
	 * unchanged
	 * 
	 * @param value
	 * @return value
	 */
	public static final float roundToDisplayPrecision(float value) {
		// The value -1 is passed through unchanged, so it survives display rounding.
		if (value == -1) {
			return value;
		}
		// Four decimals: 0.123456 becomes 1234.56, rounds to 1235, and gives 0.1235.
		return Math.round(value * 100 * 100) / 10000f;
	}

	/**
	 * Compares a tuple against the known filter criteria to determine if is is
	 * in bounds for display.
	 * 
	 * @param tuple
	 * @return inBounds
	 */
	public final boolean tupleInBounds(DetectedSampleVariantTuple tuple) {
		// Applies the status predicate too; the two-argument form can leave it out.
		return tupleInBounds(tuple, true);
	}

	/**
	 * Reads the driver directly rather than _dataFilter, so it reflects the driver's current
	 * settings even before updateFilter runs.
	 */
	@Override
	public boolean tupleInBounds(DetectedSampleVariantTuple tuple, boolean applyVariantStatus) {
		
		 // A null predicate is passed when the status is not to be applied.
		 return tuple.isInBounds(driver.getShowReadType(), 
				 applyVariantStatus ? driver.getStatusPredicate() : null,
						 driver.getShowLimMin(), driver.getShowLimMax(), 
						 driver.getShowLimWhich(), driver.isShowLimCombined()
				 );
	 }

	/**
	 * One of t1/t2 could be null, and both could be in a suppressed column
	 * 
	 * @param t1
	 * @param t1col
	 * @param t2
	 * @param t2col
	 * @param incSuppressed -
	 *            should we count a bigger suppressed over an unsuppressed?
	 * @return biggest tuple
	 */
	private DetectedSampleVariantTuple biggerTupleCol(
			DetectedSampleVariantTuple t1,
			final int t1col, final DetectedSampleVariantTuple t2,
			final int t2col, boolean incSuppressed) {
		// A tuple counts as suppressed when its column is suppressed or it is out of bounds; the
		// choice is then made by biggerTupleCommon.
		DetectedSampleVariantTuple d1 = t1, d2 = t2;
		boolean d1sup = false, d2sup = false;
		if (!isUnsuppressedColumn(t1col))
			d1sup = true;
		if (d1 != null)
			if (!tupleInBounds(d1))
				d1sup = true;
		if (!isUnsuppressedColumn(t2col))
			d2sup = true;
		if (d2 != null)
			if (!tupleInBounds(d2))
				d2sup = true;

		return biggerTupleCommon(d1, d1sup, d2, d2sup, incSuppressed);
	}

	/**
	 * Chooses the larger of two tuples by combined fraction. Without incSuppressed, suppressed
	 * tuples count as absent; with it, an unsuppressed tuple beats a suppressed one. Example: d1
	 * 0.4 suppressed and d2 0.1 not, with incSuppressed, gives d2.
	 */
	private DetectedSampleVariantTuple biggerTupleCommon(
			DetectedSampleVariantTuple d1, boolean d1sup,
			DetectedSampleVariantTuple d2, boolean d2sup, boolean incSuppressed) {
		// Suppressed tuples are dropped before the null checks, so one unsuppressed tuple wins by
		// default and two suppressed ones give null.
		if (!incSuppressed) {
			if (d1sup)
				d1 = null;
			if (d2sup)
				d2 = null;
		}

		if (d1 == null) {
			return d2;
		} else if (d2 == null) {
			return d1;
		}
		// Suppression outranks the fraction only when both tuples are present.
		if (incSuppressed) {
			if (d1sup && !d2sup) { // d1 is suppressed. d2 is not
				return d2;
			} else if (d2sup && !d1sup) {
				return d1;
			}
		}
		// then both are either suppressed or not
		if (d1.getCombinedFraction() > d2.getCombinedFraction())
			return d1;
		else
			return d2;
	}

	/**
	 * With no suppression set yet, every column counts as unsuppressed.
	 */
	private boolean isUnsuppressedColumn(final int rawCol) {
		if (_suppressCol == null ) {
			return true;
		}
		return !_suppressCol.contains(rawCol);
	}

	/**
	 * Negative or out-of-range visible columns count as unsuppressed; others are mapped through
	 * _perturbCol.
	 */
	public boolean isVisUnsuppressedColumn(final int visCol) {
		if (_suppressCol == null) {
			return true;
		}
		
		// Negative indexes are accepted here because JTable uses -1 for "no column".
		if ( visCol < 0 )
			return true;
		
		if ( visCol >= sampleList.size() )
			return true;

		int rawCol = _perturbCol.get(visCol);
		return isUnsuppressedColumn(rawCol);
	}

	/**
	 * Null values are suppressed, and user-suppressed rows are suppressed. For a data cell an
	 * unsuppressed column settles it as not suppressed. A row header row with no filtered samples
	 * is suppressed unless the user unsuppressed it.
	 */
	public boolean isVisSuppressed(final boolean rowHeader, final int visRow,
			final int visCol, final Object object) {
		// Empty cells render as suppressed whatever the row or column.
		if (object == null)
			return true;

		// A user row suppression overrides everything below, including column state.
		boolean answer = isUserSuppressRow(visRow);
		if (!answer && !rowHeader) {
			answer = !isVisUnsuppressedColumn(visCol);
			if (!answer)
				return answer; // if column says it is not suppressed - return
			// - otherwise test for excess suppression
		}

		// check for row excess suppression
		if (answer)
			return answer;

		// only check row if no column override
		if (rowHeader && visRow >= 0) {
			// Applies to row headers only; data cells in suppressed columns have already returned
			// answer true.
			VariantSortData vsd = variantSorter.getVSD(visRow);
			if ( vsd.getFilteredSampleCount(_dataFilter.getVariantStatusType()) <= 0) {
				if (isUserUnsuppressRow(visRow)) {
					return false;
				}
				return true;
			}
		}

		return answer;
	}

	/**
	 * Returns true if the row is suppressed
	 * 
	 * @param visRow -
	 *            is a modelRow, and it means what rows are sorted into the
	 *            table
	 * @return boolean
	 */
	public boolean isUserSuppressRow(final int visRow) {
		// Rows past the end and negative rows are never suppressed; the check keeps getVariant
		// within range.
		if (visRow >= variantSorter.getRowCount()) {
			return false;
		}
		if (visRow < 0) {
			return false;
		}

		// Looked up by record id, which is the key setUserSuppressRow stores.
		String vId = variantSorter.getVariant(visRow).getRecordId();
		Object val = suppressRowMap.get(vId);
		if (val == null) {
			return false;
		}
		return true;
	}

	/**
	 * Same range rules as isUserSuppressRow, checked against the unsuppress map.
	 */
	public boolean isUserUnsuppressRow(final int visRow) {
		if (visRow >= variantSorter.getRowCount()) {
			return false;
		}
		if (visRow < 0) {
			return false;
		}
		String vId = variantSorter.getVariant(visRow).getRecordId();
		Object val = _unSuppressRowMap.get(vId);
		if (val == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true if all of the provided rows ( which could be sorted ) are
	 * all suppressed
	 */
	public final boolean isAllRowUserSuppressed(
			final Collection<Integer> visRows) {
		// An empty collection gives true.
		for (int visRow : visRows) {
			if (!isUserSuppressRow(visRow)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if any of the provided rows ( which could be sorted ) is
	 * suppressed
	 */
	public final boolean isAnyRowUserSuppressed(
			final Collection<Integer> visRows) {
		// An empty collection gives false.
		for (int visRow : visRows) {
			if (isUserSuppressRow(visRow)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the upper bound is checked; a negative visCol makes _perturbCol.get throw.
	 */
	public final boolean isUserSuppressCol(final int visCol) {
		if (visCol >= sampleList.size()) {
			return false;
		}
		int col = _perturbCol.get(visCol);
		return _userSuppressCol.contains(col);
	}

	/**
	 * Returns true if all of the provided rows ( which could be sorted ) are
	 * all unsuppressed
	 */
	public boolean isAllRowUserUnuppressed(final Collection<Integer> visRows) {
		// A row qualifies only when it is absent from the suppress map and present in the
		// unsuppress map; an empty collection gives true.
		for (int visRow : visRows) {
			if (isUserSuppressRow(visRow))
				return false;
			if (!isUserUnsuppressRow(visRow)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if any of the provided rows ( which could be sorted ) is
	 * not suppressed
	 */
	public boolean isAnyRowUserUnuppressed(final Collection<Integer> visRows) {
		// Checks only that some row is not user-suppressed, whether or not it is in the unsuppress
		// map; an empty collection gives false.
		for (int visRow : visRows) {
			if (!isUserSuppressRow(visRow)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the upper bound is checked, as in isUserSuppressCol.
	 */
	public boolean isUserUnsuppressCol(final int visCol) {
		if (visCol >= sampleList.size()) {
			return false;
		}
		int col = _perturbCol.get(visCol);
		return _userUnsuppressCol.contains(col);
	}

	/**
	 * Moves the visible column's raw column into one set and out of the other, so the two user
	 * sets stay disjoint.
	 */
	private void suppressCommon(final int vis, final List<Integer> perturb,
			Set<Integer> addTo, Set<Integer> remFrom) {
		int raw = perturb.get(vis);
		addTo.add(raw);
		remFrom.remove(raw);
	}

	/**
	 * Takes the raw column out of both sets, returning the column to automatic suppression.
	 */
	private void removeSuppressCommon(final int vis, final List<Integer> perturb,
			Set<Integer> list1, Set<Integer> list2) {
		int raw = perturb.get(vis);
		list1.remove(raw);
		list2.remove(raw);
	}

	/**
	 * Removes any existing entry for the row and then appends, so a row appears at most once and
	 * re-adding it moves it to the end with the new direction.
	 */
	public void addSortRow(final int visRow, boolean ascFlag) {
		removeSortRow(visRow);
		String varId = variantSorter.getVariant(visRow).getRecordId();
		sortStack.add(new PerturbValueComparator(varId, NOT_COL_SORT, ascFlag));
	}

	/**
	 * Matches entries by each sort variant's current row; the first match is removed, and the
	 * break keeps the loop from going on after the list changes.
	 */
	public void removeSortRow(final int visRow) {
		int rawRow = visRow;

		// Column entries have a null varId and are skipped.
		for (PerturbValueComparator pvc : sortStack) {
			if ( pvc.varId == null )
				continue;
			int rr = variantSorter.getRow(pvc.varId);
			if (rawRow == rr) {
				sortStack.remove(pvc);
				break;
			}
		}
	}

	/**
	 * Returns true if the variant of the row is in the sort stack
	 * 
	 * @param visRow
	 * @return true if the row is a sort row
	 */
	public boolean isSortRow(final int visRow) {
		// Also callable before setData builds the sorter.
		if (variantSorter == null) {
			log.debug("isSortRow - no rows");
			return false;
		}
		if (visRow >= variantSorter.getRowCount()) {
			return false;
		}
		
		// Visible rows equal sorted rows here, so a row compares directly with the sorter's row
		// for each sort variant.
		int rawRow = visRow;

		for (PerturbValueComparator pvc : sortStack) {
			if ( pvc.varId == null)
				continue;
			int rr = variantSorter.getRow(pvc.varId);
			if ( rr >= 0 && rr == rawRow) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the column is in the sort stack
	 * 
	 * @param visCol
	 * @return true if column sort will be active
	 */
	public boolean isSortCol(final int visCol) {
		// ROW_MAX_COL_SORT passes the size check because it is negative, and skips the _perturbCol
		// lookup.
		if (visCol >= sampleList.size()) {
			return false;
		}
		// Entries store raw columns, so visible columns are mapped through _perturbCol before
		// comparing.
		int rawCol = visCol;
		if (rawCol != ROW_MAX_COL_SORT) {
			rawCol = _perturbCol.get(visCol);
		}

		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawCol == rawCol) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for sample and row-max entries, both of which carry a rawCol other than NOT_COL_SORT.
	 */
	public boolean isAnySortCol() {
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawCol != NOT_COL_SORT)
				return true;
		}
		return false;
	}

	/**
	 * True for any row entry, which is the only kind with a varId.
	 */
	public boolean isAnySortRow() {
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.varId != null)
				return true;
		}
		return false;
	}

	/**
	 * Counts both forced suppression and forced unsuppression as user choices.
	 */
	public boolean isAnyUserSuppressCol() {
		return _userSuppressCol.size() + _userUnsuppressCol.size() > 0;
	}

	/**
	 * Counts both maps, so forced unsuppression also counts.
	 */
	public boolean isAnyUserSuppressRow() {
		return suppressRowMap.size() + _unSuppressRowMap.size() > 0;
	}

	public boolean isAnyUserUnSuppressRow() {
		return _unSuppressRowMap.size() > 0;
	}

	/**
	 * The raw column is looked up at the time of the call, so the sort keeps following the same
	 * sample after the columns are reordered.
	 */
	public final void addSortCol(final int visCol, boolean ascFlag) {
		removeSortCol(visCol);
		int rawCol = _perturbCol.get(visCol);
		sortStack.add(new PerturbValueComparator(null, rawCol, ascFlag));
	}

	/**
	 * At most one row-max entry exists, because any earlier one is removed first.
	 */
	public void addSortMaxCol(boolean ascFlag) {
		removeSortCol(ROW_MAX_COL_SORT);
		sortStack.add(new PerturbValueComparator(null, ROW_MAX_COL_SORT,
				ascFlag));
	}

	/**
	 * Takes the visible column or ROW_MAX_COL_SORT, removing only the first matching entry.
	 */
	public void removeSortCol(final int visCol) {
		int rawCol = visCol;
		if (rawCol != ROW_MAX_COL_SORT) {
			rawCol = _perturbCol.get(visCol);
		}
		for (PerturbValueComparator pvc : sortStack) {
			if (pvc.rawCol == rawCol) {
				sortStack.remove(pvc);
				break;
			}
		}
	}

	/**
	 * An empty stack makes the next fill use the default name order.
	 */
	public void clearSorts() {
		sortStack.clear();
	}

	/**
	 * Iterates from the end so that removing an entry does not shift the ones still to be visited.
	 */
	public final void clearRowSorts() {
		for (int i = sortStack.size() - 1; i > -1; i--) {
			PerturbValueComparator pvc = sortStack.get(i);
			if (pvc.varId != null) {
				sortStack.remove(pvc);
			}
		}
	}

	/**
	 * Removes sample and row-max entries alike, iterating backwards for the same reason.
	 */
	public void clearColSorts() {
		for (int i = sortStack.size() - 1; i > -1; i--) {
			PerturbValueComparator pvc = sortStack.get(i);
			if (pvc.rawCol != NOT_COL_SORT) {
				sortStack.remove(pvc);
			}
		}
	}

	/**
	 * Clears both row maps, so every row returns to automatic suppression.
	 */
	public final void clearUserSuppressRows() {
		_unSuppressRowMap.clear();
		suppressRowMap.clear();
	}

	/**
	 * Clears only the unsuppress map and leaves user-suppressed rows in place.
	 */
	public final void XclearUserUnSuppressRows() {
		_unSuppressRowMap.clear();
	}

	/**
	 * Empties both user column sets; reprocessSampleMetaData applies the change on the next fill.
	 */
	public void clearUserSuppressCols() {
		_userSuppressCol.clear();
		_userUnsuppressCol.clear();
	}

	/**
	 * Stores the row's record id, so the choice follows the variant when rows are reordered; it
	 * also removes any unsuppress choice for the row.
	 */
	public void setUserSuppressRow(final int visRow) {
		String vId = variantSorter.getVariant(visRow).getRecordId();
		if (log.isDebugEnabled())
			log
					.debug("--------------- setUserSupRow r:" + visRow + ":"
							+ vId);
		// The "row:N" text is only a marker; lookups test for the presence of the key.
		suppressRowMap.put(vId, "row:" + visRow);
		removeUserUnSuppressRow(visRow);
	}

	/**
	 * Clears both maps first, so afterwards no row is forced to stay shown.
	 */
	public void setUserSuppressAllRows() {
		clearUserSuppressRows();
		for (int i = 0; i < variantSorter.getRowCount(); i++) {
			String vId = variantSorter.getVariant(i).getRecordId();
			suppressRowMap.put(vId, "row:" + i);
		}
	}

	/**
	 * Clears both maps first, then marks every current row as forced shown.
	 */
	public void setUserUnsuppressAllRows() {
		clearUserSuppressRows();
		for (int i = 0; i < variantSorter.getRowCount(); i++) {
			String vId = variantSorter.getVariant(i).getRecordId();
			_unSuppressRowMap.put(vId, "row:" + i);
		}
	}

	/**
	 * Clears both user sets first, so no column is left marked as unsuppressed.
	 */
	public final void setUserSuppressAllCols() {
		clearUserSuppressCols();
		// One raw column per sample in the list.
		for (int i = 0; i < sampleList.size(); i++) {
			_userSuppressCol.add(i);
		}
	}

	/**
	 * Raw columns 0 to size-1 cover every sample; both sets are cleared first.
	 */
	public final void setUserUnsuppressAllCols() {
		clearUserSuppressCols();
		for (int i = 0; i < sampleList.size(); i++) {
			_userUnsuppressCol.add(i);
		}
	}

	/**
	 * Marks the raw column behind the visible one as suppressed and takes it out of the unsuppress
	 * set.
	 */
	public void setUserSuppressCol(final int visCol) {
		int rawCol = _perturbCol.get(visCol);
		log.info(" setUserSuppCol:" + visCol + " pcol:" + rawCol);
		suppressCommon(visCol, _perturbCol, _userSuppressCol, _userUnsuppressCol);
	}

	/**
	 * Records the forced-shown choice by record id and removes any suppress choice for the same
	 * row.
	 */
	public void setUserUnsuppressRow(final int visRow) {
		String vId = variantSorter.getVariant(visRow).getRecordId();
		if (log.isDebugEnabled()) {
			log.debug("  setUserUnserSup r:" + visRow + ":" + vId);
		}
		_unSuppressRowMap.put(vId, "row:" + visRow);
		removeUserSuppressRow(visRow);
	}

	/**
	 * The raw column is computed only for logging; suppressCommon maps the visible column again.
	 */
	public void setUserUnsuppressCol(final int visCol) {
		if (log.isDebugEnabled()) {
			int rawCol = _perturbCol.get(visCol);
			log.debug(" setUserUnSuppCol:" + visCol + " pcol:" + rawCol);
		}
		suppressCommon(visCol, _perturbCol, _userUnsuppressCol, _userSuppressCol);
	}

	/**
	 * Removes both choices for the row, returning it to automatic suppression.
	 */
	public void removeUserSuppressUnSuppressRow(final int visRow) {
		removeUserSuppressRow(visRow);
		removeUserUnSuppressRow(visRow);
	}

	/**
	 * visRow must be a valid row; getVariant is called without a range check.
	 */
	private void removeUserSuppressRow(final int visRow) {
		String vId = variantSorter.getVariant(visRow).getRecordId();
		if (log.isDebugEnabled()) {
			log.debug("  removeUserSupRow r:" + visRow + ":" + vId);
		}
		suppressRowMap.remove(vId);
	}

	private void removeUserUnSuppressRow(final int visRow) {
		String vId = variantSorter.getVariant(visRow).getRecordId();
		if (log.isTraceEnabled()) {
			log.trace("  removeUserUnSupRow r:" + visRow + ":" + vId);
		}
		_unSuppressRowMap.remove(vId);
	}

	/**
	 * Takes the raw column out of both user sets, not just the suppress set.
	 */
	public void removeUserSuppressCol(final int visCol) {
		int rawCol = _perturbCol.get(visCol);
		if (log.isTraceEnabled()) {
			log.trace(" removeUserSuppCol:" + visCol + " pcol:" + rawCol);
		}
		removeSuppressCommon(visCol, _perturbCol, _userSuppressCol, _userUnsuppressCol);
	}

	/**
	 * A missing tuple is suppressed; otherwise the result is the opposite of tupleInBounds,
	 * including the status predicate.
	 */
	public final boolean isSuppressedCell(final DetectedSampleVariantTuple dsvt) {
		if (dsvt == null)
			return true;
		return !tupleInBounds(dsvt);
	}

	/**
	 * In compact mode only unsuppressed columns are counted, unless the compact size is 0; in
	 * every other case the count is all samples.
	 */
	public int getColumnCount() {
		if (variantSorter == null) {
			if ( log.isInfoEnabled() )
				log.info(" no VDS --");
			return 0;
		}
		// Before setData the sorter is null and 0 is returned, but _dataFilter must already be set
		// when this line runs.
		if (_dataFilter.isCompact()) {
			if ( variantSorter.getCompactSize() == 0 ) {
				return getAllColumnCount();
			}
			// Example: 12 samples with 5 suppressed gives 7 columns, which are the first 7
			// perturbed columns.
			int pcs = _perturbCol.size();
			int sc = _suppressCol.size();
			return pcs - sc;
		}
		if (variantSorter.getRowCount() == 0) {
			return getAllColumnCount();
		}
		
		return getAllColumnCount();
	}

	/**
	 * One column per sample, whether suppressed or not.
	 */
	public final int getAllColumnCount() {
		return sampleList.size();
	}

	/*
	 * Returns the number of compact rows in a compact table, otherwise all rows
	 */
	public int getRowCount() {
		// In compact mode the sorter's compact size is used; otherwise all rows.
		if (_dataFilter.isCompact()) {
			return variantSorter.getCompactSize();
		}
		return getAllRowCount();
	}

	/**
	 * Before setData there is no sorter and the count is 0.
	 */
	public int getAllRowCount() {
		if (variantSorter == null) {
			return 0;
		}
		return variantSorter.getRowCount();
	}

	/**
	 * Columns beyond the sample count get the placeholder name "S" plus the index.
	 */
	public String getColumnName(int visCol) {
		if ( visCol >= sampleList.size() )
			return ("S" + visCol);
		
		int rawCol = _perturbCol.get(visCol);
		return sampleList.get(rawCol).getName();
	}

	/**
	 * Fill a cell of the table with a value unless it is already filled
	 * 
	 * @param ri - row in the available data table
	 * @param ci - raw column
	 * @param dsvt - the value
	 */
	private void setTable(int ri, int ci, DetectedSampleVariantTuple dsvt) {

		// A filled cell is logged as an error and kept, so the first tuple written to a cell
		// stays.
		if (_availableDataTable[ri][ci] != null) {
			log.error("SVTM setTable error ri:" + ri + " ci:" + ci
					+ " dsvtvn:" + dsvt.getVariant().getName());
			return;
		}
		_availableDataTable[ri][ci] = dsvt;
	}

	/**
	 * 
	 * @param visRow -
	 *            visible row value.
	 * @param visCol -
	 *            visible col value - if col >= sample count null is returned.
	 */
	public Object getValueAt(int visRow, int visCol) {
		// Before the whole window is loaded, only cells inside the quick block are served;
		// everything else returns WAITING_FOR_DATA.
		if (!isAllDataValid()) {
			if (!isQuickDataValid()) {
				return WAITING_FOR_DATA;
			}
			// Example: window start 600, quick offset 400, size 100: visible row 1050 gives cache
			// row 450, which lies in 400 to 499 and is served; row 990 gives 390 and waits.
			int dRow = visRow - availableRowStartIndex;
			if (dRow < _availableQuickReadRowOffset) {
				return WAITING_FOR_DATA;
			}

			if (dRow >= (_availableQuickReadRowOffset + quickReadRowSize)) {
				return WAITING_FOR_DATA;
			}

			if (visCol >= sampleList.size()) {
				return null;
			}

			int prow = dRow;
			int pcol = _perturbCol.get(visCol);
			return _availableDataTable[prow][pcol];
		}

		// Data is served only while quickDataValid is also true; the fill methods set it together
		// with allDataValid.
		if (!isQuickDataValid()) {
			return WAITING_FOR_DATA;
		}

		// Rows outside the loaded window wait until updateData moves the window.
		int dRow = visRow - availableRowStartIndex;
		if (dRow < 0) {
			return WAITING_FOR_DATA;
		}

		if (dRow >= availableRowSize) {
			return WAITING_FOR_DATA;
		}

		// A column beyond the sample count has no data and gives null, not the waiting text.
		if (visCol >= sampleList.size()) {
			return null;
		}
		int prow = dRow;
		int pcol = _perturbCol.get(visCol);

		return _availableDataTable[prow][pcol];
	}

	/**
	 * The waiting text is turned into null; note that getValueAt is evaluated twice.
	 */
	public DetectedSampleVariantTuple getDValueAt(int visRow, int visCol) {
		if (getValueAt(visRow, visCol) instanceof String) {
			return null;
		}
		return (DetectedSampleVariantTuple) getValueAt(visRow, visCol);
	}

	/**
	 * Reads the row's tuples straight from dsvm rather than from the cache, so rows outside the
	 * window are covered too; returns null when dsvm has no data.
	 */
	public List<DetectedSampleVariantTuple> getDsvtList(int visRow) {
		VariantSortData vsd = variantSorter.getVSD(visRow);
		VariantData vd = dsvm.getVariantData(vsd, false);
		if ( vd == null ) {
			return null;
		}
		return vd.getDsvTuples();
	}

	/**
	 * @param modelCol
	 * @return the raw column
	 */
	public int getRawCol(int modelCol) {
		// Columns beyond the sample count are returned as they are.
		if (modelCol >= sampleList.size())
			return modelCol;
		return _perturbCol.get(modelCol);
	}

	/**
	 * Rows are not permuted by this model; visible and raw rows are the same.
	 */
	public final int getRawRow(int modelRow) {
		if (modelRow >= variantSorter.getRowCount())
			return modelRow;
		// there is no raw row - or it is the same as the visible row. We let the
		// caller work with the variant sort data objects after conversion here
		return modelRow;
	}

	/**
	 * Same identity mapping as getRawRow; negative rows are only logged.
	 */
	public int getVisRow(int rawRow) {
		if (rawRow >= variantSorter.getRowCount())
			return rawRow;
		int index = rawRow;
		
		if ( index < 0 )
			log.error("SVTM getVisRow no pr for rr:"+rawRow);
		return index;
	}

	/**
	 * Returns -1 when the raw column is not in the perturbation list.
	 */
	public int getVisCol(int rawCol) {
		if (rawCol >= sampleList.size())
			return rawCol;
		return _perturbCol.indexOf(rawCol);
	}

	/**
	 * Uses x = 2, a point inside the first column, so only the y position decides the row.
	 */
	public final int getRawRowFromPixel(JTable table, int py) {
		int cellRow = table.rowAtPoint(new Point(2, py));
		if (cellRow == -1)
			return -1;

		cellRow = getRawRow(cellRow);
		return cellRow;
	}

	public int getVisRowFromPixel(JTable table, int py) {
		int cellRow = table.rowAtPoint(new Point(2, py));
		if (cellRow == -1)
			return -1;

		return cellRow;
	}

	/**
	 * The visible column is mapped through _perturbCol without a range check.
	 */
	public int getRawColFromPixel(JTable table, int px) {
		TableColumnModel tcm = table.getColumnModel();
		final int visCol = tcm.getColumnIndexAtX(px);
		if (visCol == -1)
			return -1;

		return _perturbCol.get(visCol);
	}

	public int getVisColFromPixel(JTable table, int px) {
		TableColumnModel tcm = table.getColumnModel();
		final int visCol = tcm.getColumnIndexAtX(px);
		if (visCol == -1)
			return -1;

		return visCol;
	}

	/**
	 * A missing tuple shows "-"; otherwise the combined fraction is scaled to a percentage before
	 * formatting.
	 */
	public String getStringValueAt(DetectedSampleVariantTuple dsvt) {
		if (dsvt == null) {
			return "-";
		}
		float frac = dsvt.getCombinedFraction();
		frac = frac * 100;
		return SampleVariantsCellRenderer.dfmtPercent.format(frac);
	}

	public int getRowHeaderColumnCount() {
		return rowHeaderColumns;
	}

	/**
	 * Valid for indexes 0 to 2; others throw.
	 */
	public String getRowHeaderColumnName(int visCol) {
		return rowHeaderColumnNames[visCol];
	}

	/**
	 * Column 0 gives the reference sequence, 1 the variant itself and 2 the row-max tuple; any
	 * other column, or a row past the end, gives null.
	 */
	public Object getRowHeaderValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= variantSorter.getRowCount()) {
			return null;
		}
		
		Variant v = variantSorter.getVariant(rowIndex);
		
		switch (columnIndex) {
		case 0:
			return v.getReferenceSeq();
		case 1:
			return v;
		case 2:
			VariantSortData vds = variantSorter.getVSD(rowIndex);
			return vds.getVariantMetaData().getRowMaxDsvt();
		}
		
		return null;
	}

	/*
	 * Counts the total number of samples with data for a row
	 */
	public int getTotalSamples(final int rawRow) {
		// rawRow indexes the cache, so it is a row relative to the loaded window, not a sorted
		// row.
		int tot = 0;
		for (int i = 0; i < _availableDataTable[rawRow].length; i++) {
			if (_availableDataTable[rawRow][i] != null)
				tot++;
		}
		return tot;
	}

	/*
	 * How many samples have data in a row that is not suppressed
	 */
	public int getUnsuppressedSamples(final int rawRow) {
		// Counts filled cache cells in unsuppressed raw columns only.
		int tot = 0;
		for (int i = 0; i < _availableDataTable[rawRow].length; i++) {
			if (isUnsuppressedColumn(i) && _availableDataTable[rawRow][i] != null)
				tot++;
		}
		return tot;
	}

	/**
	 * One row gives the variant's total and filtered sample counts; several rows give the counts
	 * of the first valid row's reference; none gives zeros.
	 */
	public int[] countSamplesForRows(List<Integer> refrows) {
		int[] answer = new int[2];
		answer[0] = 0;
		answer[1] = 0;

		if (refrows.size() == 0) {
			if (log.isDebugEnabled())
				log.debug("Called countSamplesForRows with refrows.size = 0");
			return answer;
		}

		log.debug("---csfr refrows size:" + refrows.size());
		// Any multi-row selection is treated as rows of one reference.
		if (refrows.size() > 1) {
			return countSamplesForRefRows(refrows);
		}
		int dRow = refrows.get(0);
		if (dRow < 0) {
			log.error(" error - countSFR ref-row:" + dRow);
		} else if (dRow >= variantSorter.getRowCount()) {
			log.error(" error countSFR ref-row:" + dRow);
		} else {
			VariantSortData vsd = variantSorter.getVSD(dRow);
			
			int sc = vsd.getVariantMetaData().getSampleCount();
			int fsc = vsd.getFilteredSampleCount(_dataFilter.getVariantStatusType());
			answer[0] = sc;
			answer[1] = fsc;
		}
		return answer;
	}

	/**
	 * Returns the counts for the first valid row's reference sequence; invalid rows are logged and
	 * skipped, and zeros come back when no row is valid.
	 */
	public int[] countSamplesForRefRows(List<Integer> refrows) {
		log.debug("---csfr refrows size:" + refrows.size());

		int[] answer = new int[2];
		answer[0] = 0;
		answer[1] = 0;

		int sCount = 0;
		int sifCount = 0;
		for (Integer row : refrows) {
			int dRow = row.intValue();
			if (dRow < 0) {
				log.error(" error - countSFR ref-row:" + row);
				continue;
			} else if (dRow >= variantSorter.getRowCount()) {
				log.error(" error countSFR ref-row:" + dRow);
				continue;
			} else {
				Variant v = variantSorter.getVariant(dRow);
				ReferenceSequence rs = v.getReferenceSeq();
				// A row without a reference gives zeros; otherwise the reference counts come from
				// the sorter for the current read type and filter.
				int sc = rs == null ? 0 : variantSorter.getRefSampleCount(rs, _dataFilter.getReadType());
				int fsc = rs == null ? 0 : variantSorter.getRefSampleInFilterCount(rs, _dataFilter);
				answer[0] = sc;
				answer[1] = fsc;
				return answer;
			}
		}
		answer[0] = sCount;
		answer[1] = sifCount;

		return answer;
	}

	/**
	 * Returns the sample's variant count and its filtered count under the status predicate; zeros
	 * before the model exists.
	 */
	public int[] countSamplesForCol(int rawCol) {
		int[] answer = new int[2];
		answer[0] = 0;
		answer[1] = 0;

		if (sampleSortMap == null) {
			return answer;
		}

		Sample sample = sampleList.get(rawCol);

		SampleSortData ssd = sampleSortMap.get(sample
				.getRecordId());
		SampleMetaData smd = ssd.getSampleMetaData();
		if (smd == null) {
			log.error("countSamplesForCol - null smd:" + rawCol);
			return answer;
		}

		int vcount = smd.getVariantCount();
		int fcount = smd.getFilteredVariantCount(_dataFilter.getVariantStatusType());
		answer[0] = vcount;
		answer[1] = fcount;
		return answer;
	}

	/**
	 * Total references and references with at least one passing row, as last computed by
	 * calcRefTotals.
	 */
	public int[] countRefs() {
		int[] answer = new int[2];
		answer[0] = refCount;
		answer[1] = refDataInFilterCount;
		return answer;
	}

	/**
	 * Every variant valid for computation, and the rows passing the filter.
	 */
	public int[] countVars() {
		int[] answer = new int[2];
		answer[0] = variantList.size();
		answer[1] = varDataInFilterCount;
		return answer;
	}

	/**
	 * A variant without a canonical variant reports true.
	 */
	public boolean wasComputed(Variant v) {
		DetectedVariantManager dvm = project.getDetectedVariantManager();
		VariantContentManager vcm = project.getVariantContentManager();

		CanonicalVariant cv = vcm.getCanonicalVariant(v);
		if ( cv != null ) {
			return dvm.wasComputed(cv);
		} else 
			return true; // we don't want to compute it... 
	}

	/**
	 * Given a selected row, this returns a list of all rows that reference the
	 * same ref-seq. Essentially with this result it is possible to select all
	 * rows for a ref-sample.
	 * 
	 * @param rawRow
	 * @return refRowList
	 */
	public List<Integer> getRowsForReference(int rawRow) {
		// Returns every row on the same reference as the given row, compared by object identity; a
		// row without a reference gives an empty list.
		List<Integer> answer = new ArrayList<Integer>();
		// which reference
		Variant v1 = variantSorter.getVariant(rawRow);
		if (v1 == null) {
			log.error(" no variant for row:" + rawRow);
			return answer;
		}
		ReferenceSequence rs = v1.getReferenceSeq();
		if (rs == null) {
			return answer; // empty answer
		}
		// all rows for the refseq
		for (int i = 0; i < variantSorter.getVariantCount(); i++) {
			// Loops up to getVariantCount, which is taken to match the row count.
			Variant v = variantSorter.getVariant(i);
			if (v.getReferenceSeq() == rs) {
				answer.add(i);
			}
		}

		return answer;
	}

	/**
	 * Counts the variants in variantList that share the row's reference, including those without a
	 * row.
	 */
	public int getReferenceVariantCount(int rawRow) {
		Variant v1 = variantSorter.getVariant(rawRow);
		ReferenceSequence rs = v1.getReferenceSeq();
		if (rs == null) {
			return 0;
		}

		int vcount = 0;
		for (Variant v : variantList) {
			if (v.getReferenceSeq() == rs) {
				vcount++;
			}
		}
		return vcount;
	}

	/*
	 * Column suffixes for the text export
	 */
	public final static String VARIANTS_TRACKER_COMBINED_PCT = RESOURCES.getString("VARIANTS_TRACKER_COMBINED_PCT"); 

	public final static String VARIANTS_TRACKER_FORWARD_PCT = RESOURCES.getString("VARIANTS_TRACKER_FORWARD_PCT"); 

	public final static String VARIANTS_TRACKER_REVERSE_PCT = RESOURCES.getString("VARIANTS_TRACKER_REVERSE_PCT"); 

	/** The text for the Combined Depth column */
	public final static String VARIANTS_TRACKER_COMBINED_DENOM = RESOURCES.getString("VARIANTS_TRACKER_COMBINED_DENOM"); 

	/**
	 * The text for the forward Depth column
	 */
	public final static String VARIANTS_TRACKER_FORWARD_DENOM = RESOURCES.getString("VARIANTS_TRACKER_FORWARD_DENOM"); 

	/** The text for the Reverse Denom Column */
	public final static String VARIANTS_TRACKER_REVERSE_DENOM = RESOURCES.getString("VARIANTS_TRACKER_REVERSE_DENOM"); 

	/**
	 * Suffixes appended to each column title; their order matches the values writeTSVtuple writes.
	 * For example, showWhich 1 with depths gives forward percent, forward depth, reverse percent,
	 * reverse depth.
	 */
	private static String[] getTSVColumnSuffixes( int showWhich, boolean showDenom ) {
		String [] colsuffix;
		
		switch( showWhich ) {
		case 0: // combined
			if ( showDenom ) 
				colsuffix = new String [] { VARIANTS_TRACKER_COMBINED_PCT, 
						VARIANTS_TRACKER_COMBINED_DENOM };
			else
				colsuffix = new String [] {VARIANTS_TRACKER_COMBINED_PCT};
			break;
		case 1: // forward and reverse
			if ( showDenom ) {
				colsuffix = new String [] { VARIANTS_TRACKER_FORWARD_PCT, 
						VARIANTS_TRACKER_FORWARD_DENOM,
						VARIANTS_TRACKER_REVERSE_PCT,
						VARIANTS_TRACKER_REVERSE_DENOM,
				};
			} else {
				colsuffix = new String [] {VARIANTS_TRACKER_FORWARD_PCT,
						VARIANTS_TRACKER_REVERSE_PCT
				};
			}
			break;
		case 2: // All
			if ( showDenom ) {
				colsuffix = new String [] {VARIANTS_TRACKER_COMBINED_PCT, 
						VARIANTS_TRACKER_COMBINED_DENOM, 
						VARIANTS_TRACKER_FORWARD_PCT, 
						VARIANTS_TRACKER_FORWARD_DENOM,
						VARIANTS_TRACKER_REVERSE_PCT,
						VARIANTS_TRACKER_REVERSE_DENOM,
				};
			} else {
				colsuffix = new String [] {VARIANTS_TRACKER_COMBINED_PCT, 
						VARIANTS_TRACKER_FORWARD_PCT,
						VARIANTS_TRACKER_REVERSE_PCT
				};
			}
			break;
		// Any other showWhich uses the cell mouse labels of SampleVariantsTable.
		default:
			colsuffix = SampleVariantsTable.MOUSE_LABELS_CELL;
			break;
		}
		return colsuffix;
	}
	
	/**
	 * Header: the two name columns, Status, row max with its suffixes, then each shown sample
	 * column with its suffixes. Each row writes the names, the status, the row max and then the
	 * cells in the same order.
	 */
	public void writeTSV(PrintWriter output) throws IOException {
		final String tab = "\t"; 

		String colname;
		
		// Read once, so the header and each row use the same suffixes as writeTSVtuple.
		final String[] colsuffix = getTSVColumnSuffixes( 
				driver.getShowWhich(), driver.isShowDenom() );
		
		int entriesPerColumn = colsuffix.length;
		
		long t1 = System.currentTimeMillis();
		// In compact mode this counts only unsuppressed columns, and since those are ordered
		// first, the header lists exactly the shown samples.
		int colCount = getColumnCount();
		
		// row-header column names
		for ( int c = 0; c < 2; c++ ) {
			 // Only the reference and variant titles are written here; the row-max title gets its
			 // suffixes below.
			 output.print( getRowHeaderColumnName(c) + "\t" );
		}
		
		// approved status
		output.print("Status"+"\t");
		// Each value column has one title per suffix, formed as name, space and suffix.
		colname = getRowHeaderColumnName(2)+" "; 
		for ( int t = 0; t < entriesPerColumn; t++ ) {
			output.print( colname + colsuffix[t] +tab);
		}

		// Sample name columns
		for ( int c = 0; c < colCount; c++ ) {
			// Maps visible columns to samples so that the header matches the cells getRowAt
			// returns.
			int col = _perturbCol.get(c);
			colname = sampleList.get(col).getName()+" ";
			for ( int t = 0; t < entriesPerColumn; t++ ) {
				output.print( colname + colsuffix[t] +tab);
			}
		}
		
		output.println();

		// Exports every row, in the current sorted order, not just the rows loaded in the window.
		for ( int r = 0; r < getRowCount(); r++ ) {
			for ( int c = 0; c < 2; c++ ) {
				PrimaryProjectDataRecord rec = (PrimaryProjectDataRecord) getRowHeaderValueAt(r, c);
				output.print(((rec == null) ? "" : rec.getName())+"\t");
			}
			// The variant comes from the row header, so its status follows the row's variant.
			Variant v = (Variant) getRowHeaderValueAt(r,SampleVariantsLeftTableModel.varCol);
			Variant.VariantStatus vStatus = v.getGlobalStatus();
			
			// status - empty if there is none
			output.print( ((vStatus == null) ? "" : vStatus.getUserName()) +"\t" );
			
			// rowMax
			DetectedSampleVariantTuple tuple = (DetectedSampleVariantTuple) getRowHeaderValueAt(r,SampleVariantsLeftTableModel.maxCol);
			writeTSVtuple( output, tuple, "\t" );
			
			try {
				// A failure while writing one row's cells is logged and the row is still ended
				// with a line break.
				DetectedSampleVariantTuple [] tuples = getRowAt(r, colCount);
				for ( int c = 0; c < getColumnCount(); c++ ) {
					writeTSVtuple( output, tuples[c], "\t" );
				}
			} catch ( Exception ex ) {
				log.error("writeTSV", ex);
			}
			output.println();
		}

		long t2 = System.currentTimeMillis();
		log.info(" writeTSV rows:"+getRowCount()+" ms:"+(t2-t1));
	}

	/**
	 * Same layout as writeTSV, but with the format's delimiter, and with names containing the
	 * delimiter wrapped in double quotes.
	 */
	public void write(PrintWriter output, FileFormat format, List<String> header) throws IOException {
		// The delimiter is used in place of a tab throughout, including inside writeTSVtuple.
		final String tab =  format.getDelimiter(); 

		String colname;
		
		final String[] colsuffix = getTSVColumnSuffixes( 
				driver.getShowWhich(), driver.isShowDenom() );
		
		int entriesPerColumn = colsuffix.length;
		
		long t1 = System.currentTimeMillis();
		int colCount = getColumnCount();
		
		// row-header column names
		for ( int c = 0; c < 2; c++ ) {
			 output.print( getRowHeaderColumnName(c) + tab );
		}
		
		// approved status
		output.print("Status"+tab);
		colname = getRowHeaderColumnName(2)+" "; 
		for ( int t = 0; t < entriesPerColumn; t++ ) {
			output.print( colname + colsuffix[t] +tab);
		}

		// Sample name columns
		for ( int c = 0; c < colCount; c++ ) {
			int col = _perturbCol.get(c);
			colname = sampleList.get(col).getName()+" ";
			for ( int t = 0; t < entriesPerColumn; t++ ) {
				output.print( colname + colsuffix[t] +tab);
			}
		}
		
		output.println();
		
		for ( int r = 0; r < getRowCount(); r++ ) {
			for ( int c = 0; c < 2; c++ ) {
				PrimaryProjectDataRecord rec = (PrimaryProjectDataRecord) getRowHeaderValueAt(r, c);
				String r_v = (rec == null) ? "" : rec.getName();
				// Quoting only prevents the delimiter in a name from splitting the column.
				if ( r_v.contains(tab) ) {
					output.print('"'+r_v+'"'+tab);
				} else {
					output.print(r_v+tab);
				}
			}
			Variant v = (Variant) getRowHeaderValueAt(r,SampleVariantsLeftTableModel.varCol);
			Variant.VariantStatus vStatus = v.getGlobalStatus();
			
			// status - empty if there is none
			output.print( ((vStatus == null) ? "" : vStatus.getUserName()) +tab );
			
			// rowMax
			DetectedSampleVariantTuple tuple = (DetectedSampleVariantTuple) getRowHeaderValueAt(r,SampleVariantsLeftTableModel.maxCol);
			writeTSVtuple( output, tuple, tab );
			
			try {
				DetectedSampleVariantTuple [] tuples = getRowAt(r, colCount);
				for ( int c = 0; c < getColumnCount(); c++ ) {
					writeTSVtuple( output, tuples[c], tab );
				}
			} catch ( Exception ex ) {
				log.error("write-text ", ex);
			}
			output.println();
		}

		long t2 = System.currentTimeMillis();
		log.info(" write text rows:"+getRowCount()+" ms:"+(t2-t1));
	}
	
	/**
	 * By default a tuple outside the loaded window gives null.
	 */
	private DetectedSampleVariantTuple getTupleAt( int r, int c ) {
		boolean forceGet = false;
		return getTupleAt(r,c,forceGet);
	}
	
	/**
	 * 
	 * @param r - visual row
	 * @param c - visual col
	 * @param forceGet - if the data is not available on the quick
	 *                   table, try finding it.. else return null
	 * @return the tuple or null
	 */
	private DetectedSampleVariantTuple getTupleAt( int r, int c, boolean forceGet ) {
		// Rows in the loaded window come from the cache; others, only with forceGet, come from
		// dsvm by sample id.
		DetectedSampleVariantTuple tuple = null;
		int tableStart = availableRowStartIndex;
		int tableStop = tableStart + availableRowSize;
		// Reads the field directly, so a quick-only fill counts as not loaded.
		if ( allDataValid && (r >= tableStart) && ( r < tableStop )) {
			tuple = getDValueAt(r,c);
		} else {
			if ( !forceGet )
				return null;
			// The fallback indexes sampleList by c, so c is treated as a raw column here.
			List<DetectedSampleVariantTuple> dsvtList = getDsvtList(r);
			if ( dsvtList != null ) {
				log.info( r + ":" + dsvtList.size());
				Map<String,DetectedSampleVariantTuple> sMap = new HashMap<String,DetectedSampleVariantTuple>();
				for ( DetectedSampleVariantTuple dsvt: dsvtList ) {
					sMap.put(dsvt.getSample().getRecordId(), dsvt);
				}
				tuple = sMap.get(sampleList.get(c).getRecordId());
			}
		}
		return tuple;
	}
	
	/**
	 * Returns the cells of one visible row in visible column order, from the cache when the row is
	 * loaded, or else from dsvm; samples without data give nulls.
	 */
	private DetectedSampleVariantTuple [] getRowAt( int r, int cols ) {
		DetectedSampleVariantTuple [] tuples = new DetectedSampleVariantTuple[cols];
		int tableStart = availableRowStartIndex;
		int tableStop = tableStart + availableRowSize;
		// Cached cells come through getDValueAt, which maps visible columns to raw ones.
		if ( allDataValid && (r >= tableStart) && ( r < tableStop )) {
			for ( int i = 0; i < cols; i++ )
				tuples[i] = getDValueAt(r,i);
		} else {
			// Reads the row straight from dsvm, so export also covers rows never loaded into the
			// window.
			List<DetectedSampleVariantTuple> dsvtList = getDsvtList(r);
			if ( dsvtList != null ) {
				Map<String,DetectedSampleVariantTuple> sMap = new HashMap<String,DetectedSampleVariantTuple>();
				for ( DetectedSampleVariantTuple dsvt: dsvtList ) {
					sMap.put(dsvt.getSample().getRecordId(), dsvt);
				}

				int pcol;
				for ( int i = 0; i < cols; i++ ) {
					// Maps each visible column to its sample so both paths give the same order.
					pcol = _perturbCol.get(i);
					tuples[i] = sMap.get(sampleList.get(pcol).getRecordId());
				}
			}
		}
		return tuples;
	}
	
	/**
	 * showWhich 0 writes combined values, 1 forward and reverse, and any other value all three;
	 * depths follow each fraction when enabled, and a missing tuple writes 0 in every slot.
	 */
	private void writeTSVtuple( PrintWriter output, DetectedSampleVariantTuple tuple , String tab ) throws IOException {
		String zero = "0";
		String val = zero;

		// show which: 0 combined, 1 forward and reverse, otherwise all
		if ( driver.getShowWhich() != 1 ) {
			// Fractions go through tsvfmt, so -1 is written as 0.
			if ( tuple != null ) 
				val = tsvfmt(tuple.getCombinedFraction());
			output.print(val+tab);
			if ( driver.isShowDenom()) {
				val = zero;
				if (  tuple != null ) 
					val = "" + tuple.getCombinedDepth();
				output.print(val+tab);
			}
		}

		// The forward and reverse pair comes after the combined values.
		if ( driver.getShowWhich() != 0 ) {
			val = zero;
			if ( tuple != null ) {
				val = "" + tsvfmt(tuple.getForwardFraction());
			}
			output.print(val+tab);
			if ( driver.isShowDenom()) {
				val = zero;
				if (  tuple != null ) {
					val = "" + tuple.getForwardDepth();
				}
				output.print(val+tab);
			}

			val = zero;
			if ( tuple != null ) {
				val = "" + tsvfmt(tuple.getReverseFraction());
			}
			output.print(val+tab);
			if ( driver.isShowDenom()) {
				val = zero;
				if (  tuple != null ) {
					val = "" + tuple.getReverseDepth();
				}
				output.print(val+tab);
			}
		}
	}
	
	/**
	 * -1 is written as "0"; other fractions use the renderer's fraction format.
	 */
	private String tsvfmt( float fraction ) {
		String zero = "0";
		if ( fraction == -1 ) {
			return zero;
		} 
		return SampleVariantsCellRenderer.fmtFraction(fraction);
	}
	
	/*
	 * MultiUpdate markers
	 */
	public void startVariantMassUpdate() {
		// Each call must be matched by endVariantMassUpdate, which is where the deferred work
		// runs.
		massUpdateVariantCounter++;
	}

	/**
	 * Each call must be matched by endSampleMassUpdate.
	 */
	public final void startSampleMassUpdate() {
		massUpdateSampleCounter++;
	}

	/**
	 * Runs any deferred reset or sort once the last mass update ends.
	 */
	public final void endVariantMassUpdate() {
		endVariantMassUpdate(true);
	}
	
	public final void endSampleMassUpdate() {
		endSampleMassUpdate(true);
	}
	
	/**
	 * When both counters reach zero, a pending full reset wins over pending sort/filter work. The
	 * sort/filter branch leaves _massSortFilterRequests unchanged; only reset and resetModel zero
	 * it.
	 */
	public void endVariantMassUpdate(final boolean allowResets) {
		if (log.isDebugEnabled())
			log.debug("--- endVariantMassUpdate allowResets:"+allowResets);
		// A counter that goes below zero is logged and set back to 0, so an extra end call does
		// not block later updates.
		massUpdateVariantCounter--;
		if (massUpdateVariantCounter < 0) {
			log.error("massUpdateVariantCounter went negative... resetting to 0");
			massUpdateVariantCounter = 0;
		}

		// Nothing runs while the sample counter is still open.
		if (massUpdateVariantCounter == 0 && massUpdateSampleCounter == 0) {
			if (_massResetRequests > 0) {
				if (allowResets)
					swingResetAll();
			} else if (_massSortFilterRequests > 0) {
				// Recomputes meta-data and then reloads the window, because deferred renames and
				// status changes skipped both.
				if ( allowResets ) {
					updateMetaData();
					fillInDetectionTable(true, true);
					checkForExtraVars();
				}
			}
		}
	}
	
	/**
	 * Like endVariantMassUpdate, but the sort/filter branch only recomputes meta-data without
	 * reloading the table.
	 */
	public void endSampleMassUpdate(final boolean allowResets) {
		if (log.isDebugEnabled())
			log.debug(" -- endSampleMassUpdate allowRests:" + allowResets);
		massUpdateSampleCounter--;
		if (massUpdateSampleCounter < 0) {
			log.error("massUpdateSampleCounter went negative... resetting to 0");
			massUpdateSampleCounter = 0;
		}
		// Only runs once both counters have returned to zero.
		if (massUpdateVariantCounter == 0 && massUpdateSampleCounter == 0) {
			if (_massResetRequests > 0) {
				if (allowResets)
					swingResetAll();
			} else if (_massSortFilterRequests > 0) {
				// Without allowResets, the requests stay counted for a later updateIfNecessary.
				if (allowResets) {
					updateMetaData();
				}
			}
		}
	}

	/**
	 * Updated by every checkForExtraVars run.
	 */
	public int getNumExtraAutoDetectedDSVTQualifying() {
		return _numExtraAutoDetectedDSVTQualifying;
	}

	/**
	 * The driver is notified on every set, even when the value is unchanged.
	 */
	private void setNumExtraAutoDetectedDSVTQualifying(
			int numExtraAutoDetectedDSVTQualifying) {
		_numExtraAutoDetectedDSVTQualifying = numExtraAutoDetectedDSVTQualifying;
		driver.updateEligibleImportedVariants();
	}

	/**
	 * Carries out work counted while the tab was hidden or a mass update was open, preferring a
	 * full reset over sort/filter work.
	 */
	public void updateIfNecessary() {
		if (log.isDebugEnabled()) {
			log.debug("updateIfNecessary massRR:" + _massResetRequests);
			log.debug("updateIfNecessary massSFR:" + _massSortFilterRequests);
		}
		// swingResetAll and swingResetForSortAndFilters count the request again if the tab is
		// still not selected.
		if (_massResetRequests > 0) {
			swingResetAll();
		} else if (_massSortFilterRequests > 0) {
			swingResetForSortAndFilters();
		} else {
			if (log.isDebugEnabled())
				log.debug("Nothing to update in updateIfNecessary");
		}
	}
	
	/**
	 * Read by getValueAt to decide whether to serve the whole window.
	 */
	public boolean isAllDataValid() {
		return allDataValid;
	}

	/**
	 * Cleared at the start of each fill and set again after a full read.
	 */
	public void setAllDataValid(boolean allDataValid) {
		this.allDataValid = allDataValid;
	}

	/**
	 * Cleared while the window moves, so cells show WAITING_FOR_DATA.
	 */
	public boolean isQuickDataValid() {
		return quickDataValid;
	}

	/**
	 * Set after a quick read, and again after a full read.
	 */
	public void setQuickDataValid(boolean quickDataValid) {
		this.quickDataValid = quickDataValid;
	}

	/**
	 * Picks the file format from the plugin type and writes through the delimiter-aware export
	 * with no header lines.
	 */
	public void write(Writable.InjectableParameters ip) throws IOException {
		log.info("write-ip");
		FileFormat format = SaveDialog.getFileFormat(ip.getPluginType());
        this.write(ip.getPrintWriter(), format, null);
	}
}
