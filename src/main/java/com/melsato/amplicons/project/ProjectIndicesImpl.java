/*
 * Builds every index of a project once, in the constructor, and the getters hand out those same
 * instances. The fields are final, so the set of indices never changes for the object's lifetime.
 * Generic kinds use PrimaryPdrIndexImpl with the record class passed in, while amplicons, variants
 * and MID sequences get their own implementations. detach forwards to all ten indices.
 */
package com.melsato.amplicons.project;

public final class ProjectIndicesImpl implements ProjectIndices {
	
	private final AmpliconIndex 						_ampliconIndex;
	private final PrimaryPdrIndex<SequenceBlueprint>	_sequenceBlueprintIndex;
	private final PrimaryPdrIndex<ReadData>				_readDataIndex;
	private final PrimaryPdrIndex<ReadDataGroup>		_readDataGroupIndex;
	private final PrimaryPdrIndex<ReferenceSequence>	_referenceSequenceIndex;
	private final PrimaryPdrIndex<Sample> 				_sampleIndex;
	private final VariantIndex 							_variantIndex;
	private final PrimaryPdrIndex<MIDGroup> 			_midGroupIndex;
	private final MIDSequenceIndex 						_midSequenceIndex;
	private final PrimaryPdrIndex<Mux> 					_muxIndex;
	
	/**
	 * Each index receives the same project, and the generic ones also take the record class as a
	 * runtime token, since the type parameter is erased at run time.
	 */
	public ProjectIndicesImpl(AmpliconProject project) {
		_ampliconIndex = 			new AmpliconIndexImpl(project);
		_sequenceBlueprintIndex = 	new PrimaryPdrIndexImpl<SequenceBlueprint>(project, SequenceBlueprint.class);
		_readDataIndex = 			new PrimaryPdrIndexImpl<ReadData>(project, ReadData.class);
		_readDataGroupIndex = 		new PrimaryPdrIndexImpl<ReadDataGroup>(project, ReadDataGroup.class);
		_referenceSequenceIndex = 	new PrimaryPdrIndexImpl<ReferenceSequence>(project, ReferenceSequence.class);
		_sampleIndex = 				new PrimaryPdrIndexImpl<Sample>(project, Sample.class);
		_variantIndex = 			new VariantIndexImpl(project);
		_muxIndex = 				new PrimaryPdrIndexImpl<Mux>(project, Mux.class);
		_midGroupIndex = 			new PrimaryPdrIndexImpl<MIDGroup>(project, MIDGroup.class);
		_midSequenceIndex = 		new MIDSequenceIndexImpl(project);
	}
	
	/**
	 * Calls detach on each index in turn. It does not clear the fields, so the getters keep
	 * returning the detached instances afterwards. An exception from one index stops the later
	 * ones from being detached, because nothing catches it.
	 */
	public void detach() {
		_ampliconIndex.detach();
		_readDataIndex.detach();
		_readDataGroupIndex.detach();
		_referenceSequenceIndex.detach();
		_sampleIndex.detach();
		_variantIndex.detach();
		_muxIndex.detach();
		_midGroupIndex.detach();
		_midSequenceIndex.detach();
		_sequenceBlueprintIndex.detach();
	}


	/**
	 * @return the _ampliconIndex
	 */
	public AmpliconIndex getAmpliconIndex() {
		return _ampliconIndex;
	}

	/**
	 * @return the _sequenceBlueprintIndex
	 */
	public PrimaryPdrIndex<SequenceBlueprint> getSequenceBlueprintIndex() {
		return _sequenceBlueprintIndex;
	}

	/**
	 * @return the _readDataIndex
	 */
	public PrimaryPdrIndex<ReadData> getReadDataIndex() {
		return _readDataIndex;
	}

	/**
	 * @return the _readDataGroupIndex
	 */
	public PrimaryPdrIndex<ReadDataGroup> getReadDataGroupIndex() {
		return _readDataGroupIndex;
	}

	/**
	 * @return the _referenceSequenceIndex
	 */
	public PrimaryPdrIndex<ReferenceSequence> getReferenceSequenceIndex() {
		return _referenceSequenceIndex;
	}

	/**
	 * @return the _sampleIndex
	 */
	public PrimaryPdrIndex<Sample> getSampleIndex() {
		return _sampleIndex;
	}

	/**
	 * @return the _variantIndex
	 */
	public VariantIndex getVariantIndex() {
		return _variantIndex;
	}

	/**
	 * @return the _midGroupIndex
	 */
	public PrimaryPdrIndex<MIDGroup> getMIDGroupIndex() {
		return _midGroupIndex;
	}

	/**
	 * @return the _midSequenceIndex
	 */
	public MIDSequenceIndex getMIDSequenceIndex() {
		return _midSequenceIndex;
	}

	@Override
	public PrimaryPdrIndex<Mux> getMuxIndex() {
		return _muxIndex;
	}
}
