package com.melsato.amplicons.project;

import java.util.Collection;

/**
 * Indexes primary PDRs under their names and MIDGroups.
 * 
 */
public interface PrimaryPdrWithMIDGroupIndex<T> extends PrimaryPdrIndex<T> {
  /**
   * Returns all PDR's associated with the given name and MIDGroup
   * 
   * @param name
   * @param midGroup
   */
  Collection<T> getAll(String name, MIDGroup midGroup);

  /**
   * Returns whether every indexed (name, MIDGroup) pair is non-empty and unique.
   */
  boolean areNameMIDGroupsUniqueAndNonEmpty();
}
