package com.melsato.amplicons.project;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Persists("CVariant")
public class CanonicalVariant extends ProjectDataRecord implements ComputationElement {
    private static final Log log = LogFactory.getLog(CanonicalVariant.class);

    /**
     * This flag is static, so it is shared by every CanonicalVariant, not set per instance.
     */
    private static boolean isSysgenRecord = true;

    /**
     * Customary constructor.
     */
    public CanonicalVariant(AmpliconProject project) {
        // The record id is passed as null, so the id is left to the superclass.
        this(project, null);
    }

    /**
     * Constructor with an explicit record id.
     */
    public CanonicalVariant(AmpliconProject project, String recordId) {
        super(project, recordId);
    }

    @Override
    public final String getSysgenRecordIdPrefix() {
        return "C";
    }

    /**
     * A pattern of variants that occur in conjunction.
     */
    @Persists
    private String canonicalPattern;

    /**
     * Getter for canonicalPattern
     * @return the canonicalPattern
     */
    public final String getCanonicalPattern() {
        return canonicalPattern;
    }

    /**
     * Setter for canonicalPattern
     * @param canonicalPattern the canonicalPattern to set
     */
    public final void setCanonicalPattern(String canonicalPattern) {
        this.canonicalPattern = canonicalPattern;
    }

    /**
     * Changes the answer of isSysgenRecord() for all instances at once, including ones already
     * created.
     */
    public static void setSysgenRecord(boolean sysgen) {
        isSysgenRecord = sysgen;
    }

    @Override
    public final boolean isSysgenRecord() {
        return isSysgenRecord;
    }

    /**
     * The ReferenceSequence against which this CanonicalVariant is defined.
     */
    @Persists
    private ReferenceSequence referenceSeq;

    /**
     * Getter for referenceSeq
     * @return the referenceSeq
     */
    public final ReferenceSequence getReferenceSeq() {
        return referenceSeq;
    }

    /**
     * Setter for referenceSeq
     * @param referenceSeq the referenceSeq to set
     */
    public final void setReferenceSeq(ReferenceSequence referenceSeq) {
        // Changing the reference of an active record is only logged. The new value is still
        // assigned below.
        if (isActiveRecord() && (this.referenceSeq != referenceSeq)) {
            log.error("Shouldn't be reseting the refseq of a canonical variant");
        }

        this.referenceSeq = referenceSeq;
    }

    /**
     * Generate a list of random CanonicalVariants over a list of randomly generated
     * {@link ReferenceSequence}s.
     */
    public static CanonicalVariant[] generateRandom(AmpliconProject aProj, int numRef, int numVarPerRef) {
        // Filled reference by reference. The variant v of reference r sits at index r*numVarPerRef
        // + v.
        CanonicalVariant[] vars = new CanonicalVariant[numRef*numVarPerRef];
        int varCount = 0;
        for (int r=0; r<numRef; r++) {
            ReferenceSequence currRef = ReferenceSequence.generateRandom(aProj);
            for (int v=0; v<numVarPerRef; v++) {
                vars[varCount] = generateRandom(aProj, currRef);
                varCount++;
            }
        }
        return vars;
    }

    /**
     * Generate a random CanonicalVariants on a {@link ReferenceSequence}.
     *
     * Stores the results in the created instance, and also adds to the specified
     * AmpliconProject.
     */
    public static CanonicalVariant generateRandom(AmpliconProject aProj, ReferenceSequence refSeq) {
        // The variant is made first and only added to the project at the end, after its pattern is
        // set.
        CanonicalVariant newVar = aProj.makeCanonicalVariant();
        newVar.setReferenceSeq(refSeq);

        // This changes the start position of the shared refSeq, so a later call on the same
        // reference may move it again.
        if (Math.random() < 0.5) {
            // start the reference at a random position...
            int randstart = 1 + Math.round(Math.round(Math.random()*25));
            refSeq.setStartPos(randstart);
        }

        // add 3 arbitrary patterns in random order.
        String action = "";
        for(int i=0; i<3; i++) {
            // Rounding Math.random()*13 gives 0 to 13. The ends 0 and 13 are half as likely as the
            // values in between.
            int which = Math.round(Math.round(Math.random()*13.0));
            int len = refSeq.getSequence().length();
            // For a sequence of length 40, begin falls in 0..20.
            int begin = Math.round(Math.round(Math.random()*len/2.0));
            // This ranges from begin-2 to begin+6, so end can come before begin.
            int end = begin + 6 - Math.round(Math.round(Math.random()*8.0));
            switch (which) {
            case 0:
                action += "d("+begin+'-'+end+')';
                break;
            case 1:
                action += "d("+begin+')';
                break;
            case 2:
                action += "s("+begin+','+"T)";
                break;
            case 3:
                action += "i("+begin+',' + "ATGC" +")";
                break;
            case 4:
                action += "i("+0+',' + "ATGC" +")";
                break;
            case 5:
                action += "i("+(len-2)+',' + "ATGC" +")";
                break;
            case 6:
                action += "m("+begin+'-'+end+')';
                break;
            case 7:
                action += "m("+begin+')';
                break;
            case 8:
                action += "s("+begin+')';
                break;
            case 9:
                action += "s("+begin+','+end+')';
                break;
            case 10:
                action += "s("+0+',' + "ATGC" +")";
                break;
            // Cases 11 to 13 append text that is not in the letter(args) form used by the other
            // cases.
            case 11:
                action += "fred";
                break;
            case 12:
                action += "fred(";
                break;
            case 13:
                action += "(fred)";
                break;
            default:
                break;
            }
        }
        newVar.setCanonicalPattern(action);

        aProj.add(newVar);
        return newVar;
    }

    /**
     * Is this a "valid" object for running through a computation.
     * @return always false, as a CanonicalVariant should not be fed directly into a computation.
     */
    public final boolean isValidForComputation() {
        return false;
    }

    private String goodName;
    public final String getGoodName() {
        return goodName;
    }
    public final void setGoodName(String goodName) {
        this.goodName=goodName;
    }

    private int maxPosition;
    public final int getMaxPosition() {
        return maxPosition;
    }
    public final void setMaxPosition(int maxPosition) {
        this.maxPosition=maxPosition;
    }

    private int minPosition;
    public final int getMinPosition() {
        return minPosition;
    }
    public final void setMinPosition(int minPosition) {
        this.minPosition=minPosition;
    }


    private long refseqCacheValue;



    /**
     * "+" marks an active record and "-" an inactive one. A missing pattern or reference prints a
     * placeholder, never null.
     */
    public final String toString() {
        return "[CV "+getRecordId()
                +" "+(isActiveRecord()?"+":"-")
                +" "+(canonicalPattern==null?"<nopat>":canonicalPattern)
                +" r="+(referenceSeq==null?"<noref>":referenceSeq.getRecordId())
                +"]";
    }
}
