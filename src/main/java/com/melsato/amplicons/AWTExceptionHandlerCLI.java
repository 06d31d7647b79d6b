package com.melsato.amplicons;

/**
 * To be used within commandline tools
 * 
 */
public class AWTExceptionHandlerCLI extends AWTExceptionHandler {
  /**
   * Passes false so out-of-memory notification does not assume a GUI is present.
   */
  public AWTExceptionHandlerCLI() {
    super(false);
  }
}
