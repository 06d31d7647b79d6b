/*
 * One lexer state: takes a character, or -1 at end, and returns the next state.
 */
package com.melsato.amplicons.cli.engine.lexer;

public interface LexerState {

  LexerState input(int c /* encompassess EOF */);
}
