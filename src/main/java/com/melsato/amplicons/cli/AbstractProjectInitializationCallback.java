/*
 * Base class for CliRunnerCallback implementations. Message handling is forwarded to the wrapped
 * CliMessageHandler through DelegatingCliMessageHandler. The CliUtils and InputDescription are
 * kept for subclasses. Line handling and the stdin notice are fixed here, so subclasses cannot
 * change them.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.LineF;
import com.melsato.amplicons.cli.engine.NoOpLineF;

public abstract class AbstractProjectInitializationCallback
  extends DelegatingCliMessageHandler
  implements CliRunnerCallback
{
  protected final CliUtils _cliUtils;
  protected final InputDescription _inputDescription;

  public AbstractProjectInitializationCallback(CliUtils cliUtils,
                                               InputDescription inputDescription,
                                               CliMessageHandler messageHandler)
  {
    super(messageHandler);
    _cliUtils = cliUtils;
    _inputDescription = inputDescription;
  }

  /**
   * Final, so every subclass hands back a newly built NoOpLineF on each call and ignores both
   * arguments.
   */
  public final LineF getLineF(Context context, CliFeedback feedback) {
    return new NoOpLineF();
  }

  /**
   * Final and empty, so the stdin notice is dropped for every subclass.
   */
  public final void notifyUsingStdin(Context context) {
  }

}
