/*
 * Registers index listeners and relays added and removed events to them; each fire method matches
 * one listener callback.
 */
package com.melsato.amplicons.project.backindex;

import java.util.Collection;

public interface IndexListenerManager<F, T>{

	public void addListener(IndexListener<F, T> listener);
	
	public void fireAdded(F from, Collection<T> to);
	
	public void fireAdded(F from, T to);
	
	public void fireRemoved(F from);
	
	public void fireRemoved(F from, T to);
	
	public int getNumListeners();
	
	public void removeListener(IndexListener<F, T> listener);
}
