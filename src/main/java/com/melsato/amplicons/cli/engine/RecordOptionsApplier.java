/*
 * Contract for declaring record options on an argument spec and applying parsed option values to a
 * record.
 */
package com.melsato.amplicons.cli.engine;

import java.util.Map;

public interface RecordOptionsApplier<T>
{
    void buildArgSpec(ArgSpecBuilder spec);

    void applyOptions(Map<String,String> options,
                      T record,
                      CliFeedback feedback);
}
