/*
 * Maintains, for each (ReadData, Mux) pair, the amplicons of the tuples stored under that pair in
 * a ReadDataMuxToReadDataMuxAmpliconTuple relation. The constructor registers a listener, and each
 * add or remove event on the relation copies the tuple's amplicon into or out of a bag keyed by
 * the same pair object. getAmplicons reports the distinct amplicons in that bag.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.Pair;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataMuxAmpliconTuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class ReadDataMuxToAmpliconsIndex {
	private final ReadDataMuxToReadDataMuxAmpliconTuple tupleRelation;

	// Keys are the tupleRelation's PairImpl, so lookups must build the same
	// kind of pair
	private final OneToBag<Pair<ReadData, Mux>, Amplicon> oneToBag;

	{
		oneToBag = new OneToBag<Pair<ReadData, Mux>, Amplicon>();
	}

	private final class MyListener implements IndexListener<Pair<ReadData, Mux>, ReadDataMuxAmpliconTuple> {

		@Override
		public void added(Pair<ReadData, Mux> pair, ReadDataMuxAmpliconTuple tuple) {
			oneToBag.add(pair, tuple.getAmplicon());
		}

		@Override
		public void added(Pair<ReadData, Mux> pair, Collection<ReadDataMuxAmpliconTuple> tuples) {
			Collection<Amplicon> amplicons = new ArrayList<Amplicon>(tuples.size());
			for (ReadDataMuxAmpliconTuple tuple : tuples) {
				amplicons.add(tuple.getAmplicon());
			}

			oneToBag.addAll(pair, amplicons);
		}

		@Override
		public void removed(Pair<ReadData, Mux> pair, ReadDataMuxAmpliconTuple tuple) {
			oneToBag.remove(pair, tuple.getAmplicon());
		}

		@Override
		public void removed(Pair<ReadData, Mux> pair) {
			oneToBag.removeAll(pair);
		}
	}

	public ReadDataMuxToAmpliconsIndex(ReadDataMuxToReadDataMuxAmpliconTuple tupleRelation) {
		this.tupleRelation = tupleRelation;

		tupleRelation.addListener(new MyListener());
	}

	public Set<Amplicon> getAmplicons(ReadData readData, Mux mux) {
		// The pair must be built through tupleRelation because PairToMany.PairImpl.equals only
		// accepts another PairToMany.PairImpl, so a pair of any other Pair type would miss every
		// stored key.
		Pair<ReadData, Mux> pair = tupleRelation.new PairImpl(readData, mux);
		return Collections.unmodifiableSet(oneToBag.get(pair).uniqueSet());
	}
}
