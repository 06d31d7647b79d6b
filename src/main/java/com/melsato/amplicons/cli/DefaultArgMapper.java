/*
 * Maps each name/value pair to an option token followed by its value, with no positional case;
 * validate rejects names that are not declared options.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.ArgMapper;
import com.melsato.amplicons.cli.engine.ArgSpec;
import com.melsato.amplicons.cli.engine.CommandException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class DefaultArgMapper implements ArgMapper {
	
	private final ArgSpec _argSpec;
	
	public DefaultArgMapper(ArgSpec argSpec) {
		_argSpec = argSpec;
	}

	@Override
	public void validate(Collection<String> names) {
		for (String name : names) {
			String trimmedName = name.trim();
			// The check uses the trimmed name with its case kept, e.g. "Path" is looked up as
			// "-Path".
			if (!_argSpec.hasOption("-" + trimmedName)) {
				throw new CommandException("Unknown option '" + trimmedName + "'");
			}
		}
	}

	@Override
	public List<String> map(String name, String value) {
		List<String> mapped = new LinkedList<String>();
		String trimmedName = name.trim();
		// map lowercases, so ("Path", "/p") yields ["-path", "/p"].
		String optionName = "-" + trimmedName.toLowerCase();
		mapped.add(optionName);
		mapped.add(value);
		return mapped;
	}

}
