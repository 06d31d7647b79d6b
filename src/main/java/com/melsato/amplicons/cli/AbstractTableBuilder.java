/*
 * Holds the CliUtils for table builders and gives initializeState an empty default.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;

import java.util.Iterator;

public abstract class AbstractTableBuilder<T> implements TableBuilder<T> {
  protected final CliUtils _cliUtils;

  /**
   * Subclasses override this only when they need to look at the record iterator.
   */
  public void initializeState(Iterator<T> recordIterator) { }

  protected AbstractTableBuilder(CliUtils cliUtils) {
    _cliUtils = cliUtils;
  }
}
