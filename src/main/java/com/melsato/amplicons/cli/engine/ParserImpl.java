/*
 * Parses one logical line of command input and runs it. executeNext lexes tokens up to a newline
 * or end of input and reports them to the line callback. It then collects plain strings as the
 * command name and arguments and notes any input redirection from a file or a here document. The
 * command is built with the caller's input reader plus a second reader chosen by the redirection
 * and run through the executor. The handler's messages are returned with a flag telling whether
 * end of input was hit, and helper methods handle closing the file reader and calling consume on
 * the here-document reader.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.F1;
import com.melsato.FileUtilsImpl;
import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.amplicons.cli.engine.lexer.Lexer;
import com.melsato.amplicons.cli.engine.lexer.LexerImpl;
import com.melsato.amplicons.cli.engine.lexer.LexerListener;
import com.melsato.amplicons.cli.engine.lexer.LexerState;
import com.melsato.amplicons.cli.engine.lexer.LexerStateFactory;
import com.melsato.amplicons.cli.engine.lexer.StartState;
import com.melsato.amplicons.cli.engine.lexer.Token;
import com.melsato.amplicons.cli.engine.lexer.TokenType;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ParserImpl
    implements Parser
{
    // Where the command's input comes from
    private enum Input
    {
        NONE,
        HERE,
        FILE
    }

    private static final Log LOG =
        LogFactory.getLog(ParserImpl.class);

    /**
     * Builds a new lexer starting in StartState and reads tokens from r until a NEW_LINE or EOF
     * token; that terminating token is not added to the collection. The Boolean is true only when
     * the line ended at EOF, so an empty collection with false is a blank line.
     */
    private static Pair<Collection<Token<TokenType>>,Boolean> getLogicalLine(Reader r)
    {
        LexerStateFactory<TokenType> lsf =
            new LexerStateFactory<TokenType>()
            {
                @Override public LexerState make(
                    LexerListener<TokenType> listener
                )
                {
                    return new StartState(listener);
                }
            };

        Lexer<TokenType> lexer =
            new LexerImpl<TokenType>(lsf);

        Collection<Token<TokenType>> tokens =
            new LinkedList<Token<TokenType>>();

        Token<TokenType> token = lexer.getNextToken(r);
        TokenType type = token.getType();

        while(type != TokenType.NEW_LINE
                  && type != TokenType.EOF)
        {
            tokens.add(token);
            token = lexer.getNextToken(r);
            type = token.getType();
        }

        // The debug dump is built only when debug logging is on, writing each token as
        // TYPE:'value'.
        if(LOG.isDebugEnabled())
        {
            StringBuffer tokenBuffer = new StringBuffer();

            for(Token<TokenType> debugToken : tokens)
            {
                tokenBuffer.append(debugToken.getType());
                tokenBuffer.append(":'");

                tokenBuffer.append(debugToken.getValue());
                tokenBuffer.append("' ");
            }

            LOG.debug(tokenBuffer.toString());
        }
                
        boolean eof = type == TokenType.EOF;
        
        return new PairImpl<Collection<Token<TokenType>>,Boolean>(
            tokens, eof
        );
    }

    /**
     * Consumes exactly one token from the shared iterator and returns its value if it is a STRING;
     * a missing token or a token of any other type throws a CommandException with the given
     * message.
     */
    private static String getNextString(Iterator<Token<TokenType>> i,
                                        String errorString)
    {
        if(i.hasNext())
        {
            Token<TokenType> termToken = i.next();

            if(termToken.getType() == TokenType.STRING)
            {
                return termToken.getValue();
            }
        }

        throw new CommandException(errorString);
    }    


    /**
     * Resolves variables in the redirect file name using variableMappings, resolves the result
     * against workingDir, and opens it as the command's second reader. The reader is closed in
     * finally even if the executor throws; an IOException on close is only logged, so it cannot
     * replace the command's own result or exception.
     */
    private static List<CliMessage> executeWithFileInput(
        File workingDir,
        Collection<Pair<String,String>> variableMappings,
            F1<Command,HandlerResult> executor,
            String name,
            List<String> argv, // They own it now ;)
            Reader userInput,
            InputDescription inputDescription,
            CliFeedback feedback,
            String redirFileName)
    {
        CliUtils cliUtils = new CliUtilsImpl();
        String resolved =
            cliUtils.resolveVariables(variableMappings,
                                      redirFileName);
        File file = new FileUtilsImpl().resolveFile(workingDir, resolved);
        Reader fileReader = cliUtils.getFileReader(file);
        Command command =
            new CommandImpl(name,
                            argv,
                            userInput,
                            fileReader,
                            inputDescription,
                            feedback);

        try
        {
            HandlerResult hr = executor.call(command);
                
            return hr.getMessages();
        }
        finally
        {
            try
            {
                fileReader.close();
            }
            catch(IOException ioe)
            {
                LOG.warn("I/O exception closing file input reader",
                         ioe);
            }
        }
    }

    /**
     * Wraps the shared line reader r so the command reads the here document ending at
     * hereDocTerminator as its second reader. consume is called in finally whether the command
     * succeeded or failed; a RuntimeException from it is logged and swallowed so it does not
     * replace an exception thrown by the executor.
     */
    private static List<CliMessage> executeWithHereDocInput(
        F1<Command,HandlerResult> executor,
        String name,
        List<String> argv, // They own it now ;)
        Reader userInput,
        Reader r,
        InputDescription inputDescription,
        CliFeedback feedback,
        String hereDocTerminator)
    {
        HereDocReader hereDocReader =
            new HereDocReaderImpl(hereDocTerminator, r);

        try
        {
            Command command =
                new CommandImpl(name,
                                argv,
                                userInput,
                                hereDocReader,
                                inputDescription,
                                feedback);

            HandlerResult hr = executor.call(command);

            return hr.getMessages();
        }
        finally
        {
            try
            {
                hereDocReader.consume();
            }
            catch(RuntimeException re)
            {
                LOG.warn("Error trying to consume here document", re);
            }
        }
    }

    @Override
    public ExecutionResult executeNext(
        final File workingDir,
        final Collection<Pair<String,String>> variableMappings,
        final Reader inputReader,
        final Reader r,
        final InputDescription inputDescription,
        final CliFeedback feedback,
        LineF lineClosure,
        F1<Command,HandlerResult> executor
    )
    {
        List<String> argv = new LinkedList<String>();
        Input input = Input.NONE;
        String hereDocTerminator = "";
        String redirFileName = "";

        // Read up to the end of the logical line

        Pair<Collection<Token<TokenType>>,Boolean> lineResult =
            getLogicalLine(r);

        Collection<Token<TokenType>> tokens = lineResult.getFirst();
        Iterator<Token<TokenType>> i = tokens.iterator();
                
        // The callback sees every token of the line, including redirection tokens, before any of
        // them is interpreted or rejected.
        lineClosure.call(tokens);

        while(i.hasNext())
        {
            final Token<TokenType> token = i.next();

            // A REDIR_IN or HERE_DOC token consumes the following STRING, so that string never
            // lands in argv. If both kinds appear, the last one sets the input mode: for STRING a,
            // REDIR_IN, STRING f, HERE_DOC, STRING END the command runs with here-document input
            // and f is not opened.
            switch(token.getType())
            {
                case STRING:
                    argv.add(token.getValue());

                    break;

                case REDIR_IN:
                    input = Input.FILE;
                    redirFileName = getNextString(i, "File name for redirected input expected");

                    break;

                case HERE_DOC:
                    input = Input.HERE;
                    hereDocTerminator = getNextString(i, "Here doc termination string expected");

                    break;

                default:
                    throw new RuntimeException("Unexpected token");
            }
        }
                
        // Execute command.  Command may do things like try
        // to read Here doc or open specified input file

        if(argv.size() == 0)
        {
            // Empty, ignore
            return new ExecutionResultImpl(lineResult.getSecond(), new LinkedList<CliMessage>());
        }
        else
        {
            // The first STRING is the command name and the remaining strings stay in argv as its
            // arguments. A line holding only a redirection has no strings, took the empty branch
            // above, and runs nothing.
            String name = argv.remove(0);
            List<CliMessage> messages;

            switch(input)
            {
            // Without redirection the second reader is a DummyReader rather than null.
            case NONE:
                Command command =
                    new CommandImpl(name, argv, inputReader, new DummyReader(), inputDescription, feedback);

                messages =
                    executor.call(command).getMessages();

                break;

            case FILE:
                messages =
                    executeWithFileInput(workingDir,
                                         variableMappings,
                                         executor,
                                         name,
                                         argv, // They own it now ;)
                                         inputReader,
                                         inputDescription,
                                         feedback,
                                         redirFileName);

                break;

            case HERE:
                messages =
                    executeWithHereDocInput(executor,
                                            name,
                                            argv, // They own it now ;)
                                            inputReader,
                                            r,
                                            inputDescription,
                                            feedback,
                                            hereDocTerminator);

                break;

            // All three Input constants are handled above, so this branch is not reached.
            default:
                messages = new LinkedList<CliMessage>();
                assert false;
            }
                
            // The end-of-input flag from getLogicalLine is passed through so the caller can tell
            // whether more lines remain.
            return new ExecutionResultImpl(lineResult.getSecond(), messages);
        }
    }
}
