/*
 * Index type for MID sequences: PrimaryPdrWithMIDGroupIndex fixed to MIDSequence, adding nothing;
 * MIDSequenceIndexImpl looks sequences up by name or by name plus MID group.
 */
package com.melsato.amplicons.project;

public interface MIDSequenceIndex extends PrimaryPdrWithMIDGroupIndex<MIDSequence> { }
