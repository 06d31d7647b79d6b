/*
 * Resolver for the project description record. It declares no options and no key arguments.
 * getRecord ignores the command, options, arguments and name, and returns the description of the
 * project that CliUtils fetches for the context. Both getAllRecords overloads read the
 * descriptions straight from the context's project. The existence and validity checks always
 * return true, so any name is accepted for lookup, creation and renaming.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AmpliconProjectDescriptionResolver
  extends AbstractRecordResolver<AmpliconProjectDescription>
{
  public AmpliconProjectDescriptionResolver(CliUtils cliUtils, Context context) {
    super(cliUtils, context);
  }

  public void buildArgSpec(ArgSpecBuilder builder) { }

  public Collection<String> getKeyArgs() {
    return Collections.emptyList();
  }

  public AmpliconProjectDescription getRecord(String commandName,
                                              Map<String,String> options,
                                              List<String> args,
                                              String name,
                                              CliFeedback feedback)
  {
    AmpliconProject project = _cliUtils.getProject(_context);
    AmpliconProjectDescription projectDescription = project.getAmpliconProjectDescription();
    return projectDescription;
  }

  public Collection<AmpliconProjectDescription> getAllRecords(Map<String,String> options) {
    return _context.getProject().getAmpliconProjectDescriptions();
  }

  public Collection<AmpliconProjectDescription> getAllRecords() {
    return _context.getProject().getAmpliconProjectDescriptions();
  }

  public boolean isExists(String name) {
    return true;
  }

  public boolean isValidToCreate(String name, Map<String,String> options) {
    return true;
  }

  public boolean isValidToRename(AmpliconProjectDescription record, String newName) {
    return true;
  }
}
