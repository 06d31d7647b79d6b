/*
 * Turns a Variant's action list into per-position constraints on reference bases and on
 * insertions, plus the span those constraints cover, the leftmost non-match position and the
 * positions after which new insertions are forbidden. The constructor computes all of this once,
 * through init, on a scale relative to the start of the variant's reference sequence.
 * computePercents then walks a sample's consensus alignment file line by line. For each line it
 * asks ReferenceVariantConstraintPositions whether the line covers and carries each variant, and
 * adds the read counts to one DetectedSampleVariantTuple per variant before printing them. main
 * loads a project named on the command line and runs this for every pair of reference and sample.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.ProgressModel;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.GuiSaveCallback;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.view.cells.VariantActionListRecord;
import com.melsato.amplicons.view.cells.VariantOneActionRecord;
import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignGroupParser;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AlignMeta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariantConstraints {
    private static final Log log = LogFactory.getLog(VariantConstraints.class);

    private Variant variant;
    
    /**
     * Keyed by 1-based offset within the reference sequence; a later action at the same position
     * overwrites an earlier one.
     */
    private Map<Integer,String> baseConstraints;
    /**
     * Keyed by the position of the base just before the insertion, on the same scale as
     * baseConstraints.
     */
    private Map<Integer,String> insertConstraints;
    /**
     * Positions p where p and p+1 are both base-constrained and p has no insertion constraint, so
     * nothing may be inserted after p.
     */
    private Set<Integer> insertsDisallowed;
    /**
     * With no constraints at all, minPos stays at sequence length + 1 and maxPos at -1, so minPos
     * > maxPos marks an empty span.
     */
    private int minPos;
    private int maxPos;
    /**
     * Left at 0 when the variant has no insertion and no base action other than 'm'.
     */
    private int minMismatchPos;

    public VariantConstraints(Variant variant) {
        this.variant = variant;
        this.baseConstraints = new HashMap<>();
        this.insertConstraints = new HashMap<>();
        this.insertsDisallowed = new HashSet<>();
        // Must run after the three collections above exist, because init fills them.
        init();
    }

    /**
     * Parse the actions from this variant, and apply them to the
     * two constraints maps (identity of base or insertion) for each position.
     * Also note positions where inserts are forbidden.
     */
    private void init() {
        // All derived state comes from one pass over the trimmed actions followed by sorting of
        // the positions; the setters below never rerun this, so replacing a map leaves minPos,
        // maxPos and insertsDisallowed stale.
        VariantActionListRecord vParser = new VariantActionListRecord(variant);
        vParser.explodeList();
        List<VariantOneActionRecord> actionList = vParser.getTrimmedActions();
        ReferenceSequence ref = variant.getReferenceSeq();
        int startPos = ref.getStartPos();
        // One past the last valid position, used as a sentinel meaning that no position has been
        // seen yet.
        int beyondHighestPosition = ref.getSequence().length() + 1;
        int leftMostMismatch = beyondHighestPosition;
        for (VariantOneActionRecord act : actionList) {
            char actionType = act.getAction();
            if (actionType == 'i') {
                // the insertion's begin is the *following* location, so step back one.
                int position = act.getBegin() - 1 - (startPos - 1);
                insertConstraints.put(position, act.getShowString());
                if (position < leftMostMismatch) {
                    leftMostMismatch = position;
                }
            }
            else {
                // Converts to a 1-based offset in the reference, for example startPos 101 and
                // begin 105 give 5.
                int position = act.getBegin() - (startPos - 1);
                baseConstraints.put(position, act.getShowString());
                // Insertions above lower leftMostMismatch unconditionally; here only base actions
                // other than 'm' do.
                if (actionType != 'm' && position < leftMostMismatch) {
                    leftMostMismatch = position;
                }
            }
        }
        // Sorted copies of the keys supply the lowest and highest constrained positions and drive
        // the adjacency scan below.
        List<Integer> refBasePositions = new ArrayList<>(baseConstraints.keySet());
        Collections.sort(refBasePositions);
        List<Integer> insertBasePositions = new ArrayList<>(insertConstraints.keySet());
        Collections.sort(insertBasePositions);
        // Starts from the empty-span sentinels, and each non-empty map then widens the span; for
        // example, bases at 5 and 9 with an insertion at 4 give minPos 4 and maxPos 9.
        this.minPos = beyondHighestPosition;
        this.maxPos = -1;
        if (refBasePositions.size() > 0) {
            minPos = refBasePositions.get(0);
            maxPos = refBasePositions.get(refBasePositions.size() - 1);
        }
        if (insertBasePositions.size() > 0) {
            minPos = Math.min(insertBasePositions.get(0), minPos);
            maxPos = Math.max(insertBasePositions.get(insertBasePositions.size() - 1), maxPos);
        }
        
        // 'm' actions do not count toward the leftmost mismatch position.
        setMinMismatchPos((leftMostMismatch == beyondHighestPosition) ? 0 : leftMostMismatch);

        // no new insertion is allowed between two adjacent constrained bases,
        // unless an insertion constraint already exists there.
        Integer lastPos = null;
        // Example: bases at 5, 6 and 7 with an insertion constraint at 6 give {5}, because the
        // pair 6,7 is skipped when 6 already has an insertion constraint.
        for (Integer basePos : refBasePositions) {
            if (lastPos != null && 
                lastPos.intValue() == basePos.intValue() - 1 && 
               !insertConstraints.containsKey(lastPos)) 
                {
                insertsDisallowed.add(lastPos);
            }
            lastPos = basePos;
        }
    }

    /**
     * Returns the live map, so changes made through it alter these constraints directly.
     */
    public final Map<Integer,String> getBaseConstraints() {
        return baseConstraints;
    }
    public final void setBaseConstraints(Map<Integer,String> baseConstraints) {
        this.baseConstraints = baseConstraints;
    }
    public final Map<Integer,String> getInsertConstraints() {
        return insertConstraints;
    }
    public final void setInsertConstraints(Map<Integer,String> insertConstraints) {
        this.insertConstraints = insertConstraints;
    }
    public final Set<Integer> getInsertsDisallowed() {
        return insertsDisallowed;
    }
    public final void setInsertsDisallowed(Set<Integer> insertsDisallowed) {
        this.insertsDisallowed = insertsDisallowed;
    }
    public final int getMaxPos() {
        return maxPos;
    }
    public final void setMaxPos(int maxPos) {
        this.maxPos = maxPos;
    }
    public final int getMinPos() {
        return minPos;
    }
    public final void setMinPos(int minPos) {
        this.minPos = minPos;
    }
    public final int getMinMismatchPos() {
        return minMismatchPos;
    }
    public final void setMinMismatchPos(int minMismatchPos) {
        this.minMismatchPos = minMismatchPos;
    }
    public final Variant getVariant() {
        return variant;
    }
    public final void setVariant(Variant variant) {
        this.variant = variant;
    }

    /**
     * For each Variant of this reference sequence, uses its constraints and a
     * new DetectedSampleVariantTuple to count forward/reverse depth and variant
     * reads over the sample's consensus alignment file, then prints the results.
     * The first align line of the file describes the reference sequence.
     */
    public static void computePercents(ReferenceSequence refSeq, Sample sample, 
                               Map<Variant,VariantConstraints> varConstraintsMap) 
    {
        AmpliconProject ap = refSeq.getAmpliconProject();
        // When the sample has no non-empty global alignment for this reference, nothing is
        // counted, registered or printed.
        if (!ap.hasNonEmptyGlobalAlignmentResult(sample, refSeq)) {
            return;
        }
        File allReadsFile = ap.getConsensusAlignmentFile(sample, refSeq);
        AlignGroup alignGroup = new AlignGroup(ap);
        // One-element arrays let the anonymous ProgressModel record the parser's latest progress
        // and text, since it cannot assign captured local variables.
        final double[] parseProgress = new double[1];
        final String[] parseText = new String[1];
        ProgressModel progressAdapter = new ProgressModel() {
            
            @Override
            public void start(boolean enableCancel) {
            }

            @Override
            public void setProgress(double progress) {
                parseProgress[0] = progress;
                log.info("Progress = " + progress);
            }

            @Override
            public void finish() {
            }

            public void cancel() {
            }

            @Override
            public void setText(String format) {
                parseText[0] = format;
            }
        };
        
        // Parallel lists: index i in varConstrList and in varDetectList refers to the same
        // variant, and both the counting loop and the printing loop rely on that.
        ArrayList<VariantConstraints> varConstrList = new ArrayList<>();
        ArrayList<DetectedSampleVariantTuple> varDetectList = new ArrayList<>();
        // Constraints are built only for variants missing from varConstraintsMap, so the map works
        // as a cache across calls; every call still creates a fresh tuple for each variant and
        // adds it to the project.
        for (Variant var : refSeq.getVariants()) {
            VariantConstraints vConstr = varConstraintsMap.get(var);
            if (vConstr == null) {
                vConstr = new VariantConstraints(var);
                varConstraintsMap.put(var, vConstr);
            }
            varConstrList.add(vConstr);
            DetectedSampleVariantTuple varTuple = ap.makeDetectedSampleVariantTuple();
            varTuple.setVariant(var);
            varTuple.setSample(sample);
            varDetectList.add(varTuple);
            ap.add(varTuple);
        }
        if (varConstrList.size() == 0) {
            return;
        }
        AlignGroupParser parser = null;
        try {
            parser = new AlignGroupParser(alignGroup, progressAdapter, allReadsFile);
            alignGroup.setReferenceSequence(refSeq);
            // The first line is consumed as the reference description, so read counting starts
            // with the second line.
            AlignLine refIntro = parser.nextAlignLine();
            ReferenceVariantConstraintPositions positions = 
                    new ReferenceVariantConstraintPositions(refSeq, refIntro);
            AlignLine alignLine;
            while ((alignLine = parser.nextAlignLine()) != null) {
                for (int i = 0; i < varConstrList.size(); i++) {
                    VariantConstraints varConstr = varConstrList.get(i);
                    // A line that does not cover this variant's constrained positions adds neither
                    // depth nor counts.
                    if (!positions.hasCoverage(alignLine,varConstr)) {
                        continue;
                    }
                    DetectedSampleVariantTuple varDetect = varDetectList.get(i);
                    AlignMeta lineMeta = alignLine.getMeta();
                    // Every covering line adds to depth, but the counts grow only when the line
                    // also carries the variant; for example, a covering line with 30 forward and
                    // 10 reverse reads that shows the variant adds 30 and 10 to both depth and
                    // count.
                    int addedForward = lineMeta.getForwardReadCount();
                    int addedReverse = lineMeta.getReverseReadCount();
                    varDetect.addForwardDepth(addedForward);
                    varDetect.addReverseDepth(addedReverse);
                    if (positions.hasVariant(alignLine,varConstr)) {
                        varDetect.addForwardCount(addedForward);
                        varDetect.addReverseCount(addedReverse);
                    }
                }
            }
        }
        catch (IOException e) {
            // An IOException stops the parse, and the counts gathered so far are still printed
            // below.
            log.error("Error trying to parse " + allReadsFile.getAbsolutePath() + ": " + e);
        }
        finally {
            // parser is still null if the AlignGroupParser constructor throws, which is why close
            // is guarded.
            if (parser != null) {
                parser.close();
            }
        }
        System.out.println("Sample = " + sample.getName() + ", Reference=" + refSeq.getName());
        for (int i = 0; i < varConstrList.size(); i++) {
            DetectedSampleVariantTuple varDetect = varDetectList.get(i);
            try {
                // Before the first record only, the output of dumpRecord(true) is printed once.
                if (i == 0) {
                    System.out.println(varDetect.dumpRecord(true));
                }
                System.out.println(varDetect.dumpRecord());
            }
            catch (Exception e) {
                // When a dump fails, the failure is logged and the summary line for that variant
                // is still printed.
                log.error("Error dumping variant record", e);
            }
            System.out.println("Var=" + varDetect.getVariant().getName() + 
                    " f=" + varDetect.getForwardFraction() + 
                    " r=" + varDetect.getReverseFraction() + 
                    " c=" + varDetect.getCombinedFraction());
        }
    }
    
    public static void main(String[] args) {
        // args[0] is the project location; running with no argument throws
        // ArrayIndexOutOfBoundsException.
        String projectLocation = args[0];
        AmpliconProject project = new AmpliconProject(projectLocation);
        AmpGlobal.setCurrentProject(project);
        project.getEventHub().setSilent(true);
        try {
            project.load();
            Set<Variant> vars = project.getVariants();
            // Constraints built here are reused through vMap by every later computePercents call
            // instead of being rebuilt.
            Map<Variant,VariantConstraints> vMap = new HashMap<>();
            for (Variant var : vars) {
                System.out.println("Variant " + var.getName() + " = " + var.getActions());
                VariantConstraints vCons = new VariantConstraints(var);
                vMap.put(var, vCons);
                System.out.println("Min=" + vCons.minPos + ", Max=" + vCons.maxPos);
                System.out.println("RefPositions....");
                for (Map.Entry<Integer,String> entry : vCons.baseConstraints.entrySet()) {
                    System.out.println(entry.getKey() + "=" + entry.getValue());
                }
                System.out.println("Insertions....");
                for (Map.Entry<Integer,String> entry : vCons.insertConstraints.entrySet()) {
                    System.out.println(entry.getKey() + "=" + entry.getValue());
                }
                System.out.println("=========================");
            }
            for (ReferenceSequence ref : project.getReferenceSequences()) {
                for (Sample samp : project.getSamples()) {
                    computePercents(ref, samp, vMap);
                }
            }
            // Saves the project, which now also holds the DetectedSampleVariantTuple records added
            // by computePercents.
            project.userSave(new GuiSaveCallback(project));
        }
        catch (IOException e) {
            // A failed load is only logged, and no counting or saving happens after it.
            log.error("Couldn't load project from " + projectLocation + " (" + e + ")");
        }
    }
}
