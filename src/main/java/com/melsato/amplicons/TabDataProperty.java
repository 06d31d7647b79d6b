package com.melsato.amplicons;

/** Properties which hold data associated with particular
	tabs in our tabbed pane.
*/
public enum TabDataProperty
{
/**
 * Order is by declaration, and any ordinal-based use depends on it.
 */
ProjectTab, VariantsTab, GlobalAlignTab, ConsensusAlignTab, FlowgramsTab
}
