/*
 * Names the two table layouts: comma-separated and tab-separated values.
 */
package com.melsato.amplicons.cli.engine;

public enum TableFormat {
  CSV,
  TSV
}
