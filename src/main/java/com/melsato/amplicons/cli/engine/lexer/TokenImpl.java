/*
 * Immutable token holding a type and text exactly as given; neither value is checked.
 */
package com.melsato.amplicons.cli.engine.lexer;

public final class TokenImpl<T> implements Token<T> {

  private final T _type;
  private final String _value;

  public TokenImpl(final T type, final String value) {
    _type = type;
    _value = value;
  }

  @Override
  public T getType() {
    return _type;
  }

  @Override
  public String getValue() {
    return _value;
  }
}
