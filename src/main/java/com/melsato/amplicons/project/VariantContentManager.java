/*
 * Groups individual Variants under CanonicalVariants keyed by the pair (reference, canonical
 * pattern). The canonical pattern comes from running the action list through
 * VariantActionListRecord: explodeList, then contractList, then goodString(). Four maps are kept
 * in step: key to CV, reference to CVs, CV to variants, and variant to CV. add, remove, reinsert
 * and replaceOrAddCanonicalVariant update the CV/variant pair together, so lookups agree in both
 * directions. New CanonicalVariants and realized placeholder Variants are built by, and registered
 * with, the owning AmpliconProject. integrateProjectVariants and integrateAlignmentVariants fill
 * the index from the project's variants and from per-sample pattern files.
 */
package com.melsato.amplicons.project;

import com.melsato.amplicons.project.backindex.ContentPairWithEquals;
import com.melsato.amplicons.project.backindex.OneToMany;
import com.melsato.amplicons.view.cells.VariantActionListRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Groups variants that have the same reference and canonicalized pattern
// under a single CanonicalVariant.

public class VariantContentManager {

    private static final Log LOG = LogFactory.getLog(VariantContentManager.class);

    private final AmpliconProject _project;
    /**
     * Every lookup builds a fresh pair, so finding a stored entry depends on the pair's equals and
     * hashCode comparing its contents rather than identity.
     */
    private final Map<ContentPairWithEquals<ReferenceSequence, String>, CanonicalVariant> _canonicalMap =
            new HashMap();
    /**
     * Records each reference's CanonicalVariants; an entry is added when a CV is created here and
     * swapped when replaceOrAddCanonicalVariant installs a different CV for the same key.
     */
    private final OneToMany<ReferenceSequence, CanonicalVariant> _referenceToCanonicalMap = new OneToMany();
    /**
     * This map and _individualToCanonicalMap mirror each other, and every method that changes one
     * changes the other in the same step.
     */
    private final OneToMany<CanonicalVariant, Variant> _canonicalToIndividualMap = new OneToMany();
    private final Map<Variant, CanonicalVariant> _individualToCanonicalMap = new HashMap();

    public VariantContentManager(AmpliconProject project) {
        this._project = project;
    }

    /**
     * Read-only lookup that never creates a CV. It canonicalizes the pattern the same way add
     * does, so two spellings of the same actions find the same CV, and it returns null on
     * insufficient input or when no CV exists.
     */
    public final CanonicalVariant getCanonicalVariant(ReferenceSequence ref, String pattern) {

        if (ref == null
                || ref.getSequence() == null
                || pattern == null) {
            String err = "Refseq not sufficiently defined for lookup of Canonical Variant"
                    + (ref == null ? "<null>" : ref.getName() + "/" + ref.getRecordId());
            LOG.error(err);
            return null;
        }

        VariantReferenceActions varRef = new VariantReferenceActionsImpl(ref, pattern);
        VariantActionListRecord varRecord = new VariantActionListRecord(varRef);
        // Explode then contract turns equivalent action lists into one string; every method here
        // repeats these three steps, so changing them in one place would make keys stop matching.
        varRecord.explodeList();
        varRecord.contractList();
        String canonicalPattern = varRecord.goodString();

        ContentPairWithEquals<ReferenceSequence, String> lookupPair =
                new ContentPairWithEquals(ref, canonicalPattern);
        return _canonicalMap.get(lookupPair);
    }

    /**
     * Like the lookup above, but it creates and registers the CV when it is missing. No Variant is
     * attached, so the new CV starts with an empty variant set, which realizeCanonicalVariants
     * later detects.
     */
    public final CanonicalVariant getOrMakeUniqueCanonicalVariant(ReferenceSequence ref, String pattern) {

        if (ref == null
                || ref.getSequence() == null
                || pattern == null) {
            String err = "Refseq not sufficiently defined for integration of Canonical Variant"
                    + (ref == null ? "<null>" : ref.getName() + "/" + ref.getRecordId());
            LOG.error(err);
            return null;
        }

        VariantReferenceActions varRef = new VariantReferenceActionsImpl(ref, pattern);
        VariantActionListRecord varRecord = new VariantActionListRecord(varRef);
        varRecord.explodeList();
        varRecord.contractList();
        String canonicalPattern = varRecord.goodString();

        ContentPairWithEquals<ReferenceSequence, String> lookupPair =
                new ContentPairWithEquals(ref, canonicalPattern);
        CanonicalVariant cv = _canonicalMap.get(lookupPair);

        if (cv == null) {
            // First store in our index
            CanonicalVariant newCV = _project.makeCanonicalVariant();
            newCV.setCanonicalPattern(canonicalPattern);
            newCV.setReferenceSeq(ref);
            // The display name comes from the canonicalized record, not from the caller's pattern
            // string.
            newCV.setGoodName(varRecord.getGoodName());

            _canonicalMap.put(lookupPair, newCV);
            _referenceToCanonicalMap.add(ref, newCV);

            // Now store in the project.
            _project.add(newCV);

            cv = newCV;
        }

        return cv;
    }

    /**
     * A copy is returned, so callers such as realizeAllCanonicalVariants can loop over it while
     * realizing adds CVs to _canonicalMap, which would otherwise break iteration.
     */
    public final Set<CanonicalVariant> getCanonicalVariants() {
        return new HashSet(_canonicalMap.values());
    }

    // This will overwrite any old CV that had the same REF and ACTION list
    // Returns null if the reference wasn't previously pointing to a CV
    // returns the old CV if it was a different object than newCV.
    // returns null if the old CV was newCV itself (noop)
    public final CanonicalVariant replaceOrAddCanonicalVariant(CanonicalVariant newCV) {

        // The stored pattern on newCV is not rewritten; only the map key uses the canonicalized
        // form.
        ReferenceSequence ref = newCV.getReferenceSeq();
        String pattern = newCV.getCanonicalPattern();

        if (ref == null
                || ref.getSequence() == null
                || pattern == null) {
            String err = "Refseq not sufficiently defined for integration of Canonical Variant"
                    + (ref == null ? "<null>" : ref.getName() + "/" + ref.getRecordId());
            LOG.error(err);
            return null;
        }
        // Just in case the pattern hadn't been canonical-ized
        VariantReferenceActions varRef = new VariantReferenceActionsImpl(ref, pattern);
        VariantActionListRecord varRecord = new VariantActionListRecord(varRef);
        varRecord.explodeList();
        varRecord.contractList();
        String canonicalPattern = varRecord.goodString();

        ContentPairWithEquals<ReferenceSequence, String> lookupPair =
                new ContentPairWithEquals(ref, canonicalPattern);
        CanonicalVariant oldCV = _canonicalMap.get(lookupPair);
        // The good name is overwritten on newCV in every branch, including the no-op one.
        newCV.setGoodName(varRecord.getGoodName());

        if (oldCV == null) {
            // No conflict in the canonical map
            _canonicalMap.put(lookupPair, newCV);
            _referenceToCanonicalMap.add(ref, newCV);
        } else if (oldCV != newCV) {
            // We have to migrate old variants from one CV to the other
            Set<Variant> oldVars = _canonicalToIndividualMap.getMany(oldCV);

            _canonicalMap.put(lookupPair, newCV);
            _canonicalToIndividualMap.addAll(newCV, oldVars);
            for (Variant v : oldVars) {
                _individualToCanonicalMap.put(v, newCV);
            }
            _canonicalToIndividualMap.removeAll(oldCV);
            _referenceToCanonicalMap.remove(ref, oldCV);
            _referenceToCanonicalMap.add(ref, newCV);
        } else { // oldCV is newCV
            // newCV was already registered under this key, so only its name changed and null is
            // returned.
            oldCV = null;
        }

        return oldCV;
    }

    public final CanonicalVariant getCanonicalVariant(Variant var) {
        // Null when the variant was never indexed, or was removed or rejected by add.
        return _individualToCanonicalMap.get(var);
    }

    public final Set<Variant> getVariants(CanonicalVariant cv) {
        return _canonicalToIndividualMap.getMany(cv);
    }

    /**
     * When the CV has no variants, it makes a bare Variant through the project and links it both
     * ways. The variant's fields are not filled in and it is not added to the project;
     * realizePlaceHolderVariant does that. Otherwise it returns an existing member.
     */
    public final Variant getPlaceHolderOrRealVariant(CanonicalVariant cv) {
        Set<Variant> currentVars = _canonicalToIndividualMap.getMany(cv);
        if (currentVars.isEmpty()) {
            Variant var = _project.makeVariant();
            _canonicalToIndividualMap.add(cv, var);
            _individualToCanonicalMap.put(var, cv);

            return var;
        } else {
            // Which member is returned is whichever element toArray places first in the set.
            return currentVars.toArray(new Variant[]{})[0];
        }
    }

    public final void realizeAllCanonicalVariants() {
        realizeCanonicalVariants(getCanonicalVariants());
    }

    // If a Canonical Variant has an active variant, leave it as is.
    // Else realize a placeholder (its first variant, or a new one if it has none).
    public final void realizeCanonicalVariants(Collection<CanonicalVariant> cvs) {
        // The loop remembers the first variant seen but cancels as soon as any active record
        // appears. For example, {A inactive, B active} realizes nothing, while {A inactive, C
        // inactive} realizes whichever comes first.
        for (CanonicalVariant cv : cvs) {

            Set<Variant> currentVariants = getVariants(cv);

            if (currentVariants.isEmpty()) {
                // On this path getPlaceHolderOrRealVariant creates and links a new variant, so
                // realizePlaceHolderVariant finds its CV without calling add.
                Variant var = getPlaceHolderOrRealVariant(cv);
                realizePlaceHolderVariant(var);
            } else {
                Variant useVariant = null;
                for (Variant v : _canonicalToIndividualMap.getMany(cv)) {
                    if (useVariant == null) {
                        useVariant = v;
                    }

                    if (v.isActiveRecord()) {
                        useVariant = null;
                        break;
                    }
                }
                if (useVariant != null) {
                    realizePlaceHolderVariant(useVariant);
                }
            }
        }
    }

    public final void realizePlaceHolderVariant(Variant var) {
        // Placeholders realized without an explicit status become PUTATIVE.
        realizePlaceHolderVariant(var, Variant.VariantStatus.PUTATIVE);
    }

    /**
     * Copies the CV's reference, canonical pattern and good name onto var, sets the status, clears
     * the annotation, then adds var to the project.
     */
    public final void realizePlaceHolderVariant(Variant var, Variant.VariantStatus status) {
        CanonicalVariant cv = _individualToCanonicalMap.get(var);

        if (cv == null) {
            // Try again
            add(var, true);
            cv = _individualToCanonicalMap.get(var);
        }

        if (cv == null) {
            LOG.error("Couldn't get variant in as placeholder");
            return;
        }

        var.setReferenceSeq(cv.getReferenceSeq());
        var.setActions(cv.getCanonicalPattern());
        var.setGlobalStatus(status);
        var.setAnnotation("");
        var.setName(cv.getGoodName());

        _project.add(var);
    }

    /**
     * Unlinks the variant in both directions only. The CV stays in _canonicalMap even when it is
     * left empty, so it can later be realized as a placeholder. Returns false if the variant was
     * not indexed.
     */
    public final boolean remove(Variant var) {
        CanonicalVariant cv = _individualToCanonicalMap.get(var);
        if (cv != null) {
            _individualToCanonicalMap.remove(var);
            _canonicalToIndividualMap.remove(cv, var);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Must be called after var's reference is changed, so that it moves to the CV for its new key;
     * the same holds for changePattern.
     */
    public final void changeReference(Variant var) {
        reinsert(var);
    }

    public final void changePattern(Variant var) {
        reinsert(var);
    }

    // If a variant has been changed (reference, action list)
    // Change its CanonicalVariant assignment
    private void reinsert(Variant var) {
        // Remove old variant and where it was
        CanonicalVariant cv = _individualToCanonicalMap.get(var);
        // Unlinking first is required because add returns false straight away for any variant
        // already in _individualToCanonicalMap.
        if (cv != null) {
            _canonicalToIndividualMap.remove(cv, var);
            _individualToCanonicalMap.remove(var);
        }
        // re-insert the new variant into canonical variants
        if (var.isActiveRecord()) {
            // only inserted variants should be added
            add(var, true);
        }
    }

    public final boolean add(Variant var) {
        return add(var, true);
    }

    // Returns true if the variant wasn't already associated with a canonicalVariant
    // Returns false if previous association or addition failed.
    // Adds var to a CanonicalVariant in the map.
    // If addRedundant is false, then don't add var as the (n+1) representative of 
    // the CanonicalVariant
    public final boolean add(Variant var, boolean addRedundant) {

        // This early return makes repeat calls harmless: a variant already linked is never linked
        // to a second CV.
        CanonicalVariant varCV = _individualToCanonicalMap.get(var);
        if (varCV != null) {
            return false;
        }

        ReferenceSequence ref = var.getReferenceSeq();
        String pattern = var.getActions();

        if (ref == null
                || ref.getSequence() == null
                || pattern == null) {
            LOG.debug("Variant not sufficiently defined for integration " + var.getName() + "/" + var.getRecordId());
            return false;
        }

        // The record is built from var itself, so parse errors in its actions are reported through
        // getParsed().
        VariantActionListRecord varRecord = new VariantActionListRecord(var);

        if (varRecord.getParsed().getParseErrors().size() != 0) {
            LOG.error("Error parsing " + pattern + " as variant of " + var.getReferenceSeq().getName() + "/" + var.getReferenceSeq().getRecordId());
            return false;
        }
        varRecord.explodeList();
        varRecord.contractList();
        String canonicalPattern = varRecord.goodString();

        // check if a canonical variant exists and add if not
        ContentPairWithEquals<ReferenceSequence, String> lookupPair =
                new ContentPairWithEquals(ref, canonicalPattern);
        // A CV may be created here even when var is later rejected because addRedundant is false.
        CanonicalVariant cv = _canonicalMap.get(lookupPair);
        if (cv == null) {
            // First store in our index
            CanonicalVariant newCV = _project.makeCanonicalVariant();
            newCV.setCanonicalPattern(canonicalPattern);
            newCV.setReferenceSeq(ref);
            newCV.setGoodName(varRecord.getGoodName());

            _canonicalMap.put(lookupPair, newCV);

            // Now store in the project.
            _project.add(newCV);

            _referenceToCanonicalMap.add(ref, newCV);

            cv = newCV;
        }

        // Add to CV->VariantList map.  Not done if the CV already has variants
        // and addRedundant is false
        Set<Variant> currVars = _canonicalToIndividualMap.getMany(cv);

        // With addRedundant false, var is indexed only as the first member. For a CV that already
        // holds one variant, the method returns false and var gets no reverse link.
        if (currVars.size() > 0) {
            if (addRedundant == false) {
                return false;
            }
        }

        // The reverse link is written only when OneToMany.add reports success, so a refused add
        // does not leave var pointing at cv.
        boolean added = _canonicalToIndividualMap.add(cv, var);
        if (added) {
            _individualToCanonicalMap.put(var, cv);
        } else {
            LOG.error("Variant "
                    + ((var.getName() == null) ? "<null>" : var.getName()) + "/"
                    + ((var.getRecordId() == null) ? "<null>" : var.getRecordId())
                    + " was not in the individual map but was in the canonical list of a cv");
        }
        return added;
    }

    public final void report() {
        // Iterates the project's CV set rather than this index's map, and numbers each CV's
        // variants from 1.
        Set<CanonicalVariant> cvs = _project.getCanonicalVariants();
        for (CanonicalVariant cv : cvs) {
            LOG.debug("Canonical Variant " + cv.getRecordId() + " ref=" + cv.getReferenceSeq().getName()
                    + ", "
                    + " pattern=" + cv.getCanonicalPattern());
            int i = 1;
            for (Variant v : getVariants(cv)) {
                LOG.debug("     Var #" + i + ": " + v.getName() + "==" + v.getActions());
                i++;
            }
        }
    }

    public final void integrateProjectVariants() {
        LOG.debug("Starting integrateProjectVariants()");
        // Variants already indexed are skipped by add's early return, so running this again does
        // not duplicate links.
        for (Variant var : _project.getVariants()) {
            add(var, true);
        }
        LOG.debug("Ending integrateProjectVariants()");
    }

    public final void integrateAlignmentVariants(Sample sample, ReferenceSequence ref) {
        // No file is read unless the project has a non-empty global alignment result for this
        // sample and reference.
        if (!_project.hasNonEmptyGlobalAlignmentResult(sample, ref)) {
            return;
        }

        File varPatternsFile = _project.getAutoDiscoveredVariantFile(sample, ref);

        BufferedReader varReader = null;
        try {
            varReader = new BufferedReader(new FileReader(varPatternsFile));
            String line;
            while ((line = varReader.readLine()) != null) {
                // String.split drops trailing empty strings, so only a line made entirely of tabs
                // yields zero parts. An empty line yields one empty string, which is still passed
                // on as a pattern.
                String[] parts = line.split("\t");
                if (parts.length == 0) {
                    continue;
                }

                String canonicalPattern = parts[0];
                // The first tab-separated field is canonicalized again and only a CanonicalVariant
                // is created; no Variant is attached.
                getOrMakeUniqueCanonicalVariant(ref, canonicalPattern);
            }
        } catch (FileNotFoundException e) {
            LOG.error("Couldn't read " + varPatternsFile.getAbsolutePath()
                    + " to read variants found in Sample " + sample.getName()
                    + " vs " + ref.getName());
        } catch (IOException e) {
            LOG.error("I/O error reading " + varPatternsFile.getAbsolutePath()
                    + " to read variants found in Sample " + sample.getName()
                    + " vs " + ref.getName());
        } finally {
            // The reader is closed on every path. A failure to close is only logged, and the CVs
            // already created stay in place.
            if (varReader != null) {
                try {
                    varReader.close();
                } catch (IOException ex) {
                    LOG.error("Couldn't close file " + varPatternsFile);
                }
            }
        }
    }
}
