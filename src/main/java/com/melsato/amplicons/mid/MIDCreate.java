package com.melsato.amplicons.mid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MIDCreate {
	/**
	 * Largest partial solution size printed so far; shared by all searches and never reset, so a
	 * later search only reports sets bigger than any earlier one.
	 */
	static int maxReportSize = 0;
	
	public enum SearchType {
		ErrorCloud ,
		EditDistance ,
		SafetyMapEditDistance 
	}
	
	/**
	 * Searches for a subset of candidate sequences of the desired size
	 * that are compatible with respect to correcting a given number of base
	 * mutations and detecting a number of base mutations.
	 * 
	 * Compatibility in this case is defined in terms of edit distance (number
	 * of deletion, insertion and substitution mutations required to transform
	 * one sequence into another). A set of sequences are deemed mutually compatible
	 * if they have a guaranteed margin of errors to detect between each other.  That
	 * is, given sequences a, b, c, d and e, a single bit of noise added to a
	 * is guaranteed not to cause a to be mistaken for e, etc. 
	 *  
	 * @param candidateSequenceSet sequences to choose from
	 * @param setSize desired number of sequences in the result
	 * @param errsToCorrect number of errors that must be correctable
	 * @param errsToDetect number of errors that must be detectable
	 * @param searchType search strategy to use
	 * @return a compatible set of sequences, or null if none was found
	 */
	public static Set<Sequence> searchCompatibleSet(
			Set<Sequence> candidateSequenceSet,
			int setSize, 
			int errsToCorrect, 
			int errsToDetect,
			SearchType searchType) {
		if (errsToCorrect > errsToDetect) {
			throw new RuntimeException("The numbers of errors to correct (" + 
					errsToCorrect + ") must be <= the number to detect (" + 
					errsToDetect + ")");
		}
		List<Sequence> candidateSequences = new ArrayList<Sequence>(candidateSequenceSet);
		switch (searchType) {
			case ErrorCloud :
				Map<Sequence, List<Set<Sequence>>> currentErrorCloudMap = 
						new HashMap<Sequence, List<Set<Sequence>>>();
				return searchCompatibleSetUsingErrorClouds(candidateSequences, 
						setSize, 
						errsToCorrect, 
						errsToDetect, 
						currentErrorCloudMap);
			case EditDistance :
				Set<Sequence> currentSequences = new HashSet<Sequence>();
				return searchCompatibleSetUsingEditDistance(candidateSequences, 
						setSize, 
						errsToCorrect, 
						errsToDetect, 
						currentSequences);
			case SafetyMapEditDistance :
				return searchCompatibleSetUsingSafetyMap(candidateSequenceSet, 
						setSize,
						errsToCorrect, 
						errsToDetect);
			default :
				return null;
		}
	}
	
	public static String searchStateString(Set<Sequence> currentState) {
		Sequence[] currentStateArray = currentState.toArray(new Sequence[0]);
		Arrays.sort(currentStateArray);
		StringBuffer sb = new StringBuffer();
		for (Sequence state : currentStateArray) {
			sb.append(state.getSequence());
			sb.append(';');
		}
		return sb.toString();
	}
	
	public static Set<Sequence> searchCompatibleSetUsingSafetyMap(Set<Sequence> candidateSequenceSet,
			int setSize, 
			int errsToCorrect, 
			int errsToDetect) {
		Map<Sequence, Set<Sequence>> safetyMap = new HashMap<Sequence, Set<Sequence>>();
		// Only the first 3000 candidates in set iteration order are considered, because building
		// the map costs one edit distance per pair.
		final int maxSubsetSize = 3000;
		Sequence[] fullSequenceList = candidateSequenceSet.toArray(new Sequence[0]);
		int numSequencesToUse = Math.min(maxSubsetSize, candidateSequenceSet.size());
		// Each sequence's safety set starts with itself, so its size is one more than the number
		// of compatible partners.
		for (int i = 0; i < numSequencesToUse; ++i) {
			Set<Sequence> iSafety = new HashSet<Sequence>();
			iSafety.add(fullSequenceList[i]);
			safetyMap.put(fullSequenceList[i], iSafety);
		}
		// Codewords at edit distance at least correct + detect + 1 keep every word within
		// errsToDetect of one codeword outside the errsToCorrect radius of any other. With 0 and
		// 1, the minimum pairwise distance is 2.
		int safeDistance = errsToCorrect + errsToDetect + 1;
		for (int i = 0; i < numSequencesToUse; ++i) {
			Set<Sequence> iSafety = safetyMap.get(fullSequenceList[i]);
			for (int j = i + 1; j < numSequencesToUse; ++j) {
				Set<Sequence> jSafety = safetyMap.get(fullSequenceList[j]);
				if (MinEdit.minEditDistance(fullSequenceList[i], fullSequenceList[j]) >= safeDistance) {
					iSafety.add(fullSequenceList[j]);
					jSafety.add(fullSequenceList[i]);
				}
			}
		}
		Set<String> searchStateHistory = new HashSet<String>();
		return searchCompatibleSetUsingSafetyMap(safetyMap.keySet(), 
				setSize, 
				errsToCorrect, 
				errsToDetect, 
				safetyMap,
				new HashSet<Sequence>(),
				searchStateHistory);
	}
	
	
	/**
	 * Greedy, bounded search: candidates are tried in order of how many remaining candidates they
	 * stay compatible with, and only the best two are explored at each depth.
	 */
	public static Set<Sequence> searchCompatibleSetUsingSafetyMap(Set<Sequence> candidateSequences,
			int setSize, 
			int errsToCorrect, 
			int errsToDetect,
			Map<Sequence, Set<Sequence>> safetyMap, 
			Set<Sequence> selectedSequences,
			Set<String> searchStateHistory) {
		// The key is the sorted selection, so reaching the same subset in a different order is
		// pruned.
		String searchStateString = searchStateString(selectedSequences);
		if (searchStateHistory.contains(searchStateString)) return null;
		searchStateHistory.add(searchStateString);
		
		if (selectedSequences.size() > maxReportSize) {
			maxReportSize = selectedSequences.size();
			reportSet(selectedSequences);
		}
		if (selectedSequences.size() >= setSize) {
			return selectedSequences;
		}
		// Not enough candidates are left to reach setSize even if all of them were taken.
		if (selectedSequences.size() + candidateSequences.size() < setSize) {
			return null;
		}
		Map<Sequence, Integer> remainingSafetyMapSize = new HashMap<Sequence, Integer>();
		Sequence[] candidates = candidateSequences.toArray(new Sequence[0]);
		for (Sequence sequence : candidates) {
			// The copy is needed; retainAll on the map's own set would permanently shrink it for
			// other branches.
			Set<Sequence> currentSafety = new HashSet<Sequence>(safetyMap.get(sequence));
			currentSafety.retainAll(candidateSequences);
			remainingSafetyMapSize.put(sequence, currentSafety.size());
		}
		// Sorts by descending remaining compatibility, with the string order as a tie-break so the
		// order is deterministic.
		class CandidateSorter implements Comparator<Sequence> {
			public int compare(Sequence seq1, Sequence seq2) {
				int seq1Val = remainingSafetyMapSize.get(seq1);
				int seq2Val = remainingSafetyMapSize.get(seq2);
				if (seq1Val > seq2Val) return -1;
				else if (seq1Val < seq2Val) return 1;
				else return seq1.compareTo(seq2);
			}
		}
		CandidateSorter candidateSorter = new CandidateSorter();
		Arrays.sort(candidates, candidateSorter);
		
		// Now that the reduced candidate sequences are sorted by their safety map size, let's
		// iterate through each in order, selecting it to be part of the solution, and running 
		// the search with it excluded from the candidate sequence set and included in the 
		// selected sequence set.  In doing so, we'll reduce the search space in each step 
		// (at least when we call ourselves recursively).
		int searchBreadth = 2;
		Set<Sequence> result = null;
		Set<Sequence> nextCandidateSequences = null;
		Set<Sequence> nextSelectedSeqs = null;
		int i = 0;
		while ((i < candidates.length) && (i < searchBreadth) && (result == null)) { 
			Sequence nextCandidate = candidates[i];
			int numNextCompatible = remainingSafetyMapSize.get(nextCandidate);
			// A count of 1 means the candidate is compatible only with itself. The list is sorted,
			// so no later candidate can do better and the loop stops, unless one more is all that is needed.
			if ((numNextCompatible == 1) && (selectedSequences.size() + 1 < setSize)) break;
			// Only candidates compatible with the chosen one stay, so every pair in the selection
			// remains at least safeDistance apart.
			nextCandidateSequences = new HashSet<Sequence>(candidateSequences);
			nextCandidateSequences.retainAll(safetyMap.get(nextCandidate));
			nextCandidateSequences.remove(nextCandidate);
			nextSelectedSeqs = new HashSet<Sequence>(selectedSequences);
			nextSelectedSeqs.add(nextCandidate);
			result = searchCompatibleSetUsingSafetyMap(nextCandidateSequences, 
					setSize, 
					errsToCorrect, 
					errsToDetect, 
					safetyMap,
					nextSelectedSeqs,
					searchStateHistory);
			i++;
		}
		return result;
	}
	
	/**
	 * Element k of the returned list holds the sequences first reachable with k single-base
	 * mutations, so the list has numMutations + 1 entries and element 0 is the input itself.
	 */
	public static List<Set<Sequence>> generateErrorClouds(Sequence inputSequence, int numMutations) {
		List<Set<Sequence>> mutationPlys = new ArrayList<Set<Sequence>>();

		Set<Sequence> initialPly = new HashSet<Sequence>();
		initialPly.add(inputSequence);
		mutationPlys.add(initialPly);
		
		// Each ply is derived only from the previous ply, and sequences already seen at a lower
		// level are dropped, so every sequence sits at its minimum mutation count.
		for (int ply = 1; ply <= numMutations; ++ply) {
			Set<Sequence> lastPlySequences = mutationPlys.get(ply - 1);
			Set<Sequence> nextPlyCandidates = Sequence.generateSingleMutations(lastPlySequences);
			
			// Remove sequences in the current mutation ply that are already
			// in the sets of previous mutation plys.
			Iterator<Sequence> candidateIter = nextPlyCandidates.iterator();
			while (candidateIter.hasNext()) {
				Sequence candidate = candidateIter.next();
				for (Set<Sequence> previousPly : mutationPlys) {
					if (previousPly.contains(candidate)) {
						candidateIter.remove();
						break;
					}
				}
			}
			
			mutationPlys.add(nextPlyCandidates);
		}
		
		return mutationPlys;
				
	}
	
	/**
	 * Fails when any sequence's detect-radius cloud intersects another sequence's correct-radius
	 * cloud. Pairs are checked in both directions, because the radii differ.
	 */
	public static boolean validateCollection(Set<Sequence> sequences,
			int errsToCorrect, 
			int errsToDetect) {
		Map<Sequence, Set<Sequence>> correctLevelMap = new HashMap<Sequence, Set<Sequence>>();
		Map<Sequence, Set<Sequence>> detectLevelMap = new HashMap<Sequence, Set<Sequence>>();
		for (Sequence sequence : sequences) {
			List<Set<Sequence>> errorClouds = generateErrorClouds(sequence, errsToDetect);
			Set<Sequence> errsToCorrectSequences = new HashSet<Sequence>();
			for (int errLevel = 0; errLevel <= errsToCorrect; ++errLevel) {
				errsToCorrectSequences.addAll(errorClouds.get(errLevel));
			}
			Set<Sequence> errsToDetectSequences = new HashSet<Sequence>(errsToCorrectSequences);
			for (int errLevel = errsToCorrect + 1; errLevel <= errsToDetect; ++errLevel) {
				errsToDetectSequences.addAll(errorClouds.get(errLevel));
			}	
			correctLevelMap.put(sequence, errsToCorrectSequences);
			detectLevelMap.put(sequence, errsToDetectSequences);
		}
		
		// Now we'll check whether there is any pair of Sequence objects where the errors to detect
		// set of one overlaps the errors to correct set of the other.
		Sequence[] seqList = sequences.toArray(new Sequence[0]);
		boolean foundOverlap = false;
		for (int i = 0; (!foundOverlap) && (i < seqList.length); ++i) {
			for (int j = 0; (!foundOverlap) && (j < seqList.length); ++j) {
				// Both orders of each pair are visited, since detect(i) ∩ correct(j) is not
				// symmetric.
				if (i != j) {
					Set<Sequence> overlapSet = new HashSet<Sequence>(detectLevelMap.get(seqList[i]));
					overlapSet.retainAll(correctLevelMap.get(seqList[j]));
					foundOverlap = !overlapSet.isEmpty();
					if (foundOverlap) {
						System.out.println("Validation failed, dist = " + " for " + seqList[i] + " vs " + seqList[j]);
					}
				}
			}
		}
		return !foundOverlap;
	}
	
	public static boolean validateCollectionUsingDistance(Set<Sequence> sequences,
			int errsToCorrect, 
			int errsToDetect) {
		Sequence[] seqList = sequences.toArray(new Sequence[0]);
		// Same threshold as the safety map: correct + detect + 1.
		int safeDistance = errsToCorrect + errsToDetect + 1;
		for (int i = 0; i < seqList.length; ++i) {
			for (int j = i + 1; j < seqList.length; ++j) {
				int ijDist = MinEdit.minEditDistance(seqList[i], seqList[j]);
				if (ijDist < safeDistance) {
					System.out.println("Validation failed, dist = " + ijDist + " for " + seqList[i] + " vs " + seqList[j]);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Depth-first search algorithm for creation of a collection in which the member sequences 
	 * have a mininum guaranteed edit distance between them.
	 * 
	 * @param candidateSequences sequences still available for selection
	 * @param setSize desired number of sequences in the result
	 * @param errsToCorrect number of errors that must be correctable
	 * @param errsToDetect number of errors that must be detectable
	 * @param currentSequences the current partial solution
	 * @return a compatible set of sequences, or null if none was found
	 */
	public static Set<Sequence> searchCompatibleSetUsingEditDistance(List<Sequence> candidateSequences,
			int setSize, 
			int errsToCorrect, 
			int errsToDetect,
			Set<Sequence> currentSequences) {
		// First, has the desired size of compatible set been reached?
		if (currentSequences.size() > maxReportSize) {
			maxReportSize = currentSequences.size();
			reportSet(currentSequences);
		}
		// currentSequences is mutated in place. The returned set is that shared object, not a
		// copy.
		if (currentSequences.size() >= setSize) {
			return currentSequences;
		}
		
		int safeDistance = errsToCorrect + errsToDetect + 1;
		
		// Next sequence to try
		for (int nextIdx = 0; nextIdx < candidateSequences.size(); ++nextIdx) {
			Sequence nextSequence = candidateSequences.get(nextIdx);
			
			boolean overlappingClouds = false;
			
			// Reject the next candidate if its edit distance to any sequence in the
			// current partial solution is below the safe distance.
			for (Sequence currentSequence : currentSequences) {
				 // Any pair closer than safeDistance rules the candidate out.
				 if (MinEdit.minEditDistance(currentSequence, nextSequence) < safeDistance) {
					overlappingClouds = true;
					break;
				 }
			}
			
			// Now "recursively" place this next candidate sequence into a working set of partial
			// solution sequences and run a DFS using the candidate sequences that are farther
			// down the list.
			if (!overlappingClouds) {
				// Only later candidates are offered, so each subset is tried once, in list order.
				// subList is a view, so candidateSequences must not be modified during the search.
				List<Sequence> remainingCandidates = candidateSequences.subList(nextIdx + 1, candidateSequences.size());
				currentSequences.add(nextSequence);
				Set<Sequence> solution = searchCompatibleSetUsingEditDistance(remainingCandidates,
						setSize, 
						errsToCorrect, 
						errsToDetect, 
						currentSequences);
				if (solution != null) return solution;
				// Backtrack: the shared working set must be restored before the next candidate is
				// tried.
				currentSequences.remove(nextSequence);
			}
		}
		return null;		
	}

	public static Set<Sequence> searchCompatibleSetUsingErrorClouds(List<Sequence> candidateSequences,
			int setSize, 
			int errsToCorrect, 
			int errsToDetect,
			Map<Sequence, List<Set<Sequence>>> currentErrorClouds) {
		
		// First, has the desired size of compatible set been reached?
		if (currentErrorClouds.size() > maxReportSize) {
			maxReportSize = currentErrorClouds.size();
			reportSet(currentErrorClouds.keySet());
		}
		if (currentErrorClouds.size() >= setSize) {
			// This returns a live view of the working map's keys.
			return currentErrorClouds.keySet();
		}
		
		// Next sequence to try
		for (int nextIdx = 0; nextIdx < candidateSequences.size(); ++nextIdx) {
			Sequence nextSequence = candidateSequences.get(nextIdx);
			// The clouds are built up to errsToDetect for every candidate, which can be costly for
			// longer sequences.
			List<Set<Sequence>> nextErrorCloud = generateErrorClouds(nextSequence, errsToDetect);
						
			boolean overlappingClouds = false;
			
			// First, check whether the next candidate's error clouds (up to errsToDetect)
			// overlap the error clouds (up to errsToCorrect) of a sequence in the current
			// partial solution.
			for (List<Set<Sequence>> currentClouds : currentErrorClouds.values()) {
				for (int currentErrorLevel = 0; (!overlappingClouds) && (currentErrorLevel <= errsToCorrect); ++currentErrorLevel) {
					for (int nextErrorLevel = 0; (!overlappingClouds) && (nextErrorLevel <= errsToDetect); ++nextErrorLevel) {
						Set<Sequence> currentLevelErrorCloud = currentClouds.get(currentErrorLevel);
						for (Sequence nextErrorSequence : nextErrorCloud.get(nextErrorLevel)) {
							if (currentLevelErrorCloud.contains(nextErrorSequence)) {
								overlappingClouds = true;
								break;
							}
						}
					}
				}
			}
			// Now, check cases in which the next sequence detects a current (in-solution)
			// sequence at some error level > errsToCorrect.
			if (!overlappingClouds) {
				for (List<Set<Sequence>> currentClouds : currentErrorClouds.values()) {
					// This is the reverse check: the new sequence's correct-radius clouds are
					// tested against the detect-only levels of existing members.
					for (int currentErrorLevel = errsToCorrect + 1; (!overlappingClouds) && (currentErrorLevel <= errsToDetect); ++currentErrorLevel) {
						for (int nextErrorLevel = 0; (!overlappingClouds) && (nextErrorLevel <= errsToCorrect); ++nextErrorLevel) {
							Set<Sequence> currentLevelErrorCloud = currentClouds.get(currentErrorLevel);
							for (Sequence nextErrorSequence : nextErrorCloud.get(nextErrorLevel)) {
								if (currentLevelErrorCloud.contains(nextErrorSequence)) {
									overlappingClouds = true;
									break;
								}
							}
						}
					}
				}
			}
			
			// Now "recursively" place this next candidate sequence into a working set of partial
			// solution sequences and run a DFS using the candidate sequences that are farther
			// down the list.
			if (!overlappingClouds) {
				List<Sequence> remainingCandidates = candidateSequences.subList(nextIdx + 1, candidateSequences.size());
				currentErrorClouds.put(nextSequence, nextErrorCloud);
				Set<Sequence> solution = searchCompatibleSetUsingErrorClouds(remainingCandidates,
						setSize, 
						errsToCorrect, 
						errsToDetect, 
						currentErrorClouds);
				if (solution != null) return solution;
				// Backtrack the working map so later siblings see the original partial solution.
				currentErrorClouds.remove(nextSequence);
			}
		}
		return null;
	}
	
	/**
	 * Produces 0/1 flow strings with exactly numBases ones. Each base must land on a flow strictly
	 * after the previous one, no more than 3 flows later (4 choices at the start), and before
	 * maxFlow. The first base may not land on avoidStartFlow.
	 */
	public static Set<String> generateCandidateFlowPatterns(int numBases, int startFlow, int maxFlow, int avoidStartFlow) {
		Set<String> candidates = new HashSet<String>();
		if (numBases > 0) {
			if (startFlow == maxFlow) {
				return candidates;
			}
			String zeroPrefix = "";
			// At the first flow all four positions are allowed; afterwards a skip of 3 would
			// revisit the same base letter, so only 0 to 2 empty flows are allowed.
			for (int flowSkip = 0; flowSkip < ((startFlow == 0) ? 4 : 3); ++flowSkip) {
				int nextPositiveFlow = startFlow + flowSkip;
				if ((nextPositiveFlow < maxFlow) && ((startFlow > 0) || (nextPositiveFlow != avoidStartFlow))) {
					String currentPrefix = zeroPrefix + "1";
					for (String candidateSuffix: generateCandidateFlowPatterns(numBases - 1, nextPositiveFlow + 1, maxFlow, avoidStartFlow)) {
						candidates.add(currentPrefix + candidateSuffix);
					}
				}
				zeroPrefix = zeroPrefix + "0";
			}
		}
		else {
			// Zero bases left gives one empty suffix, which lets the caller's prefix survive.
			candidates.add("");
		}
				
		return candidates;	
	}
	
	public static Set<Sequence> generateCandidateSequences(int numBases, int maxCycles, String flowOrder, char avoidStartBase) {
		// maxCycles * 4 assumes a four-letter flow order. indexOf returns -1 if the base is
		// absent, and then nothing is avoided.
		Set<String> candidateFlows = generateCandidateFlowPatterns(numBases, 0, maxCycles * 4, flowOrder.indexOf(avoidStartBase));
		Set<Sequence> candidateSequences = new HashSet<Sequence>();
		for (String flows : candidateFlows) {
			Flowgram f = new Flowgram(flowOrder, Flowgram.flowValueStringToFlowValues(flows));
			candidateSequences.add(new Sequence(f.baseCall()));
		}
		return candidateSequences;
	}
	
	public static void reportSet(Set<Sequence> sequences) {
		reportSet(sequences, "TACG");
	}
	
	public static void reportSet(Set<Sequence> sequenceSet, String flowOrder) {
		Sequence[] sequences = sequenceSet.toArray(new Sequence[0]);
		Arrays.sort(sequences);
		for (int i = 0; i < sequences.length; ++i) {
			// Output columns are rank, the flow string quoted as a spreadsheet formula so leading
			// zeros survive, its length, and the bases.
			String flowString = new Flowgram(flowOrder, sequences[i].getSequence()).getFlowValueString();
			System.out.println((i + 1) + "\t" + 
					"=\"" + flowString + "\"" + "\t" + 
					flowString.length() + "\t" + 
					sequences[i].getSequence());
		}
		System.out.println("---------");
		System.out.flush();
	}
	
	public static void main(String[] args) {
		char fivePrimeAvoidBase = 'G';
		String flowOrder = "TACG";
		final int uidBaseLength = 5;
		final int uidMaxCycles = 5;
		final int errorsToCorrect = 0;
		final int errorsToDetect = 1;
		final int desiredSetSize = 100;
		
		System.out.println("Computation Begun");
		Set<Sequence> sequenceSet = generateCandidateSequences(uidBaseLength, uidMaxCycles, flowOrder, fivePrimeAvoidBase);
		System.out.println("Total candidate sequencess=" + sequenceSet.size());
		boolean moreSets = true;
		while (moreSets) {
			Set<Sequence> compatibleSequences = searchCompatibleSet(sequenceSet,
				desiredSetSize, 
				errorsToCorrect, 
				errorsToDetect,
				SearchType.EditDistance);
	
			if (compatibleSequences == null) {
				System.out.println("No solution");
				break;
			}
			reportSet(compatibleSequences, "TACG");
			
			// Now remove the set just found from the list of available sequences and run search again.
			sequenceSet.removeAll(compatibleSequences);
			if (sequenceSet.isEmpty()) moreSets = false;
		}
	}
}
