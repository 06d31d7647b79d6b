/*
 * Receives each token as a lexer state emits it.
 */
package com.melsato.amplicons.cli.engine.lexer;

public interface LexerListener<T> {

  void token(Token<T> t);
}
