/*
 * Enumerates the kinds of project data record. getTypeClass maps each kind to its Java class and
 * getTypeName maps it to a display name. Both switch on the constant, so a new constant needs a
 * case in each; without one it falls to the default branch.
 */
package com.melsato.amplicons.project;

/**
 * Has extra info for each enumeration declaration.
 * 
 * @see	com.melsato.amplicons.project.ProjectProperty
 */
public enum ProjectDataRecordType {
	
	PdrAmpliconProjectDescription,
	PdrReferenceSequence,
	PdrAmplicon,
	PdrSequenceBlueprint,
	PdrReadDataGroup,
	PdrReadData,
	PdrMIDSequence,
	PdrMIDGroup,
	PdrVariant,
	PdrSample,
	PdrMux,
	PdrMuxDesign,
	
	/**
	 * Tuple record kinds; each has its own tuple class in getTypeClass.
	 */
	PdrSampleAmpliconTuple,				// dependent on sample and amplicon
	PdrReadDataSampleAmpliconTuple,		// depable: ReadData, SampleAmpTups
	PdrReadDataMuxTuple,				// depable: ReadData, MuxMap
	PdrReadDataMuxAmpliconTuple,		// depable: one RDMT
	PdrMuxMapTuple,						// depable: Sample, Mux
	
	/**
	 * The fallback constant with no record class, which gives Object.class and an empty name.
	 */
	undefined;
	
	/**
	 * Every constant except undefined has a case here, so only undefined reaches the Object.class
	 * default.
	 */
	public Class getTypeClass() {
		switch (this) {
			case PdrAmpliconProjectDescription: { return AmpliconProjectDescription.class; }
			case PdrReferenceSequence: { return ReferenceSequence.class; }
			case PdrAmplicon: { return Amplicon.class; }
			case PdrReadData: { return ReadData.class; }
			case PdrReadDataGroup: { return ReadDataGroup.class; }
			case PdrReadDataSampleAmpliconTuple: { return ReadDataSampleAmpliconTuple.class; }
			case PdrSample: { return Sample.class; }
			case PdrSampleAmpliconTuple: { return SampleAmpliconTuple.class; }
			case PdrVariant: { return Variant.class; }
			case PdrMIDSequence: { return MIDSequence.class; }
			case PdrMIDGroup: { return MIDGroup.class; }
			case PdrReadDataMuxTuple: { return ReadDataMuxTuple.class; }
			case PdrReadDataMuxAmpliconTuple: { return ReadDataMuxAmpliconTuple.class; }
			case PdrMux: { return Mux.class; }
			case PdrMuxDesign: { return MuxDesign.class; }
			case PdrMuxMapTuple: { return MuxMapTuple.class; }
			case PdrSequenceBlueprint: { return SequenceBlueprint.class; }
			default: { return Object.class; }
		}
	}
	
	/**
	 * PdrMuxDesign, PdrMuxMapTuple and undefined have no case here and get the empty string, so
	 * callers cannot count on a non-empty name.
	 */
	public String getTypeName() {
		switch (this) {
			case PdrAmpliconProjectDescription: { return "Amplicon Project"; } 
			case PdrReferenceSequence: { return "Reference"; } 
			case PdrAmplicon: { return "Amplicon"; } 
			case PdrReadData: { return "Read Data"; } 
			case PdrReadDataGroup: { return "Read Data Group"; } 
			case PdrReadDataSampleAmpliconTuple: { return "Read Data Sample Amplicon Tuple"; } 
			case PdrSample: { return "Sample"; } 
			case PdrSampleAmpliconTuple: { return "Sample Amplicon Tuple"; } 
			case PdrVariant: { return "Variant"; } 
			case PdrMIDSequence: { return "MID"; } 
			case PdrMIDGroup: { return "MID Group"; } 
			case PdrReadDataMuxTuple: { return "Read Data Multiplexer Tuple"; } 
			case PdrReadDataMuxAmpliconTuple: { return "Read Data Multiplexer Amplicon Tuple"; } 
			case PdrMux: { return "Multiplexer"; } 
			case PdrSequenceBlueprint: { return "Blueprint"; } 
			default: { return ""; }
		}
	}
}
