/*
 * Terminal lexer state: it stays put on all input and fires one EOF token each time end of input
 * is read again.
 */
package com.melsato.amplicons.cli.engine.lexer;

final class EndState extends AbstractState {

  EndState(final LexerListener<TokenType> listener) {
    super(listener);
  }

  @Override
  public LexerState input(final int c) {
    if (c == -1) {
      fireToken(TokenType.EOF, "");
    }
    return this;
  }

}
