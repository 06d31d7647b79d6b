/*
 * Builds the starting lexer state, bound to a given listener.
 */
package com.melsato.amplicons.cli.engine.lexer;

public interface LexerStateFactory<T> {

  LexerState make(LexerListener<T> listener);
}
