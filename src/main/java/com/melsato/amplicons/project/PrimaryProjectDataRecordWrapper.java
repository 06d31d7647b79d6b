package com.melsato.amplicons.project;

/**
 * Wraps a {@link PrimaryProjectDataRecord} and exposes the name with which
 * it can be identified within the project.
 * 
 */
public interface PrimaryProjectDataRecordWrapper<T extends PrimaryProjectDataRecord> {
  /**
   * The wrapped record.
   */
  T getDelegate();

  String getName();

  Class<T> getWrappedClass();
}
