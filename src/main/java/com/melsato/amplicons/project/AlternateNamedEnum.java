package com.melsato.amplicons.project;

/**
 * AlternateNamedEnum - provides multiple names for individual enumerations
 * 
 */
public interface AlternateNamedEnum
{
    /**
     * Each returned name is a key for valueOf in the registry; two constants returning the same
     * name leave only the later one found.
     */
    public String[] getAlternateNames();
}
