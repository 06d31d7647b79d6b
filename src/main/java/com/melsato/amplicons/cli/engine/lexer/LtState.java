package com.melsato.amplicons.cli.engine.lexer;

/**
 * Entered after '<': a second '<' gives HERE_DOC, anything else gives REDIR_IN.
 */
final class LtState extends AbstractState {

  LtState(final LexerListener<TokenType> listener) {
    super(listener);
  }

  @Override
  public LexerState input(final int c) {
    switch (c) {
      case -1:
        fireToken(TokenType.REDIR_IN, "<");
        fireToken(TokenType.EOF, "");
        return new EndState(_listener);
      case '<':
        fireToken(TokenType.HERE_DOC, "<<");
        return new StartState(_listener);
      case ' ':
      case '\t':
      case '\r':
        // Output the token and return to start state
        fireToken(TokenType.REDIR_IN, "<");
        return new StartState(_listener);
      // No space is needed before '#': the comment starts at once and the REDIR_IN token is never
      // emitted.
      case '#':
        return new CommentState(_listener);
      default:
        // Output an input redirection token and return to the start state. Don't discard the
        // current input, however, because it could begin the next read.
        fireToken(TokenType.REDIR_IN, "<");
        return new StartState(_listener).input(c);
    }
  }

}
