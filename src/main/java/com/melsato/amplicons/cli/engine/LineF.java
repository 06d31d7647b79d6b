package com.melsato.amplicons.cli.engine;

import com.melsato.amplicons.cli.engine.lexer.Token;
import com.melsato.amplicons.cli.engine.lexer.TokenType;

import java.util.Collection;

/**
 * This represents a function from a collection of CLI tokens to {@code void}, which does
 * its work through side-effects.
 *
 */
public interface LineF {
	/**
	 * Called once per input line with that line's tokens.
	 */
	public void call(Collection<Token<TokenType>> line);
}
