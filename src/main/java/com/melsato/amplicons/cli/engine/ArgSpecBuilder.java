package com.melsato.amplicons.cli.engine;

import com.melsato.Predicate;

/**
 * Builds an ArgSpec option by option. The canonical name is reported, while the matcher decides
 * which spellings are accepted.
 */
public interface ArgSpecBuilder extends ArgSpec {

  /**
   * This overload matches only the exact name.
   */
  void addFlagOption(final String name);

  void addFlagOption(final String name, final String namePrefix,
                     final String nameSuffix);

  /**
   * We need to specify a canonical name because options can be matched with
   * different prefixes/suffixes but only
   * one canonical name will be reported to the client.
   */
  void addOption(final String name, final Predicate<String> nameP,
                 final ArgValidator validator);

  void addOption(final String name, final ArgValidator validator);

  void addOption(final String name, final String namePrefix,
                 final String nameSuffix,
                 final ArgValidator validator);

}
