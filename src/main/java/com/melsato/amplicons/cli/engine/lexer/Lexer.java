/*
 * Pulls one token at a time from a reader that the caller supplies.
 */
package com.melsato.amplicons.cli.engine.lexer;

import java.io.Reader;

public interface Lexer<T> {

  Token<T> getNextToken(Reader r);

}
