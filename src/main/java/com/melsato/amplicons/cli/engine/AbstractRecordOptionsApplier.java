/*
 * Base for record options appliers, holding the CliUtils and Context that subclasses share.
 */
package com.melsato.amplicons.cli.engine;

public abstract class AbstractRecordOptionsApplier<T> implements RecordOptionsApplier<T> {
  protected final CliUtils _cliUtils;
  protected final Context _context;

  protected AbstractRecordOptionsApplier(final CliUtils cliUtils, final Context context) {
    _cliUtils = cliUtils;
    _context = context;
  }
}
