/*
 * Adds one duty to a trackable table: resetting its maximum column width.
 */
package com.melsato.analysis;

public abstract class RowHeaderTrackableTable extends TrackableTable{

	abstract public void resetMaxColWidth();
}
