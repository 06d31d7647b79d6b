/*
 * A check box that drives subclass hooks to select or deselect a whole set of items when the user
 * toggles it, and that reflects whether all of them are selected when update() is called.
 */
package com.melsato.amplicons.view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public abstract class AllCheckBox extends JCheckBox {
	private class MyActionListener implements ActionListener {
		
		@Override
		public void actionPerformed( final ActionEvent event ) {
			// Set only inside setSelectedQuietly, so a state change made by update() does not feed
			// back into selectAll or deselectAll.
			if (_ignoreEvents) return;
			if ( isSelected() ) selectAll();
			else deselectAll();
		}
	}

	/**
	 * Set while the selection is changed programmatically, so the listener ignores it
	 */
	private boolean _ignoreEvents;
	
	public AllCheckBox() {
		addActionListener( new MyActionListener() );
		_ignoreEvents = false;
	}
	
	private void setSelectedQuietly( final boolean selected ) {
		_ignoreEvents = true;
		setSelected(selected);
		_ignoreEvents = false;
	}
	
	protected abstract void selectAll();
	
	protected abstract void deselectAll();
	
	protected abstract boolean areAllSelected();
	
	public final void update() {
		if (areAllSelected()) setSelectedQuietly(true);
		else setSelectedQuietly(false);
	}
}
