/*
 * Checks a single value given for a named option.
 */
package com.melsato.amplicons.cli.engine;

public interface ArgValidator {
  void validate(final String name, final String value);
}
