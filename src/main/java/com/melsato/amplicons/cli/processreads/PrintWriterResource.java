/*
 * Hands out PrintWriters for many files while keeping at most maxSimultaneousOpen of them open.
 * Each call stamps the file's entry with a rising access counter, and the queue orders open
 * entries by that stamp. At the limit, the least recently used writer is closed and its map entry
 * set to null, which marks the file as already written so that it is reopened for appending. Write
 * errors are gathered in a flag that stays set.
 */
package com.melsato.amplicons.cli.processreads;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Resource management class to help with chunks of output going
 * to many files. Opens files as needed and keeps a limited number open,
 * closing the least recently used one and later reopening it for appending.
 */
public class PrintWriterResource {

	private static final Log log = LogFactory.getLog(PrintWriterResource.class);

	/**
	 * The stamp is the priority-queue key, so it may only change while the node is out of the
	 * queue.
	 */
	private class FileLRU {
		private File file;
		private PrintWriter pw;
		private long lastAccess;
		
		FileLRU(final File file, final PrintWriter pw, final long lastAccess) {
			this.file = file;
			this.pw = pw;
			this.lastAccess = lastAccess;
		}
		
		public File getFile() {
			return file;
		}
		
		public PrintWriter getPrintWriter() {
			return pw;
		}
		
		public void setLastAccess(long lastAccess) {
			this.lastAccess = lastAccess;
		}
		
		public long getLastAccess() {
			return lastAccess;
		}
		
		public void close() {
			pw.close();
		}
		
		public boolean checkError() {
			return pw.checkError();
		}
	}
	
	private HashMap<File, FileLRU> fCache;
	private PriorityQueue<FileLRU> pQueue;
	private boolean writeError = false;
	private static final int DEFAULT_MAXOPEN_SIZE = 10;
	private int maxSimultaneousOpen;
	private int lastAccess = 0;
	

	public PrintWriterResource() {
		this(DEFAULT_MAXOPEN_SIZE);
	}
	
	/**
	 * maxOpenSize must be at least 1, since PriorityQueue rejects an initial capacity below 1.
	 */
	public PrintWriterResource(int maxOpenSize) {
		maxSimultaneousOpen = maxOpenSize;
		fCache = new HashMap<File, FileLRU>(maxOpenSize);
		pQueue = new PriorityQueue<FileLRU>(maxOpenSize, new Comparator<FileLRU>() {
			public int compare(FileLRU o1, FileLRU o2) {
				// Ties on the stamp fall back to file order, so distinct entries never compare
				// equal.
				int byAccess = Long.signum(o1.getLastAccess() - o2.getLastAccess());
				if (byAccess == 0) {
					return o1.getFile().compareTo(o2.getFile());
				}
				return byAccess;				
			}
		});
	}
	
	public final PrintWriter getBufferedPrintWriter(final File file) throws FileNotFoundException {
		FileLRU fileLRU = fCache.get(file);
		PrintWriter pw;
		lastAccess ++;
		if (fileLRU == null) {
			// True only for a previously evicted file. Example with limit 2: A, B, then C evicts
			// A; asking for A again evicts B and appends to A.
			final boolean seenBefore = fCache.containsKey(file);
			if (pQueue.size() >= maxSimultaneousOpen) {
				FileLRU leastFile = pQueue.poll();
				if (leastFile == null) {
					log.error("FileLRU pQueue unexpectedly empty");
				} else {
					File theFile = leastFile.getFile();
					PrintWriter theFilePW = leastFile.getPrintWriter();
					if (theFilePW == null) {
						log.error("no PrintWriter for LRU file!");
					} else {
						theFilePW.close();
						writeError = writeError || theFilePW.checkError();
					}
					fCache.put(theFile, null);
				}
			}
			FileOutputStream fos = new FileOutputStream(file, seenBefore);
			pw = new PrintWriter(fos, false);
			FileLRU newLRU = new FileLRU(file, pw, lastAccess);
			fCache.put(file, newLRU);
			pQueue.add(newLRU);
		} else {
			// Removed and re-added so the queue reorders after the stamp changes.
			pQueue.remove(fileLRU);
			fileLRU.setLastAccess(lastAccess);
			pQueue.add(fileLRU);
			pw = fileLRU.getPrintWriter();
		}
		return pw;
	}
	
	/**
	 * The map is not emptied, so a later checkError() still inspects the closed writers.
	 */
	public final void close() {
		for (FileLRU fileLRU: fCache.values()) {
			if (fileLRU != null) {
				fileLRU.close();
				if (fileLRU.checkError()) {
					writeError = true;
					log.error("Error writing to " + fileLRU.getFile().getAbsolutePath());
				}
			}
		}		
	}
	
	public final boolean checkError() {
		if (!writeError) {
			for (FileLRU fileLRU: fCache.values()) {
				if (fileLRU != null) {
					if (fileLRU.checkError()) {
						writeError = true;
						log.error("Error writing to " + fileLRU.getFile().getAbsolutePath());
					}
				}
			}
		}
		return writeError;
	}
}
