/*
 * Supplies the validators that check command-line option values given as strings; each rejection
 * throws a CommandException through invalidate. Fixed validators are stored as ArgValidator
 * constants, while enum-backed ones are built by makeArgValidator. It turns each constant's
 * toString text into a matcher with getMatchers and, on failure, lists every allowed text with
 * getEnumTypeShouldBeClause. A bracket in an enum text such as "con[sensus]" splits it into a
 * prefix and a bracketed suffix, which go to a CliUtils prefix-suffix matcher; removePatterns
 * strips the brackets for display. The nested enums also carry behavior, such as MakeDirectory's
 * directory-creation policy and FileFilter's host-OS lookup.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.Predicate;
import com.melsato.StringUtilities;
import com.melsato.amplicons.cli.reportalign.plugins.WriterPluginRegistry;
import com.melsato.amplicons.project.AmpliconProjectFileSystem;
import com.melsato.amplicons.project.NucleotideSequence;
import com.melsato.collections.registry.FileFilterPluginRegistry;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.lang.SystemUtils;

/**
 * Common validators for command-line option values.
 */
public final class ArgValidators {
    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private ArgValidators() {
    }

    /**
     * Builds the "must be ..." text used in error messages by quoting each constant's toString in
     * declaration order. For MakeDirectory the result is "'last', 'all' or 'none'". A
     * single-constant enum yields just "'x'", and an enum with no constants yields the empty
     * string.
     */
    public static <T extends Enum<T>> String getEnumTypeShouldBeClause(
            Class<T> enumType) {
        String shouldBeClause = "";

        // getEnumConstants returns constants in declaration order, so each ordinal equals its
        // index in this array, and the separator checks below can use the ordinal as a position.
        T[] enumConsts = enumType.getEnumConstants();
        int length = enumConsts.length;
        for (T enu : enumConsts) {
            shouldBeClause += "'" + enu.toString() + "'";
            // The last constant gets no separator. The one before it gets " or " and all earlier
            // ones get ", ". For ReadType this gives "'con[sensus]' or 'ind[ividual]'".
            if (enu.ordinal() < length - 1) {
                if (enu.ordinal() < length - 2)
                    shouldBeClause += ", ";
                else
                    shouldBeClause += " or ";
            }
        }

        return shouldBeClause;
    }

    /**
     * Resolves a user string to an enum constant by building fresh matchers and returning the
     * first constant whose matcher accepts it, or null when none does.
     */
    public static <T extends Enum<T>> T toEnumWhileIgnoreCaseAndUseStringBundle(
            Class<T> enumType, String stringBundleTypeName) {
        Collection<Pair<T, Predicate<String>>> matchers = getMatchers(enumType);
        return getEnumTypeConstFor(matchers, stringBundleTypeName);
    }

    /**
     * A string counts as valid exactly when resolution finds a constant; any non-null result is a
     * match.
     */
    public static <T extends Enum<T>> boolean isValid(Class<T> enumType,
            String stringifiedTypeValue) {
        return null != toEnumWhileIgnoreCaseAndUseStringBundle(enumType,
                stringifiedTypeValue);
    }

    /**
     * Produces one matcher per constant, in declaration order, paired with that constant. The
     * order matters because getEnumTypeConstFor returns the first match.
     */
    public static <T extends Enum<T>> Collection<Pair<T, Predicate<String>>> getMatchers(
            Class<T> enumType) {
        Collection<Pair<T, Predicate<String>>> matchers = new LinkedList<Pair<T, Predicate<String>>>();

        T[] enumConsts = enumType.getEnumConstants();

        // A new CliUtilsImpl is created per call, so matchers are rebuilt each time this method
        // runs.
        CliUtils utils = new CliUtilsImpl();
        for (T enu : enumConsts) {
            String enumMatchPattern = enu.toString();
            // A bracket marks the split point: "con[sensus]" gives prefix "con" and suffix
            // "sensus" to getPrefixSuffixMatcher. Texts without a bracket, such as "csv", use the
            // plain matcher on the whole text.
            if (enumMatchPattern.contains("[")) {
                // These asserts run only when assertions are enabled. Without them, indexOf still
                // takes the first '[' and first ']', so extra brackets would not be caught here.
                assert 1 == StringUtilities.countMatches(enumMatchPattern, '[') : "expected only one [ bracket.";
                assert 1 == StringUtilities.countMatches(enumMatchPattern, ']') : "expected only one ] bracket.";

                int indexOfLeftBracket = enumMatchPattern.indexOf("[");
                int indexOfRightBracket = enumMatchPattern.indexOf("]");

                matchers.add(new PairImpl<T, Predicate<String>>(
                        enu,
                        utils.getPrefixSuffixMatcher(
                                enumMatchPattern.substring(0,
                                        indexOfLeftBracket),
                                enumMatchPattern.substring(indexOfLeftBracket + 1,
                                        indexOfRightBracket))));
            } else {
                matchers.add(new PairImpl<T, Predicate<String>>(enu, utils
                        .getPlainMatcher(enumMatchPattern)));
            }
        }

        return matchers;
    }

    /**
     * Scans the matchers in collection order and returns the constant of the first one that
     * accepts the string. Once a match is found, later matchers are not evaluated. It returns null
     * when nothing matches, including for an empty collection.
     */
    public static <T extends Enum<T>> T getEnumTypeConstFor(
            Collection<Pair<T, Predicate<String>>> matchers,
            String stringifiedEnumConst) {
        T enumConst = null;

        for (Pair<T, Predicate<String>> p : matchers) {
            if (p.getSecond().evaluate(stringifiedEnumConst)) {
                enumConst = p.getFirst();
                break;
            }
        }

        return enumConst;
    }

    /**
     * Creates a validator for an enum type. Both the allowed-values text and the matchers are
     * computed once, when the validator is created, and reused on every validate call.
     */
    public static <T extends Enum<T>> ArgValidator makeArgValidator(
            Class<T> enumType, boolean isNullable) {
        return new ArgValidator() {
            private final String shouldBeClauseForEnumType = ArgValidators
                    .getEnumTypeShouldBeClause(enumType);
            private final Collection<Pair<T, Predicate<String>>> matchers = ArgValidators
                    .getMatchers(enumType);

            public void validate(String optionName, String s) {
                // When isNullable is true, the empty string is accepted without matching; s must
                // then be non-null because equals is called on it. When isNullable is false, the
                // check short-circuits and every value, including "", goes through the matchers.
                if (!isNullable || !s.equals("")) {
                    boolean oneMatched = false;

                    for (Pair<T, Predicate<String>> p : matchers) {
                        if (p.getSecond().evaluate(s)) {
                            oneMatched = true;
                            break;
                        }
                    }

                    if (!oneMatched) {
                        invalidate(optionName, shouldBeClauseForEnumType, s);
                    }
                }
            }
        };
    }

    /**
     * Strips every '[' and ']' so a pattern like "ind[ividual]" shows as "individual".
     */
    public static String removePatterns(String optionValueString) {
        return optionValueString.replace("[", "").replace("]", "");
    }

    /**
     * Basic validator that accepts anything.
     */
    public static final ArgValidator ANY = new ArgValidator() {
        public void validate(String optionName, String s) {
            // do not check anything, anything goes
        }
    };

    /**
     * Basic validator that ensures the given value has one or more characters.
     */
    public static final ArgValidator ANY_NONEMPTY = new ArgValidator() {
        public void validate(String optionName, String s) {
            if (s == null || s.length() == 0) {
                // The rejected value is reported as '' rather than s, which keeps the message
                // readable when s is null.
                invalidate(optionName, "at least one character", "''");
            }
        }
    };

    /**
     * Constants match user input through their bracketed texts, and toStringPatternsRemoved gives
     * the full word without brackets.
     */
    public static enum ReadType {
        Consensus("con[sensus]"), Individual("ind[ividual]");

        private final String nameFromStringBundle;

        private ReadType(String nameFromStringBundle) {
            this.nameFromStringBundle = nameFromStringBundle;
        }

        @Override
        public String toString() {
            return this.nameFromStringBundle;
        }

        public String toStringPatternsRemoved() {
            return ArgValidators.removePatterns(this.nameFromStringBundle);
        }

        /**
         * This validator is created during enum class initialization, after the constants exist,
         * so getEnumConstants inside makeArgValidator can see them.
         */
        public static final ArgValidator NULLABLE_VALIDATOR = makeArgValidator(
                ReadType.class, true);
    }

    public static enum TableOutputFormat {
        Csv("csv"), Tsv("tsv");

        private final String nameFromStringBundle;

        @Override
        public String toString() {
            return this.nameFromStringBundle;
        }

        private TableOutputFormat(String nameFromStringBundle) {
            this.nameFromStringBundle = nameFromStringBundle;
        }

        public static final ArgValidator NULLABLE_VALIDATOR = makeArgValidator(
                TableOutputFormat.class, true);
    }

    public static enum MakeDirectory {
        Last("last"), All("all"), None("none");

        private final String nameFromStringBundle;

        private MakeDirectory(String nameFromStringBundle) {
            this.nameFromStringBundle = nameFromStringBundle;
        }

        @Override
        public String toString() {
            return this.nameFromStringBundle;
        }

        /**
         * Returns a human-readable reason why this policy forbids using dirPath, or null when it
         * is allowed or dirPath is null. A regular file at the path sets a first message. The Last
         * and None cases below can replace that message with their own, and under None an existing
         * file always does, because a file is not a directory. Under All the file message is the
         * only possible result.
         */
        public String getAnyPolicyViolations(String dirPath) {
            if (null == dirPath) {
                return null;
            }
            File dir = new File(dirPath);
            String failureMsg = null;
            // isFile is false for a path that does not exist, so a missing path gives no message
            // at this step.
            if (dir.isFile()) {
                failureMsg = "can't create '"
                        + dirPath
                        + "' because a file already named '"
                        + dir.getName()
                        + "' exists there; please delete the existing file "
                        + "or use a different filepath name";
            }

            switch (this) {
            case All:
                break;
            case Last:
                // The path is made absolute first, so a single-component relative path such as
                // "out" has the working directory as its parent.
                File parentDir = dir.getAbsoluteFile().getParentFile();
                // A null parent only occurs for a filesystem root. For "a/b/out" with no "a/b"
                // directory, this branch rejects the path.
                if (null == parentDir || !parentDir.isDirectory()) {
                    failureMsg = "the path: "
                            + StringUtilities.singleQuote(dirPath)
                            + " will not be created because the current "
                            + "-makeDirectory setting "
                            + StringUtilities.singleQuote(this.toString())
                            + " requires this path's parent directory: "
                            + StringUtilities.singleQuote(String.valueOf(parentDir))
                            + " to pre-exist.";
                }
                break;
            case None:
                // None never creates anything, so the path itself must already be a directory. A
                // missing path and an existing file are both rejected.
                if (!dir.isDirectory()) {
                    failureMsg = "the path: "
                            + StringUtilities.singleQuote(dirPath)
                            + " will neither be created or written to because "
                            + "the current -makeDirectory setting "
                            + StringUtilities.singleQuote(this.toString())
                            + " requires this path to pre-exist.";
                }
                break;
            default:
                // Every declared constant is handled above, so this branch only guards against a
                // constant added without a matching case.
                assert false : "Unknown enumerated value: " + this.toString();
                throw new RuntimeException("Unknown enumerated value: "
                        + this.toString());
            }

            return failureMsg;
        }

        /**
         * Ensures outputDirToMake exists as a directory. When mustApplyPolicy is true, this policy
         * is checked first and any violation is thrown, with outputDirOrFileStr named as the
         * source. When it is false, the policy is skipped and missing directories are created with
         * mkdirs, parents included.
         */
        public void makeDirectory(File outputDirToMake,
                String outputDirOrFileStr, boolean mustApplyPolicy) {

            if (mustApplyPolicy) {
                String violations = this.getAnyPolicyViolations(outputDirToMake
                        .toString());
                if (null != violations) {
                    throw new CommandException("Problem with '"
                            + outputDirToMake.toString() + "' from "
                            + outputDirOrFileStr + ": " + violations);
                }
            }

            // An existing path is left as it is, even if it is a file, so no error comes from this
            // step for an existing file when the policy is skipped.
            if (!outputDirToMake.exists()) {
                boolean success = outputDirToMake.mkdirs();
                // mkdirs can return false without throwing, and the isDirectory check confirms the
                // result before the caller writes into the directory.
                if (!success || !outputDirToMake.isDirectory()) {
                    throw new CommandException(
                            "Could not create directory derived from "
                                    + outputDirOrFileStr + ": '"
                                    + outputDirToMake.toString() + "'");
                }
            }
        }

        public static final ArgValidator NULLABLE_VALIDATOR = makeArgValidator(
                MakeDirectory.class, true);
    }

    public static enum FileFilter {
        Linux("linux"), Windows("windows"), Mac("mac"), All("all");

        private final String nameFromStringBundle;

        @Override
        public String toString() {
            return this.nameFromStringBundle;
        }

        /**
         * The checks run in the order Linux, Windows, Mac. Any other host, or one the library does
         * not recognise, falls back to All.
         */
        public static FileFilter getFilterMatchingHostOS() {
            if (SystemUtils.IS_OS_LINUX) {
                return Linux;
            } else if (SystemUtils.IS_OS_WINDOWS) {
                return Windows;
            } else if (SystemUtils.IS_OS_MAC) {
                return Mac;
            } else {
                return All;
            }
        }

        private FileFilter(String nameFromStringBundle) {
            this.nameFromStringBundle = nameFromStringBundle;
        }

        public static final ArgValidator NULLABLE_VALIDATOR = makeArgValidator(
                FileFilter.class, true);
    }

    /**
     * Looks up the writer registry singleton on every call, so the accepted formats are whatever
     * is registered at validation time. The error lists the registered names lowercased.
     */
    public static final ArgValidator OUTPUT_FORMAT = new ArgValidator() {
        public void validate(String optionName, String outputFormat) {
            FileFilterPluginRegistry pluginRegistry = WriterPluginRegistry
                    .getSingleton();
            if (!pluginRegistry.containsPluginWithTypeName(outputFormat)) {
                invalidate(optionName, "one of the following '"
                        + pluginRegistry.getRegisteredTypeNames().toLowerCase()
                        + "' ", outputFormat);
            }
        }
    };

    public static final ArgValidator EXISTING_PROJECT = new ArgValidator() {
        public void validate(String optionName, String s) {
            boolean isValid = false;

            try {
                // A null value is rejected before the filesystem check. A SecurityException from
                // the check is treated as "not accessible" and rejected the same way, instead of
                // escaping to the caller.
                isValid = (s != null && AmpliconProjectFileSystem
                        .isAmpliconProjectFileSystem(s));
            } catch (SecurityException se) {
                isValid = false;
            }
            if (!isValid) {
                invalidate(optionName,
                        "a valid Amplicon Project Directory that you can access",
                        s);
            }
        }
    };

    public static final ArgValidator BOOLEAN = new ArgValidator() {
        public void validate(String optionName, String s) {
            // The comparison ignores case, so "TRUE" and "False" pass. The value is not converted
            // here; callers parse it themselves.
            if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
                invalidate(optionName, "'true' or 'false'", s);
            }
        }
    };

    public static final ArgValidator NULLABLE_BOOLEAN = new ArgValidator() {
        public void validate(String optionName, String s) {
            // The empty string means "not given" and skips the check. Any other value must pass
            // BOOLEAN.
            if (!s.equals("")) {
                BOOLEAN.validate(optionName, s);
            }
        }
    };

    /**
     * Accepts the three words in any letter case.
     */
    public static final ArgValidator IGNORE_WARN_ERROR = new ArgValidator() {
        public void validate(String optionName, String s) {
            if (!s.equalsIgnoreCase("ignore")
                    && !s.equalsIgnoreCase("warn")
                    && !s.equalsIgnoreCase("error")) {
                invalidate(optionName, "'ignore', 'warn', or 'error'", s);
            }
        }
    };

    public static final ArgValidator NUCLEOTIDES = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Only a null result from getACTGNContents is treated as invalid. Whatever that method
            // returns for an acceptable sequence is ignored here.
            NucleotideSequence ns = new NucleotideSequence(s);
            String convertedSequence = ns.getACTGNContents();

            if (convertedSequence == null) {
                invalidate(optionName,
                        "a nucleotide sequence that conforms to IUPAC nomenclature",
                        s);
            }
        }
    };

    public static final ArgValidator NONAMBIG_NUCLEOTIDES = new ArgValidator() {
        public void validate(String optionName, String s) {
            NucleotideSequence ns = new NucleotideSequence(s);
            // Same check as NUCLEOTIDES, but through getACTGContents, which the message describes
            // as allowing only A, C, T and G.
            String convertedSequence = ns.getACTGContents();

            if (convertedSequence == null) {
                invalidate(optionName,
                        "a nucleotide sequence that contains only A, C, T, and G",
                        s);
            }
        }
    };

    public static final ArgValidator NON_NEGATIVE_INTEGER = new ArgValidator() {
        public void validate(String optionName, String s) {
            // The empty string is accepted as "not given". Otherwise, values outside the int
            // range, such as "2147483648", fail parseInt and are rejected like non-numbers, and
            // "-1" parses but fails the sign check.
            if (!s.equals("")) {
                try {
                    int i = Integer.parseInt(s);
                    if (i < 0) {
                        invalidate(optionName, "a non-negative integer", s);
                    }
                } catch (NumberFormatException e) {
                    invalidate(optionName, "a non-negative integer", s);
                }
            }
        }
    };

    public static final ArgValidator POSTIVE_INTEGER = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Works like NON_NEGATIVE_INTEGER with a lower bound of 1, so "0" is rejected while ""
            // is accepted as unset.
            if (!s.equals("")) {
                try {
                    int i = Integer.parseInt(s);
                    if (i < 1) {
                        invalidate(optionName, "a positive (non-zero) integer",
                                s);
                    }
                } catch (NumberFormatException e) {
                    invalidate(optionName, "a positive (non-zero) integer", s);
                }
            }
        }
    };

    public static final ArgValidator PERCENTAGE = new ArgValidator() {
        public void validate(String optionName, String s) {
            // There is no empty-string exemption here, so "" fails parsing and is rejected. Bounds
            // are inclusive: "0", "100" and "50.5" pass, while "100.01" and "-0.5" fail.
            try {
                double d = Double.parseDouble(s);
                if (d < 0 || d > 100) {
                    invalidate(optionName,
                            "a number between 0 and 100, inclusive", s);
                }
            } catch (NumberFormatException e) {
                invalidate(optionName, "a number between 0 and 100, inclusive",
                        s);
            }
        }
    };

    public static final ArgValidator PROJECT_CONTROL = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Accepts either word in any case; the message spells "readOnly", but "readonly" and
            // "READONLY" match too.
            if (!s.equalsIgnoreCase("preempt")
                    && !s.equalsIgnoreCase("readonly")) {
                invalidate(optionName, "'preempt' or 'readOnly'", s);
            }
        }
    };

    /**
     * Same test as ANY_NONEMPTY, with a message that names record names.
     */
    public static final ArgValidator RECORD_NAME = new ArgValidator() {
        public void validate(String optionName, String s) {
            if (s == null || s.length() == 0) {
                invalidate(optionName,
                        "a valid record name of at least one character", "''");
            }
        }
    };

    public static final ArgValidator PARAMETER_NAME = new ArgValidator() {
        public void validate(String optionName, String s) {
            // The matchers are rebuilt on every call. Each one splits an accepted word into the
            // prefix and suffix given here, such as "minReadC" and "ount" for "minReadCount".
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPrefixSuffixMatcher("minReadC", "ount"));
            c.add(utils.getPrefixSuffixMatcher("minReadP", "ercentage"));
            c.add(utils.getPrefixSuffixMatcher("direct", "ionalSupport"));
            c.add(utils.getPrefixSuffixMatcher("nMerThr", "esholding"));

            boolean oneMatched = false;
            // The loop does not stop at the first match, so every matcher is evaluated. The
            // outcome is the same as stopping early.
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(
                        optionName,
                        "a computation parameter ('minReadCount', 'minReadPercentage', 'directionalSupport', or 'nMerThresholding')",
                        s);
            }
        }
    };

    public static final ArgValidator PARAMETER_DIRECTION_VALUE = new ArgValidator() {
        public void validate(String optionName, String s) {
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPrefixSuffixMatcher("avail", "ableData"));
            // The empty suffix means the whole accepted word is the prefix "any".
            c.add(utils.getPrefixSuffixMatcher("any", ""));

            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a directional support value ('availableData' or 'any')",
                        s);
            }
        }
    };

    public static final ArgValidator PARAMETER_NMERTHRESHOLD_VALUE = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Prefix/suffix pairs for "dynamic" and "fixed". The result depends only on whether
            // any matcher accepts s.
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPrefixSuffixMatcher("dyn", "amic"));
            c.add(utils.getPrefixSuffixMatcher("fix", "ed"));

            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a nMer Thresholding value ('dynamic' or 'fixed')", s);
            }
        }
    };

    public static final ArgValidator ON_ERROR = new ArgValidator() {
        public void validate(String optionName, String s) {
            if (!s.equalsIgnoreCase("stop")
                    && !s.equalsIgnoreCase("continue")) {
                invalidate(optionName, "'stop' or 'continue'", s);
            }
        }
    };

    public static final ArgValidator TARGET_INDEX = new ArgValidator() {
        public void validate(String optionName, String s) {
            // The empty string and "*" are accepted before parsing. A negative number gets a
            // message without "or '*'", while a non-number gets the message that mentions it.
            if (!s.equals("") && !s.equals("*")) {
                try {
                    int i = Integer.parseInt(s);
                    if (i < 0) {
                        invalidate(optionName, "a non-negative integer", s);
                    }
                } catch (NumberFormatException e) {
                    invalidate(optionName,
                            "a non-negative integer or '*'", s);
                }
            }
        }
    };

    public static final ArgValidator VARIANT_STATUS = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Prefix/suffix pairs for "accepted", "rejected" and "putative", rebuilt on each call.
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPrefixSuffixMatcher("acc", "epted"));
            c.add(utils.getPrefixSuffixMatcher("rej", "ected"));
            c.add(utils.getPrefixSuffixMatcher("put", "ative"));

            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a variant status ('accepted', 'rejected', or 'putative')",
                        s);
            }
        }
    };
    
    public static final ArgValidator BLUEPRINT_ADAPTORPRIMERLINKAGE = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Unlike the prefix/suffix validators, each value here uses the plain matcher on the
            // whole word. The listed values include '?' and '*' characters.
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPlainMatcher("a12b"));
            c.add(utils.getPlainMatcher("a21b"));
            c.add(utils.getPlainMatcher("a??b"));
            c.add(utils.getPlainMatcher("a**b"));          

            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a blueprint adaptor-primer linkage ('a12b', 'a21b', 'a**b', or 'a??b')",
                        s);
            }
        }
    };
    
    public static final ArgValidator BLUEPRINT_READADAPTORORDER = new ArgValidator() {
        public void validate(String optionName, String s) {
            // The four two-character values are checked with plain matchers. The error message
            // lists the same four.
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPlainMatcher("ab"));
            c.add(utils.getPlainMatcher("ba"));
            c.add(utils.getPlainMatcher("??"));
            c.add(utils.getPlainMatcher("**"));    

            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a blueprint read adaptor order ('ab', 'ba', '??', or '**')",
                        s);
            }
        }
    };
    
    public static final ArgValidator BLUEPRINT_MIDLINKAGE = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Single-letter prefixes "p" and "a" are split from the suffixes "rimer" and "daptor"
            // for the two accepted words.
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPrefixSuffixMatcher("p", "rimer"));
            c.add(utils.getPrefixSuffixMatcher("a", "daptor"));
            
            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a blueprint mid linkage ('primer' or 'adaptor')",
                        s);
            }
        }
    };
    
    public static final ArgValidator MUX_ENCODING = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Plain matchers on four whole words. None of them uses a prefix/suffix split.
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPlainMatcher("both"));
            c.add(utils.getPlainMatcher("either"));
            c.add(utils.getPlainMatcher("primer1"));
            c.add(utils.getPlainMatcher("primer2"));
            
            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a multiplexer encoding ('both', 'either', 'primer1' or 'primer2')",
                        s);
            }
        }
    };

    /**
     * Wraps any validator so that "" skips the check and every other value goes to baseValidator.
     * This is the same pattern NULLABLE_BOOLEAN applies to BOOLEAN. The input must be non-null,
     * since equals is called on it.
     */
    public static final ArgValidator makeNullableValidator(
            final ArgValidator baseValidator) {
        return new ArgValidator() {
            public void validate(String optionName, String s) {
                if (!s.equals("")) {
                    baseValidator.validate(optionName, s);
                }
            }
        };
    }

    public static final ArgValidator MUX_CHEMISTRY = new ArgValidator() {
        public void validate(String optionName, String s) {
            // Prefix/suffix pairs for "amplicon" and "adaptor". As in the other list validators,
            // every matcher is evaluated.
            CliUtils utils = new CliUtilsImpl();
            Collection<Predicate<String>> c = new LinkedList<Predicate<String>>();
            c.add(utils.getPrefixSuffixMatcher("amp", "licon"));
            c.add(utils.getPrefixSuffixMatcher("adap", "tor"));
            
            boolean oneMatched = false;
            for (Predicate<String> p : c) {
                if (p.evaluate(s)) {
                    oneMatched = true;
                }
            }

            if (!oneMatched) {
                invalidate(optionName,
                        "a multiplexer chemistry ('amplicon' or 'adaptor')",
                        s);
            }
        }
    };

    /**
     * Convenience method for throwing an exception.
     */
    private static void invalidate(String optionName, String shouldBeClause,
            String s) {
        // Always throws, so callers never continue after it. The message reads "The value of the
        // 'opt' option must be <clause>: <value>", and a null value shows as "null".
        throw new CommandException("The value of the '" + optionName
                + "' option " + "must be " + shouldBeClause + ": " + s);
    }
}
