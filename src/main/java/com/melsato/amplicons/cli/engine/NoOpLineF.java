package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.cli.engine.lexer.Token;
import com.melsato.amplicons.cli.engine.lexer.TokenType;

import java.util.Collection;

/**
 * This class represents a LineF which does nothing.
 *
 */
public class NoOpLineF implements LineF {
	@Override
	public void call(Collection<Token<TokenType>> line) { }
}
