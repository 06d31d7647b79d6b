/*
 * Contract the record handlers use to declare lookup options, find one record by name or all
 * records, and check whether a name exists or may be used to create or rename a record.
 */
package com.melsato.amplicons.cli.engine;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface RecordResolver<T>
{
    void buildArgSpec(ArgSpecBuilder spec);

    Collection<String> getKeyArgs();

    T getRecord(String commandName,
                Map<String,String> options,
                List<String> args,
                String name,
                CliFeedback feedback);

    Collection<T> getAllRecords(Map<String,String> options);

    Collection<T> getAllRecords();

    boolean isExists(String name);

    boolean isValidToCreate(String name,
                            Map<String,String> options);

    boolean isValidToRename(T record, String name);
}
