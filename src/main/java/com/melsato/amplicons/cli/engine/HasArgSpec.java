/*
 * Lets a handler describe the options and flags its command accepts.
 */
package com.melsato.amplicons.cli.engine;

public interface HasArgSpec {
	public ArgSpec getArgSpec();
}
