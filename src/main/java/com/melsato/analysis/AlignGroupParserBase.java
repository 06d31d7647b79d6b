package com.melsato.analysis;

import java.io.IOException;

/**
 * <p>The base interface for AlignGroupParser.</p>
 *
 */
public interface AlignGroupParserBase
{
    /**
     * Returns null at the end of input or when the consensus group ends.
     */
    AlignLine nextAlignLine() throws IOException;

    /**
     * Must not throw; errors while closing are logged.
     */
    void close();
}
