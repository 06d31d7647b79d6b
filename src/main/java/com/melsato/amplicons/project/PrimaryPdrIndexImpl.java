/*
 * Keeps a name-to-records multimap for one record type, built from the project's active records
 * and then kept current by a listener on the project's event hub. Additions and removals of
 * matching objects add or drop entries, and name-change events move a record from its old name to
 * its current one. detach unsubscribes the listener, and the query methods assert they are not
 * called afterwards, since the map would then stop following the project.
 */
package com.melsato.amplicons.project;

import com.melsato.MultiHashMap;
import com.melsato.MultiMap;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.ModelListener;
import com.melsato.observer.ModelListenerAdapter;
import com.melsato.observer.RemovalEvent;

import java.util.Collection;
import java.util.Set;

/**
 * Automatically refreshes its contents as add/change/remove events occur.
 * 
 */
public final class PrimaryPdrIndexImpl<T extends ProjectDataRecord & PrimaryProjectDataRecord>
    implements
      PrimaryPdrIndex<T> {

  private final AmpliconProject _project;

  private final Class<T> _type;

  private final MultiMap<String, T> _map;

  private final ModelListener<AmpliconProject> _listener;

  private boolean _detached;

  public PrimaryPdrIndexImpl(AmpliconProject project, Class<T> type) {
    super();

    _project = project;
    _type = type;
    _map = new MultiHashMap<String, T>();
    _detached = false;
    _listener = new MyModelListener();

    // The listener is registered before the initial sync; sync clears the map first and add skips
    // records already stored, so a record both reported by an event and found by sync is kept
    // once.
    project.getEventHub().addListener(_listener);

    // Build the map
    sync();
  }

  private void assertAttached() {
    // Checked only when assertions are enabled; otherwise queries after detach still return the
    // map as it last stood.
    assert !_detached : "This index must not be used after it has been detached";
  }

  private void add(T record) {
    final String name = record.getName();
    if (!_map.containsItem(name, record)) {
      _map.put(name, record);
    }
  }

  private void remove(T record) {
    final String name = record.getName();
    _map.removeItem(name, record);
  }

  private void sync() {
    _map.clear();
    for (final T record : _project.getActiveRecordsOfType(_type)) {
      add(record);
    }
  }

  @Override
  public void detach() {
    // Unsubscribe only once
    if (!_detached) {
      _project.getEventHub().removeListener(_listener);
      _detached = true;
    }
  }

  @Override
  public Collection<T> getAll(String name) {
    assertAttached();
    return _map.get(name);
  }

  @Override
  public Set<String> getNames() {
    assertAttached();
    return _map.keySet();
  }

  @Override
  public boolean areNamesUniqueAndNonEmpty() {
    assertAttached();

    final Collection<String> names = _map.keySet();
    for (String name : names) {
      // Example: a key of "  " fails as empty after trimming, and a key holding two records fails
      // as not unique; an empty map returns true.
      if (name == null || name.trim().length() == 0) {
        return false;
      } else if (_map.get(name).size() > 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * A "ModelListener" implementation which keeps the index in sync as
   * add/change/remove events occur.
   * 
   */
  private final class MyModelListener
      extends
        ModelListenerAdapter<AmpliconProject> {
    private boolean isOfInterest(Object object) {
      // Matches the type itself and any subclass of it.
      return _type.isAssignableFrom(object.getClass());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void receiveAddition(AdditionEvent<AmpliconProject> e) {
      final Object object = e.getAddedObject();
      if (isOfInterest(object)) {
        final T record = (T) object;
        add(record);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void receiveRemoval(RemovalEvent<AmpliconProject> e) {
      final Object object = e.getRemovedObject();
      if (isOfInterest(object)) {
        final T record = (T) object;
        remove(record);
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void receiveChange(ChangeEvent<AmpliconProject> e) {
      final Object object = e.getSource();
      if (isOfInterest(object) &&
          e.getProperty() == ProjectProperty.ProjectDataRecordName) {
        final T record = (T) object;
        final String oldName = (String) e.getOldValue();
        // Records not stored under the old name are left alone; the re-add reads the record's
        // current name, so the record ends up under the new key.
        if (_map.containsItem(oldName, record)) {
          // Remove from old storage location
          _map.removeItem(oldName, record);
          // Re-add to putative new storage location
          add(record);
        }
      }
    }
  }
}
