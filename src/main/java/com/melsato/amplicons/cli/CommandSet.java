package com.melsato.amplicons.cli;

/**
 * Indicates some subset of the 
 * {@link CliConfig supported commands.}
 */
public enum CommandSet {
    /** Every supported command. */
    ALL,
    /** Those commands supported by the GUI. */
    GUI,
    /** Commands that can be used to initialize a project. */
    PROJECT_INITIALIZATION;

}
