package com.melsato.amplicons.view.cells;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.Comparator;

/**
 * This describes one action in the list of actions describing the patient's
 * variance from the reference sequence.
 */
public class VariantOneActionRecord
{
    /**
     * This must stay declared above INVALID_MESSAGE, because static fields are initialised in
     * textual order and the message array reads from it.
     */
    private static final Resources RESOURCES = ResourceFactory.get(
            VariantOneActionRecord.class);

    /**
     * Provides a comparator for sorting a collection of VariantOneActionRecord
     * objects.
     */
    public static class PosnComparator
            implements Comparator<VariantOneActionRecord>
    {
        /**
         * This compares two variant action records. They compare as less then
         * if the begin position is earlier (smaller); if the begin positions
         * are the same, then if one of them is an insert, that one is considered
         * the lesser of the two.
         *
         * @param v1 one argument to the comparison operator
         * @param v2 the other argument to the comparison operator
         * @return a positive or negative integer depending on whether v1
         * is greater than or less than v2
         */
        @Override
        public final int compare(final VariantOneActionRecord v1,
                                 final VariantOneActionRecord v2)
        {
            // This comparator never returns zero. Records with equal begins where neither is an
            // insert give +1. When both are inserts, v1 is reported as the lesser.
            if (v1.getBegin() < v2.getBegin())
            {
                return -1;
            }
            else if (v1.getBegin() == v2.getBegin())
            {
                // An insert sorts before another action at the same begin because it sits in front
                // of the base at begin. toString shows an insert at 10 as 9.5.
                if (v1.getAction() == INSERT_CHAR)
                {
                    return -1;
                }
                else if (v2.getAction() == INSERT_CHAR)
                {
                    return +1;
                }
            }
            return +1;
        }

    }


    private char action = UNINIT_CHAR;
    private int begin;
    private int end = -1;
    private String insert;
    private char changeTo;
    private String refseqPart;

    /**
     * One shared instance is handed out by getComparator. PosnComparator holds no state.
     */
    private static Comparator<VariantOneActionRecord> comparator
        = new PosnComparator();

    /**
     * Represents a valid number is not set.
     */
    public static final int INVALID_NUMBER = -1;

    /**
     * Special character used to represent a position for display
     * purposes only.
     */
    public static final char PSEUDO_CHAR = 'p';

    /**
     * Specifies a substitution character is required.
     */
    public static final char REPLACE_CHAR = 's';

    /**
     * Specifies an insertion character is required: contains a position
     * only, the following position does not matter.
     */
    public static final char INSERT_CHAR = 'i';

    /**
     * Specifies a deleted character is required.
     */
    public static final char DELETE_CHAR = 'd';

    /**
     * Specifies a match.
     */
    public static final char MATCH_CHAR = 'm';

    /**
     * Used to indicate an empty or uninitialized action.
     */
    public static final char UNINIT_CHAR = 'u';

    /**
     * Code indicating this action record is valid.
     */
    public static final int ALL_GOOD = 0;

    /**
     * String indicating this action record is not used.
     */
    public static final int NO_ACTION = 1;

    /**
     * String indicating position in this action record is invalid.
     */
    public static final int BAD_START = 2;

    /**
     * String indicating position in this action record is invalid.
     */
    public static final int BAD_END = 3;

    /**
     * String indicating new insert in this action record is missing.
     */
    public static final int NO_INSERT = 4;

    /**
     * String indicating new insert in this action record is illegal.
     */
    public static final int INVALID_CHAR = 5;

    /**
     * String indicating that the beginning of the range is missing.
     */
    public static final int RANGE_MISSINGBEGIN = 6;

    /**
     * String indicating that the range isn't allowed.
     */
    public static final int RANGE_NOTALLOWED = 7;

    /**
     * String indicating that the range in the file is invalid.
     */
    public static final int RANGE_INVALID = 8;

    /**
     * String indicating that the open paren is missing.
     */
    public static final int OPENPAREN_MISSING = 9;

    /**
     * String indicating that the open paren is unexpected in this
     * context.
     */
    public static final int OPENPAREN_NOTEXPECTED = 10;

    /**
     * String indicating that the corresponding open paren is missing.
     */
    public static final int OPENPAREN_CORRESPONDINGMISSING = 11;

    /**
     * String indicating that the close paren is missing.
     */
    public static final int CLOSEPAREN_MISSING = 12;

    /**
     * String indicating that the close paren is unexpected in this
     * context.
     */
    public static final int CLOSEPAREN_NOTEXPECTED = 13;

    /**
     * String indicating that a comma is unexpected in this
     * context.
     */
    public static final int COMMA_NOTEXPECTED = 14;

    /**
     * String indicating that a dash is unexpected in this
     * context.
     */
    public static final int DASH_NOTEXPECTED = 15;

    /**
     * String indicating that an insert is missing the position
     * in this context.
     */
    public static final int NO_POSITION = 16;

    /**
     * String indicating that this action is overlapping
     * another one in the list.
     */
    public static final int OVERLAP = 17;

    /**
     * Set when this is a malformed substitute.
     */
    public static final int MALFORMED_REPLACE = 18;

    /**
     * String indicating that this has a badly formed number in
     * it.
     */
    public static final int BAD_NUMBER = 19;

    /**
     * String indicating that this has a LEGAL substitution (seq1)
     * that is the same as the reference.
     */
    public static final int SELF_SUBSTITUTE = 20;

    /**
     * This is the message associated with a particular error code.
     */
    public static final String[] INVALID_MESSAGE = {
        RESOURCES.getString("VARACT_ALL_GOOD"),
        RESOURCES.getString("VARACT_NO_ACTION"),
        RESOURCES.getString("VARACT_BAD_START"),
        RESOURCES.getString("VARACT_BAD_END"),
        RESOURCES.getString("VARACT_NO_INSERT"),
        RESOURCES.getString("VARACT_INVALID_CHAR"),
        RESOURCES.getString("VARACT_RANGE_BEGINMISSING"),
        RESOURCES.getString("VARACT_RANGE_NOTALLOWED"),
        RESOURCES.getString("VARACT_RANGE_INVALID"),
        RESOURCES.getString("VARACT_OPENPAREN_MISSING"),
        RESOURCES.getString("VARACT_OPENPAREN_NOTEXPECTED"),
        RESOURCES.getString("VARACT_OPENPAREN_CORRESPONDINGMISSING"),
        RESOURCES.getString("VARACT_CLOSEPAREN_MISSING"),
        RESOURCES.getString("VARACT_CLOSEPAREN_NOTEXPECTED"),
        RESOURCES.getString("VARACT_COMMA_NOTEXPECTED"),
        RESOURCES.getString("VARACT_DASH_NOTEXPECTED"),
        RESOURCES.getString("VARACT_NO_POSITION"),
        RESOURCES.getString("VARACT_OVERLAP"),
        RESOURCES.getString("VARACT_MALFORMED_REPLACE"),
        RESOURCES.getString("VARACT_BAD_NUMBER"),
        RESOURCES.getString("VARACT_SELF_SUBSTITUTE")
    };

    /**
     * This modifies the message to include list of characters.
     */
    static
    {
        StringBuffer goodvals = new StringBuffer(" (");
        goodvals.append(REPLACE_CHAR);
        goodvals.append(", ");
        goodvals.append(INSERT_CHAR);
        goodvals.append(", ");
        goodvals.append(DELETE_CHAR);
        goodvals.append(", ");
        goodvals.append(MATCH_CHAR);
        goodvals.append(")");
        // Static initialisers run in textual order, so this block must stay below INVALID_MESSAGE.
        // It appends " (s, i, d, m)" to the NO_ACTION message, which lists the accepted action
        // letters.
        INVALID_MESSAGE[NO_ACTION] = INVALID_MESSAGE[NO_ACTION]
            + goodvals.toString();
    }

    /**
     * This initializes this object.
     */
    public VariantOneActionRecord()
    {
        // The end field keeps its initial value of INVALID_NUMBER, so a fresh record is a
        // one-position span with no action.
        this.begin = INVALID_NUMBER;
        this.insert = null;
        this.changeTo = UNINIT_CHAR;
        this.action = UNINIT_CHAR;
        this.refseqPart = "";
    }

    /**
     * This makes an insert object.
     *
     * @param atPos the position where the insert takes place. We do not
     * allow a list for the insert here.
     * @return a new object
     */
    public static VariantOneActionRecord makeInsert(final int atPos)
    {
        VariantOneActionRecord obj = new VariantOneActionRecord();
        obj.setAction(INSERT_CHAR);
        obj.setBegin(atPos);
        return obj;
    }

    /**
     * This makes a delete object.
     *
     * @param atPos the position where the delete takes place. We do not
     * allow a list for the delete here.
     * @return a new object
     */
    public static VariantOneActionRecord makeDelete(final int atPos)
    {
        VariantOneActionRecord obj = new VariantOneActionRecord();
        obj.setAction(DELETE_CHAR);
        obj.setBegin(atPos);
        // Delete and match records get an explicit end equal to begin. Insert and replace records
        // leave end as INVALID_NUMBER, which isValid requires for them.
        obj.setEnd(atPos);
        return obj;
    }

    /**
     * This makes a replace object.
     *
     * @param atPos in the position where the replace is situated. We do not
     * allow a list for the insert here.  The character replacing it
     * is always the receiver of the getChangeTo() method.
     * @return a new object
     */
    public static VariantOneActionRecord makeReplace(final int atPos)
    {
        VariantOneActionRecord obj = new VariantOneActionRecord();
        obj.setAction(REPLACE_CHAR);
        obj.setBegin(atPos);
        return obj;
    }

    /**
     * This makes a match object.
     *
     * @param atPos in the position where the match is situated. We do not
     * allow a list for the match here.  The character replacing it
     * is always the receiver of the getRefseqPart() method.
     * @return a new object
     */
    public static VariantOneActionRecord makeMatch(final int atPos)
    {
        VariantOneActionRecord obj = new VariantOneActionRecord();
        obj.setAction(MATCH_CHAR);
        obj.setBegin(atPos);
        obj.setEnd(atPos);
        return obj;
    }

    /**
     * This compares two variant one action records and tells if they overlap.
     * This returns true if the two actions regard a position that is
     * conflicting. Conflicting means they include the same position.
     * If one of them is an insert (just one, not both), then the insert
     * spans (begin-1,begin) because it pushes the base at <I>begin</I> further
     * along.
     *
     * @param a the variant one action record being checked
     * @param b the next variant one action record being checked
     * @param treatInsertSpecial true if we follow the special rule regarding
     * insert records and not otherwise
     * @return true if, and only if, the records conflict
     */
    public static boolean isOverlapping(
                                        final VariantOneActionRecord a,
                                        final VariantOneActionRecord b,
                                        final boolean treatInsertSpecial)
    {
        int a0, a1, b0, b1;

        // An end of INVALID_NUMBER means a single position. For example, begin 5 with end -1 is
        // treated as the span 5..5.
        a0 = a.begin;
        b0 = b.begin;
        a1 = a.end;
        if (a1 == INVALID_NUMBER)
        {
            a1 = a0;
        }
        b1 = b.end;
        if (b1 == INVALID_NUMBER)
        {
            b1 = b0;
        }
        if (treatInsertSpecial)
        {
            boolean aInsert = (a.action == INSERT_CHAR);
            boolean bInsert = (b.action == INSERT_CHAR);
            // The special rule applies only when exactly one record is an insert. Two inserts, or
            // no insert, fall through to the plain span test.
            if ((aInsert && !bInsert) || (bInsert && !aInsert))
            {
                return isOverlappingInsert(a0, a1, aInsert, b0, b1, bInsert);
            }
        }
        // Spans are closed at both ends, so 3..5 and 5..7 overlap at position 5.
        if ((a0 <= b0) && (b0 <= a1))
        {
            return true;
        }
        if ((b0 <= a0) && (a0 <= b1))
        {
            return true;
        }
        return false;
    }

    /**
     * This compares an insert with another action record and tells if they overlap.
     * This is a helper method for the isOverlapping above. Both arguments
     * specify spans, with exactly one of these being an insert. If the
     * regions overlap, it returns true. The insert regards a position that is
     * conflicting. Conflicting means they include the same position.
     * If one of them is an insert (just one, not both!), then the insert
     * spans (begin-1,begin) because it pushes the base at <I>begin</I> further
     * along.
     *
     * @param a0 the begin position of the first span
     * @param a1 the end position of the first span
     * @param aInsert true if and only if the first span is an insert
     * @param b0 the begin position of the second span
     * @param b1 the end position of the second span
     * @param bInsert true if and only if the second span is an insert
     * @return true if, and only if, the spans conflict
     */
    private static boolean isOverlappingInsert(
                                        int a0,
                                        int a1,
                                        final boolean aInsert,
                                        int b0,
                                        int b1,
                                        final boolean bInsert)
    {
        int begin, end;
        // make the first span always be the insert
        if (bInsert)
        {
            // Swap so that a0/a1 always describe the insert and b0/b1 the other span.
            begin = b0;
            b0 = a0;
            a0 = begin;
            end = b1;
            b1 = a1;
            a1 = end;
        }
        // An insert at the first position of the other span lands before that span and does not
        // conflict. For example, an insert at 10 against a delete of 10..12 gives false.
        if (a0 == b0)
        {
            return false;
        }
        else if ((a0 > b0) && (a0 <= b1))
        {
            return true;
        }
        return false;
    }

    /**
     * This returns true if these cannot abut. <BR>
     * If the delete is the end of a deletion and an insertion begins where
     * the deletion ends, it will return true. <BR>
     * If the insertion is at the end of the insertion and a deletion begins
     * at end, it will return true. <BR>
     * Otherwise false.
     *
     * @param a first action being considered
     * @param b next action being considered
     * @return true if these two illegally abut
     */
    public static boolean isIllegalAbutting(final VariantOneActionRecord a,
                                    final VariantOneActionRecord b)
    {
        int a0, a1, b0, b1;

        a0 = a.begin;
        b0 = b.begin;

        a1 = a.end;
        if (a1 == INVALID_NUMBER)
        {
            a1 = a0;
        }
        b1 = b.end;
        if (b1 == INVALID_NUMBER)
        {
            b1 = b0;
        }

        // An insert followed by a delete that starts at the insert's position is rejected. The
        // mirrored check below catches the pair given in the other order.
        if ((a1 == b0) && (a.action == INSERT_CHAR)
            && (b.action == DELETE_CHAR))
        {
            return true;
        }
        else if ((a0 == b1) && (b.action == INSERT_CHAR)
            && (a.action == DELETE_CHAR))
        {
            return true;
        }

        // A delete ending at 9 followed by an insert at 10 (between bases 9 and 10) also abuts
        // illegally.
        if ((a1 + 1 == b0) && (a.action == DELETE_CHAR)
            && (b.action == INSERT_CHAR))
        {
            return true;
        }
        else if ((a0 == b1 + 1) && (b.action == DELETE_CHAR)
            && (a.action == INSERT_CHAR))
        {
            return true;
        }
        return false;
    }

    /**
     * This gets the action to be taken.
     *
     * @return the action.
     */
    public final char getAction()
    {
        return this.action;
    }

    /**
     * This sets the action to be taken.
     *
     * @param value the action.
     */
    public final void setAction(final char value)
    {
        this.action = value;
    }

    /**
     * This gets the character string to change the refseq
     * character to. This is invalid unless action is <I>REPLACE</I>.
     *
     * @return the changeTo
     */
    public final char getChangeTo()
    {
        return this.changeTo;
    }

    /**
     * This sets the character string to change the refseq
     * character to. This is invalid unless action is <I>REPLACE</I>.
     *
     * @param value the changeTo to set
     * @see #getChangeTo()
     */
    public final void setChangeTo(final char value)
    {
        this.changeTo = value;
    }

    /**
     * @return the insert
     */
    public final String getInsert()
    {
        return this.insert;
    }

    /**
     * @param value the insert to set
     */
    public final void setInsert(final String value)
    {
        this.insert = value;
    }

    /**
     * @return the begin
     */
    public final int getBegin()
    {
        return this.begin;
    }

    /**
     * @param value the begin to set
     */
    public final void setBegin(final int value)
    {
        this.begin = value;
    }

    /**
     * @return the end
     */
    public final int getEnd()
    {
        return this.end;
    }

    /**
     * @param value the end to set
     */
    public final void setEnd(final int value)
    {
        this.end = value;
    }

    /**
     * This sets the portion of the refseq that corresponds to the range.
     * Thus in this record we have the associated refseq. This is used to display
     * the refseq.
     *
     * @param value the refseq fragment
     */
    public final void setRefseqPart(final String value)
    {
        this.refseqPart = value;
    }

    /**
     * This gets the portion of the refseq that corresponds to the range
     * (and, corresponds to the indicated subsequence).
     *
     * @return the refseq fragment
     */
    public final String getRefseqPart()
    {
        return this.refseqPart;
    }

    /**
     * This returns true if the argument equals this action, false otherwise.
     *
     * @param other the other object to compare against
     * @return true if it equals
     */
    @Override
    public final boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }
        if (!(other instanceof VariantOneActionRecord))
        {
            return false;
        }
        VariantOneActionRecord otherRecord = (VariantOneActionRecord) other;
        if (this.action == otherRecord.action)
        {
            switch (action)
            {
                case INSERT_CHAR:
                    return ((this.begin == otherRecord.begin)
                            && ((this.insert == otherRecord.insert)
                                || ((this.insert != null) && (this.insert
                                    .equals(otherRecord.insert)))));
                case REPLACE_CHAR:
                    return ((this.begin == otherRecord.begin)
                            && (this.changeTo == otherRecord.changeTo));
                case PSEUDO_CHAR:
                case DELETE_CHAR:
                case MATCH_CHAR:
                    // The end fields are compared as stored. A record with end -1 does not equal
                    // one with end set to the same value as begin, even though both cover one
                    // position.
                    return ((this.begin == otherRecord.begin)
                            && (this.end == otherRecord.end));
                // All uninitialised records are equal regardless of their positions. hashCode
                // agrees, because for this action only the action letter contributes.
                case UNINIT_CHAR:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * This implements hashCode consistent with the equals method.
     *
     * @return the resulting hash value
     */
    @Override
    public final int hashCode()
    {
        // getNumericValue maps letters to 10 through 35, so 'i' gives 18. Each case then adds only
        // the fields that equals compares for that action.
        int hashValue = Character.getNumericValue(this.action);
        switch (action)
        {
            case INSERT_CHAR:
                hashValue += this.begin + ((this.insert == null) ? 0
                        : this.insert.hashCode());
                break;
            case REPLACE_CHAR:
                hashValue += this.begin + Character
                        .getNumericValue(this.changeTo);
                break;
            case PSEUDO_CHAR:
            case DELETE_CHAR:
            case MATCH_CHAR:
                hashValue += this.begin + this.end;
                break;
            case UNINIT_CHAR:
                break;
            default:
                break;
        }
        return hashValue;
    }



    /**
     * This gets the character or string that goes in the show
     * string that heads the column above the refseq. This is NOT
     * the field used by the getRefseqPart, it's only for display
     * purposes.
     *
     * @return the string in the show cell. This string is 1 or more
     * in length.
     */
    public final String getShowString()
    {
        StringBuffer buf;
        int len, i;

        if (this.action == UNINIT_CHAR)
        {
            return "?";
        }
        else if (this.action == REPLACE_CHAR)
        {
            // A replace always shows exactly one character, the new base.
            return "" + this.changeTo;
        }
        else if (this.action == PSEUDO_CHAR)
        {
            return getRefseqPart();
        }
        else if (this.action == MATCH_CHAR)
        {
            return getRefseqPart();
        }
        else if (this.action == INSERT_CHAR)
        {
            // This returns null if no insert text was set.
            return this.insert;
        }
        else if (this.action == DELETE_CHAR)
        {
            buf = new StringBuffer();
            // A delete shows one dash per affected base, so 10..12 shows "---".
            len = getLength();
            for (i = 0; i < len; i++)
            {
                buf.append('-');
            }
            return buf.toString();
        }
        else
        {
            return "?";
        }
    }

    /**
     * This counts the characters that this action affects.
     *
     * @return the actual number of characters affected
     */
    public final int getLength()
    {
        if (this.action == UNINIT_CHAR)
        {
            return 0;
        }
        else if (this.action == REPLACE_CHAR)
        {
            return 1;
        }
        else if (this.action == PSEUDO_CHAR)
        {
            // Pseudo records are assumed to have both begin and end set.
            return (end - begin + 1);
        }
        else if (this.action == INSERT_CHAR)
        {
            if (this.insert == null)
            {
                return 0;
            }
            return this.insert.length();
        }
        else if ((this.action == DELETE_CHAR) || (this.action == MATCH_CHAR))
        {
            // An unset end means one position. It is tested before begin, so a record with both
            // unset counts as length 1.
            if (this.end == INVALID_NUMBER)
            {
                return 1;
            }
            else if (this.begin == INVALID_NUMBER)
            {
                return 0;
            }
            return (this.end - this.begin + 1);
        }
        return 0;
    }

    /**
     * This gives a string used internally to store the information
     * about this action. This is not a printable string.
     *
     * @return the action represented as a string
     */
    @Override
    public final String toString()
    {
        StringBuffer answer;

        if (this.action == PSEUDO_CHAR)
        {
            return "";
        }
        answer = new StringBuffer();
        answer.append(this.action);
        answer.append('(');
        if (this.action != INSERT_CHAR)
        {
            answer.append(this.begin);
        }
        switch (action)
        {
            case INSERT_CHAR:
                // An insert is printed as the half position before begin. Begin 10 with insert AC
                // gives "i(9.5,AC)".
                answer.append((this.begin - 1) + ".5");
                answer.append(',');
                if (this.insert == null)
                {
                    answer.append("null");
                }
                else
                {
                    answer.append(this.insert);
                }
                break;
            case REPLACE_CHAR:
                answer.append(',');
                answer.append(this.changeTo);
                if (this.insert != null)
                {
                    answer.append("[insert=" + this.insert + "]");
                }
                break;
            case DELETE_CHAR:
            case MATCH_CHAR:
                if ((end != this.begin) && (this.end != INVALID_NUMBER))
                {
                    answer.append('-');
                    answer.append(this.end);
                }
                break;
            case UNINIT_CHAR:
            default:
                break;
        }
        answer.append(')');
        return answer.toString();
    }

    /**
     * This returns the record as a sortable string in case we need to
     * sort the variants.
     *
     * @return the action in a sortable string format.
     */
    public final String toSortableString()
    {
        StringBuffer answer;
        int len;
        if (this.action == PSEUDO_CHAR)
        {
            return "";
        }
        answer = new StringBuffer();
        if (this.action != INSERT_CHAR)
        {
            // Non-inserts start with their begin position. An insert writes its own half position
            // in the switch below instead.
            answer.append(this.begin);
        }
        len = 1;
        switch (action)
        {
            case INSERT_CHAR:
                // Begin 10 with insert AC gives "9.5:INS(AC)".
                answer.append((this.begin - 1));
                answer.append(".5:INS");
                if (this.insert == null)
                {
                    answer.append("(null)");
                }
                else
                {
                    answer.append("(" + this.insert + ")");
                }
                break;
            case REPLACE_CHAR:
                answer.append(":SUB(" + this.changeTo + ")");
                break;
            case DELETE_CHAR:
            case MATCH_CHAR:
                if ((end != this.begin) && (this.end != INVALID_NUMBER))
                {
                    answer.append('-');
                    answer.append(this.end);
                    // Delete 10..12 gives len 3, so the result is "10-12:DEL(3)". A single
                    // position omits the count.
                    len = (this.end - this.begin) + 1;
                }
                if (action == MATCH_CHAR)
                {
                    answer.append(":REF");
                }
                else
                {
                    answer.append(":DEL");
                }
                if (len > 1)
                {
                    answer.append("(");
                    answer.append(len);
                    answer.append(")");
                }
            break;
            case UNINIT_CHAR:
            default:
                answer.append(":UNKNOWN");
            break;
        }
        return answer.toString();
    }

    /**
     * This converts an invalid code to a message.
     *
     * @param isValidAnswer the error code returned from <I>isValid</I>
     * @return the message describing the problem
     * @see #isValid(int, int)
     */
    public static String codeToMessage(final int isValidAnswer)
    {
        // The code indexes the array directly, so it must lie between ALL_GOOD and SELF_SUBSTITUTE
        // (0 to 20). Any other value throws ArrayIndexOutOfBoundsException.
        return INVALID_MESSAGE[isValidAnswer];
    }

    /**
     * This checks to see if the begin and end are valid values.
     * For legal values, the answer should be zero.
     * Otherwise it will be non-zero. This also converts the insert and
     * substitution characters to upper case.
     *
     * @param startPos the position in the sequence where we start checking
     * @param refseqlen the number of characters in the refseq
     * @return the error code, or ALL_GOOD if the record is valid
     */
    public final int isValid(final int startPos,
                             final int refseqlen)
    {
        int answer, firstValid;
        StringBuffer buf;
        int i;
        int lastValid;

        // This is checked before the pseudo case, so an uninitialised record is never reported as
        // valid.
        if (this.action == UNINIT_CHAR)
        {
            return NO_ACTION;
        }
        // The range is inclusive. For example, startPos 1 with refseqlen 100 gives positions
        // 1..100.
        lastValid = startPos + refseqlen - 1;
        firstValid = startPos;
        answer = ALL_GOOD;
        if (this.action == PSEUDO_CHAR)
        {
            return ALL_GOOD;
        }
        if (this.begin < firstValid)
        {
            answer = BAD_START;
        }
        else if (this.begin > lastValid)
        {
            // Only an insert may start one past the end, which appends after the last base. With
            // positions 1..100, an insert at 101 is allowed but a delete at 101 is not.
            if ((this.action != INSERT_CHAR) || (this.begin != lastValid + 1))
            {
                answer = BAD_START;
            }
        }
        if (answer != ALL_GOOD)
        {
            return answer;
        }

        if ((this.action == REPLACE_CHAR) || (this.action == INSERT_CHAR))
        {
            if (this.end != INVALID_NUMBER)
            {
                answer = BAD_END;
            }
        }
        else if (this.end != INVALID_NUMBER)
        {
            // When end is set it must not be less than begin. A single position may use either
            // INVALID_NUMBER or an end equal to begin.
            if (this.end < this.begin)
            {
                answer = BAD_END;
            }
            else if (this.end > lastValid)
            {
                answer = BAD_END;
            }
        }
        if (answer != ALL_GOOD)
        {
            return answer;
        }
        if (this.action == INSERT_CHAR)
        {
            if ((this.insert == null) || (this.insert.length() == 0))
            {
                answer = NO_INSERT;
                // An empty insert string is normalised to null before the error is returned.
                this.insert = null;
            }
            else
            {
                // The upper-cased text is stored even if an illegal character is found later. The
                // loop does not stop at the first bad character.
                this.insert = this.insert.toUpperCase();
                buf = new StringBuffer(this.insert);
                for (i = 0; i < buf.length(); i++)
                {
                    switch(buf.charAt(i))
                    {
                        case 'A':
                        case 'G':
                        case 'C':
                        case 'T':
                            break;
                        default:
                            answer = INVALID_CHAR;
                    }
                }
            }
        }
        else
        {
            // Only insert records may carry insert text. Any other action with text set is
            // reported as NO_INSERT.
            if (this.insert != null)
            {
                answer = NO_INSERT;
            }
        }
        if (answer != ALL_GOOD)
        {
            return answer;
        }
        if (this.action == REPLACE_CHAR)
        {
          // UNINIT_CHAR here means the new base was never set.
          if (this.changeTo == UNINIT_CHAR)
          {
            answer = INVALID_CHAR;
          }
          else
          {
            switch(this.changeTo)
            {
                case 'A':
                case 'G':
                case 'C':
                case 'T':
                    break;
                // Lower-case bases are accepted and stored as upper case.
                case 'a':
                    this.changeTo = 'A';
                    break;
                case 'g':
                    this.changeTo = 'G';
                    break;
                case 'c':
                    this.changeTo = 'C';
                    break;
                case 't':
                    this.changeTo = 'T';
                    break;
                default:
                    answer = INVALID_CHAR;
            }
          }
        }
        else
        {
            // Actions other than replace must leave changeTo unset.
            if (this.changeTo != UNINIT_CHAR)
            {
                answer = INVALID_CHAR;
            }
        }
        return answer;
    }

    /**
     * This gets the static comparator for this object.
     *
     * @return the comparator
     */
    public static Comparator<VariantOneActionRecord> getComparator()
    {
        return comparator;
    }

}
