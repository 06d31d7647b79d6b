/*
 * Resolves amplicons by name, scoped by a reference-sequence option whose flag defaults to
 * "-ofRef". Lookup and listing go through CliUtils using the project indices from the context and
 * a ToHasReferenceSequenceAmplicon adapter. Create and rename checks go through the same adapter
 * against the amplicon index.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.AbstractRecordResolver;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ToHasReferenceSequenceAmplicon;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.PrimaryPdrIndex;
import com.melsato.amplicons.project.ProjectIndices;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AmpliconResolver extends AbstractRecordResolver<Amplicon> {

  private final String _ofReferenceOption;

  public AmpliconResolver(CliUtils cliUtils, Context context) {
    this(cliUtils, context, "-ofRef");
  }

  /**
   * The option name is configurable, so the same resolver can be registered under a different
   * flag. It is used both in the arg spec and as the single key argument.
   */
  public AmpliconResolver(CliUtils cliUtils, Context context, String ofReferenceOption) {
    super(cliUtils, context);
    _ofReferenceOption = ofReferenceOption;
  }

  public void buildArgSpec(ArgSpecBuilder builder) {
    builder.addOption(_ofReferenceOption, ArgValidators.ANY);
  }

  /**
   * Builds a new one-element list on each call, so callers may modify it.
   */
  public Collection<String> getKeyArgs() {
    List<String> keyArgs = new LinkedList<String>();
    keyArgs.add(_ofReferenceOption);
    return keyArgs;
  }

  /**
   * Passes "amplicon" as the record kind label, along with the amplicon and reference sequence
   * indices, so CliUtils can narrow the name by the reference option.
   */
  public Amplicon getRecord(String commandName,
                            Map<String,String> options,
                            List<String> args,
                            String name,
                            CliFeedback feedback)
  {
    ProjectIndices indices = _context.getIndices();
    return _cliUtils.getRecordByRefSeq(commandName,
                                       "amplicon",
                                       name,
                                       _ofReferenceOption,
                                       indices.getAmpliconIndex(),
                                       indices.getReferenceSequenceIndex(),
                                       feedback,
                                       new ToHasReferenceSequenceAmplicon(),
                                       options);
  }

  /**
   * Filters the project's amplicons by the reference option. The no-argument overload below
   * returns them all, unfiltered.
   */
  public Collection<Amplicon> getAllRecords(Map<String,String> options) {
    return _cliUtils.getRecordsByRefSeq(_ofReferenceOption,
                                        _context.getIndices().getReferenceSequenceIndex(),
                                        _context.getProject().getAmplicons(),
                                        new ToHasReferenceSequenceAmplicon(),
                                        options);
  }

  public Collection<Amplicon> getAllRecords() {
    return _context.getProject().getAmplicons();
  }

  /**
   * True when the amplicon index has at least one entry under the name. No reference option is
   * consulted here.
   */
  public boolean isExists(String name) {
    ProjectIndices indices = _context.getIndices();
    PrimaryPdrIndex<Amplicon> index = indices.getAmpliconIndex();
    return index.getAll(name).size() != 0;
  }

  public boolean isValidToCreate(String name, Map<String,String> options) {
    return _cliUtils.isValidToCreate(new ToHasReferenceSequenceAmplicon(),
                                     _context.getIndices().getAmpliconIndex(),
                                     name,
                                     options);
  }

  public boolean isValidToRename(Amplicon record, String newName) {
    return _cliUtils.isValidToRename(new ToHasReferenceSequenceAmplicon(),
                                     _context.getIndices().getAmpliconIndex(),
                                     record,
                                     newName);
  }
}
