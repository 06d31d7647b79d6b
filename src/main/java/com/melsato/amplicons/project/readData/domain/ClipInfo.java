/*
 * Immutable pair of left and right clip positions. Read treats a right value of 0 as no right
 * clip, and raises a left value below 1 to 1.
 */
package com.melsato.amplicons.project.readData.domain;

public class ClipInfo {

    private short left;
    private short right;

    public ClipInfo(short left, short right) {
        this.left = left;
        this.right = right;
    }

    /**
     * @return the left
     */
    public final short getLeft() {
        return left;
    }

    /**
     * @return the right
     */
    public final short getRight() {
        return right;
    }
}
