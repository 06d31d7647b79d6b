/*
 * Abstract JTable that is also MouseTrackable; subclasses supply a trackable header for a given
 * tracker, accept a tracker and a sample-variant table model, and define finalize.
 */
package com.melsato.analysis;

import com.melsato.analysis.gui.util.MouseTrackable;
import com.melsato.analysis.gui.util.MouseTracker;

import javax.swing.JTable;

public abstract class TrackableTable extends JTable implements MouseTrackable{
	abstract public MouseTrackable getMouseHeader(MouseTracker histogram);


	public abstract  void setTracker(MouseTracker tracker);


	public abstract  void finalize();


	public abstract void setTableModel(AbstractSampleVariantTableModel atm);
}
