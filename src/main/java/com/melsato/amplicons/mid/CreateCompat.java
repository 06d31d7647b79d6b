package com.melsato.amplicons.mid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Public interface to MID creator code. Main function provides a testing driver.
 */
public final class CreateCompat {
	private static String[] uidStrings = {"ACGAGTGCGT","ACGCTCGACA","AGACGCACTC","AGCACTGTAG",
	                                  	  "ATATCGCGAG","ATCAGACACG","CATAGTAGTG","CGAGAGATAC",
	                                  	  "CGTGTCTCTA","CTCGCGTGTC","TACTGAGCTA","TAGTATCAGC",
	                                  	  "TCTCTATGCG","TGATACGTCT"};

	private CreateCompat() {
		// Can't be instantiated
	}

    /**
     * Search for a compatible set of the provided size and compatability
     * requirements.
      * @param candidateSequences candidate sequences to test
      * @param setSize number of UIDs that we want
      * @param errsToCorrect how many errors corrections must be possible
      * @param errsToDetect   also require detection up to this many errors
      * @param searchType	the kind of search to use--see documentation for
     * MIDCreate.SearchType
     * @return the compatible set if one found, null otherwise
     */
	public static Set<Sequence> searchCompatibleSet(Set<Sequence> candidateSequences,
                                                    int setSize, int errsToCorrect,
                                                    int errsToDetect, MIDCreate.SearchType searchType) {
		// Correction capacity may not exceed detection capacity; the check runs before any work so
		// a bad pair fails fast.
		if (errsToCorrect > errsToDetect)
			throw new RuntimeException("The numbers of errors to correct ("+errsToCorrect+") must be <= "+
                                       "the number to detect ("+errsToDetect+")");
		// Make the search list from all unused sequences that aren't uidStrings
		List<Sequence> candidates = new ArrayList<>(candidateSequences);
		Set<Sequence> primed = new HashSet<Sequence>();
		for (String uid : uidStrings)
			primed.add(new Sequence(uid));
		// Only the ErrorCloud and EditDistance searches see the filtered list;
		// SafetyMapEditDistance below receives the unfiltered candidateSequences.
		candidates.removeAll(primed);
		switch (searchType) {
		case ErrorCloud:
			 // Each call gets a fresh empty map, so nothing carries over between searches.
			 return MIDCreate.searchCompatibleSetUsingErrorClouds(candidates,setSize,errsToCorrect, errsToDetect, new HashMap<Sequence,List<Set<Sequence>>>());
		case EditDistance:
			// The EditDistance search also receives the uidStrings set as primed, so those fixed
			// sequences can be taken into account while they are kept out of the candidate list.
			return MIDCreate.searchCompatibleSetUsingEditDistance(candidates, setSize, errsToCorrect, errsToDetect, primed);
		case SafetyMapEditDistance:
			return MIDCreate.searchCompatibleSetUsingSafetyMap(candidateSequences, setSize, errsToCorrect, errsToDetect);
		}
		// Reached only when searchType is null-free but matches no case; a null searchType throws
		// before this in the switch.
		return null;
	}

    /**
     * We'll use the main func as a test driver. Loop executing search on
     * progressively smaller candidate lists until no more sets are found
     * or no candidates remain.
     * @param args none currently allowed or used
      */

    public static void main(String[] args) {
    	final char fivePrimeAvoidBase = 'G';	// Weak 5' end of amplicon sequence
    	final String flowOrder = "TACG";	// Nucleotide flow order
    	final int uidBaseLength = 10;	// Length of UID sequence in bases
    	final int uidMaxCycles = 5;	// Maximum cycles (4mers) we're willing to expend on UID

    	// *** Set of parameters to vary
    	final int errorsToCorrect = 0;
    	final int errorsToDetect = 2;
     	final int desiredSetSize = 768;

		System.out.println("Computation Begun");
		Set<Sequence> sequenceSet =
				MIDCreate.generateCandidateSequences(uidBaseLength, uidMaxCycles,flowOrder,fivePrimeAvoidBase);
		System.out.println("Total candidate sequencess="+sequenceSet.size());
		do {
			Set<Sequence> compatibleSequences =
				searchCompatibleSet(sequenceSet, desiredSetSize, errorsToCorrect, errorsToDetect, MIDCreate.SearchType.EditDistance);
			if (compatibleSequences==null) { System.out.println("No solution"); return; }
			// Now lets validate what we found...
			boolean ok = MIDCreate.validateCollection(compatibleSequences,errorsToCorrect,errorsToDetect);
			// A set that fails validation stops the driver with a nonzero exit status rather than
			// being reported.
			if (!ok)
				System.exit(1);
			// Found a valid set. Report it
			MIDCreate.reportSet(compatibleSequences,flowOrder);
			// Remove set found from search again
			sequenceSet.removeAll(compatibleSequences);
		} while (!sequenceSet.isEmpty());
    }

}
