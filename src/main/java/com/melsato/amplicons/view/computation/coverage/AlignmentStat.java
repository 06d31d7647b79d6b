/*
 * Selects which alignment count or percentage a coverage sum adds up.
 */
package com.melsato.amplicons.view.computation.coverage;

public enum AlignmentStat {
	Forward, Reverse, ForwardPercent, ReversePercent, Total
}
