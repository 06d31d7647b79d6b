/*
 * Adds a name setter to the primary project data record wrapper contract.
 */
package com.melsato.amplicons.project;

public interface RenamablePrimaryProjectDataRecordWrapper<T extends PrimaryProjectDataRecord> extends PrimaryProjectDataRecordWrapper<T> {
    void setName(String name);
}
