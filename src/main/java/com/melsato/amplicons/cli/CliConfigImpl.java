/*
 * Builds the command table for a ScriptExecutor. Each top-level verb is registered with one
 * handler. Most verbs get a DispatchCommandHandler (or CreateDispatchCommandHandler for create),
 * which holds an ordered list of predicate-to-handler pairs. Handlers that take argument tables
 * are wrapped in BasicTableCommandHandler with an ArgMapper built from their own arg spec:
 * CreateUpdateArgMapper for most create and update entries, DefaultArgMapper elsewhere. The
 * command set chosen at construction swaps open, close, computation, exit and create project for
 * refusing handlers in PROJECT_INITIALIZATION and GUI modes. One getExecutor call shares a single
 * CliUtils and the caller's Context across every handler it builds.
 */
package com.melsato.amplicons.cli;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.Predicate;
import com.melsato.amplicons.cli.engine.ArgMapper;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.BasicTableCommandHandler;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.CommandHandler;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.CreateDispatchCommandHandler;
import com.melsato.amplicons.cli.engine.DispatchCommandHandler;
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.cli.engine.ParamListHandler;
import com.melsato.amplicons.cli.engine.ParamSetHandler;
import com.melsato.amplicons.cli.engine.RenameProject;
import com.melsato.amplicons.cli.engine.ScriptExecutor;
import com.melsato.amplicons.cli.engine.ScriptExecutorImpl;
import com.melsato.amplicons.cli.engine.ShowEnvironment;
import com.melsato.amplicons.cli.engine.UpdateProject;
import com.melsato.amplicons.cli.reportalign.ReportAlignMediator;

import java.util.LinkedList;
import java.util.List;

/**
 * The command set is the only state. Each getExecutor call builds a fresh CliUtilsImpl, executor
 * and handler graph from it, so two executors never share handler instances.
 */
public final class CliConfigImpl implements CliConfig {
    /**
     * Read by the switch statements below. A null value makes getExecutor throw
     * NullPointerException at its first switch, in getOpenHandler.
     */
    private final CommandSet commandSet;
    
    /**
     * The intersection bound means only a type that is both a CommandHandler and a HasArgSpec can
     * be wrapped, because the mapper is built from getArgSpec. Used for load, associate,
     * dissociate, the top-level parameter command and the normal create project handler.
     */
    private static <T extends CommandHandler & HasArgSpec>
                            CommandHandler getBasicTableWrapper(
                                    final CliUtils cliUtils,
                                    final Context context,
                                    final T baseHandler) {
        // DefaultArgMapper, not CreateUpdateArgMapper, so anything wrapped here parses its table
        // the way remove and rename do.
        final ArgMapper argMapper = new DefaultArgMapper(baseHandler.getArgSpec());
        return new BasicTableCommandHandler<>(cliUtils, context, baseHandler, argMapper);
    }
    
    /**
     * Pairs a string predicate with a handler; every delegate list below is made of these pairs,
     * wrapped or not.
     */
    private static Pair<Predicate<String>, CommandHandler> getDispatchPair(
                                                    final Predicate<String> matcher,
                                                    final CommandHandler handler) {
        return new PairImpl<>(matcher, handler);
    }
    
    /**
     * Same shape as getTableDispatchPair, but the table is mapped by CreateUpdateArgMapper.
     * Changing how create and update read their argument tables means changing that mapper, not
     * DefaultArgMapper.
     */
    private static <T extends CommandHandler & HasArgSpec>
                    Pair<Predicate<String>, CommandHandler> getCreateUpdateDispatchPair(
                                                                        final CliUtils cliUtils,
                                                                        final Context context,
                                                                        final Predicate<String> matcher,
                                                                        final T handler) {
        final ArgMapper argMapper = new CreateUpdateArgMapper(handler.getArgSpec());
        return getDispatchPair(matcher,
                               new BasicTableCommandHandler<>(cliUtils, context, handler, argMapper));
    }
    
    /**
     * Equivalent to getBasicTableWrapper followed by getDispatchPair. Used by every remove entry,
     * the rename entries other than project, and the alignment report.
     */
    private static <T extends CommandHandler & HasArgSpec>
                Pair<Predicate<String>, CommandHandler> getTableDispatchPair(
                                                                final CliUtils cliUtils,
                                                                final Context context,
                                                                final Predicate<String> matcher,
                                                                final T handler) {
        final ArgMapper argMapper = new DefaultArgMapper(handler.getArgSpec());
        return getDispatchPair(matcher,
                               new BasicTableCommandHandler<>(cliUtils, context, handler, argMapper));
    }
    
    /**
     * Every entry except project goes through getCreateUpdateDispatchPair, and only project
     * depends on the command set. The list goes to CreateDispatchCommandHandler, while the other
     * verbs use DispatchCommandHandler.
     */
    private static CommandHandler getCreateHandler(
                                        final CliUtils cliUtils,
                                        final CommandSet commandSet,
                                        final CliMessageHandlerFactory cliMessageHandlerFactory,
                                        final Context context) {
        // LinkedList keeps insertion order, so the dispatcher receives the entries in the order
        // they are added here.
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.AMPLICON_P,
                                    new CreateAmplicon(cliUtils, context)));
        
        // In PROJECT_INITIALIZATION and GUI modes the project predicate still has an entry, but
        // its handler is a refusing one constructed with the text "create project". In any other
        // mode CreateProject is table-wrapped with DefaultArgMapper rather than
        // CreateUpdateArgMapper like its siblings, and it receives the message handler factory
        // instead of cliUtils.
        switch (commandSet) {
            case PROJECT_INITIALIZATION:
                delegates.add(
                        getDispatchPair(ArgPredicates.PROJECT_P,
                            new DisallowedInInitializationHandler("create project")));
                break;
            case GUI:
                delegates.add(
                    getDispatchPair(ArgPredicates.PROJECT_P,
                        new DisallowedInGuiHandler("create project")));
                break;
            default:
                delegates.add(
                        getDispatchPair(ArgPredicates.PROJECT_P,
                            getBasicTableWrapper(cliUtils, context, 
                                                 new CreateProject(cliMessageHandlerFactory, context))));
                break;
        }
        
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.BLUEPRINT_P,
                                    new CreateBlueprint(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.READ_GROUP_P,
                                    new CreateReadDataGroup(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.REFERENCE_P,
                                    new CreateReference(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.SAMPLE_P,
                                    new CreateSample(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.VARIANT_P,
                                    new CreateVariant(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.MID_P,
                                    new CreateMIDSequence(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.MIDGROUP_P,
                                    new CreateMIDGroup(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.MULTIPLEXER_P,
                                    new CreateMux(cliUtils, context)));
        // The only place CreateDispatchCommandHandler is used; every other verb gets a plain
        // DispatchCommandHandler.
        return new CreateDispatchCommandHandler(delegates);
    }
    
    /**
     * The switch has no default, so every command set other than the two refused ones falls
     * through to OpenProject. The close, computation and exit builders use the same pattern.
     */
    private static CommandHandler getOpenHandler(final CliUtils cliUtils,
                                                 final CommandSet commandSet,
                                                 final Context context) {
        switch (commandSet) {
            case PROJECT_INITIALIZATION:
                return new DisallowedInInitializationHandler();
            case GUI:
                return new DisallowedInGuiHandler();
        }
        
        return new OpenProject(context);
    }
    
    /**
     * Save, like update, rename, remove, set, show, load, associate, dissociate, report, list,
     * utility and help, is built the same way in every command set.
     */
    private static CommandHandler getSaveHandler(final CliUtils cliUtils,
                                                 final Context context) {
        return new SaveProject(context);
    }
    
    /**
     * Same gating as getOpenHandler, ending in CloseProject.
     */
    private static CommandHandler getCloseHandler(final CliUtils cliUtils,
                                                  final CommandSet commandSet,
                                                  final Context context) {
        switch (commandSet) {
            case PROJECT_INITIALIZATION:
                return new DisallowedInInitializationHandler();
            case GUI:
                return new DisallowedInGuiHandler();
        }
        
        return new CloseProject(context);
    }
    
    /**
     * Apart from parameter, which uses ParamListHandler, each entry is a ListRecordHandler
     * combining a resolver and a table builder for one record type. None of these entries is
     * table-wrapped. The cmd text passed to each handler is the full command, such as "list
     * sample".
     */
    private static CommandHandler getListHandler(final CliUtils cliUtils,
                                                 final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        // cmd is reassigned before each add, and each constructor reads its value at that moment.
        // Moving an assignment below its add would give that handler the previous entry's text,
        // for example "list amplicon" for the blueprint handler.
        String cmd = "list parameter";
        delegates.add(
                getDispatchPair(ArgPredicates.PARAMETER_P,
                        new ParamListHandler(context, cmd)));
        cmd = "list amplicon";
        delegates.add(
                getDispatchPair(ArgPredicates.AMPLICON_P,
                        new ListRecordHandler<>(context, cmd,
                                                new AmpliconResolver(cliUtils, context),
                                                new AmpliconTableBuilder(cliUtils))));
        cmd = "list blueprint";
        delegates.add(
                getDispatchPair(ArgPredicates.BLUEPRINT_P,
                        new ListRecordHandler<>(context, cmd,
                                                new SequenceBlueprintResolver(cliUtils, context),
                                                new SequenceBlueprintTableBuilder(cliUtils))));
        cmd = "list project";
        delegates.add(
                getDispatchPair(ArgPredicates.PROJECT_P,
                        new ListRecordHandler<>(context, cmd,
                                                new AmpliconProjectDescriptionResolver(cliUtils, context),
                                                new ProjectTableBuilder(cliUtils))));
        cmd = "list readData";
        delegates.add(
                getDispatchPair(ArgPredicates.READ_DATA_P,
                        new ListRecordHandler<>(context, cmd,
                                                new ReadDataResolver(cliUtils, context),
                                                new ReadDataAllTableBuilder(cliUtils))));
        cmd = "list readGroup";
        delegates.add(
                getDispatchPair(ArgPredicates.READ_GROUP_P,
                        new ListRecordHandler<>(context, cmd,
                                                new ReadDataGroupResolver(cliUtils, context),
                                                new ReadDataGroupTableBuilder(cliUtils))));
        cmd = "list reference";
        delegates.add(
                getDispatchPair(ArgPredicates.REFERENCE_P,
                        new ListRecordHandler<>(context, cmd,
                                                new ReferenceResolver(cliUtils, context),
                                                new ReferenceTableBuilder(cliUtils))));
        cmd = "list sample";
        delegates.add(
                getDispatchPair(ArgPredicates.SAMPLE_P,
                        new ListRecordHandler<>(context, cmd,
                                                new SampleResolver(cliUtils, context),
                                                new SampleTableBuilder(cliUtils))));
        cmd = "list variant";
        delegates.add(
                getDispatchPair(ArgPredicates.VARIANT_P,
                        new ListRecordHandler<>(context, cmd,
                                                new VariantResolver(cliUtils, context),
                                                new VariantTableBuilder(cliUtils))));
        cmd = "list mid";
        delegates.add(
                getDispatchPair(ArgPredicates.MID_P,
                        new ListRecordHandler<>(context, cmd,
                                                new MIDSequenceResolver(cliUtils, context),
                                                new MIDSequenceTableBuilder(cliUtils))));
        cmd = "list multiplexer";
        delegates.add(
                getDispatchPair(ArgPredicates.MULTIPLEXER_P,
                        new ListRecordHandler<>(context, cmd,
                                                new MuxResolver(cliUtils, context),
                                                new MuxTableBuilder(cliUtils))));
        cmd = "list midGroup";
        delegates.add(
                getDispatchPair(ArgPredicates.MIDGROUP_P,
                        new ListRecordHandler<>(context, cmd,
                                                new MIDGroupResolver(cliUtils, context),
                                                new MIDGroupTableBuilder(cliUtils))));

        // A plain DispatchCommandHandler over eleven entries, in the order added.
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * Variant hits is dispatched unwrapped, while the alignment report goes through a
     * BasicTableCommandHandler with DefaultArgMapper.
     */
    private static CommandHandler getReportHandler(final CliUtils cliUtils,
                                                   final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
            getDispatchPair(ArgPredicates.VARIANT_HITS_P,
                new ReportVariantHits(context)));
        delegates.add(
            getTableDispatchPair(cliUtils, context,
                ArgPredicates.ALIGNMENT_P,
                new ReportAlignMediator(cliUtils, context)));
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * Mirrors create with CreateUpdateArgMapper, with two differences. Project goes unwrapped to
     * UpdateProject and is not gated by the command set. There is an entry for READ_DATA_P.
     */
    private static CommandHandler getUpdateHandler(final CliUtils cliUtils,
                                                   final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.AMPLICON_P,
                                    new UpdateAmplicon(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.BLUEPRINT_P,
                                    new UpdateBlueprint(cliUtils, context)));
        delegates.add(
                getDispatchPair(ArgPredicates.PROJECT_P,
                                    new UpdateProject(context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.READ_DATA_P,
                                    new UpdateReadData(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.READ_GROUP_P,
                                    new UpdateReadDataGroup(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.REFERENCE_P,
                                    new UpdateReference(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.SAMPLE_P,
                                    new UpdateSample(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.VARIANT_P,
                                    new UpdateVariant(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.MID_P,
                                    new UpdateMIDSequence(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.MULTIPLEXER_P,
                                    new UpdateMux(cliUtils, context)));
        delegates.add(
                getCreateUpdateDispatchPair(cliUtils, context, ArgPredicates.MIDGROUP_P,
                                    new UpdateMIDGroup(cliUtils, context)));
        
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * Every remove entry is table-wrapped with DefaultArgMapper; none uses CreateUpdateArgMapper,
     * and no entry depends on the command set.
     */
    private static CommandHandler getRemoveHandler(final CliUtils cliUtils,
                                                   final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
                        getTableDispatchPair(cliUtils, context, ArgPredicates.AMPLICON_P,
                                            new RemoveAmplicon(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.BLUEPRINT_P,
                                    new RemoveBluePrint(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.READ_DATA_P,
                                    new RemoveReadData(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.READ_GROUP_P,
                                    new RemoveReadDataGroup(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.REFERENCE_P,
                                    new RemoveReference(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.SAMPLE_P,
                                    new RemoveSample(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.VARIANT_P,
                                    new RemoveVariant(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.MID_P,
                                    new RemoveMIDSequence(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.MULTIPLEXER_P,
                                    new RemoveMux(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.MIDGROUP_P,
                                    new RemoveMIDGroup(cliUtils, context)));
        
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * Every entry is table-wrapped with DefaultArgMapper except project, which goes unwrapped to
     * RenameProject in every command set.
     */
    private static CommandHandler getRenameHandler(final CliUtils cliUtils,
                                                   final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.AMPLICON_P,
                                        new RenameAmplicon(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.BLUEPRINT_P,
                                        new RenameBlueprint(cliUtils, context)));
        delegates.add(
               getDispatchPair(ArgPredicates.PROJECT_P,
                                    new RenameProject(context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.READ_DATA_P,
                                        new RenameReadData(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.READ_GROUP_P,
                                        new RenameReadDataGroup(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.REFERENCE_P,
                                        new RenameReference(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.SAMPLE_P,
                                        new RenameSample(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.VARIANT_P,
                                        new RenameVariant(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.MID_P,
                                        new RenameMIDSequence(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.MULTIPLEXER_P,
                                        new RenameMux(cliUtils, context)));
        delegates.add(
                getTableDispatchPair(cliUtils, context, ArgPredicates.MIDGROUP_P,
                                        new RenameMIDGroup(cliUtils, context)));
        
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * None of these entries is table-wrapped. Only ExecuteScript receives the CliConfig and the
     * message handler factory; getExecutor passes the instance that called it.
     */
    private static CommandHandler getUtilityHandler(final CliUtils cliUtils,
                                                    final CliConfig config,
                                                    final CliMessageHandlerFactory cliMessageHandlerFactory,
                                                    final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
            getDispatchPair(ArgPredicates.VALIDATE_NAME_P,
                new ValidateNames(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.VALIDATE_FOR_COMPUTATION_P,
                new ValidateForComputation(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.MAKE_SETUP_SCRIPT_P,
                 new Dump(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.CLONE_P,
                 new Clone(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.EXECUTE_P,
                new ExecuteScript(config, cliMessageHandlerFactory, context)));
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * In PROJECT_INITIALIZATION and GUI modes the whole computation group is replaced by one
     * refusing handler, so none of its sub-commands can be reached there. Otherwise start, stop,
     * status and load-detected-variants are dispatched unwrapped, each with the shared context.
     */
    private static CommandHandler getComputationHandler(final CliUtils cliUtils,
                                                        final CommandSet commandSet,
                                                        final Context context) {
        switch (commandSet) {
            case PROJECT_INITIALIZATION:
                return new DisallowedInInitializationHandler();
            case GUI:
                return new DisallowedInGuiHandler();
        }
        
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
            getDispatchPair(ArgPredicates.START_P,                         
                new ComputationStart(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.STOP_P,
                new ComputationStop(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.STATUS_P,
                new ComputationStatus(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.LOAD_DETECTED_VARIANTS_P,
                new LoadDetectedVariants(context)));
        
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * Unlike the other builders this is an instance method. It wraps a ParamSetHandler in the
     * default table wrapper and passes commandName through to it. getExecutor registers it at top
     * level under ArgPredicates.PARAMETER_P, the same predicate the list dispatcher uses for list
     * parameter.
     */
    private CommandHandler getComputationParameterHandler(
                                                        final CliUtils cliUtils,
                                                        final CommandSet commandSet,
                                                        final Context context,
                                                        final String commandName) {
        return getBasicTableWrapper(cliUtils, context,
                                    new ParamSetHandler(context, commandName));
    }
    
    /**
     * Four session-setting handlers, each built from the shared context and none table-wrapped.
     */
    private static CommandHandler getSetHandler(final CliUtils cliUtils,
                                                final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
            getDispatchPair(ArgPredicates.VERBOSE_P,
                new SetVerbose(context)));
        delegates.add(
            getDispatchPair(ArgPredicates.ON_ERRORS_P,
                new SetOnErrors(context)));
        delegates.add(
                getDispatchPair(ArgPredicates.CWD_P,
                    new SetCwd(context)));
        delegates.add(
                getDispatchPair(ArgPredicates.OUTPUT_FILE_OVERWRITE_POLICY,
                    new SetOutputFileOverwritePolicy(context)));
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * A single unwrapped entry, environment. It needs only the context, so unlike the other
     * builders it takes no CliUtils.
     */
    private static CommandHandler getShowHandler(final Context context) {
        final List<Pair<Predicate<String>, CommandHandler>> delegates = new LinkedList<>();
        delegates.add(
            getDispatchPair(ArgPredicates.ENVIRONMENT_P,
                new ShowEnvironment(context)));
        return new DispatchCommandHandler(delegates);
    }
    
    /**
     * Refused in PROJECT_INITIALIZATION and GUI modes like open and close. Otherwise Exit is the
     * one command-set-gated handler that also receives cliUtils.
     */
    private static CommandHandler getExitHandler(final CliUtils cliUtils,
                                                 final CommandSet commandSet,
                                                 final Context context) {
        
        switch (commandSet) {
            case PROJECT_INITIALIZATION:
                return new DisallowedInInitializationHandler();
            case GUI:
                return new DisallowedInGuiHandler();
        }
        
        return new Exit(cliUtils, context);
    }

    /**
     * The command set is fixed for the life of the instance, and every getExecutor call reads it
     * again.
     */
    public CliConfigImpl(final CommandSet commandSet) {
        this.commandSet = commandSet;
    }
    
    /**
     * Each call creates one CliUtilsImpl, shared by the executor and every handler registered on
     * it. Every handler also gets the given context, so the handlers of one executor act on the
     * same context.
     */
    @Override
    public ScriptExecutor getExecutor(final Context context,
                                      final CliMessageHandlerFactory cliMessageHandlerFactory) {
        final CliUtils cliUtils = new CliUtilsImpl();
        final ScriptExecutor executor = new ScriptExecutorImpl(cliUtils);
        
        executor.register("open", getOpenHandler(cliUtils, commandSet, context));
        executor.register("close", getCloseHandler(cliUtils, commandSet, context));
        executor.register("create", getCreateHandler(cliUtils, commandSet, cliMessageHandlerFactory, context));
        // Besides fixed words, a verb can be registered with a Predicate. Here the matcher comes
        // from cliUtils.getPrefixSuffixMatcher with a prefix and a suffix. Associate, dissociate
        // and utility are registered the same way, and parameter uses ArgPredicates.PARAMETER_P.
        executor.register(cliUtils.getPrefixSuffixMatcher("comp", "utation"), 
                          getComputationHandler(cliUtils, commandSet, context));
        executor.register(ArgPredicates.PARAMETER_P,
                          getComputationParameterHandler(cliUtils, commandSet, context, "parameter"));
        
        executor.register("save", getSaveHandler(cliUtils, context));
        executor.register("update", getUpdateHandler(cliUtils, context));
        executor.register("rename", getRenameHandler(cliUtils, context));
        executor.register("remove", getRemoveHandler(cliUtils, context));
        
        executor.register("set", getSetHandler(cliUtils, context));
        executor.register("show", getShowHandler(context));
        // Load, associate and dissociate are single handlers with no dispatcher, each wrapped with
        // DefaultArgMapper.
        executor.register("load", getBasicTableWrapper(cliUtils, context,
                                                       new Load(context)));
        executor.register(cliUtils.getPrefixSuffixMatcher("assoc", "iate"),
                          getBasicTableWrapper(cliUtils, context,
                                               new Assoc(context)));
        executor.register(cliUtils.getPrefixSuffixMatcher("dissoc", "iate"),
                          getBasicTableWrapper(cliUtils, context,
                                               new Dissoc(context)));
        executor.register("report", getReportHandler(cliUtils, context));
        executor.register("list", getListHandler(cliUtils, context));
        // Passes this instance as the CliConfig, so ExecuteScript holds a config with the same
        // command set as the executor being built.
        executor.register(cliUtils.getPrefixSuffixMatcher("util", "ity"),
                          getUtilityHandler(cliUtils, this, cliMessageHandlerFactory, context));
        // Registered directly, without a dispatcher or table wrapper.
        executor.register("help", new Help(cliUtils, context));
        executor.register("exit", getExitHandler(cliUtils, commandSet, context));
        return executor;
    }
}
