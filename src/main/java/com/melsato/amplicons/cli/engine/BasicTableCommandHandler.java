/*
 * Runs a delegate handler once per row of a CSV or TSV table named by the -file option, or passes
 * the command straight through when -file is absent. execute parses -file and -format, opens the
 * table from the command's own input (for "-") or from a resolved file, and hands it to
 * executeTable. executeTable reads the header and checks it with the ArgMapper. For each data row
 * it calls executeRow, which appends mapped column arguments to the leftover command arguments and
 * runs the delegate. Behaviors the rows return are gathered in row order into one
 * CompositeBehavior.
 */
package com.melsato.amplicons.cli.engine;

import au.com.bytecode.opencsv.CSVReader;

import com.melsato.Closure;
import com.melsato.OptionalUtils;
import com.melsato.OptionalUtilsImpl;
import com.melsato.Pair;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class BasicTableCommandHandler<T extends CommandHandler & HasArgSpec> implements CommandHandler {
	private static final Log LOG = LogFactory.getLog(BasicTableCommandHandler.class);
	private static final String OPT_FILE = "-file";

	private final CliUtils _cliUtils;
	private final Context _context;
	private final T _delegate;
	private final ArgMapper _argMapper;

	public BasicTableCommandHandler(CliUtils cliUtils, Context context, T delegate, ArgMapper argMapper) {
		_cliUtils = cliUtils;
		_context = context;
		_delegate = delegate;
		_argMapper = argMapper;
	}

	/**
	 * Builds one delegate command per row: each header cell and its value go through the
	 * ArgMapper, and the results follow the shared arguments. A row shorter than the header gets
	 * "" for missing cells, and cells past the header are dropped; for example, header [a,b] with
	 * row [1] maps (a,1) then (b,"").
	 */
	private HandlerResult executeRow(Reader userInput, InputDescription inputDescription, List<String> args,
			CliFeedback feedback, String[] header, String[] row) {

		// Copied because args is reused for every row and must not collect earlier rows' columns.
		List<String> newArgs = new LinkedList<String>(args);
		for (int i = 0; i < header.length; i++) {
			String value;
			if (i >= row.length) {
				value = "";
			} else {
				value = row[i];
			}
			newArgs.addAll(_argMapper.map(header[i], value));
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("num columns: " + row.length);
			for (String arg : newArgs) {
				LOG.debug("table arg: " + arg);
			}
		}

		if (_context.getVerbose()) {
			feedback.notify("Executing row with arguments: ");
			for (String arg : newArgs) {
				feedback.notify(_cliUtils.quote(arg) + " ");
			}
			feedback.notify("\n");
		}

		// The command has an empty name and a DummyReader in place of the table reader, while the
		// row feedback carries the row index.
		Command newCommand = new CommandImpl("", newArgs, userInput, new DummyReader(), inputDescription, feedback);
		return _delegate.execute(newCommand);
	}

	private HandlerResult executeTable(Reader userInput, TableFormat format, Reader input,
			InputDescription inputDescription, final List<String> args, CliFeedback feedback) {
		final CSVReader csvReader;
		switch (format) {
		case CSV:
			csvReader = new CSVReader(input);
			break;
		case TSV:
			csvReader = new CSVReader(input, '\t');
			break;
		default:
			throw new RuntimeException("Unknown table format: " + format);
		}

		try {
			String[] header = csvReader.readNext();
			if (header == null) {
				// Empty input yields a result without any behavior.
				return new HandlerResultImpl();
			}

			int rowIndex = 0;

			// Header problems are reported at index 0, the header row; data rows count from 1.
			try {
				_argMapper.validate(Arrays.asList(header));
			} catch (CommandException e) {
				InputDescription rowInputDescription = new InputDescriptionImpl(inputDescription, rowIndex);
				throw new InputAwareCommandException(e.getMessage(), rowInputDescription, e.getCause(),
						e.getFormattedMessage());
			}

			String[] row = csvReader.readNext();
			rowIndex++;

			// Holds behaviors of rows that have already succeeded; when a row fails, they travel
			// with the exception as a CompositeBehavior.
			final List<Behavior> rowBehaviors = new LinkedList<Behavior>();

			final OptionalUtils optUtils = new OptionalUtilsImpl();

			while (row != null) {
				final InputDescription rowInputDescription = new InputDescriptionImpl(inputDescription, rowIndex);
				final CliFeedback rowFeedback = feedback.withInputDescription(rowInputDescription);
				try {
					final HandlerResult rowResult = executeRow(userInput, inputDescription, args, rowFeedback, header,
							row);
					optUtils.onSome(rowResult.getBehavior(), new Closure<Behavior>() {

						@Override
						public void execute(Behavior b) {
							rowBehaviors.add(b);
						}
					});
				} catch (CommandException e) {
					Behavior behavior = new Behaviors.CompositeBehavior(rowBehaviors);
					throw new InputAwareCommandException(e.getMessage(), rowInputDescription, e.getCause(),
							e.getFormattedMessage(), behavior);
				}
				row = csvReader.readNext();
				rowIndex++;
			}

			Behavior behavior = new Behaviors.CompositeBehavior(rowBehaviors);
			return new HandlerResultImpl(behavior);
		} catch (IOException e) {
			// Read errors are tied to the whole table, not to a row.
			throw new InputAwareCommandException("I/O problem while reading file", inputDescription, e);
		}
	}

	@Override
	public HandlerResult execute(Command command) {
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();
		spec.addOption(OPT_FILE, ArgValidators.ANY);
		spec.addOption(CliConstants.OPT_FORMAT, ArgValidators.ANY);

		CliUtils utils = new CliUtilsImpl();
		Pair<Map<String, String>, List<String>> parseResult = utils.parseOptions(spec, command.getArguments());
		InputDescription baseDescription = command.getInputDescription();

		Reader input;
		TableFormat format;
		InputDescription tableDescription;
		// Options are taken out of the arguments, and only what is left in newArgs is passed to
		// every row.
		Map<String, String> options = parseResult.getFirst();
		List<String> newArgs = parseResult.getSecond();
		if (options.containsKey(OPT_FILE)) {
			String fileName = options.get(OPT_FILE);
			// With "-" the table is read from the command's own input and the format comes from
			// the options alone; a real file is resolved against the context, and its name is
			// added to the description.
			if (fileName.equals("-")) {
				input = command.getInput();
				format = _cliUtils.getTableFormat(options);
				tableDescription = baseDescription;
			} else {
				File file = _cliUtils.resolvePath(_context, fileName);
				input = _cliUtils.getFileReader(file);
				format = _cliUtils.getTableFormat(options, file);
				tableDescription = new InputDescriptionImpl(baseDescription, file.getName());
			}
		} else {
			// Without -file the command reaches the delegate unchanged.
			return _delegate.execute(command);
		}

		return executeTable(command.getUserInput(), format, input, tableDescription, newArgs, command.getFeedback());
	}
}
