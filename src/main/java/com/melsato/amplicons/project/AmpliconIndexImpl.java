/*
 * Answers amplicon lookups by passing name queries to a name index built for Amplicon records, and
 * adds queries that also take the reference sequence into account. The reference-aware methods
 * call that name index first and then filter or group its results by each amplicon's reference.
 * Calling detach leaves the instance unusable, so no lookup should follow it.
 */
package com.melsato.amplicons.project;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public final class AmpliconIndexImpl implements AmpliconIndex {
  /** The basic name index implementation which 'AmpliconIndexImpl' is based on. */
  private final PrimaryPdrIndex<Amplicon> _nameIndex;

  /**
   * Returns false as soon as two amplicons in the collection carry the same reference according to
   * the set's equality. A null reference is stored like any other value, so two amplicons with no
   * reference count as duplicates.
   */
  private static boolean areRefsUnique(Collection<Amplicon> amplicons) {
    Set<ReferenceSequence> seen = new HashSet<ReferenceSequence>();
    for (Amplicon amplicon : amplicons) {
      ReferenceSequence ref = amplicon.getReferenceSeq();
      if (seen.contains(ref)) {
        return false;
      }
      seen.add(ref);
    }
    return true;
  }

  public AmpliconIndexImpl(AmpliconProject project) {
    // Delegate index to Name indexing
    _nameIndex = new PrimaryPdrIndexImpl<Amplicon>(project, Amplicon.class);
  }

  /**
   * Disconnect the Amplicon index from the project. This index instance
   * is no longer useful after it has been disconnected.
   */
  @Override
  public void detach() {
    _nameIndex.detach();
  }

  @Override
  public Collection<Amplicon> getAll(String name) {
    return _nameIndex.getAll(name);
  }
  
  @Override
  public Set<String> getNames() {
    return _nameIndex.getNames();
  }  

  @Override
  public boolean areNamesUniqueAndNonEmpty() {
    return _nameIndex.areNamesUniqueAndNonEmpty();
  }

  @Override
  public Collection<Amplicon> getAll(String name, ReferenceSequence reference) {
    Collection<Amplicon> all = new LinkedList<Amplicon>();
    for (Amplicon amplicon : _nameIndex.getAll(name)) {
      // Compares references by identity, so passing null returns only the same-named amplicons
      // that have no reference.
      if (amplicon.getReferenceSeq() == reference) {
        all.add(amplicon);
      }
    }
    return all;
  }

  @Override
  public boolean areNameRefsUniqueAndNonEmpty() {    
    Collection<String> names = _nameIndex.getNames();
    
    for (String name : names) {
      // A name made only of whitespace fails just as null does, before its amplicons are checked.
      if (name == null || name.trim().length() == 0) {
        return false;
      }      
      Collection<Amplicon> amplicons = _nameIndex.getAll(name);
      // With the name "A" on references R1 and R2 this passes; two "A" amplicons on R1 make the
      // whole check false.
      if (!areRefsUnique(amplicons)) {
        return false;
      }
    }
    return true;
  }
}
