/*
 * Base for record resolvers, holding the CliUtils and Context that subclasses use.
 */
package com.melsato.amplicons.cli.engine;

public abstract class AbstractRecordResolver<T> implements RecordResolver<T> {
  protected final CliUtils _cliUtils;
  protected final Context _context;

  protected AbstractRecordResolver(final CliUtils cliUtils, final Context context) {
    _cliUtils = cliUtils;
    _context = context;
  }
}
