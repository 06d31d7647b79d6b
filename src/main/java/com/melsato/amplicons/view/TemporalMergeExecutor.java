/*
 * Accepts a Runnable to run; when it runs, and on which thread, is left to implementations.
 */
package com.melsato.amplicons.view;

public interface TemporalMergeExecutor {
	void execute(Runnable runner);
}
