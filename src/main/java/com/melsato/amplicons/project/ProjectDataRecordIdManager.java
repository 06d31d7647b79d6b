package com.melsato.amplicons.project;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracks the highest numeric suffix issued per one-character ID prefix, and maps record IDs to
 * records; no synchronization is done here.
 */
public class ProjectDataRecordIdManager {

	private static final Log log = LogFactory.getLog(ProjectDataRecordIdManager.class);
	
	/**
	 * Keyed by the first character of an ID; the value is the largest numeric suffix seen or
	 * handed out for it.
	 */
	private Map<Character, Long> prefixToMax = new HashMap<Character, Long>();
	private Map<String, ProjectDataRecord> idToRecord = new HashMap<String, ProjectDataRecord>();
	
	ProjectDataRecordIdManager() {
	}
	
	// O(1)
	public final void addRecord(ProjectDataRecord pdr) {
		idToRecord.put(pdr.getRecordId(), pdr);
	}
	
	// O(1)
	public final ProjectDataRecord getRecord(String id) {
		return idToRecord.get(id);
	}
	
	// O(1)
	public final boolean removeRecord(ProjectDataRecord pdr) {
		return idToRecord.remove(pdr.getRecordId()) != null;
	}
	
	// O(1)
	public final boolean removeRecord(String id) {
		return idToRecord.remove(id) != null;
	}

	/**
	 * Possibly updates the maximum identifier tracked for the prefix of the
	 * pdr's ID.
	 * 
	 * O(1)
	 * 
	 * @param pdr
	 */
	public final void addIdentifier(ProjectDataRecord pdr) {
		addIdentifier(pdr.getRecordId());
	}
	
	/**
	 * For each pdr in pdrs, if the pdr's ID doesn't start with a digit this
	 * method prepends a random numeric prefix to the ID, keeping the idToRecord
	 * lookup in step for records it already knows.
	 * 
	 * @param pdrs
	 */
	public final void makeIdsGloballyUnique(Collection<? extends ProjectDataRecord> pdrs) {
		// One prefix is drawn per call, so every renamed record in this batch gets the same
		// leading number.
		final long uniqueNumericPrefix = (long) Math.rint(Math.random() * System.currentTimeMillis());
		for (ProjectDataRecord pdr : pdrs) {
			String recordId = pdr.getRecordId();
			if (recordId == null) {
				log.error("makeIdsGloballyUnique passed a pdr that has no recordId... skipping");
				continue;
			}
			// IDs already starting with a digit are treated as prefixed and left alone, so a
			// second call does not stack prefixes; an empty ID throws here.
			if (!Character.isDigit(recordId.charAt(0))) {
				ProjectDataRecord currentPdr = idToRecord.get(recordId);
				// For example, with prefix 12345 the ID "S7" becomes "12345S7".
				String newId = uniqueNumericPrefix + recordId;
				pdr.setRecordId(newId);
				// if this wasn't an unassociated record... handle the idToRecord map
				if (currentPdr != null) {
					idToRecord.remove(recordId);
					idToRecord.put(newId, pdr);
				}
			}
		}
	}
	
	/**
	 * Possibly updates the maximum identifier of the identifier's prefix.
	 * Identifiers starting with a digit are ignored.
	 * 
	 * O(1)
	 * 
	 * @param recordId
	 */
	public final void addIdentifier(String recordId) {

		// A null or empty ID throws here, before any map is touched.
		char prefixChar = recordId.charAt(0);
		if (Character.isDigit(prefixChar)) {
			log.debug("Ignoring request to manage max value of " + recordId);
			return;
		}
		Long currentMax = prefixToMax.get(prefixChar);
		// The first ID seen for a prefix records its own numeric suffix.
		if (currentMax == null) {
			prefixToMax.put(prefixChar, new Long(Long.parseLong(recordId.substring(1))));
		} else {
			// Everything after the first character must parse as a long, or NumberFormatException
			// propagates.
			long numNewMax = Long.parseLong(recordId.substring(1));
			if (numNewMax > currentMax)
				prefixToMax.put(prefixChar, new Long(numNewMax));
		}
	}
	
	/**
	 * The maximum identifier tracked for the prefix of this pdr's identifier.
	 * 
	 * @param pdr
	 * @return
	 */
	public final long getMaxId(ProjectDataRecord pdr) {
		return getMaxId(pdr.getRecordId());
	}
	
	public final long getMaxIdAndIncrement(ProjectDataRecord pdr) {
		return getMaxIdAndIncrement(pdr.getRecordId());
	}
	
	public final long getMaxId(String recordId) {
		return getMaxId(recordId.charAt(0));
	}
	
	public final long getMaxIdAndIncrement(String recordId) {
		return getMaxIdAndIncrement(recordId.charAt(0));
	}
	
	public final long getMaxId(char prefixChar) {
		Long currentMax = prefixToMax.get(prefixChar);
		// A prefix never seen reads as 0 rather than null.
		return (currentMax == null) ? 0 : currentMax.longValue();
	}
	
	/**
	 * Returns the value before the bump, so "S" at max 4 returns 4 and stores 5.
	 */
	public final long getMaxIdAndIncrement(char prefixChar) {
		long numMax = getMaxId(prefixChar);
		prefixToMax.put(prefixChar, new Long(numMax+1));
		return numMax;
	}
}
