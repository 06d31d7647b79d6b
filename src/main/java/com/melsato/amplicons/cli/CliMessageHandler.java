/*
 * Contract for showing CLI messages one at a time or in batches, optionally accumulating them, and
 * letting a terminating message decide whether execution goes on; it also extends
 * CliMessageHandlerFactory.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.Context;

import java.util.List;

public interface CliMessageHandler extends CliMessageHandlerFactory {
    List<CliMessage> getAccumulated();

    // returns true if execution should continue
    boolean handleTerminatingMessages(Context context,
                                      List<CliMessage> accMessages,
                                      CliMessage message);

    void handleMessages(List<CliMessage> messages);
    void show(CliMessage message);
}
