package com.melsato.amplicons.cli.processreads;

import com.melsato.analysis.gui.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.Adler32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** CacheStatus is used to determine if computation results, i.e. cache entries, are stale.
 * 
 * Collect the properties (plain values, file checksums, string checksums) that determine
 * whether recomputation is needed. Load the previous status from its status file with load(),
 * compare with compatible(), and write the current status back with store().
 */

public class CacheStatus {
	
	/**
	 * Memo of a file's Adler checksum, recomputed only when the file's modification time changes.
	 * An edit that keeps the same timestamp is not seen.
	 */
	private class ChksumCacheNode {
		private File file;
		private long lastModified;
		private long checkSum;
		
		ChksumCacheNode(File file) throws IOException {
			this.file = file;
			update();
		}
		
		private void update() throws IOException {
			lastModified = file.lastModified();
			checkSum = FileUtil.computeAdlerChecksum(file);			
		}
		
		private boolean isUpToDate() {
			return lastModified == file.lastModified();
		}
		
		
		public long getCheckSum() throws IOException {
			if (!isUpToDate())
				update();
			return checkSum;
		}

	}
	private static final Log log = LogFactory.getLog(CacheStatus.class);
	/**
	 * Static, so it is shared by every instance and grows for the life of the JVM; HashMap makes
	 * concurrent use unsynchronised.
	 */
	private static Map<File, ChksumCacheNode> fileChecksumCache = new HashMap<File, ChksumCacheNode>();
	private File cacheStatusFile;
	private Properties properties = new Properties();
	/**
	 * Set only by a successful load, which marks the status as read back from disk.
	 */
	private boolean isComplete = false;
	
	CacheStatus(File cacheStatusFile) {
		this.cacheStatusFile = cacheStatusFile;
	}
	
	CacheStatus() {
	}
	
	public final void addProperty(String property, String value) {
		properties.put(property, value);
	}
	
	public final void addFileChksumProperty(String property, File file) throws IOException {
		addFileChksumProperty(property, file, false);
	}
	
	/**
	 * With useCache, a repeated request for the same File within one run reuses the stored sum
	 * while lastModified is unchanged. Without it, the whole file is re-read each time.
	 */
	public final void addFileChksumProperty(String property, File file, boolean useCache) throws IOException {
		if (useCache) {
			ChksumCacheNode chksumNode = fileChecksumCache.get(file);
			if (chksumNode == null) {
				chksumNode = new ChksumCacheNode(file);
				fileChecksumCache.put(file, chksumNode);
			}
			properties.put(property, Long.toString(chksumNode.getCheckSum()));			
		} else {
			properties.put(property, Long.toString(FileUtil.computeAdlerChecksum(file)));
		}
	}
	
	
	/**
	 * Properties already added are kept, and any loaded keys overwrite them. The status file must
	 * exist, or FileNotFoundException is thrown.
	 */
	public final void load() throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream(cacheStatusFile);
		try {
			properties.load(fis);
			setComplete(true);
		} finally {
			fis.close();
		}
	}
	
	public final void store() throws FileNotFoundException, IOException {
		store(null);
	}
	
	/**
	 * Overwrites the status file with the current properties.
	 */
	public final void store(String comments) throws FileNotFoundException, IOException {
		FileOutputStream fos = new FileOutputStream(cacheStatusFile);
		try {
			properties.store(fos, comments);		
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Compares against another cache to decide if they are compatible
	 *  or not. Compatible means they have the same property names
	 *  and equal values for every property.
	 * @param otherCache the cache status to compare against
	 * @return true if both have the same properties with equal values
	 */
	public final boolean compatible(CacheStatus otherCache) {
		final Properties otherProperties = otherCache.properties;
		Set<String> otherPropertyNames = new HashSet<String>();
		Enumeration names = otherProperties.propertyNames();
		while (names.hasMoreElements()) {
			otherPropertyNames.add((String)names.nextElement());
		}
		Set<String> thisPropertyNames = new HashSet<String>();
		Enumeration thisNames = properties.propertyNames();
		while (thisNames.hasMoreElements()) {
			thisPropertyNames.add((String)thisNames.nextElement());
		}
		
		// Requires identical key sets; one extra or missing property makes the two incompatible.
		if (!otherPropertyNames.equals(thisPropertyNames)) {
			log.debug("otherCache and thisCache doen't have same number of properties");
			return false;
		}
		
		for (String property: thisPropertyNames) {
			final String thisValue = properties.getProperty(property);
			final String otherValue = otherProperties.getProperty(property);
			// thisValue cannot be null here, since both sets hold the same names.
			if (!thisValue.equals(otherValue)) {
				log.debug("otherCache and thisCache disagree on " + property + ": " + thisValue + " vs " + otherValue);
				return false;
			}
		}
		return true;
	}

	public final boolean isComplete() {
		return isComplete;
	}

	public final void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	public final void addStringChksumProperty(String property, String value) {
		Adler32 checksum = new Adler32();
		// Uses the platform default charset, so the same string can give a different checksum
		// under another encoding.
		checksum.update(value.getBytes());
		properties.put(property, new Long(checksum.getValue()).toString());
	}
}
