/*
 * Result of running input: an end-of-stream flag plus collected messages.
 */
package com.melsato.amplicons.cli.engine;

import java.util.List;

public interface ExecutionResult {
	public boolean isEos();
	
	public List<CliMessage> getMessages();
}
