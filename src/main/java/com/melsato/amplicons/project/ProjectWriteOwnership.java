package com.melsato.amplicons.project;

import com.melsato.amplicons.FileSystemLock;
import com.melsato.amplicons.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an object which can be placed on an AmpliconProject to provide very basic
 * protection against two different processes writing changes to the project at the
 * same time.
 * <p>
 * It is quite simplicity only to try and mitigate. Subtle errors would still be possible.
 * <p>
 * This lock does NOT offer 100% protection of ownership, it is vulnerable to race conditions,
 * but this is only intended to provide a small measure of protection against silly errors
 * causing critical corruption of data by multiple runs of this application writing to the
 * same project.
 *
 */
public class ProjectWriteOwnership {
	
	private static final Log		log = 
			LogFactory.getLog(ProjectWriteOwnership.class);
	private final static String UNKNOWN_USER = "Unknown-User";
	private final static int UNKNOWN_TIME = -1;
	
	/**
	 * The file which stores the ownership string
	 */
	private File				ownershipFile;
	/**
	 * The time that this ownership file was created
	 */
	private long				whenObtained;
	/**
	 * The last time that this lock was used
	 */
	private long				lastUsed;
	/**
	 * A random value generated from the user and the 
	 * time the lock was obtained.
	 */
	private long				signatureValue;
	/**
	 * Optimization to avoid constantly reading the file.
	 */
	private long				lastChecked;
	private long				lastSaved;
	
	private boolean				hasOwnership;
	
	private boolean				hasOtherLostOwnership = false;
	
	private String				user;
	
	private boolean				isComplete = false;
	
	/**
	 * Has no ownership file, so load, store and the ownership checks cannot work until
	 * setOwnershipFile is called.
	 */
	ProjectWriteOwnership () {
		this(null);
	}
	
	ProjectWriteOwnership(File ownershipFile) {
		this.ownershipFile = ownershipFile;
		lastChecked		= 0;
		lastSaved		= 0;
	}
	
	/**
	 * hasOtherLostOwnership is deliberately left as it was on this object.
	 */
	public final void copyFrom(ProjectWriteOwnership other) {
		this.ownershipFile	= other.ownershipFile;
		this.whenObtained	= other.whenObtained;
		this.lastUsed		= other.lastUsed;
		this.signatureValue = other.signatureValue;
		this.hasOwnership	= other.hasOwnership;
		this.user			= other.user;
		this.isComplete		= other.isComplete;
		this.lastChecked	= other.lastChecked;
		this.lastSaved		= other.lastSaved;
	}
	
	public final void setWhenObtained() {
		setWhenObtained(System.currentTimeMillis());
	}
	
	public final void setWhenObtained(long whenObtained) {
		this.whenObtained = whenObtained;
	}
	
	/**
	 * Delete the current ownership file if it is owned by me
	 */
	public final void release(AmpliconProject ap) {
		// hasOwnership() re-reads the file first, so the file is deleted only when it still
		// carries this process's signature.
		if (hasOwnership()) {
			FileSystemLock defnLock = FileSystemLock.createFileSystemLock(ap.getProjectDefnLockFile());
			if (defnLock != null) {
				try {
					boolean didDelete = getOwnershipFile().delete();
					if (!didDelete) {
						log.debug("Couldn't delete ownership file " + getOwnershipFile().getAbsolutePath());
					}
				} finally {
					defnLock.release();
				}
			}
		}
	}
	
	public final void showDialogWhoseInControl(final OwnershipControlCallback callback) {
			
			if (hasOwnership()) {
				callback.notifyHasOwnership();
			} else if (this.hasOtherLostOwnership()) {
				callback.notifyOtherLostOwnership();
			} else {
				callback.notifyDoesNotHaveOwnership();
			}

	}
	
	/**
	 * Warn user that STEALING the lock is a bad idea. But provide an opportunity to steal it anyway.
	 */
	public final void warnStealProjectWriteDialog(AmpliconProject ap, LoadCallback callback) {
		boolean		successfullSteal = false;
		
		int			tryNum = 0;
		
		// The loop repeats until a store succeeds or the callback declines; failing to get the
		// project lock or to write the file leads to another trySteal call with a higher tryNum.
		while (!successfullSteal) {
			tryNum++;
			if (!hasOwnership()) {
				
				boolean trySteal = callback.trySteal(tryNum);
				
				if (trySteal) {
					// Get lock!
					FileSystemLock defnLock = FileSystemLock.createFileSystemLock(ap.getProjectDefnLockFile());
					if (defnLock != null) {
						try {
							ProjectWriteOwnership stealOwnership = new ProjectWriteOwnership(getOwnershipFile());
							stealOwnership.generateSignatureValue();
							// Ownership is marked true only after the file has been written, so a
							// failed store leaves this object unchanged.
							stealOwnership.setHasOwnership(false);
							try {
								stealOwnership.store();
								successfullSteal = true;
								stealOwnership.setHasOwnership(true);
								// Overwrites this object's identity with the new signature, so the
								// previous holder's next hasOwnership check fails.
								copyFrom(stealOwnership);
							} catch (Exception e) {
								log.debug("Couldn't write file " + getOwnershipFile().getAbsolutePath());
							}
						} finally {
							defnLock.release();
						}
					}
				} else {
					callback.warnLockNotTaken();
					break;
				}
				
			}
			
		}
	}
	
	public static ProjectWriteOwnership create(AmpliconProject ap) {
		return create(ap, true);
	}
	
	/**
	 * Simple way to set up ownership checks
	 */
	public static ProjectWriteOwnership create(AmpliconProject ap, boolean getWriteLock) {
		
		FileSystemLock defnLock = null;
		if (getWriteLock) {
			defnLock = FileSystemLock.createFileSystemLock(ap.getProjectDefnLockFile());
		}
		File	ownershipFile = ap.getProjectWriteOwnershipFile();
		ProjectWriteOwnership		thisApp = new ProjectWriteOwnership(ownershipFile);
		// Generate signature value
		thisApp.generateSignatureValue();
		thisApp.setComplete(true);
		thisApp.setHasOwnership(false);
		if (defnLock != null) {
			// Read the ownership file, if it exists
			try {
				if (ownershipFile.exists()) {
					// Read/write the file
					ProjectWriteOwnership		onDisk = new ProjectWriteOwnership(ownershipFile);
					try {
						onDisk.load();
						if (thisApp.isSameOwnership(onDisk)) {
							thisApp.setLastUsed(System.currentTimeMillis());
							thisApp.store();
							thisApp.setHasOwnership(true);
						} else {
							// From here the returned object describes the other owner, not this
							// process, and has no ownership.
							thisApp = onDisk;
							thisApp.setHasOwnership(false);
						}
					} catch (Exception e) {
						log.error("Error reading/writing ownership file" + e);
					}
					
				} else {
					// It's fine to write the file
					try {
						thisApp.store();
						thisApp.setHasOwnership(true);
					} catch (Exception e) {
						log.error("Error trying to store ProjectWriteOwnership");
					}
				}
			
			} finally {
				// Release the lock for the project
				defnLock.release();
			}
		} else {
			try {
				thisApp.load();
			} catch (Exception e) {
				// An unreadable or absent file still yields a complete object with placeholder
				// values, so callers can display it without null checks.
				thisApp.setUser(UNKNOWN_USER);
				thisApp.setLastUsed(UNKNOWN_TIME);
				thisApp.setWhenObtained(UNKNOWN_TIME);
				thisApp.setSignatureValue(-1);
			}
			thisApp.setHasOwnership(false);
		}
				
		return thisApp;
		
	}
	
	public final void load() throws FileNotFoundException, IOException {
		// Create the properties themselves
		FileInputStream			fis = new FileInputStream(ownershipFile);
		try {
			Properties				p = new Properties();
			
			p.load(fis);
			// Store all the properties
			setUser(p.getProperty("user"));
			// A missing property makes parseLong throw, so setComplete is reached only when all
			// four values are present.
			setSignatureValue(Long.parseLong(p.getProperty("signatureValue")));
			setWhenObtained(Long.parseLong(p.getProperty("whenObtained")));
			setLastUsed(Long.parseLong(p.getProperty("lastUsed")));
			setComplete(true);
		} finally {
			fis.close();
		}
	}
	
	public final void setHasOwnership(boolean hasOwnership) {
		this.hasOwnership = hasOwnership;
	}
	
	public final boolean hasOwnership() {
		return hasOwnership(0L);
	}
	
	public final boolean hasOwnershipOld(long delay) {
		if ((System.currentTimeMillis() - lastChecked) > delay) {
			
			if (hasOwnership) {
				ProjectWriteOwnership		current = new ProjectWriteOwnership(getOwnershipFile());
				
				try {
					current.load();
					setHasOwnership(isSameOwnership(current));
				} catch (Exception e) {
					log.error("Problem reading current ownership file " + e);
					setHasOwnership(false);
				}
			}
				
			lastChecked	= System.currentTimeMillis();
		}
		
		return hasOwnership;
	}
	
	/**
	 * Version of hasOwnership called normally, avoids
	 * file errors by caching values
	 */
	public final boolean hasOwnership(long delay) {
		// Within delay milliseconds of the last check the cached answer is returned without
		// touching the disk; delay 0 re-reads whenever any time has passed.
		if ((System.currentTimeMillis() - lastChecked) > delay) {
			
			if (hasOwnership) {
				ProjectWriteOwnership		current = new ProjectWriteOwnership(getOwnershipFile());
				
				try {
					current.load();
					// Any mismatch or read error drops ownership, and nothing in this method ever
					// sets it back to true.
					setHasOwnership(isSameOwnership(current));
				} catch (Exception e) {
					log.error("Problem reading current ownership file " + e);
					setHasOwnership(false);
				}
			} else {
				ProjectWriteOwnership		current = new ProjectWriteOwnership(getOwnershipFile());
				
				try {
					current.load();
					// The on-disk details are copied in so the caller sees the current holder;
					// hasOtherLostOwnership is not part of copyFrom and is set separately.
					copyFrom(current);
					setHasOtherLostOwnership(false);
				} catch (Exception e) {
					// A missing file means the previous holder released it; a file that exists but
					// fails to load is only logged.
					if (!getOwnershipFile().exists()) {
						setHasOtherLostOwnership(true);
					} else {
						log.error("Couldn't read current ownership file " + e);
					}
				}
				setHasOwnership(false);
			}
				
			lastChecked	= System.currentTimeMillis();
		}
		
		return hasOwnership;
		
	}
	
	
	/**
	 * Both sides must be complete; an object that was never generated or loaded never matches.
	 */
	public final boolean isSameOwnership(ProjectWriteOwnership other) {
		
		return (isComplete() && other.isComplete() && getUser().equals(other.getUser()) &&
				getSignatureValue() == other.getSignatureValue());
	}

	/**
	 * Standard method for writing out any object which really should
	 * be protected by the project being locked.
	 */
	public final void storeWithProjectLock(AmpliconProject ap) {
		storeWithProjectLock(ap, 0, false);
	}
	
	
	public final void storeWithProjectLock(AmpliconProject ap, long delay, boolean force) {
		// lastSaved is updated even when nothing was stored, so failures are also throttled by
		// delay.
		if ((System.currentTimeMillis() - lastSaved) > delay) {
			lastUsed = System.currentTimeMillis();
			FileSystemLock defnLock = FileSystemLock.createFileSystemLock(ap.getProjectDefnLockFile());
			// Storing requires the project lock and either force or ownership still confirmed
			// from disk.
			if (defnLock != null && (force || hasOwnership())) {
				try {
					store();
				} catch (Exception e) {
					log.debug("Couldn't write file " + getOwnershipFile().getAbsolutePath());
				} finally {
					defnLock.release();
				}
			} else {
				if (defnLock != null) {
					defnLock.release();
				}
				log.debug("Couldn't get project lock to store file");
			}
			lastSaved = System.currentTimeMillis();
		}
	}
	
	
	public final void store() throws FileNotFoundException, IOException {
		store("1.0 ProjectWriteOwnership");
	}
	
	/**
	 * Should only be called if there is a full ownership model set up
	 */
	public final void updateLastUsed() {
		setLastUsed(System.currentTimeMillis());
		
	}
	
	public final void store(String comments) throws FileNotFoundException, IOException {
		// Writes the whole file afresh; the lock around callers is what keeps two writers apart.
		FileOutputStream			fos = new FileOutputStream(ownershipFile);
		try {
			Properties					p = new Properties();
			// Set up all the properties
			p.put("user", getUser());
			p.put("signatureValue", Long.toString(getSignatureValue()));
			p.put("whenObtained", Long.toString(getWhenObtained()));
			p.put("lastUsed", Long.toString(getLastUsed()));
			p.store(fos, comments);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
	public final boolean isComplete() {
		return isComplete;
	}
	
	public final void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}
	
	public final File getOwnershipFile() {
		return ownershipFile;
	}

	public final void setOwnershipFile(File ownershipFile) {
		this.ownershipFile = ownershipFile;
	}

	public final long getLastUsed() {
		return lastUsed;
	}

	public final void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}

	public final long getWhenObtained() {
		return whenObtained;
	}
	
	public final long getSignatureValue() {
		return signatureValue;
	}

	public final void setSignatureValue(long signatureValue) {
		this.signatureValue = signatureValue;
	}
	
	public final void generateSignatureValue() {
		// Generate the signature value
		String		user		= getUser();
		if (user == null) {
			generateUser();
			user = getUser();
		}
		
		long		startTime	= Main.getStartTime();
		// The seed is user.hashCode() plus Main's start time, so the signature is fixed for one
		// run: a second create() in the same run produces the same value and recognises its own
		// file. For example, a hash of 5 and a start time of 1000 seed Random with 1005.
		long		signature	= (new Random(user.hashCode() + startTime)).nextLong();
		// Store this in the object
		setSignatureValue(signature);
		setWhenObtained(startTime);
		setLastUsed(startTime);
		setComplete(true);
	}
	
	/**
	 * Read this from the system properties block
	 */
	public final void generateUser() {
		setUser(System.getProperty("user.name", UNKNOWN_USER));
	}

	public final String getUser() {
		return user;
	}

	public final void setUser(String user) {
		this.user = user;
	}

	public final boolean hasOtherLostOwnership() {
		return hasOtherLostOwnership;
	}
	
	public final void setHasOtherLostOwnership(boolean hasLostOwnership) {
		hasOtherLostOwnership = hasLostOwnership;
	}

	
	/**
	 * Quick, check if we know user
	 */
	public final boolean isUserKnown() {
		// A name equal to the placeholder counts as unknown, as does null.
		return (getUser() != null && !getUser().equals(UNKNOWN_USER));
	}
}
