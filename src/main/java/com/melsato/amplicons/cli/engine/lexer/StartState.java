package com.melsato.amplicons.cli.engine.lexer;

/**
 * Default state; collects characters of a word until whitespace, a newline, '#', '<' or end of
 * input ends it.
 */
public final class StartState extends AbstractState {

  private final StringBuffer _buffer;
  private final boolean _forceString;

  public StartState(final LexerListener<TokenType> listener, final String initial,
      final boolean forceString) {
    super(listener);
    _buffer = new StringBuffer();
    _buffer.append(initial);
    _forceString = forceString;
  }

  public StartState(final LexerListener<TokenType> listener, final String initial) {
    this(listener, initial, false);
  }

  public StartState(final LexerListener<TokenType> listener) {
    this(listener, "", false);
  }

  /**
   * If the buffer is not empty or if "force string" is on, then fire the string currently in the
   * buffer as a token. This method does not discard any input.
   */
  public void fireIfNecessary() {
    // Empty words between separators make no token unless they came from quotes.
    if (_buffer.length() != 0 || _forceString) {
      fireToken(TokenType.STRING, _buffer.toString());
    }
  }

  @Override
  public LexerState input(final int c) {

    switch (c) {
      case -1:
        fireIfNecessary();
        fireToken(TokenType.EOF, "");
        return new EndState(_listener);

      case '\n':
        fireIfNecessary();
        fireToken(TokenType.NEW_LINE, "\n");
        return new StartState(_listener);

      case '\"':
        // Note: This starts a double-quoted string; the string we've
        // encountered so far is carried over into it
        return new DqStringState(_listener, _buffer.toString());

      case '\\':
        // Note: This *interrupts* a string instead of completing or starting it
        // The string in the buffer is the string we were building (and the \newline is ignored)
        return new EscapeState(_listener, _buffer.toString());

      case '#':
        fireIfNecessary();
        return new CommentState(_listener);

      case '<':
        // '<' ends the current word, so "a<b" gives STRING "a", REDIR_IN, STRING "b".
        fireIfNecessary();
        return new LtState(_listener);

      case ' ':
      case '\t':
      case '\r':
        fireIfNecessary();
        return new StartState(_listener);

      default:
        // Add the character to the buffer, but do not fire
        _buffer.append((char) c);
        // Each character creates a new state with the longer buffer; this state is not changed.
        return new StartState(_listener, _buffer.toString());
    }

  }

}
