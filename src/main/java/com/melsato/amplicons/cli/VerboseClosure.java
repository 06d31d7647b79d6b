/*
 * Line callback that, in verbose mode, echoes a tokenized command back as one info message
 * beginning "Canonical command: ". Each token value is passed through CliUtils.quote and followed
 * by a space.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.LineF;
import com.melsato.amplicons.cli.engine.lexer.Token;
import com.melsato.amplicons.cli.engine.lexer.TokenType;

import java.util.Collection;

public final class VerboseClosure implements LineF {

	private final CliUtils _cliUtils;
	private final Context _context;
	private final CliFeedback _feedback;

	public VerboseClosure(CliUtils cliUtils, Context context,
			CliFeedback feedback) {
		_cliUtils = cliUtils;
		_context = context;
		_feedback = feedback;
	}

	@Override
	public void call(Collection<Token<TokenType>> tokens) {
		// An empty token list prints nothing, and so does any line when the context is not
		// verbose.
		if (_context.getVerbose() && !tokens.isEmpty()) {

			StringBuilder tokenBuilder = new StringBuilder();

			tokenBuilder.append("Canonical command: ");

			for (Token<TokenType> token : tokens) {

				// Every token value goes through quote, and a trailing space is left after the
				// last token.
				String s = _cliUtils.quote(token.getValue());

				tokenBuilder.append(s);
				tokenBuilder.append(' ');

			}

			_feedback.info(tokenBuilder.toString());

		}
	}

}
