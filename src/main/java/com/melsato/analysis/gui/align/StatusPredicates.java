/*
 * Supplies shared predicates over a variant's global status for use in filtering. There is one
 * that accepts everything, one each for accepted, rejected and putative, and an OR of accepted and
 * putative. Each predicate's toString gives its display name.
 */
package com.melsato.analysis.gui.align;

import com.melsato.Predicate;
import com.melsato.PredicateUtils;
import com.melsato.PredicateUtilsImpl;
import com.melsato.amplicons.project.Variant;

public final class StatusPredicates {
    private static PredicateUtils PREDICATE_UTILS = new PredicateUtilsImpl();
    
    // Wraps a predicate so that toString() returns the given name
    private static Predicate<Variant> getNamed(final Predicate<Variant> p, final String name) {
        final Predicate<Variant> named = new Predicate<Variant>() {
            public boolean evaluate(final Variant v) { return p.evaluate(v); }
            public String toString() { return name; }
        };
        return named;
    }
    private static class BasicStatusPredicate implements Predicate<Variant> {
        private final Variant.VariantStatus _status;
        private BasicStatusPredicate(final Variant.VariantStatus status) { _status = status; }
        /**
         * Enum constants are compared by identity.
         */
        public final boolean evaluate(final Variant v) { return v.getGlobalStatus() == _status; }
        public final String toString() { return _status.getUserName(); }
    }

    public static final Predicate<Variant> ALL  = new Predicate<Variant>() {
        public boolean evaluate(final Variant v) { return true; }
        public String toString() { return "All"; }
    };

    public static final Predicate<Variant> ACCEPTED = new BasicStatusPredicate(Variant.VariantStatus.ACCEPTED);
    public static final Predicate<Variant> REJECTED = new BasicStatusPredicate(Variant.VariantStatus.REJECTED);         
    public static final Predicate<Variant> PUTATIVE = new BasicStatusPredicate(Variant.VariantStatus.PUTATIVE);   
    /**
     * Relies on textual initialization order: PREDICATE_UTILS, ACCEPTED and PUTATIVE are set
     * above. The name is built from their toString, giving the two user names joined by "or".
     */
    public static final Predicate<Variant> ACCEPTED_AND_PUTATIVE = getNamed(PREDICATE_UTILS.getOr(ACCEPTED, PUTATIVE), ACCEPTED + " or " + PUTATIVE);         
}
