/*
 * Writes a command script that rebuilds the current project. execute first checks that record
 * names are unique and non-empty. It then builds a closure that writes a create project command,
 * runs each section closure from getDumpClosures in list order, and ends with a save command. That
 * closure is handed, together with the parsed options, to _cliUtils.withWriter, which supplies the
 * Writer. Any IOException raised while writing is turned into a CommandException.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractProjectHandler;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgSpecBuilderImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.Command;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HandlerResult;
import com.melsato.amplicons.cli.engine.HandlerResultImpl;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public final class Dump extends AbstractProjectHandler {

	public Dump(Context context) {
		
		super(context, "utility makeSetupScript");
	}
	
	/**
	 * Builds the list of closures that each write one section of the script. The list order is the
	 * order the sections appear in the output, because execute walks the list from front to back.
	 * Each RecordDumpClosure pairs a command prefix with a resolver and a table builder.
	 */
	private Collection<Closure<Writer>> getDumpClosures(
						AmpliconProject project,
						Map<String, String> options,
						CliFeedback feedback) {
		
		Collection<Closure<Writer>> c = new LinkedList<Closure<Writer>>();
				
		c.add(new RecordDumpClosure<>(
				"create reference",
				new ReferenceResolver(_cliUtils, _context),
				new ReferenceTableBuilder(_cliUtils)));
		
		c.add(new RecordDumpClosure<>(
				"create amplicon -checkPrimerMatch false",
				new AmpliconResolver(_cliUtils, _context),
				new AmpliconTableBuilder(_cliUtils)));
		
		c.add(new RecordDumpClosure<>(
				"create variant -checkPattern false",
				new VariantResolver(_cliUtils, _context),
				new VariantTableBuilder(_cliUtils)));
		
		c.add(new RecordDumpClosure<>(
				"create sample",
				new SampleResolver(_cliUtils, _context),
				new SampleTableBuilder(_cliUtils)));

		c.add(new RecordDumpClosure<>(
				"create readGroup",
				new ReadDataGroupResolver(_cliUtils, _context),
				new ReadDataGroupTableBuilder(_cliUtils)));

		
		c.add(new RecordDumpClosure<>(
				"create midGroup",
				new MIDGroupResolver(_cliUtils, _context),
				new MIDGroupTableBuilder(_cliUtils)));
		


		c.add(new RecordDumpClosure<>(
				"create mid -checkMidGroup false",
				new MIDSequenceResolver(_cliUtils, _context),
				new MIDSequenceTableBuilder(_cliUtils)));


				
		c.add(new RecordDumpClosure<>(
				"create multiplexer",
				new MuxResolver(_cliUtils, _context),
				new MuxTableBuilder(_cliUtils)));
			

		// The multiplexer, MID and sample associations are written after the sections for the
		// multiplexers, MIDs and samples they name.
		c.add(new DumpMuxMidSampleClosure(_cliUtils, project));
		
		c.add(new DumpSampleAmpliconClosure(_cliUtils, project));

		c.add(new RecordDumpClosure<>(
				"create blueprint",
				new SequenceBlueprintResolver(_cliUtils, _context),
				new SequenceBlueprintTableBuilder(_cliUtils)));

		// Read data is written twice with the same resolver: first as load commands, then below as
		// update readData commands built by ReadDataAuxTableBuilder.
		c.add(new RecordDumpClosure<>(
				"load",
				new ReadDataResolver(_cliUtils, _context),
				new ReadDataTableBuilder(_cliUtils)));

		
		c.add(new RecordDumpClosure<>(
				"update readData",
				new ReadDataResolver(_cliUtils, _context),
				new ReadDataAuxTableBuilder(_cliUtils, false)));

		c.add(new DumpReadSampleAmpliconClosure(_cliUtils, project));
		
		c.add(new DumpReadMuxAmpliconClosure(_cliUtils, project));

		return c;
	}
	

	
	@Override
	protected ArgSpec getArgSpec() {
		
		ArgSpecBuilder spec = new ArgSpecBuilderImpl();

		// -outputFile is the only option, and its validator rejects an empty value.
		spec.addOption("-outputFile", ArgValidators.ANY_NONEMPTY);
		
		return spec;
	}


	@Override
	protected HandlerResult execute(Map<String, String> options,
									final AmpliconProject project,
									final Command command) {
		
		final CliFeedback feedback = command.getFeedback();
		
		
		// The name check runs before anything is written, so when it fails no output is produced
		// and the else branch throws.
		if (_cliUtils.areRecordsUniqueAndNonEmptyNamed(_context.getIndices())) {
			
			final Collection<Closure<Writer>> dumpClosures =
					getDumpClosures(project,
									options,
									feedback);
			
			Closure<Writer> c = new Closure<Writer>() {

				@Override
				public void execute(Writer writer) {
					
					final String quotedPath =
							_cliUtils.quote(project.getProjectDirPath());
					AmpliconProjectDescription description =
							project.getAmpliconProjectDescription();
					final String quotedName =
							_cliUtils.quote(description.getName());
					final String quotedAnnotation =
							_cliUtils.quote(description.getAnnotation());


					try {
	
						// Each header line except the last ends with a space and a backslash
						// before the newline, so the command continues on the next line. The
						// annotation line ends with two newlines, which leaves a blank line before
						// the first section.
						writer.write("create project " + quotedPath +
									          		 " \\\n");

						writer.write(
								"    -name " + quotedName + " \\\n");

						writer.write("    -annotation " + quotedAnnotation +
									          		  "\n\n");
						
						
						for(Closure<Writer> dumpClosure: dumpClosures) {
						
							dumpClosure.execute(writer);
							// A blank line follows every section, including the last one before
							// save.
							writer.write("\n");
						}
						
						writer.write("save -withParameters true\n");
						
					} catch (IOException e) {
						
						// The IOException is not attached as a cause; only this fixed message
						// reaches the caller.
						throw new CommandException("I/O error while writing");
					}
				}
			};
			
			// The closure above runs only when withWriter calls it with a Writer; the options are
			// passed along with it.
			_cliUtils.withWriter(_context, feedback, options, c);
						
			return new HandlerResultImpl();
		}
		else
			throw new CommandException(
						"Records must have unique, non-empty names in order to " +
						"create script; check that no uniqueness constraints " +
						"imposed by command line semantics are violated in " +
						"the project");		
	}
}
