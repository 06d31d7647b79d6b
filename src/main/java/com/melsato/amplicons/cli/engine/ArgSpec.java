package com.melsato.amplicons.cli.engine;

public interface ArgSpec {
  // -----------
  // Q U E R I E S
  // -----------

  /**
   * Get the canonical name of one of the options - only call this for a name
   * that has already been validated with "hasOption"
   */
  String getOptionName(final String name);

  boolean hasOption(final String name);

  /**
   * This is the number of values the option takes, 0 for a flag.
   */
  int getNumValues(final String name);

  // -----------
  // V A L I D A T O R
  // -----------

  /**
   * Validate the given value - this assumes that the name passed in has already
   * been validated with "hasOption" and that the value has been validated with
   * getNumValues
   */
  void validate(final String name, final String value);
}
