/*
 * Drives a state machine over the characters of a reader. Each state consumes one character, or -1
 * at end of input, may emit tokens to a listener that queues them, and returns the next state.
 * getNextToken reads only until at least one token is queued, then hands out the oldest one.
 * States that emit several tokens at once are therefore served over later calls.
 */
package com.melsato.amplicons.cli.engine.lexer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

public class LexerImpl<T> implements Lexer<T> {

  private final List<Token<T>> _tokenQueue;

  private class MyLexerListener implements LexerListener<T> {

    @Override
    public void token(final Token<T> t) {
      _tokenQueue.add(t);
    }
  }

  private LexerState _state;

  public LexerImpl(final LexerStateFactory<T> startStateFactory) {
    _tokenQueue = new LinkedList<Token<T>>();
    _state = startStateFactory.make(new MyLexerListener());
  }

  @Override
  public final Token<T> getNextToken(final Reader r) {

    final Token<T> returnToken;
    try {
      // Get input from the reader until we have a token in the queue
      while (_tokenQueue.isEmpty()) {
        // Passes -1 at end of input so states can flush pending text and emit EOF; reader errors
        // are rethrown as unchecked exceptions.
        _state = _state.input(r.read());
      }

      returnToken = _tokenQueue.remove(0);
    } catch (final IOException e) {
      // Generally, we're reading input from a string, so this should never
      // happen.
      throw new RuntimeException(e);
    }

    return returnToken;
  }

  public static void main(final String[] argv) {
    final LexerStateFactory<TokenType> factory = new LexerStateFactory<TokenType>() {
      @Override
      public LexerState make(final LexerListener<TokenType> listener) {
        return new StartState(listener);
      }
    };

    final LexerImpl<TokenType> lexer = new LexerImpl<TokenType>(factory);

    // Demo input mixing empty and adjacent quoted strings; each token is printed until EOF.
    final String s = "\"\"\"\"hello\"great\" no\"\" \"some\"here";
    final Reader r = new StringReader(s);

    Token<TokenType> token = lexer.getNextToken(r);
    while (token.getType() != TokenType.EOF) {
      System.out.println("Token " + token.getType() + " '" + token.getValue() + "'");
      token = lexer.getNextToken(r);
    }
  }
}
