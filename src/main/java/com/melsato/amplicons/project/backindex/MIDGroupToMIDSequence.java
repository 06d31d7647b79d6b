/*
 * Looks up the MID sequences stored under a MID group by passing straight through to the inherited
 * getMany and getNumMany.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;

import java.util.Set;

public class MIDGroupToMIDSequence
		extends OneToMany<MIDGroup, MIDSequence> {
	
	public final Set<MIDSequence> getMIDSequences(MIDGroup ug) {
		return super.getMany(ug);
	}

	public final int getNumMIDSequences(MIDGroup ug){
		return super.getNumMany(ug);
	}
	
	public static void main(String[] args){
	

	}

}
