package com.melsato.amplicons.cli.engine.lexer;

import com.melsato.amplicons.cli.engine.CommandException;

/**
 * Entered after a backslash inside double quotes. Only a quote is unescaped; any other character
 * keeps its backslash.
 */
final class DqEscapeState extends AbstractState {

  private final StringBuffer _buffer;

  DqEscapeState(final LexerListener<TokenType> listener, final String initial) {
    super(listener);
    _buffer = new StringBuffer();
    _buffer.append(initial);
  }

  DqEscapeState(final LexerListener<TokenType> listener) {
    this(listener, "");
  }

  @Override
  public LexerState input(final int c) {
    switch (c) {
      case -1:
        // A backslash right before end of input leaves the quoted string unclosed.
        throw new CommandException(
            "Encountered end of input while looking for closing double quote");

      case '"':
        // Append the escaped character and go back to looking for an end-quote.
        _buffer.append((char) c);
        return new DqStringState(_listener, _buffer.toString());
      default:
        // Backslashes are kept when not used to escape the end-quote.
        _buffer.append("\\");
        _buffer.append((char) c);
        return new DqStringState(_listener, _buffer.toString());
    }
  }

}
