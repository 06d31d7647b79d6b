package com.melsato.amplicons.cli.engine.lexer;

import com.melsato.amplicons.cli.engine.CommandException;

/**
 * Collects characters between double quotes. Spaces, '#' and '<' are kept as literal text.
 */
final class DqStringState extends AbstractState {

  private final StringBuffer _buffer;

  DqStringState(final LexerListener<TokenType> listener, final String initial) {
    super(listener);
    _buffer = new StringBuffer();
    _buffer.append(initial);
  }

  DqStringState(final LexerListener<TokenType> listener) {
    this(listener, "");
  }

  @Override
  public LexerState input(final int c) {
    switch (c) {
      case -1:
        throw new CommandException(
            "Encountered end of input while looking for closing double quote");

      case '\\':
        return new DqEscapeState(_listener, _buffer.toString());
      case '"':
        // Note: This makes a string literal, so we submit the string we've
        // encountered so far, even if it is empty
        return new StartState(_listener, _buffer.toString(), true);
      default:
        // Add the character to the buffer and remain in the double-quoted string state
        _buffer.append((char) c);
        return this;
    }
  }

}
