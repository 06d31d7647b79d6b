/*
 * Seeds a project with five preset SequenceBlueprint entries, one Mux, and two MIDGroups of twelve
 * MIDSequence records each, which become the mux's first and second MID lists. Every entity comes
 * from a project factory method, is configured, then passed to project.add. The two amplicon
 * blueprints use A12B linkage, WW read order and primer-linked MIDs; the three adaptor blueprints
 * use AWWB linkage, AB read order and adaptor-linked MIDs.
 */
package com.melsato.amplicons.project;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to initialize commonly used entities.
 *
 */
public class InitializeSequenceBlueprintEntities {

	/**
	 * Insert all the entities
	 * @param project the project to add our stuff into.
	 */
	public static void addEntities(AmpliconProject project) {
		// Titanium Amplicon + titanium Adaptor
		SequenceBlueprint ampliconTiAmp = project.makeSequenceBlueprint();
		ampliconTiAmp.setAdaptorA3p("CTGATGGCGCGAGGGAGGCGATACG");
		ampliconTiAmp.setAdaptorB3p("CTGAGCGGGCTGGCAAGGCGCATAG");
		ampliconTiAmp.setAdaptorPrimerLinkage(SequenceBlueprint.AdaptorPrimerLinkage.A12B);
		ampliconTiAmp.setReadAdaptorOrder(SequenceBlueprint.ReadAdaptorOrder.WW);
		ampliconTiAmp.setMIDLinkage(SequenceBlueprint.MIDLinkage.Primer);
		ampliconTiAmp.setName("Ti Amplicon");
		project.add(ampliconTiAmp);
		
		// Standard Amplicon + standard Adaptor
		SequenceBlueprint ampliconFlxAmp = project.makeSequenceBlueprint();
		ampliconFlxAmp.setAdaptorA3p("CTGATGGCGCGAGGGAGGC");
		ampliconFlxAmp.setAdaptorB3p("CTGAGCGGGCTGGCAAGGC");
		ampliconFlxAmp.setAdaptorPrimerLinkage(SequenceBlueprint.AdaptorPrimerLinkage.A12B);
		ampliconFlxAmp.setReadAdaptorOrder(SequenceBlueprint.ReadAdaptorOrder.WW);
		ampliconFlxAmp.setMIDLinkage(SequenceBlueprint.MIDLinkage.Primer);
		ampliconFlxAmp.setName("Std Amplicon");
		project.add(ampliconFlxAmp);
		
		// Standard Adaptor + Standard Primer
		SequenceBlueprint adaptorStdFlx = project.makeSequenceBlueprint();
		// The adaptor blueprints set only the B adaptor; the A adaptor keeps whatever default
		// makeSequenceBlueprint gives.
		adaptorStdFlx.setAdaptorB3p("CTGAGACACGCAACAGGGGATAGGCAAGGCACACAGGGGATAGG");
		adaptorStdFlx.setAdaptorPrimerLinkage(SequenceBlueprint.AdaptorPrimerLinkage.AWWB);
		adaptorStdFlx.setReadAdaptorOrder(SequenceBlueprint.ReadAdaptorOrder.AB);
		adaptorStdFlx.setMIDLinkage(SequenceBlueprint.MIDLinkage.Adaptor);
		adaptorStdFlx.setName("Std Adaptor");
		project.add(adaptorStdFlx);
		
		// Titanium Adaptor + Titanium Primer
		SequenceBlueprint adaptorTiFlx = project.makeSequenceBlueprint();
		adaptorTiFlx.setAdaptorB3p("CTGAGACTGCCAAGGCACACAGGGGATAGG");
		adaptorTiFlx.setAdaptorPrimerLinkage(SequenceBlueprint.AdaptorPrimerLinkage.AWWB);
		adaptorTiFlx.setReadAdaptorOrder(SequenceBlueprint.ReadAdaptorOrder.AB);
		adaptorTiFlx.setMIDLinkage(SequenceBlueprint.MIDLinkage.Adaptor);
		adaptorTiFlx.setName("Ti Adaptor");
		project.add(adaptorTiFlx);
		
		// Std Adaptor + RapidLibrary read primers
		SequenceBlueprint adaptorRL = project.makeSequenceBlueprint();
		adaptorRL.setAdaptorB3p("AGTCGTGGGAGGCAAGGCACACAGGGGATAGG");
		// Only this blueprint sets a separate B adaptor sequence for use with MIDs.
		adaptorRL.setAdaptorBMID3p("GGTCGGCGTCTCTCAAGGCACACAGGGGATAGG");
		adaptorRL.setAdaptorPrimerLinkage(SequenceBlueprint.AdaptorPrimerLinkage.AWWB);
		adaptorRL.setReadAdaptorOrder(SequenceBlueprint.ReadAdaptorOrder.AB);
		adaptorRL.setMIDLinkage(SequenceBlueprint.MIDLinkage.Adaptor);
		adaptorRL.setName("RL Adaptor");
		project.add(adaptorRL);

		// Create our mux
		Mux mux = project.makeMux();
		mux.setMuxDesignEncoding(MuxDesign.MuxDesignEncoding.EITHER);
		mux.setName("Base RL Multiplexer");
		project.add(mux);
		
		//Create our MIDGroups and MIDSequences
		
		// Rapid Library 5p MIDs
		MIDGroup midRL5 = project.makeMIDGroup();
		midRL5.setName("RL-5p-MIDs");
		project.add(midRL5);
		// Collected in creation order so the mux's MID1 list follows the array order.
		List<MIDSequence> midRL5s = new ArrayList<MIDSequence>();
		String[] RLMID5p = {"ACACGACGACT","ACACGTAGTAT","ACACTACTCGT","ACGACACGTAT","ACGAGTAGACT","ACGCGTCTAGT","ACGTACACACT","ACGTACTGTGT","ACGTAGATCGT","ACTACGTCTCT","ACTATACGAGT","ACTCGCGTCGT"};
		// The counter starts at 1 to give 1-based names, so the first element, RLMID5p[0], is
		// named "RL-1-5p".
		for(int i=1;i<=RLMID5p.length; i++){
			MIDSequence mid = project.makeMIDSequence();
			mid.setName("RL-" + i + "-5p");
			mid.setMIDGroup(midRL5);
			// The 5p sequences are stored exactly as listed.
			mid.setSequence(RLMID5p[i-1]);
			project.add(mid);
			midRL5s.add(mid);
		}
		// Each MID was already added to the project and to its group before the mux receives the
		// list.
		mux.setMID1Sequences(midRL5s);
		
		// Rapid Library 3p MIDs
		MIDGroup midRL3 = project.makeMIDGroup();
		midRL3.setName("RL-3p-MIDs");
		project.add(midRL3);
		List<MIDSequence> midRL3s = new ArrayList<MIDSequence>();
		String[] RLMID3p = {"AGTCGTGGTGT","ATACTAGGTGT","ACGAGTGGTGT","ATACGTGGCGT","AGTCTACGCGT","ACTAGAGGCGT","AGTGTGTGCGT","ACACAGTGCGT","ACGATCTGCGT","AGAGACGGAGT","ACTCGTAGAGT","ACGACGGGAGT"};
		for(int i=1;i<=RLMID3p.length; i++){
			MIDSequence mid = project.makeMIDSequence();
			mid.setName("RL-" + i + "-3p");
			mid.setMIDGroup(midRL3);
			// Unlike the 5p set, each listed 3p string is stored as its reverse complement, in
			// ACTG form.
			mid.setSequence(new NucleotideSequence(RLMID3p[i-1]).reverseComplement().getACTGContents());
			project.add(mid);
			midRL3s.add(mid);
		}
		// The 3p group becomes the mux's second MID list, in the same index order as the names.
		mux.setMID2Sequences(midRL3s);
	}

}
