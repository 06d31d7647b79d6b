/*
 * Names properties of project data records; most constants start with the record kind they belong
 * to, such as Amplicon, ReadData or Mux. The enum carries no data or methods, so reordering
 * constants changes only their ordinals, which any code using ordinal or compareTo would see.
 */
package com.melsato.amplicons.project;

public enum ProjectProperty {
	
	ProjectDataRecordName,
	ProjectDataRecordAnnotation,
	
	AmpliconPrimer1,
	AmpliconPrimer2,
	AmpliconTargetStart,
	AmpliconTargetEnd,
	
	SequenceBlueprintAdaptorA3p,
	SequenceBlueprintAdaptorB3p,
	SequenceBlueprintAdaptorAMID3p,
	SequenceBlueprintAdaptorBMID3p,
	SequenceBlueprintUniversalTail1,
	SequenceBlueprintUniversalTail2,
	SequenceBlueprintAdaptorPrimerLinkage,
	SequenceBlueprintReadAdaptorOrder,
	SequenceBlueprintMIDLinkage,

	SampleAmpliconAssociation,
	
	ProjectDataRecordValidityState,
	ProjectDataRecordValidityReason,
	
	ReferenceSequenceAssociation,
	ReferenceSequenceSequence,
	ReferenceSequenceStartPosition,
	
	ReadDataReadDataGroup,
	ReadDataPath,
	ReadDataActive,
	ReadDataSequenceBlueprint,

	MIDSequenceSequence,
	MIDSequenceAnnotation,
	MIDSequenceMIDGroup,

	VariantActions,
	VariantGlobalStatus,

	MuxDesignEncoding,
	MuxDesignChemistry,
	MuxDesign,
	MuxMID1,
	MuxMID2,
	MuxMap,
	MuxMapTupleSample,
	ModificationStatus
	;
}
