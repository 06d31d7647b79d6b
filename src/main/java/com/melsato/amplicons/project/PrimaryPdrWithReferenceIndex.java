package com.melsato.amplicons.project;

import java.util.Collection;

/**
 * Indexes primary PDRs under their names and ReferenceSequences.
 * 
 */
public interface PrimaryPdrWithReferenceIndex<T> extends PrimaryPdrIndex<T> {
  /**
   * Returns all PDR's associated with the given name and ReferenceSequence
   * 
   * @param name
   * @param reference
   */
  Collection<T> getAll(String name, ReferenceSequence reference);

  /**
   * Returns whether every indexed (name, ReferenceSequence) pair is non-empty
   * and unique.
   */
  boolean areNameRefsUniqueAndNonEmpty();
}
