/*
 * The five classes a CliMessage reports through getMessageClass.
 */
package com.melsato.amplicons.cli.engine;

public enum CliMessageClass {
	ERROR, IGNORED_ERROR, INFO, PROPAGATED_ERROR, WARNING
}
