/*
 * Maps each ReadDataGroup to its set of ReadData, using OneToMany's storage and listeners, with
 * getters that forward to getMany and getNumMany.
 */
package com.melsato.amplicons.project.backindex;

import com.melsato.amplicons.project.ReadData;
import com.melsato.amplicons.project.ReadDataGroup;

import java.util.Set;

public class ReadDataGroupToReadData extends OneToMany<ReadDataGroup, ReadData> {
	public final Set<ReadData> getReadDatas(ReadDataGroup r) {
		return super.getMany(r);
	}

	public final int getNumReadDatas(ReadDataGroup r) {
		return super.getNumMany(r);
	}

	public static void main(String[] args) {
	}
}
