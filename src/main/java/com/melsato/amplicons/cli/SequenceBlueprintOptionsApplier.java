/*
 * Applies command-line options to a sequence blueprint record: buildArgSpec declares an annotation
 * option, three enum-valued options and six nucleotide-sequence options, and applyOptions runs one
 * closure per option through the CLI utilities. Enum values are turned back into constants by
 * matching the canonical names those utilities produce, and sequence values are stored in
 * canonical non-ambiguous form. In each closure except the annotation one, a null input clears the
 * matching field on the record instead of being looked up or converted.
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
import com.melsato.amplicons.project.SequenceBlueprint;

import java.util.Map;

public class SequenceBlueprintOptionsApplier extends AbstractRecordOptionsApplier<SequenceBlueprint> {

	/**
	 * Comparison ignores case, so "Abc" has the prefix "aB"; an empty prefix matches any input.
	 */
	private static boolean doesStringHavePrefix(String input, String prefix) {
		String inputLC = input.toLowerCase();
		String prefixLC = prefix.toLowerCase();
		return inputLC.startsWith(prefixLC);
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose canonical name equals
	 * the argument ignoring case; a partial name does not match here, unlike the MID linkage
	 * lookup.
	 */
	private static SequenceBlueprint.AdaptorPrimerLinkage getAdaptorPrimerLinkage(CliUtils cliUtils, String arg) {
		for (SequenceBlueprint.AdaptorPrimerLinkage i : SequenceBlueprint.AdaptorPrimerLinkage.values()) {
			String name = cliUtils.getCanonical(i).toLowerCase();
			if (name.equals(arg.toLowerCase())) {
				return i;
			}
		}
		throw new RuntimeException("There should be no way to get an illegal string here '" + arg + "'");
	}
	private static SequenceBlueprint.ReadAdaptorOrder getReadAdaptorOrder(CliUtils cliUtils, String arg) {
		for (SequenceBlueprint.ReadAdaptorOrder i: SequenceBlueprint.ReadAdaptorOrder.values()) {
			String name = cliUtils.getCanonical(i).toLowerCase();
			if (name.equals(arg.toLowerCase())) {
				return i;
			}
		}
		throw new RuntimeException("There should be no way to get an illegal string here '" + arg + "'");
	}
	/**
	 * Unlike the other two lookups this accepts an abbreviation: the first constant in declaration
	 * order whose canonical name begins with the argument, ignoring case, wins, so when two names
	 * share the typed prefix the earlier one is chosen.
	 */
	private static SequenceBlueprint.MIDLinkage getMIDLinkage(CliUtils cliUtils, String arg) {
		for (SequenceBlueprint.MIDLinkage i: SequenceBlueprint.MIDLinkage.values()) {
			String name = cliUtils.getCanonical(i);
			if (doesStringHavePrefix(name, arg)) {
				return i;
			}
		}
		// Reached only when no constant's canonical name starts with the argument.
		throw new RuntimeException("There should be no way to get an illegal string here '" + arg + "'");
	}

	private static final String OPT_ANNOTATION = "-annotation";
	private static final String OPT_ADAPTORPRIMERLINKAGE = "-adaptorPrimerLinkage";
	private static final String OPT_READADAPTORORDER = "-readAdaptorOrder";
	private static final String OPT_MIDLINKAGE = "-midLinkage";
	private static final String OPT_ADAPTORA3p = "-adaptorA3p";
	private static final String OPT_ADAPTORB3p = "-adaptorB3p";
	private static final String OPT_ADAPTORAMID3p = "-adaptorAMid3p";
	private static final String OPT_ADAPTORBMID3p = "-adaptorBMid3p";
	private static final String OPT_UNIVERSALTAIL1 = "-tail1";
	private static final String OPT_UNIVERSALTAIL2 = "-tail2";
	
	public SequenceBlueprintOptionsApplier(CliUtils cliUtils, Context context) {
		super(cliUtils, context);
	}
	@Override
	public final void buildArgSpec(ArgSpecBuilder builder) {
		builder.addOption(OPT_ANNOTATION, ArgPredicates.ANNOTATION_OPTION_P, ArgValidators.ANY);
		// The three enum options are wrapped with makeNullableValidator; their closures below
		// accept a null input and clear the field.
		builder.addOption(OPT_ADAPTORPRIMERLINKAGE, "-adaptorPri", "merLinkage", ArgValidators.makeNullableValidator(ArgValidators.BLUEPRINT_ADAPTORPRIMERLINKAGE));
		builder.addOption(OPT_READADAPTORORDER, "-readAdapt", "orOrder", ArgValidators.makeNullableValidator(ArgValidators.BLUEPRINT_READADAPTORORDER));
		builder.addOption(OPT_MIDLINKAGE, "-midLink", "age", ArgValidators.makeNullableValidator(ArgValidators.BLUEPRINT_MIDLINKAGE));
		// The six sequence options are checked with NONAMBIG_NUCLEOTIDES and, unlike the enum
		// options, are not wrapped by makeNullableValidator.
		builder.addOption(OPT_ADAPTORA3p, ArgValidators.NONAMBIG_NUCLEOTIDES);
		builder.addOption(OPT_ADAPTORB3p, ArgValidators.NONAMBIG_NUCLEOTIDES);
		builder.addOption(OPT_ADAPTORAMID3p, ArgValidators.NONAMBIG_NUCLEOTIDES);
		builder.addOption(OPT_ADAPTORBMID3p, ArgValidators.NONAMBIG_NUCLEOTIDES);
		builder.addOption(OPT_UNIVERSALTAIL1, ArgValidators.NONAMBIG_NUCLEOTIDES);
		builder.addOption(OPT_UNIVERSALTAIL2, ArgValidators.NONAMBIG_NUCLEOTIDES);
	}	
	@Override
	public final void applyOptions(Map<String, String> options,
			final SequenceBlueprint record, CliFeedback feedback) {
		// The record parameter is final because each anonymous Closure captures it, and every
		// closure writes into that one record.
		Closure<String> setAnnotation = new Closure<String>() {
			@Override
			public void execute(String input) {
				record.setAnnotation(input);
			}
		}; 
		_cliUtils.onNullableOption(options, OPT_ANNOTATION, setAnnotation);

		
		Closure<String> setReadAdaptorOrder = new Closure<String> () {
			@Override
			public void execute(String input) {
				// A null input unsets the order rather than going through the name lookup, which
				// would throw.
				if (null == input) {
					record.setReadAdaptorOrder((SequenceBlueprint.ReadAdaptorOrder) null);
				}
				else {
					// A non-null value is mapped to its constant by an exact, case-insensitive
					// canonical-name match.
					record.setReadAdaptorOrder(getReadAdaptorOrder(_cliUtils, input));
				}
			}};
		_cliUtils.onNullableOption(options, OPT_READADAPTORORDER, setReadAdaptorOrder);
		
		
		Closure<String> setAdaptorPrimerLinkage = new Closure<String> () {
			@Override
			public void execute(String input) {
				if (null == input) {
					record.setAdaptorPrimerLinkage((SequenceBlueprint.AdaptorPrimerLinkage) null);
				}
				else {
					record.setAdaptorPrimerLinkage(getAdaptorPrimerLinkage(_cliUtils, input));
				}
			}};
		_cliUtils.onNullableOption(options, OPT_ADAPTORPRIMERLINKAGE, setAdaptorPrimerLinkage);

		
		Closure<String> setMIDLinkage = new Closure<String> () {
			@Override
			public void execute(String input) {
				if (null == input) {
					record.setMIDLinkage((SequenceBlueprint.MIDLinkage) null);
				}
				else {
					// Here an abbreviated value is enough, since getMIDLinkage matches by prefix.
					record.setMIDLinkage(getMIDLinkage(_cliUtils, input));
				}
			}};
		_cliUtils.onNullableOption(options, OPT_MIDLINKAGE, setMIDLinkage);


		Closure<String> setAdaptorA3p = new Closure<String> () {
			@Override
			public void execute(String input) {
				// A non-null sequence is stored in the form returned by
				// getCanonicalNonAmbiguousSequence, while null passes through unchanged and clears
				// the AdaptorA3p value; the five closures below follow the same rule.
				input = ( (null == input) ? input : _cliUtils.getCanonicalNonAmbiguousSequence(input));
				record.setAdaptorA3p(input);
			}};
		_cliUtils.onNullableOption(options, OPT_ADAPTORA3p, setAdaptorA3p);

		
		Closure<String> setAdaptorB3p = new Closure<String> () {
			@Override
			public void execute(String input) {
				input = ( (null == input) ? input : _cliUtils.getCanonicalNonAmbiguousSequence(input));
				record.setAdaptorB3p(input);
			}};
		_cliUtils.onNullableOption(options, OPT_ADAPTORB3p, setAdaptorB3p);

		
		Closure<String> setAdaptorAMID3p = new Closure<String> () {
			@Override
			public void execute(String input) {
				input = ( (null == input) ? input : _cliUtils.getCanonicalNonAmbiguousSequence(input));
				record.setAdaptorAMID3p(input);
			}};
		_cliUtils.onNullableOption(options, OPT_ADAPTORAMID3p, setAdaptorAMID3p);


		Closure<String> setAdaptorBMID3p = new Closure<String> () {
			@Override
			public void execute(String input) {
				input = ( (null == input) ? input : _cliUtils.getCanonicalNonAmbiguousSequence(input));
				record.setAdaptorBMID3p(input);
			}};
		_cliUtils.onNullableOption(options, OPT_ADAPTORBMID3p, setAdaptorBMID3p);


		Closure<String> setUniversalTail1 = new Closure<String> () {
			@Override
			public void execute(String input) {
				input = ( (null == input) ? input : _cliUtils.getCanonicalNonAmbiguousSequence(input));
				record.setUniversalTail1(input);
			}};
		_cliUtils.onNullableOption(options, OPT_UNIVERSALTAIL1, setUniversalTail1);


		Closure<String> setUniversalTail2 = new Closure<String> () {
			@Override
			public void execute(String input) {
				input = ( (null == input) ? input : _cliUtils.getCanonicalNonAmbiguousSequence(input));
				record.setUniversalTail2(input);
			}};
		_cliUtils.onNullableOption(options, OPT_UNIVERSALTAIL2, setUniversalTail2);
	}
}
