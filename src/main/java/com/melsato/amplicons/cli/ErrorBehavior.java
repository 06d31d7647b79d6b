/*
 * How a failure is handled: ignored, warned about, or raised.
 */
package com.melsato.amplicons.cli;

public enum ErrorBehavior {
    IGNORE,
    WARN,
    ERROR
}
