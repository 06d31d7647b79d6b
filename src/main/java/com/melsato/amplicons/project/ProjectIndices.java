/*
 * Gives access to one index per record kind of a project, either as a generic PrimaryPdrIndex over
 * the record class or as a dedicated index type. The detach method releases them together.
 */
package com.melsato.amplicons.project;

public interface ProjectIndices {
	
	public void detach();
	
	public AmpliconIndex getAmpliconIndex();
	
	public PrimaryPdrIndex<SequenceBlueprint> getSequenceBlueprintIndex();
	
	public PrimaryPdrIndex<ReadData> getReadDataIndex();
	
	public PrimaryPdrIndex<ReadDataGroup> getReadDataGroupIndex();
	
	public PrimaryPdrIndex<MIDGroup> getMIDGroupIndex();
	
	public PrimaryPdrIndex<Mux> getMuxIndex();
	
	public PrimaryPdrIndex<ReferenceSequence> getReferenceSequenceIndex();
	
	public MIDSequenceIndex getMIDSequenceIndex();
	
	public PrimaryPdrIndex<Sample> getSampleIndex();
	
	public VariantIndex getVariantIndex();
}
