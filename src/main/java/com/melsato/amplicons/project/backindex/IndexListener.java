/*
 * Receives index changes: one or several values linked to a key, one link removed, or a whole key
 * removed.
 */
package com.melsato.amplicons.project.backindex;

import java.util.Collection;

public interface IndexListener<F, T> {
	
	public void added(F from, T to);
	
	public void added(F from, Collection<T> to);
	
	public void removed(F from, T to);
	
	public void removed(F from);
}
