/*
 * Sets up a new AmpliconProject and returns the messages produced while doing so.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.cli.CliRunnerCallback;
import com.melsato.amplicons.project.AmpliconProject;

import java.util.List;

public interface CliProjectInitializer {
	List<CliMessage> initialize(CliRunnerCallback callback, AmpliconProject project);
}
