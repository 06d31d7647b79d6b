/*
 * A lexed token, pairing its type with the text it came from.
 */
package com.melsato.amplicons.cli.engine.lexer;

public interface Token<T> {

  T getType();

  String getValue();
}
