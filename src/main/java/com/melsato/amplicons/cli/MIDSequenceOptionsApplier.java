/*
 * Applies command-line options to one MID sequence record in a fixed order: sequence, MID group, a
 * group compatibility check, then annotation. The sequence value is canonicalized through
 * _cliUtils before it is stored, and the group is assigned by _cliUtils.applyMIDGroup against the
 * project's MID sequence index. When the check is on and the record ends with a group, a non-null
 * incompatibility message restores the sequence and group captured at entry and throws
 * CommandException. In that case the annotation step is never reached. buildArgSpec declares the
 * options that applyOptions and applyMIDGroup read from the map.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractRecordOptionsApplier;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.ToHasMIDGroupMIDSequence;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.MIDSequenceIndex;
import com.melsato.amplicons.project.ProjectIndices;

import java.util.Map;

public class MIDSequenceOptionsApplier extends AbstractRecordOptionsApplier<MIDSequence> {
        //
        // options for manipulating the record itself        
        //
        private static final String OPT_SEQUENCE = "-sequence";

        /**
         * Boolean option read in applyOptions with a default of true, so the group check runs
         * unless the option explicitly turns it off.
         */
        public static final String OPT_CHECK_MIDGROUP_OPTION = "-checkMidGroup";

        private static final String OPT_ANNOTATION = "-annotation";

        //
        // foundation
        //
        public MIDSequenceOptionsApplier(CliUtils cliUtils, Context context) {
            super(cliUtils, context);
        }

        public void buildArgSpec(ArgSpecBuilder builder) {
            // Values are checked by the non-ambiguous nucleotide validator before they reach
            // applyOptions.
            builder.addOption(OPT_SEQUENCE, "-seq", "uence", ArgValidators.NONAMBIG_NUCLEOTIDES);        
            builder.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);        
            // This class never reads this option by name; the whole options map is handed to
            // _cliUtils.applyMIDGroup.
            builder.addOption("-midGroup", ArgValidators.ANY);
            builder.addOption(OPT_CHECK_MIDGROUP_OPTION, ArgValidators.BOOLEAN);
        }

        public void applyOptions(Map<String,String> options, final MIDSequence record, CliFeedback feedback) {
            // Both values are captured before anything changes, so a failed compatibility check
            // can put the record back as it was.
            final String originalSequence = record.getSequence();
            final MIDGroup originalGroup = record.getMIDGroup();

            // sequence (mandatory or nullable)
            final Closure<String> setSequence = new Closure<String>() {
                public void execute(String s) {
                    // A null value, the nullable form of the option, clears the sequence and skips
                    // canonicalization.
                    if (s == null) {
                        record.setSequence(null);
                    } else {
                        final String sequence = _cliUtils.getCanonicalNonAmbiguousSequence(s);
                        record.setSequence(sequence);
                    }
                }
            };
            _cliUtils.onNullableOption(options, OPT_SEQUENCE, setSequence);


            ///
            /// new MIDGroup
            ///
            final ProjectIndices indices = _context.getIndices();
            final MIDSequenceIndex index = indices.getMIDSequenceIndex();
            _cliUtils.applyMIDGroup(new ToHasMIDGroupMIDSequence(), 
                                    indices,
                                    options, 
                                    index, 
                                    record);
            // The group is read after applyMIDGroup, so the check sees the group the record will
            // keep, whether or not it changed.
            final MIDGroup uidGroup = record.getMIDGroup();
            
            //
            // uid group compatibility check
            //
            final boolean checkMidGroup = _cliUtils.getBooleanOption(options, OPT_CHECK_MIDGROUP_OPTION, true);
            // A record with no group has nothing to be compatible with, so the check is skipped.
            if ((checkMidGroup == true) && (uidGroup != null)) {
                //
                // enforce MID group compatibility constraint
                //
                final String errorMessage = uidGroup.getIncompatibilityAddMidMessage(record, true);
                if (errorMessage != null) {
                    //
                    // roll back any changes
                    //
                    record.setSequence(originalSequence);
                    record.setMIDGroup(originalGroup);
                    
                    throw new CommandException(errorMessage);
                }
            }
            
            // annotation (mandatory or nullable)
            final Closure<String> setAnnotation = new Closure<String>() {
                public void execute(String s) {
                    record.setAnnotation(s);
                }
            };
            // The annotation is set last, so it changes only when the group check passed or was
            // skipped.
            _cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);
        }
    }
