package com.melsato.amplicons.cli.reportalign;

import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReadData;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects alignment lines and keeps them sorted into output order,
 * using a comparator chosen by read type.
 */
public class AlignmentSorter {

	private static final Log LOG = LogFactory.getLog(AlignmentSorter.class); 
	
    /* reference lines are sorted in with the alignments, as no assumption
     * is made about the order in which they are added */
    private final TreeSet<AlignLineLite> sortedSet;
    
    private final int bufferedSortSizeInCharacters; 
    /**
     * Running total of collapsed alignment string lengths added so far; the constructor starts it
     * at zero and add grows it, and nothing in this class ever resets it or checks it against
     * bufferedSortSizeInCharacters.
     */
    private int currentBufSize;
    private final ArgValidators.ReadType readType;

    public AlignmentSorter(
      ArgValidators.ReadType readType,
      int bufferedSortSizeInCharacters,
      boolean alignmentReadsAreCompressed)
    {
        this.bufferedSortSizeInCharacters = bufferedSortSizeInCharacters;
        
        this.currentBufSize = 0;

        this.readType = readType;

        // The display comparators run without calc speedup mode, so ties are broken by read name
        // and read data rather than coordinates only.
        switch (this.readType) {
        case Consensus:
            this.sortedSet = new TreeSet<>(new ConsensusComparator(false));
            break;

        case Individual:
            this.sortedSet = new TreeSet<>(new IndividualComparator(false));
            break;

        default:
        	// With assertions disabled an unsupported read type leaves the set null, and the first
        	// add or iterator call then throws NullPointerException.
        	this.sortedSet = null;
            assert(false) : "unsupported readType:" + readType;
        }
    }
    
    
    public static class IndividualComparator 
      implements Comparator<AlignLineLite>, Serializable
    {
        private static final long serialVersionUID = 2289176236259942566L;
        private final boolean mustUseCalcSpeedupMode;
	
        public IndividualComparator(boolean mustUseCalcSpeedupMode) {
            this.mustUseCalcSpeedupMode = mustUseCalcSpeedupMode;
        }
        
        @Override
        public final boolean equals(Object rhs) {
            // Identity equality, so two comparator instances with the same mode still count as
            // different comparators.
            return this == rhs;
        }

        @Override
        public final int hashCode() {
        	return super.hashCode();
        }

        /**
         * Reference lines first, then by alignment start, collapsed
         * alignment string and finer tie breakers.
         */
        @Override
        public final int compare(AlignLineLite lhs, AlignLineLite rhs) {
            int result = 0;
            
            // An equal line compares as 0 here, so TreeSet.add rejects it as a duplicate, and add
            // logs it.
            if (!lhs.equals(rhs)) {
                if (lhs.isReferenceLine()) {
                    result = -1;
                } else if (rhs.isReferenceLine()) {
                    result = 1;
                } else {
                    // individual reads sort by align location (at least from
                	// the output-ordering perspective)
                    int leftStart = lhs.getRefCoordBegin();
                    int rightStart = rhs.getRefCoordBegin();
                    // Explicit three-way compare: for example, begins of 10 and 25 give -1.
                    result = (leftStart > rightStart) ? 1 : ((leftStart == rightStart) ? 0 : -1);
                    
                    if (0 == result) {
                        // still tied?  compare the collapsed alignment strings
                        result = lhs.getAlignReadCollapsed().compareTo(rhs.getAlignReadCollapsed());
                        
                        if (0 == result) {
                        	// finer pivots - strand, read name, read data
                        	result = compareFinerPivots(lhs, rhs);
                        }
                    }
                }
            }
            
            return result;
        }
        
        
        /**
         * Breaks ties by strand, then either by the cheaper coordinate
         * pivots (calc speedup mode) or by read name and read data.
         */
        private int compareFinerPivots(AlignLineLite lhs, AlignLineLite rhs) {
        	// Plus strand values sort before lower ones because rhs is subtracted first; for
        	// example, strands 1 and 0 give -1 for lhs 1.
        	int result = rhs.getStrand() - lhs.getStrand();
            if (0 == result) {
                // tie break: shortcut name/data compare in calc speedup mode.
                if (this.mustUseCalcSpeedupMode) {
                    result = calcSpeedupIndivComparator(lhs, rhs);
                } else {
                    result = lhs.getReadName().compareTo(
                      rhs.getReadName());
                    
                    if (0 == result) {
                        assert(null != lhs.getReadData() && null != rhs.getReadData()) 
                          : "Shouldn't be possible to have equal readNames AND null readData";
                        String leftName = lhs.getReadData().getName();
                        String rightName = rhs.getReadData().getName();
                        // The record id is used only when either read data has no name.
                        if(leftName == null || rightName == null){
                            result = lhs.getReadData().getRecordId().compareTo(
                              rhs.getReadData().getRecordId());
                        }
                        else{
                            result = leftName.compareTo(rightName);
                            
                        }
                        // A zero result would make the TreeSet treat two distinct reads as one
                        // line and drop the second.
                        assert(0 != result) : "You need another tie breaker!";
                    }
                }
            }

            return result;
        }        
        
        
        /**
         * Compares query coordinates and gap-collapsed reference range only;
         * alignments equal on all of these are treated as equal.
         */
        private int calcSpeedupIndivComparator(
          AlignLineLite lhs,
          AlignLineLite rhs)
        {
            // The order is descending on each coordinate, for example begins 5 and 9 give 4,
            // putting the lhs after. This comparator can return 0 for different reads, so a set
            // built on it merges them.
            int result = rhs.getQueryCoordBegin() - lhs.getQueryCoordBegin();
            if (0 == result) {
                result = rhs.getQueryCoordEnd() - lhs.getQueryCoordEnd();
                
                if (0 == result) {
                    result = rhs.getGapCollapsedRefRangeBegin() - lhs.getGapCollapsedRefRangeBegin();
                    
                    if (0 == result) {
                        result = rhs.getGapCollapsedRefRangeEnd() - lhs.getGapCollapsedRefRangeEnd();
                    }
                }
            }

            return result;
        }
    }
    
    
    /**
     * Orders consensus lines: reference lines first, lines of different
     * amplicons by target position, and within an amplicon by descending
     * read frequency.
     */
    public static class ConsensusComparator 
      implements Comparator<AlignLineLite>, Serializable
    {
        private static final long serialVersionUID = 5114765976575807366L;
        private final boolean mustUseCalcSpeedupMode;
        
        public ConsensusComparator(boolean useCalcSpeedupMode) {
            this.mustUseCalcSpeedupMode = useCalcSpeedupMode;
        }


        @Override
        public final int compare(AlignLineLite lhs, AlignLineLite rhs) {
            int result = 0;
            Amplicon lhsAmplicon = lhs.getAmplicon();
            Amplicon rhsAmplicon = rhs.getAmplicon();
            
            // Unlike the individual comparator, this one doesn't check equality first, so
            // comparing a reference line with itself gives -1 rather than 0.
            if (lhs.isReferenceLine()) {
                result = -1;
            } else if (rhs.isReferenceLine()) {
                result = 1;
            } else if (lhsAmplicon == rhsAmplicon) {
                // descend on read frequency as first pivot
                int lhsFrequency = (lhs.getForwardReadCount()+
                  lhs.getReverseReadCount());
                int rhsFrequency = (rhs.getForwardReadCount()+
                  rhs.getReverseReadCount());
                // Higher frequency first: counts 12 and 30 give 18, so the lhs goes after.
                result = (rhsFrequency - lhsFrequency);

                if (0 == result) {
                    result = lhs.getRefCoordBegin()-rhs.getRefCoordBegin();
                    
                    if (0 == result) {
                        // tie break on the collapsed alignment strings
                        result = lhs.getAlignReadCollapsed().compareTo(
                          rhs.getAlignReadCollapsed());
                        
                        if (0 == result) {
                            // tie break: strand, as well as other pivots with finer granularity
                        	result = compareFinerPivots(lhs, rhs);
                        }
                    }
                }
            } else {
                // order by amplicon target start, then target end
                result = (lhsAmplicon.getTargetStart() >= rhsAmplicon.
                  getTargetStart()
                  && (lhsAmplicon.getTargetStart() != rhsAmplicon.
                  getTargetStart() || lhsAmplicon.getTargetEnd() >= 
                  rhsAmplicon.getTargetEnd())) ? 1 : -1;
            }
            
            return result;
        }

        /**
         * Breaks ties by strand, then either by the cheaper coordinate
         * pivots (calc speedup mode) or by read name.
         */
        private int compareFinerPivots(AlignLineLite lhs, AlignLineLite rhs) {
        	int result = rhs.getStrand()-lhs.getStrand();
            if (0 == result) {
                // tie break: shortcut name/data compare in calc speedup mode.
                if (this.mustUseCalcSpeedupMode) {
                    result = calcSpeedupConsensusComparator(lhs, rhs);
                } else {
                    result = lhs.getReadName().compareTo(
                      rhs.getReadName());
                    // Lines with the same read name within an amplicon would otherwise collapse
                    // into one set entry.
                    assert(0 != result) : "You need another tie breaker!";
                }
            }

            return result;
		}
		
		
        /**
         * Compares query coordinates and gap-collapsed reference range only,
         * avoiding string comparisons; alignments equal on all of these are
         * treated as equal.
         */
        private int calcSpeedupConsensusComparator(
          AlignLineLite lhs,
          AlignLineLite rhs)
        {
            int result = rhs.getQueryCoordBegin() - lhs.getQueryCoordBegin();
            if (0 == result) {
                result = rhs.getQueryCoordEnd() - lhs.getQueryCoordEnd();
                
                if (0 == result) {
                    result = rhs.getGapCollapsedRefRangeBegin() - lhs.getGapCollapsedRefRangeBegin();
                    
                    if (0 == result) {
                        result = rhs.getGapCollapsedRefRangeEnd() - lhs.getGapCollapsedRefRangeEnd();
                    }
                }
            }

            return result;
        }
    }
    
    /**
     * Returns the comparator in calc speedup mode for the given read type.
     */
    public static Comparator<? super AlignLineLite> getCalculationComparator(
      ArgValidators.ReadType readType)
    {
        Comparator<? super AlignLineLite> calcComparator;

        // Calc speedup mode breaks ties on coordinates only, so equal-coordinate lines compare 0
        // and are not kept apart.
        switch (readType) {
        case Consensus:
            calcComparator = new ConsensusComparator(true);
            break;

        case Individual:
            calcComparator = new IndividualComparator(true);
            break;

        default:
        	calcComparator = null;
            assert(false) : "unsupported readType:" + readType;
        }
        
        return calcComparator;
    }
    
    public final Comparator<? super AlignLineLite> getCalculationComparator() {
        return getCalculationComparator(this.readType);
    }


    /**
     * Adds a line to the sorted set, logging an error if an equal line is
     * already present.
     */
    public final void add(AlignLineLite a) {
        // TreeSet.add returns false when the comparator finds an equal line, and the new line is
        // then discarded. Its length is still counted below.
        boolean alreadyExists = !this.sortedSet.add(a);

        if (alreadyExists && LOG.isErrorEnabled()) {
            LOG.error("already exists: "+a.getReadName());
        }

        this.currentBufSize += a.getAlignReadCollapsed().length();
    }
    
    public final Iterator<AlignLineLite> iterator() {
        return this.sortedSet.iterator();
    }
}
