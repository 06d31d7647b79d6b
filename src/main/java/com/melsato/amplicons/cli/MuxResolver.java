/*
 * Resolves Mux records by plain name with no scoping options. buildArgSpec adds nothing,
 * getKeyArgs is empty, and both getAllRecords overloads return the project's full list. Existence
 * is judged through the Mux index. Create and rename are allowed only when the target name is
 * unused.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MuxResolver extends AbstractRecordResolver<Mux> {
    //
    // foundation
    //
    public MuxResolver(final CliUtils cliUtils, final Context context) {
        super(cliUtils, context);
    }
    
    public void buildArgSpec(final ArgSpecBuilder builder) {
    }

    public Collection<String> getKeyArgs() {
      return(Collections.emptyList());
    }
    
    public Mux getRecord(final String commandName, final Map<String, String> options, final List<String> args,
                         final String name, final CliFeedback feedback) {
        // Lookup by name is delegated entirely to getOneMux with the project indices.
        final Mux mux = _cliUtils.getOneMux(_context.getIndices(), name);
        return(mux);
    }

    public Collection<Mux> getAllRecords(final Map<String,String> options){
        // The options map is ignored; there is no filter to apply.
        return(_context.getProject().getMuxes());
    }

    public Collection<Mux> getAllRecords(){
        return(_context.getProject().getMuxes());
    }

    public boolean isExists(final String name) {
        final ProjectIndices indices = _context.getIndices();
        final PrimaryPdrIndex<Mux> index = indices.getMuxIndex();
        // True when the index holds at least one Mux with this name.
        return(index.getAll(name).size() != 0);    
    }

    public boolean isValidToCreate(final String name, final Map<String, String> options) {
        return(!isExists(name));
    }

    public boolean isValidToRename(final Mux record, final String newName) {
        // Renaming to the record's current name gives false, since that name already exists.
        return(!isExists(newName));
    }
}
