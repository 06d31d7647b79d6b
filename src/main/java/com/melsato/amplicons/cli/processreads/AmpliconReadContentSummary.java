/*
 * Keeps per-amplicon read counts, keyed by amplicon record id and optionally split into forward
 * and reverse strands, and loads them from a tab-separated file. Amplicon overloads pass the
 * record id to the String versions, so both styles update the same map entry. An add creates an
 * entry the first time an id is seen and accumulates after that. Getters return 0 for ids never
 * added or since removed, and totals are recomputed over all entries on each call.
 */
package com.melsato.amplicons.cli.processreads;

import com.melsato.amplicons.project.Amplicon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Provides convenience functions for recording and writing
 * amplicon x samples read content.
 */

public class AmpliconReadContentSummary {
    
	private static final Log log = LogFactory.getLog(AmpliconReadContentSummary.class);
	
	/**
	 * Tallies for one amplicon. readCount is the overall total, and the forward and reverse adders
	 * also raise it. addRead alone never touches forward or reverse, so readCount can exceed
	 * forward + reverse.
	 */
	private class ReadCount {
		int forward = 0;
		int reverse = 0;
		int readCount = 0;
		
		public ReadCount(final int forward, final int reverse) {
			this.forward = forward;
			this.reverse = reverse;
			readCount = forward + reverse;
		}
		
		/**
		 * Used for reads recorded without a strand, so forward and reverse stay 0.
		 */
		public ReadCount(final int readCount) {
			this.readCount = readCount;
		}

		public void clear() {
			forward = 0;
			reverse = 0;
			readCount = 0;
		}
		
		public int getForwardCount() {
			return forward;
		}
		
		public int getReverseCount() {
			return reverse;
		}
		
		public void addForward() {
			addForward(1);
		}
		

		public void addForward(int count) {
			forward += count;
			addRead(count);
		}

		public void addReverse() {
			addReverse(1);
		}

		public void addReverse(int count) {
			reverse += count;
			addRead(count);
		}

		public void addRead() {
			addRead(1);
		}

		public void addRead(int count) {
			readCount += count;
		}
		
		public int getReadCount() {
			return readCount;
		}
	}
	
	/**
	 * An absent key counts as zero reads for that id.
	 */
	private HashMap<String, ReadCount> ampCounts = new HashMap<String, ReadCount>();
	
	public final void clear() {
		ampCounts.clear();
	}
	
	public final int getForwardCountAll() {
		int total = 0;
		for (ReadCount rc: ampCounts.values()) {
			total += rc.getForwardCount();
		}
		return total;
	}
	
	public final int getReverseCountAll() {
		int total = 0;
		for (ReadCount rc: ampCounts.values()) {
			total += rc.getReverseCount();
		}
		return total;
	}
	
	/**
	 * Sums readCount, which includes strandless reads, so it can exceed getForwardCountAll() +
	 * getReverseCountAll().
	 */
	public final int getCountAll() {
		int total = 0;
		for (ReadCount rc: ampCounts.values()) {
			total += rc.getReadCount();
		}
		return total;
	}
	
	public final int getCount(Amplicon amp) {
		return getCount(amp.getRecordId());
	}

	public final int getForwadCount(Amplicon amp) {
		return getForwardCount(amp.getRecordId());
	}

	public final int getReverseCount(Amplicon amp) {
		return getReverseCount(amp.getRecordId());
	}

	public final int getCount(String ampliconId) {
		ReadCount oldCount = ampCounts.get(ampliconId);
		if (oldCount == null)
			return 0;
		return oldCount.getReadCount();
	}

	public final int getForwardCount(String ampliconId) {
		ReadCount oldCount = ampCounts.get(ampliconId);
		if (oldCount == null)
			return 0;
		return oldCount.getForwardCount();
	}

	public final int getReverseCount(String ampliconId) {
		ReadCount oldCount = ampCounts.get(ampliconId);
		if (oldCount == null)
			return 0;
		return oldCount.getReverseCount();
	}

	public final void add(Amplicon amp) {
		add(amp, 1);
	}
	
	public final void add(Amplicon amp, int count) {
		add(amp.getRecordId(), count);
	}

	public final void add(String ampliconId) {
		add(ampliconId, 1);
	}

	public final boolean contains(String ampId) {
		return ampCounts.containsKey(ampId);
	}
	
	public final boolean contains(Amplicon amp) {
		return contains(amp.getRecordId());
	}

	public final void remove(Amplicon amp) {
		ampCounts.remove(amp.getRecordId());
	}

	public final void remove(String ampliconId) {
		ampCounts.remove(ampliconId);
	}

	/**
	 * Strandless add. Example: add("a", 3) then add("a", 2) gives getCount 5 and getForwardCount
	 * 0.
	 */
	public final void add(String ampliconId, int count) {
		ReadCount oldCount = ampCounts.get(ampliconId);
		if (oldCount == null) {
			ReadCount newCount = new ReadCount(count);
			ampCounts.put(ampliconId, newCount);
		} else {
			oldCount.addRead(count);
		}
	}

	/**
	 * Example: add("a", 4, 1) then add("a", 2, 0) gives forward 6, reverse 1 and total 7.
	 */
	public final void add(String ampliconId, int forwardCount, int reverseCount) {
		ReadCount oldCount = ampCounts.get(ampliconId);
		if (oldCount == null) {
			ReadCount newCount = new ReadCount(forwardCount, reverseCount);
			ampCounts.put(ampliconId, newCount);
		} else {
			oldCount.addForward(forwardCount);
			oldCount.addReverse(reverseCount);
		}
	}
	
	/**
	 * Writes a header line, then one tab-separated line per entry in HashMap iteration order.
	 */
	private void printWith(PrintWriter pw) {
		pw.println("#1.0 ampId count");
		for (Map.Entry<String, ReadCount> entry : ampCounts.entrySet()) {
			pw.print(entry.getKey());
			pw.print('\t');
			pw.println(entry.getValue());
		}
	}
	
	/**
	 * Expects a header, then lines of id, forward count and reverse count separated by tabs,
	 * merged through the three-argument add. Fields past the third are ignored. A non-integer
	 * field logs the line and rethrows, and lines already read stay in the map.
	 */
	public final void parseFrom(BufferedReader brd) throws IOException {
		String[] parts = {"", "", ""};
		String line = "";
		try {
			// Discarded unchecked, so a file with no header loses its first data line.
			brd.readLine(); // skip header line
			while ((line = brd.readLine()) != null) {
				parts = line.split("\t");
				add(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}
		} catch (NumberFormatException e) {
			log.error("Problem parsing '" + line + "', '" + parts[1] + "' not an integer");
			throw e;
		} catch (IOException e) {
			log.error("IO Exception! " + e);
			throw e;
		}
	}
	
	public final void parseFrom(File file) throws IOException {
		try {
			FileReader fRdr = new FileReader(file);
			BufferedReader brd = new BufferedReader(fRdr);
			parseFrom(brd);
			brd.close();
		} catch (FileNotFoundException e1) {
			log.error("Can't read " + file + "(" + e1  +")");
			throw e1;
		} catch (IOException e) {
			log.error("IO Exception! " + e);
			throw e;
		}
	}
	
	/**
	 * Builds a new summary holding only the file's counts, and any read or parse failure
	 * propagates.
	 */
	public static AmpliconReadContentSummary makeFrom(File file) throws IOException {
		AmpliconReadContentSummary acs = new AmpliconReadContentSummary();
		acs.parseFrom(file);
		return acs;
	}
	
}
