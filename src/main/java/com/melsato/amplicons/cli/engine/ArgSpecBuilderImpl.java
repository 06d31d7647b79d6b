/*
 * Builds an argument spec as an ordered list of options, each pairing a canonical name with a
 * name-matching predicate and a list of value validators. Queries scan the list in insertion order
 * and use the first option whose predicate accepts the name, so an earlier matcher shadows later
 * ones that accept the same token. A flag option has no validators and takes no value. An option
 * added with a validator takes one value, which validate checks.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Predicate;

import java.util.LinkedList;
import java.util.List;

public final class ArgSpecBuilderImpl implements ArgSpecBuilder {
  /**
   * The size of the validator list doubles as the number of values the option takes.
   */
  private static final class Option {
    private final String _name;
    private final Predicate<String> _matchTest;
    private final List<ArgValidator> _validators;

    /**
     * Returns a mutable LinkedList holding only the element, the same list type the flag
     * constructor uses when empty.
     */
    private static <T> List<T> oneElementList(final T element) {
      final List<T> list = new LinkedList<>();
      list.add(element);
      return list;
    }

    private Option(final String name, final Predicate<String> matchTest,
                   final List<ArgValidator> validators) {
      _name = name;
      _matchTest = matchTest;
      _validators = validators;
    }

    private Option(final String name, final Predicate<String> matchTest,
                   final ArgValidator validator) {
      this(name, matchTest, oneElementList(validator));
    }

    private Option(final String name, final Predicate<String> matchTest) {
      this(name, matchTest, new LinkedList<ArgValidator>());
    }

    public String getName() {
      return _name;
    }

    public Predicate<String> getMatchTest() {
      return _matchTest;
    }

    public List<ArgValidator> getValidators() {
      return _validators;
    }
  }

  private final CliUtils _cliUtils = new CliUtilsImpl();

  private final List<Option> _options = new LinkedList<>();

  /**
   * Takes the first match in insertion order and throws RuntimeException when none matches, so
   * callers must check hasOption first, as ArgSpec requires.
   */
  private Option getOption(final String name) {
    for (final Option option : _options) {
      if (option.getMatchTest().evaluate(name)) {
        return option;
      }
    }
    throw new RuntimeException("No option matches '" + name + "'");
  }

  // -----------
  // Q U E R I E S
  // -----------

  @Override
  public String getOptionName(final String name) {
    // Returns the canonical name. An option added as addOption("reference", "-ref", "erence", v)
    // reports "reference" for any token its matcher accepts.
    final Option option = getOption(name);
    return option.getName();
  }

  @Override
  public boolean hasOption(final String name) {
    for (final Option option : _options) {
      if (option.getMatchTest().evaluate(name)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getNumValues(final String name) {
    // Gives 0 for flags and 1 for options added through addOption, since each constructor path
    // stores exactly that many validators.
    final Option option = getOption(name);
    return option.getValidators().size();
  }

  // -----------
  // V A L I D A T O R
  // -----------

  @Override
  public void validate(final String name, final String value) {
    final Option option = getOption(name);
    final List<ArgValidator> validators = option.getValidators();
    // Flags have no validator, so passing a value for one is an error; otherwise only the first
    // validator is consulted.
    if (validators.isEmpty()) {
      throw new RuntimeException("No values expected for this option: " +
        name);
    } else {
      validators.get(0).validate(name, value);
    }
  }

  // -----------
  // M U T A T O R
  // -----------

  @Override
  public void addFlagOption(final String name) {
    // Flags added by name alone match only through the plain matcher on that name.
    final Option option = new Option(name, _cliUtils.getPlainMatcher(name));
    _options.add(option);
  }

  @Override
  public void addFlagOption(final String name, final String namePrefix,
                            final String nameSuffix) {
    final Predicate<String> nameP = _cliUtils.getPrefixSuffixMatcher(namePrefix,
      nameSuffix);
    final Option option = new Option(name, nameP);
    _options.add(option);
  }

  @Override
  public void addOption(final String name, final Predicate<String> nameP,
                        final ArgValidator validator) {
    final Option option = new Option(name, nameP, validator);
    _options.add(option);
  }

  @Override
  public void addOption(final String name, final ArgValidator validator) {
    // Uses the canonical name itself as the plain-matcher word.
    addOption(name, _cliUtils.getPlainMatcher(name), validator);
  }

  @Override
  public void addOption(final String name, final String namePrefix,
                        final String nameSuffix,
                        final ArgValidator validator) {
    final Predicate<String> nameP = _cliUtils.getPrefixSuffixMatcher(namePrefix,
      nameSuffix);
    addOption(name, nameP, validator);
  }


}
