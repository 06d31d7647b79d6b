/*
 * Three-way answer for a yes, no or cancel choice.
 */
package com.melsato.amplicons.cli.engine;

public enum YesNoCancel {
  YES,
  NO,
  CANCEL
}
