/*
 * Wraps an upper-cased base string as a value whose equality, hash and ordering all come from that
 * string, so instances work as set members and sort alphabetically. The generators build every
 * string one single-base edit away (insertion, substitution or deletion) using the bases A, C, T
 * and G, and generateSingleMutations unions all three over a set of inputs, letting the set drop
 * duplicates.
 */
package com.melsato.amplicons.mid;

import java.util.HashSet;
import java.util.Set;

public class Sequence implements Comparable<Sequence> {
	private String sequence;
	private static final char[] POSSIBLE_BASES = { 'A' , 'C' , 'T' , 'G'  }; 
	
	public Sequence(String sequence) {
		// Upper-casing here makes "acg" and "ACG" equal, hash alike and compare alike.
		this.sequence = sequence.toUpperCase();
	}
	
	public final String getSequence() {
		return sequence;
	}
	
	public final int hashCode() {
		return sequence.hashCode();
	}
	
	public final boolean equals(Object obj) {
		return ((this == obj) || 
				((obj instanceof Sequence) && 
				  (sequence.equals(((Sequence)obj).sequence))));
	}
	
	public final int compareTo(Sequence obj) {
		return sequence.compareTo(obj.sequence);
	}
	
	public final String toString() {
		return sequence;
	}
	
	public final Set<Sequence> generateSingleInsertions() {
		Set<Sequence> insertions = new HashSet<Sequence>();
		// Positions run from 0 to the length inclusive so a base can also go after the last one; a
		// 2-base string gives 3 positions times 4 bases, or 12 strings, before duplicates collapse
		// (inserting A just before or just after an existing A gives the same string).
		for (int insertIdx = 0, seqLen = sequence.length(); insertIdx <= seqLen; ++insertIdx) {
			String prefixString = sequence.substring(0, insertIdx);
			String suffixString = sequence.substring(insertIdx, seqLen);
			for (char insertBase : POSSIBLE_BASES) {
				insertions.add(new Sequence(prefixString + insertBase + suffixString));
			}
		}
		return insertions;
	}
	
	public final Set<Sequence> generateSingleSubstitutions() {
		Set<Sequence> substitutions = new HashSet<Sequence>();
		for (int substBaseIdx = 0, seqLen = sequence.length(); substBaseIdx < seqLen; ++substBaseIdx) {
			String prefixString = sequence.substring(0, substBaseIdx);
			String suffixString = sequence.substring(substBaseIdx + 1, seqLen);
			char originalBase = sequence.charAt(substBaseIdx);
			for (char substBase : POSSIBLE_BASES) {
				// Skipping the original base keeps the unchanged sequence out, so each A, C, T or
				// G position yields 3 results.
				if (substBase != originalBase) {
					 substitutions.add(new Sequence(prefixString + substBase + suffixString));
				}
			}
		}
		return substitutions;
	}
	
	public final Set<Sequence> generateSingleDeletions() {
		Set<Sequence> deletions = new HashSet<Sequence>();
		for (int deleteBaseIdx = 0, seqLen = sequence.length(); deleteBaseIdx < seqLen; ++deleteBaseIdx) {
			String prefixString = sequence.substring(0, deleteBaseIdx);
			String suffixString = sequence.substring(deleteBaseIdx + 1, seqLen);
			// Deleting either base of a run such as "AA" gives the same string, so the set keeps
			// one copy.
			deletions.add(new Sequence(prefixString + suffixString));
		}
		return deletions;
	}
	
	public static Set<Sequence> generateSingleMutations(Set<Sequence> inputSeqs) {
		Set<Sequence> mutatedSequences = new HashSet<Sequence>();
		for (Sequence inputSeq : inputSeqs) {
			mutatedSequences.addAll(inputSeq.generateSingleDeletions());
			mutatedSequences.addAll(inputSeq.generateSingleInsertions());
			mutatedSequences.addAll(inputSeq.generateSingleSubstitutions());
		}		
		return mutatedSequences;
	}
}
