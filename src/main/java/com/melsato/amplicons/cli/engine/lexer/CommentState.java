/*
 * Lexer state after a comment marker: it drops each character up to a newline, which yields a
 * NEW_LINE token and a fresh start state, or up to end of input.
 */
package com.melsato.amplicons.cli.engine.lexer;

final class CommentState extends AbstractState {

  CommentState(final LexerListener<TokenType> listener) {
    super(listener);
  }

  @Override
  public LexerState input(final int c) {
    switch (c) {
      case -1:
        fireToken(TokenType.EOF, "");
        return new EndState(_listener);

      case '\n':
        fireToken(TokenType.NEW_LINE, "\n");
        return new StartState(_listener);
      default:
        // Remain in comment
        return this;
    }
  }

}
