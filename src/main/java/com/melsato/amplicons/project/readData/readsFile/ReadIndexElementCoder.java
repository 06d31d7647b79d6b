/*
 * Converts index entries to and from bytes; MasterIndexCoder implements this.
 */
package com.melsato.amplicons.project.readData.readsFile;

public interface ReadIndexElementCoder {

	byte[] encode(ReadIndexElement idxElement);

	ReadIndexElement decode(byte[] idxElementBytes);
}
