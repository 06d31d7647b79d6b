package com.melsato.amplicons.cli.reportalign;

import java.util.Iterator;

/**
 * Iterator over file input that must be closed when no longer needed.
 */
public interface FileInputIterator<E> extends Iterator<E> {
  /**
   * Releases the underlying input.
   */
  void close();
}
