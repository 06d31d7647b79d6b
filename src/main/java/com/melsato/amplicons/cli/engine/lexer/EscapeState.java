package com.melsato.amplicons.cli.engine.lexer;

/**
 * Entered after a backslash outside quotes; the next character is taken literally.
 */
final class EscapeState extends AbstractState {

  private final StringBuffer _buffer;

  EscapeState(final LexerListener<TokenType> listener, final String initial) {
    super(listener);
    _buffer = new StringBuffer();
    _buffer.append(initial);
  }

  EscapeState(final LexerListener<TokenType> listener) {
    this(listener, "");
  }

  @Override
  public LexerState input(final int c) {

    switch (c) {
      case -1:
        fireToken(TokenType.EOF, "");
        return new EndState(_listener);

      case '\n':
        // Note: This *interrupts* a string instead of completing or starting it
        // The string in the buffer is the string we were building (and the \newline is ignored)
        return new StartState(_listener, _buffer.toString());

      default:
        // Escape, unlike double-quoting, preserves the character
        _buffer.append((char) c);
        return new StartState(_listener, _buffer.toString());
    }
  }
}
