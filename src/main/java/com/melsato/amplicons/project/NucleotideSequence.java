/*
 * Wraps a String of nucleotide letters and adds base-specific work on it: cleaning to ACGTN or
 * strict ACGT, reverse complement with or without keeping case, and FASTA output wrapped at a
 * fixed width. Most other methods forward to the same-named String method on the contents, so the
 * wrapper can be used where string operations are needed. equals and hashCode also follow the
 * contents, so two instances with the same text are equal. Most instance methods dereference
 * contents and throw NullPointerException when it is null.
 */
package com.melsato.amplicons.project;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class NucleotideSequence {
  /**
   * IUPAC nucleotide codes, in upper and lower case.
   */
  public static final String IUPAC = "AaCcGgTtUuRrYyKkMmSsWwBbDdHhVvNn";

  /**
   * Default width used in method "{@link #printFasta(PrintWriter, String)}".
   */
  private static final int DEFAULT_FASTA_WIDTH = 60;

  /**
   * Stored exactly as given: no case change, trimming or validation happens on assignment, and the
   * cleaning getters return new strings.
   */
  private String contents;

  public NucleotideSequence(String contents) {
    setContents(contents);
  }

  /**
   * The char array is copied into a new String, so later changes to the array do not affect this
   * sequence.
   */
  public NucleotideSequence(char[] keySequence) {
    this(new String(keySequence));
  }

  /**
   * Upper-cases, removes whitespace, and replaces valid IUPAC for ambiguous base
   * types with "N". Returns <code>null</code> in case contents contain invalid
   * characters
   */
  public final String getACTGNContents() {
    StringBuffer sb = new StringBuffer();
    boolean problem = false;
    // Upper-casing first means lowercase IUPAC letters are matched by their upper-case entries.
    // Example: "ac g r" gives "ACGN", since whitespace is skipped and R becomes N. An X, or any
    // other character outside IUPAC, stops the loop and the result is null.
    for (char c : contents.toUpperCase().toCharArray()) {
      if (!Character.isWhitespace(c)) {
        switch (c) {
        case 'A':
        case 'C':
        case 'G':
        case 'T':
        case 'N':
          sb.append(c);
          break;
        default:
          // U is listed in IUPAC, so it becomes N here rather than failing.
          if (IUPAC.indexOf(c) == -1) {
            problem = true;
          } else {
            sb.append('N');
          }
          break;
        }
        if (problem) {
          break;
        }
      }
    }
    // Empty or all-whitespace contents give an empty string, not null.
    return problem ? null : sb.toString();
  }

  /**
   * Upper-cases and strips whitespace from contents and returns them. Returns
   * <code>null</code> in case contents contain invalid characters
   */
  public final String getACTGContents() {
    StringBuffer sb = new StringBuffer();
    boolean problem = false;
    // Stricter than getACTGNContents: N and every ambiguity code fail, so "ACGN" returns null.
    for (char c : contents.toUpperCase().toCharArray()) {
      if (!Character.isWhitespace(c)) {
        switch (c) {
        case 'A':
        case 'C':
        case 'G':
        case 'T':
          sb.append(c);
          break;
        default:
          problem = true;
          break;
        }
        if (problem) {
          break;
        }
      }
    }
    return problem ? null : sb.toString();
  }

  /**
   * @return the contents
   */
  public final String getContents() {
    return contents;
  }

  /**
   * @param contents the contents to set
   */
  public final void setContents(String contents) {
    this.contents = contents;
  }

  public final NucleotideSequence reverseComplement() {
    StringBuffer revComp = new StringBuffer(contents.length());
    // Each base is complemented into upper case, then the whole buffer is reversed. Example:
    // "acGx" complements to "TGCN" and reverses to "NCGT"; case is lost and unknown characters
    // turn into N.
    for (char c : contents.toCharArray()) {
      final char revChar;
      switch (c) {
      case 'a':
      case 'A':
        revChar = 'T';
        break;
      case 'c':
      case 'C':
        revChar = 'G';
        break;
      case 'g':
      case 'G':
        revChar = 'C';
        break;
      case 't':
      case 'T':
        revChar = 'A';
        break;
      case 'N':
      case 'n':
        revChar = 'N';
        break;
      default:
        revChar = 'N';
        // no break;
      }
      revComp.append(revChar);
    }
    // Returns a new instance; the contents of this one are not modified.
    return new NucleotideSequence(revComp.reverse().toString());
  }

  /**
   * <p/>
   * Reverse-complements the contents while keeping the case of each base. Any
   * character not in <code>ACGTNacgtn</code> becomes "N".
   * <p/>
   * To sanitize the sequence, use {@link #getACTGNContents()} to first convert to
   * ACTGN.
   * 
   * @return a new instance with reverse-complemented contents (the contents of
   *         this instance remain unchanged)
   */
  public final NucleotideSequence caseReverseComplement() {
    StringBuffer revComp = new StringBuffer(contents.length());
    for (char c : contents.toCharArray()) {
      final char revChar;
      switch (c) {
      case 'a':
        revChar = 't';
        break;
      case 'A':
        revChar = 'T';
        break;
      case 'c':
        revChar = 'g';
        break;
      case 'C':
        revChar = 'G';
        break;
      case 'g':
        revChar = 'c';
        break;
      case 'G':
        revChar = 'C';
        break;
      case 't':
        revChar = 'a';
        break;
      case 'T':
        revChar = 'A';
        break;
      case 'N':
        revChar = 'N';
        break;
      case 'n':
        revChar = 'n';
        break;
      default:
        // Unknown characters become upper-case N whatever their own case.
        revChar = 'N';
        break;
      }
      revComp.append(revChar);
    }
    return new NucleotideSequence(revComp.reverse().toString());
  }

  public final void printFasta(PrintWriter pw, String name) {
    // Uses the default width of 60 characters per line and no annotation.
    printFasta(pw, name, null, contents, DEFAULT_FASTA_WIDTH);
  }

  public final void printFasta(PrintWriter pw, String name, int maxLen) {
    printFasta(pw, name, null, contents, maxLen);
  }

  public static void printFasta(PrintWriter pw, String name,
      String annotation, String contents) {
    printFasta(pw, name, annotation, contents, DEFAULT_FASTA_WIDTH);
  }

  public static void printFasta(PrintWriter pw, String name,
      String annotation, String contents, int maxLen) {
    // The header reads ">name [annotation ]length bp.". Example: a 130-base sequence named seq at
    // width 60 prints ">seq 130 bp." followed by lines of 60, 60 and 10 characters.
    final int maxPos = contents.length() - 1;
    pw.print('>');
    pw.print(name);
    pw.print(' ');
    if (annotation != null) {
      pw.print(annotation);
      pw.print(' ');
    }
    pw.print(contents.length());
    pw.print(' ');
    pw.println("bp.");
    // blockLen is set at the top of each pass and added to currPos after it; the last block is
    // shortened so substring stays in bounds. With maxPos 129 and currPos 120, 120 + 60 - 1
    // exceeds 129, so blockLen becomes 10. Empty contents give maxPos -1, so only the header is
    // printed.
    for (int currPos = 0, blockLen; currPos <= maxPos; currPos += blockLen) {
      blockLen = maxLen;
      if (currPos + blockLen - 1 > maxPos) {
        blockLen = maxPos - currPos + 1;
      }
      final String block = contents.substring(currPos, currPos + blockLen);
      pw.println(block);
    }
  }

  public final char charAt(int index) {
    return contents.charAt(index);
  }

  public final int codePointAt(int index) {
    return contents.codePointAt(index);
  }

  public final int codePointBefore(int index) {
    return contents.codePointBefore(index);
  }

  public final int codePointCount(int beginIndex, int endIndex) {
    return contents.codePointCount(beginIndex, endIndex);
  }

  /**
   * Compares against a plain String; the class itself does not implement Comparable.
   */
  public final int compareTo(String anotherString) {
    return contents.compareTo(anotherString);
  }

  public final int compareToIgnoreCase(String str) {
    return contents.compareToIgnoreCase(str);
  }

  public final String concat(String str) {
    return contents.concat(str);
  }

  public final boolean contains(CharSequence s) {
    return contents.contains(s);
  }

  public final boolean contentEquals(CharSequence cs) {
    return contents.contentEquals(cs);
  }

  public final boolean contentEquals(StringBuffer sb) {
    return contents.contentEquals(sb);
  }

  public final boolean endsWith(String suffix) {
    return contents.endsWith(suffix);
  }

  @Override
  public final boolean equals(Object anObject) {
    // True when the argument is a NucleotideSequence or a String with equal contents.
    if (anObject instanceof NucleotideSequence) {
      return contents.equals(((NucleotideSequence) anObject).contents);
    }
    return contents.equals(anObject);
  }

  public final boolean equalsIgnoreCase(String anotherString) {
    return contents.equalsIgnoreCase(anotherString);
  }

  public final byte[] getBytes() {
    // Encodes with the platform default charset.
    return contents.getBytes();
  }

  public final void getBytes(int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
    contents.getBytes(srcBegin, srcEnd, dst, dstBegin);
  }

  public final byte[] getBytes(String charsetName)
      throws UnsupportedEncodingException {
    return contents.getBytes(charsetName);
  }

  public final void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    contents.getChars(srcBegin, srcEnd, dst, dstBegin);
  }

  @Override
  public final int hashCode() {
    // Uses the hash of the contents, so instances that are equal by contents hash alike.
    return contents.hashCode();
  }

  public final int indexOf(int ch, int fromIndex) {
    return contents.indexOf(ch, fromIndex);
  }

  public final int indexOf(int ch) {
    return contents.indexOf(ch);
  }

  public final int indexOf(String str, int fromIndex) {
    return contents.indexOf(str, fromIndex);
  }

  public final int indexOf(String str) {
    return contents.indexOf(str);
  }

  public final String intern() {
    // Returns the pooled canonical String for the contents; this instance keeps its own reference.
    return contents.intern();
  }

  public final int lastIndexOf(int ch, int fromIndex) {
    return contents.lastIndexOf(ch, fromIndex);
  }

  public final int lastIndexOf(int ch) {
    return contents.lastIndexOf(ch);
  }

  public final int lastIndexOf(String str, int fromIndex) {
    return contents.lastIndexOf(str, fromIndex);
  }

  public final int lastIndexOf(String str) {
    return contents.lastIndexOf(str);
  }

  public final int length() {
    return contents.length();
  }

  public final boolean matches(String regex) {
    return contents.matches(regex);
  }

  public final int offsetByCodePoints(int index, int codePointOffset) {
    return contents.offsetByCodePoints(index, codePointOffset);
  }

  public final boolean regionMatches(boolean ignoreCase, int toffset,
      String other, int ooffset, int len) {
    return contents.regionMatches(ignoreCase, toffset, other, ooffset, len);
  }

  public final boolean regionMatches(int toffset, String other, int ooffset,
      int len) {
    return contents.regionMatches(toffset, other, ooffset, len);
  }

  /**
   * Returns a new String; the contents here stay as they were, since String is immutable.
   */
  public final String replace(char oldChar, char newChar) {
    return contents.replace(oldChar, newChar);
  }

  public final String replace(CharSequence target, CharSequence replacement) {
    return contents.replace(target, replacement);
  }

  public final String replaceAll(String regex, String replacement) {
    return contents.replaceAll(regex, replacement);
  }

  public final String replaceFirst(String regex, String replacement) {
    return contents.replaceFirst(regex, replacement);
  }

  public final String[] split(String regex, int limit) {
    return contents.split(regex, limit);
  }

  public final String[] split(String regex) {
    return contents.split(regex);
  }

  public final boolean startsWith(String prefix, int toffset) {
    return contents.startsWith(prefix, toffset);
  }

  public final boolean startsWith(String prefix) {
    return contents.startsWith(prefix);
  }

  public final CharSequence subSequence(int beginIndex, int endIndex) {
    return contents.subSequence(beginIndex, endIndex);
  }

  public final String substring(int beginIndex, int endIndex) {
    return contents.substring(beginIndex, endIndex);
  }

  public final String substring(int beginIndex) {
    return contents.substring(beginIndex);
  }

  public final char[] toCharArray() {
    return contents.toCharArray();
  }

  /**
   * Applies the case rules of the default locale.
   */
  public final String toLowerCase() {
    return contents.toLowerCase();
  }

  public final String toLowerCase(Locale locale) {
    return contents.toLowerCase(locale);
  }

  @Override
  public final String toString() {
    // Returns the contents string itself, not a formatted description.
    return contents.toString();
  }

  public final String toUpperCase() {
    return contents.toUpperCase();
  }

  public final String toUpperCase(Locale locale) {
    return contents.toUpperCase(locale);
  }

  /**
   * Removes leading and trailing characters up to and including space, returning a String.
   */
  public final String trim() {
    return contents.trim();
  }
}
