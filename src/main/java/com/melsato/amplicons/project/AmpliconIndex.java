package com.melsato.amplicons.project;

/**
 * Index interface for Amplicons, by name and reference, and names and
 * reference names.
 */
public interface AmpliconIndex extends PrimaryPdrWithReferenceIndex<Amplicon> {
}
