/*
 * Holds the shared matchers the command line uses to recognize command words, record kinds and
 * option names. Each constant is built once at class load from a single CliUtilsImpl. It is either
 * a plain matcher on one whole word or a prefix/suffix matcher built from two parts. Names
 * starting with '-' are option names; the rest are command or subcommand words.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Predicate;

public final class ArgPredicates {

  /**
   * Must stay declared above every predicate. Static fields initialize in textual order, so a
   * predicate placed above it would call a method on a null field and fail class initialization.
   */
  private static final CliUtils CLI_UTILS = new CliUtilsImpl();

  /**
   * Record lifecycle verbs, each matched as a plain word.
   */
  public final static Predicate<String> CREATE_P =
    CLI_UTILS.getPlainMatcher("create");
  public final static Predicate<String> UPDATE_P =
    CLI_UTILS.getPlainMatcher("update");
  public final static Predicate<String> OPEN_P =
    CLI_UTILS.getPlainMatcher("open");
  public final static Predicate<String> SAVE_P =
    CLI_UTILS.getPlainMatcher("save");
  public final static Predicate<String> CLOSE_P =
    CLI_UTILS.getPlainMatcher("close");
  public final static Predicate<String> RENAME_P =
    CLI_UTILS.getPlainMatcher("rename");
  public final static Predicate<String> REMOVE_P =
    CLI_UTILS.getPlainMatcher("remove");
  public final static Predicate<String> LOAD_P =
    CLI_UTILS.getPlainMatcher("load");
  /**
   * The association verbs use the prefix/suffix form, with 'assoc' and 'dissoc' as their first
   * parts.
   */
  public final static Predicate<String> ASSOCIATE_P =
    CLI_UTILS.getPrefixSuffixMatcher("assoc", "iate");
  public final static Predicate<String> DISSOCIATE_P =
    CLI_UTILS.getPrefixSuffixMatcher("dissoc", "iate");

  /**
   * Record kinds come in pairs where both are needed: a bare word for command position, and a '-'
   * form for an option that names such a record, as with AMPLICON_P and AMPLICON_OPTION_P.
   */
  public final static Predicate<String> AMPLICON_P =
    CLI_UTILS.getPrefixSuffixMatcher("amp", "licon");
  public final static Predicate<String> AMPLICON_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-amp", "licon");
  public final static Predicate<String> BLUEPRINT_P =
    CLI_UTILS.getPrefixSuffixMatcher("blue", "print");

  public final static Predicate<String> PATH =
    CLI_UTILS.getPlainMatcher("path");
  public final static Predicate<String> PROJECT_P =
    CLI_UTILS.getPrefixSuffixMatcher("proj", "ect");

  public final static Predicate<String> READ_DATA_P =
    CLI_UTILS.getPlainMatcher("readData");
  public final static Predicate<String> READ_GROUP_P =
    CLI_UTILS.getPlainMatcher("readGroup");

  public final static Predicate<String> MID_P = CLI_UTILS.getPlainMatcher("mid");
  public final static Predicate<String> MIDGROUP_P =
    CLI_UTILS.getPlainMatcher("midGroup");

  public final static Predicate<String> MULTIPLEXER_P =
  CLI_UTILS.getPrefixSuffixMatcher("mul", "tiplexer");
  public final static Predicate<String> MULTIPLEXER_OPTION_P =
  CLI_UTILS.getPrefixSuffixMatcher("-mul", "tiplexer");
  public final static Predicate<String> REFERENCE_P =
    CLI_UTILS.getPrefixSuffixMatcher("ref", "erence");
  public final static Predicate<String> REFERENCE_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-ref", "erence");

  /**
   * The prefix parts '-refSt' and '-refEn' differ from the '-ref' of REFERENCE_OPTION_P, which
   * keeps the two range options apart from the reference option.
   */
  public final static Predicate<String> REF_START_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-refSt", "art");
  public final static Predicate<String> REF_END_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-refEn", "d");
  public final static Predicate<String> READTYPE_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-readT", "ype");

  public final static Predicate<String> SAMPLE_P =
    CLI_UTILS.getPrefixSuffixMatcher("sam", "ple");
  public final static Predicate<String> SAMPLE_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-sam", "ple");

  public final static Predicate<String> VARIANT_P =
  CLI_UTILS.getPrefixSuffixMatcher("var", "iant");

  /**
   * Computation words cover lifecycle control (start, stop, status), loading detected variants,
   * reporting and variant hits.
   */
  public final static Predicate<String> COMPUTATION_P =
    CLI_UTILS.getPrefixSuffixMatcher("comp", "utation");
  public final static Predicate<String> START_P =
    CLI_UTILS.getPlainMatcher("start");
  public final static Predicate<String> STOP_P = CLI_UTILS.getPlainMatcher("stop");
  public final static Predicate<String> STATUS_P =
    CLI_UTILS.getPlainMatcher("status");
  public final static Predicate<String> LOAD_DETECTED_VARIANTS_P =
      CLI_UTILS.getPlainMatcher("loadDetectedVariants");
  public final static Predicate<String> REPORT_P =
    CLI_UTILS.getPlainMatcher("report");
  public final static Predicate<String> VARIANT_HITS_P =
      CLI_UTILS.getPlainMatcher("variantHits");
  /**
   * General commands. ALIGNMENT_P, UTILITY_P, PARAMETER_P and EXECUTE_P use prefix/suffix parts,
   * and the others are plain words; VALIDATE_NAME_P matches the word 'validateNames'.
   */
  public final static Predicate<String> ALIGNMENT_P =
    CLI_UTILS.getPrefixSuffixMatcher("align", "ment");
  public final static Predicate<String> LIST_P = CLI_UTILS.getPlainMatcher("list");
  public final static Predicate<String> UTILITY_P =
    CLI_UTILS.getPrefixSuffixMatcher("util", "ity");
  public final static Predicate<String> VALIDATE_NAME_P =
    CLI_UTILS.getPlainMatcher("validateNames");
  public final static Predicate<String> VALIDATE_FOR_COMPUTATION_P =
    CLI_UTILS.getPlainMatcher("validateForComputation");
  public final static Predicate<String> MAKE_SETUP_SCRIPT_P =
    CLI_UTILS.getPlainMatcher("makeSetupScript");
  public final static Predicate<String> PARAMETER_P =
    CLI_UTILS.getPrefixSuffixMatcher("param", "eter");
  public final static Predicate<String> CLONE_P = CLI_UTILS.getPlainMatcher("clone");
  public final static Predicate<String> EXECUTE_P =
    CLI_UTILS.getPrefixSuffixMatcher("exec", "ute");

  /**
   * Words for the set command and the settings it can name.
   */
  public final static Predicate<String> SET_P = CLI_UTILS.getPlainMatcher("set");
  public final static Predicate<String> VERBOSE_P =
    CLI_UTILS.getPlainMatcher("verbose");
  public final static Predicate<String> ON_ERRORS_P =
    CLI_UTILS.getPlainMatcher("onErrors");
  public final static Predicate<String> CWD_P =
    CLI_UTILS.getPlainMatcher("currDir");
  /**
   * Its word comes from the environment variable name of the enum constant, so renaming that
   * variable also changes the command-line word.
   */
  public final static Predicate<String> OUTPUT_FILE_OVERWRITE_POLICY =
    CLI_UTILS.getPlainMatcher(CliConstants.ENUM_OUTPUT_FILE_OVERWRITE_POLICY.
      getEnvironmentVarName());
  public final static Predicate<String> ENVIRONMENT_P =
    CLI_UTILS.getPrefixSuffixMatcher("env", "ironment");

  public final static Predicate<String> EXIT_P =
    CLI_UTILS.getPlainMatcher("exit");


  /**
   * Report and output formatting options, mostly in prefix/suffix form.
   */
  public final static Predicate<String> WRAPPINGWIDTH_OPTION_P =
  CLI_UTILS.getPrefixSuffixMatcher("-wrap", "pingWidth");
  public final static Predicate<String> REPORTMARGIN_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-mar", "gin");
  public final static Predicate<String> OUTPUT_FORMAT_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-outputFor", "mat");
  public final static Predicate<String> OUTPUT_DIR_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-outputDir", "ectory");
  public final static Predicate<String> OUTPUT_PREFIX_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-outputPre", "fix");
  public final static Predicate<String> OUTPUT_SUFFIX_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-outputSuf", "fix");
  public final static Predicate<String> MAKE_DIRECTORY_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-makeDir", "ectory");
  /**
   * This and ANNOTATION_OPTION_P share the prefix part '-annot' and differ only in their suffix
   * parts.
   */
  public final static Predicate<String> ANNOTATION_FILE_SUFFIX_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-annot", "ationFileSuffix");
  public final static Predicate<String> BLUEPRINT_OPTION_P =
    CLI_UTILS.getPrefixSuffixMatcher("-blue", "print");
  public final static Predicate<String> WITHPARAMETERS_OPTION_P =
      CLI_UTILS.getPrefixSuffixMatcher("-withParam", "eters");
  /**
   * Unlike its neighbours, this is a plain matcher on the full '-tableOutputFormat'.
   */
  public final static Predicate<String> TABLE_OUTPUT_FORMAT_OPTION_P =
      CLI_UTILS.getPlainMatcher("-tableOutputFormat");
  public final static Predicate<String> ANNOTATION_OPTION_P =
      CLI_UTILS.getPrefixSuffixMatcher("-annot", "ation");
}
