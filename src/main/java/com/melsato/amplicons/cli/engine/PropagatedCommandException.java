/*
 * An input-aware command exception that also carries a list of accumulated CliMessages, returned
 * as the same list reference it was given, and reports its message class as PROPAGATED_ERROR.
 */
package com.melsato.amplicons.cli.engine;

import java.util.List;

public class PropagatedCommandException
    extends InputAwareCommandException
    implements CliMessage
{
    private final List<CliMessage> _accumulated;

    public PropagatedCommandException(
        String message,
        InputDescription inputDescription,
        List<CliMessage> accumulated)
    {
        super(message, inputDescription);
        
        _accumulated = accumulated;
    }

    public final List<CliMessage> getAccumulated()
    {
        return _accumulated;
    }

    @Override
    public final CliMessageClass getMessageClass()
    {
        return CliMessageClass.PROPAGATED_ERROR;
    }
}
