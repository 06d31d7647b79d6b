package com.melsato.amplicons.cli.engine;

import com.melsato.Optional;

/**
 * This type describes a position in the input: an optional parent description, an optional
 * name, line number, table name and table row.
 * 
 */
public interface InputDescription {
	public Optional<String> getName();
	public Optional<Integer> getLineNumber();
	public Optional<InputDescription> getParent();
	public Optional<String> getTableName();
	/**
	 * Zero-argument instances have every field empty.
	 */
	public Optional<Integer> getTableRow();
}
