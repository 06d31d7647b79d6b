/*
 * Holds a command's name, arguments, user and piped readers, input description and feedback in
 * final fields. It has three constructors: one for a full set of values, one for a command without
 * piped input, and one that copies another command with a new argument list.
 */
package com.melsato.amplicons.cli.engine;

import java.io.Reader;
import java.util.List;

public class CommandImpl implements Command {
    private final String _name;
    private final List<String> _args;
    private final Reader _userInput;
    private final Reader _input;
    private final InputDescription _inputDescription;
    private final CliFeedback _feedback;

    public CommandImpl(String name, List<String> args, Reader userInput, Reader input, InputDescription inputDescription, CliFeedback feedback) {
        _name = name;
        // The list is stored as given, not copied, so later changes made through the caller's
        // reference show up in getArguments; CreateDispatchCommandHandler relies on this.
        _args = args;
        _userInput = userInput;
        _input = input;
        _inputDescription = inputDescription;
        _feedback = feedback;
    }

    public CommandImpl(String name, List<String> args, Reader userInput, CliFeedback feedback) {
        // Without separate input, the command gets a DummyReader and a fresh InputDescriptionImpl,
        // so getInput and getInputDescription do not return null.
        this(name, args, userInput, new DummyReader(), new InputDescriptionImpl(), feedback);
    }

    /**
     * Copies every other field from basis, so a handler can rewrite the arguments while keeping
     * the same readers and feedback.
     */
    public CommandImpl(Command basis, List<String> args) {
        this(basis.getName(), args, basis.getUserInput(), basis.getInput(), basis.getInputDescription(), basis.getFeedback());
    }

    @Override
    public final String getName() {
        return _name;
    }

    @Override
    public final List<String> getArguments() {
        return _args;
    }

    @Override
    public final Reader getUserInput() {
        return _userInput;
    }

    @Override
    public final Reader getInput() {
        return _input;
    }

    @Override
    public final InputDescription getInputDescription() {
        return _inputDescription;
    }

    @Override
    public final CliFeedback getFeedback() {
        return _feedback;
    }
}
