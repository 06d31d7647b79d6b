/*
 * Wraps a value of type T together with a settable MIDGroup.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.project.MIDGroup;

public interface HasMIDGroup<T> {
	public MIDGroup getMIDGroup();
	public void setMIDGroup(MIDGroup midGroup);
	public T getWrapped();
}
