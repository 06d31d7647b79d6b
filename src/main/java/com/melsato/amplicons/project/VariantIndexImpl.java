/*
 * Wraps a PrimaryPdrIndexImpl for Variant that indexes by name and passes every name-only
 * operation straight to it. The reference-aware queries filter that index's per-name results.
 */
package com.melsato.amplicons.project;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * An index of variants by name, also allowing lookup by name and reference.
 */
public final class VariantIndexImpl implements VariantIndex {

    private final PrimaryPdrIndex<Variant> _nameIndex;

    /**
     * Returns false at the first reference seen twice, compared through HashSet equality; two null
     * references also count as a repeat.
     */
    private static boolean areRefsUnique (Collection<Variant> variants) {
        Set<ReferenceSequence> seen = new HashSet();
        for (Variant variant : variants) {
            ReferenceSequence ref = variant.getReferenceSeq();
            if (seen.contains(ref)) {
                return false;
            }
            seen.add(ref);
        }
        return true;
    }
    
    public VariantIndexImpl(final AmpliconProject project) {
        this._nameIndex = new PrimaryPdrIndexImpl(project, Variant.class);
    }

    @Override
    public void detach() {
        this._nameIndex.detach();
    }

    @Override
    public Collection<Variant> getAll(final String name) {
        return this._nameIndex.getAll(name);
    }


    @Override
    public Set<String> getNames() {
        return this._nameIndex.getNames();
    }

    @Override
    public boolean areNamesUniqueAndNonEmpty() {
        return this._nameIndex.areNamesUniqueAndNonEmpty();
    }

    @Override
    public Collection<Variant> getAll(String name, ReferenceSequence reference) {
        // Empty when the name is unknown or no variant under it has this reference.
        Collection<Variant> all = new LinkedList();
        for (Variant variant : this._nameIndex.getAll(name)) {
            // Matching uses ==, so only the very same ReferenceSequence instance counts.
            if (variant.getReferenceSeq() == reference) all.add(variant);
        }
        return all;
    }

    /**
     * Fails on the first null or blank name, or on any name held by two variants with the same
     * reference. For example, name X with variants on R1 and R1 gives false.
     */
    @Override
    public boolean areNameRefsUniqueAndNonEmpty() {
        Collection<String> names = this._nameIndex.getNames();
        for (String name : names) {
            if (name == null || name.trim().length() == 0) {
                return false;
            }
            Collection<Variant> variants = this._nameIndex.getAll(name);
            if (!areRefsUnique(variants)) return false;
        }
        return true;
    }

}
