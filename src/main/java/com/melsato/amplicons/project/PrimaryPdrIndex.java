package com.melsato.amplicons.project;

import java.util.Collection;
import java.util.Set;

/**
 * Indexes primary PDRs under their names.
 * 
 */
public interface PrimaryPdrIndex<T> {

  /**
   * After this call the index stops following project events, and its query methods must not be
   * called.
   */
  void detach();

  /**
   * Returns all PDR's associated with the given name
   * 
   * @param name
   */
  Collection<T> getAll(String name);

  /**
   * The names currently indexed, including any null or blank ones.
   */
  Set<String> getNames();

  /**
   * Returns whether every indexed name is non-empty and used by at most one
   * PDR.
   */
  boolean areNamesUniqueAndNonEmpty();
}
