/*
 * Value describing where in the input something came from, with each part held as an Optional. Its
 * constructors derive new descriptions from existing ones: replacing the table name or table row,
 * starting a top-level named line, or nesting a child under a parent. Equality and hashing use the
 * name, line number, table name and table row, but not the parent.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.HashCodeGenerator;
import com.melsato.HashCodeGeneratorImpl;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.SomeImpl;

public final class InputDescriptionImpl implements InputDescription {
	
	private final Optional<String> _name;
	private final Optional<Integer> _lineNumber;
	private final Optional<InputDescription> _parent;
	private final Optional<String> _tableName;
	private final Optional<Integer> _tableRow;
	
	public InputDescriptionImpl(Optional<InputDescription> parent, Optional<String> name, Optional<Integer> lineNumber, Optional<String> tableName, Optional<Integer> tableRow) {
		_parent = parent; 
		_name = name;
		_lineNumber = lineNumber;
		_tableName = tableName;
		_tableRow = tableRow;
	}
	
	/**
	 * Keeps every part of existing, including its parent, and sets only the table name; the int
	 * overload below does the same for the table row.
	 */
	public InputDescriptionImpl(InputDescription existing, String tableName) {
		this(existing.getParent(), existing.getName(), existing.getLineNumber(), new SomeImpl<String>(tableName), existing.getTableRow());
	}

	public InputDescriptionImpl(InputDescription existing, int tableRow) {
		this(existing.getParent(), existing.getName(), existing.getLineNumber(), existing.getTableName(), new SomeImpl<Integer>(tableRow));
	}
	
	public InputDescriptionImpl(String name, int lineNumber) {
		this(new NoneImpl<InputDescription>(), new SomeImpl<String>(name), new SomeImpl<Integer>(lineNumber), new NoneImpl<String>(), new NoneImpl<Integer>());
	}
	
	/**
	 * The child's own parent is dropped and replaced by parent; all other parts come from child.
	 */
	public InputDescriptionImpl(InputDescription parent, InputDescription child) {
		this(new SomeImpl<InputDescription>(parent), child.getName(), child.getLineNumber(), child.getTableName(), child.getTableRow());
	}

	public InputDescriptionImpl() {
		this(new NoneImpl<InputDescription>(), new NoneImpl<String>(), new NoneImpl<Integer>(), new NoneImpl<String>(), new NoneImpl<Integer>());
	}
	
	@Override
	public boolean equals(Object other) {
		// Because the parent is ignored, the same line reached through two different parents
		// compares equal; hashCode leaves the parent out too, so the two stay consistent.
		if (other instanceof InputDescription) {
			InputDescription otherID = (InputDescription) other;
			return otherID.getName().equals(_name)
					&& otherID.getLineNumber().equals(_lineNumber)
					&& otherID.getTableName().equals(_tableName)
					&& otherID.getTableRow().equals(_tableRow);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		HashCodeGenerator generator = new HashCodeGeneratorImpl(70241);
		generator.incorporate(_name.hashCode());
		generator.incorporate(_lineNumber.hashCode());
		generator.incorporate(_tableName.hashCode());
		generator.incorporate(_tableRow.hashCode());
		return generator.getHashCode();
	}

	@Override
	public Optional<String> getName() {
		return _name;
	}

	@Override
	public Optional<Integer> getLineNumber() {
		return _lineNumber;
	}

	@Override
	public Optional<InputDescription> getParent() {
		return _parent;
	}

	@Override
	public Optional<String> getTableName() {
		return _tableName;
	}

	@Override
	public Optional<Integer> getTableRow() {
		return _tableRow;
	}
}
