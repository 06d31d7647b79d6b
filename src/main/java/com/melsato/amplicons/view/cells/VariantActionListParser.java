package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parses a variant's action text, such as d(3-5) or s(7,a), into records. It collects errors with
 * their character positions, sorts the records, and then fills the uncovered reference positions
 * with pseudo records marked 'p'.
 */
public class VariantActionListParser {
	private static final Log LOG = LogFactory.getLog(VariantActionListParser.class);

	private ArrayList<VariantOneActionRecord> actions;
	private ArrayList<String> parseErrors;
	private ArrayList<Integer> parsePosns;
	private String parsePattern;
	private int startPos;
	private int refseqlen;
	private NumberBuffer numberBuffer;
	private boolean alreadyError;
	private String refseq;
	
	/**
	 * A string that works with a StringTokenizer and remembers some position information
	 * for (optional) error feedback.
	 */
	private static class NumberBuffer {
		private int parseStartPosn;
		private StringBuffer stringBuffer;
		
		NumberBuffer() {
			stringBuffer = new StringBuffer();
			clear();
		}
		
		void append(int parsePosn, String chars) {
			if (parseStartPosn == -1) {
				parseStartPosn = parsePosn;
			}
			stringBuffer.append(chars);
		}
		
		void clear() {
			stringBuffer.setLength(0);
			parseStartPosn = -1;
		}
		
		public String toString() {
			return getContents();
		}
		
		char charAt(int i) {
			return stringBuffer.charAt(i);
		}
		
		int length() {
			return stringBuffer.length();
		}
		
		String getContents() {
			return stringBuffer.toString();
		}
		
		int getParseStartPosn() {
			return parseStartPosn;
		}
	}
	
	public VariantActionListParser(Variant v) {
		String refseqSeq = v.getReferenceSeq().getSequence();
		parse(v.getActions(), v.getReferenceSeq().getStartPos(), refseqSeq.length(), refseqSeq);
	}
	
	/**
	 * A null text or a null reference is treated as an empty string, so parsing never gets a null.
	 */
	public VariantActionListParser(String toParse, int startPos, int refseqlen, String refseq) {
		if (toParse == null) {
			toParse = "";
		}
		if (refseq == null) {
			refseq = "";
		}
		
		parse(toParse, startPos, refseqlen, refseq);
	}

	
	public final void sort() {
		Collections.sort(actions, VariantOneActionRecord.getComparator());
	}

	/**
	 * Parse a whole variant's action text
	 * 
	 * @param toParse
	 * @param startPos
	 * @param refseqlen
	 * @param refSeq
	 */
	public final void parse(String toParse, int startPos, int refseqlen, String refSeq) {
		this.refseqlen = refseqlen;
		this.startPos = startPos;
		this.refseq = refSeq;
		// The order matters: pseudoTile depends on the actions already being sorted.
		parse(toParse);
		sort();
		pseudoTile();
	}
	
	public final ArrayList<VariantOneActionRecord> getActions() {
		return actions;
	}

	public final ArrayList<String> getParseErrors() {
		return parseErrors;
	}

	public final boolean hasError() {
		return parseErrors.size() > 0;
	}
	
	public final ArrayList<Integer> getParseErrorPositions() {
		return parsePosns;
	}
	
	public final String getParsePattern() {
		return parsePattern;
	}
	
	/**
	 * If parsing found errors, builds a monospaced message: the parsed pattern,
	 * a line with carets under the error positions, and then each error on a new line.
	 * 
	 * @return error display message or null if none
	 */
	public final String getFixedWidthErrorMessage() {
		List<String> parseErrors = getParseErrors();
		int numErrors = parseErrors.size();
		
		if (numErrors == 0) {
			return null;
		}
		
		List<Integer> parseErrorPositions = getParseErrorPositions();
		StringBuffer sb = new StringBuffer();
		sb.append(getParsePattern());
		sb.append('\n');
		StringBuffer caretLine = new StringBuffer();
		// The caret line is only as long as the highest recorded position, which is the last one
		// added. Positions past that get no caret.
		int lastErr = parseErrorPositions.get(numErrors - 1); 
		for (int i = 0; i < lastErr + 1; ++i) {
			caretLine.append(' ');
		}
		
		// there may be multiple errors on the same char position; they share one caret

		for (Integer err : parseErrorPositions) {
			if (err <= lastErr) {
				caretLine.setCharAt(err, '^');
			}
		}
		
		sb.append(caretLine.toString());
		sb.append('\n');
		
		// now all the errors
		for (String err : parseErrors) {
			sb.append(err);
			sb.append('\n');
		}
		
		return sb.toString();
	}
	
	/**
	 * @param hadList the collection of actions that has been discovered
	 * @param newAction the action to possibly raise error on
	 * @param treatInsertSpecial treat insert operations specially when testing for overlap
	 * @return the existing action the new one overlaps, or null if new ok (no error!)
	 */
	public static VariantOneActionRecord findOverlap(ArrayList<VariantOneActionRecord> hadList, VariantOneActionRecord newAction, boolean treatInsertSpecial) {
		for (VariantOneActionRecord had : hadList) {
			if (VariantOneActionRecord.isOverlapping(had, newAction, treatInsertSpecial)) {
				return had;
			}
		}
		return null;
	}

	/**
	 * @param abuild - the action to check
	 * @return true if it's a substitution to the same base (error), else false
	 */
	public final boolean isSubstituteSelf(VariantOneActionRecord abuild) {
		if (abuild.getAction() != 's') {
			return false;
		}
		char subTo = abuild.getChangeTo();
		// Reference positions are offset by startPos. With startPos 100, begin 103 reads refseq
		// index 3.
		char was = refseq.charAt(abuild.getBegin() - startPos);
		if (subTo == was) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @param hadList the collection of actions that has been discovered
	 * @param newAction the action to possibly raise error on
	 * @return the existing action the new one illegally abuts, or null if new ok (no error!)
	 */
	public static VariantOneActionRecord isMalformedReplace(ArrayList<VariantOneActionRecord> hadList, VariantOneActionRecord newAction) {
		for (VariantOneActionRecord had : hadList) {
			if (VariantOneActionRecord.isIllegalAbutting(had, newAction)) {
				return had;
			}
		}
		return null;
	}
	
	/**
	 * Add pseudoaction placeholders
	 */
	public final void pseudoTile() { // signal unaccounted rows as pseudo
		// Fills every gap between sorted actions, and the tail up to startPos+refseqlen-1, with
		// pseudo records. An insertion takes up no reference positions, so it does not move
		// nextBegin forward. For example, with start 1, length 10 and d(3-4), the result is
		// p(1-2), d, p(5-10).
		int nextBegin = startPos;
		int end = refseqlen + startPos - 1;
		/* Can assume actions sorted at this point */
		for (int i = 0; i < actions.size(); ++i) {
			VariantOneActionRecord act = actions.get(i);
			if (act.getBegin() > nextBegin) {
				actions.add(i, makePseudo(nextBegin, act.getBegin() - 1));
				if (act.getAction() == 'i') { // insertion position at same location, don't bump
					nextBegin = act.getBegin();
				} else {
					nextBegin = act.getBegin() + act.getLength();
				}
				// Skips over the action that was just pushed to the next index by the insertion.
				++i;
			} else if (act.getAction() != 'i') { // no gap, and no insertion at same location
				nextBegin += act.getLength();
			}
		}
		if (nextBegin <= end) {
			actions.add(makePseudo(nextBegin, end));		
		}
	}

	/**
	 * @param begin - inclusive
	 * @param end - inclusive
	 * @return a pseudo action for representing unparsed rows
	 */
	private VariantOneActionRecord makePseudo(int begin, int end) {
		VariantOneActionRecord pod = new VariantOneActionRecord();
		pod.setAction('p');
		pod.setBegin(begin);
		pod.setEnd(end);
		return pod;
	}
	
	/**
	 * @param errorCode error code to report at the given parse position
	 * @param parsePosn of error position in parse buffer
	 */
	private void addParseError(int errorCode, int parsePosn) { 
		String thisError = parsePosn + " : " + VariantOneActionRecord.codeToMessage(errorCode);
		parseErrors.add(thisError);
		// The reported position is shifted back one for the caret index and kept at 0 or above.
		int posn = parsePosn - 1;
		if (posn < 0) {
			posn = 0;
		}
		parsePosns.add(posn);
		alreadyError = true;
	}
	
	/**
	 * Handle dumping of the buffer we are accumulating number characters to
	 * 
	 * @param abuild
	 * @param parsePosn position to report errors at
	 * @param rangeSeparator just saw dash, so the buffer holds the first number of a range
	 */
	private void numberBufferOut(VariantOneActionRecord abuild, int parsePosn, boolean rangeSeparator) {
		if (rangeSeparator) {
			switch (abuild.getAction()) {
			case 'd': case 'm':
				if (numberBuffer.length() == 0) {
					addParseError(VariantOneActionRecord.RANGE_MISSINGBEGIN, parsePosn); 
				} else if (abuild.getBegin() != -1) { // already 
					addParseError(VariantOneActionRecord.RANGE_INVALID, parsePosn); 
				}
				break;
			default:
				LOG.error("Got unexpected variant component action value = " + abuild.getAction());
			}
		} else { // default, we were not doing a range separator
			if (numberBuffer.length() == 0) {
				addParseError(VariantOneActionRecord.NO_POSITION, parsePosn);
			}
		}
		// Once an error is recorded, the buffer is not cleared here. The next action code clears
		// it.
		if (alreadyError) {
			return;
		}
		
		if (numberBuffer.length() > 0) {
			try {
				int number = Integer.parseInt(numberBuffer.toString());
				// Position 0 is not accepted and goes down the same path as a number that fails to
				// parse.
				if (number == 0) {
					throw new NumberFormatException();
				}
				if (abuild.getBegin() <= -1) {
					abuild.setBegin(number);
				} else {
					abuild.setEnd(number);
				}
			} catch (NumberFormatException nfe) {
				// If we had an insert, we might want to mean insert after
				// and have it be OK and adjusted:
				try {
					if (abuild.getAction() == 'i' && abuild.getBegin() == -1) {
						double dnumber = Double.parseDouble(numberBuffer.toString());
						// A fractional insert position means "insert after" its floor. For
						// example, 5.5 gives begin 6.
						int number = Math.round(Math.round(Math.floor(dnumber))) + 1; // for insert, insert after the given position
						if (number == 0) {
							throw new NumberFormatException();
						} else if (abuild.getBegin() <= -1) {
							abuild.setBegin(number);
						} else {
							LOG.error("We have 2nd number in a range on an insert" + numberBuffer.toString());
						}
					} else {
						throw nfe;
					}
				} catch (NumberFormatException nfe2) {
					// Text that is not a number is allowed only as the second field of an insert
					// or substitution. For an insert it becomes the inserted text. For a
					// substitution the first character is the new base, and the whole buffer is
					// kept as insert text if there is more than one character.
					if (abuild.getBegin() == -1 || (abuild.getAction() != 'i' && abuild.getAction() != 's')) {
						addParseError(VariantOneActionRecord.BAD_NUMBER, numberBuffer.getParseStartPosn()); 
					} else { // insert and substitute special case: after parse number, can get inserted text
						if (abuild.getAction() == 'i') {
							abuild.setInsert(numberBuffer.toString());
						} else if (abuild.getAction() == 's') { // remainder goes toward substitute value
							abuild.setChangeTo(numberBuffer.charAt(0));
							if (numberBuffer.length() > 1) { // got some insert text left over, additionally
								abuild.setInsert(numberBuffer.toString());
							}
						}
					}
				}
			}
		}
		numberBuffer.clear();
	}
	
	/**
	 * @param abuild
	 * @param parsePosn
	 */
	private void closeOne(VariantOneActionRecord abuild, int parsePosn) { // current parse start posn
		numberBufferOut(abuild, parsePosn, false);
		if (alreadyError) {
			return;
		}

		/*
		 * Validate the action and check it against the actions already found
		 */
		int validCode = abuild.isValid(startPos, refseqlen);
		
		// Only the first failing check sets the error code, so the order of these checks sets the
		// priority of the reported errors.
		if (isMalformedReplace(this.actions, abuild) != null && validCode == VariantOneActionRecord.ALL_GOOD) {
			validCode = VariantOneActionRecord.MALFORMED_REPLACE;
		}
		
		if (validCode == VariantOneActionRecord.ALL_GOOD && isSubstituteSelf(abuild)) {
			validCode = VariantOneActionRecord.SELF_SUBSTITUTE;
		}
		
		if (findOverlap(this.actions, abuild, true) != null && validCode == VariantOneActionRecord.ALL_GOOD) {
			validCode = VariantOneActionRecord.OVERLAP;
		}
		
		
		if (validCode == VariantOneActionRecord.ALL_GOOD) {
			actions.add(abuild);
		} else {
			addParseError(validCode, parsePosn);
			alreadyError = true;
		}
	}

	private VariantOneActionRecord newAction(char action) {
		VariantOneActionRecord answer = new VariantOneActionRecord();
		answer.setAction(action);
		return answer;
	}

	/**
	 * We only enter the accumulated number *after* a comma, dash, or close parenthesis.
	 * 
	 * @param srep
	 */
	@SuppressWarnings("fallthrough")
	private void parse(String srep) {
		parsePattern = srep;
		srep = srep.toLowerCase();

		alreadyError = false;
		actions = new ArrayList<VariantOneActionRecord>();
		parsePosns = new ArrayList<Integer>();
		parseErrors = new ArrayList<String>();
		
		numberBuffer = new NumberBuffer();

		String delims = "(-,) \n\r\t";
		// Action letters are also delimiters, so they come back as tokens of their own and end any
		// number before them. The text is lower-cased first, so upper-case codes work too.
		delims += 'd';
		delims += 'i';
		delims += 's';
		delims += 'm';

		StringTokenizer stok = new StringTokenizer(srep, delims, true);
		VariantOneActionRecord abuild = null;
		
		int parsePosn = 0;
		boolean openParenExpected = false;
		boolean openParenFound = false;
		boolean commaSeen = false;
		boolean dashSeen = false;
		boolean closeParenSeen = false;
		while (stok.hasMoreTokens()) {
			String tok = stok.nextToken();
			char tokChar = tok.charAt(0);
			switch (tokChar) {
			case '\n': case '\r':
				// After a newline, -1 plus the one-character token length puts the next token back
				// at position 0.
				parsePosn = -1; // reset parse position at line start
				break;
			case '\t':
				parsePosn = 3;
				break;
			case ' ':
				break;
			case '(':
				if (openParenExpected) {
					openParenExpected = false;
					openParenFound = true;
				} else if (!alreadyError) {
					addParseError(VariantOneActionRecord.OPENPAREN_NOTEXPECTED, parsePosn + 1); 
				}
				break;
			case 'd': case 'm':
			case 's': case 'i':
				if (abuild != null && ! closeParenSeen && ! alreadyError) {
					addParseError(VariantOneActionRecord.CLOSEPAREN_MISSING, parsePosn); 
				}
				abuild = newAction(tokChar);
				numberBuffer.clear();
				// Each new action code clears the error state, so one bad action does not hide
				// errors in the ones that follow.
				alreadyError = false;
				openParenFound = false;
				commaSeen = false;
				dashSeen = false;
				closeParenSeen = false;
				openParenExpected = true;
				break;
			default:
				if (! alreadyError) {
					if (openParenExpected) {
						addParseError(VariantOneActionRecord.OPENPAREN_MISSING, parsePosn + 1);
					} else {
						// Not open paren, not whitespace, not action code, not alreadyError: might be
						// close paren, comma, dash, or number/sequence characters
						switch (tok.charAt(0)) {
						case ')':
							closeParenSeen = true; 
							if (abuild == null) {
								addParseError(VariantOneActionRecord.CLOSEPAREN_NOTEXPECTED, parsePosn + 1);
							} else if (! openParenFound) {
								addParseError(VariantOneActionRecord.OPENPAREN_CORRESPONDINGMISSING, parsePosn + 1);
							} else {
								closeOne(abuild, parsePosn + 1);
								abuild = null;
							}
							break;
						case ',':
							if (commaSeen || abuild == null || abuild.getAction() == 'd' || abuild.getAction() == 'm') {
								addParseError(VariantOneActionRecord.COMMA_NOTEXPECTED, parsePosn + 1);
							} else {
								commaSeen = true;
								numberBufferOut(abuild, parsePosn, false);
							}
							break;
						case '-':
							if (dashSeen || abuild == null || abuild.getAction() == 'i' || abuild.getAction() == 's') {
								addParseError(VariantOneActionRecord.DASH_NOTEXPECTED, parsePosn + 1);
							} else {
								dashSeen = true;
								numberBufferOut(abuild, parsePosn + 1, true);
							}
							break;
						default: // accumulate digits
							if (abuild == null) {
								addParseError(VariantOneActionRecord.NO_ACTION, parsePosn + 1);
							} else {
								numberBuffer.append(parsePosn + 1, tok);
							}
							break;
						}
					}
				}
			}
			parsePosn += tok.length();
		}
		if (abuild != null && ! alreadyError) {
			// An action left open at the end of the text is reported as missing "(" or missing
			// ")".
			addParseError(openParenExpected ? VariantOneActionRecord.OPENPAREN_MISSING : VariantOneActionRecord.CLOSEPAREN_MISSING, parsePosn + 1); 
		}
	}

	/**
	 * @return list of non-pseudo variant action records, i.e. do not show pseudorecords marking undescribed base pairs in the reference sequence
	 */
	public final ArrayList<VariantOneActionRecord> getRealActions() {
		ArrayList<VariantOneActionRecord> realActions = new ArrayList<VariantOneActionRecord>();
		for (VariantOneActionRecord action: getActions()) {
			if (action.getAction() != 'p') {
				realActions.add(action);
			}
		}
		return realActions;
	}
}
