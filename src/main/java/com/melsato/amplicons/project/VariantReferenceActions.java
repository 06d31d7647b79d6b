package com.melsato.amplicons.project;

/*
 * Really just a way to temporarily hold a Variant or a hypothetical Variant in context of 
 * a designated ReferenceSequence
 */
public interface VariantReferenceActions {
    /**
     * Lets a stored Variant and a bare ref/pattern pair go through the same normalization.
     */
    ReferenceSequence getReferenceSeq();
    String getActions();
}
