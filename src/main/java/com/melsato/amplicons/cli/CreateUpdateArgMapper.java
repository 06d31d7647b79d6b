/*
 * Turns name/value pairs into command-line tokens for create and update commands; a pair named
 * "name" becomes the positional argument rather than an option. map itself checks nothing, so
 * unknown names pass through unless validate has run first.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.ArgMapper;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.CommandException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class CreateUpdateArgMapper implements ArgMapper {
	
	private final ArgSpec _argSpec;
	
	public CreateUpdateArgMapper(ArgSpec argSpec) {
		_argSpec = argSpec;
	}

	@Override
	public void validate(Collection<String> names) {
		for (String name : names) {
			String trimmedName = name.trim();
			// Names are trimmed and "name" matches in any case; any other name must be a declared
			// option once a dash is prepended, e.g. "annotation" is checked as "-annotation".
			if (!trimmedName.equalsIgnoreCase("name") &&
					!_argSpec.hasOption("-" + trimmedName)) {
				throw new CommandException("Unknown option '" + trimmedName + "'");
			}
		}
	}

	@Override
	public List<String> map(String name, String value) {
		List<String> mapped = new LinkedList<String>();
		String trimmedName = name.trim();
		// ("Name", "s1") yields ["s1"]; (" annotation ", "x") yields ["-annotation", "x"], and the
		// option keeps its original case.
		if (trimmedName.equalsIgnoreCase("name")) {
			mapped.add(value);
		} else {
			String optionName = "-" + trimmedName;
			mapped.add(optionName);
			mapped.add(value);
		}
		return mapped;
	}

}
