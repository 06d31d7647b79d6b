/*
 * Prepares and runs an external primer-trimming program on one ReadData's reads, then parses its
 * stdout into trimmed and untrimmed result files. setupReadDataTrim writes the program's input
 * files (a README, MID sets, adaptors and amplicons) into a per-ReadData working directory.
 * performActualTrim builds the command line, decides on adaptor voting, and reuses cached results
 * when the checksum cache matches or the project allows skipping; otherwise it calls
 * performTrimRound, rerunning once without the vote argument after a vote error. performTrimRound
 * parses stdout on the calling thread while a second thread drains stderr and sets the shared
 * volatile flags that stop parsing. performActualTrimWithCleanup wraps the run and afterwards
 * removes work and result directories as the project settings allow, while the two static checks
 * report or reject incomplete project definitions before a run.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.ExternalCommand;
import com.melsato.Pair;
import com.melsato.PairImpl;
import com.melsato.amplicons.ComputationInterruptedException;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.TrimReadDataComputationTaskDescription;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.readData.readsFile.sff.SFFFileReader;
import com.melsato.analysis.gui.util.FileUtil;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadDataToReadDataTrim
{
   private static final Log log = LogFactory.getLog(ReadDataToReadDataTrim.class);
   /**
    * Resource bundle for this class; performActualTrim reads the trimmer command name from its
    * PRIMERTRIM_CMD entry.
    */
   private static final Resources RESOURCES =
         ResourceFactory.get(ReadDataToReadDataTrim.class);

   /**
    * Trimmer input file names, written by setupReadDataTrim into the working directory and passed
    * by bare name on the command line, alongside the working directory handed to ExternalCommand.
    */
   static final String AMPLICONS_DEF_FILENAME = "amplicons.txt";
   static final String ADAPTORS_DEF_FILENAME = "adaptors.txt";
   static final String MID_DEF_FILENAME = "mids.txt";

   /**
    * Statistics file written into the result directory, prefixed by the ReadData record id and an
    * underscore like the other result files.
    */
   static final String TRIM_STATS_FILE = "trimmming.stats.txt";

   /**
    * Per-read outputs of a trim round: trimmed blocks go to the first, and accessions of reads
    * with zero amplicon lines go to the second.
    */
   static final String TRIM_OUTPUT_FILENAME = "trimming.txt";
   static final String UNTRIMMED_OUTPUT_FILENAME = "untrimmed.txt";

   /**
    * Result file names exposed through the getters below; of these three, only the amplicons-found
    * file is written in this class.
    */
   static final String TRIM_AMPLICONS_FOUND_FILENAME = "amplicons_found.txt";
   static final String DEMULTIPLEX_OUTPUT_FILENAME = "demultiplex_good.txt";
   static final String DEMULTIPLEX_FAIL_OUTPUT_FILENAME = "demultiplex_bad.txt";

   /**
    * Human-readable description of the setup, written into the working directory with the record
    * id prefix.
    */
   static final String README_FILE = "README.txt";


   /**
    * Written as the third column of every adaptors.txt line;
    * isSequenceBlueprintValidForComputation also requires adaptor sequences longer than this, so
    * at least five characters.
    */
   static final int DEFAULT_ADAPTOR_KEY_LENGTH = 4;

   /**
    * Default reverse-complement adaptor sequences and names, used by setupReadDataTrim when the
    * ReadData has no SequenceBlueprint.
    */
   static final String DEFAULT_ADAPTOR_A_SEQUENCE_RC = "CTGATGGCGCGAGGGAGGC";
   static final String DEFAULT_ADAPTOR_A_NAME = "A";
   /**
    * Names for the MID-bearing adaptor variants; they replace the plain names only when the
    * blueprint supplies valid MID adaptor sequences.
    */
   static final String DEFAULT_ADAPTOR_AMID_NAME = "A_MID";

   static final String DEFAULT_ADAPTOR_B_SEQUENCE_RC = "CTGAGCGGGCTGGCAAGGC";
   static final String DEFAULT_ADAPTOR_B_NAME = "B";
   static final String DEFAULT_ADAPTOR_BMID_NAME = "B_MID";

   /**
    * One-based regex group numbers for the trimmer's stdout columns; groups 1 to 15 exist in both
    * patterns, and groups 16 to 24 exist only in the MID pattern.
    */
   static final int TRIMOUT_READACCNO_COL = 1;
   static final int TRIMOUT_AMPLICON_COL = 2;
   static final int TRIMOUT_REFERENCE_COL = 3;
   static final int TRIMOUT_AMPCOUNT_COL = 4;
   static final int TRIMOUT_OFFSET_COL = 5;
   static final int TRIMOUT_TARGETSTART_COL = 6;
   static final int TRIMOUT_TARGETEND_COL = 7;
   static final int TRIMOUT_ACTUALTARGETLEN_COL = 8;
   static final int TRIMOUT_EXPECTEDTARGETLEN_COL = 9;
   static final int TRIMOUT_TARGETLENDELTA_COL = 10;
   static final int TRIMOUT_LEFTPRIMERID_COL = 11;
   static final int TRIMOUT_READLEN_COL = 12;
   static final int TRIMOUT_ADAPTOR_COL = 13;
   static final int TRIMOUT_ADAPTORSCOREDELTA_COL = 14;
   static final int TRIMOUT_ADAPTORLEN_COL = 15;
   static final int TRIMOUT_FORWARDMIDBEST_COL = 16;
   static final int TRIMOUT_FORWARDMIDNEXT_COL = 17;
   static final int TRIMOUT_FORWARDMIDSTART_COL = 18;
   static final int TRIMOUT_FORWARDMIDEND_COL = 19;
   static final int TRIMOUT_REVERSEMIDBEST_COL = 20;
   static final int TRIMOUT_REVERSEMIDNEXT_COL = 21;
   static final int TRIMOUT_REVERSEMIDSTART_COL = 22;
   static final int TRIMOUT_REVERSEMIDEND_COL = 23;
   static final int TRIMOUT_NCOUNTS_COL = 24;


   /**
    * Leading twelve whitespace-separated columns of every trimmer output line; the signed fields
    * accept any run of digits and minus signs, while the amplicon count, left primer id and read
    * length accept digits only.
    */
   static final String trimmerFoundationOutputPatternString =
         "(\\S+)\\s+" + // 1 Read Accno
         "(\\S+)\\s+" + // 2 Amplicon Id
         "(\\S+)\\s+" + // 3 Reference Id
         "(\\d+)\\s+" + // 4 Amplicon count

         "([-0-9]+)\\s+" + // 5 offset
         "([-0-9]+)\\s+" + // 6 targetStart
         "([-0-9]+)\\s+" + // 7 targetEnd
         "([-0-9]+)\\s+" + // 8 actual target length
         "([-0-9]+)\\s+" + // 9 expected target length
         "([-0-9]+)\\s+" + // 10 target length delta
         "([0-9]+)\\s+" + // 11 left primer id
         "([0-9]+)"; // 12 read length


   /**
    * Three adaptor columns, which become groups 13 to 15 when appended to the foundation pattern;
    * the leading whitespace separates them from the read length column.
    */
   static final String trimmerAdaptorPatternString =
         "\\s+(\\S+)\\s+" + // 1 Adaptor name
         "([-0-9]+)\\s+" + // 2 Adaptor score delta
         "(\\d+)"; // 3 Adaptor Length

   /**
    * Four columns describing one MID match; it is appended twice, forward then reverse, giving
    * groups 16 to 19 and 20 to 23.
    */
   static final String trimmerSingleMIDPatternString =
         "\\s+(\\S+)\\s+" + // 1 best MID name
         "(\\S+)\\s+" + // 2 next MID name
         "(\\d+)\\s+" + // 3 MID start
         "(\\d+)"; // 4 MID End

   /**
    * Final column, group 24, kept as a raw non-space token rather than parsed as a number.
    */
   static final String trimmerNCountsPatternString =
         "\\s+(\\S+)"; // 1 nCounts


   /**
    * Fifteen-group pattern used when no MID file exists for the run.
    */
   static final  String trimmerBasicOutputPatternString = trimmerFoundationOutputPatternString + 
         trimmerAdaptorPatternString;

   /**
    * Twenty-four-group pattern used when a MID file was written; a line lacking any MID or nCounts
    * column fails lookingAt and ends parsing as malformed.
    */
   static final  String trimmerWithMidOutputPatternString = trimmerFoundationOutputPatternString + 
         trimmerAdaptorPatternString +
         trimmerSingleMIDPatternString +
         trimmerSingleMIDPatternString +
         trimmerNCountsPatternString;

   /**
    * Compiled once and shared across rounds; each round creates its own Matcher, because a Matcher
    * holds per-match state.
    */
   static final  Pattern trimmerBasicOutputPattern = Pattern.compile(trimmerBasicOutputPatternString);
   static final  Pattern trimmerWithMidOutputPattern = Pattern.compile(trimmerWithMidOutputPatternString);


   /**
    * Hands out names of the form basis-N, counting from 1 separately for each basis, so successive
    * stderr reader threads are named TrimErr-1, TrimErr-2 and so on.
    */
   private static class UniqueNameGenerator
   {
      private Map<String, Long> nameMap;
      public UniqueNameGenerator()
      {
         nameMap = new Hashtable<String, Long>();
      }

      public String getUniqueName(String basis)
      {
         // A missing entry starts the count at 1; otherwise the stored count is incremented,
         // stored back, and then used to build the name.
         Long currentLongVal = nameMap.get(basis);
         long nextVal = currentLongVal == null ? 1 : currentLongVal.longValue() + 1;
         nameMap.put(basis, nextVal);
         return basis + "-" + nextVal;
      }
   }
   /**
    * Static, so the thread-name counters keep growing across every instance in the process.
    */
   private static  UniqueNameGenerator uniqueNameGenerator = new UniqueNameGenerator();

   /**
    * resultDirectory holds the files kept after the run; workingDirectory holds the trimmer's
    * input files and is derived lazily from rootComputeDirectory.
    */
   private File resultDirectory;
   private File workingDirectory;
   private File rootComputeDirectory;
   private ReadData readData;
   /**
    * Written by the stderr reader thread of performTrimRound and read by the parsing loop and by
    * performActualTrim, hence volatile; performTrimRound resets all three at the start of each
    * round.
    */
   private volatile boolean signalledError = false;
   private volatile boolean sawKillFile = false;
   private volatile boolean sawVoteError = false;

   /**
    * Uses the project's current compute directory as the root under which the working directory is
    * derived.
    */
   public ReadDataToReadDataTrim(ReadData readData)
   {
      this(readData, readData.getAmpliconProject().getCurrentComputeDirectory());
   } // end ReadDataToReadDataTrim(ReadData)

   public ReadDataToReadDataTrim(ReadData readData, File rootComputeDir)
   {
      this.readData = readData;
      this.setRootComputeDirectory(rootComputeDir);
      // The result directory comes from the project for this ReadData, so it does not depend on
      // rootComputeDir.
      this.setResultDirectory(readData.getAmpliconProject().getReadDataTrimDirectory(readData));
   } // end ReadDataToReadDataTrim(ReadData, File)

   public final AmpliconProject getAmpliconProject()
   {
      return readData.getAmpliconProject();
   } // end getAmpliconProject()

   /**
    * Each result file name is the ReadData record id, an underscore and a fixed suffix; for
    * example, record id R7 gives R7_trimming.txt.
    */
   public final File getTrimOutputFile()
   {
      return new File(getResultDirectory(), getReadData().getRecordId() + "_" + TRIM_OUTPUT_FILENAME);
   } // end getTrimOutputFile()


   public final File getDemultiplexOutputFile()
   {
      return new File(getResultDirectory(), getReadData().getRecordId() + "_" + DEMULTIPLEX_OUTPUT_FILENAME);
   } // end getDemultiplexOutputFile()


   public final File getDemultiplexFailOutputFile()
   {
      return new File(getResultDirectory(), getReadData().getRecordId() + "_" + DEMULTIPLEX_FAIL_OUTPUT_FILENAME);
   } // end getDemultiplexFailOutputFile()


   public final File getUntrimmedOutputFile()
   {
      return new File(getResultDirectory(), getReadData().getRecordId() + "_" + UNTRIMMED_OUTPUT_FILENAME);
   } // end getUntrimmedOutputFile()


   public final File getTrimAmpliconsFoundFile()
   {
      return new File(getResultDirectory(), getReadData().getRecordId() + "_" + TRIM_AMPLICONS_FOUND_FILENAME);
   } // end getTrimAmpliconsFoundFile()


   /**
    * Builds a user-facing warning about invalid Amplicons, Multiplexers and Variants tied to
    * readData, or returns null when there is nothing to say. Amplicons come from the non-mux
    * samples and all muxes, and Variants come from each distinct reference of those Amplicons.
    * Every branch that appends text also requires isActive, so an inactive ReadData always yields
    * null.
    */
   public static String getComputationWarning(ReadData readData)
   {
      // errorMuxAmps collects every Amplicon of an invalid Mux, including ones that are valid on
      // their own; allAmps is the union over samples and muxes.
      Set<Amplicon> errorAmps = new HashSet<Amplicon>();
      Set<Amplicon> errorMuxAmps = new HashSet<Amplicon>();
      Set<Amplicon> allAmps = new HashSet<Amplicon>();

      Set<Mux> errorMuxes = new HashSet<Mux>();

      Set<ReferenceSequence> allRefs = new HashSet<ReferenceSequence>();

      Set<Variant> errorVars = new HashSet<Variant>();
      Set<Variant> allVars = new HashSet<Variant>();

      // Non-mux samples contribute Amplicons but cannot produce Mux errors.
      for (Sample readSample : readData.getNonMuxSamples())
      {
         allAmps.addAll(readData.getAmpliconsForNonMuxSample(readSample));
      }

      for (Mux readMux : readData.getMuxes())
      {
         Set<Amplicon> muxAmps = readData.getAmpliconsForMux(readMux);
         if (!readMux.isValidForComputation())
         {
            errorMuxes.add(readMux);
            errorMuxAmps.addAll(muxAmps);
         }

         allAmps.addAll(muxAmps);
      } // end for each readMux

      // References are gathered from all Amplicons, including invalid ones, as long as a reference
      // is set.
      for (Amplicon amp : allAmps)
      {
         if (!amp.isValidForComputation())
         {
            errorAmps.add(amp);
         }

         ReferenceSequence refSeq = amp.getReferenceSeq();
         if (refSeq != null)
         {
            allRefs.add(amp.getReferenceSeq());
         }
      } // end for each amp

      // Leaves only the otherwise valid Amplicons lost through a bad Mux, so no Amplicon sits in
      // both error groups and numGood below subtracts each one only once.
      errorMuxAmps.removeAll(errorAmps);

      for (ReferenceSequence refSeq : allRefs)
      {
         for (Variant var : refSeq.getVariants())
         {
            // A Variant reachable through several references is checked and counted only once.
            if (allVars.contains(var))
            {
               continue;
            }

            allVars.add(var);

            if (!var.isValidForComputation())
            {
               errorVars.add(var);
            }
         }

      } // end for each refSeq

      String readDataName = readData.getName();
      readDataName = readDataName == null ? "<No Name>" : readDataName;

      StringBuilder sb = new StringBuilder();

      if ((errorAmps.size() > 0 || errorMuxAmps.size() > 0 || errorMuxes.size() > 0) && readData.isActive())
      {
         int numAmpBad = errorAmps.size();

         if (numAmpBad > 0)
         {
            sb.append("Read Data " + readDataName + " is associated with " + numAmpBad +
                  " incompletely defined or inconsistent " +
                  (numAmpBad == 1 ? "Amplicon" : "Amplicons") + ": ");

            // Sorted with the project record comparator so the names are listed in a repeatable
            // order; a null name is shown as <No Name>.
            Amplicon[] errors = errorAmps.toArray(new Amplicon[0]);
            Arrays.sort(errors, new PrimaryProjectDataRecordComparator());

            for (int i = 0; i < errors.length; i++)
            {
               String errorName = errors[i].getName();
               errorName = errorName == null ? "<No Name>" : errorName;

               sb.append("'");
               sb.append(errorName);
               sb.append("'");

               // Puts a comma between names but none after the last; numAmpBad equals
               // errors.length, so both bounds agree.
               if (i < numAmpBad - 1)
               {
                  sb.append(", ");
               }
            }
            sb.append(".");

            sb.append("  The " + (numAmpBad == 1 ? "Amplicon" : "Amplicons") +
                  " will be ignored during trimming and all subsequent processing.");
         } // end if numAmpBad > 0

         int numMuxBad = errorMuxes.size();
         int numErrorMuxAmps = errorMuxAmps.size();
         if (numMuxBad > 0)
         {
            if (sb.length() > 0)
            {
               sb.append(" ");
            }

            // The ' also' test is evaluated after the space above was appended, so it appears
            // exactly when the Amplicon sentence came first.
            sb.append("Read Data " + readDataName + " is" +
                  (sb.length() > 0 ? " also" : "") +
                  " associated with " + numMuxBad +
                  " incompletely defined or inconsistent " +
                  (numMuxBad == 1 ? "Multiplexer" : "Multiplexers") + ": ");

            Mux[] errors = errorMuxes.toArray(new Mux[0]);
            Arrays.sort(errors, new PrimaryProjectDataRecordComparator());

            for (int i = 0; i < errors.length; i++)
            {
               String errorName = errors[i].getName();
               errorName = errorName == null ? "<No Name>" : errorName;

               sb.append("'");
               sb.append(errorName);
               sb.append("'");

               if (i < numMuxBad - 1)
               {
                  sb.append(", ");
               }
            }
            sb.append(".");

            // numErrorMuxAmps already excludes Amplicons that are invalid on their own, so zero
            // here means the bad Muxes had no otherwise valid Amplicons to lose.
            if (numErrorMuxAmps == 0)
            {
               sb.append("  The " + (numMuxBad == 1 ? "Multiplexer" : "Multiplexers") +
                     (numMuxBad == 1 ? " has" : " have") + " no associated or valid Amplicons and" + 
                     " will be ignored during trimming and all subsequent processing.");
            } // end if no amplicons left
            else
            {
               sb.append("  The " + (numMuxBad == 1 ? "Multiplexer" : "Multiplexers") +
                     " and " + numErrorMuxAmps + " associated and otherwise valid Amplicon" +
                     (numErrorMuxAmps == 1 ? "" : "s") +
                     " will be ignored during trimming and all subsequent processing.");

            } // end else some amplicons left
         } // end if there was a bad Mux

         // Worked example: 10 Amplicons in all, 2 invalid, and one bad Mux holding 4, of which 1
         // is among the invalid. errorMuxAmps drops to 3, so numGood is 10 - 2 - 3 = 5.
         int numGood = allAmps.size() - numAmpBad - numErrorMuxAmps;
         if (numGood > 0)
         {
            sb.append("  " + numGood + " other " +
                  (numGood == 1 ? "Amplicon is" : "Amplicons are") +
                  " well defined and will be used.");
         }
      } // end if errors and active
      else
      {
         // Reached when there are no Amplicon or Mux errors, or when the ReadData is inactive.
         if (allAmps.size() == 0 && readData.isActive())
         {
            if (sb.length() > 0)
            {
               sb.append(" ");
            }
            sb.append("Read Data " + readDataName + " is Active but has no associated Amplicons.");
         } // end Active but no amplicons

      }

      if (errorVars.size() > 0 && readData.isActive())
      {
         int numBad = errorVars.size();
         if (sb.length() > 0)
         {
            sb.append(" ");
         }
         // As above, ' also' appears only when an earlier sentence was already written.
         sb.append("Read Data " + readDataName + " is" +
               (sb.length() > 0 ? " also" : "") +
               " potentially associated with " + numBad +
               " incompletely defined or inconsistent " +
               (numBad == 1 ? "Variant" : "Variants") + ": ");

         Variant[] errors = errorVars.toArray(new Variant[0]);
         Arrays.sort(errors, new PrimaryProjectDataRecordComparator());

         for (int i = 0; i < errors.length; i++)
         {
            String errorName = errors[i].getName();
            errorName = errorName == null ? "<No Name>" : errorName;

            sb.append("'");
            sb.append(errorName);
            sb.append("'");

            if (i < numBad - 1)
            {
               sb.append(", ");
            }
         }
         sb.append(".");


         sb.append("  The " + (numBad == 1 ? "Variant" : "Variants") + 
               " will be ignored during the Variant search phase.");

         // allVars counts each distinct Variant once, so numGood is the number of remaining valid
         // Variants.
         int numGood = allVars.size() - numBad;
         if (numGood > 0)
         {
            sb.append("  " + numGood + " other " +
                  (numGood == 1 ? "Variant is" : "Variants are") +
                  " well defined and will be used.");
         }
      }

      // An empty builder means no warning, which is reported as null rather than as an empty
      // string.
      if (sb.length() > 0)
      {
         return sb.toString();
      }

      return null;
   } // end getComputationWarning(ReadData)


   /**
    * Checks that a blueprint has what setupReadDataTrim needs, so its setup IOException is not
    * hit. A null blueprint is valid because setup then falls back to the defaults.
    */
   public static boolean isSequenceBlueprintValidForComputation(SequenceBlueprint seqBp)
   {
     if (seqBp == null)
      {
         return true; // Defaults are used without a blueprint.
      }


      SequenceBlueprint.ReadAdaptorOrder order = seqBp.getReadAdaptorOrder();
      SequenceBlueprint.MIDLinkage midLinkage = seqBp.getMIDLinkage();
      SequenceBlueprint.AdaptorPrimerLinkage apl = seqBp.getAdaptorPrimerLinkage();

      // All three enum settings are required, because setupReadDataTrim switches on them.
      if (order == null || midLinkage == null || apl == null)
      {
         return false;
      }

      // MIDs linked to the adaptor are handled only with AB order, matching the errors
      // setupReadDataTrim raises for BA, QQ and WW.
      if (midLinkage == SequenceBlueprint.MIDLinkage.Adaptor && order != SequenceBlueprint.ReadAdaptorOrder.AB)
      {
         return false;
      }

      // Both universal tails must be set, or both must be absent: the XOR is true only when
      // exactly one is null, and that case is rejected.
      boolean validTails = ((seqBp.getUniversalTail1() == null) ^ (seqBp.getUniversalTail2() == null)) == false;

      if (!validTails)
      {
         return false;
      }

      int minKeyLength = DEFAULT_ADAPTOR_KEY_LENGTH;



      // The comparison is strict, so a sequence of exactly 4 characters, equal to the key length,
      // is rejected.
      boolean validB = (seqBp.getAdaptorB3p() != null) && (seqBp.getAdaptorB3p().length() > minKeyLength);
      boolean validA = (seqBp.getAdaptorA3p() != null) && (seqBp.getAdaptorA3p().length() > minKeyLength);



      // AB needs only the B adaptor and BA only the A adaptor, because setup copies the one given
      // into the other; QQ and WW need both.
      switch (order)
      {
        case AB:
            return validB;

        case BA:
            return validA;

        case QQ:
        case WW:
            return validA && validB;

        default:
            log.error("Unrecognized ReadAdaptorOrder " + order.toString());
            return false;
      }// end switch on order
   } // end isSequenceBlueprintValidForComputation(SequenceBlueprint)

   
   /**
    * Writes the trimmer's input files into the working directory: a README, mids.txt with one line
    * per MID of each usable Mux, adaptors.txt, and amplicons.txt with one line per usable
    * Amplicon. Returns true only when at least one Amplicon is usable and no input writer reported
    * an error. Throws IOException on an invalid blueprint setup or when any trimmer input file
    * reports a write error.
    */
   public final boolean setupReadDataTrim() throws IOException
   {
      File workDir = getWorkingDirectory();

      // A directory that cannot be made shows up as a FileNotFoundException, which is an
      // IOException, from the first PrintWriter below.
      if (!workDir.exists())
      {
         workDir.mkdirs();
      }

      // Orders records by the natural order of their record ids; it is used for Muxes, MIDs and
      // Amplicons so that every file is written in a repeatable order.
      Comparator<ProjectDataRecord> pdrComparator = new Comparator<ProjectDataRecord>() {
         public int compare(ProjectDataRecord r1, ProjectDataRecord r2)
         {
            return r1.getRecordId().compareTo(r2.getRecordId());
         }
      };

      Mux[] sortedMuxes = getReadData().getMuxes().toArray(new Mux[0]);
      Arrays.sort(sortedMuxes, pdrComparator);

      // UID set numbers are assigned across all Muxes starting at 1, with 0 meaning no set.
      // ampliconToUIDSetNumbers maps each Amplicon to its Mux's (set1, set2) pair, and the second
      // map holds each set's forward and reverse report levels.
      int numUIDSets = 0;
      Map<Amplicon,Pair<Integer, Integer>> ampliconToUIDSetNumbers = new HashMap<Amplicon, Pair<Integer, Integer>>();
      Map<Integer, Pair<Integer, Integer>> uidSetToForwardReverseReportLevels = new HashMap<Integer, Pair<Integer, Integer>>();

      ReadData readData = getReadData();

      File readMeFile = new File(workDir, readData.getRecordId() + "_" + README_FILE);
      PrintWriter readmePW = new PrintWriter(readMeFile);
      readmePW.println("ReadData id=" + readData.getRecordId() + " name=" + readData.getName() + 
         " annot=" + readData.getAnnotation());

      File midTrimInput = new File(workDir, MID_DEF_FILENAME);
      PrintWriter midPW = new PrintWriter(midTrimInput);
      // Records whether any MID line was written; this decides whether mids.txt is kept and
      // whether amplicon lines carry MID columns.
      boolean hadMidOutput = false;

      // usefulAmplicons collects valid Amplicons from every Mux and later from non-mux samples; an
      // Amplicon already accepted through one Mux is not rechecked for the next.
      Set<Amplicon> usefulAmplicons = new HashSet<Amplicon>();
      Set<Amplicon> seenAmplicons = new HashSet<Amplicon>();

      for (Mux mux : sortedMuxes)
      {
         // Invalid Muxes are only noted in the README and the log; their Amplicons are skipped
         // here but can still become useful through another Mux or a non-mux sample.
         if (!mux.isValidForComputation())
         {
            readmePW.println("Mux id=" + mux.getRecordId() + " name=" + mux.getName() + " annot=" + mux.getAnnotation() +
               " Not valid for computation");
            log.info("Mux id=" + mux.getRecordId() + " name=" + mux.getName() + " annot=" + mux.getAnnotation() +
               " Not valid for computation");
            continue;
         }

         Set<Amplicon> usefulMuxAmplicons = new HashSet<Amplicon>();
         
         for (Amplicon amp : mux.getAmplicons(getReadData()))
         {
            if (usefulAmplicons.contains(amp))
            {
               // Already found and marked useful. Add to set tied to this mux.
               usefulMuxAmplicons.add(amp);
            } else if (amp.isValidForComputation())
            {
               // Newly found and useful. Add to both sets.
               usefulMuxAmplicons.add(amp);
               usefulAmplicons.add(amp);
            }
            else
            {
               readmePW.println("Amplicon id=" + amp.getRecordId() + " name=" + amp.getName() + " annot=" + amp.getAnnotation() +
                  " Not valid for computation");
               log.info("Amplicon id=" + amp.getRecordId() + " name=" + amp.getName() + " annot=" + amp.getAnnotation() +
                  " Not valid for computation");
            }

            seenAmplicons.add(amp);
         }

         // A Mux whose Amplicons are all invalid or absent writes no MID lines and consumes no set
         // numbers.
         if (usefulMuxAmplicons.size() == 0)
         {
            readmePW.println("Mux id=" + mux.getRecordId() + " name=" + mux.getName() + " annot=" + mux.getAnnotation() +
                 " Has no associated/valid amplicons ");
             log.info("Mux id=" + mux.getRecordId() + " name=" + mux.getName() + " annot=" + mux.getAnnotation() +
               " Has no associated/valid amplicons");
            continue;
         }

         String annot = mux.getAnnotation();
         annot = annot == null ? "" : annot;
         readmePW.println("Mux id=" + mux.getRecordId() + " name=" + mux.getName() + " annot=" + annot);

         int uidSet1 = 0;
         int uidSet2 = 0;

         int minEditSet1 = -1;
         int minEditSet2 = -1;
         int maxEditSet1 = -1;
         int maxEditSet2 = -1;

         // Set 1 is built for any encoding other than PRIMER2 and set 2 for any encoding other
         // than PRIMER1, so other encodings can get both sets.
         if (mux.getMuxDesignEncoding() != MuxDesign.MuxDesignEncoding.PRIMER2)
         {
            // Copying into a HashSet drops duplicate MIDs before they are numbered and written.
            Set<MIDSequence> mids = new HashSet<MIDSequence>(mux.getMID1Sequences());
            MIDSequence[] sortedUID1 = mids.toArray(new MIDSequence[0]);
            if (sortedUID1.length > 0)
            {
               numUIDSets += 1;
               uidSet1 = numUIDSets;

               // The pair's first and second values are kept as minEditSet1 and maxEditSet1; only
               // the second is used below, to scale the report levels.
               Pair<Integer, Integer> set1EditMinMax = MIDSequence.minOfMinEditDistances(sortedUID1);
               minEditSet1 = set1EditMinMax.getFirst();
               maxEditSet1 = set1EditMinMax.getSecond();

               Arrays.sort(sortedUID1, pdrComparator);

               for (MIDSequence uid : sortedUID1)
               {
                  // Each mids.txt line holds, tab separated: the set number, the MID record id,
                  // the MID sequence, and 1 if the Mux uses this MID for a sample, otherwise 0.
                  midPW.print(uidSet1);
                  midPW.print('\t');
                  midPW.print(uid.getRecordId());
                  midPW.print('\t');
                  midPW.print(uid.getSequence());
                  midPW.print('\t');
                  midPW.println(mux.isMID1SequenceUsedForSample(uid) ? 1 : 0);

                  hadMidOutput = true;
               }

               int maxForwardError = mux.getReadMaxForwardError(readData);
               int maxReverseError = mux.getReadMaxReverseError(readData);

               // Scale report levels by the MID edit distance
               int forwardCorrect = maxEditSet1 - maxForwardError - 1;
               // The allowed error is reported as the level only when maxEditSet1 exceeds it by at
               // least 2. Example: with maxEditSet1 = 4 and a maximum forward error of 2,
               // forwardCorrect is 1 and the level is 2; with an error of 3, forwardCorrect is 0
               // and the level is 0.
               int forwardReportLevel =  forwardCorrect <= 0 ? 0 : maxForwardError;

               int reverseCorrect = maxEditSet1 - maxReverseError - 1;
               int reverseReportLevel =  reverseCorrect <= 0 ? 0 : maxReverseError;

               // Stored under the set number so each amplicon line can look up the levels for both
               // of its sets.
               uidSetToForwardReverseReportLevels.put(uidSet1, new PairImpl(forwardReportLevel, reverseReportLevel));
            }
         }

         if (mux.getMuxDesignEncoding() != MuxDesign.MuxDesignEncoding.PRIMER1)
         {
            Set<MIDSequence> mids = new HashSet<MIDSequence>(mux.getMID2Sequences());

            MIDSequence[] sortedUID2 = mids.toArray(new MIDSequence[0]);
            Arrays.sort(sortedUID2, pdrComparator);
            if (sortedUID2.length > 0)
            {
               // Set 2 takes the next free number, so a Mux with both sets gets consecutive
               // numbers, for example 3 and 4 if earlier Muxes used 1 and 2.
               numUIDSets += 1;
               uidSet2 = numUIDSets;

               Pair<Integer, Integer> set2EditMinMax = MIDSequence.minOfMinEditDistances(sortedUID2);
               minEditSet2 = set2EditMinMax.getFirst();
               maxEditSet2 = set2EditMinMax.getSecond();

               Arrays.sort(sortedUID2, pdrComparator);

               for (MIDSequence uid : sortedUID2)
               {
                  midPW.print(uidSet2);
                  midPW.print('\t');
                  midPW.print(uid.getRecordId());
                  midPW.print('\t');
                  midPW.print(uid.getSequence());
                  midPW.print('\t');
                  midPW.println(mux.isMID2SequenceUsedForSample(uid) ? 1 : 0);

                  hadMidOutput = true;
               }
            } // end if uidSet2 not empty

            int maxForwardError = mux.getReadMaxForwardError(readData);
            int maxReverseError = mux.getReadMaxReverseError(readData);

            // Scale report levels by the MID edit distance
            int forwardCorrect = maxEditSet2 - maxForwardError - 1;
            // Same scaling as for set 1, using the second value of set 2's edit-distance pair.
            int forwardReportLevel =  forwardCorrect <= 0 ? 0 : maxForwardError;

            int reverseCorrect = maxEditSet2 - maxReverseError - 1;
            int reverseReportLevel =  reverseCorrect <= 0 ? 0 : maxReverseError;

            uidSetToForwardReverseReportLevels.put(uidSet2, new PairImpl(forwardReportLevel, reverseReportLevel));
         }
         // A zero in either slot means that Mux has no such set. Every useful Amplicon of the Mux
         // shares this pair, and a later Mux overwrites the pair for any Amplicon it shares.
         Pair<Integer, Integer> uidSets = new PairImpl(uidSet1, uidSet2);
         for (Amplicon amp : usefulMuxAmplicons)
         {
            ampliconToUIDSetNumbers.put(amp, uidSets);
         }

         usefulAmplicons.addAll(usefulMuxAmplicons);
      } // end for each mux

      // Closed before the file's existence is tested in performActualTrim, which uses its presence
      // to choose the MID arguments and the output pattern.
      midPW.close();

      // No MID file when there were no MIDs to write.
      if (!hadMidOutput)
      {
         // Deleting the empty file makes hasMidFile false in performActualTrim, which then omits
         // --midFile and parses with the fifteen-group pattern.
         midTrimInput.delete();
      }

      PrintWriter adaptorPW = null;
      File adaptorDefinition = new File(workDir, ADAPTORS_DEF_FILENAME);
      adaptorPW = new PrintWriter(adaptorDefinition);
      SequenceBlueprint seqBp = readData.getSequenceBlueprint();

      // Plain and MID adaptor names start out equal and diverge only when MID adaptor sequences
      // are found, which is what the name comparisons before writing adaptors.txt test.
      int keyLength = DEFAULT_ADAPTOR_KEY_LENGTH;
      String adaptorAName = DEFAULT_ADAPTOR_A_NAME;
      String adaptorBName = DEFAULT_ADAPTOR_B_NAME;

      String adaptorAMidName = adaptorAName;
      String adaptorBMidName = adaptorBName;

      String adaptorASeqRC = null;
      String adaptorBSeqRC = null;

      String adaptorASeqMidRC = null;
      String adaptorBSeqMidRC = null;

      String universalTail1 = "";
      String universalTail2 = "";

      // Set only for BA order; it swaps the two adaptor name columns written for each Amplicon.
      boolean areABAdaptorsReversed = false;

      boolean errorInSetup = false;
      SequenceBlueprint.AdaptorPrimerLinkage adaptorPrimerLinkage;
      SequenceBlueprint.MIDLinkage midLinkage;

      // Without a blueprint, the defaults apply: the default A and B sequences, primer-linked MIDs
      // and AQQB linkage, with empty universal tails.
      if (seqBp == null)
      {
         adaptorASeqRC = DEFAULT_ADAPTOR_A_SEQUENCE_RC;
         adaptorBSeqRC = DEFAULT_ADAPTOR_B_SEQUENCE_RC;

         SequenceBlueprint.ReadAdaptorOrder readAdaptorOrder = SequenceBlueprint.ReadAdaptorOrder.WW;
         adaptorPrimerLinkage = SequenceBlueprint.AdaptorPrimerLinkage.AQQB;
         midLinkage = SequenceBlueprint.MIDLinkage.Primer;

         universalTail1 = "";
         universalTail2 = "";
      } // end if no SequenceBlueprint
      else
      {
         // Tails stay empty strings when absent, so they can be prefixed to primers without null
         // checks.
         SequenceBlueprint.ReadAdaptorOrder readAdaptorOrder = seqBp.getReadAdaptorOrder();
         adaptorPrimerLinkage = seqBp.getAdaptorPrimerLinkage();
         midLinkage = seqBp.getMIDLinkage();

         if (seqBp.getUniversalTail1() != null)
         {
            universalTail1 = seqBp.getUniversalTail1();
         }

         if (seqBp.getUniversalTail2() != null)
         {
            universalTail2 = seqBp.getUniversalTail2();
         }

         // Each case sets the A and B sequences, and the MID variants when given. A missing
         // required sequence or an unsupported MID linkage sets errorInSetup and breaks out, and
         // the error is thrown after the switch.
         switch (readAdaptorOrder)
         {
           // AB requires B, and a missing A falls back to B. MID adaptors are used when B's MID
           // sequence is valid, with A's MID sequence falling back to B's.
           case AB:
              adaptorBSeqRC = seqBp.getAdaptorB3p();

              if (!hasValidSequence(adaptorBSeqRC))
              {
                 log.error("Must supply valid B adaptor sequence with " + readAdaptorOrder);
                 errorInSetup = true;
                 break;
              }

              adaptorASeqRC = seqBp.getAdaptorA3p();

              if (!hasValidSequence(adaptorASeqRC))
              {
                 adaptorASeqRC = adaptorBSeqRC;
              }

              adaptorBSeqMidRC = seqBp.getAdaptorBMID3p();

              if (hasValidSequence(adaptorBSeqMidRC))
              {
                 adaptorASeqMidRC = seqBp.getAdaptorAMID3p();

                 if (!hasValidSequence(adaptorASeqMidRC))
                 {
                    adaptorASeqMidRC = adaptorBSeqMidRC;
                 }

                 adaptorAMidName = DEFAULT_ADAPTOR_AMID_NAME;
                 adaptorBMidName = DEFAULT_ADAPTOR_BMID_NAME;
              }

              break;

            // BA mirrors AB with A as the required adaptor, and it marks the order as reversed so
            // that amplicon lines list B's name before A's.
            case BA:
              if (midLinkage == SequenceBlueprint.MIDLinkage.Adaptor)
              {
                 errorInSetup = true;
                 log.error("MidLinkage with Adaptor not supported unless ReadAdaptorOrder = AB");
                 break;
              } // end if MIDs with BA adaptor order.

              adaptorASeqRC = seqBp.getAdaptorA3p();

              if (!hasValidSequence(adaptorASeqRC))
              {
                 log.error("Must supply valid A adaptor sequence with " + readAdaptorOrder);
                 errorInSetup = true;
                 break;
              }

              adaptorBSeqRC = seqBp.getAdaptorB3p();

              if (!hasValidSequence(adaptorBSeqRC))
              {
                 adaptorBSeqRC = adaptorASeqRC;
              }

              adaptorASeqMidRC = seqBp.getAdaptorAMID3p();

              if (hasValidSequence(adaptorASeqMidRC))
              {
                 adaptorBSeqMidRC = seqBp.getAdaptorBMID3p();

                 if (!hasValidSequence(adaptorBSeqMidRC))
                 {
                    adaptorBSeqMidRC = adaptorASeqMidRC;
                 }

                 adaptorAMidName = DEFAULT_ADAPTOR_AMID_NAME;
                 adaptorBMidName = DEFAULT_ADAPTOR_BMID_NAME;
              }

              areABAdaptorsReversed = true;
              break;

            // QQ and WW require both adaptors; the MID names are used only when both MID sequences
            // are valid and at least one differs, ignoring case, from its plain sequence.
            case QQ:
            case WW:
              if (midLinkage == SequenceBlueprint.MIDLinkage.Adaptor)
              {
                 errorInSetup = true;
                 log.error("MidLinkage with Adaptor not supported unless ReadAdaptorOrder = AB");
                 break;
              } // end if MIDs with {QQ, WW} adaptor order.

              adaptorASeqRC = seqBp.getAdaptorA3p();
              adaptorBSeqRC = seqBp.getAdaptorB3p();

              if (!hasValidSequence(adaptorASeqRC) || !hasValidSequence(adaptorBSeqRC))
              {
                 log.error("Must supply both A and B primers with ReadAdaptorOrder " + readAdaptorOrder);
                 errorInSetup = true;
                 break;
              }

              adaptorASeqMidRC = seqBp.getAdaptorAMID3p();
              adaptorBSeqMidRC = seqBp.getAdaptorBMID3p();

              if (hasValidSequence(adaptorASeqMidRC) && hasValidSequence(adaptorBSeqMidRC) &&
                 (!adaptorBSeqRC.equalsIgnoreCase(adaptorBSeqMidRC) ||
                  !adaptorASeqRC.equalsIgnoreCase(adaptorASeqMidRC)))
              {

                 adaptorAMidName = DEFAULT_ADAPTOR_AMID_NAME;
                 adaptorBMidName = DEFAULT_ADAPTOR_BMID_NAME;
              }

              break;


            default:
               errorInSetup = true;
               log.error("Encountered unexpected SequenceBlueprint.ReadAdaptorOrder: " + seqBp.getReadAdaptorOrder());
         } // end switch readAdaptorOrder
      } // end if SequenceBlueprint

      if (errorInSetup)
      {
         // Thrown before any adaptor line is written; performActualTrim reports it as an error
         // writing the setup files.
         throw new IOException("Error with SequenceBlueprint Setup");
      }


      readmePW.println("AdaptorRC " + adaptorAName + ": " + adaptorASeqRC);
      readmePW.println("AdaptorRC " + adaptorBName + ": " + adaptorBSeqRC);

      // Each adaptors.txt line is the name, the reverse-complement sequence, the key length and a
      // dash, tab separated; the plain A and B lines are always written.
      adaptorPW.println(adaptorAName + "\t" + adaptorASeqRC + "\t" + keyLength + "\t" + "-");
      adaptorPW.println(adaptorBName + "\t" + adaptorBSeqRC + "\t" + keyLength + "\t" + "-");

      // A MID variant line is added only when its name was switched to the MID name, which the
      // switch above does only after setting the matching MID sequence.
      if (!adaptorAMidName.equals(adaptorAName))
      {
         readmePW.println("AdaptorRC " + adaptorAMidName + ": " + adaptorASeqMidRC);
         adaptorPW.println(adaptorAMidName + "\t" + adaptorASeqMidRC + "\t" + keyLength + "\t" + "-");
      }

      if (!adaptorBMidName.equals(adaptorBName))
      {
         readmePW.println("AdaptorRC  " + adaptorBMidName + ": " + adaptorBSeqMidRC);
         adaptorPW.println(adaptorBMidName + "\t" + adaptorBSeqMidRC + "\t" + keyLength + "\t" + "-");
      }

      adaptorPW.close();


      // Amplicons of non-mux samples become useful if valid but get no MID set pair, so their
      // lines carry zero MID columns or none at all.
      for (Sample readSample : readData.getNonMuxSamples())
      {
         String annot = readSample.getAnnotation();
         annot = annot == null ? "" : annot;
         readmePW.println("Sample id=" + readSample.getRecordId() + " name=" + readSample.getName() + " annot=" + annot);

         for (Amplicon amp : readData.getAmpliconsForNonMuxSample(readSample))
         {
            if (!usefulAmplicons.contains(amp))
            {
               if (!amp.isValidForComputation())
               {
                  readmePW.println("Amplicon id=" + amp.getRecordId() + " name=" + amp.getName() + " annot=" + amp.getAnnotation() +
                     " Not valid for computation");
                  log.info("Amplicon id=" + amp.getRecordId() + " name=" + amp.getName() + " annot=" + amp.getAnnotation() +
                     " Not valid for computation");
                  continue;
               }

               usefulAmplicons.add(amp);

            }
         } // end for each amp for sample
      } // end for each readSample

      // Builds one amplicons.txt line per useful Amplicon, reusing a single StringBuilder: record
      // id, reference id, target length, tail-prefixed primers, target start and end, the
      // reference target sequence, optional MID columns, linkage columns and the two adaptor
      // names.
      Map<Amplicon, String> ampToDescription = new HashMap<Amplicon, String>();
      StringBuilder sb = new StringBuilder();
      for (Amplicon amp : usefulAmplicons)
      {
         sb.setLength(0);

         sb.append(amp.getRecordId());
         sb.append('\t');
         sb.append(amp.getReferenceSeq().getRecordId());
         sb.append('\t');
         // Target length includes both ends; for example, start 101 and end 250 give 150.
         sb.append(amp.getTargetEnd() - amp.getTargetStart() + 1);
         sb.append('\t');
         sb.append(universalTail1);
         sb.append(amp.getPrimer1());
         sb.append('\t');
         sb.append(universalTail2);
         sb.append(amp.getPrimer2());
         sb.append('\t');
         sb.append(amp.getTargetStart());
         sb.append('\t');
         sb.append(amp.getTargetEnd());
         sb.append('\t');
         sb.append(amp.getReferenceSeq().getSequence(amp.getTargetStart(), amp.getTargetEnd()));
         sb.append('\t');


         Pair<Integer, Integer> uidSets = ampliconToUIDSetNumbers.get(amp);
         String adaptorANameForAmp = adaptorAName;
         String adaptorBNameForAmp = adaptorBName;
         // Amplicons from a Mux get six MID columns: set 1 with its forward and reverse levels,
         // then the same for set 2. A set number of 0, or one with no stored levels, yields levels
         // of 0.
         if (uidSets != null)
         {
            adaptorANameForAmp = adaptorAMidName;
            adaptorBNameForAmp = adaptorBMidName;

            int uidSet1 = uidSets.getFirst();

            Pair<Integer, Integer> uidSet1Levels = uidSetToForwardReverseReportLevels.get(uidSet1);

            int uidForwardLevel = uidSet1 == 0 || uidSet1Levels == null ? 0 : uidSet1Levels.getFirst();
            int uidReverseLevel = uidSet1 == 0 || uidSet1Levels == null ? 0 : uidSet1Levels.getSecond();

            sb.append(uidSet1);
            sb.append('\t');
            sb.append(uidForwardLevel);
            sb.append('\t');
            sb.append(uidReverseLevel);

            int uidSet2 = uidSets.getSecond();

            Pair<Integer, Integer> uidSet2Levels = uidSetToForwardReverseReportLevels.get(uidSet2);

            uidForwardLevel = uidSet2 == 0 || uidSet2Levels == null ? 0 : uidSet2Levels.getFirst();
            uidReverseLevel = uidSet2 == 0 ||  uidSet2Levels == null ? 0 : uidSet2Levels.getSecond();

            sb.append('\t');
            sb.append(uidSet2);
            sb.append('\t');
            sb.append(uidForwardLevel);
            sb.append('\t');
            sb.append(uidReverseLevel);
            sb.append('\t');
         } // end if MIDs exist
         else if (hadMidOutput)
         {
            // When MIDs exist for other Amplicons, this line still gets six all-zero columns so
            // every line has the same layout; with no MIDs at all, no MID columns are written.
            sb.append("0\t0\t0\t0\t0\t0\t");
         } // end if MIDs exist overall but not for amp


         // Primer linkage writes AMP followed by FIXED for A12B and A21B, or UNK for any other
         // adaptor-primer linkage; Adaptor linkage writes LIB and FIXED.
         switch (midLinkage)
         {
           case Primer:
              sb.append("AMP\t");

              switch (adaptorPrimerLinkage)
              {
                case A12B:
                case A21B:
                    sb.append("FIXED");
                    break;

                default:
                   sb.append("UNK");
              }

              break;

            case Adaptor:
               sb.append("LIB\tFIXED");
               break;

            default:
               errorInSetup = true;
               log.error("Unexpected SequenceBlueprint MidLinkage = " + midLinkage);
         } // end switch midLinkage

         // An unexpected linkage stops the loop; the Amplicons described before it are still
         // written below.
         if (errorInSetup)
         {
            break;
         }

         sb.append("\t");
         // With BA order the B name comes first, so a plain BA setup ends each line with B and
         // then A.
         sb.append(areABAdaptorsReversed ? adaptorBNameForAmp : adaptorANameForAmp);
         sb.append("\t");
         sb.append(areABAdaptorsReversed ? adaptorANameForAmp : adaptorBNameForAmp);


         ampToDescription.put(amp, sb.toString());
      } // end for each amp


      // Sorting by record id means an unchanged project yields the same amplicons.txt, and
      // therefore the same checksum in the trim cache.
      List<Amplicon> sortedAmplicons = new ArrayList<Amplicon>(ampToDescription.keySet());
      Collections.sort(sortedAmplicons, pdrComparator);

      File ampliconTrimInput = new File(workDir, AMPLICONS_DEF_FILENAME);
      PrintWriter ampPW = new PrintWriter(ampliconTrimInput);

      for (Amplicon amp : sortedAmplicons)
      {
         ampPW.println(ampToDescription.get(amp));
         String annot = amp.getAnnotation();

         readmePW.println("Amplicon id=" + amp.getRecordId() + " name=" + amp.getName() + " annot=" + annot +
            " of RefId=" +  amp.getReferenceSeq().getRecordId() + " name=" + amp.getReferenceSeq().getName() +
            " annot=" + amp.getReferenceSeq().getAnnotation());
      } // end for each useful amp

      ampPW.close();

      readmePW.close();

      // checkError reports any error recorded while writing or closing each writer, and all
      // failing files are named in one IOException; the README writer is not part of this check.
      StringBuilder troubledWriters = new StringBuilder();

      if (ampPW.checkError())
      {
         troubledWriters.append(ampliconTrimInput.getAbsoluteFile());
      }

      if (adaptorPW.checkError())
      {
         if (troubledWriters.length() > 0)
         {
            troubledWriters.append(", ");
         }
         troubledWriters.append(adaptorDefinition.getAbsoluteFile());
      }

      if (hadMidOutput && midPW.checkError())
      {
         if (troubledWriters.length() > 0)
         {
            troubledWriters.append(", ");
         }
         troubledWriters.append(midTrimInput.getAbsoluteFile());
      }

      boolean errorWriting = troubledWriters.length() > 0;
      // With no useful Amplicons the method returns false, and performActualTrim ends the task as
      // DONE_OK with nothing to trim.
      boolean goodOutput = usefulAmplicons.size() > 0 && !errorWriting;

      if (errorWriting)
      {
         throw new IOException("Trouble writing to:  " + troubledWriters.toString());
      }

      return goodOutput;
   }

   private boolean hasValidSequence(String sequence)
   {
      // A null, empty or whitespace-only sequence counts as missing.
      return sequence != null && sequence.trim().length() > 0;
   }

   /**
    * Runs performActualTrim and then tidies the directories. Whenever the run did not return true,
    * including on interruption, the result directory is removed if no valid trim result remains
    * and saving work files is not allowed; the working directory is removed whenever saving is not
    * allowed.
    */
   public final boolean performActualTrimWithCleanup(TrimReadDataComputationTaskDescription thisTaskDesc) throws ComputationInterruptedException, IOException
   {
      boolean goodOutput = false;

      try
      {
         goodOutput = performActualTrim(thisTaskDesc);
         return goodOutput;
      }
      catch (IOException e)
      {
         // Only IOExceptions update the task here; ComputationInterruptedException passes through
         // as is, because performActualTrim sets CANCELLED before throwing it.
         thisTaskDesc.setArbitraryProgress("File read/write error");
         thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);

         // Rethrow the same exception for the callers benefit.
         throw e; 
      }
      finally
      {
         AmpliconProject ap = readData.getAmpliconProject();
   
         // Remove unsuccessful results if there is no previously valid results
         // summary and not allowed to keep them for debugging.
         if (!goodOutput)
         {
            // Reads the validity as it stands after the run, which performActualTrim sets to false
            // before the trimmer runs.
            boolean previousOutputValid = ap.isReadDataTrimValid(readData);

            if (!previousOutputValid && !AmpliconProject.allowSaveComputeWorkfiles())
            {
               FileUtil.recursivelyDelete(getResultDirectory());
            }
         }

         if (!AmpliconProject.allowSaveComputeWorkfiles())
         {
            FileUtil.recursivelyDelete(getWorkingDirectory()); // workfiles for debugging
         }

      }
   } // end performActualTrimWithCleanup(TrimReadDataComputationTaskDescription)

   /**
    * Runs one trim for the ReadData: it writes the setup files, stops if the kill file exists,
    * builds the command line, returns cached results when possible, and otherwise runs one or two
    * rounds and writes the statistics and amplicons-found files. Returns true on success or cache
    * reuse, and false when there is nothing to trim or the round failed.
    */
   public final boolean performActualTrim(TrimReadDataComputationTaskDescription thisTaskDesc) throws ComputationInterruptedException, IOException
   {
      log.info("Start Trimming " + readData.getName() + " in " + getWorkingDirectory().getAbsolutePath());

      thisTaskDesc.setState(ComputationTaskDescription.State.RUNNING);
      thisTaskDesc.setArbitraryProgress("Preparing data", true, true);

      try
      {
         // False means no usable Amplicons; this ends as DONE_OK, not as an error.
         if (!setupReadDataTrim())
         {
            log.info("End Trimming " + readData.getName() + " no work to do ");
            thisTaskDesc.setArbitraryProgress("No valid Amplicons defined for trimming");
            thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);
            return false;
         }
      } // end try setup trim
      catch (IOException e)
      {
         thisTaskDesc.setArbitraryProgress("Error writing setup files");
         log.error("Error writing setup files " + e);
         thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);

         throw e;
      } // end catch IOException setup files.

      AmpliconProject ap = readData.getAmpliconProject();

      // The kill file is checked before the program starts; the program also receives its path
      // through --killFile, and stderr lines starting with Killfile: are caught in
      // performTrimRound.
      if (ap.getComputationKillFile().exists())
      {
         thisTaskDesc.setState(ComputationTaskDescription.State.CANCELLED);
         throw new ComputationInterruptedException(ap.getComputationKillFile().getPath());
      }

      File rdFullPath = ap.getSffFile(readData);

      // Resolves the trimmer executable from the PRIMERTRIM_CMD resource; this path becomes
      // execArgs[0].
      String trimCmdPath = ExternalCommand.resourceNameToFilePath(
            RESOURCES.getString("PRIMERTRIM_CMD"));

      // args holds the executable and the file options; stringArgs holds the options that go last
      // on the command line and whose joined text is checksummed into the cache.
      List<String> args = new ArrayList<String>();
      List<String> stringArgs = new ArrayList<String>();

      // The presence of mids.txt, which setup deletes when empty, decides the MID options and
      // which output pattern the parser uses.
      boolean hasMidFile = new File(getWorkingDirectory(), MID_DEF_FILENAME).exists();
      boolean hasAdaptorsFile = new File(getWorkingDirectory(), ADAPTORS_DEF_FILENAME).exists();

      boolean useVoting = false;

      // Primer Trim Args


      args.add(trimCmdPath);

      args.add("--ampPairFile");
      args.add(AMPLICONS_DEF_FILENAME);

      if(hasAdaptorsFile)
      {
         args.add("--usedAdaptors");
         args.add(ADAPTORS_DEF_FILENAME);
      }

      stringArgs.add("--refInsertMatching");

      // Use SFF File instead
      args.add("--sffFile");
      args.add(rdFullPath.getAbsolutePath());

      // Set Kill file
      args.add("--killFile");
      args.add(ap.getComputationKillFile().getAbsolutePath());

      args.add("--outputAdaptorStats");
      // Kept as a single String object so that the same element can be removed from args for the
      // retry round.
      final String votingArgument = "--chooseAdaptorsByVote"; // used later to reset/change.

      if (hasMidFile)
      {
         args.add("--midFile");
         args.add(MID_DEF_FILENAME);

         args.add("--includeLevelNextMids");
         args.add("1");

         args.add("--getNCounts");

         // Voting is enabled when any valid Mux with Amplicons has an encoding other than EITHER,
         // or when the blueprint links MIDs to the adaptor; the loop stops early once a non-EITHER
         // Mux and adaptor linkage have both been seen.
         boolean allEither = true;
         boolean someAdaptorChemistry = false;

         for (Mux mux : readData.getMuxes())
         { 
            if (!mux.isValidForComputation())
            {
               continue; // previously noted.
            }

            if (readData.getAmpliconsForMux(mux).size() == 0)
            {
               continue;   // previously noted.
            }

            if (mux.getMuxDesignEncoding() != MuxDesign.MuxDesignEncoding.EITHER)
            {
               allEither = false;

               if (someAdaptorChemistry)
               {
                  break;
               } // end if we have what we need
            } // end if multiplex wasn't EITHER

            // The blueprint belongs to the ReadData, so this test gives the same answer for every
            // Mux; it is reached only for valid Muxes that have Amplicons.
            SequenceBlueprint seqBp = readData.getSequenceBlueprint();
            if (seqBp != null && SequenceBlueprint.MIDLinkage.Adaptor.equals(seqBp.getMIDLinkage()))
            {
               someAdaptorChemistry = true;

               if (allEither)
               {
                  continue;
               }

               break; // we have what we need
            } // end if adaptor chemistry
         } // end for each mux

         if (!allEither || someAdaptorChemistry)
         {
            useVoting = true;
            stringArgs.add("--locateSpecificAdaptors");
            stringArgs.add(votingArgument);
         }
      } // end if there's a mid file.

      args.addAll(stringArgs);
      String[] execArgs = args.toArray(new String[0]);

      // The total read count from the SFF file drives progress reporting; a count of 0 or less
      // leaves the totals unset.
      int numReadsInFile = SFFFileReader.getNumReads(new File(rdFullPath.getAbsolutePath()));

      // Define cached input files that support invoking Trim on ReadData
      File previousCacheFile = ap.getReadDataTrimComputationInputCachedInfo(readData);
      // The current cache starts out incomplete and is marked complete only if every property
      // below is added, so any checksum failure disables both reuse and storing.
      CacheStatus currentComputeCache = new CacheStatus(previousCacheFile);

      try
      {
         StringBuilder concatStringArgs = new StringBuilder();
         // Joins the string options with a ';' after each; for example, the result is only
         // --refInsertMatching; when voting is off.
         for(String arg : stringArgs)
         {
            concatStringArgs.append(arg);
            concatStringArgs.append(';');
         }

         // Records a version tag, the joined options, and checksums of the trimmer program, the
         // input files present and the SFF file, as the properties to compare with the stored
         // cache.
         currentComputeCache.addProperty("trimCacheVersion", "2.1");
         currentComputeCache.addStringChksumProperty("stringArgs", concatStringArgs.toString());
         currentComputeCache.addFileChksumProperty("trimProgram", new File(trimCmdPath), true);
         currentComputeCache.addFileChksumProperty("ampPairFile", new File(getWorkingDirectory(), AMPLICONS_DEF_FILENAME));

         if (hasAdaptorsFile)
         {
            currentComputeCache.addFileChksumProperty("adaptorsFile", new File(getWorkingDirectory(), ADAPTORS_DEF_FILENAME));
         }

         if (hasMidFile)
         {
            currentComputeCache.addFileChksumProperty("midFile", new File(getWorkingDirectory(), MID_DEF_FILENAME));
         }

         currentComputeCache.addFileChksumProperty("sffFile", rdFullPath);

         currentComputeCache.setComplete(true);
      }
      catch(Exception e) // couldn't setup cache
      {
         // Let caching behavior fall through.
         log.error("Couldn't setup cache for " + previousCacheFile.getAbsolutePath() + " Exception:" + e);
      }


      // Previous results stay invalid unless the cache confirms them or this run succeeds.
      boolean previousResultsValid = ap.isReadDataTrimValid(readData);

      // Validity is cleared before any reuse or rerun, so a failed or interrupted run leaves the
      // ReadData marked invalid; it is set true again only on cache reuse or success.
      ap.markReadDataTrimValidity(readData, false);

      // Without a stored cache file there is nothing to reuse, and the trimmer always runs.
      if (previousCacheFile.exists())
      {
         // Reuse needs the previous results to still be valid, a complete current cache, and
         // either a compatible stored cache or the project's allowDontRetrim setting.
         if (previousResultsValid && currentComputeCache.isComplete())
         {
            CacheStatus previousComputeCache = new CacheStatus(previousCacheFile);

            boolean cacheCompatible;
            thisTaskDesc.setArbitraryProgress("Checking cached results", true, true);


            try
            {
               previousComputeCache.load();
               cacheCompatible = currentComputeCache.compatible(previousComputeCache);
            }
            catch(Exception e) // couldn't load, somethings wrong with it
            {
               // Let caching behavior fall through.
               cacheCompatible = false;
            }

            if (cacheCompatible || AmpliconProject.allowDontRetrim())
            {
               ap.markReadDataTrimValidity(readData, true);
               thisTaskDesc.setArbitraryProgress("Using cached results", true, true);
               thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);
               return true;
            }
         }

         // A stale or unusable cache file is removed, so no old cache remains to match a later
         // run.
         previousCacheFile.delete();

      } // end if previous cache info exists.

      // The first round uses the full argument list, including the vote argument when voting is
      // enabled.
      ExecTrimResults execResults = performTrimRound(thisTaskDesc, numReadsInFile, hasMidFile, false, execArgs);

      if (useVoting)
      {
         // After a vote error the round is rerun once with the vote argument removed, while
         // --locateSpecificAdaptors stays; performTrimRound clears sawVoteError first, so a true
         // value afterwards means the second round also reported a vote error.
         if (sawVoteError)
         {
            args.remove(votingArgument);

            execArgs = args.toArray(new String[0]);

            log.debug("Initial trimming round failed voting, re-computing: " + Arrays.toString(execArgs));
            execResults = performTrimRound(thisTaskDesc, numReadsInFile, hasMidFile, true, execArgs);
         }
      }

      if (sawVoteError)
      {
         log.error("Saw vote error twice running: " + Arrays.toString(execArgs));
      }

      // Status words for the stats file; the process status prefers the kill file over a vote
      // error over a generic stderr error, since any stderr line sets signalledError.
      String writeErrorType = execResults.writeOutputError ? "Error" : "OK";

      String processErrorType = signalledError ? (sawKillFile ? "Saw-killfile" :
         sawVoteError ? "Saw-voteerror" : "Stderr-based-error") : "OK";

      // Only one parse status is reported, checked in this order: premature end, malformed block,
      // malformed line.
      String parseErrorType = execResults.parsePrematureEOF ? "Premature-EOF" :
         execResults.parseMalformedBlock ? "Malformed-Block" :
         execResults.parseMalformedLine ? "Malformed-Line" :
         "OK";

      String dataErrorType = execResults.invalidDataError ? "Data-Contents-Problem" :
         "OK";

      // The stats file has one tab-separated status line, with the offending line or message
      // appended after a parse or data error, followed by one line each for the read, untrimmed,
      // trimmed and multi-amplicon counts.
      File trimStatsFile = new File(getResultDirectory(), getReadData().getRecordId() + "_" + TRIM_STATS_FILE);

      try
      {
         // A file that cannot be opened only logs an error; the trim outcome below is decided
         // regardless.
         PrintWriter trimStatsPW = new PrintWriter(trimStatsFile);

         trimStatsPW.print("WriteStatus");
         trimStatsPW.print('\t');
         trimStatsPW.print(writeErrorType);
         trimStatsPW.print('\t');

         trimStatsPW.print("ProcessStatus");
         trimStatsPW.print('\t');
         trimStatsPW.print(processErrorType);
         trimStatsPW.print('\t');

         trimStatsPW.print("ParseStatus");
         trimStatsPW.print('\t');
         trimStatsPW.print(parseErrorType);

         if (execResults.parseError)
         {
            trimStatsPW.print('\t');
            trimStatsPW.print(execResults.parseErrorLine);
            log.error("ParseError for " + readData.getName() + " " + parseErrorType + " " + execResults.parseErrorLine);
         }

         trimStatsPW.print('\t');
         trimStatsPW.print("DataStatus");
         trimStatsPW.print('\t');
         trimStatsPW.print(dataErrorType);

         if (execResults.invalidDataError)
         {
            trimStatsPW.print('\t');
            trimStatsPW.print(execResults.invalidDataMessage);

            log.error("InvalidDataError for " + readData.getName() + " " + dataErrorType + " " + execResults.invalidDataMessage);
         }
         trimStatsPW.println();

         trimStatsPW.println("Reads\t" + execResults.readCount);
         trimStatsPW.println("NoTrim\t" + execResults.noTrimCount);
         trimStatsPW.println("SomeTrim\t" + execResults.someTrimCount);
         trimStatsPW.println("MultiTrim\t" + execResults.multiTrimCount);

         trimStatsPW.close();
      } // end try to open trimStatsFile
      catch (FileNotFoundException e)
      {
         log.error("Error writing to " + trimStatsFile.getAbsolutePath());
      } // end catch file not found

      // Lists the amplicon ids collected while parsing, through AmpliconContentSummary.printWith;
      // a failure to open the file is only logged.
      File ampFoundFile = getTrimAmpliconsFoundFile();
      try
      {
         PrintWriter trimAmpFoundPW = new PrintWriter(ampFoundFile);
         execResults.readDataAmplicons.printWith(trimAmpFoundPW);
         trimAmpFoundPW.close();
      }
      catch (FileNotFoundException e)
      {
         log.error("Can't write " + ampFoundFile);
      }
      
      // Checked after the statistics are written, so a kill file ends the task as CANCELLED rather
      // than DONE_ERROR.
      if (sawKillFile)
      {
         thisTaskDesc.setState(ComputationTaskDescription.State.CANCELLED);
         throw new ComputationInterruptedException(execArgs[0] + " saw KillFile " + ap.getComputationKillFile().getPath());
      }

      // Success needs no write, parse or data error, no stderr line, and an exit value of 0 or
      // ExternalCommand's interrupted value.
      if (!execResults.writeOutputError && !execResults.parseError && !execResults.invalidDataError && !signalledError &&
         (execResults.exitValue == 0 || execResults.exitValue == ExternalCommand.INTERRUPTED_EXITVALUE))
      {
         if(execResults.exitValue == ExternalCommand.INTERRUPTED_EXITVALUE)
         {
            log.debug("Note: Received ExternalCommand.INTERRUPTED_EXITVALUE");
         }

         try
         {
            // Assume there are no errors unless the cache errors
            if (currentComputeCache.isComplete())
            {
               // The cache is stored only after a successful run, so later runs reuse only clean
               // results; a storing failure is logged, and the run still counts as successful.
               currentComputeCache.store("Trim ReadData Cache on " + readData.getRecordId());
            }

         }
         catch (Exception e)
         {
            // It's non-fatal if the cache setup fails. Re-computation will
            // occur to verify next time.
            log.error("Couldn't store current computation cache " + e);
         }

         ap.markReadDataTrimValidity(readData, true);
         thisTaskDesc.setState(ComputationTaskDescription.State.DONE_OK);
         return true;
      } // end if the trimmer was executed

      // Any other outcome leaves validity false, as it was set before the run.
      thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
      return false;
   } // end performActualTrim()


   /**
    * Results of one round: the error flags, counts, the trimmer's exit value and the amplicons
    * seen. exitValue starts at 100 and is replaced by the command's exit value after the round.
    */
   private class ExecTrimResults
   {
      boolean writeOutputError = false;
      boolean parsePrematureEOF = false;
      boolean parseMalformedBlock = false;
      boolean parseMalformedLine = false;
      boolean invalidDataError = false;

      /**
       * parseError is set together with each specific parse reason, and it is the flag that stops
       * the parsing loops.
       */
      boolean parseError = false;
      String parseErrorLine = null;

      String invalidDataMessage = null;

      long readCount = 0;
      long noTrimCount = 0;
      long someTrimCount = 0;
      long multiTrimCount = 0;

      int exitValue = 100;

      AmpliconContentSummary readDataAmplicons = new AmpliconContentSummary();

   } // end inner class ExecTrimResults

   /**
    * Runs the trimmer once and parses its stdout, while a separate thread drains stderr, flags
    * errors and interrupts this thread; parsing stops at the first error or stderr line. Trimmed
    * reads go to the trim output file through TrimOutputBlock, and untrimmed accessions go to the
    * untrimmed file. The result directory is recreated each round, so a retry replaces the first
    * round's output.
    */
   private ExecTrimResults performTrimRound(
      final TrimReadDataComputationTaskDescription thisTaskDesc,
      int numReadsInFile, boolean isUsingMIDs, boolean reversedVoting, String[] execArgs)
   {
      // Shared flags are reset before the command starts, so flags from an earlier round cannot
      // leak into this one.
      sawVoteError = false;
      signalledError = false;
      sawKillFile = false;

      thisTaskDesc.setArbitraryProgress("Computing Trim Results" + (reversedVoting ? ": Diverse Adaptors" : ""), true);

      ExecTrimResults roundResults = new ExecTrimResults();

      ExternalCommand trimCmdExec = new ExternalCommand(execArgs, getWorkingDirectory());

      trimCmdExec.run();

      // stdout is parsed on this thread and stderr is read on a helper thread, so neither stream
      // is left unread while the other is consumed.
      final BufferedReader trimCmdOutput = trimCmdExec.getCmdStdout();
      final BufferedReader trimCmdError = trimCmdExec.getCmdStderr();

      // Captured so that the stderr thread can interrupt the thread parsing stdout.
      final Thread stdoutThread = Thread.currentThread();

      // Named TrimErr-N through the shared generator.
      Thread stderrProcess = new Thread(new Runnable(){
         public void run()
         {
            try
            {
               String nextLine;
               // The stderr thread is joined after stdout parsing ends, so every flag it sets is
               // seen by this round.
               while ((nextLine = trimCmdError.readLine()) != null)
               {
                  // Every stderr line counts as an error; the Killfile: and VoteError: prefixes
                  // additionally set their specific flag.
                  if (nextLine.startsWith("Killfile:"))
                  {
                     sawKillFile = true;
                  }
                  else if (nextLine.startsWith("VoteError:"))
                  {
                     sawVoteError = true;
                  }

                  // Setting signalledError ends the parse loops at their next condition check, and
                  // the interrupt signals the parsing thread.
                  signalledError = true;
                  stdoutThread.interrupt();
                  log.error(nextLine);
               } // end while another stderr line

               trimCmdError.close();
            } // end try read stderr
            catch (IOException e)
            {
               // A read failure on stderr is only logged and does not set signalledError.
               log.error(e);
            } // end catch io exception
         } // end run()
      }, uniqueNameGenerator.getUniqueName("TrimErr"));

      stderrProcess.start();

      roundResults.readCount = 0;
      roundResults.noTrimCount = 0;
      roundResults.someTrimCount = 0;
      roundResults.multiTrimCount = 0;

      roundResults.parseError = false;
      roundResults.parsePrematureEOF = false;
      roundResults.parseMalformedBlock = false;
      roundResults.parseMalformedLine = false;
      roundResults.parseErrorLine = null;

      roundResults.invalidDataError = false;
      roundResults.invalidDataMessage = null;

      // The MID pattern is chosen whenever a MID file was used; a single Matcher is reset for each
      // line.
      Matcher matcher = (isUsingMIDs ? trimmerWithMidOutputPattern : trimmerBasicOutputPattern).matcher("");

      roundResults.writeOutputError = false;
      roundResults.readDataAmplicons = new AmpliconContentSummary();

      // The arbitrary progress message is cleared once, when the first read line has been parsed.
      boolean firstNonArbitrary = true;

      File trimOutputFile = getTrimOutputFile();
      File untrimmedOutputFile = getUntrimmedOutputFile();

      PrintWriter trimOutputPW = null;
      PrintWriter untrimmedOutputPW = null;

      try
      {
         File resultDir = getResultDirectory();

         // The result directory is wiped and recreated each round. If creation fails, the
         // IOException thrown is caught and logged below, and writeOutputError ends up true
         // because the writers were never opened.
         if (resultDir.exists())
         {
            FileUtil.recursivelyDelete(resultDir);

         }

         if (!resultDir.mkdirs())
         {
            thisTaskDesc.setArbitraryProgress("Error creating output directory");
            thisTaskDesc.setState(ComputationTaskDescription.State.DONE_ERROR);
            throw new IOException("Can't create result directory: " + resultDir.getAbsolutePath());
         }

         trimOutputPW = new PrintWriter(trimOutputFile);
         untrimmedOutputPW = new PrintWriter(untrimmedOutputFile);

         TrimOutputBlock outputBlock = new TrimOutputBlock();

         // Skip the header line
         String nextLine = trimCmdOutput.readLine();

         // Totals are set only when the SFF read count is positive.
         if (numReadsInFile > 0)
         {
            thisTaskDesc.setTotalReads(numReadsInFile);
            thisTaskDesc.setProcessedReads(0);
         }

         // Each outer iteration handles one read: its first line gives the read accession and
         // blockCount, the number of amplicon lines that belong to that read.
         while(!signalledError && !roundResults.parseError && !roundResults.invalidDataError && 
            (nextLine = trimCmdOutput.readLine()) != null)  
         {
            //parse all blocks until an error is encountered

            matcher.reset(nextLine);
            // lookingAt matches from the start of the line without requiring the whole line to
            // match, so extra trailing text is tolerated; a non-matching line stops parsing as
            // malformed.
            if (!matcher.lookingAt())
            {
               roundResults.parseErrorLine = nextLine;
               roundResults.parseMalformedLine = true;
               roundResults.parseError = true; // time to break

               continue;
            }

            roundResults.readCount++;
            thisTaskDesc.setProcessedReads(roundResults.readCount);

            if (firstNonArbitrary)
            {
               firstNonArbitrary = false;
               thisTaskDesc.setArbitraryProgress(null);
            }

            String readAccno = matcher.group(TRIMOUT_READACCNO_COL);
            int blockCount = Integer.parseInt(matcher.group(TRIMOUT_AMPCOUNT_COL));

            if (blockCount < 0)
            {
               roundResults.parseErrorLine = "Negative blockCount " + blockCount + " " + nextLine;
               roundResults.parseMalformedLine = true;
               roundResults.parseError = true; // time to break

               continue;
            }

            // A count of 0 means no amplicon matched, so only the accession is written to the
            // untrimmed file.
            if (blockCount == 0)
            {
               roundResults.noTrimCount++;
               untrimmedOutputPW.println(readAccno);
            } // end if untrimmed
            else
            {
               roundResults.someTrimCount++;

               // multiTrimCount is a subset of someTrimCount and counts reads with more than one
               // amplicon line.
               if (blockCount > 1)
               {
                  roundResults.multiTrimCount++;
               }

               // blockLinesRead counts the lines of this read already consumed, starting at 1 for
               // the line read by the outer loop.
               int blockLinesRead = 1;
               outputBlock.clear();
               outputBlock.setReadId(readAccno);

               String blockLine = nextLine;

               while(!signalledError && !roundResults.parseError && !roundResults.invalidDataError)
               {  // Inner loop : while there are more blocks corresponding to a given record.
                  // read in all the data for the given record till there are no more lines left 
                  // matching the block pattern present in a particular block. and store it in a 
                  // TrimOutputBlock Object. and then print it out the output file.

                  String ampliconId = matcher.group(TRIMOUT_AMPLICON_COL);
                  // Each amplicon id is recorded as soon as its line is parsed, before the block
                  // is known to be complete.
                  roundResults.readDataAmplicons.add(ampliconId);

                  // The MID variant also passes the forward and reverse MID names and positions
                  // and the nCounts token; the basic variant passes only the target and adaptor
                  // fields.
                  if (isUsingMIDs)
                  {
                     outputBlock.add(ampliconId, 
                        Integer.parseInt(matcher.group(TRIMOUT_OFFSET_COL)), //offset
                        Integer.parseInt(matcher.group(TRIMOUT_TARGETSTART_COL)), //targetstart
                        Integer.parseInt(matcher.group(TRIMOUT_TARGETEND_COL)), //targetend
                        Integer.parseInt(matcher.group(TRIMOUT_LEFTPRIMERID_COL)), //left primer id
                        matcher.group(TRIMOUT_ADAPTOR_COL), // adaptor name
                        Integer.parseInt(matcher.group(TRIMOUT_ADAPTORSCOREDELTA_COL)), // adaptor score delta
                        Integer.parseInt(matcher.group(TRIMOUT_ADAPTORLEN_COL)), // adaptor length
                        matcher.group(TRIMOUT_FORWARDMIDBEST_COL), // forward best MID
                        matcher.group(TRIMOUT_FORWARDMIDNEXT_COL), // forward next MID
                        matcher.group(TRIMOUT_REVERSEMIDBEST_COL), // reverse best MID
                        matcher.group(TRIMOUT_REVERSEMIDNEXT_COL), // reverse next MID
                        Integer.parseInt(matcher.group(TRIMOUT_FORWARDMIDSTART_COL)), // forward MID start
                        Integer.parseInt(matcher.group(TRIMOUT_FORWARDMIDEND_COL)), // forward MID end
                        Integer.parseInt(matcher.group(TRIMOUT_REVERSEMIDSTART_COL)), // reverse MID start
                        Integer.parseInt(matcher.group(TRIMOUT_REVERSEMIDEND_COL)), // reverse MID end
                        matcher.group(TRIMOUT_NCOUNTS_COL)); // nCounts
                  } // end if using MIDs
                  else
                  {
                     outputBlock.add(ampliconId, 
                        Integer.parseInt(matcher.group(TRIMOUT_OFFSET_COL)), //offset
                        Integer.parseInt(matcher.group(TRIMOUT_TARGETSTART_COL)), //targetstart
                        Integer.parseInt(matcher.group(TRIMOUT_TARGETEND_COL)), //targetend
                        Integer.parseInt(matcher.group(TRIMOUT_LEFTPRIMERID_COL)), //left primer id
                        matcher.group(TRIMOUT_ADAPTOR_COL), // adaptor name
                        Integer.parseInt(matcher.group(TRIMOUT_ADAPTORSCOREDELTA_COL)), // adaptor score delta
                        Integer.parseInt(matcher.group(TRIMOUT_ADAPTORLEN_COL)) // adaptor length
                        );
                  } // end no MID info extracted

                  // The post-increment compares the lines consumed so far with blockCount. Example
                  // with blockCount 3: the checks 1 >= 3 and 2 >= 3 fail and each reads one more
                  // line, then 3 >= 3 stops, so exactly three lines are consumed.
                  if (blockLinesRead++ >= blockCount)
                  {
                     break;
                  } // done with expected lines in block

                  blockLine = trimCmdOutput.readLine();

                  // End of stdout inside a block is a premature end; continue returns to the loop
                  // test, which now fails.
                  if (blockLine == null)
                  {
                     roundResults.parseError = true; // time to break
                     roundResults.parsePrematureEOF = true;
                     continue;
                  }

                  matcher.reset(blockLine);

                  if (!matcher.lookingAt())
                  {
                     roundResults.parseErrorLine = blockLine;
                     roundResults.parseMalformedLine = true;
                     roundResults.parseError = true; // time to break
                     continue;
                  }

                  // Every line of a block must carry the same accession; a mismatch marks a
                  // malformed block, and the loop test then ends the block.
                  if (!readAccno.equals(matcher.group(TRIMOUT_READACCNO_COL)))
                  {
                     roundResults.parseErrorLine = readAccno + " doesn't match " + blockLine;
                     roundResults.parseMalformedBlock = true;
                     roundResults.parseError = true;
                  }

               } // end inner loop
               // On any error the partial block is not printed, and the outer loop ends as well.
               if (roundResults.parseError || roundResults.invalidDataError || signalledError)
               {
                  break;
               }
               // A block is written only after all of its lines have matched.
               outputBlock.printSavedTrimmerOutputWith(trimOutputPW);
            } // end if block was trimmed
         } // end outer loop

         // The writers are closed before checkError runs in the finally block, so any error from
         // flushing on close is visible there.
         untrimmedOutputPW.close();
         trimOutputPW.close();
         trimCmdOutput.close();

      } // end try
      catch (IOException e)
      {
         log.error("IOException " + e);
         roundResults.writeOutputError = trimOutputPW == null || untrimmedOutputPW == null;
      } // end catch IO
      finally
      { 
         // The external command is closed on every path, after stdout parsing stops.
         trimCmdExec.close();

         // A writer that was never opened, or one that recorded an error, counts as a write
         // failure.
         roundResults.writeOutputError =
            trimOutputPW == null || trimOutputPW.checkError() ||
            untrimmedOutputPW == null || untrimmedOutputPW.checkError();
      } // end finally try to save trim results

      // Wait for the stderr thread so its flags are settled before they are read.
      ExternalCommand.joinUninterruptibly(stderrProcess);
      
      // Read after the stderr thread has finished; a non-zero value is only logged here, and
      // performActualTrim decides whether it counts as a failure.
      roundResults.exitValue = trimCmdExec.getExitValue();

      if (roundResults.exitValue != 0)
      {
         log.debug("Trim had non-zero exit value = " + roundResults.exitValue);
      }

      if (roundResults.writeOutputError)
      {
         log.error("Error writing trimming output to " + trimOutputFile.getAbsolutePath() +
               " or " + untrimmedOutputFile.getAbsolutePath());
      }

      return roundResults;
   } // end performTrimRound()


   /**
    * @return the resultDirectory
    */
   public final File getResultDirectory()
   {
      return resultDirectory;
   }

   /**
    * @param resultDirectory the resultDirectory to set
    */
   public final void setResultDirectory(File resultDirectory)
   {
      this.resultDirectory = resultDirectory;
   }

   /**
    * @return the workingDirectory
    */
   public final File getWorkingDirectory()
   {
      // Derived on first use as a directory named after the ReadData record id under the root
      // compute directory, then kept; setWorkingDirectory can replace it.
      if (workingDirectory == null)
      {
         File rootComputeDir = getRootComputeDirectory();

         setWorkingDirectory(new File(rootComputeDir, getReadData().getRecordId()));
      }

      return workingDirectory;
   }

   /**
    * @param workingDirectory the workingDirectory to set
    */
   public final void setWorkingDirectory(File workingDirectory)
   {
      this.workingDirectory = workingDirectory;
   }

   /**
    * @return the readData
    */
   public final ReadData getReadData()
   {
      return readData;
   }

   /**
    * @param readData the readData to set
    */
   public final void setReadData(ReadData readData)
   {
      // Changing readData after the working directory has been derived does not move that
      // directory.
      this.readData = readData;
   }

   /**
    * @return the rootComputeDirectory
    */
   public final File getRootComputeDirectory()
   {
      return rootComputeDirectory;
   }

   /**
    * @param rootComputeDirectory the rootComputeDirectory to set
    */
   public final void setRootComputeDirectory(File rootComputeDirectory)
   {
      // The root is consulted only when getWorkingDirectory first derives its value.
      this.rootComputeDirectory = rootComputeDirectory;
   }


}
