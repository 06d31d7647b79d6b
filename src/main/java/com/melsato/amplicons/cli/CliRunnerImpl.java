/*
 * Runs a CLI script one command at a time until the parser reports end of stream or the callback
 * asks to stop. The script reader is wrapped in an AccountingReaderImpl. On each pass the callback
 * supplies a fresh input description, feedback and line function. The parser reads the next
 * command and hands it to a command closure that CliUtils builds around the configured
 * ScriptExecutor. Command failures go to the callback as terminating messages, and the callback's
 * accumulated messages are the result of the run.
 */
package com.melsato.amplicons.cli;

import com.melsato.AccountingReaderImpl;
import com.melsato.F1;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ExecutionResult;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.InputAwareCommandException;
import com.melsato.amplicons.cli.engine.InputDescription;
import com.melsato.amplicons.cli.engine.LineF;
import com.melsato.amplicons.cli.engine.Parser;
import com.melsato.amplicons.cli.engine.ParserImpl;
import com.melsato.amplicons.cli.engine.PropagatedCommandException;
import com.melsato.amplicons.cli.engine.ScriptExecutor;

import java.io.PrintWriter;
import java.io.Reader;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Basic implementation of a object capable of running the
 * CLI engine.
 */
public class CliRunnerImpl implements CliRunner {

    private static final Log LOG = LogFactory.getLog(CliRunnerImpl.class);

    private final CliUtils cliUtils;

    /**
     * Destination for the interactive prompt only; command output goes through the callback's
     * feedback instead.
     */
    private final PrintWriter outWriter;

    /**
     * Uses the default CliUtilsImpl and a writer over standard output.
     */
    public CliRunnerImpl() {
        this(new CliUtilsImpl(), new PrintWriter(System.out));
    }

    public CliRunnerImpl(final CliUtils cliUtils,
            final PrintWriter outWriter) {
        this.cliUtils = cliUtils;
        this.outWriter = outWriter;
    }

    /**
     * Flushing makes the prompt appear before the parser blocks waiting for input.
     */
    private void showPrompt() {
        outWriter.print("> ");
        outWriter.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CliMessage> run(final CliRunnerCallback callback,
                                final CliConfig config,
                                final Context context,
                                final Reader userInput,
                                final String readerName,
                                final Reader reader) {
        // Wrapping the script reader lets the callback build input descriptions for error messages
        // from the reader's name and current line.
        AccountingReaderImpl in = new AccountingReaderImpl(readerName, reader);
        boolean eos = false;
        // Stdin is recognised only by the label containing "stdin". For example, "stdin" triggers
        // the notification and the prompt, but "clone stream" triggers neither.
        boolean inStdin = readerName.contains("stdin");
        if (inStdin) {
            callback.notifyUsingStdin(context);
        }
        Parser parser = new ParserImpl();
        // The executor and the command closure built from it are created once and reused for every
        // command in the run.
        ScriptExecutor executor = config.getExecutor(context, callback);
        F1<Command, HandlerResult> commandClosure
                = cliUtils.getCommandClosure(executor);
        // As a do-while, the body runs at least once, even when the input is empty; the parser's
        // end-of-stream flag is the only normal exit.
        do {
            LOG.debug("Line: " + in.getLine());
            if (inStdin && context.isInteractive()) {
                showPrompt();
            }
            // Fetched anew for each command, so messages and echoes refer to the position of the
            // command being read.
            InputDescription inputDescription
                    = callback.getInputDescription(context, in);
            CliFeedback feedback = callback.getFeedback(inputDescription);
            LineF lineF = callback.getLineF(context, feedback);
            try {
                // If another instance took project control in interactive mode, control is
                // refreshed and the command is rejected, so the user learns that saves will fail.
                // The refresh comes before the throw so that it always runs.
                if (context.isInteractive()
                        && context.wasProjectPreempted()) {
                    context.refreshProjectControl();
                    throw new CommandException("The project control was"
                            + " preempted: You will not be able to"
                            + " save changes");
                }
                // Reads and executes the next command from the script, possibly consuming user
                // input, applying the line function, and running commands through the command
                // closure.
                ExecutionResult result
                        = parser.executeNext(context.getWorkingDir(),
                                             context.getVariableMappings(),
                                             userInput, in, inputDescription,
                                             feedback, lineF, commandClosure);
                // Non-terminating messages from a successful step are handed to the callback, and
                // the run continues.
                List<CliMessage> ignored = result.getMessages();
                callback.handleMessages(ignored);
                eos = result.isEos();
            } catch (PropagatedCommandException e) {
                // The propagated exception carries the messages accumulated before the failure,
                // and these are passed along with it. A false return ends the run; true goes on to
                // the next command.
                boolean callbackContinue
                        = callback.handleTerminatingMessages(context,
                                                             e.getAccumulated(),
                                                             e);
                if (!callbackContinue) {
                    break;
                }
            } catch (InputAwareCommandException e) {
                LOG.debug("Script Error:" + e);
                List<CliMessage> messages
                            = Collections.emptyList();
                // This exception already knows its input, so it is passed as is, with no
                // accumulated messages.
                boolean callbackContinue
                        = callback.handleTerminatingMessages(context,
                                                             messages, e);
                if (!callbackContinue) {
                    break;
                }
            } catch (CommandException e) {
                LOG.debug("Script Error:" + e);
                // A plain CommandException is re-wrapped with the current input description so the
                // callback can report where it failed, keeping cause and formatted text.
                final InputAwareCommandException ie
                        = new InputAwareCommandException(e.getMessage(),
                                              inputDescription,
                                              e.getCause(),
                                              e.getFormattedMessage());
                List<CliMessage> messages = Collections.emptyList();
                boolean callbackContinue
                            = callback.handleTerminatingMessages(context,
                                                                 messages,
                                                                 ie);
                if (!callbackContinue) {
                    break;
                }
            }
        } while (!eos);
        // Returned whether the loop ended at end of stream or by a callback's refusal to continue.
        return callback.getAccumulated();
    }

}
