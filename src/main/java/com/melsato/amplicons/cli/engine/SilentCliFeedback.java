/*
 * Feedback that shows nothing to the user: each message, whatever its level, goes to this class's
 * logger at warn level. Its writer drops the text written to it and only logs that it was used.
 * Attaching an input description returns this same instance unchanged.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.cli.CliMessageHandler;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SilentCliFeedback implements CliFeedback {

  private static final Log LOG = LogFactory.getLog(SilentCliFeedback.class);

  @Override
  public final void info(final String message) {
    // Info, notify and warn are not told apart here; all three log at warn level.
    LOG.warn(message);
  }

  @Override
  public final void notify(final String message) {
    LOG.warn(message);
  }

  @Override
  public final void warn(final String message) {
    LOG.warn(message);
  }

  @Override
  public final Writer getOutWriter() {
    // A new writer on each call; written characters are dropped, and close and flush only log a
    // line.
    final Writer dummy = new Writer() {
      @Override
      public void close() throws IOException {
        LOG.warn("Closing dummy writer");
      }

      @Override
      public void flush() throws IOException {
        LOG.warn("Flushing dummy writer");
      }

      @Override
      public void write(final char[] cbuf, final int off, final int len) throws IOException {
        LOG.warn("Writing using dummy writer");
      }
    };
    return dummy;
  }

  @Override
  public final CliFeedback withInputDescription(final InputDescription inputDescription) {
    // No-op. A silent feedback class should have no input description.
    return this;
  }

  @Override
  public final CliFeedback withInputDescription(final InputDescription inputDescription,
                                                final CliMessageHandler messageHandler) {
    // No-op. A silent feedback class should have no input description.
    return this;
  }

}
