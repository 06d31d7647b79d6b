/*
 * Writes the project's computational parameters as a parameter command whose input is a
 * tab-separated table in a here-document. The method writes the command line, then has
 * ParamListHandler.list write rows through a tab-delimited CSVWriterWrapper around the same
 * Writer, then writes the terminator line. execute wraps this work and turns any IOException into
 * a CommandException with a fixed message.
 */
package com.melsato.amplicons.cli;

import au.com.bytecode.opencsv.CSVWriter;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.ParamListHandler;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.io.csv.CSVWriterWrapper;

import java.io.IOException;
import java.io.Writer;

public class DumpComputationParametersClosure implements Closure<Writer> {
	
	private static void dumpComputationalParameters(
											CliUtils cliUtils,
											AmpliconProject project,
											Writer writer)
																throws IOException {

		writer.write("parameter -file - ");
		
		writer.write("<< HERE_TERMINATOR\n");
		CSVWriter csvWriter = new CSVWriterWrapper(writer, '\t');

		ParamListHandler.list(csvWriter, project);	
		
		writer.write("HERE_TERMINATOR\n");
	}

	private final CliUtils cliUtils;
	private final AmpliconProject project;
	
	public DumpComputationParametersClosure(
										CliUtils cliUtils,
										AmpliconProject project) {

		this.cliUtils = cliUtils;
		this.project = project;
	}

	
	@Override
	public void execute(Writer writer) {
		
		try {
			
			dumpComputationalParameters(cliUtils, project, writer);
		
		} catch (IOException e) {
			
			throw new CommandException("I/O problem dumping computational " +
									   "parameters");
		}
	}
}
