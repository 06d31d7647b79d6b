/*
 * Base class that stores the CliUtils, InputDescription and error text for subclasses to read. It
 * implements none of the CliMessageHandler methods itself, so concrete subclasses must supply
 * them.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.InputDescription;

public abstract class AbstractCliMessageHandler implements CliMessageHandler {
  protected final CliUtils cliUtils;
  protected final String errorText;
  protected final InputDescription inputDescription;

  protected AbstractCliMessageHandler(CliUtils cliUtils,
                                      InputDescription inputDescription,
                                      String errorText)
  {
    this.cliUtils = cliUtils;
    this.inputDescription = inputDescription;
    this.errorText = errorText;
  }
}
