/*
 * Parses a compact variant notation such as "d(3-5)i(10.5,ACTG)s(4,A)m(10)" into deletion,
 * insertion, substitution and match constraints against a reference sequence, checks each one, and
 * offers sorted, fused and per-position views of the result. parseActionString drives one Matcher
 * through the text. Each small parse method reads the matcher's last end, swaps in its own
 * \G-anchored pattern and must match exactly there, so the methods have to run in grammar order.
 * Each accepted constraint is checked for bounds, order, a bordering insertion and deletion, and
 * overlap with those already collected, and is then appended. Failures raise a parser exception
 * that records the text, an offset and a width for pointing at the bad span.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one action string, one reference sequence and the constraint list built from them. The
 * list is null until parseActionString runs, so that call must come before addConstraint, the
 * canonical and expanded views, or toString.
 */
public class VariantBuilder {

	/**
	 * Base of the parser exception, so catching it also catches the positioned subtype.
	 */
	public class VariantBuilderException extends Exception {
		public VariantBuilderException(String message) {
			super(message);
		}
	}

	/**
	 * Marks a span of the parsed text: offset is the character index where the problem begins and
	 * length is how many characters to highlight.
	 */
	public class VariantBuilderParserException extends VariantBuilderException {
		private int parsingErrorOffset;
		private int parsingErrorLength;
		private String parseString;

		public VariantBuilderParserException(String message, int parsingErrorOffset, int parsingErrorLength) {
			super(message);
			this.parsingErrorOffset = parsingErrorOffset;
			this.parsingErrorLength = parsingErrorLength;
			// Reads the enclosing builder's action string when the exception is built, so the
			// exception keeps the text that failed even if the builder is later given a new
			// string.
			this.parseString = VariantBuilder.this.getActionString();
		}

		public VariantBuilderParserException(String message, int parsingErrorOffset) {
			// One-character span, used when an expected token was not found at that index.
			this(message, parsingErrorOffset, 1);
		}

		public final int getParsingErrorOffset() {
			return (this.parsingErrorOffset);
		}
		
		public final int getParsingErrorLength() {
			return (this.parsingErrorLength);
		}
		
		public final String getParseString() {
			return (this.parseString);
		}
	}

	/**
	 * One constraint over inclusive reference positions start..end; nucleotides is set only for
	 * insertions and substitutions. An insertion written i(10.5,...) is stored as start 10 and end
	 * 11, the two positions it sits between.
	 */
	public class VariantReferenceConstraint implements Comparable<VariantReferenceConstraint>, Cloneable {
		private int start;
		private int end;
		private String nucleotides;

		/**
		 * Shallow copy through Object.clone: the copy keeps the same enclosing builder and shares
		 * the immutable nucleotide string. This lets canonicalize and expand change positions on
		 * copies without touching the stored list.
		 */
		public final Object clone() {
			try {
				return (super.clone());
			} catch (CloneNotSupportedException x) {
				return ("");
			}
		}

		/**
		 * The kind tests compare exact runtime classes, so an instance of a further subclass would
		 * match none of them.
		 */
		public final boolean isDelete() {
			return (this.getClass() == VariantDeleteConstraint.class);
		}

		public final boolean isSubstitute() {
			return (this.getClass() == VariantSubstituteConstraint.class);
		}
		
		public final boolean isMatch() { 
			return (this.getClass() == VariantMatchConstraint.class); 
		}
		
		public final boolean isInsert() { 
			return (this.getClass() == VariantInsertConstraint.class); 
		}
                
		public final int getEnd() {
			return (end);
		}

		public final void setEnd(int end) {
			this.end = end;
		}

		public final int getStart() {
			return (start);
		}

		public final void setStart(int start) {
			this.start = start;
		}

		public final String getNucleotides() {
			return (nucleotides);
		}
		
		public final void setNucleotides(String nucleotides) {
			this.nucleotides = nucleotides;
		}

		@Override
		public final int compareTo(VariantReferenceConstraint o) {
			// Orders by start only, so constraints with equal start compare as equal; because
			// Collections.sort is stable, they keep their insertion order.
			return Integer.signum(this.start - o.start);
		}

		/**
		 * Returns the first constraint in the list that conflicts with this one, or null. Two
		 * intervals intersect when either contains an endpoint of the other, with all bounds
		 * inclusive. An insertion conflicts only with an overlapping insertion or deletion, and
		 * any two non-insertions conflict whenever they overlap. Example: i(10.5) spans 10-11, so
		 * m(10) beside it is allowed, while s(4,A) and m(4) clash.
		 */
		public final VariantReferenceConstraint findOverlap(List<VariantReferenceConstraint> referenceConstraints) {
			VariantReferenceConstraint foundRC = null;
			FOR_LOOP:for (VariantReferenceConstraint rc : referenceConstraints) {
				int rcStart = rc.getStart();
				int rcEnd = rc.getEnd();
				
				if ( ( this.start <= rcStart && this.end >= rcStart ) || 
						 (this.start <= rcEnd && this.end >= rcEnd ) || 
						 ( ( rcStart <= this.start && rcEnd >= this.start ) | 
						   ( rcStart <= this.end && rcEnd >= this.end ) 
						 ) ) {
					if (this.isInsert()) {
						if (rc.isInsert() || rc.isDelete()) {
							foundRC = rc;
							break FOR_LOOP;
						}
					} else {
						if (rc.isInsert()) {
							if (this.isDelete() || this.isInsert()) {
								foundRC = rc;
								break FOR_LOOP;
							}
						} else {
							foundRC = rc;
							break FOR_LOOP;
						}
					}
				}
			}
			return (foundRC);
		}

		/**
		 * Checks that the constraint lies inside the reference, whose last position is startPos
		 * plus length minus one. Taking the min and max of start and end makes this test
		 * independent of order, which validatePositionsOrder checks separately. For an insertion
		 * the low bound drops by one, so an insertion before the first base passes. With startPos
		 * 1 and length 10, i(0.5) spans 0-1 and passes, while i(10.5) spans 10-11 and fails
		 * because 11 exceeds 10.
		 */
		public final boolean validatePositionsRange(ReferenceSequence referenceSequence) {
			int refStart = referenceSequence.getStartPos();
			int refEnd = refStart + referenceSequence.getSequence().length() - 1;
			int localStart = (this.start < this.end) ? this.start : this.end;
			int localEnd = (this.end > this.start) ? this.end : this.start;
			if (this.isInsert()) {
				refStart--;
			}
			return ( localStart >= refStart && localEnd <= refEnd );
		}

		public final boolean validatePositionsOrder() {
			return ( this.start <= this.end );
		}
				
		/**
		 * Finds an opposite-kind constraint touching this one end to end, or returns null; matches
		 * and substitutions always get null. An insertion stored at s borders a deletion that
		 * starts at s+1 or ends at s. A deletion lo..hi borders an insertion stored at lo-1 or hi.
		 * Example: d(3-5) borders i(2.5) and i(5.5).
		 */
		public final VariantReferenceConstraint findBorderingInDel(List<VariantReferenceConstraint> referenceConstraints) {
			VariantReferenceConstraint borderingRC = null;
			
			if (this.isInsert()) {
				int lowValue = getStart();
				int highValue = getStart() + 1;
				FOR_LOOP:for (VariantReferenceConstraint rc : referenceConstraints) {
					if (rc.isDelete()) {
						if (rc.getStart() == highValue || rc.getEnd() == lowValue ) {
							borderingRC = rc;
							break FOR_LOOP;
						}
					}
				}
			} else if (this.isDelete()) {
				int lowValue = getStart() - 1;
				int highValue = getEnd();
				FOR_LOOP:for (VariantReferenceConstraint rc : referenceConstraints) {
					if (rc.isInsert()) {
						int insertPos = rc.getStart();
						if (insertPos == highValue || insertPos == lowValue) {
							borderingRC = rc;
							break FOR_LOOP;
						}
					}
				}
			}
			return (borderingRC);
		}
	}

	public class VariantDeleteConstraint extends VariantReferenceConstraint {
		public VariantDeleteConstraint() { super(); }
	
		public final String toString() {
			int start = this.getStart();
			int end = this.getEnd();
			// A one-position range prints as d(3) and a longer one as d(3-5), the same notation
			// the parser reads.
			return ("d(" + ((start == end) ? start : ("" + start + '-' + end)) + ')');
		}
	}

	public class VariantMatchConstraint extends VariantReferenceConstraint {
		public VariantMatchConstraint() { super(); }
	
		public final String toString() {
			int start = this.getStart();
			int end = this.getEnd();
			return ("m(" + ((start == end) ? start : ("" + start + '-' + end)) + ')');
		}
	}

	public class VariantInsertConstraint extends VariantReferenceConstraint {
		public VariantInsertConstraint() { super(); }
	
		public final String toString() {
			int start = this.getStart();
			String nucs = this.getNucleotides();
			// Appends ".5" to the stored start, turning start 10 back into i(10.5,...) so the text
			// can be parsed again.
			return ("i(" + getStart() + ".5" + ',' + nucs + ')');
		}
	}

	public class VariantSubstituteConstraint extends VariantReferenceConstraint {
		public VariantSubstituteConstraint() { super(); }
	
		public final String toString() {
			int start = this.getStart();
			String nucs = this.getNucleotides();
			return ("s(" + start + ',' + nucs + ')');
		}
	}

	private ReferenceSequence referenceSequence;
	private String actionString;
	/**
	 * Null until parseActionString runs; after that, the constraints accepted so far, in the order
	 * they were written.
	 */
	private List<VariantReferenceConstraint> referenceConstraints;

	private static final String DELETE_TOKEN = "d";
	private static final String MATCH_TOKEN = "m";
	private static final String INSERT_TOKEN = "i";
	private static final String SUBSTITUTE_TOKEN = "s";
	private static final char OPEN_DELIM = '(';
	private static final char CLOSE_DELIM = ')';
	private static final char RANGE_SEPARATOR = '-';
	private static final char POSITION_NUCLEOTIDE_SEPARATOR = ',';
	
	private static final String DELETE_ACTION_SPECIFICATION_STRING = "A Deletion is specified as ";
	private static final String MATCH_ACTION_SPECIFICATION_STRING = "A Reference Match is specified as ";
	private static final String INSERT_ACTION_SPECIFICATION_STRING = "An Insertion is specified as ";
	private static final String SUBSTITUTE_ACTION_SPECIFICATION_STRING = "A Substitution is specified as ";
	private static final String POSITION_RANGE_SPECIFICATION_STRING = "pos1-pos2";
	private static final String POSITION_RANGE_SPECIFICATION_EXAMPLE_STRING = "10-15";
	private static final String POSITION_SPECIFICATION_STRING = "pos";
	private static final String POSITION_SPECIFICATION_EXAMPLE_STRING = "10";
	private static final String INSERT_POSITION_SPECIFICATION_STRING = "pos.5";
	private static final String INSERT_POSITION_SPECIFICATION_EXAMPLE_STRING = "10.5";
	private static final String NUCLEOTIDES_SPECIFICATION_STRING = "nucs";
	private static final String NUCLEOTIDES_SPECIFICATION_EXAMPLE_STRING = "ACGTC";
	private static final String NUCLEOTIDE_SPECIFICATION_STRING = "nuc";
	private static final String NUCLEOTIDE_SPECIFICATION_EXAMPLE_STRING = "G";
	
	private static final String EXPECTED_EXACTLY_STRING = "Expected to find:";
	private static final String EXPECTED_ONE_OF_STRING = "Expected to find one of:";
	private static final String EXPECTED_ONE_OR_MORE_OF_STRING = "Expected to find one or more of:";
	private static final String EXPECTED_POSITION_PATTERN_LIKE_STRING = "Expected to find a position pattern like:";
	private static final String EXPECTED_EITHER_POSITION_PATTERN_LIKE_STRING = "Expected to find a position pattern like one of:";
	private static final String SPECIFICATION_ORDER_STRING = "The positions in this specification must be in ascending order";
	private static final String SPECIFICATION_OVERLAP_STRING = "The positions in this specification overlap with another:";
	private static final String SPECIFICATION_INDELDISALLOWED_STRING = "An insertion may not border a deletion:";
	private static final String SPECIFICATION_POSITION_OUTOFBOUNDS_STRING = "The positions in this specification are outside the Reference Sequence";

	/**
	 * Each pattern starts with \G, so a find from a given index succeeds only if the match begins
	 * exactly there. Each pattern also swallows surrounding whitespace, so the next step begins at
	 * the next real character. (?i) makes action letters and nucleotides case-insensitive.
	 */
	private static final String ACTION_PATTERN_STRING = "\\G(?i)\\s*("+ DELETE_TOKEN + '|' + MATCH_TOKEN + '|' + INSERT_TOKEN + '|' + SUBSTITUTE_TOKEN +")\\s*";
	private static final Pattern ACTION_PATTERN = Pattern.compile( ACTION_PATTERN_STRING );
	private static final String ACTION_PATTERN_ERRMSG = EXPECTED_ONE_OF_STRING + " " + DELETE_TOKEN + ", " + MATCH_TOKEN + ", " + INSERT_TOKEN + ", " + SUBSTITUTE_TOKEN;
	private static final String SINGLE_NUCLEOTIDE_PATTERN_STRING = "\\G(?i)\\s*([ACTG])\\s*";
	private static final Pattern SINGLE_NUCLEOTIDE_PATTERN = Pattern.compile( SINGLE_NUCLEOTIDE_PATTERN_STRING );
	private static final String SINGLE_NUCLEOTIDE_PATTERN_ERRMSG = EXPECTED_ONE_OF_STRING + " A, C, T, G";
	private static final String MULTIPLE_NUCLEOTIDE_PATTERN_STRING = "\\G(?i)\\s*([ACTG]+)\\s*";
	private static final Pattern MULTIPLE_NUCLEOTIDE_PATTERN = Pattern.compile( MULTIPLE_NUCLEOTIDE_PATTERN_STRING );
	private static final String MULTIPLE_NUCLEOTIDE_PATTERN_ERRMSG = EXPECTED_ONE_OR_MORE_OF_STRING + " A, C, T, G";
	/**
	 * Only digits followed by exactly ".5" are accepted as an insertion position.
	 */
	private static final String INSERT_POSITION_PATTERN_STRING = "\\G\\s*(\\d+\\.5)\\s*";
	private static final Pattern INSERT_POSITION_PATTERN = Pattern.compile( INSERT_POSITION_PATTERN_STRING );
	private static final String INSERT_POSITION_PATTERN_ERRMSG = EXPECTED_POSITION_PATTERN_LIKE_STRING + " " + INSERT_POSITION_SPECIFICATION_EXAMPLE_STRING;
	private static final String SINGLE_POSITION_PATTERN_STRING = "\\G\\s*(\\d+)\\s*";
	private static final Pattern SINGLE_POSITION_PATTERN = Pattern.compile( SINGLE_POSITION_PATTERN_STRING );
	private static final String SINGLE_POSITION_PATTERN_ERRMSG = EXPECTED_POSITION_PATTERN_LIKE_STRING + " " + POSITION_SPECIFICATION_EXAMPLE_STRING;
	/**
	 * \Q...\E quotes the separator character so the regex takes it literally.
	 */
	private static final String RANGE_POSITION_PATTERN_STRING = "\\G\\s*(\\d+)\\s*\\Q" + RANGE_SEPARATOR + "\\E\\s*(\\d+)\\s*";
	private static final Pattern RANGE_POSITION_PATTERN = Pattern.compile( RANGE_POSITION_PATTERN_STRING );
	private static final String RANGE_POSITION_PATTERN_ERRMSG = EXPECTED_POSITION_PATTERN_LIKE_STRING + " " + POSITION_RANGE_SPECIFICATION_EXAMPLE_STRING;
	private static final String SINGLE_OR_RANGE_POSITION_PATTERN_ERRMSG = EXPECTED_EITHER_POSITION_PATTERN_LIKE_STRING + " " + POSITION_SPECIFICATION_EXAMPLE_STRING + ", " + POSITION_RANGE_SPECIFICATION_EXAMPLE_STRING;
	private static final String OPEN_DELIM_PATTERN_STRING = "\\G\\s*\\Q" + OPEN_DELIM + "\\E\\s*";
	private static final Pattern OPEN_DELIM_PATTERN = Pattern.compile( OPEN_DELIM_PATTERN_STRING );
	private static final String OPEN_DELIM_PATTERN_ERRMSG = EXPECTED_EXACTLY_STRING + " " + OPEN_DELIM;
	private static final String CLOSE_DELIM_PATTERN_STRING = "\\G\\s*\\Q" +  CLOSE_DELIM + "\\E\\s*";
	private static final Pattern CLOSE_DELIM_PATTERN = Pattern.compile( CLOSE_DELIM_PATTERN_STRING );
	private static final String CLOSE_DELIM_PATTERN_ERRMSG = EXPECTED_EXACTLY_STRING + " " + CLOSE_DELIM;
	private static final String POSITION_NUCLEOTIDE_SEPARATOR_PATTERN_STRING = "\\G\\s*\\Q" + POSITION_NUCLEOTIDE_SEPARATOR + "\\E\\s*";
	private static final Pattern POSITION_NUCLEOTIDE_SEPARATOR_PATTERN = Pattern.compile( POSITION_NUCLEOTIDE_SEPARATOR_PATTERN_STRING );
	private static final String POSITION_NUCLEOTIDE_SEPARATOR_PATTERN_ERRMSG = EXPECTED_EXACTLY_STRING + " " + POSITION_NUCLEOTIDE_SEPARATOR;

	public VariantBuilder() {
		this(null, null);
	}

	/**
	 * Stores the inputs only; nothing is parsed until parseActionString is called.
	 */
	public VariantBuilder(String actionString, ReferenceSequence refSeq) {
		this.actionString = actionString;
		this.referenceSequence = refSeq;
		this.referenceConstraints = null;
	}

	/**
	 * Each helper resumes at the end of the previous match. On failure it reports that index,
	 * where the expected text should have begun.
	 */
	private void parseOpenDelim(Matcher m) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(OPEN_DELIM_PATTERN);
		if (m.find(currentPos)) {
			return;
		} else {
			throw new VariantBuilderParserException(OPEN_DELIM_PATTERN_ERRMSG, currentPos);
		}
	}

	private void parseCloseDelim(Matcher m) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(CLOSE_DELIM_PATTERN);
		if (m.find(currentPos)) {
			return;
		} else {
			throw new VariantBuilderParserException(CLOSE_DELIM_PATTERN_ERRMSG, currentPos);
		}
	}

	private void parsePositionNucleotideSeparator(Matcher m) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(POSITION_NUCLEOTIDE_SEPARATOR_PATTERN);
		if (m.find(currentPos)) {
			return;
		} else {
			throw new VariantBuilderParserException(POSITION_NUCLEOTIDE_SEPARATOR_PATTERN_ERRMSG, currentPos);
		}
	}

	/**
	 * Reads one action token, then its opening delimiter, its kind-specific body and its closing
	 * delimiter, in that order. The closing pattern's trailing whitespace leaves m.end() at the
	 * start of the next action.
	 */
	private VariantReferenceConstraint parseIndividualAction(Matcher m) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(ACTION_PATTERN);
		if (m.find(currentPos)) {
			// Lowercased because the pattern is case-insensitive, so D and d reach the same
			// branch.
			String actionToken = m.group(1).toLowerCase();
			VariantReferenceConstraint refConstr;

			parseOpenDelim(m);
			if (actionToken.equals(DELETE_TOKEN)) { // Delete
				refConstr = parseDeleteAction(m);
			} else if (actionToken.equals(MATCH_TOKEN)) { // Match
				refConstr = parseMatchAction(m);
			} else if (actionToken.equals(INSERT_TOKEN)) { // Insert
				refConstr = parseInsertAction(m);
			} else if (actionToken.equals(SUBSTITUTE_TOKEN)) { // Substitute
				refConstr = parseSubstituteAction(m);
			} else {
				// The action pattern captures only the four tokens, so no other value reaches this
				// branch.
				throw new Error("Impossible to get here");
			}
			parseCloseDelim(m);
			return (refConstr);
		} else {
			throw new VariantBuilderParserException(ACTION_PATTERN_ERRMSG, currentPos);
		}
	}

	private void parsePositionOrPositionRange(Matcher m, VariantReferenceConstraint rc) throws VariantBuilderParserException {
		int currentPos = m.end();
		// The range form is tried first: otherwise the single-position pattern would accept the 3
		// of 3-5, and the closing delimiter would then fail at the dash.
		m.usePattern(RANGE_POSITION_PATTERN);
		if (m.find(currentPos)) {
			rc.setStart(Integer.parseInt(m.group(1)));
			rc.setEnd(Integer.parseInt(m.group(2)));
		} else {
			m.usePattern(SINGLE_POSITION_PATTERN);
			if (m.find(currentPos)) {
				int positionNum = Integer.parseInt(m.group(1));
				rc.setStart(positionNum);
				rc.setEnd(positionNum);
			} else {
				throw new VariantBuilderParserException(SINGLE_OR_RANGE_POSITION_PATTERN_ERRMSG, currentPos);
			}
		}
	}

	private void parseInsertPosition(Matcher m, VariantInsertConstraint rc) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(INSERT_POSITION_PATTERN);
		if (m.find(currentPos)) {
			// The pattern guarantees digits plus ".5", so flooring keeps the integer part: 10.5
			// gives start 10 and end 11.
			int insertPosition = (int) Math.floor(Double.parseDouble(m.group(1)));
			rc.setStart(insertPosition);
			rc.setEnd(insertPosition + 1);
		} else {
			throw new VariantBuilderParserException(INSERT_POSITION_PATTERN_ERRMSG, currentPos);
		}
	}

	private void parseSubstitutePosition(Matcher m, VariantSubstituteConstraint cc) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(SINGLE_POSITION_PATTERN);
		if (m.find(currentPos)) {
			int changePosition = Integer.parseInt(m.group(1));
			cc.setStart(changePosition);
			cc.setEnd(changePosition);
		} else {
			throw new VariantBuilderParserException(SINGLE_POSITION_PATTERN_ERRMSG, currentPos);
		}
	}

	/**
	 * Insertions take one or more bases, while substitutions below take exactly one.
	 */
	private void parseInsertNucleotides(Matcher m, VariantInsertConstraint ic) throws VariantBuilderParserException {
		parseMultipleNucleotides(m, ic);
	}

	private void parseSubstituteNucleotide(Matcher m, VariantSubstituteConstraint sc) throws VariantBuilderParserException {
		parseSingleNucleotide(m, sc);
	}

	private void parseSingleNucleotide(Matcher m, VariantReferenceConstraint rc) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(SINGLE_NUCLEOTIDE_PATTERN);
		if (m.find(currentPos)) {
			// Stored uppercase so that lowercase and uppercase input give equal constraints.
			rc.setNucleotides(m.group(1).toUpperCase());
		} else {
			throw new VariantBuilderParserException(SINGLE_NUCLEOTIDE_PATTERN_ERRMSG, currentPos);
		}
	}

	private void parseMultipleNucleotides(Matcher m, VariantReferenceConstraint rc) throws VariantBuilderParserException {
		int currentPos = m.end();
		m.usePattern(MULTIPLE_NUCLEOTIDE_PATTERN);
		if (m.find(currentPos)) {
			rc.setNucleotides(m.group(1).toUpperCase());
		} else {
			throw new VariantBuilderParserException(MULTIPLE_NUCLEOTIDE_PATTERN_ERRMSG, currentPos);
		}
	}

	private VariantDeleteConstraint parseDeleteAction(Matcher m) throws VariantBuilderParserException {
		VariantDeleteConstraint refConstr = new VariantDeleteConstraint();
		parsePositionOrPositionRange(m, refConstr);
		return (refConstr);
	}

	private VariantMatchConstraint parseMatchAction(Matcher m) throws VariantBuilderParserException {
		VariantMatchConstraint refConstr = new VariantMatchConstraint();
		parsePositionOrPositionRange(m, refConstr);
		return (refConstr);
	}

	/**
	 * Insertion grammar is position, comma, bases; substitution below follows the same order with
	 * a plain position and one base.
	 */
	private VariantInsertConstraint parseInsertAction(Matcher m) throws VariantBuilderParserException {
		VariantInsertConstraint refConstr = new VariantInsertConstraint();
		parseInsertPosition(m, refConstr);
		parsePositionNucleotideSeparator(m);
		parseInsertNucleotides(m, refConstr);
		return (refConstr);
	}

	private VariantSubstituteConstraint parseSubstituteAction(Matcher m) throws VariantBuilderParserException {
		VariantSubstituteConstraint refConstr = new VariantSubstituteConstraint();
		parseSubstitutePosition(m, refConstr);
		parsePositionNucleotideSeparator(m);
		parseSubstituteNucleotide(m, refConstr);
		return (refConstr);
	}

	public final String getActionString() {
		return actionString;
	}

	public final void setActionString(String actionString) {
		this.actionString = actionString;
	}

	public final ReferenceSequence getReferenceSequence() {
		return referenceSequence;
	}

	public final void setReferenceSequence(ReferenceSequence referenceSequence) {
		this.referenceSequence = referenceSequence;
	}
	
	/**
	 * Appends without any of the checks parseActionString applies, and needs the list that call
	 * creates.
	 */
	public final void addConstraint(VariantReferenceConstraint refConst) {
		this.referenceConstraints.add(refConst);
	}

	/**
	 * Parses the whole action string into a fresh constraint list, replacing any earlier one. An
	 * empty or all-whitespace string yields an empty list. On the first failure it throws, leaving
	 * the constraints already accepted in the list.
	 */
	public final void parseActionString() throws VariantBuilderParserException {
		Pattern skipLeadingWhiteSpace = Pattern.compile("\\G\\s*");
		Matcher m = skipLeadingWhiteSpace.matcher(actionString);
		// Leading whitespace is consumed so that m.end() starts at the first action; later
		// whitespace is absorbed by the token patterns.
		m.find();
		int currentPos = m.end();
		
		this.setReferenceConstraints(new ArrayList<VariantReferenceConstraint>());

		while (currentPos < actionString.length()) {
			// Start of this action; together with the end after parsing, it highlights the whole
			// action when a check fails.
			int newPos = m.end();
			VariantReferenceConstraint refConst = this.parseIndividualAction(m);
			currentPos = m.end();
			
			// Checks run in this order: bounds, ascending positions, bordering insertion and
			// deletion, then overlap. Each compares only against constraints accepted earlier, so
			// the later of two conflicting actions is the one reported.
			if (!refConst.validatePositionsRange(getReferenceSequence())) {
				throw new VariantBuilderParserException(SPECIFICATION_POSITION_OUTOFBOUNDS_STRING, newPos, currentPos - newPos);
			}
			if (!refConst.validatePositionsOrder()) { 
				throw new VariantBuilderParserException(SPECIFICATION_ORDER_STRING, newPos, currentPos - newPos);
			}
			// A deletion touching an insertion is refused even without overlap. In
			// m(10)d(3)s(4,A)i(3.5,AC), the insertion is stored at 3, which is where d(3) ends, so
			// it is rejected and d(3) is named.
			if (refConst.isDelete() || refConst.isInsert()) {
				VariantReferenceConstraint borderingRC = refConst.findBorderingInDel(getReferenceConstraints());
				if (borderingRC != null) {
					throw new VariantBuilderParserException(SPECIFICATION_INDELDISALLOWED_STRING + " " + borderingRC.toString(), newPos, currentPos - newPos);						
				} // end if
			} // end if
			VariantReferenceConstraint overlappingRC;
			overlappingRC = refConst.findOverlap(getReferenceConstraints());
			if (overlappingRC != null) {
				throw new VariantBuilderParserException(SPECIFICATION_OVERLAP_STRING + " " + overlappingRC.toString(), newPos, currentPos - newPos);
			}
			this.addConstraint(refConst);
		}
	}

	private void setReferenceConstraints(List<VariantReferenceConstraint> referenceConstraints) {
		this.referenceConstraints = referenceConstraints;
	}

	public final List<VariantReferenceConstraint> getReferenceConstraints() {
		return (this.referenceConstraints);
	}
	
	/**
	 * Builds a new list from sorted clones, fusing runs of deletions or matches whose positions
	 * are consecutive: d(3)d(4)d(5) becomes d(3-5). Only neighbours of the same class are fused,
	 * and a different kind or a gap ends the run. Insertions and substitutions pass through
	 * unchanged, and the stored list is not modified.
	 */
	public final List<VariantReferenceConstraint> canonicalizeReferenceConstraints() {
		ArrayList<VariantReferenceConstraint> canonicalList = new ArrayList<VariantReferenceConstraint>();
		List<VariantReferenceConstraint> currentList = new ArrayList<VariantReferenceConstraint>(this.getReferenceConstraints());
		Collections.sort(currentList);
		
		VariantReferenceConstraint currentCanonicalElement = null;
		
		// currentCanonicalElement is the run being grown; it is added only when a non-fusable
		// entry arrives or when the loop ends.
		FOR_LOOP:for (VariantReferenceConstraint currentRC : currentList) {
			if (currentCanonicalElement == null) {
				currentCanonicalElement = (VariantReferenceConstraint) currentRC.clone();
				continue FOR_LOOP;
			} 
			
			// Because we're dealing with classes, and inheritance, this next test is neither redundant or superfluous
			if (currentCanonicalElement.getClass() != currentRC.getClass()) { 
				canonicalList.add(currentCanonicalElement);
				currentCanonicalElement = (VariantReferenceConstraint) currentRC.clone();
				continue FOR_LOOP;
			}
			
			// Example: m(10)m(11)m(12) with i(10.5,A) sorts as m(10)i(10.5,A)m(11)m(12) and gives
			// m(10)i(10.5,A)m(11-12), because the insertion breaks the run.
			if ( ( currentCanonicalElement.isDelete() || currentCanonicalElement.isMatch() ) && ( currentCanonicalElement.getEnd() == currentRC.getStart() - 1 ) ) {
				// Fuse adjacent deletions or matches into one range.
				currentCanonicalElement.setEnd(currentRC.getEnd());
			} else {
				// Can not fuse these at all, other than those cases handled above.
				canonicalList.add(currentCanonicalElement);
				currentCanonicalElement = (VariantReferenceConstraint) currentRC.clone();
			}
		} 
		
		// Null only when the list was empty; otherwise the last run still needs to be added.
		if (currentCanonicalElement != null) {
			canonicalList.add(currentCanonicalElement);
		}
		
		return (canonicalList);
	}
	
	/**
	 * Reverses canonicalizing: each deletion or match range becomes one clone per position, so
	 * d(3-5) gives d(3)d(4)d(5), while other kinds are cloned as they are. Output follows start
	 * order because it comes from a sorted copy.
	 */
	public final List<VariantReferenceConstraint> expandReferenceConstraints() {
		ArrayList<VariantReferenceConstraint> expandedList = new ArrayList<VariantReferenceConstraint>();
		List<VariantReferenceConstraint> currentList = new ArrayList<VariantReferenceConstraint>(this.getReferenceConstraints());
		Collections.sort(currentList);
		
		for (VariantReferenceConstraint currentRC : currentList) {
			if ( !currentRC.isDelete() && !currentRC.isMatch() ) {
				expandedList.add((VariantReferenceConstraint) currentRC.clone());
			} else {
				for (int pos = currentRC.getStart(); pos <= currentRC.getEnd(); pos++) {
					VariantReferenceConstraint newOne = (VariantReferenceConstraint) currentRC.clone();
					newOne.setStart(pos);
					newOne.setEnd(pos);
					expandedList.add(newOne);
				}
			}
		}
		
		return (expandedList);
	}
	
	/**
	 * Concatenates each constraint's text in start order, without separators, in the notation the
	 * parser reads. The caller's list is copied, not sorted in place.
	 */
	public static String toString(List<VariantReferenceConstraint> listVRC) {
		List<VariantReferenceConstraint> rcs = new ArrayList<VariantReferenceConstraint>(listVRC);
		Collections.sort(rcs);
		StringBuilder sb = new StringBuilder();
		for (VariantReferenceConstraint rc : rcs) {
			sb.append(rc.toString());
		}
		return (sb.toString());
	}
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[VariantBuilder ");
		sb.append(toString(this.getReferenceConstraints()));
		sb.append("]");
		return (sb.toString());
	}
	
	/**
	 * Demonstration run: parses each sample against a reference starting at position 1. It prints
	 * the parsed, canonical and expanded forms, or the failing text with a marker under the bad
	 * span.
	 */
	public static void main(String[] args) {
		VariantBuilder vBuilder  = new VariantBuilder();
		AmpliconProject ap = new com.melsato.amplicons.project.AmpliconProject();
		ReferenceSequence rs = ap.makeReferenceSequence();
		//                        1         2         3         4         5         6         7         8         9        10        11
		//                1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012
		rs.setSequence("ACGTACGTTACGTACGTATCGTATCGTACTGTACGTACTGTACTGTACACTTTCTCTTCCTTACTACTGTACGTATCGTATCGTACTGATCGT");
		rs.setStartPos(1);
		vBuilder.setReferenceSequence(rs);
		
		// The samples include valid ones and ones that fail on an unknown action letter, a clash
		// at one position, a bordering insertion and an out-of-range position.
		String[] testCases = {
			"d(3)",
			"d(3-5)",
			"i(10.5,ACTG) d(5)m(13)i(14.5,C)",
			"s(4,A)s(5,C)m(10)m(11)m(12)i(10.5,A)d(18)",
			"s(4,A)m(4)d(10)",
			"d(3)j(10.5,ACG)",
			"m(10)d(3)s(4,A)i(3.5,AC)",
			"d(1)m(1000)"
		};
		
		for (int i = 0; i < testCases.length; i++) {
			String line = testCases[i];
			System.out.println("Test Case:");
			System.out.println(line);
			vBuilder.setActionString(line);
				try {
					// The same builder is reused for every sample; each parse replaces its list.
					vBuilder.parseActionString();
					System.out.println("As Parsed: ");
					System.out.println(vBuilder.toString());
					System.out.println("Canonical: ");
					System.out.println(toString(vBuilder.canonicalizeReferenceConstraints()));
					System.out.println("Expanded:  ");
					System.out.println(toString(vBuilder.expandReferenceConstraints()));
				} catch (VariantBuilderParserException e) {
					int errorOffset = e.getParsingErrorOffset();
					int errorWidth = e.getParsingErrorLength();
					System.out.println(e.getParseString());
					// Marker: one dash per character before the offset, then a single caret for
					// width 1, or a caret, width minus two dots and a caret. For example, offset 5
					// and width 4 print -----^..^.
					for (int j=0; j < errorOffset; j++) {
						System.out.print("-");
					}
					if (errorWidth > 1) {
						System.out.print("^");
						for (int j=0; j < (errorWidth - 2); j++) {
							System.out.print(".");
						}
					}
					System.out.println("^");
					System.out.println(e.getMessage());
				}				
		}
	}
}
