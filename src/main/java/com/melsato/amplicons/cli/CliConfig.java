/*
 * Supplies the ScriptExecutor for a given context and message handler factory.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ScriptExecutor;

public interface CliConfig {

	ScriptExecutor getExecutor(Context context, CliMessageHandlerFactory feedbackFactory);
}
