/*
 * Imports SFF read data files into a named read group of the open project. execute reads the
 * alias, name and symlink options first, then requires -readGroup. It resolves the SFF directory
 * from -sffDir, or from the "sff" subdirectory of -analysisDir, and picks files either by one
 * -sffName or by a -regions list, optionally filtered by -filePrefix. A file's region is the two
 * characters just before the first dot of its name. Each file goes through the importer
 * separately. When an alias root is given, the root plus the two-digit region is set to the new
 * read data name before import, and cleared again if import throws.
 */
package com.melsato.amplicons.cli;

import com.melsato.DefaultMultiProgressModel;
import com.melsato.MultiMessageException;
import com.melsato.MultiProgressModel;
import com.melsato.None;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.Some;
import com.melsato.SomeImpl;
import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.DefaultReadDataImporter;
import com.melsato.amplicons.project.ReadDataImportParameters;
import com.melsato.amplicons.project.ReadDataImportResource;
import com.melsato.amplicons.project.ReadDataImportResourceImpl;
import com.melsato.amplicons.project.ReadDataImporter;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.analysis.gui.util.FileUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Load extends AbstractProjectHandler implements HasArgSpec
{
    // read group into which the data is loaded
    private static final String OPT_READ_GROUP_NAME = "-readGroup";

    // file location (one of these must be specified)
    private static final String OPT_ANALYSIS_DIR = "-analysisDir";
    private static final String OPT_SFF_DIR = "-sffDir";
    private static final String OPT_SFF_NAME = "-sffName";

    // optionally used only when -regions is specified
    private static final String OPT_FILE_PREFIX = "-filePrefix";

    // options that specify the files to load (only used when -sffName is not specified)
    private static final String OPT_REGIONS = "-regions";

    // alias
    private static final String OPT_ALIAS = "-alias";

    // name
    private static final String OPT_NAME = "-name";

    // sym link
    private static final String OPT_SYM_LINK = "-symLink";

    // sequence blueprint
    private static final String OPT_SEQUENCE_BLUEPRINT = "-blueprint";

    // default for the symbolic link option
    private static final boolean DEFAULT_SYM_LINK = false;

    /**
     * Returns null when -blueprint is absent, so the importer then gets a null blueprint.
     * Otherwise the named blueprint is looked up in the context's indices.
     */
    private static SequenceBlueprint getOptionalSequenceBlueprint(final CliUtils utils, final Context context,
                                                                  final Map<String, String> options)
    {
        final String sequenceBlueprintName = utils.getNullableOptional(options, OPT_SEQUENCE_BLUEPRINT, null);
        return sequenceBlueprintName == null ? null : utils.getOneSequenceBlueprint(context.getIndices(),
                                                                                    sequenceBlueprintName);
    }

    /**
     * -sffDir is used as given after path resolution. -analysisDir alone maps to its "sff"
     * subdirectory, so "-analysisDir run1" yields run1/sff. Supplying neither option throws.
     */
    private static File getSffDir(final CliUtils cliUtils, final Context context, final Map<String, String> options)
    {
        if (options.containsKey(OPT_SFF_DIR))
        {
            // The conflict check sits only in this branch: reaching it means -sffDir is present,
            // so a second -analysisDir is the only way both can be set.
            cliUtils.exclude(options, OPT_ANALYSIS_DIR,
                             "Cannot specify both '" + OPT_SFF_DIR + "' and '" + OPT_ANALYSIS_DIR +
                             "' at the same time");
            return cliUtils.resolvePath(context, options.get(OPT_SFF_DIR));
        }
        if (options.containsKey(OPT_ANALYSIS_DIR))
        {
            final File analysisDir = cliUtils.resolvePath(context, options.get(OPT_ANALYSIS_DIR));
            return new File(analysisDir, "sff");
        }
        throw new CommandException("Either '" + OPT_SFF_DIR + "' or '" + OPT_ANALYSIS_DIR + "' must be specified");
    }

    // to get the region string, exactly 2 digits
    private static String getRegionString(final int region)
    {
        // Minimum and maximum of two integer digits pad small values, so region 3 formats as "03"
        // and 12 as "12".
        final DecimalFormat format = new DecimalFormat();
        format.setMaximumIntegerDigits(2);
        format.setMinimumIntegerDigits(2);
        return format.format(region);
    }

    // find the last two digits before the first occurrence of '.' and parse them as a number
    private static int getRegion(final String fileName)
    {
        // A dotIndex below 2 covers a name with no dot at all (-1) and a dot at position 0 or 1.
        // For example, "run_07.sff" has its dot at index 6, takes substring(4, 6) = "07" and
        // parses to 7. By contrast, "runA7.sff" takes "A7" and throws.
        final int dotIndex = fileName.indexOf('.');
        if (dotIndex < 2)
        {
            throw new CommandException("Cannot determine region of '" + fileName + "'");
        }
        final String regionString = fileName.substring(dotIndex - 2, dotIndex);
        try
        {
            return Integer.parseInt(regionString);
        }
        catch (final NumberFormatException e)
        {
            throw new CommandException("No region number found in file name '" + fileName + "'", e);
        }
    }

    private static Collection<Integer> getRegions(final String regionsOption)
    {
        // Parts are parsed without trimming, so "1, 2" fails on " 2", and duplicates such as
        // "1,2,2" are kept. split drops trailing empty parts, so "1,2," gives [1, 2]. An empty
        // option gives one empty part and fails.
        final String[] regionStrings = regionsOption.split(",");
        final Collection<Integer> regions = new LinkedList<Integer>();
        for (final String s : regionStrings)
        {
            try
            {
                regions.add(Integer.parseInt(s));
            }
            catch (final NumberFormatException e)
            {
                throw new CommandException("Invalid region number '" + s + "'");
            }
        }
        return regions;
    }

    /**
     * Keeps each file whose extension is "sff", whose name starts with the prefix and whose region
     * was requested. Every such file must have a parsable region, or getRegion aborts the whole
     * scan. A requested region with no matching file is an error, while two files sharing a
     * requested region are both kept.
     */
    private static Collection<File> getFiles(final File sffDir, final String prefix,
                                             final Collection<Integer> regions)
    {
        final File[] allFiles = sffDir.listFiles();
        final Collection<File> files = new LinkedList<File>();
        // Starts with every requested region and removes each one as a file for it is found.
        // Whatever remains after the scan is reported as missing.
        final Set<Integer> missingRegions = new HashSet<Integer>(regions);
        for (final File file : allFiles)
        {
            if (FileUtil.getExtension(file).equals("sff") && file.getName().startsWith(prefix))
            {
                final Integer fileRegion = getRegion(file.getName());
                if (regions.contains(fileRegion))
                {
                    files.add(file);
                    missingRegions.remove(fileRegion);
                }
            }
        }
        if (missingRegions.size() > 0)
        {
            final StringBuffer sb = new StringBuffer();
            // Copying into an int array and sorting gives an ascending list regardless of HashSet
            // order. For example, missing {12, 3} reads "regions 3, 12".
            final int[] missingIntRegions = new int[missingRegions.size()];
            int i = 0;
            for (final int region : missingRegions)
            {
                missingIntRegions[i++] = region;
            }
            Arrays.sort(missingIntRegions);
            for (i = 0; i < missingIntRegions.length; i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(missingIntRegions[i]);
            }
            // Uses "region " for exactly one missing number and "regions " otherwise.
            throw new CommandException("Cannot find Read Data with prefix '" + prefix + "' for region" +
                                       (missingIntRegions.length == 1 ? " " : "s ") + sb.toString());
        }
        return files;
    }

    /**
     * Same selection without a prefix filter. Every .sff file in the directory must therefore
     * carry a readable region, even one that was not requested.
     */
    private static Collection<File> getFiles(final File sffDir, final Collection<Integer> regions)
    {
        final File[] allFiles = sffDir.listFiles();
        final Collection<File> files = new LinkedList<File>();
        final Set<Integer> missingRegions = new HashSet<Integer>(regions);
        for (final File file : allFiles)
        {
            if (FileUtil.getExtension(file).equals("sff"))
            {
                final Integer fileRegion = getRegion(file.getName());
                if (regions.contains(fileRegion))
                {
                    files.add(file);
                    missingRegions.remove(fileRegion);
                }
            }
        }
        if (missingRegions.size() > 0)
        {
            final StringBuffer sb = new StringBuffer();
            final int[] missingIntRegions = new int[missingRegions.size()];
            int i = 0;
            for (final int region : missingRegions)
            {
                missingIntRegions[i++] = region;
            }
            Arrays.sort(missingIntRegions);
            for (i = 0; i < missingIntRegions.length; i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(missingIntRegions[i]);
            }
            throw new CommandException("Cannot find Read Data for region" +
                                       (missingIntRegions.length == 1 ? " " : "s ") + sb.toString());
        }
        return files;
    }

    /**
     * With no name given, only a trailing lower-case ".sff" is removed, so "run_07.sff" becomes
     * "run_07" while "run_07.SFF" stays whole. A given name is used unchanged.
     */
    private static String getReadDataName(final Optional<String> name, final String sffFileName)
    {
        final OptionalVisitor<String, String> nameVisitor = new OptionalVisitor<String, String>()
        {
            // case when the name is not specified
            @Override
            public String visitNone(final None<String> none)
            {
                // strip the ".sff" from the file name
                return sffFileName.replaceFirst("\\.sff$", "");
            }

            // case when the name is specified
            @Override
            public String visitSome(final Some<String> someName)
            {
                return someName.object();
            }
        };
        return name.accept(nameVisitor);
    }

    public Load(final Context context)
    {
        super(context, "load");
    }

    // if name is none, use the name of the sff file less the .sff
    // if alias is Some, then the alias is alias + the two-digit region of the sff file
    private void importSff(final ReadDataImporter importer, final String groupName,
                           final SequenceBlueprint sequenceBlueprint, final File sffFile, final boolean shouldLink,
                           final Optional<String> aliasRoot, final Optional<String> name)
    {

        // The file's absolute path serves as the resource description.
        final String description = sffFile.getAbsolutePath();
        // The resource holds the file, an empty second file and the platform's symbolic-link
        // support flag, independent of the -symLink option.
        final ReadDataImportResource rawResource = new ReadDataImportResourceImpl(sffFile, new NoneImpl<File>(),
                                                                                  description,
                                                                                  FileUtil.isSymbolicLinkingSupported());
        // prepare Read Data name
        final String sffFileName = sffFile.getName();
        final String readDataName = getReadDataName(name, sffFileName);
        // prepare import parameters
        final ReadDataImportParameters params = new ReadDataImportParameters()
        {
            public boolean getShouldLink()
            {
                return shouldLink;
            }

            public Optional<String> getName()
            {
                return new SomeImpl<String>(readDataName);
            }

        };
        // bind the resource to the non-resource parts of the descriptor
        final Pair<ReadDataImportResource, ReadDataImportParameters> resource =
            new PairImpl<ReadDataImportResource, ReadDataImportParameters>(rawResource, params);
        // create a progress model, not included in the descriptor
        final MultiProgressModel progressModel = new DefaultMultiProgressModel();
        // package up the resources into a list
        final List<Pair<ReadDataImportResource, ReadDataImportParameters>> resources =
            new LinkedList<Pair<ReadDataImportResource, ReadDataImportParameters>>();
        // The list holds exactly this one resource; callers import several files by calling this
        // method once per file.
        resources.add(resource);
        final OptionalVisitor<Void, String> aliasVisitor = new OptionalVisitor<Void, String>()
        {
            @Override
            public Void visitNone(final None<String> none)
            {
                return null;
            }

            @Override
            public Void visitSome(final Some<String> someAlias)
            {
                // The alias is root plus two-digit region; for example, root "S" with "run_07.sff"
                // gives "S07". The region comes from the file name, so with -sffName and -alias, a
                // name lacking two digits before its first dot throws here, before any import.
                final String regionString = getRegionString(getRegion(sffFileName));
                _context.aliasReadData(someAlias.object() + regionString, readDataName);
                return null;
            }
        };
        final OptionalVisitor<Void, String> aliasClearVisitor = new OptionalVisitor<Void, String>()
        {
            @Override
            public Void visitNone(final None<String> none)
            {
                return null;
            }

            @Override
            public Void visitSome(final Some<String> someAlias)
            {
                // Rebuilds the same alias string as the setting visitor so exactly that alias is
                // cleared.
                final String regionString = getRegionString(getRegion(sffFileName));
                _context.aliasReadDataClear(someAlias.object() + regionString);
                return null;
            }
        };
        // set the alias, then import; the alias is cleared again if the import fails
        aliasRoot.accept(aliasVisitor);
        try
        {
            importer.importReadData(progressModel, "import", groupName, sequenceBlueprint, resources);
        }
        catch (final MultiMessageException mme)
        {
            // Clears the alias set above, then joins all messages with ", " into one
            // CommandException. For example, messages "a" and "b" become "While loading Read Data:
            // a, b". The original exception is not attached.
            aliasRoot.accept(aliasClearVisitor);
            final StringBuffer sb = new StringBuffer();
            final Collection<String> messages = mme.getMessages();
            for (final String message : messages)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(message);
            }
            throw new CommandException("While loading Read Data: " + sb.toString());
        }
        catch (final CommandException ce)
        {
            // A CommandException from the import also clears the alias and is rethrown unchanged.
            // Other exception types propagate without clearing it.
            aliasRoot.accept(aliasClearVisitor);
            throw ce;
        }
    }

    /**
     * Imports the files in collection order, each named after its file, so -name has no effect on
     * the regions path. A failure stops the loop: later files are not attempted, and earlier
     * imports are not undone here.
     */
    private void importSff(final ReadDataImporter importer, final String groupName,
                           final SequenceBlueprint sequenceBlueprint, final Collection<File> files,
                           final boolean shouldLink, final Optional<String> aliasRoot)
    {
        for (final File file : files)
        {
            importSff(importer, groupName, sequenceBlueprint, file, shouldLink, aliasRoot, new NoneImpl<String>());
        }
    }

    @Override
    protected HandlerResult execute(final Map<String, String> options, final AmpliconProject project,
                                    final Command command)
    {
        final Optional<String> aliasRoot = _cliUtils.getOptionalStringOptionValue(options, OPT_ALIAS);
        final Optional<String> name = _cliUtils.getOptionalStringOptionValue(options, OPT_NAME);
        // Linking happens only when -symLink is true and the platform supports symbolic links. It
        // defaults to false.
        final boolean shouldLink =
            _cliUtils.getBooleanOption(options, OPT_SYM_LINK, DEFAULT_SYM_LINK) &&
            FileUtil.isSymbolicLinkingSupported();
        final ReadDataImporter importer = new DefaultReadDataImporter(project);
        // The read group is checked before the directory, blueprint or file options, so a missing
        // -readGroup is reported first.
        if (options.containsKey(OPT_READ_GROUP_NAME))
        {
            final String groupName = options.get(OPT_READ_GROUP_NAME);
            final File sffDir = getSffDir(_cliUtils, _context, options);
            final SequenceBlueprint sequenceBlueprint = getOptionalSequenceBlueprint(_cliUtils, _context, options);
            // The directory is resolved and must exist as a directory before either file-selection
            // mode is tried.
            if (sffDir.isDirectory())
            {
                // handle single file specification
                if (options.containsKey(OPT_SFF_NAME))
                {
                    // -sffName excludes -regions, and -filePrefix is ignored in this mode.
                    _cliUtils.exclude(options, OPT_REGIONS,
                                      "Cannot specify both '" + OPT_SFF_NAME + "' and '" + OPT_REGIONS +
                                          "' at the same time");
                    // The file's existence is not checked here; the name is taken relative to the
                    // SFF directory.
                    final File sffFile = new File(sffDir, options.get(OPT_SFF_NAME));
                    importSff(importer, groupName, sequenceBlueprint, sffFile, shouldLink, aliasRoot, name);
                }
                // handle regions
                else if (options.containsKey(OPT_REGIONS))
                {
                    // Regions are parsed before any directory scan, so a malformed list fails
                    // without touching the files.
                    final Collection<Integer> regions = getRegions(options.get(OPT_REGIONS));
                    if (options.containsKey(OPT_FILE_PREFIX))
                    {
                        final Collection<File> files = getFiles(sffDir, options.get(OPT_FILE_PREFIX), regions);
                        importSff(importer, groupName, sequenceBlueprint, files, shouldLink, aliasRoot);
                    }
                    else
                    {
                        final Collection<File> files = getFiles(sffDir, regions);
                        importSff(importer, groupName, sequenceBlueprint, files, shouldLink, aliasRoot);
                    }
                }
                else
                {
                    // At least one of -sffName or -regions is required.
                    throw new CommandException("Either '" + OPT_SFF_NAME + "' or '" + OPT_REGIONS +
                                               "' must be specified");
                }
            }
            else
            {
                throw new CommandException("'" + sffDir.getAbsolutePath() + "' is not a directory");
            }
        }
        else
        {
            throw new CommandException("A read group must be specified; This is the group into which the " +
                                       "read data will be loaded");
        }
        return new HandlerResultImpl();
    }

    @Override
    public ArgSpec getArgSpec()
    {
        // Declares every option read in execute. Only -readGroup must be non-empty and only
        // -symLink is validated as a boolean.
        final ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        spec.addOption(OPT_READ_GROUP_NAME, ArgValidators.ANY_NONEMPTY);
        spec.addOption(OPT_ANALYSIS_DIR, ArgValidators.ANY);
        spec.addOption(OPT_SFF_DIR, ArgValidators.ANY);
        spec.addOption(OPT_SFF_NAME, ArgValidators.ANY);
        spec.addOption(OPT_FILE_PREFIX, ArgValidators.ANY);
        spec.addOption(OPT_REGIONS, ArgValidators.ANY);
        spec.addOption(OPT_ALIAS, ArgValidators.ANY);
        spec.addOption(OPT_NAME, ArgValidators.ANY);
        spec.addOption(OPT_SYM_LINK, ArgValidators.BOOLEAN);
        // -blueprint is the only option registered with an extra predicate alongside its
        // validator.
        spec.addOption(OPT_SEQUENCE_BLUEPRINT, ArgPredicates.BLUEPRINT_OPTION_P, ArgValidators.ANY);
        return spec;
    }

}
