/*
 * Back-index from a mux to its read-data tuples. getReadDatas turns those tuples into their read
 * data.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataMuxTuple;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MuxToReadDataMuxTuple
	extends OneToMany<Mux, ReadDataMuxTuple> {
	
	public final Set<ReadDataMuxTuple> getReadDataMuxTuples(Mux m) {
		return super.getMany(m);
	}
	
	public final Set<ReadData> getReadDatas(Mux m){
		Set<ReadData> readDatas = new HashSet<ReadData>();
		
		// This path has no empty shortcut, so a mux with no tuples gives a new empty read-only
		// set. Tuples with null read data are skipped, and shared read data appears once.
		for (ReadDataMuxTuple tuple : getReadDataMuxTuples(m)){
			ReadData readData = tuple.getReadData();
			if (readData != null){
				readDatas.add(readData);
			}
		}
		
		return Collections.unmodifiableSet(readDatas);
	}

	public final int getNumReadDataMuxTuples(Mux m) {
		return super.getNumMany(m);
	}
}
