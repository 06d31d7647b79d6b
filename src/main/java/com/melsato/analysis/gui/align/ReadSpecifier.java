/*
 * Pairs a read id with an optional ReadData, both changeable after construction. Two specifiers
 * are equal when their ids match by value, with null matching null, and both refer to the very
 * same ReadData object.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.ReadData;

/**
 * Read id paired with its read data.
 *
 * Object is mutable (both fields).
 */
public class ReadSpecifier {

    private String readId;
    private ReadData readData;

    /**
     * Leaves readData null, so this equals only other specifiers with the same id and no data.
     */
    public ReadSpecifier(String readId) {
        this(readId, null);
    }


    public ReadSpecifier(String readId, ReadData readData) {
        this.readId = readId;
        this.readData = readData;
    }


    public final String getReadId() {
        return this.readId;
    }

    public final void setReadId(String readId) {
        this.readId = readId;
    }

    public final ReadData getReadData() {
        return this.readData;
    }

    public final void setReadData(ReadData readData) {
        this.readData = readData;
    }

    public final String toString() {

        return this.readId == null ? "<null>" : this.readId;

    }

    public final boolean equals(Object other) {
        if (!(other instanceof ReadSpecifier)) {
            return false;
        }

        ReadSpecifier otherRS = (ReadSpecifier)other;

        // ReadData is compared by reference, not with equals; equal specifiers still share a hash
        // code because identical references hash alike.
        if (this.readData != otherRS.getReadData()) {
            return false;
        }

        if (this.readId == null) {
            return otherRS.getReadId() == null;
        }

        return this.readId.equals(otherRS.getReadId());
    }


    /**
     * Sum of the two hash codes, with 0 for a null part; changing either field while the object
     * sits in a hash-based collection changes this value.
     */
    public final int hashCode() {
        return (this.readId == null ? 0 : this.readId.hashCode())
                + (this.readData == null ? 0 : this.readData.hashCode());

    }

}  // End: public class ReadSpecifier
