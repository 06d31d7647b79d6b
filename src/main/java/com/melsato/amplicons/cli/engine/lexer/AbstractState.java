/*
 * Base for lexer states, holding the listener they report to; fireToken wraps a type and text as a
 * token.
 */
package com.melsato.amplicons.cli.engine.lexer;

public abstract class AbstractState
    implements
    LexerState {

  protected final LexerListener<TokenType> _listener;

  protected AbstractState(final LexerListener<TokenType> listener) {
    _listener = listener;
  }

  protected final void fireToken(final TokenType type, final String s) {
    _listener.token(new TokenImpl<TokenType>(type, s));
  }
}
