/*
 * Applies annotation, encoding and, when AmpliconProject.allowAdaptorChemistry() is true,
 * chemistry options to a Mux record. Encoding and chemistry strings become enum constants by a
 * case-insensitive prefix match against each constant's canonical text from CliUtils, and a null
 * value clears the field. buildArgSpec and applyOptions test the same flag, so the chemistry
 * option is declared exactly when it is applied.
 */
package com.melsato.amplicons.cli;

import com.melsato.Closure;
import com.melsato.amplicons.cli.engine.AbstractRecordOptionsApplier;
import com.melsato.amplicons.cli.engine.ArgPredicates;
import com.melsato.amplicons.cli.engine.ArgSpecBuilder;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.cli.engine.CliFeedback;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;

import java.util.Map;

public class MuxOptionsApplier extends AbstractRecordOptionsApplier<Mux> {
        //
        // options for manipulating the record itself        
        //
        private static final String OPT_ANNOTATION = "-annotation";
        private static final String OPT_ENCODING = "-encoding";
        private static final String OPT_CHEMISTRY = "-chemistry";

        /**
         * Both sides are lowercased, so s "Alpha" with prefix "al" gives true. Callers pass the
         * canonical enum text as s and the user's input as prefix.
         */
        private static boolean doesStringHavePrefix(final String s, final String prefix) {
            final String lowerS = s.toLowerCase();
            return(lowerS.startsWith(prefix.toLowerCase()));
        }

        /**
         * Walks constants in declaration order and returns the first whose canonical text starts
         * with s, so input that prefixes two constants picks the earlier one.
         */
        private static MuxDesign.MuxDesignEncoding getEncoding(final CliUtils cliUtils, final String s) {
            for (final MuxDesign.MuxDesignEncoding encoding : MuxDesign.MuxDesignEncoding.values()) {
                if (doesStringHavePrefix(cliUtils.getCanonical(encoding), s)) {
                    // done
                    return(encoding);                        
                }
            }
            // Reached only when no constant's canonical text starts with s; the nullable encoding
            // validator in buildArgSpec is what keeps such input out.
            throw new RuntimeException("There should be no way to get an illegal string here '" + s + "'");
        }

        private static MuxDesign.MuxDesignChemistry getChemistry(final CliUtils cliUtils, final String s) {
            // Same first-match prefix rule as getEncoding, over the chemistry constants.
            for (final MuxDesign.MuxDesignChemistry chemistry : MuxDesign.MuxDesignChemistry.values()) {
                if (doesStringHavePrefix(cliUtils.getCanonical(chemistry), s)) {
                    // done
                    return(chemistry);                        
                }
            }
            throw new RuntimeException("There should be no way to get an illegal string here '" + s + "'");
        }

        //
        // foundation
        //
        public MuxOptionsApplier(CliUtils cliUtils, Context context) {
            super(cliUtils, context);
        }

        public void buildArgSpec(ArgSpecBuilder builder) {
            builder.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);        
            // The nullable wrapper lets the option carry a null value, which applyOptions uses to
            // clear the encoding.
            builder.addOption(OPT_ENCODING, "-enc", "oding", ArgValidators.makeNullableValidator(ArgValidators.MUX_ENCODING));        
            // With the flag off, the chemistry option is not declared at all.
            if (AmpliconProject.allowAdaptorChemistry() == true) {
                builder.addOption(OPT_CHEMISTRY, "-chem", "istry", ArgValidators.makeNullableValidator(ArgValidators.MUX_CHEMISTRY));        
            }            
        }

        public void applyOptions(Map<String,String> options, final Mux record, CliFeedback feedback) {
            final Closure<String> setAnnotation = new Closure<String>() {
                public void execute(String s) {
                    record.setAnnotation(s);
                }
            };
            _cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);
            
            final Closure<String> setEncoding = new Closure<String>() {
                public void execute(String s) {
                    // Null clears the encoding instead of going through the prefix lookup.
                    if (s == null) {
                        record.setMuxDesignEncoding(null);                        
                    } else {
                        record.setMuxDesignEncoding(getEncoding(_cliUtils, s));
                    }
                }
            };
            _cliUtils.onNullableOption(options, OPT_ENCODING, setEncoding);
            
            // Same flag as buildArgSpec, so chemistry is only read when the option could have been
            // declared.
            if (AmpliconProject.allowAdaptorChemistry() == true) {
                final Closure<String> setChemistry = new Closure<String>() {
                    public void execute(String s) {
                        if (s == null) {
                            record.setMuxDesignChemistry(null);                            
                        } else {
                            record.setMuxDesignChemistry(getChemistry(_cliUtils, s));
                        }
                    }
                };
                _cliUtils.onNullableOption(options, OPT_CHEMISTRY, setChemistry);
            }
        }
    }
