/*
 * Resolves MID groups for record commands. Single records are found by name through the CLI
 * utilities over the context's indices, and full lists come from the project. Existence is decided
 * by how many index entries match a name. Create and rename are allowed only when no MID group
 * already has the target name. The resolver declares no options and no key arguments.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MIDGroupResolver extends AbstractRecordResolver<MIDGroup>
{
    public MIDGroupResolver(final CliUtils cliUtils, final Context context)
    {
        super(cliUtils, context);
    }

    public void buildArgSpec(final ArgSpecBuilder builder)
    {
        // no options
    }

    public Collection<String> getKeyArgs()
    {
        return Collections.emptyList();
    }

    public MIDGroup getRecord(final String commandName, final Map<String, String> options, final List<String> args,
                              final String name, final CliFeedback feedback)
    {
        // Only name is used; commandName, options, args and feedback play no part in the lookup.
        final MIDGroup midGroup = _cliUtils.getOneMIDGroup(_context.getIndices(), name);
        return midGroup;
    }

    /**
     * Both overloads return the same project collection, and the options here are ignored.
     */
    public Collection<MIDGroup> getAllRecords(final Map<String, String> options)
    {
        return _context.getProject().getMIDGroups();
    }

    public Collection<MIDGroup> getAllRecords()
    {
        return _context.getProject().getMIDGroups();
    }

    @Override
    public boolean isExists(final String name)
    {
        final ProjectIndices indices = _context.getIndices();
        final PrimaryPdrIndex<MIDGroup> index = indices.getMIDGroupIndex();
        // Counts every index entry for the name, so any nonzero count, including duplicates, means
        // it exists.
        return index.getAll(name).size() != 0;
    }

    public boolean isValidToCreate(final String name, final Map<String, String> options)
    {
        // Options are ignored; only a name clash blocks creation.
        return !isExists(name);
    }

    @Override
    public boolean isValidToRename(final MIDGroup record, final String newName)
    {
        // The record itself is not consulted, so renaming a group to its own current name is
        // refused because that name already exists.
        return !isExists(newName);
    }

}
