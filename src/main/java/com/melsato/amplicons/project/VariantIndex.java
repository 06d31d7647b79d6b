/*
 * Variant-specific name-and-reference index type that adds no members of its own.
 */
package com.melsato.amplicons.project;

public interface VariantIndex extends PrimaryPdrWithReferenceIndex<Variant> {    
    
}
