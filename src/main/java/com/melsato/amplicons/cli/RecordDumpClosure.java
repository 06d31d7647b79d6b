/*
 * Writes every record a resolver returns as a replayable command block. The block is the command
 * followed by -file - and a here-document marker, then a tab-separated header and rows, then the
 * closing marker. Records are first sorted with the project record comparator, so the builder sees
 * the same order in initializeState as in the rows. Nothing at all is written when there are no
 * records.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.RecordResolver;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.io.csv.CSVWriterWrapper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class RecordDumpClosure <T extends PrimaryProjectDataRecord> implements Closure<Writer> {

	private final String _command;

	private final RecordResolver<T> _resolver;

	private final TableBuilder<T> _builder;


	public RecordDumpClosure(final String command, final RecordResolver<T> resolver,
			final TableBuilder<T> builder) {
		this._command = command;
		this._resolver = resolver;
		this._builder = builder;
	}

	@Override
	public void execute(final Writer writer) {

		Collection<T> unsortedRecords = this._resolver.getAllRecords();

		// Copied into a new list so that sorting leaves the resolver's collection untouched.
		final List<T> records = new ArrayList<T>(unsortedRecords);

		Collections.sort(records, new PrimaryProjectDataRecordComparator());


		if (!records.isEmpty()) {
			try {
				writer.write(this._command + " -file - " + "<< HERE_TERMINATOR\n");
				final CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');
				// Runs on a fresh iterator before getHeader, so the header and every row share the
				// builder's column choice.
				this._builder.initializeState(records.iterator());
				csvWriter.writeNext(this._builder.getHeader());

				for (T r : records) {
					csvWriter.writeNext(this._builder.getRow(r));
				}
				writer.write("HERE_TERMINATOR\n");
			}
			catch(IOException e) {
				throw new CommandException("I/O problem dumping records");
			}
		}
	}

}
