package com.melsato.amplicons.project;

/**
 * Immutable holder, built only inside this package, used to normalize a pattern before any Variant
 * exists.
 */
public class VariantReferenceActionsImpl implements VariantReferenceActions {

    private String actions;
    private ReferenceSequence refSeq;

    /*
     * Really just a way to temporarily hold a Variant or a hypothetical Variant in context of 
     * a designated ReferenceSequence
     */
    VariantReferenceActionsImpl(ReferenceSequence refSeq, String actions){
        this.actions = actions;
        this.refSeq = refSeq;
    }

    @Override
    public final String getActions(){ return this.actions; }

    @Override
    public final ReferenceSequence getReferenceSeq(){ return this.refSeq; }
    
}
