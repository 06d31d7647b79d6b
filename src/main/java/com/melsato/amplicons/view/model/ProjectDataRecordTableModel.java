/*
 * Keeps a Swing table of one project record class in step with an AmpliconProject's event hub. The
 * constructor copies the starting records and registers a BatchingModelListener, which appends
 * added records, removes deleted ones and fires cell or row updates when properties change.
 * Between batchingStarted and batchingStopped it buffers additions and inserts them as one block.
 * A timer-driven listener variant instead merges additions that arrive within 100 ms into one
 * insertion on the Swing event thread. Subclasses supply the value for each column, and negative
 * column indices return comparators, descriptions or the record itself.
 */
package com.melsato.amplicons.view.model;

import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.Predicate;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.visitors.DescriptionVisitor;
import com.melsato.amplicons.view.ProjectPresenter;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.ModelListener;
import com.melsato.observer.MoveEvent;
import com.melsato.observer.RemovalEvent;
import com.melsato.observer.ResetEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public abstract class ProjectDataRecordTableModel<T extends ProjectDataRecord>
		extends AbstractTableModel {

	private final CollectionUtils _collectionUtils;

	private final Timer _eventTimer;

	private final Class<? extends ProjectDataRecord> _recordClass;

	private final Comparator<? extends Object>[] _columnComparators;

	private final List<T> _records;

	private final DescriptionVisitor _descriptionVisitor;

	private final AmpliconProject _project;

	/**
	 * True only while a removal event is being applied, so code reacting to fireTableRowsDeleted
	 * can ask isRemoving whether the project caused the deletion.
	 */
	private boolean _removing;

	private final class TimerModelListener implements ModelListener<AmpliconProject> {

		private final List<AdditionEvent<AmpliconProject>> _events;

		private TimerModelListener() {
			super();
			_events = new LinkedList<AdditionEvent<AmpliconProject>>();
		}

		/**
		 * Each task remembers the queue size at the moment it was scheduled and flushes only if no
		 * event has arrived since. For example, three additions within 100 ms schedule tasks for
		 * sizes 1, 2 and 3. The first two find size 3 and do nothing, and the third drains all
		 * three into one addRecords call.
		 */
		private TimerTask getDispatchAddTask(final int numEvents) {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					synchronized (_events) {
						if (numEvents == _events.size()) {
							final Collection<T> addedObjects = new ArrayList<T>();
							while (!_events.isEmpty()) {
								AdditionEvent<AmpliconProject> e = _events
										.remove(0);
								T addedObject = (T) e.getAddedObject();
								addedObjects.add(addedObject);
							}
							// Table events must be fired on the Swing event thread, not the timer
							// thread.
							Runnable runner = new Runnable() {
								public void run() {
									ProjectDataRecordTableModel.this
											.addRecords(addedObjects);
								}
							};
							SwingUtilities.invokeLater(runner);
						}
					}
				}
			};
			return task;
		}

		public void receiveAddition(@SuppressWarnings("rawtypes") AdditionEvent event) {
			// The category is compared by identity, so events for a subclass category are not
			// matched.
			if (event.getListCategory() == _recordClass) {
				synchronized (_events) {
					_events.add(event);
					int numEvents = _events.size();
					TimerTask task = getDispatchAddTask(numEvents);
					_eventTimer.schedule(task, 100);
				}
			}
		}

		public void receiveChange(ChangeEvent event) {
			Object source = event.getSource();
			if (_recordClass.isInstance(source))
				fireRecordChanged((T) source, event.getProperty());
		}

		public void receiveMoving(MoveEvent event) {

		}

		public void receiveRemoval(RemovalEvent event) {
			if (event.getListCategory() == _recordClass) {
				_removing = true;
				removeRecord((T) event.getRemovedObject());
				_removing = false;
			}
		}

		public void receiveReset(ResetEvent event) {

		}

		public void batchingStarted() {
		}

		public void batchingStopped() {
		}
	}
	
	private final class BatchingModelListener implements ModelListener<AmpliconProject> {
		
		/**
		 * Additions received while batching, held back so they can be inserted as one contiguous
		 * block.
		 */
		private final List<T> batchedAdditions = new ArrayList<>();
		private boolean batching = false;
		
		public void batchingStarted() {
			batching = true;
		}
		
		public void batchingStopped() {
			// An empty buffer fires no event, because addRecords skips empty collections.
			addRecords(batchedAdditions);
			batchedAdditions.clear();
			batching = false;
		}

		public void receiveAddition(AdditionEvent<AmpliconProject> event) {
			if (event.getListCategory() == _recordClass) {
				if (batching)
					batchedAdditions.add((T) event.getAddedObject());
				else
					addRecord((T) event.getAddedObject());
			}
		}

		public void receiveChange(ChangeEvent<AmpliconProject> event) {
			Object source = event.getSource();
			if (_recordClass.isInstance(source))
				fireRecordChanged((T) source, event.getProperty());
		}

		public void receiveMoving(MoveEvent<AmpliconProject> event) {

		}

		public void receiveRemoval(RemovalEvent<AmpliconProject> event) {
			if (event.getListCategory() == _recordClass) {
				// A record that is added and then removed within the same batch is only dropped
				// from the buffer, so the table never sees it.
				if (batching && batchedAdditions.remove(event.getRemovedObject()))
					return;
				_removing = true;
				removeRecord((T) event.getRemovedObject());
				_removing = false;
			}
		}

		public void receiveReset(ResetEvent<AmpliconProject> event) {

		}
	}

	public final AmpliconProject getProject() {
		return _project;
	}

	protected ProjectDataRecordTableModel(
			Timer eventTimer,
			Class<? extends ProjectDataRecord> recordClass,
			Comparator<? extends Object>[] columnComparators,
			AmpliconProject project, Collection<T> records) {
		_collectionUtils = new CollectionUtilsImpl();
		_eventTimer = eventTimer;
		_recordClass = recordClass;
		_columnComparators = columnComparators;
		// The records are copied, so the model owns its row order.
		_records = new ArrayList<T>(records);
		project.getEventHub().addListener(new BatchingModelListener());
		_descriptionVisitor = new DescriptionVisitor();
		_project = project;
		_removing = false;
	}

	private void addRecord(T record) {
		// A new record always becomes the last row, so its index is the old size.
		int row = _records.size();
		_records.add(row, record);
		fireTableRowsInserted(row, row);
	}

	private void addRecords(Collection<T> records) {
		if (!records.isEmpty()) {
			int row = _records.size();
			_records.addAll(records);
			// With 5 existing rows and 3 added records, the fired range is rows 5 to 7.
			fireTableRowsInserted(row, row + records.size() - 1);
		}
	}

	private void removeRecord(T record) {
		assert _records.contains(record);
		// The row is read before removal, because removing shifts every later row up by one.
		int row = _records.indexOf(record);
		_records.remove(record);
		fireTableRowsDeleted(row, row);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void fireRecordChanged(T record, Enum property) {
		// Changes to records marked deleted, or to records not in this table, are ignored.
		if (!record.isMarkedDeleted()
				&& _records.contains(record)) {
			int row = _records.indexOf(record);
			int column = getRecordPropertyColumn(property);
			// When no column is mapped to the property, the whole row is refreshed.
			if (column >= 0)
				fireTableCellUpdated(row, column);
			else
				fireTableRowsUpdated(row, row);
		}
	}

	@SuppressWarnings("rawtypes")
	protected int getRecordPropertyColumn(Enum property) {
		return -1;
	}

	protected final boolean isProjectWriteLockable() {
		return _project.isWriteLockable();
	}

	protected final T getRowRecord(int row) {
		return _records.get(row);
	}

	protected final MIDGroup getMIDGroupByName(final String name) {
		Predicate<MIDGroup> nameMatches = new Predicate<MIDGroup>() {
			public boolean evaluate(MIDGroup group) {
				// Names are compared exactly, and the first group with a matching name is
				// returned.
				return group.getName().equals(name);
			}
		};
		return _collectionUtils.find(_project.getMIDGroups(), nameMatches);
	}

	/**
	 * Called for every non-negative column to get the cell value of the given record.
	 */
	protected abstract Object getValueAt(T record, int col);

	@Override
	public final int getRowCount() {
		return _records.size();
	}

	// Negative columns are special: -3 gives the column comparators,
	// -2 the record description and -1 the record itself.
	@Override
	public final Object getValueAt(int row, int col) {
		// This case is checked before the row lookup, so the row argument is never used here.
		if (col == ProjectPresenter.COLUMN_COMPARATORS)
			return _columnComparators;
		T record = getRowRecord(row);
		switch (col) {
		case ProjectPresenter.TIP_MESSAGE:
			// The visit stores its text in the shared visitor, and the text is read back right
			// away.
			_descriptionVisitor.visit(record);
			return _descriptionVisitor.getDescription();
		case ProjectPresenter.PROJECT_DATA_RECORD:
			return record;
		default:
			return getValueAt(record, col);
		}
	}

	public final boolean isRemoving() {
		return _removing;
	}

}
