/*
 * Unchecked exception that carries a base CliMessage plus a list of further messages.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliMessage;

import java.util.List;

/**
 * No text is passed to RuntimeException, so getMessage() returns null and handlers must read
 * getBase and getMessages instead.
 */
public class AccumulatorException extends RuntimeException {
  private final CliMessage _base;
  private final List<CliMessage> _messages;

  public AccumulatorException(CliMessage base, List<CliMessage> messages) {
    _base = base;
    _messages = messages;
  }

  public CliMessage getBase() {
    return _base;
  }

  public List<CliMessage> getMessages() {
    return _messages;
  }
}
