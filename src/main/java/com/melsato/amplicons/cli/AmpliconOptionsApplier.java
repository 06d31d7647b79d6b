/*
 * Reads command-line options for an amplicon and writes them onto the record. It sets the
 * annotation, the reference sequence, both primers and the target start and end. After every
 * setter has run, it may replace or check the coordinates using the primer matches the amplicon
 * reports. Those matches arrive as (start, end) pairs. A missing, empty or ambiguous match set
 * raises a CommandException, and which of these count as errors depends on the options given.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.Pair;
import com.melsato.amplicons.cli.engine.AbstractRecordOptionsApplier;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ToHasReferenceSequenceAmplicon;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconIndex;
import com.melsato.amplicons.project.ProjectIndices;

import java.util.List;
import java.util.Map;

public class AmpliconOptionsApplier extends AbstractRecordOptionsApplier<Amplicon> {
  private static final String OPT_ANNOTATION = "-annotation";
  private static final String OPT_PRIMER_1 = "-primer1";
  private static final String OPT_PRIMER_2 = "-primer2";
  private static final String OPT_START = "-start";
  private static final String OPT_END = "-end";
  public static final String OPT_CHECK_PRIMER_OPTION = "-checkPrimerMatch";

  /**
   * True only when the option is present with the literal value "*", which asks for the coordinate
   * to be derived from the primer matches.
   */
  private static boolean isAutoTargetSet(Map<String,String> options,
                                         String optionName)
  {
    return options.containsKey(optionName) &&
           options.get(optionName).equals("*");
  }

  private static boolean isAutoTargetSet(Map<String,String> options) {
    return isAutoTargetSet(options, OPT_START) ||
           isAutoTargetSet(options, OPT_END);
  }

  /**
   * Does nothing when the option is absent. Both "" and "*" map to -1, and any other value goes
   * through Integer.parseInt. For example, "-start 120" calls setTarget with 120.
   */
  private static void setTargetIndex(Map<String,String> options,
                                     String optionName,
                                     Closure<Integer> setTarget)
  {
    if (options.containsKey(optionName)) {
      String s = options.get(optionName);
      if (s.equals("") || s.equals("*")) {
        setTarget.execute(-1);
      } else {
        setTarget.execute(Integer.parseInt(s));
      }
    }
  }

  /**
   * Always throws. The message gives the total count and at most three pairs. With four candidates
   * (10,200),(15,210),(30,250),(40,260), it lists the first three and ends with "...".
   */
  private static void errorMultipleTargets(List<Pair<Integer,Integer>> candidates,
                                           CliFeedback feedback)
  {
    int numCandidates = candidates.size();

    StringBuilder message = new StringBuilder();
    message.append("Ambiguity due to multiple primer matches (");
    message.append(numCandidates);
    message.append(") yielding different start,end possibilities: ");
    int maxExamples = 3;
    int numExamples = Math.min(numCandidates, maxExamples);

    for (int i = 0; i < numExamples; i++) {
      Pair<Integer,Integer> candidate = candidates.get(i);
      message.append("(");
      message.append(candidate.getFirst());
      message.append(", ");
      message.append(candidate.getSecond());
      message.append(")");
      if (i != numExamples - 1) {
        message.append(", ");
      }
    }
    if (numCandidates > maxExamples) {
      message.append("...");
    }

    throw new CommandException(message.toString());
  }

  /**
   * The flags choose which results are errors: a null match list needs errorOnInsufficientData,
   * and an empty list needs errorOnNoMatches. A single match always overwrites start and end. Two
   * or more matches always throw.
   */
  private static void autoTarget(Amplicon amplicon,
                                 CliFeedback feedback,
                                 boolean errorOnInsufficientData,
                                 boolean errorOnNoMatches)
  {
    // With both flags off, nothing is computed and the record keeps the coordinates it already
    // has.
    if (!errorOnInsufficientData && !errorOnNoMatches) return;

    List<Pair<Integer,Integer>> candidates = amplicon.findPossiblePrimerMatches();

    if (candidates == null) {
      if (errorOnInsufficientData) {
        throw new CommandException("Insufficient data for determining target coordinates");
      }
    } else {
      int numCandidates = candidates.size();
      switch (numCandidates) {
        case 0:
          if (errorOnNoMatches) {
            throw new CommandException("Primers could not be matched to reference sequence");
          }
          break;
        // Exactly one match replaces the coordinates. So "-start 10 -end 200" with one match
        // (12,198) ends with start 12 and end 198.
        case 1:
          Pair<Integer,Integer> match = candidates.get(0);
          amplicon.setTargetStart(match.getFirst());
          amplicon.setTargetEnd(match.getSecond());
          break;
        default:
          errorMultipleTargets(candidates, feedback);
          break;
      }
    }
  }

  public AmpliconOptionsApplier(CliUtils cliUtils, Context context) {
    super(cliUtils, context);
  }

  public void buildArgSpec(ArgSpecBuilder builder) {
    builder.addOption("-reference", "-ref", "erence", ArgValidators.ANY);
    builder.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);
    builder.addOption(OPT_PRIMER_1, ArgValidators.NUCLEOTIDES);
    builder.addOption(OPT_PRIMER_2, ArgValidators.NUCLEOTIDES);
    builder.addOption(OPT_START, ArgValidators.TARGET_INDEX);
    builder.addOption(OPT_END, ArgValidators.TARGET_INDEX);
    builder.addOption(OPT_CHECK_PRIMER_OPTION, "-checkPri", "merMatch", ArgValidators.BOOLEAN);
  }

  public void applyOptions(Map<String,String> options,
                           final Amplicon record,
                           CliFeedback feedback)
  {
    Closure<String> setAnnotation = new Closure<String>() {
      public void execute(String s) {
        record.setAnnotation(s);
      }
    };
    _cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);

    Closure<String> setPrimer1 = new Closure<String>() {
      public void execute(String s) {
        // A null value is stored as null, and any other value is stored in its canonical form from
        // getCanonicalSequence.
        record.setPrimer1(s == null ? s : _cliUtils.getCanonicalSequence(s));
      }
    };
    ProjectIndices indices = _context.getIndices();
    AmpliconIndex index = indices.getAmpliconIndex();
    _cliUtils.applyReferenceSequence(new ToHasReferenceSequenceAmplicon(),
                                     indices,
                                     options,
                                     index,
                                     record);
    _cliUtils.onNullableOption(options, OPT_PRIMER_1, setPrimer1);

    Closure<String> setPrimer2 = new Closure<String>() {
      public void execute(String s) {
        record.setPrimer2(s == null ? s : _cliUtils.getCanonicalSequence(s));
      }
    };
    _cliUtils.onNullableOption(options, OPT_PRIMER_2, setPrimer2);

    Closure<Integer> setStart = new Closure<Integer>() {
      public void execute(Integer i) {
        record.setTargetStart(i);
      }
    };
    setTargetIndex(options, OPT_START, setStart);

    Closure<Integer> setEnd = new Closure<Integer>() {
      public void execute(Integer i) {
        record.setTargetEnd(i);
      }
    };
    setTargetIndex(options, OPT_END, setEnd);

    // The coordinate step comes after all setters, so findPossiblePrimerMatches sees the primers
    // and reference just applied. A "*" on either coordinate makes null and empty results errors.
    // When both coordinates are given explicitly, only the checkPrimerMatch flag decides whether
    // an empty result is an error. An explicit start and end given with a single match are still
    // overwritten.
    if (isAutoTargetSet(options)) {
      // Coordinates are derived from the primer matches
      autoTarget(record, feedback, true, true);
    } else if (options.containsKey(OPT_START) && options.containsKey(OPT_END)) {
      boolean checkPrimerMatch = _cliUtils.getBooleanOption(options, OPT_CHECK_PRIMER_OPTION, true);
      autoTarget(record, feedback, false, checkPrimerMatch);
    }
  }
}
