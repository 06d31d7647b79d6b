package com.melsato.amplicons.project;

import com.melsato.amplicons.project.visitors.ProjectDataRecordVisitor;

/**
 * Represents an <code>ProjectDataRecord</code> subclass which supports a name
 * which may be changed
 * 
 */
public interface PrimaryProjectDataRecord {
  /**
   * This is the key used by name indexes, and it can change after a record is indexed.
   */
  String getName();

  void setName(final String string);

  String getNameBasis();

  boolean hasUniqueName();

  String getAnnotation();

  ProjectDataRecordType getType();

  void accept(ProjectDataRecordVisitor visitor);

  void updateValidity();
}
