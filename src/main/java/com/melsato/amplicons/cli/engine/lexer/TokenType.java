/*
 * Kinds of tokens: strings, < and << redirections, line breaks and end of input.
 */
package com.melsato.amplicons.cli.engine.lexer;

public enum TokenType {
  STRING,
  REDIR_IN,
  HERE_DOC,
  NEW_LINE,
  EOF
}
