package com.melsato.amplicons.project.results;

import com.melsato.Predicate;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.Persists;
import com.melsato.amplicons.project.PersistsReadOnly;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Validity;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.VariantContentManager;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.align.VariantsTableModel;
import com.melsato.analysis.sampleVariants.DSVData;
import com.melsato.observer.EventHubAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.MathException;
import org.apache.commons.math.analysis.BrentSolver;
import org.apache.commons.math.analysis.UnivariateRealFunction;
import org.apache.commons.math.analysis.UnivariateRealSolverFactory;
import org.apache.commons.math.distribution.DistributionFactory;
import org.apache.commons.math.distribution.FDistribution;

/**
 * Represents what we discovered about the presence of a specific variant within
 * a specific sample.
 */
@Persists("Det_Samp_Var")
public class DetectedSampleVariantTuple extends ProjectDataRecord {
	
	/**
	 * Represents statistics about a specific amplicon making up a DetectedSampleVariantTuple.
	 */

    public class AmpliconDetectedVariantTuple {

        private int forwardCount = 0;
        private int reverseCount = 0;
        private int forwardDepth = 0;
        private int reverseDepth = 0;
        private Amplicon amplicon;

        /**
         * Construct.
         * 
         * @param amplicon
         */
        public AmpliconDetectedVariantTuple(Amplicon amplicon) {
            this.amplicon = amplicon;
        }

        /**
         * @return the forwardCount
         */
        public final int getForwardCount() {
            return this.forwardCount;
        }

        /**
         * @param forwardCount
         *            the forwardCount to set
         */
        public final void setForwardCount(int forwardCount) {
            this.forwardCount = forwardCount;
        }

        /**
         * @param forwardCount
         *            the forwardCount to add
         */
        public final void addForwardCount(int forwardCount) {
            this.forwardCount += forwardCount;
        }

        /**
         * @param reverseCount
         *            the reverseCount to add
         */
        public final void addReverseCount(int reverseCount) {
            this.reverseCount += reverseCount;
        }

        /**
         * @param forwardDepth
         *            the forwardDepth to add
         */
        public final void addForwardDepth(int forwardDepth) {
            this.forwardDepth += forwardDepth;
        }

        /**
         * @param reverseDepth
         *            the reverseDepth to add
         */
        public final void addReverseDepth(int reverseDepth) {
            this.reverseDepth += reverseDepth;
        }

        /**
         * @return the reverseCount
         */
        public final int getReverseCount() {
            return this.reverseCount;
        }

        /**
         * @param reverseCount
         *            the reverseCount to set
         */
        public final void setReverseCount(int reverseCount) {
            this.reverseCount = reverseCount;
        }

        /**
         * @return the forwardDepth
         */
        public final int getForwardDepth() {
            return this.forwardDepth;
        }

        /**
         * @param forwardDepth
         *            the forwardDepth to set
         */
        public final void setForwardDepth(int forwardDepth) {
            this.forwardDepth = forwardDepth;
        }

        /**
         * @return the reverseDepth
         */
        public final int getReverseDepth() {
            return this.reverseDepth;
        }

        /**
         * @param reverseDepth
         *            the reverseDepth to set
         */
        public final void setReverseDepth(int reverseDepth) {
            this.reverseDepth = reverseDepth;
        }

        /**
         * @return the amplicon
         */
        public final Amplicon getAmplicon() {
            return this.amplicon;
        }

        /**
         * @param amplicon
         *            the amplicon to set
         */
        public final void setAmplicon(Amplicon amplicon) {
            this.amplicon = amplicon;
        }
    }

    private static final Log log = LogFactory.getLog(DetectedSampleVariantTuple.class);
    /**
     * The default value for things such as forward percentage, when forward depth is zero.
     */
    public static final int UNDEFINED_FRACTION = -1;

    public static final int UNDEFINED_READ_TYPE = -1;
    public static final int CONSENSUS_READ_TYPE = 0;
    public static final int INDIVIDUAL_READ_TYPE = 1;

    @PersistsReadOnly
    private Variant variant;
    @Persists
    private CanonicalVariant canonicalVariant;
    @Persists
    private Sample sample;
    @Persists
    private int readType; // CONSENSUS_READ_TYPE (0), INDIVIDUAL_READ_TYPE (1) or UNDEFINED_READ_TYPE (-1)
    @Persists
    private int forwardCount;
    @Persists
    private int forwardDepth;
    @Persists
    private int reverseCount;
    @Persists
    private int reverseDepth;

    public enum EvidenceCode {

        /**
         * A case matches if all of forward, reverse, and combined fractions are within bounds.
         */
        ALL,
        /**
         * A case matches if one or more of forward, reverse, or combined fractions are within bounds.
         */
        ANY,
        /**
         * A case matches if all of the forward and reverse fractions, if extant, are within
         * bounds, and any combined fraction is within bounds.
         */
        AVAILABLE
    };
    // true while the cached isCombinedFractionDubious matches the current counts and depths
    private boolean isCombinedFractionDubiousValid = false;
    private boolean isCombinedFractionDubious;
    
    private List<AmpliconDetectedVariantTuple> ampliconStats;
    
    /**
     * Finds the per-amplicon record by identity (==), not equals, creating and appending one on
     * first use; the list is lazily created so tuples with no amplicon detail carry none.
     */
    private AmpliconDetectedVariantTuple getAmpliconDetectedVariantTuple(Amplicon amplicon) {
    	if (this.ampliconStats == null) {
    		this.ampliconStats = new ArrayList<AmpliconDetectedVariantTuple>(2);
    	}
    	Iterator<AmpliconDetectedVariantTuple> it = this.ampliconStats.iterator();
    	while (it.hasNext()) {
    		AmpliconDetectedVariantTuple advt = it.next();
    		if (advt.getAmplicon() == amplicon) {
    			return advt;
    		}
    	}
    	AmpliconDetectedVariantTuple advt = new AmpliconDetectedVariantTuple(amplicon);
    	this.ampliconStats.add(advt);
    	return advt;
    }
    
    /**
     * Read-only view; callers cannot add amplicons except through the amplicon-aware setters.
     */
    public final List<AmpliconDetectedVariantTuple> getAmpliconDetectedVariantTuples() {
    	if (this.ampliconStats == null) {
    		return Collections.emptyList();
    	}
    	return Collections.unmodifiableList(this.ampliconStats);
    }
    
    /**
     * Passes a null record id to the parent, whereas the boolean overload ignores its flag and
     * uses the single-argument parent constructor.
     */
    public DetectedSampleVariantTuple(AmpliconProject ps) {
        super(ps, null);
    }

    public DetectedSampleVariantTuple(AmpliconProject ps, boolean addToProject) {
        super(ps);
    }

    /**
     * Validity is fixed: setting is ignored and getValidity always reports Valid.
     */
    @Override
    public void setValidity(Validity.State newValidity) {
        // do nothing
    }

    @Override
    public final Validity.State getValidity() {
        // don't really care
        return Validity.State.Valid;
    }

    @Override
    public final String toString() {
        // Assumes sample is non-null; variant and canonical pattern fall back to placeholder text.
        String sampleName = this.sample.getName() == null ? "<sample-noname>" : this.sample.getName();
        String varName = (this.variant != null) ? (this.variant.getName() != null ? this.variant.getName() : "<variant-noname>") : "<variant-noname>";
        String canonPat = this.canonicalVariant != null ? (this.canonicalVariant.getCanonicalPattern() != null ? this.canonicalVariant.getCanonicalPattern() : "<canon-none>") : "<canon-none>";
        return "DetectedSampleVariantTuple[sample=" + sampleName + ", variant=" + varName + ", canonPat=" + canonPat + ", recId=" + this.getRecordId() + "]";
    }

    public final String toStringVal() {
        return AllGlobal.DFMT_2.format(getCombinedFraction());
    }

    public final String toVerboseString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[dsvt: ");
        sb.append(this.toString());
        sb.append(" with combined percent ");
        float combinedFract = getCombinedFraction();
        // Comparing a float to the int -1 is exact here because UNDEFINED_FRACTION is returned
        // unmodified.
        if (combinedFract == UNDEFINED_FRACTION) { // zero combined depth
            sb.append("undefined");
        } else {
            sb.append((combinedFract * 100) + "% (" + this.getCombinedDepth() + ")");
        }
        sb.append(" with forward percent ");
        float forwardFract = this.getForwardFraction();
        if (forwardFract == UNDEFINED_FRACTION) {
            sb.append("undefined");
        } else {
            sb.append((forwardFract * 100) + "% (" + this.getForwardCount() + "/" + this.getForwardDepth() + ")");
        }
        sb.append(" with reverse percent ");
        float reverseFract = this.getReverseFraction();
        if (reverseFract == UNDEFINED_FRACTION) {
            sb.append("undefined");
        } else {
            sb.append((reverseFract * 100) + "% (" + this.getReverseCount() + "/" + this.getReverseDepth() + ")");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Record-id constructor for loading existing records; read type starts undefined and the
     * dubious cache is marked stale.
     */
    public DetectedSampleVariantTuple(AmpliconProject ps, String recId) {
        super(ps, recId);
        this.readType = UNDEFINED_READ_TYPE;
        this.isCombinedFractionDubiousValid = false;
        this.forwardCount = 0;
        this.forwardDepth = 0;
        this.reverseCount = 0;
        this.reverseDepth = 0;
    }

    public DetectedSampleVariantTuple(AmpliconProject ps, CanonicalVariant cv, Sample sample, DSVData dsvd) {
        super(ps);

        this.canonicalVariant = cv;
        this.sample = sample;
        this.forwardCount = dsvd.getForwardCount();
        this.forwardDepth = dsvd.getForwardDepth();
        this.readType = dsvd.getReadType();
        this.reverseCount = dsvd.getReverseCount();
        this.reverseDepth = dsvd.getReverseDepth();
        setValidity(Validity.State.Valid);
    }

    /**
     * Copy constructor leaves variant and amplicon statistics unset; only the canonical variant,
     * sample, counts and cached dubious state are carried over.
     */
    public DetectedSampleVariantTuple(DetectedSampleVariantTuple dsvt) {
        super(dsvt.getAmpliconProject());

        this.canonicalVariant = dsvt.canonicalVariant;
        this.sample = dsvt.sample;
        this.forwardCount = dsvt.forwardCount;
        this.forwardDepth = dsvt.forwardDepth;
        this.readType = dsvt.readType;
        this.reverseCount = dsvt.reverseCount;
        this.reverseDepth = dsvt.reverseDepth;
        this.isCombinedFractionDubious = dsvt.isCombinedFractionDubious;
        this.isCombinedFractionDubiousValid = dsvt.isCombinedFractionDubiousValid;
        setValidity(dsvt.getValidity());
    }

    @Override
    public final boolean isSysgenRecord() {
        return true;
    }

    @Override
    public final String getSysgenRecordIdPrefix() {
        return "D";
    }

    /**
     * @return the forwardCount
     */
    public final int getForwardCount() {
        return this.forwardCount;
    }

    /**
     * @param forwardCount
     *            the forwardCount to set
     */
    public final void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param forwardCount
     *            the forwardCount for this amplicon
     * @param amplicon
     *            the amplicon this count is for
     */
    public final void setForwardCount(int forwardCount, Amplicon amplicon) {
        // The amplicon overloads write the same value into both the total and the amplicon entry,
        // so with several amplicons the total holds the last one set, while the add overloads
        // accumulate in both.
        setForwardCount(forwardCount);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.setForwardCount(forwardCount);
        }
    }

    /**
     * @param forwardMore
     *            the forwardCount to add
     */
    public final void addForwardCount(int forwardMore) {
        this.forwardCount += forwardMore;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param forwardMore
     *            the number of forward hits to add
     * @param amplicon
     *            the amplicon this count is for
     */
    public final void addForwardCount(int forwardMore, Amplicon amplicon) {
        addForwardCount(forwardMore);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.addForwardCount(forwardMore);
        }
    }

    /**
     * @return the forwardDepth
     */
    public final int getForwardDepth() {
        return this.forwardDepth;
    }

    /**
     * @param forwardDepth
     *            the forwardDepth to set
     */
    public final void setForwardDepth(int forwardDepth) {
        this.forwardDepth = forwardDepth;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param forwardDepth
     *            the forwardDepth for this amplicon
     * @param amplicon
     *            the amplicon this depth is for
     */
    public final void setForwardDepth(int forwardDepth, Amplicon amplicon) {
        setForwardDepth(forwardDepth);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.setForwardDepth(forwardDepth);
        }
    }

    /**
     * @param forwardMore
     *            the forwardDepth to add
     */
    public final void addForwardDepth(int forwardMore) {
        this.forwardDepth += forwardMore;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param forwardMore
     *            the forwardDepth to add
     * @param amplicon
     *            the amplicon this depth is for
     */
    public final void addForwardDepth(int forwardMore, Amplicon amplicon) {
        addForwardDepth(forwardMore);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.addForwardDepth(forwardMore);
        }
    }

    /**
     * @return the reverseCount
     */
    public final int getReverseCount() {
        return this.reverseCount;
    }

    /**
     * @param reverseCount
     *            the reverseCount to set
     */
    public final void setReverseCount(int reverseCount) {
        this.reverseCount = reverseCount;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param reverseCount
     *            the reverseCount for this amplicon
     * @param amplicon
     *            the amplicon this count is for
     */
    public final void setReverseCount(int reverseCount, Amplicon amplicon) {
        setReverseCount(reverseCount);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.setReverseCount(reverseCount);
        }
    }

    /**
     * @param reverseMore
     *            the reverseCount to add
     */
    public final void addReverseCount(int reverseMore) {
        this.reverseCount += reverseMore;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param reverseMore
     *            the number of reverse counts to add
     * @param amplicon
     *            the amplicon this count is for
     */
    public final void addReverseCount(int reverseMore, Amplicon amplicon) {
        addReverseCount(reverseMore);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.addReverseCount(reverseMore);
        }
    }

    /**
     * @return the reverseDepth
     */
    public final int getReverseDepth() {
        return this.reverseDepth;
    }

    /**
     * @param reverseDepth
     *            the reverseDepth to set
     */
    public final void setReverseDepth(int reverseDepth) {
        this.reverseDepth = reverseDepth;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param reverseDepth
     *            the reverseDepth for this amplicon
     * @param amplicon
     *            the amplicon this depth is for
     */
    public final void setReverseDepth(int reverseDepth, Amplicon amplicon) {
        setReverseDepth(reverseDepth);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.setReverseDepth(reverseDepth);
        }
    }

    /**
     * @param reverseMore
     *            the reverseDepth to add
     */
    public final void addReverseDepth(int reverseMore) {
        this.reverseDepth += reverseMore;
        setCombinedFractionDubiousValid(false);
    }

    /**
     * @param reverseMore
     *            the reverseDepth to add
     * @param amplicon
     *            the amplicon this depth is for
     */
    public final void addReverseDepth(int reverseMore, Amplicon amplicon) {
        addReverseDepth(reverseMore);
        if (amplicon != null) {
            AmpliconDetectedVariantTuple advt = getAmpliconDetectedVariantTuple(amplicon);
            advt.addReverseDepth(reverseMore);
        }
    }

    /**
     * @return the sample
     */
    public final Sample getSample() {
        return this.sample;
    }

    /**
     * @param sample
     *            the sample to set
     */
    public final void setSample(Sample sample) {
        this.sample = sample;
    }

    /**
     * Does nothing once a variant is assigned. When the canonical variant maps to several
     * variants, this tuple takes the first active one and a copy carrying the same counts is added
     * to the project for each other active one.
     */
    public final void splitIntoVariants() {
        Variant var = getVariant();
        if (var != null) {
            return;
        }

        VariantContentManager vMgr = this.getAmpliconProject().getVariantContentManager();
        CanonicalVariant cv = this.getCanonicalVariant();
        Set<Variant> vars = vMgr.getVariants(cv);
        // Empty or single-variant sets fall through to the placeholder-or-real lookup instead of
        // splitting.
        if (!vars.isEmpty() && vars.size() != 1) { // ugly, split into multiple
                                                   // DSVTs
            int i;
            Variant[] keepVars = new Variant[vars.size()];
            int kept = 0;
            Iterator<Variant> iter = vars.iterator();
            while (iter.hasNext()) {
                Variant splitVar = iter.next();
                // Only active variants get a tuple; inactive ones in the set are dropped.
                if (splitVar.isActiveRecord())
                    keepVars[kept++] = splitVar;
            }

            if (kept > 0) {
                this.variant = keepVars[0];
                for (i = 1; i < kept; i++) {
                    // Fields are written directly, bypassing setters, so the cached dubious state
                    // is copied alongside to keep it consistent with the copied counts.
                    DetectedSampleVariantTuple newDsvt = this.getAmpliconProject().makeDetectedSampleVariantTuple();
                    newDsvt.forwardCount = this.forwardCount;
                    newDsvt.forwardDepth = this.forwardDepth;
                    newDsvt.reverseCount = this.reverseCount;
                    newDsvt.reverseDepth = this.reverseDepth;
                    newDsvt.readType = this.readType;
                    newDsvt.sample = this.sample;
                    newDsvt.canonicalVariant = this.canonicalVariant;
                    newDsvt.variant = keepVars[i];
                    newDsvt.isCombinedFractionDubious = this.isCombinedFractionDubious;
                    newDsvt.isCombinedFractionDubiousValid = this.isCombinedFractionDubiousValid;

                    this.getAmpliconProject().add(newDsvt);
                } // for each split variant

            }
            else
                log.error("Shouldn't get here: at least 1 should survive");
        } // need to split into multiple DSVTs
        else { // don't need to re-split
            Variant placeHolderOrReal = vMgr.getPlaceHolderOrRealVariant(cv);
            setVariant(placeHolderOrReal);
        }
    }

    /**
     * Unlike splitIntoVariants this neither assigns nor splits; with an empty set it returns the
     * placeholder-or-real variant, otherwise every mapped variant including inactive ones.
     */
    public final Variant[] getVariants() {
        Variant var = getVariant();
        if (var != null) {
            return new Variant[] { var };
        }

        VariantContentManager vMgr = this.getAmpliconProject().getVariantContentManager();
        CanonicalVariant cv = this.getCanonicalVariant();
        Set<Variant> vars = vMgr.getVariants(cv);
        if (vars.isEmpty()) {
            Variant placeHolder = vMgr.getPlaceHolderOrRealVariant(cv);
            return new Variant[] { placeHolder };
        } else {
            return vars.toArray(new Variant[0]);
        }
    }

    /**
     * @return the variant
     */
    public final Variant getVariant() {
        return this.variant;
    }

    /**
     * @param variant
     *            the variant to set
     */
    public final void setVariant(Variant variant) {
        this.variant = variant;
    }

    /**
     * @return the fraction from the forward read of this instance's variant
     *         for the given sample, or -1 (UNDEFINED_FRACTION) if there were no
     *         forward reads for this tuple.
     */
    public final float getForwardFraction() {
        int depth = getForwardDepth();
        // Cast to float before dividing so that integer division does not truncate, e.g. 3/4 gives
        // 0.75 rather than 0.
        return (depth > 0) ? ((float) getForwardCount() / depth) : UNDEFINED_FRACTION;
    }

    /**
     * @return the fraction from the reverse read of this instance's variant
     *         for the given sample, or -1 (UNDEFINED_FRACTION) if there were no
     *         reverse reads for this tuple.
     */
    public final float getReverseFraction() {
        int depth = getReverseDepth();
        return (depth > 0) ? ((float) getReverseCount() / depth) : UNDEFINED_FRACTION;
    }

    /**
     * @return whether the percentages from the reads in this tuple differ from
     *         the combined percentage enough so that we're suspicious of noise
     *         causing an issue. Note this is only reliable if both the forward
     *         and reverse counts are sufficiently high relative to their
     *         percentages, and sufficient to rule out some random noise effect.
     */
    public final boolean isCombinedFractionDubious() {
        // The result is cached until any count or depth setter clears the valid flag; setters that
        // bypass those methods (such as direct field writes in splitIntoVariants) must copy both
        // the flag and the cached value together.
        if (!isCombinedFractionDubiousValid()) {
            float combinedP = getCombinedFraction();
            float forwardP = getForwardFraction();
            float reverseP = getReverseFraction();

            // If exactly one strand has zero depth the combined fraction rests on one strand only
            // and is marked dubious; if both are undefined the values are equal (-1) so it is not
            // dubious.
            if (forwardP == UNDEFINED_FRACTION || reverseP == UNDEFINED_FRACTION) { // dubious unless
                                                                                    // both are undefined
                isCombinedFractionDubious = forwardP != reverseP;
            } else {
                // use a 0.05 alpha level test for the binomial
                // distribution to determine if the observed fraction falls
                // within the estimate's confidence bounds
                double alpha = 0.05; // using 95% confidence level
                // The combined fraction is tested against each strand's own interval; failing
                // either strand marks it dubious, and the reverse test is skipped once forward
                // fails.
                boolean isForwardGood = isInConfidenceInterval(combinedP, this.getForwardCount(), this.getForwardDepth(), alpha);
                if (isForwardGood) {
                    isCombinedFractionDubious = !isInConfidenceInterval(combinedP, this.getReverseCount(), this.getReverseDepth(), alpha);
                } else {
                    isCombinedFractionDubious = true;
                }
            } // both forward and reverse are defined
            // Marked valid only here, after the value is computed, so a concurrent or reentrant
            // setter call in between would be lost.
            setCombinedFractionDubiousValid(true);
        } // isCombinedFractionDubiousValid is false
        return this.isCombinedFractionDubious;
    }

    /**
     * A naive algorithm, kept only for comparison with the algorithm in
     * isCombinedFractionDubious that uses the apache stats distribution
     * library.
     * 
     * @return same as isCombinedFractionDubious()
     */
    public final boolean isCombinedFractionDubiousOrig() {
        // Comparison-only variant; it shares the cache and flag with isCombinedFractionDubious, so
        // whichever runs first fills the cached value the other returns.
        if (!isCombinedFractionDubiousValid()) {
            float forwardP = getForwardFraction();
            float reverseP = getReverseFraction();

            if (forwardP == UNDEFINED_FRACTION || reverseP == UNDEFINED_FRACTION) { // dubious unless
                                                                                    // both are undefined
                isCombinedFractionDubious = forwardP != reverseP;
            } else {
                // Mean is computed as count times fraction, not depth times fraction as the
                // explanation below describes; for count 20, depth 100 this gives 4, not 20.
                float forwardMean = getForwardCount() * forwardP;
                float reverseMean = getReverseCount() * reverseP;
                float forwardVar = forwardMean * (1.0f - forwardP);
                float reverseVar = reverseMean * (1.0f - reverseP);

                float diffMeans = Math.abs(forwardMean - reverseMean);

                boolean forwardStillDubious = (diffMeans > 2.0 * Math.sqrt(forwardVar));
                boolean reverseStillDubious = (diffMeans > 2.0 * Math.sqrt(reverseVar));

                // Dubious only when the mean difference exceeds two standard deviations of both
                // strands, a looser rule than the current method, which flags on either strand.
                isCombinedFractionDubious = forwardStillDubious && reverseStillDubious;
                // end algorithm begin explanation:
                // Assume an individual forward percentage P_f for a particular
                // variant within a particular
                // patient is the true value of the percentage of this variant
                // in the patient in the forward read across the variant region.
                // In
                // a case where the forward read depth is t and the
                // forward read count is c, making an observation of error-free
                // data and by contrast, a binomial distribution with
                // probability P_f, then the
                // mean is np=t*P_f and standard deviation is sqrt(np(1-P)) =
                // sqrt(t*Pf*(1-P)) = sigma.

                // About 2/3 of the time the true value will be within 1
                // standard deviation of the
                // mean, and 95% of the time it will be within 2 standard
                // deviations.
                // If we hypothesise that all variations in fractions between
                // readtypes can be explained
                // by chance induced by noise, then we are hypothesising that an
                // observed difference in
                // fractions between forward and reverse reads is no more than
                // about 2 standard deviations from the mean
                // of the forward fraction ( P_f ) and 2 standard deviations
                // from the mean of reverse fraction (P_r).

                // So we evaluate that here and set the flag
                // isCombinedFractionDubious only if the difference in means
                // exceeds 2 sd of both reads.
            } // both forward and reverse are defined
        } // isCombinedFractionDubiousValid is false
        // Runs even when the cache was already valid, which is harmless since it only re-sets
        // true.
        setCombinedFractionDubiousValid(true);
        return this.isCombinedFractionDubious;
    }

    /**
     * @return the fraction from the combined read of this instance's variant
     *         for the given sample, or -1 if the combined depth is zero.
     */
    public final float getCombinedFraction() {
        int depth = getReverseDepth() + getForwardDepth();
        // Combined fraction pools counts over pooled depth, e.g. 10/100 forward and 30/100 reverse
        // give 40/200 = 0.2, not the mean of the two strand fractions unless depths match.
        return (depth > 0) ? ((float) (this.getForwardCount() + this.getReverseCount()) / depth) : UNDEFINED_FRACTION;
    }

    /**
     * @return the combined depth.
     */
    public final int getCombinedDepth() {
        return getReverseDepth() + getForwardDepth();
    }

    @Override
    public final void doAddEffect() {
        // Keeps the project's sample-to-tuple index in step with project membership; the sample
        // must be set before the tuple is added, since removal looks it up by the current sample.
        this.getAmpliconProject().getSampleToDetectedSampleVariant().add(getSample(), this);
    }

    @Override
    public final void doRemoveEffect() {
        this.getAmpliconProject().getSampleToDetectedSampleVariant().remove(getSample(), this);
    }

    public final void setCombinedFractionDubiousValid(boolean flag) {
        this.isCombinedFractionDubiousValid = flag;
    }

    public final boolean isCombinedFractionDubiousValid() {
        return this.isCombinedFractionDubiousValid;
    }

    public static final boolean valIn(float value, float low, float high) {
        return value >= low && value <= high;
    }

    /**
     * An UNDEFINED_READ_TYPE argument matches any record's read type; otherwise the record must
     * have that exact type.
     */
    public final boolean isInBounds(int readType, Predicate<Variant> statusPredicate, float minlim, float maxlim, EvidenceCode code, boolean incCombined) {
        if (readType == UNDEFINED_READ_TYPE || getReadType() == readType) {
            boolean ret = false;

            // Fractions are rounded to display precision first so filtering agrees with what the
            // table shows at the boundaries.
            float forward = VariantsTableModel.roundToDisplayPrecision(getForwardFraction());
            float reverse = VariantsTableModel.roundToDisplayPrecision(getReverseFraction());
            float combined = VariantsTableModel.roundToDisplayPrecision(getCombinedFraction());

            boolean forwardIn = valIn(forward, minlim, maxlim);
            boolean reverseIn = valIn(reverse, minlim, maxlim);
            boolean combinedIn = valIn(combined, minlim, maxlim);

            // A variant rejected by the predicate is excluded before any bounds test; a null
            // variant or null predicate skips this check.
            if (getVariant() != null && statusPredicate != null && !statusPredicate.evaluate(getVariant())) { // variant rejected by the status predicate
                ret = false;
            } else if (forwardIn && reverseIn && combinedIn) {
                ret = true;
            } else if ((!forwardIn && !reverseIn && !combinedIn) == true) {
                // do nothing
            } else if (code == EvidenceCode.ANY) {
                ret = forwardIn || reverseIn;
                if (incCombined) {
                    ret = ret || combinedIn;
                }
            } else if (code == EvidenceCode.ALL) {
                ret = forwardIn && reverseIn;
                if (incCombined) {
                    ret = ret && combinedIn;
                }
            } else if (code == EvidenceCode.AVAILABLE) {
                // AVAILABLE first needs at least one considered fraction in range, then treats
                // undefined (-1) fractions as passing so a missing strand cannot fail the
                // ALL-style check that follows.
                ret = forwardIn || reverseIn;
                if (incCombined) {
                    ret = ret || combinedIn;
                }

                if (ret) {
                    // Compares against the rounded value; this relies on rounding leaving -1
                    // unchanged.
                    if (forward == UNDEFINED_FRACTION) {
                        forwardIn = true;
                    }
                    if (reverse == UNDEFINED_FRACTION) {
                        reverseIn = true;
                    }
                    if (combined == UNDEFINED_FRACTION) {
                        combinedIn = true;
                    }

                    ret = forwardIn && reverseIn;
                    if (incCombined) {
                        ret = ret && combinedIn;
                    }
                }
            }
            return ret;

        } else {
            return false;
        }
    }

    public static DetectedSampleVariantTuple[] generateRandom(AmpliconProject aProj, int numRef, int numVarPerRef, int numSamp) {
        Variant[] vars = Variant.generateRandom(aProj, numRef, numVarPerRef, false);

        Sample[] samp = new Sample[numSamp];
        List<DetectedSampleVariantTuple> det = new ArrayList<DetectedSampleVariantTuple>();
        VariantContentManager vMgr = aProj.getVariantContentManager();

        Random rand = new Random();
        for (int i = 0; i < numSamp; i++) {
            samp[i] = Sample.generateRandom(aProj);

            // with probability 30%, each variant is "detected" in the sample we
            // generated
            for (int j = 0; j < vars.length; j++) {
                // Skips about 70% of variants, so each is detected in roughly 30% of samples.
                if (rand.nextFloat() < 0.7) {
                    continue;
                }

                DetectedSampleVariantTuple newDet = aProj.makeDetectedSampleVariantTuple();
                newDet.setSample(samp[i]);
                Variant var = vars[j];
                CanonicalVariant cVar = vMgr.getCanonicalVariant(var);
                if (cVar == null) {
                    log.error("Couldn't find canonical variant for var " + var.getRecordId());
                }
                newDet.setVariant(var);
                newDet.setCanonicalVariant(cVar);

                // random percentage in [0.001, 0.701)
                float forwardPercentage = 0.7f * rand.nextFloat() + 0.001f;
                // Wiggle lies in [-0.04, -0.02), so reverse is always slightly below forward,
                // clamped at 0.
                float wiggle1 = rand.nextFloat() * 0.02f - 0.04f;
                float reversePercentage = Math.max(0, forwardPercentage + wiggle1);

                int forwardDepth = 50 + rand.nextInt(500);
                // About 7% of the time a strand depth is forced to 0, giving an undefined fraction
                // for that strand.
                if (Math.random() < .07)
                    forwardDepth = 0; // simulate when a forward or reverse read
                                      // failed or too much noise
                int forwardCount = (int) (forwardDepth * forwardPercentage);

                int reverseDepth = 50 + rand.nextInt(1000);
                if (Math.random() < .07)
                    reverseDepth = 0; // simulate when a forward or reverse read
                                      // failed or too much noise
                int reverseCount = (int) (reverseDepth * reversePercentage);

                // Records with both depths zero are skipped because their combined fraction would
                // be undefined.
                if (forwardDepth == 0 && reverseDepth == 0) {
                    continue;
                }

                newDet.setForwardDepth(forwardDepth);
                newDet.setForwardCount(forwardCount);

                newDet.setReverseDepth(reverseDepth);
                newDet.setReverseCount(reverseCount);

                newDet.setReadType(CONSENSUS_READ_TYPE);

                det.add(newDet);

                aProj.add(newDet);

                // add similar "individual" read type records
                newDet = aProj.makeDetectedSampleVariantTuple();
                newDet.setSample(det.get(det.size() - 1).getSample());
                newDet.setVariant(det.get(det.size() - 1).getVariant());
                newDet.setCanonicalVariant(det.get(det.size() - 1).getCanonicalVariant());

                // slightly different forward and reverse percentages from
                // consensus/summary read types
                newDet.setForwardDepth(forwardDepth + rand.nextInt(10));
                // Adding fixed counts can push a count above its depth when the depth is small,
                // giving fractions above 1.
                newDet.setForwardCount(forwardCount + 20);

                newDet.setReverseDepth(reverseDepth + rand.nextInt(20));
                newDet.setReverseCount(reverseCount + 30);

                newDet.setReadType(INDIVIDUAL_READ_TYPE);

                det.add(newDet);

                aProj.add(newDet);
            }
        }

        return det.toArray(new DetectedSampleVariantTuple[0]);
    }

    public static void testingExamplePopulateData(AmpliconProject ap) {
        // reference sequences
        int numRef = 3;

        // different variants associated with reference
        int numVarPerRef = 2;

        // different samples
        int numSamp = 15;

        // with probability 30% a variant "observed" in one of the samples
        generateRandom(ap, numRef, numVarPerRef, numSamp);
    }

    public static void testingExampleUsingData(AmpliconProject ap) {
        HashSet<Variant> knownVariants = new HashSet<Variant>(ap.getVariants());

        Iterator<Sample> iter = ap.getSamples().iterator();
        while (iter.hasNext()) {
            Sample s = iter.next();
            Set<DetectedSampleVariantTuple> sampVar = s.getDetectedSampleVariants();
            if (sampVar == null) {
                System.out.println("Sample " + s.getName() + " has no detected variants");
                continue;
            }
            Iterator<DetectedSampleVariantTuple> iter2 = sampVar.iterator();
            while (iter2.hasNext()) {
                DetectedSampleVariantTuple svt = iter2.next();
                Variant v = svt.getVariant();
                System.out.print("Sample " + s.getName() + " had detected variant " + v.getName() + " of refseq " + v.getReferenceSeq().getName());
                knownVariants.remove(v);
                System.out.print(" with combined percent ");
                float combinedFract = svt.getCombinedFraction();
                if (combinedFract == UNDEFINED_FRACTION) { // zero combined depth
                    System.out.print("undefined");
                } else {
                    System.out.print((combinedFract * 100) + "% (" + svt.getCombinedDepth() + ")");
                }
                System.out.print(" with forward percent ");
                float forwardFract = svt.getForwardFraction();
                if (forwardFract == UNDEFINED_FRACTION) {
                    System.out.print("undefined");
                } else {
                    System.out.print((forwardFract * 100) + "% (" + svt.getForwardCount() + "/" + svt.getForwardDepth() + ")");
                }
                System.out.print(" with reverse percent ");
                float reverseFract = svt.getReverseFraction();
                if (reverseFract == UNDEFINED_FRACTION) {
                    System.out.print("undefined");
                } else {
                    System.out.print((reverseFract * 100) + "% (" + svt.getReverseCount() + "/" + svt.getReverseDepth() + ")");
                }
                System.out.println("");
            }
        }

        if (knownVariants.size() > 0) {
            System.out.println("The following variants were part of the project but not detected as being associated with any sample:");

            Iterator<Variant> iter3 = knownVariants.iterator();
            while (iter3.hasNext()) {
                Variant v = iter3.next();
                System.out.println("Var =" + v.getName() + " from refseq " + v.getReferenceSeq().getName());
            }
        } else {
            System.out.println("All known variants were detected on at least with 1 or more samples");
        }

    }

    /**
     * Shared factories used by isInConfidenceInterval; each call still builds its own
     * distributions and solvers.
     */
    public static final DistributionFactory distFactory = DistributionFactory.newInstance();
    public static final UnivariateRealSolverFactory solveFactory = UnivariateRealSolverFactory.newInstance();

    /**
     * Checks whether an estimate lies within the exact binomial confidence
     * interval of x successes out of n trials, with bounds taken from the F
     * distribution.
     * 
     * @param estimate
     * @param x
     * @param n
     * @param alpha
     * @return whether the estimate lies within the confidence interval
     */
    public static boolean isInConfidenceInterval(double estimate, int x, int n, double alpha) {
        // Exact (Clopper-Pearson style) binomial interval built from F-distribution quantiles;
        // lower stays 0 when x is 0 and upper stays 1 when x equals n, because the F distribution
        // would need a zero degree of freedom at those ends.
        double lower = 0;
        // Each tail gets alpha/2, so with alpha 0.05 the root sought is where the F cumulative
        // probability reaches 0.975.
        final double solveFor = 1 - alpha / 2;

        // calculate lower bound
        if (x != 0) {
            // Lower-bound F quantile uses 2(n-x+1) and 2x degrees of freedom; for x=3, n=10 that
            // is F(16, 6).
            double df1 = 2 * (n - x + 1);
            double df2 = 2 * x;
            final FDistribution fdist = distFactory.createFDistribution(df1, df2);

            UnivariateRealFunction f = new UnivariateRealFunction() {
                public double value(double point) throws FunctionEvaluationException {
                    try {
                        return fdist.cumulativeProbability(point) - solveFor;
                    } catch (MathException e) {
                        throw new FunctionEvaluationException(point, e.getMessage());
                    }
                }
            };

            BrentSolver solver = (BrentSolver) solveFactory.newBrentSolver(f);
            try {
                // Bracket [0, 10000] assumes the quantile lies inside it; if the solver fails the
                // error is only logged and the bound keeps its default, so the interval silently
                // widens to 0 or 1 on that side.
                solver.solve(0, 10000);
                double fVal = solver.getResult();

                // Lower bound p_L = x / (x + (n-x+1)F); for x=3, n=10 this gives roughly 0.07.
                lower = x / (x + (n - x + 1) * fVal);
            } catch (MathException e) {
                log.error("Couldn't properly estimate lower bound of " + x + "/" + n);
            }

        }

        // calculate upper bound
        double upper = 1;
        if (x < n) {
            // Upper-bound F quantile uses 2(x+1) and 2(n-x) degrees of freedom; for x=3, n=10 that
            // is F(8, 14).
            double df1 = 2 * (x + 1);
            double df2 = 2 * (n - x);
            final FDistribution fdist = distFactory.createFDistribution(df1, df2);

            UnivariateRealFunction f = new UnivariateRealFunction() {
                public double value(double point) throws FunctionEvaluationException {
                    try {
                        return fdist.cumulativeProbability(point) - solveFor;
                    } catch (MathException e) {
                        throw new FunctionEvaluationException(point, e.getMessage());
                    }
                }
            };

            BrentSolver solver = (BrentSolver) solveFactory.newBrentSolver(f);
            try {
                solver.solve(0, 10000);
                double fVal = solver.getResult();
                // Upper bound p_U = (x+1)F / (n-x + (x+1)F); for x=3, n=10 this gives roughly
                // 0.65.
                upper = (x + 1) * fVal / (n - x + (x + 1) * fVal);
            } catch (MathException e) {
                log.error("Couldn't properly estimate upper bound of " + x + "/" + n);
            }
        }

        // Both ends inclusive; an estimate of -1 (undefined) is always outside because lower is
        // never below 0.
        return lower <= estimate && estimate <= upper;
    }

    public static void main(String[] args) {

        AmpliconProject ap = new AmpliconProject(new EventHubAdapter<AmpliconProject>());

        // reference sequences
        int numRef = 3;

        // different variants associated with reference
        int numVarPerRef = 2;

        // different samples
        int numSamp = 15;

        // with probability 30% a variant "observed" in one of the samples
        generateRandom(ap, numRef, numVarPerRef, numSamp);
        testingExampleUsingData(ap);
    }

    /**
     * @return the readType
     */
    public final int getReadType() {
        return this.readType;
    }

    /**
     * @param readType
     *            the readType to set
     */
    public final void setReadType(int readType) {
        this.readType = readType;
    }

    /**
     * @return the canonicalVariant
     */
    public final CanonicalVariant getCanonicalVariant() {
        return this.canonicalVariant;
    }

    /**
     * @param canonicalVariant
     *            the canonicalVariant to set
     */
    public final void setCanonicalVariant(CanonicalVariant canonicalVariant) {
        this.canonicalVariant = canonicalVariant;
    }

}
