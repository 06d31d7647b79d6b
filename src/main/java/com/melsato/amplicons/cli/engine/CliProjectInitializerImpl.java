/*
 * Prepares a new project by running an initialization script from the system library directory.
 * The script name comes from a system property or a default, and a Context rooted at that
 * directory gets the project attached. CliRunner then runs the script with the
 * project-initialization command set and returns its messages. The project is detached in a
 * finally block, so it is cleared even when the run throws.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.FileUtils;
import com.melsato.FileUtilsImpl;
import com.melsato.Pair;
import com.melsato.amplicons.cli.CliConfig;
import com.melsato.amplicons.cli.CliConfigImpl;
import com.melsato.amplicons.cli.CliRunner;
import com.melsato.amplicons.cli.CliRunnerCallback;
import com.melsato.amplicons.cli.CliRunnerImpl;
import com.melsato.amplicons.cli.CommandSet;
import com.melsato.amplicons.cli.ReaderFactory;
import com.melsato.amplicons.project.AmpliconProject;

import java.io.File;
import java.io.Reader;
import java.util.List;

public class CliProjectInitializerImpl implements CliProjectInitializer {
	private static final String SCRIPT_PROPERTY = "com.melsato.amplicons.cli.newProjectInitScript";
	private static final String DEFAULT_SCRIPT = "newProjectInit.ava";

	private final CliUtils cliUtils;

	public CliProjectInitializerImpl(CliUtils cliUtils) {
		this.cliUtils = cliUtils;
	}

	public List<CliMessage> initialize(CliRunnerCallback callback, AmpliconProject project) {
		assert project != null : "Project to initialize must not be null";

		FileUtils fileUtils = new FileUtilsImpl();
		File sysLibDir = cliUtils.getSysLibDirProperty();
		// Setting the system property replaces the default script name, which is resolved against
		// the library directory.
		File scriptFile = fileUtils.resolveFile(sysLibDir, System.getProperty(SCRIPT_PROPERTY, DEFAULT_SCRIPT));
		Context context = new ContextImpl(sysLibDir, sysLibDir, CliConstants.DEFAULT_MAX_STACK_DEPTH);
		context.setProject(project);
		ReaderFactory readerFactory = cliUtils.getFileReaderFactory(scriptFile);
		Pair<String, Reader> pair = readerFactory.getReader();

		CliConfig config = new CliConfigImpl(CommandSet.PROJECT_INITIALIZATION);
		CliRunner cliRunner = new CliRunnerImpl();
		try {
			// The factory supplies both the script reader and the name paired with it, and a
			// DummyReader is passed as user input.
			return cliRunner.run(callback, config, context, new DummyReader(), pair.getFirst(),
					pair.getSecond());
		} finally {
			context.clearProject(false);
		}
	}
}
