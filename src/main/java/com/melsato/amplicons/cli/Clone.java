/*
 * Implements "utility clone", which turns the current project into a CLI script and either saves
 * it or replays it. The script begins with a "create project" command, follows with one block of
 * commands per record kind and ends with a save. With -scriptOnly the script is written to a file.
 * Otherwise a writer thread streams it through a pipe into a nested CliRunnerImpl with a fresh
 * context, which rebuilds the project at the target path. Before anything is written, execute
 * requires every record name to be unique and non-empty. The feedback parameter of the dump
 * builder is accepted but not passed to any closure.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliConstants;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ContextImpl;
import com.melsato.amplicons.cli.engine.DummyReader;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.project.AmpliconProject;

import java.io.File;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler for the "clone" utility command.
 */
public final class Clone extends AbstractProjectHandler {

    private static final Log LOG = LogFactory.getLog(Clone.class);

    /**
     * Option names accepted by this command; getArgSpec declares them and the two safeExecute
     * overloads read them.
     */
    private static final String OPT_PROJECT_NAME = "-projectName";
    private static final String OPT_PROJECT_ANNOTATION
            = "-projectAnnotation";
    private static final String OPT_COPY_READ_DATA = "-copyReadData";
    private static final String OPT_SCRIPT_ONLY = "-scriptOnly";

    public Clone(final Context context) {
        super(context, "utility clone");
    }

    /*
     * Collects the closures that write the project's records as
     * script commands, each pairing a resolver with a table builder.
     */
    private Collection<Closure<Writer>> getDumpClosures(
                final AmpliconProject project, boolean includeReadData,
                final CliFeedback feedback) {
        // LinkedList iteration follows insertion order, which is the order of the blocks in the
        // generated script. Reordering these additions changes the order in which the replayed
        // script creates records.
        Collection<Closure<Writer>> c = new LinkedList<Closure<Writer>>();
        // Computation parameters come first, before any record-creating command.
        c.add(new DumpComputationParametersClosure(_cliUtils, project));
        // Each RecordDumpClosure pairs a command prefix with a resolver and a table builder. For
        // example, each reference gets a line starting with "create reference".
        c.add(new RecordDumpClosure<>("create reference",
                new ReferenceResolver(_cliUtils, _context),
                new ReferenceTableBuilder(_cliUtils)));
        // The amplicon, variant and MID prefixes set their check options to false, so the replayed
        // commands run with those checks turned off.
        c.add(new RecordDumpClosure<>(
                "create amplicon -checkPrimerMatch false",
                new AmpliconResolver(_cliUtils, _context),
                new AmpliconTableBuilder(_cliUtils)));
        c.add(new RecordDumpClosure<>(
                "create variant -checkPattern false",
                new VariantResolver(_cliUtils, _context),
                new VariantTableBuilder(_cliUtils)));
        c.add(new RecordDumpClosure<>("create sample",
                new SampleResolver(_cliUtils, _context),
                new SampleTableBuilder(_cliUtils)));
        c.add(new RecordDumpClosure<>("create readGroup",
                new ReadDataGroupResolver(_cliUtils, _context),
                new ReadDataGroupTableBuilder(_cliUtils)));
        c.add(new RecordDumpClosure<>("create midGroup",
                new MIDGroupResolver(_cliUtils, _context),
                new MIDGroupTableBuilder(_cliUtils)));
        c.add(new RecordDumpClosure<>(
                "create mid -checkMidGroup false",
                new MIDSequenceResolver(_cliUtils, _context),
                new MIDSequenceTableBuilder(_cliUtils)));
        c.add(new RecordDumpClosure<>("create multiplexer",
                new MuxResolver(_cliUtils, _context),
                new MuxTableBuilder(_cliUtils)));
        // Mux/MID/sample and sample/amplicon associations are written after the multiplexer,
        // sample and amplicon blocks they follow.
        c.add(new DumpMuxMidSampleClosure(_cliUtils, project));
        c.add(new DumpSampleAmpliconClosure(_cliUtils, project));
        c.add(new RecordDumpClosure<>("create blueprint",
                new SequenceBlueprintResolver(_cliUtils, _context),
                new SequenceBlueprintTableBuilder(_cliUtils)));
        // Read data is added only on request: first "load" commands, then "update readData" using
        // the auxiliary builder, then the read associations.
        if (includeReadData) {
            c.add(new RecordDumpClosure<>("load",
                    new ReadDataResolver(_cliUtils, _context),
                    new ReadDataCloneTableBuilder(_cliUtils)));
            c.add(new RecordDumpClosure<>("update readData",
                    new ReadDataResolver(_cliUtils, _context),
                    new ReadDataAuxTableBuilder(_cliUtils, true)));
            c.add(new DumpReadSampleAmpliconClosure(_cliUtils, project));
            c.add(new DumpReadMuxAmpliconClosure(_cliUtils, project));
        }
        return c;
    }

    /**
     * Builds the closure that writes the whole script to any Writer; the file mode and the pipe
     * mode both use it.
     */
    private Closure<Writer> getWriterClosure(final String projectPath,
                                             final String projectName,
                                             final String projectAnnotation,
                                             final Collection<Closure<Writer>>
                                             dumpClosures) {
        Closure<Writer> c = new Closure<Writer>() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void execute(final Writer writer) {
                // Path, name and annotation are quoted before being written as command arguments.
                String quotedPath = _cliUtils.quote(projectPath);
                String quotedName = _cliUtils.quote(projectName);
                String quotedAnnotation
                        = _cliUtils.quote(projectAnnotation);
                try {
                    // Each of the first two lines ends with a backslash before the newline,
                    // continuing "create project" over three lines.
                    writer.write("create project " + quotedPath + " \\\n");
                    writer.write("    -name " + quotedName + " \\\n");
                    writer.write("    -annotation " + quotedAnnotation + "\n\n");
                    // A blank line follows each dump block, separating the sections of the script.
                    for (Closure<Writer> dumpClosure : dumpClosures) {
                        dumpClosure.execute(writer);
                        writer.write("\n");
                    }
                    // The script ends with a save, so the replayed project is stored together with
                    // its parameters.
                    writer.write("save -withParameters true\n");
                } catch (IOException e) {
                    // Write failures surface as a CommandException to whoever runs the closure.
                    throw new CommandException("I/O error while writing", e);
                }
            }
        };
        return c;
    }

    /**
     * Produces the script for already resolved name, annotation and read-data choice, then either
     * writes it to a file or replays it.
     */
    private HandlerResult safeExecute(final Map<String, String> options,
                                      final List<String> args,
                                      final InputDescription inputDescription,
                                      final String projectPath,
                                      final String projectName,
                                      final String projectAnnotation,
                                      final boolean copyReadData,
                                      final AmpliconProject project,
                                      final CliFeedback feedback) {
        // The closure is built before branching, so both modes write the same script.
        final Closure<Writer> c
                = getWriterClosure(projectPath, projectName, projectAnnotation,
                                   getDumpClosures(project, copyReadData,
                                                   feedback));
        // Handle -scriptOnly
        if (options.containsKey(OPT_SCRIPT_ONLY)) {
            // In script-only mode the script goes to the given path and no clone project is
            // created; the result carries no messages.
            String path = options.get(OPT_SCRIPT_ONLY);
            _cliUtils.withPathWriter(_context, feedback, path, c);
            return new HandlerResultImpl();
        } else { // Write the script on a separate thread and run it from the pipe.
            // A writer thread fills the pipe while this thread parses from it, so the script never
            // has to be held in memory at once.
            final PipedWriter writer = new PipedWriter();
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Closing the writer signals end of stream, which lets the nested run
                        // finish. Failures are only logged, because the thread has no caller to
                        // throw to.
                        c.execute(writer);
                        writer.close();
                    } catch (Exception e) {
                        LOG.warn(e, e);
                    }
                }
            };
            try {
                // The reader is connected before the thread starts, since writing to an
                // unconnected PipedWriter throws IOException.
                Reader reader = new PipedReader(writer);
                new Thread(runner).start();
                // All commands are allowed. The new context shares only the system library and
                // working directories, so relative paths resolve as in the caller's context while
                // project state stays separate.
                CliConfig config = new CliConfigImpl(CommandSet.ALL);
                Context context
                        = new ContextImpl(_context.getSysLibDir(),
                                          _context.getWorkingDir(), CliConstants.DEFAULT_MAX_STACK_DEPTH);
                // The callback silences output and turns the first terminating message into a
                // CommandException tagged with this clone command's input.
                CliRunnerCallback callback
                        = new CloneCliRunnerCallback(inputDescription);
                CliRunner cliRunner = new CliRunnerImpl();
                try {
                    // DummyReader stands in for user input. The label "clone stream" has no
                    // "stdin", so no prompt is shown.
                    List<CliMessage> exceptions
                            = cliRunner.run(callback, config, context,
                                            new DummyReader(),
                                            "clone stream", reader);
                    return new HandlerResultImpl(exceptions);
                } catch (CommandException e) {
                    throw e;
                } finally {
                    // The cloned project is cleared from its context even when the run fails, and
                    // the reader is closed so that a still-running writer stops.
                    context.clearProject();
                    reader.close();
                }
            } catch (IOException e) {
                // Failures from creating or closing the pipe reader become a CommandException.
                throw new CommandException("Error executing clone", e);
            }
        }
    }

    /**
     * Validates the single path argument and resolves defaults before delegating to the overload
     * that writes or runs the script.
     */
    private HandlerResult safeExecute(final Map<String, String> options,
                                      final List<String> args,
                                      final InputDescription inputDescription,
                                      final AmpliconProject project,
                                      final CliFeedback feedback) {
        if (args.size() == 1) {
            String projectPath = args.get(0);
            File projectDir = _cliUtils.resolvePath(_context, projectPath);
            // The name defaults to the last component of the resolved target directory; for
            // example, "work/copyA" gives "copyA".
            String projectName
                    = _cliUtils.getOptional(options, OPT_PROJECT_NAME,
                                            projectDir.getName());
            // The clone keeps the current annotation unless -projectAnnotation is given.
            String originalAnnotation
                    = project.getAmpliconProjectDescription().getAnnotation();
            String projectAnnotation
                    = _cliUtils.getOptional(options,
                                            OPT_PROJECT_ANNOTATION,
                                            originalAnnotation);
            // Read data is copied only when -copyReadData is explicitly true.
            boolean copyReadData
                    = _cliUtils.getBooleanOption(options,
                                                 OPT_COPY_READ_DATA, false);
            return safeExecute(options, args, inputDescription, projectPath,
                               projectName, projectAnnotation, copyReadData,
                               project, feedback);
        } else {
            throw new CommandException("'utility clone' requires one"
                    + " argument, the path to the location to which to"
                    + " clone the current project");
        }
    }

    @Override
    protected ArgSpec getArgSpec() {
        // All four options are optional. -copyReadData must be a boolean, and -scriptOnly requires
        // a non-empty path.
        ArgSpecBuilder spec = new ArgSpecBuilderImpl();
        spec.addOption(OPT_PROJECT_NAME, ArgValidators.ANY);
        spec.addOption(OPT_PROJECT_ANNOTATION, ArgValidators.ANY);
        spec.addOption(OPT_COPY_READ_DATA, ArgValidators.BOOLEAN);
        spec.addOption(OPT_SCRIPT_ONLY, ArgValidators.ANY_NONEMPTY);
        return spec;
    }

    @Override
    protected HandlerResult execute(Map<String, String> options,
            AmpliconProject project, Command command) {
        // The generated script can only rebuild the project when record names are unique and
        // non-empty, so cloning stops early otherwise.
        if (_cliUtils.areRecordsUniqueAndNonEmptyNamed(_context.getIndices())) {
            return safeExecute(options, command.getArguments(),
                    command.getInputDescription(), project,
                    command.getFeedback());
        } else {
            throw new CommandException("Records must have unique, non-empty"
                    + " names in order to clone; check that no uniqueness"
                    + " constraints imposed by command line semantics are"
                    + " violated in the project");
        }
    }

}
