/*
 * Collects static helpers for file names and paths: extension lookup, indexed copy names,
 * resolving relative paths, and rewriting proposed names so they avoid characters that Linux,
 * Windows or Mac file systems reject. Each per-platform filter matches a character-class regex.
 * Each match becomes "_" when no SymbolSet is given, or "_" plus a per-character number when one
 * is, so a SymbolSet shared across several filters numbers each character once.
 * getFilteredFileName picks the filter from an ArgValidators.FileFilter value, and the
 * cross-platform filter chains the Linux, Windows and Mac filters in that order. PathTools
 * normalizes separators and collapses "." and ".." segments as text, without touching the file
 * system.
 */
package com.melsato.analysis.project;

import com.melsato.PairImpl;
import com.melsato.amplicons.cli.engine.ArgValidators;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

	public static final String prj = "prj";
	public static final String sff = "sff";

	/**
	 * Returns the lower-cased text after the last dot, or null when there is no dot, the dot is
	 * the first character, or it is the last: "Data.TXT" gives "txt", while ".hidden" and "name."
	 * give null.
	 */
	public static String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}

	/**
	 * Puts "(index)" just before the last dot, or at the end when there is no dot: ("a.txt", 3)
	 * gives "a(3).txt", ("README", 2) gives "README(2)", and (".cfg", 1) gives "(1).cfg" since a
	 * dot at position 0 leaves no stem; the builder capacity allows two parentheses plus the ten
	 * digits of the largest int.
	 */
	public static String insertParenthesizedIndexBeforeLastExtension(String filename, int index) {
		assert null != filename;
		assert index >= 0;

		StringBuilder modifiedFilename = new StringBuilder(filename.length() + 2 + 10);
		int i = filename.lastIndexOf('.');
		if (i < 0) {
			modifiedFilename.append(filename);
			modifiedFilename.append("(");
			modifiedFilename.append(index);
			modifiedFilename.append(")");
		} else {
			if (i > 0) {
				modifiedFilename.append(filename.substring(0, i));
			}
			modifiedFilename.append("(");
			modifiedFilename.append(index);
			modifiedFilename.append(").");
			modifiedFilename.append(filename.substring(i + 1));
		}
		return modifiedFilename.toString();
	}

	/**
	 * An absolute file is returned unchanged; a relative one is resolved against the parent
	 * directory of defaultPath, so defaultPath names a file, not a folder: ("data.sff",
	 * "/p/x.prj") gives "/p/data.sff".
	 */
	public static String resolvePath(String file, String defaultPath) {
		File fileFile = new File(file);
		if (fileFile.isAbsolute()) {
			return file;
		} else {
			File defaultPathFile = new File(defaultPath);
			fileFile = new File(defaultPathFile.getParent(), file);
			return fileFile.getAbsolutePath();
		}
	}

	/**
	 * @see java.io.File.getCanonicalPath: improvement on getAbsolutePath that
	 *      follows upwards instructions in path
	 */
	public static String getCanonicalPath(File file) {
		String canonPath = null;
		try {
			canonPath = file.getCanonicalPath();
		} catch (IOException ioException) {
			// The checked IOException is rethrown unchecked so callers need no throws clause.
			throw new RuntimeException(ioException);
		}
		return canonPath;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// START file/os specific name filtering: START
	// /////////////////////////////////////////////////////////////////////////////
	public static String getLinuxSafeFileName(SymbolSet symbolSet, String proposedFilename) {
		String filteredFilename;

		String replacement = "_";
		String regex;
		regex = "[\\\\/]";

		// With no SymbolSet every match becomes "_"; with one, each match becomes "_" plus the
		// number the set holds for that character.
		if (null == symbolSet) {
			filteredFilename = proposedFilename.replaceAll(regex, replacement);
		} else {
			filteredFilename = symbolSet.expandSymbolSetWithAnnotatedMatches(regex, proposedFilename);
		}

		return filteredFilename;
	}

	public static String getWindowsSafeFileName(SymbolSet symbolSet, String proposedFilename) {
		String filteredFilename;

		String replacement = "_";
		String regex;
		// Replaces slashes, colon, asterisk, question mark, double quote, angle brackets and
		// vertical bar.
		regex = "[\\\\/:*?\"<>|]";

		// A name that is exactly "." becomes "_" before any regex work, whether or not a SymbolSet
		// is given.
		if (proposedFilename.equals(".")) {
			filteredFilename = replacement;
		} else if (null == symbolSet) {
			filteredFilename = proposedFilename.replaceAll(regex, replacement);
		} else {
			filteredFilename = symbolSet.expandSymbolSetWithAnnotatedMatches(regex, proposedFilename);
		}

		return filteredFilename;
	}

	public static String getMacSafeFileName(SymbolSet symbolSet, String proposedFilename) {
		String filteredFilename;

		String replacement = "_";
		String regex;
		regex = "[/:\\x95]";

		if (null == symbolSet) {
			filteredFilename = proposedFilename.replaceAll(regex, replacement);
		} else {
			filteredFilename = symbolSet.expandSymbolSetWithAnnotatedMatches(regex, proposedFilename);
		}

		// After substitution a leading '.' is turned into '_', so a name such as ".profile"
		// becomes "_profile".
		filteredFilename = filterFirstChar(filteredFilename, illegal_Mac_FilenameStartCharSet, '_');

		return filteredFilename;
	}
	private static final Character[] illegal_CrossPlatform_Filename_StartEndChars = {'.', '-', ','};
	private static final Character[] illegal_Mac_FilenameStartChars = {'.'};
	/**
	 * Characters a Mac name may not start with, held as a set for filterFirstChar.
	 */
	private static final Set<Character> illegal_Mac_FilenameStartCharSet =
			new HashSet<Character>(Arrays.asList(illegal_Mac_FilenameStartChars));

	private static String filterFirstAndLastChar(String filename, Set<Character> illegalChars, char replacement) {
		filename = filterFirstChar(filename, illegalChars, replacement);
		filename = filterLastChar(filename, illegalChars, replacement);
		return filename;
	}

	/**
	 * Swaps the final character for replacementChar when it is in illegalChars; the name must be
	 * non-empty because charAt reads its last index.
	 */
	public static String filterLastChar(String filename, Set<Character> illegalChars, char replacementChar) {
		Character lastChar = filename.charAt(filename.length() - 1);
		if (illegalChars.contains(lastChar)) {
			filename = filename.substring(0, filename.length() - 1) + replacementChar;
		}
		return filename;
	}

	/**
	 * Same as filterLastChar but for the first character; the name must be non-empty since
	 * charAt(0) is read.
	 */
	public static String filterFirstChar(String filename, Set<Character> illegalChars, char replacementChar) {
		Character firstChar = filename.charAt(0);
		if (illegalChars.contains(firstChar)) {
			filename = replacementChar + filename.substring(1);
		}
		return filename;
	}

	/**
	 * Each filter runs on the previous one's output; because "_" and digits pass every filter, a
	 * character replaced early is not replaced again, and a shared SymbolSet keeps one number per
	 * character across the three passes.
	 */
	public static String getCrossPlatformSafeFileName(SymbolSet symbolSet, String proposedFilename) {
		String filteredFilename = getLinuxSafeFileName(symbolSet, proposedFilename);
		filteredFilename = getWindowsSafeFileName(symbolSet, filteredFilename);
		filteredFilename = getMacSafeFileName(symbolSet, filteredFilename);
		return filteredFilename;
	}

	/**
	 * Uses a negated class: anything other than parentheses, underscore, ASCII digits and letters,
	 * dot and hyphen is replaced, so "my file#2.txt" becomes "my_file_2.txt" without a SymbolSet.
	 */
	public static String getStrictSafetyEnforcedFileName(SymbolSet symbolSet, String proposedFilename) {
		String replacement = "_";
		String regex;
		regex = "[^()_0-9a-zA-Z.-]";
		String filteredFilename;
		if (null == symbolSet) {
			filteredFilename = proposedFilename.replaceAll(regex, replacement);
		} else {
			filteredFilename = symbolSet.expandSymbolSetWithAnnotatedMatches(regex, proposedFilename);
		}
		return filteredFilename;
	}

	/**
	 * A map that renames characters forbidden or discouraged in filenames, as they
	 * are projected through a static filter.<br />
	 * <br />
	 * Each replaced character is remembered together with the numeric annotation
	 * it was given.
	 */
	public static class SymbolSet
			extends TreeSet<PairImpl<Character, Integer>> {
		/**
		 * Compiled patterns cached by regex text, so each filter's regex is compiled once per
		 * SymbolSet.
		 */
		private final HashMap<String, Pattern> memoizeIllegalFilenameCharPatterns =
				new HashMap<String, Pattern>();

		/**
		 * Orders pairs by character alone, so the set keeps at most one pair per character and an
		 * add for a character already present leaves the set unchanged.
		 */
		public SymbolSet() {
			super(new Comparator<PairImpl<Character, Integer>>() {
						@Override
						public int compare(PairImpl<Character, Integer> left, PairImpl<Character, Integer> right) {
							return left.getFirst().compareTo(right.getFirst());
						}
					});
		}

		/**
		 * Joins the stored characters with commas in character order, e.g. "/,:" after '/' and ':'
		 * were seen; an empty set gives an empty string.
		 */
		public final String getSymbols() {
			String symbols = "";
			for (Iterator<PairImpl<Character, Integer>> it = this.iterator();
			     it.hasNext();
					) {
				PairImpl<Character, Integer> pair = it.next();
				symbols += pair.getFirst();
				if (it.hasNext()) {
					symbols += ",";
				}
			}
			return symbols;
		}

		/**
		 * Linear scan by character; the stored numbers are not consulted.
		 */
		public final boolean hasA(char symbol) {
			boolean hasTheSymbol = false;
			for (Iterator<PairImpl<Character, Integer>> it = this.iterator();
			     it.hasNext();
					) {
				PairImpl<Character, Integer> pair = it.next();
				if (pair.getFirst().equals(symbol)) {
					hasTheSymbol = true;
					break;
				}
			}
			return hasTheSymbol;
		}

		/**
		 * Returns the stored number for symbol, or on first sight assigns size()+1 and stores it,
		 * so numbers count up from 1 in order of first appearance.
		 */
		public final int getSymbolAnnotation(char symbol) {
			int symbolIndex = -1;
			for (Iterator<PairImpl<Character, Integer>> it = this.iterator();
			     it.hasNext();
					) {
				PairImpl<Character, Integer> pair = it.next();
				if (pair.getFirst().equals(symbol)) {
					symbolIndex = pair.getSecond();
					break;
				}
			}
			if (symbolIndex <= 0) {
				symbolIndex = size() + 1;
				add(new PairImpl<Character, Integer>(symbol, symbolIndex));
			}
			return symbolIndex;
		}

		/**
		 * Replaces each regex match with "_" plus the matched character's number and keeps the
		 * rest: with an empty set and the Windows regex, "a/b:c/d" gives "a_1b_2c_1d".
		 */
		public final String expandSymbolSetWithAnnotatedMatches(
				String regex,
				String proposedFilename) {
			StringBuffer filteredFilename = new StringBuffer(256);
			Pattern p = memoizeIllegalFilenameCharPatterns.get(regex);
			if (null == p) {
				p = Pattern.compile(regex);
				memoizeIllegalFilenameCharPatterns.put(regex, p);
			}
			Matcher m = p.matcher(proposedFilename);
			int start = 0;
			while (m.find()) {
				// Only the first character of a match is numbered; every regex in this class is a
				// single-character class, so that is the whole match.
				start = m.toMatchResult().start();
				Integer replacement = getSymbolAnnotation(proposedFilename.charAt(start));
				m.appendReplacement(filteredFilename, "_" + replacement);
			}
			m.appendTail(filteredFilename);
			return filteredFilename.toString();
		}
	}

	/**
	 * Dispatches on the filter type after the null/empty check, which also keeps empty strings
	 * away from the first-character filter; an unknown type returns the name unchanged and fails
	 * the assertion only when assertions are enabled.
	 */
	public static String getFilteredFileName(
			SymbolSet symbolSet,
			ArgValidators.FileFilter enumFilterType,
			String proposedFilename) {
		String filteredFilename = "";
		if (null == proposedFilename || proposedFilename.isEmpty()) {
			// a null or empty proposed name yields an empty name
			return filteredFilename;
		}
		switch (enumFilterType) {
			case All:
				filteredFilename = getCrossPlatformSafeFileName(symbolSet, proposedFilename);
				break;
			case Linux:
				filteredFilename = getLinuxSafeFileName(symbolSet, proposedFilename);
				break;
			case Mac:
				filteredFilename = getMacSafeFileName(symbolSet, proposedFilename);
				break;
			case Windows:
				filteredFilename = getWindowsSafeFileName(symbolSet, proposedFilename);
				break;
			default:
				filteredFilename = proposedFilename;
				assert( false ) : "unhandled filter type: " + enumFilterType.toString();
		}

		return filteredFilename;
	}
	// /////////////////////////////////////////////////////////////////////////////
	// END file/os specific name filtering: END
	// /////////////////////////////////////////////////////////////////////////////
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");

	public static class PathTools {
		/**
		 * Turns every forward or back slash into the platform separator; quoteReplacement keeps a
		 * backslash separator from being read as an escape in the replacement text.
		 */
		public static String normalizeFileSeparatorInPath(String path) {
			path = path.replaceAll("[\\\\/]",
					Matcher.quoteReplacement(FileUtils.FILE_SEPARATOR));
			return path;
		}

		/**
		 * Collapses "." and ".." by pushing names on a stack and popping on "..", then rebuilds
		 * the path with a separator after each name, so "/x/y/../z" gives "/x/z/" where the
		 * separator is '/'. More ".." than names gives just the separator, a relative path that
		 * cancels out such as "a/.." gives "", and null gives null.
		 */
		public static String resolveParentDirectoryOperators( String path) {
			String result=null;
			if (null != path) {
				int pops = 0;
				int pushes = 0;
				ArrayDeque<String> stack = new ArrayDeque<String>();
				for (String pathToken : path.split("[\\\\/]")) {
					if ("".equals(pathToken) || ".".equals(pathToken)) {
						// do nothing
					} else if ("..".equals(pathToken)) {
						++pops;
						if (!stack.isEmpty()) {
							// normal operation: ascend up a directory
							stack.pop();
						} else {
							// illegal operation; ascended too many levels above root
							// increment the tracking variable, but do nothing
						}
					} else {
						++pushes;
						stack.push(pathToken);
					}
				}
				// Compares totals, not depth along the way: "a/../../b" has two names and two
				// "..", so the test is false and the result is "b/", the extra ".." having been
				// ignored on an empty stack.
				if (pops - pushes > 0) {
					assert stack.isEmpty();
					// illegally pop'd above the root
					result = FILE_SEPARATOR;
				} else if (0 == path.length()) {
					result = "";
				} else {
					CharSequence pathPrefix = "" + path.charAt(0);
					// Absolute means the input starts with either slash; only then is a leading
					// separator emitted.
					boolean pathIsAbsolute = "/\\".contains(pathPrefix);
					StringBuilder resolvedPath = new StringBuilder();
					// insert an initial slash character on absolute path
					resolvedPath.append(pathIsAbsolute ? FILE_SEPARATOR : "");
					// push adds at the head, so the descending iterator walks from the first
					// pushed name to the last, giving root-to-leaf order.
					for (Iterator<String> reverseIterator = stack.descendingIterator();
					     reverseIterator.hasNext();
							) {
						String pathToken = reverseIterator.next();
						resolvedPath.append(pathToken);
						resolvedPath.append(FILE_SEPARATOR);
					}
					result = resolvedPath.toString();
				}
				// Every non-null result ends with the separator or is empty, where both sides of
				// the check equal -1.
				assert result.lastIndexOf(FILE_SEPARATOR) == result.length()-1;
			}
			return result;
		}
	}
}
