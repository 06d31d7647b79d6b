/*
 * Keeps one amplicon project's in-memory record store and ties it to the project directory on
 * disk. Records are built reflectively by makeProjectDataRecord, which registers each one in the
 * id manager and in a per-class set of all records; add and remove then move records in and out of
 * the active set, keep per-class counts and fire events on the event hub, which the project itself
 * listens to in order to track unsaved changes. load reads the definition file into the store, and
 * userSave writes the active records back under a file-system lock, subject to the write-ownership
 * policy and file permissions, then commits pending sff imports and deletes. Most other methods
 * name files inside the project directory, or create and test empty marker files that flag results
 * as valid, empty or computing. A read/write lock whose listeners are notified on one background
 * thread, and lazily read static feature switches, are also kept here.
 */
package com.melsato.amplicons.project;

import com.melsato.BuildInformation;
import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.MultiProgressModel;
import com.melsato.Optional;
import com.melsato.Utilities;
import com.melsato.amplicons.FileSystemLock;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.UpdateComputations;
import com.melsato.amplicons.cli.processreads.AlignmentTask;
import com.melsato.amplicons.cli.processreads.AmpliconReadContentSummary;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.cli.tasks.RootComputationTaskDescription;
import com.melsato.amplicons.project.backindex.AmpliconToSampleAmpliconTuple;
import com.melsato.amplicons.project.backindex.MID1ToMuxMID1Tuple;
import com.melsato.amplicons.project.backindex.MID2ToMuxMID2Tuple;
import com.melsato.amplicons.project.backindex.MIDGroupToMIDSequence;
import com.melsato.amplicons.project.backindex.MuxMIDsToMuxMapTuple;
import com.melsato.amplicons.project.backindex.MuxToMuxMID1Tuple;
import com.melsato.amplicons.project.backindex.MuxToMuxMID2Tuple;
import com.melsato.amplicons.project.backindex.MuxToMuxMapTuple;
import com.melsato.amplicons.project.backindex.MuxToReadDataMuxTuple;
import com.melsato.amplicons.project.backindex.ReadDataGroupToReadData;
import com.melsato.amplicons.project.backindex.ReadDataMuxToReadDataMuxAmpliconTuple;
import com.melsato.amplicons.project.backindex.ReadDataSampleToReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.backindex.ReadDataToReadDataMuxTuple;
import com.melsato.amplicons.project.backindex.ReadDataToSample;
import com.melsato.amplicons.project.backindex.ReferenceToAmplicon;
import com.melsato.amplicons.project.backindex.ReferenceToVariant;
import com.melsato.amplicons.project.backindex.SampleAmpliconToReadDataSampleAmpliconTuple;
import com.melsato.amplicons.project.backindex.SampleToDetectedSampleVariant;
import com.melsato.amplicons.project.backindex.SampleToMuxMapTuple;
import com.melsato.amplicons.project.backindex.SampleToSampleAmpliconTuple;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.amplicons.project.visitors.AdditionVisitor;
import com.melsato.amplicons.project.visitors.AssociationRemovalVisitor;
import com.melsato.amplicons.project.visitors.ChildContextVisitor;
import com.melsato.amplicons.project.visitors.DuplicateVisitor;
import com.melsato.amplicons.project.visitors.InsertionVisitor;
import com.melsato.amplicons.project.visitors.RemovalVisitor;
import com.melsato.amplicons.project.visitors.SelectAmpliconsVisitor;
import com.melsato.analysis.ProjectFileSystem;
import com.melsato.analysis.ProjectOpacityException;
import com.melsato.analysis.gui.align.ReadSpecifier;
import com.melsato.analysis.gui.util.FileUtil;
import com.melsato.config.AboutInfo;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHubAdapter;
import com.melsato.observer.ModelListener;
import com.melsato.observer.MoveEvent;
import com.melsato.observer.RemovalEvent;
import com.melsato.observer.ResetEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the project data model and serves as the interface between it and the GUI.
 */
public class AmpliconProject implements ModelListener<AmpliconProject> {
	private static final Log LOG = LogFactory.getLog(AmpliconProject.class);
	/**
	 * Used only to run a notification closure over every lock listener in forEachLockListener.
	 */
	private final CollectionUtils collectionUtils = new CollectionUtilsImpl();
	
	/**
	 * In-process read/write lock offered to callers through lockRead, tryLockRead, unlockRead and
	 * the write equivalents; each of those also queues a listener notification. Nothing else in
	 * this class checks whether it is held.
	 */
	private final ReentrantReadWriteLock lock;
	/**
	 * Guarded by synchronizing on the list itself; forEachLockListener copies it under that
	 * monitor, so listeners may add or remove themselves while a notification is running.
	 */
	private final Collection<ProjectLockListener> lockListeners;
	/**
	 * A single worker thread, so lock notifications run one after another in the order they were
	 * queued and never on the thread that changed the lock.
	 */
	private final Executor lockEventDispatcher;
	/**
	 * Held while a lock change is paired with queuing its event, so that events from tryLock and
	 * unlock calls reach the dispatcher in the same order as the lock changes themselves.
	 */
	private final Object lockEventLock;

	/**
	 * Non-null marks a legacy project; several file getters then answer from this object instead
	 * of the project file layout.
	 */
	private LegacyProject oldProjectClassObj = null;

    /**
     * May be null, in which case getProjectDir returns null and canUserLiterallySave answers
     * false.
     */
    private String projectDirPath = null;

    /**
     * load clears this before reading the definition file and sets it only after reading succeeds;
     * userSave refuses to write while it is false.
     */
    private boolean isValidSetup = true;
	/**
	 * Only set through setAmpliconProjectDescription; userSave and getStartingComputationTasks
	 * call getName on it, so it must be set before either runs.
	 */
	private AmpliconProjectDescription ampliconProjectDescription;

    private File currentComputeDirectory;
    /**
     * Built in the constructor and replaced by a freshly loaded instance at the end of load.
     */
    private ComputationParameters computationParameters;

	/**
	 * Write-ownership policy; when null, canUserSave depends on file permissions alone, and
	 * userSave skips storing ownership with the project lock.
	 */
	private ProjectWriteOwnership projectWriteOwnership;

	/**
	 * Time of the last real permission check in canUserLiterallySave; starting at zero makes the
	 * first call with any realistic delay do the check.
	 */
	private long lastCanUserLiterallySaveCheck = 0L;
	/**
	 * Cached answer returned by canUserLiterallySave until its delay has passed.
	 */
	private boolean lastCanUserLiterallySaveValue = true;

	/**
	 * Relation indexes between record types, each created empty in init and exposed through a
	 * getter and setter; this class never reads them itself, they are kept here for other code to
	 * share.
	 */
	private ReferenceToVariant referenceToVariant;
	private ReferenceToAmplicon referenceToAmplicon;
	private ReadDataGroupToReadData readDataGroupToReadData;
    private MIDGroupToMIDSequence midGroupToMidSequence;
	private SampleToSampleAmpliconTuple sampleToSampleAmpliconTuple;
	private ReadDataToSample readDataToSample;
	private ReadDataToReadDataMuxTuple readDataToReadDataMuxTuple;
    private MuxToReadDataMuxTuple muxToReadDataMuxTuple;
	private MuxToMuxMID1Tuple muxToMuxMID1Tuple;
    private MuxToMuxMID2Tuple muxToMuxMID2Tuple;
	private MuxToMuxMapTuple muxToMuxMapTuple;
	private MuxMIDsToMuxMapTuple muxMIDsToMuxMapTuple;
    private MID1ToMuxMID1Tuple mid1ToMuxMID1Tuple;
    private MID2ToMuxMID2Tuple mid2ToMuxMID2Tuple;
	private ReadDataSampleToReadDataSampleAmpliconTuple readDataSampleToReadDataSampleAmpliconTuple;
	private ReadDataMuxToReadDataMuxAmpliconTuple readDataMuxToReadDataMuxAmpliconTuple;

	private SampleToDetectedSampleVariant sampleToDetectedSampleVariant;

	private SampleToMuxMapTuple sampleToMuxMapTuple;

	private AmpliconToSampleAmpliconTuple ampliconToSampleAmpliconTuple;
	private SampleAmpliconToReadDataSampleAmpliconTuple sampleAmpliconToReadDataSampleAmpliconTuple;

	/**
	 * Number of active records per exact runtime class, kept in step by addToActiveSet and
	 * removeFromActiveSet and read by getCount.
	 */
	private Map<Class<? extends ProjectDataRecord>,Integer> activeProjectDataRecordCounts;

	/** Record id prefix designating ids to be kept internal to the application. */
	private final String intRecordIdPrefix = "I";

	/**
	 * Maps record ids to record objects for every record made through makeProjectDataRecord,
	 * active or not, and hands out per-prefix counters for new ids.
	 */
	private ProjectDataRecordIdManager idManager;
    private VariantContentManager variantContentManager;
    private DetectedVariantManager detectedVariantManager;

	/**
	 * Records currently in the project: added and not yet removed. isActive, the active getters
	 * and dumpContents all read it.
	 */
	private Set<ProjectDataRecord>activeSet;
	/**
	 * Exact classes whose addition, removal or change does not mark the project modified, and
	 * which userSave leaves out of the definition file; membership is tested with getClass, so
	 * subclasses are not covered.
	 */
	private Set<Class> dontUserSaveProjectDataRecords;
    /**
     * Files to delete at the next successful userSave; importSffFile and getNextSaveSffFile also
     * consult it so a scheduled delete counts as already gone.
     */
    private Set<File> uncommittedFileDeletes;

	/**
	 * Set by the first importSffFile call, which clears the incoming sff directory once for this
	 * project object.
	 */
	private boolean isIncomingSffReset;
	private boolean isModified;
	/**
	 * Every record built by makeProjectDataRecord, keyed by its class, including inactive ones;
	 * only expunge takes records out again.
	 */
	private Map<Class<? extends ProjectDataRecord>,Set<? extends ProjectDataRecord>> classToRecordSet;

	private EventHubAdapter<AmpliconProject> eventHub;

	/**
	 * Held from a successful markStartComputation until markEndComputation releases it.
	 */
	private FileSystemLock exclusiveLock = null;

	/**
	 * System property whose value, when set, overrides the configured number of CPUs.
	 */
	public static final String PROPERTY_NUM_CPUS = "com.melsato.numCPUs";

    /**
     * Feature switches and custom settings shared by the whole process. Every getter runs
     * initialize on first use, so the values are read once from enable modes, the transient config
     * and an optional properties file; a setNumCPUs call made before any getter is overwritten by
     * that first initialize.
     */
    private static class OptionalCapabilities {
		private boolean allowConvertOnOpen;
		private boolean allowDiagnosticLAF;
		private boolean allowLegacyProject;
		private boolean allowTestData;
		private boolean allowSaveComputeWorkfiles;
		private boolean allowEagerTree;
		private boolean allowEagerIsLeaf;
		private boolean allowAdaptorChemistry;
        private boolean allowIntegratedCli;
		private boolean allowSequenceBlueprint;
		private boolean allowExtraProjInit;
        private boolean allowGroupConsensusByAmplicon;
        private boolean allowDontRetrim;
        private boolean allowDontRealign;
        private boolean allowOutputPerAmpliconVariantStats;

		private String customAdaptorA;
		private String customAdaptorB;

        private Integer customMaxMIDForwardError;
        private Integer customMaxMIDReverseError;
        private Integer customMaxMIDReasonableError;
        
        private Integer numCPUs;

		private boolean initialized = false;

		/**
		 * Reads every switch in one pass; allowSequenceBlueprint is set to true whatever the
		 * enable modes say.
		 */
		private void initialize() {
			allowConvertOnOpen = Utilities.isEnableMode("ConvertOnOpen");
			allowDiagnosticLAF = Utilities.isEnableMode("LookAndFeel");
			allowAdaptorChemistry = Utilities.isEnableMode("AdaptorMux");
			allowSequenceBlueprint = true;
			allowLegacyProject = Utilities.isEnableMode("LegacyProject");
			allowTestData = Utilities.isEnableMode("TestData");
			allowSaveComputeWorkfiles = Utilities.isEnableMode("SaveComputeWorkfiles");
			allowEagerTree = Utilities.isEnableMode("EagerTree");
			allowEagerIsLeaf = Utilities.isEnableMode("EagerIsLeaf");
			allowIntegratedCli = Utilities.isEnableMode("IntegratedCli");
			allowExtraProjInit = Utilities.isEnableMode("ExtraProjInit");
            allowGroupConsensusByAmplicon = Utilities.isEnableMode("GroupConsensusByAmplicon");
            allowDontRetrim = Utilities.isEnableMode("DontRetrim");
            allowDontRealign = Utilities.isEnableMode("DontRealign");
            allowOutputPerAmpliconVariantStats = Utilities.isEnableMode("OutputPerAmpliconVariantStats");
            
			initializeCPUs(PROPERTY_NUM_CPUS);

			// Runs last, so custom adaptors and MID error limits from the properties file are only
			// set when an ExtraParams path is configured.
			intializeExtendedParameters("ExtraParams");
			initialized = true;
		}

		/**
		 * Returns null when the property is absent, and also when getACTGContents yields null, in
		 * which case the bad value is logged first.
		 */
		private String validateSequenceProperty(Properties prop, String propertyName) {
			String sequence = prop.getProperty(propertyName);
			if (sequence == null)
				return null;
			String actgSequence = new NucleotideSequence(sequence).getACTGContents();
			if (actgSequence == null)
				LOG.error("sequence property "+propertyName+" contains non-ACGT characters: "+sequence);
			return actgSequence;
		}

		/**
		 * Trims before parsing and accepts zero: " 3 " gives 3, "-1" is logged as negative and
		 * gives null, "x" falls out of the catch to the non-integer log and gives null.
		 */
		private Integer validateNonNegIntegerProperty(Properties prop, String propertyName) {
			String numberString = prop.getProperty(propertyName);
			if (numberString == null)
				return null;
			try {
				Integer number = Integer.parseInt(numberString.trim());
				if (number >= 0)
				    return number;
				LOG.error("NonNegInteger property "+propertyName+" contains a negative value: "+number);
				return null;
			} catch (NumberFormatException nfe) {
			    // error will be logged below
			}
			LOG.error("NonNegInteger property "+propertyName+" contains a non-integer value '"+numberString+"'");
			return null;
		}

        /**
         * Precedence is the system property, then the "comp.numCPUs" config item, then the default
         * from ComputationParameters. A negative value becomes 1, as does anything that does not
         * parse; zero is kept. For example property "-2" gives 1 and "abc" gives 1.
         */
        private void initializeCPUs(String propertyName) {
			TransientConfig config = TransientConfig.getInstance();
			String prefNumCPUsString = config != null ? config.getItem("comp.numCPUs") : null;
			if(prefNumCPUsString == null) {
				prefNumCPUsString = Integer.toString(ComputationParameters.getDefaultNumCPUs());
			}
						
			// The config or default value is only the fallback here, so a system property always
			// wins when present.
			String numCPUsString  = System.getProperty(propertyName, prefNumCPUsString);
			if (LOG.isDebugEnabled())
				LOG.debug("Determine available cpus to be = "+Runtime.getRuntime().availableProcessors());

			try {
				numCPUs = Integer.parseInt(numCPUsString);
				if (numCPUs < 0) {
					LOG.debug("numCPUs is negative "+numCPUs+", resetting to 1");
					numCPUs = 1;
				}
			} catch(NumberFormatException n) {
				numCPUs = 1;
				LOG.debug("Couldn't parse number of cpus = "+numCPUs);
			}
		}

		/**
		 * Loads a standard properties file whose path comes from the given enable value; nothing
		 * happens when no path is set. Fields assigned before a failure keep their values and the
		 * rest stay null.
		 */
		private void intializeExtendedParameters(String propertyName) {
			String configPath = Utilities.getEnableValue(propertyName, null);
			if (configPath!=null) {
				InputStream in = null;
				String msg = "Error trying to read custom adaptor file '"+configPath+"'";
				try {
					in = new BufferedInputStream(new FileInputStream(configPath));
					Properties prop = new Properties();
					// Properties.load throws IllegalArgumentException on a malformed unicode
					// escape, which is why that exception is caught beside IOException.
					prop.load(in);
					customAdaptorA = validateSequenceProperty(prop, "adaptor.A");
					customAdaptorB = validateSequenceProperty(prop, "adaptor.B");
					customMaxMIDForwardError = validateNonNegIntegerProperty(prop, "MID.max.forward.error");
					customMaxMIDReverseError = validateNonNegIntegerProperty(prop, "MID.max.reverse.error");
					customMaxMIDReasonableError = validateNonNegIntegerProperty(prop, "MID.max.reasonable.error");
				} catch (IllegalArgumentException e) {
					LOG.error(msg);
					LOG.error(e);
				} catch (IOException e) {
					LOG.error(msg);
					LOG.error(e);
				} finally {
					// The stream is closed in finally so a failed load still releases the file
					// handle; a failure to close is only logged.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							LOG.error("Error closing custom adaptor file '"+configPath+"'");
							// ignore this one
						}
					}
				}
			}
		}

        /**
         * Every getter follows this lazy pattern, so the first call of any of them triggers the
         * one-time initialize.
         */
        public int getNumCPUs() {
            if(!initialized) {
                initialize();
            }

            return numCPUs;
        }

        /**
         * Does not mark the settings initialized, so it only lasts if some getter has already run
         * initialize.
         */
        public void setNumCPUs(int n) {
            numCPUs = n;
        }

		public Integer getCustomMaxMIDForwardError() {
			if(!initialized) {
			    initialize();
		    }

			return customMaxMIDForwardError;
		}

		public Integer getCustomMaxMIDReverseError() {
		    if(!initialized) {
			    initialize();
            }

			return customMaxMIDReverseError;
		}

		public Integer getCustomMaxMIDReasonableError() {
			if(!initialized) {
			    initialize();
            }

			return customMaxMIDReasonableError;
		}

        public String getCustomAdaptorA() {
            if(!initialized) {
			    initialize();
            }

            return customAdaptorA;
        }

        public String getCustomAdaptorB() {
            if(!initialized) {
			    initialize();
            }

            return customAdaptorB;
        }

        public boolean isAllowDontRetrim() {
            if(!initialized) {
			    initialize();
            }

            return allowDontRetrim;
        }

        public boolean isAllowDontRealign() {
            if(!initialized) {
			    initialize();
            }

            return allowDontRealign;
        }

        public boolean isAllowOutputPerAmpliconVariantStats() {
            if(!initialized) {
                initialize();
            }

            return allowOutputPerAmpliconVariantStats;
        }

		public boolean isAllowAdaptorChemistry() {
			if(!initialized) {
				initialize();
			}

			return allowAdaptorChemistry;
		}

		public boolean isAllowSequenceBlueprint() {
			if(!initialized) {
				initialize();
			}

			return allowSequenceBlueprint;
		}

		public boolean isAllowEagerTree() {
			if(!initialized) {
				initialize();
			}

			return allowEagerTree;
		}

		public boolean isAllowEagerIsLeaf() {
			if(!initialized) {
				initialize();
			}

			return allowEagerIsLeaf;
		}

        public boolean isAllowGroupConsensusByAmplicon() {
            if(!initialized) {
			    initialize();
            }

            return allowGroupConsensusByAmplicon;
        }

		public boolean isAllowDiagnosticLAF() {
			if(!initialized) {
				initialize();
			}

			return allowDiagnosticLAF;
		}

		public boolean isAllowLegacyProject() {
			if(!initialized) {
				initialize();
			}

			return allowLegacyProject;
		}

		public boolean isAllowSaveComputeWorkfiles() {
			if(!initialized) {
				initialize();
			}

			return allowSaveComputeWorkfiles;
		}

		public boolean isAllowTestData() {
			if(!initialized) {
				initialize();
			}

			return allowTestData;
		}

		public boolean isAllowConvertOnOpen() {
			if(!initialized) {
				initialize();
			}

			return allowConvertOnOpen;
		}

		public boolean isAllowIntegratedCli() {
			if(!initialized) {
				initialize();
			}
			return allowIntegratedCli;
		}

		public boolean isAllowExtraProjInit() {
			if(!initialized) {
				initialize();
			}
			return allowExtraProjInit;
		}
	}

	/**
	 * One instance for the whole process, so all projects share the same switches and CPU count.
	 */
	private static OptionalCapabilities optionalCapabilities = new OptionalCapabilities();

    /**
     * The static accessors below only forward to the shared OptionalCapabilities, and each call
     * may trigger its one-time initialize.
     */
    public static Integer getCustomMaxMIDForwardError() {
        return optionalCapabilities.getCustomMaxMIDForwardError();
    }

    public static Integer getCustomMaxMIDReverseError() {
        return optionalCapabilities.getCustomMaxMIDReverseError();
    }

    public static Integer getCustomMaxMIDReasonableError() {
        return optionalCapabilities.getCustomMaxMIDReasonableError();
    }

    public static String getCustomAdaptorA() {
        return optionalCapabilities.getCustomAdaptorA();
    }

    public static String getCustomAdaptorB() {
        return optionalCapabilities.getCustomAdaptorB();
    }

	public static boolean allowDiagnosticLAF() {
		return optionalCapabilities.isAllowDiagnosticLAF();
	}

    public static int getNumCPUs() {
        return optionalCapabilities.getNumCPUs();
    }

    public static void setNumCPUs(int n) {
        optionalCapabilities.setNumCPUs(n);
    }

	public static boolean allowEagerTree() {
		return optionalCapabilities.isAllowEagerTree();
	}

	public static boolean allowEagerIsLeaf() {
		return optionalCapabilities.isAllowEagerIsLeaf();
	}

	public static boolean allowSequenceBlueprint() {
		return optionalCapabilities.isAllowSequenceBlueprint();
	}

	/**
	 * Returns the same switch as allowExtraProjInit.
	 */
	public static boolean allowProjInit() {
		return optionalCapabilities.isAllowExtraProjInit();
	}

	public static boolean allowAdaptorChemistry() {
		return optionalCapabilities.isAllowAdaptorChemistry();
	}

	public static boolean allowLegacyProject() {
		return optionalCapabilities.isAllowLegacyProject();
	}

	public static boolean allowTestData() {
		return optionalCapabilities.isAllowTestData();
	}

    public static boolean allowGroupConsensusByAmplicon() {
        return optionalCapabilities.isAllowGroupConsensusByAmplicon();
    }

	public static boolean allowConvertOnOpen() {
		return optionalCapabilities.isAllowConvertOnOpen();
	}

	public static boolean allowSaveComputeWorkfiles() {
		return optionalCapabilities.isAllowSaveComputeWorkfiles();
	}

	public static boolean allowIntegratedCli() {
		return optionalCapabilities.isAllowIntegratedCli();
	}

	public static boolean allowExtraProjInit() {
		return optionalCapabilities.isAllowExtraProjInit();
	}

    public static boolean allowDontRetrim() {
        return optionalCapabilities.isAllowDontRetrim();
    }

    public static boolean allowDontRealign() {
        return optionalCapabilities.isAllowDontRealign();
    }

    public static boolean allowOutputPerAmpliconVariantStats() {
        return optionalCapabilities.isAllowOutputPerAmpliconVariantStats();
    }

	/**
	 * Every constructor ends in the three-argument one; the defaults are a new event hub, a null
	 * directory and a non-legacy project.
	 */
	public AmpliconProject(String projectDirPath) {
		this(projectDirPath, new EventHubAdapter<AmpliconProject>());
	}

	public AmpliconProject() {
		this(new EventHubAdapter<AmpliconProject>());
	}

	public AmpliconProject(EventHubAdapter<AmpliconProject> eventHub) {
		this(null, eventHub);
	}

	public AmpliconProject(String projectDirPath, EventHubAdapter<AmpliconProject> eventHub) {
		this(projectDirPath, eventHub, false);
	}

	/**
	 * The read/write lock and listener machinery come first, then the exclusion set, which must
	 * exist before any record is added, then computation parameters, which receive this partly
	 * built project, and finally init wires the indexes and event hub.
	 */
	public AmpliconProject(String projectDirPath, EventHubAdapter<AmpliconProject> eventHub, boolean isLegacyProject) {
		this.lock = new ReentrantReadWriteLock();
		this.lockListeners = new LinkedList<ProjectLockListener>();
		this.lockEventDispatcher = Executors.newSingleThreadExecutor();
		this.lockEventLock = new Object();

		this.projectDirPath = projectDirPath;

		dontUserSaveProjectDataRecords = new HashSet<Class>();
		dontUserSaveProjectDataRecords.add(DetectedSampleVariantTuple.class);
		dontUserSaveProjectDataRecords.add(CanonicalVariant.class);
        computationParameters = new ComputationParameters(this);
		
		init(eventHub);

		// A failed legacy load is only logged, and leaves the object an ordinary, non-legacy
		// project.
		if (isLegacyProject) {
			// Try and load as a legacy project. Note that
			// its ok if the load fails
			try {
				oldProjectClassObj = new LegacyProject(projectDirPath);
			} catch(Exception e) {
				LOG.info("Could not load: " + projectDirPath + '.', e);
				oldProjectClassObj = null;
			}
		}
	}

	public final boolean isLegacyProject() {
		return oldProjectClassObj != null;
	}

	/**
	 * Keeps the hub silent while fresh indexes, managers and record sets are built, then registers
	 * the project as a listener of its own hub, which is how receiveAddition, receiveRemoval and
	 * receiveChange get to mark it modified.
	 */
	private void init(EventHubAdapter<AmpliconProject> eventHub) {
		this.eventHub = eventHub;
		eventHub.setModel(this);
		eventHub.setSilent(true);

		referenceToVariant = new ReferenceToVariant();
		referenceToAmplicon = new ReferenceToAmplicon();
		readDataGroupToReadData = new ReadDataGroupToReadData();
        midGroupToMidSequence = new MIDGroupToMIDSequence();

		readDataToSample = new ReadDataToSample();
		readDataToReadDataMuxTuple = new ReadDataToReadDataMuxTuple();
        muxToReadDataMuxTuple = new MuxToReadDataMuxTuple();
        muxToMuxMID1Tuple = new MuxToMuxMID1Tuple();
		muxToMuxMID2Tuple = new MuxToMuxMID2Tuple();
		muxToMuxMapTuple = new MuxToMuxMapTuple();
		muxMIDsToMuxMapTuple = new MuxMIDsToMuxMapTuple();
        mid1ToMuxMID1Tuple = new MID1ToMuxMID1Tuple();
        mid2ToMuxMID2Tuple = new MID2ToMuxMID2Tuple();

        sampleToDetectedSampleVariant = new SampleToDetectedSampleVariant();

		readDataSampleToReadDataSampleAmpliconTuple = new ReadDataSampleToReadDataSampleAmpliconTuple();
		readDataMuxToReadDataMuxAmpliconTuple = new ReadDataMuxToReadDataMuxAmpliconTuple();
		sampleToSampleAmpliconTuple = new SampleToSampleAmpliconTuple();
		ampliconToSampleAmpliconTuple = new AmpliconToSampleAmpliconTuple();
		sampleAmpliconToReadDataSampleAmpliconTuple = new SampleAmpliconToReadDataSampleAmpliconTuple();
		sampleToMuxMapTuple = new SampleToMuxMapTuple();

		idManager = new ProjectDataRecordIdManager();
        variantContentManager = new VariantContentManager(this);
        detectedVariantManager = new DetectedVariantManager(this);
		activeSet = new HashSet<ProjectDataRecord>();
		activeProjectDataRecordCounts = new HashMap<Class<? extends ProjectDataRecord>,Integer>();
		classToRecordSet = new HashMap<Class<? extends ProjectDataRecord>,Set<? extends ProjectDataRecord>>();
        uncommittedFileDeletes = new HashSet<File>();
		// Assigned directly rather than through setModified, so no change event is fired during
		// setup.
		isIncomingSffReset = false;
		isModified = false;

		eventHub.addListener(this);
		eventHub.setSilent(false);
	}

	public final EventHubAdapter<AmpliconProject> getEventHub() {
		return eventHub;
	}

	/**
	 * Fills the project with random variant data and saves it, with a callback that only logs
	 * whichever warning it gets. The random amplicons are generated after the save, so they are
	 * not in the definition file written here. The hub stays silent for the whole run.
	 */
	public final void initTestingData() {		

		eventHub.setSilent(true);
		int numRef = 1;
		int numVarPerRef = 1000;
		int numSamp = 100;
		DetectedSampleVariantTuple.generateRandom(this, numRef, numVarPerRef, numSamp);

        // Creates the variant output directory before saving so the statistics written below have
        // somewhere to go.
        UpdateComputations.createVariantOutputDirectory(this, null);

		// Save the results to the contents file
		userSave(new SaveCallback() {
			public void warnInUse() {
				LOG.error("warnInUse??? during initTestingData()");
			}

			public void warnInvalidSetup() {
				LOG.error("warnInvalidSetup??? during initTestingData()");
			}

			public void warnNotSaved() {
				LOG.error("warnNotSaved??? during initTestingData()");
			}

			public void warnUserCannotSave() {
				LOG.error("warnUserCannotSave??? during initTestingData()");
			}

			public void notifyDoesNotHaveOwnership() {
				LOG.error("notifyDoesNotHaveOwnership??? during initTestingData()");
			}

			public void notifyHasOwnership() {
				LOG.error("notifyHasOwnership??? during initTestingData()");
			}

			public void notifyOtherLostOwnership() {
				LOG.error("notifyOtherLostOwnership??? during initTestingData()");
			}
			
		});

        try {
            UpdateComputations.saveComputedVariantStatistics(this, null);
        } catch (IOException e) {
            LOG.error("During autogeneration of data couldn't saved synthetic computed variant statistics");
        }

		int numRefArg = 10;
		int numAmpPerRef = 5;
		Amplicon.generateRandom(this, numRefArg, numAmpPerRef);
		eventHub.setSilent(false);
	}

	/** 
	 * Regenerates fake variant data on an existing project.
	 */
	public final void newBogusVariantData() {
		// Populates the project with example variant data and then runs the example usage over it.
		DetectedSampleVariantTuple.testingExamplePopulateData(this);
		DetectedSampleVariantTuple.testingExampleUsingData(this);
    }

	/**
	 * Returns the number of active records of the given type, or -1 if the
	 * type is not a ProjectDataRecord.
	 */
	public final int getCount(final ProjectDataRecordType pdrType) {
		// Counts are kept per exact runtime class, so a subclass's records are not included in its
		// parent type's count; a type never added gives 0.
		Class<?> recordClass = pdrType.getTypeClass();

		if (!ProjectDataRecord.class.isAssignableFrom(recordClass)) {
			return -1;
		}

		Integer iCount = activeProjectDataRecordCounts.get(recordClass);
		if (iCount == null) {
			return 0;
		}

		return iCount.intValue();
	}

    public final VariantContentManager getVariantContentManager() {
		return variantContentManager;
	}

    /**
     * Adds increment to the stored count for the record's exact class. If the result drops below
     * zero it is logged and replaced by a real recount of active records of that class.
     */
    private void updateClassCount(ProjectDataRecord pdr, int increment) {
        Class<? extends ProjectDataRecord> pdrClass = pdr.getClass();
        Integer classCount = activeProjectDataRecordCounts.get(pdrClass);
        int currCount = classCount==null ? 0 : classCount;
        currCount += increment;
        if (currCount < 0) {
            LOG.error("Class count for "+pdrClass+" has gone negative!");
            // At this point the record has already been taken out of the active set, so the
            // recount reflects the state after the removal.
            currCount = getActiveRecordsOfType(pdrClass).size();
        }
        activeProjectDataRecordCounts.put(pdrClass, currCount);
    }

    private void addToActiveSet(ProjectDataRecord pdr) {
        activeSet.add(pdr);
        updateClassCount(pdr, 1);
    }

    private void removeFromActiveSet(ProjectDataRecord pdr) {
        activeSet.remove(pdr);
        updateClassCount(pdr, -1);
    }

	/**
	 * Marks the project modified unless the class is excluded, names a primary record only when
	 * tryToName is set and it has no name yet, puts it in the active set, clears both flags, runs
	 * its add effect and finally fires an addition event unless the hub is silent.
	 */
	public final void add(ProjectDataRecord pdr, boolean tryToName) {
		if (dontUserSaveProjectDataRecords == null || !dontUserSaveProjectDataRecords.contains(pdr.getClass()))
			setModified(true);
	    if (tryToName && pdr instanceof PrimaryProjectDataRecord) {
	    	PrimaryProjectDataRecord pPdr = (PrimaryProjectDataRecord)pdr;
	    	if (pPdr.getName() == null)
	    		pPdr.setName(generateUniqueName(pPdr));
	    }

        addToActiveSet(pdr);

		// Both flags are cleared so a record that was removed earlier comes back as a plain live
		// record.
		pdr.setMarkedDeleted(false);
		pdr.setMarkedUpdated(false);

		// The add effect runs after the record is active, so anything it does sees the record as
		// part of the project.
		pdr.doAddEffect();
        if (! eventHub.isSilent())
        	eventHub.fireAddition(eventHub.createAddition(this, pdr, pdr.getClass(), -1));
	}

	/**
	 * Put a created PDR into the active set and fire the addition event.
	 */
	public final void add(ProjectDataRecord pdr) {
		add(pdr, false);
	}

    /**
     * The id is read before removal; after remove marks the record deleted it is dropped from the
     * per-class set and from the id manager, so a later lookup by that id finds nothing and
     * makeProjectDataRecord with that id builds a new object.
     */
    public final void expunge(ProjectDataRecord pdr) {
        String recordId = pdr.getRecordId();
        remove(pdr);
        classToRecordSet.get(pdr.getClass()).remove(pdr);
        idManager.removeRecord(recordId);
    }

    public final void expunge(Collection<? extends ProjectDataRecord> selections) {
        // Copied first because the given collection may be one of this project's own sets, for
        // example the live set from getAllRecordsOfType, which expunge changes during the loop.
        List<ProjectDataRecord> pdrList = new ArrayList<ProjectDataRecord>(selections);
        for (ProjectDataRecord projectDataRecord : pdrList) {
            expunge(projectDataRecord);  // check canRemove?
        }
    }

	/**
     * Delete a specific PDR from the project. If it is active it is marked
     * deleted and taken out of the active set; the removal event is fired
     * in any case.
     */
    public final void remove(ProjectDataRecord pdr) {
        // A record already marked deleted returns at once, with no event.
        if (pdr.isMarkedDeleted())
            return;

        // Only an active record has its state changed; an inactive one only gets the removal
        // event. Unlike add, the event below is fired without checking whether the hub is silent.
        if (pdr.isActiveRecord()) {
            if (dontUserSaveProjectDataRecords == null || !dontUserSaveProjectDataRecords.contains(pdr.getClass()))
            	setModified(true);

            // Marked deleted before the remove effect runs and before leaving the active set, so
            // code called from doRemoveEffect already sees it as deleted.
            pdr.setMarkedDeleted(true);
		    pdr.doRemoveEffect();

            removeFromActiveSet(pdr);
        }

        // We fire it here to reflect changes in the object
        eventHub.fireRemoval(eventHub.createRemoval(
                this, pdr, pdr.getClass(), -1));
    }

    public final void remove(Collection<? extends ProjectDataRecord> selections) {
        // Copied for the same reason as in expunge, so the caller may pass a set that changes
        // while records are removed.
        List<ProjectDataRecord> pdrList = new ArrayList<ProjectDataRecord>(selections);
        for (ProjectDataRecord projectDataRecord : pdrList) {
            remove(projectDataRecord);  // check canRemove?
        }
    }

	/**
	 * Builds a new ProjectDataRecord of given type and adds it to the project database.
	 */
	public final void add(ProjectDataRecordType pdrType, boolean tryToName) {
		// Unlike add(pdr, true), which names only unnamed records, this always overwrites the new
		// record's name when tryToName is set, and then adds it without further naming.
		ProjectDataRecord pdr = makeProjectDataRecord(pdrType);
		if (tryToName && pdr instanceof PrimaryProjectDataRecord) {
	    	PrimaryProjectDataRecord pPdr = (PrimaryProjectDataRecord)pdr;
    		pPdr.setName(generateUniqueName(pPdr));
	    }
		add(pdr);
	}

	/**
	 * Given a path of PDR's returns an array of potential PDR types to be added
	 * to it. Delegates the work to a ChildContextVisitor.
	 */
	public final ProjectDataRecordType [] getPotentialChildTypes(ProjectDataRecordPath pdrs) {
		// When the path has no last element, no visit happens and the visitor's initial list is
		// returned.
		ChildContextVisitor childContextVisitor = new ChildContextVisitor(pdrs);

		if (childContextVisitor.getLastPathElement() != null) {
			childContextVisitor.getLastPathElement().accept(childContextVisitor);
		}

		return childContextVisitor.getListedChildTypes();
	}

	/**
     * Return true if and only if the given ProjectDataRecord is active
     * @param pdr ProjectDataRecord to be tested
     * @return True if active, false otherwise
     */
    public final boolean isActive(ProjectDataRecord pdr) {
        // Based on the active set only, not on the record's own deleted flag.
        return activeSet.contains(pdr);
    }

	/**
	 * Return the project directory path.
	 */
	public final String getProjectDirPath() {
		// May be null for a project made without a directory.
		return projectDirPath;
	}

	public final File getProjectDir() {
		String dirPath = getProjectDirPath();
		return dirPath == null ? null : new File(dirPath);
	}

	public final File getSffFile(ReadSpecifier readSpec) {
		// A legacy project maps the read id straight to its own file name.
		if (oldProjectClassObj != null) { // legacy project
			return new File(oldProjectClassObj.getSffFile(readSpec.getReadId()));
		}

		ReadData readData = readSpec.getReadData();

		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());

		// Without read data the file name comes from the read id: "ABCDEFGHIJ0123" gives
		// "ABCDEFGHI.sff" in the application sff directory. A read id shorter than nine characters
		// makes substring throw.
		if (readData == null) {
			// the first characters of the read id name the sff file
			int readIdLen = 9;
			String putativeFile = readSpec.getReadId().substring(0,readIdLen)+".sff";
			return new File(fs.getApplicationSffDir(), putativeFile);
		}

		// Here the current path is always treated as relative to the sff directory, unlike
		// getSffFile(ReadData), which keeps an absolute path as it is.
		return new File(fs.getApplicationSffDir(), readData.getCurrentPath());
	}

    public final File getSffFile(ReadData readData) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
        File currentPath = new File(readData.getCurrentPath());
		// An absolute current path is used unchanged; a relative one such as "run1.sff" resolves
		// to the application sff directory plus "run1.sff".
		return currentPath.isAbsolute() ? currentPath : new File(fs.getApplicationSffDir(), currentPath.getPath());
    }

    /**
     * Answers which file a save would end up with: a copy waiting in the incoming directory wins,
     * a file scheduled for deletion gives null, and otherwise the current file is returned.
     */
    public final File getNextSaveSffFile(ReadData readData) {
        File currSffFile = getSffFile(readData);
        File nextFile = new File(getIncomingSffDir(), currSffFile.getName());
        // a file already in the incoming dir takes precedence
        if (nextFile.exists())
            return nextFile;
        // reset to null if the currSffFile was deleted
        boolean deleteFound = false;
        // File.equals compares path names, so this only matches a delete scheduled with the same
        // path that getSffFile builds, as scheduleSffFileDelete does.
        for (File toDelete : getUncommittedFileDeletes())
            if (toDelete.equals(currSffFile)) {
                deleteFound = true;
                break;
            }
        if (deleteFound)
            return null;
        return currSffFile;
    }

    public final File getAutoDiscoveredVariantFile(Sample sample, ReferenceSequence refSeq) {
		return new File(getAlignmentFilePrefix(sample, refSeq)+".varDefs.txt");
	}

	/**
	 * Joins the per sample and reference alignment directory with "<sampleId>_vs_<referenceId>";
	 * for ids "S1" and "R2" the prefix ends in "S1_vs_R2" and the file getters append suffixes
	 * such as ".readAlign.txt".
	 */
	public final String getAlignmentFilePrefix(Sample sample, ReferenceSequence refSeq) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return new File(fs.getSampleReferenceAlignmentDir(sample, refSeq), sample.getRecordId()+"_vs_"+refSeq.getRecordId()).getPath();
	}

	public final File getAlignmentResultsDir() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getRootSampleReferenceAlignmentDir();
	}
	
	public final File getTrimmingResultsDir() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getRootReadTrimDataDir();
	}

	/**
	 * Each computation keeps its input cache file inside the result directory it describes, one
	 * per sample and reference pair or per read data.
	 */
	public final File getAlignmentComputationInputCachedInfo(Sample sample, ReferenceSequence refSeq) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return new File(fs.getSampleReferenceAlignmentDir(sample, refSeq), "computationInputCache.txt");
	}

	public final File getReadDataTrimComputationInputCachedInfo(ReadData rd) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return new File(fs.getReadTrimDataDir(rd), "computationInputCache.txt");
	}

	/**
	 * The type string "consensusId" selects the global alignment file and "id" the consensus
	 * alignment file; any other string is logged and gives null.
	 */
	public final File getAlignmentFileOfType(String alignmentType, Sample sample, ReferenceSequence refSeq) {
		if (alignmentType.equals("consensusId")) {
			return getGlobalAlignmentFile(sample, refSeq);
		} else if (alignmentType.equals("id")) {
			return getConsensusAlignmentFile(sample, refSeq);
		} else {
			LOG.error("Received unexpected alignment type "+alignmentType);
			return null;
		}
	}

	/**
	 * Return the file from which global alignments can be found.
	 */
	public final File getGlobalAlignmentFile(Sample sample, ReferenceSequence refSeq) {
		// A legacy project has one alignment file for all samples and references, so both
		// arguments are ignored there.
		if (oldProjectClassObj != null) { // legacy project
			return new File(oldProjectClassObj.getConsensusToReferenceAlignmentFile());
		}
		return new File(getAlignmentFilePrefix(sample, refSeq)+".consensusAlign.txt");
	}

	/**
	 * Validity is recorded only by whether an empty marker file exists; the other mark methods
	 * below follow the same pattern, and the result of delete is not checked.
	 */
	public final void markGlobalAlignmentResultValidity(Sample sample, ReferenceSequence refSeq, boolean isValid) throws IOException {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getSampleReferenceAlignmentValidityMarker(sample, refSeq);
		if (isValid) {
			if (!validityFile.exists())
				validityFile.createNewFile();
		} else {
			validityFile.delete();
		}
	}

	/**
	 * A separate marker flags a valid alignment that came out empty, read back by
	 * hasNonEmptyGlobalAlignmentResult.
	 */
	public final void markGlobalAlignmentResultAsEmpty(Sample sample, ReferenceSequence refSeq, boolean isEmpty) throws IOException {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File isEmptyFile = fs.getSampleReferenceAlignmentEmptyMarker(sample, refSeq);
		if (isEmpty) {
			if (!isEmptyFile.exists())
				isEmptyFile.createNewFile();
		} else {
			isEmptyFile.delete();
		}
	}

	public final void markReadDataTrimValidity(ReadData rd, boolean isValid) throws IOException {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getReadDataTrimValidityMarker(rd);
		if (isValid) {
			if (!validityFile.exists())
				validityFile.createNewFile();
		} else {
			validityFile.delete();
		}
	}

	public final void markReadDataDemultiplexValidity(ReadData rd, boolean isValid) throws IOException {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getReadDataDemultiplexValidityMarker(rd);
		if (isValid) {
			if (!validityFile.exists())
				validityFile.createNewFile();
		} else {
			validityFile.delete();
		}
	}

	/**
	 * Trim validity rests on the marker alone, without checking any output file.
	 */
	public final boolean isReadDataTrimValid(ReadData rd) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getReadDataTrimValidityMarker(rd);
		return validityFile.exists();
	}

	public final boolean isReadDataDemultiplexValid(ReadData rd) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getReadDataDemultiplexValidityMarker(rd);
		return validityFile.exists();
	}

	/**
	 * Puts the cache beside the variant output file, with ".inputCache" appended to its name:
	 * "data.txt" gives "data.txt.inputCache".
	 */
	public final File getVariantScanComputationInputCachedInfo(Sample sample, ReferenceSequence refSeq) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File outputFile = fs.getSampleVariantDataFile(sample, refSeq);
		return new File(outputFile.getParentFile(), outputFile.getName() + ".inputCache");
	}

	public final File getSampleVariantDataFile(Sample sample, ReferenceSequence refSeq) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getSampleVariantDataFile(sample, refSeq);
	}

	public final void markSampleVariantValidity(Sample sample, ReferenceSequence refSeq, boolean isValid) throws IOException {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getSampleVariantValidityMarker(sample, refSeq);
		if (isValid) {
			if (!validityFile.exists())
				validityFile.createNewFile();
		} else {
			validityFile.delete();
		}
	}

	/**
	 * Needs both the marker and the output file, so a deleted output file makes the result invalid
	 * even if the marker remains.
	 */
	public final boolean isSampleVariantValid(Sample sample, ReferenceSequence refSeq) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getSampleVariantValidityMarker(sample, refSeq);
		File outputFile = getSampleVariantDataFile(sample, refSeq);

		return validityFile.exists() && outputFile.exists();
	}

	public final boolean hasGlobalAlignmentResult(Sample sample, ReferenceSequence refSeq) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		// A result counts only when the marker and the alignment file both exist.
		return fs.getSampleReferenceAlignmentValidityMarker(sample, refSeq).exists() &&
				getGlobalAlignmentFile(sample, refSeq).exists();
	}

	public final boolean hasNonEmptyGlobalAlignmentResult(Sample sample, ReferenceSequence refSeq) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		// An empty-marked result is still a result for hasGlobalAlignmentResult, but not here.
		return hasGlobalAlignmentResult(sample, refSeq) &&
			   !fs.getSampleReferenceAlignmentEmptyMarker(sample, refSeq).exists();
	}


	/**
	 * True only when the amplicon belongs to the sample, has a reference, the pair has an
	 * alignment result, and the amplicon id file reports a positive read count for it.
	 */
	public final boolean hasGlobalAlignmentResult(Sample sample, Amplicon amplicon) {
		ReferenceSequence refSeq = amplicon.getReferenceSeq();
		boolean isPossible = sample.getAmplicons().contains(amplicon) && refSeq != null && hasGlobalAlignmentResult(sample, refSeq);

		if (isPossible) {
			try {
				File ampIdFile = getAmpliconIdFile(sample, refSeq);
				AmpliconReadContentSummary ampsInFile = AmpliconReadContentSummary.makeFrom(ampIdFile);
				// An amplicon listed with a count of zero gives false; any failure reading the id
				// file falls to the catch below, which answers true.
				return ampsInFile.contains(amplicon) && ampsInFile.getCount(amplicon) > 0;
			} catch(Exception e) { 
				// If the amplicon ids can't be read, assume a result exists
				return true;
			}
		}

		return false;
	}

	/**
	 * These three overloads scan active samples only and stop at the first sample that has a
	 * result.
	 */
	public final boolean hasGlobalAlignmentResult(ReferenceSequence refSeq) {
		boolean foundResult = false;
		for (Sample samp : getSamples()) {
			if (hasGlobalAlignmentResult(samp, refSeq)) {
				foundResult = true;
				break;
			}
		}
		return foundResult;
	}

	public final boolean hasNonEmptyGlobalAlignmentResult(ReferenceSequence refSeq) {
		boolean foundResult = false;
		for (Sample samp : getSamples()) {
			if (hasNonEmptyGlobalAlignmentResult(samp, refSeq)) {
				foundResult = true;
				break;
			}
		}
		return foundResult;
	}

	public final boolean hasGlobalAlignmentResult(Amplicon amplicon) {
		boolean foundResult = false;
		for (Sample samp : getSamples()) {
			if (hasGlobalAlignmentResult(samp, amplicon)) {
				foundResult = true;
				break;
			}
		}
		return foundResult;
	}

	/**
	 * Return the File that contains the read alignments.
	 */
	public final File getConsensusAlignmentFile(Sample sample, ReferenceSequence refSeq) {
		if (oldProjectClassObj != null) { // legacy project
			return new File(oldProjectClassObj.getReadToConsensusAlignmentFile());
		}
		return new File(getAlignmentFilePrefix(sample, refSeq)+".readAlign.txt");
	}

	/**
	 * Return the file containing the signal distributions.
	 */
	public final File getSignalDistributionFile(Sample sample, ReferenceSequence refSeq) {
		return new File(getAlignmentFilePrefix(sample, refSeq)+".signalDist.txt");
	}

	/**
	 * Return the File that maps consensus sequences in the consensus alignment file to amplicons.
	 */
	public final File getAmpliconIdFile(Sample sample, ReferenceSequence refSeq) {
		// Legacy projects have no amplicon id file, so callers get null.
		if (oldProjectClassObj != null) { // legacy project
			return null;
		}
		return new File(getAlignmentFilePrefix(sample, refSeq)+".ampIds.txt");
	}

	public final File getSffDir() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getApplicationSffDir();
	}

	public final File getIncomingSffDir() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getApplicationIncomingSffDir();
	}

	/**
	 * Return the computation kill file.
	 */
	public final File getComputationKillFile() {
		// The file getters below each build a fresh file-system helper from the project directory,
		// so they always reflect the current directory path.
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getComputationKillFile();
	}

	/**
	 * Return the project write ownership file.
	 */
	public final File getProjectWriteOwnershipFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getProjectWriteOwnershipFile();
	}

	/**
	 * Exclusive lock for things other than data
	 */
	public final File getProjectLockFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getProjectLockFile();
	}

	/**
	 * Return lock file for loading or saving project as a whole
	 */
	public final File getProjectDefnLockFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getProjectDefnLockFile();
	}

	/**
	 * Used for checking whether there is a computation running in the project.
	 */
	public final File getProjectComputingMarkerFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getProjectComputingMarkerFile();
	}

	public final File getProjectComputingFinalStatusFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getProjectComputingFinalStatusFile();
	}

	public final Optional<List<ComputationTaskDescription>> getCurrentComputationTasks() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getCurrentComputationTasks();
	}

	public final Optional<Date> getComputationModificationDate() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getComputationModificationDate();

	}

	/**
	 * The list holds a single root task marked running and named after the project, so the project
	 * description must be set first.
	 */
	public final List<ComputationTaskDescription> getStartingComputationTasks() {
		RootComputationTaskDescription initial =
			new RootComputationTaskDescription();
		initial.setDescription("Starting Computation for "+getAmpliconProjectDescription().getName());
		initial.setState(ComputationTaskDescription.State.RUNNING);
		ArrayList<ComputationTaskDescription> list = new ArrayList<ComputationTaskDescription>();
		list.add(initial);
		return list;
	}

	/**
	 * Synchronizing on the root keeps callers in this process that publish the same task tree from
	 * writing at once; the file-system lock keeps other holders of the project lock out. Without
	 * the lock nothing is written, only logged.
	 */
	public final void publishComputationTasks(ComputationTaskDescription root) {
		synchronized(root) {
			FileSystemLock fl = FileSystemLock.createFileSystemLock(getProjectLockFile());
			if (fl != null) {
				try {
					AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
					fs.publishComputationTasks(root);
				}
				finally {
					// Released in finally so a failed publish does not leave the project lock
					// held.
					fl.release();
				}
			} else {
				LOG.error("Attempted to publish computation tasks without access to project lock.");
			}
		}
	}

	public final File getReadDataTrimDirectory(ReadData readData) {

		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getReadTrimDataDir(readData);
	}

	/**
	 * Return the original name of a legacy project file.
	 */
	public final String getConsensusToReferenceAlignmentFile() {
		// Only a legacy project has this name; others give null.
		if (oldProjectClassObj != null) {
			return oldProjectClassObj.getConsensusToReferenceAlignmentFile();
		}

		return null;
	}

	/**
	 * Returns the live internal set, including inactive records, or an immutable empty set for a
	 * class never built; callers that loop over it while adding or expunging records of that class
	 * must copy it first.
	 */
	public final <T extends ProjectDataRecord> Set<T> getAllRecordsOfType(final Class<T> prdType) {
		Set<T> result;
		
		result = (Set<T>) classToRecordSet.get(prdType);
		if (result == null) {
			result = Collections.emptySet();
		}

		return result;
	}

	/**
	 * Builds a new filtered snapshot and wraps it read-only, so later additions or removals are
	 * not reflected in the returned set.
	 */
	public final <T extends ProjectDataRecord> Set<T> getActiveRecordsOfType(final Class<T> prdType) {
		Set<T> allRecords = getAllRecordsOfType(prdType);
		HashSet<T> result = new HashSet<T>();
		for(T record : allRecords) {
			if (isActive(record))
				result.add(record);
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Lookup is by id alone; pdrType only shapes the return type and the log message.
	 */
	public final <T extends ProjectDataRecord> T getProjectDataRecord(Class<T> pdrType, String recId) {
		try {
			return (T) idManager.getRecord(recId);
		} catch (ClassCastException e) {
			LOG.error("Tried to retrieve "+recId+" as class "+pdrType+" but it was "+idManager.getRecord(recId).getClass()+'.');
			return null;
		}
	}

	/**
	 * With a null id no lookup is done, so a new record object is always built.
	 */
	public final <T extends ProjectDataRecord> T makeProjectDataRecord(ProjectDataRecordType pdrType) {
		return (T) makeProjectDataRecord(pdrType.getTypeClass(), null);
	}

	/**
	 * A non-null id that the id manager already knows returns that existing object, whatever its
	 * class. Otherwise the record is built through its public (AmpliconProject, String)
	 * constructor, registered in the id manager and the per-class set, but not made active;
	 * callers must still call add. Any construction failure is logged and rethrown as a
	 * RuntimeException.
	 */
	public final <T extends ProjectDataRecord> T makeProjectDataRecord(Class<T> pdrType, String recId) {
		T pdrObj = null;

		if (recId != null)
			pdrObj = (T) idManager.getRecord(recId);

		try {
			if (pdrObj == null) {
				// getConstructor finds public constructors only, so every record class needs a
				// public constructor with exactly these parameter types.
				Constructor<T> constr = pdrType.getConstructor(new Class[] { AmpliconProject.class, String.class});

				pdrObj = constr.newInstance(new Object[] { this, recId });
				idManager.addRecord(pdrObj);

				// Keyed by the requested class, which is also the runtime class of the new object,
				// so expunge can find it again through getClass.
				Set<T> pdrSet = (Set<T>)classToRecordSet.get(pdrType);
				if (pdrSet == null) {
					pdrSet = new HashSet<T>();
					classToRecordSet.put(pdrType, pdrSet);
				}
				pdrSet.add(pdrObj);
			}
		} catch (Exception e) {
			LOG.error(e);
			throw new RuntimeException( "Can't construct new "+pdrType.getName()+" ProjectDataRecord object", e);
		}

		recId = pdrObj.getRecordId();
		// Only the first character is compared: "I12" makes the record internal-only, "S12" does
		// not.
		if (recId.charAt(0) == intRecordIdPrefix.charAt(0))
			pdrObj.setInternalOnly(true);

		return pdrObj;
	}

	/**
	 * The typed make and get methods below all go through makeProjectDataRecord and
	 * getProjectDataRecord with a fixed class.
	 */
	public final ReferenceSequence makeReferenceSequence() {
		return makeProjectDataRecord(ReferenceSequence.class, null);
	}

	public final ReferenceSequence makeReferenceSequence(String recId) {
		return makeProjectDataRecord(ReferenceSequence.class, recId);
	}

	public final ReferenceSequence getReferenceSequence(String recId) {
		return getProjectDataRecord(ReferenceSequence.class, recId);
	}

	public final MIDSequence makeMIDSequence() {
		return makeProjectDataRecord(MIDSequence.class, null);
	}

	public final MIDSequence makeMIDSequence(String recId) {
		return makeProjectDataRecord(MIDSequence.class, recId);
	}

	public final MIDSequence getMIDSequence(String recId) {
		return getProjectDataRecord(MIDSequence.class, recId);
	}

	public final MIDGroup makeMIDGroup() {
		return makeProjectDataRecord(MIDGroup.class, null);
	}

	public final MIDGroup makeMIDGroup(String recId) {
		return makeProjectDataRecord(MIDGroup.class, recId);
	}

	public final MIDGroup getMIDGroup(String recId) {
		return getProjectDataRecord(MIDGroup.class, recId);
	}

	public final Mux makeMux() {
		return makeProjectDataRecord(Mux.class, null);
	}

	public final Mux makeMux(String recId) {
		return makeProjectDataRecord(Mux.class, recId);
	}

	public final Mux getMux(String recId) {
		return getProjectDataRecord(Mux.class, recId);
	}

	public final MuxDesign makeMuxDesign() {
		return makeProjectDataRecord(MuxDesign.class, null);
	}

	public final MuxDesign makeMuxDesign(String recId) {
		return makeProjectDataRecord(MuxDesign.class, recId);
	}

	public final MuxDesign getMuxDesign(String recId) {
		return getProjectDataRecord(MuxDesign.class, recId);
	}

	public final MuxMapTuple makeMuxMapTuple() {
		return makeProjectDataRecord(MuxMapTuple.class, null);
	}

	public final MuxMapTuple makeMuxMapTuple(String recId) {
		return makeProjectDataRecord(MuxMapTuple.class, recId);
	}

	public final MuxMapTuple getMuxMapTuple(String recId) {
		return getProjectDataRecord(MuxMapTuple.class, recId);
	}

	public final MuxMID1Tuple makeMuxMID1Tuple() {
		return makeProjectDataRecord(MuxMID1Tuple.class, null);
	}

	public final MuxMID1Tuple makeMuxMID1Tuple(String recId) {
		return makeProjectDataRecord(MuxMID1Tuple.class, recId);
	}

	public final MuxMID1Tuple getMuxMID1Tuple(String recId) {
		return getProjectDataRecord(MuxMID1Tuple.class, recId);
	}

	public final MuxMID2Tuple makeMuxMID2Tuple() {
		return makeProjectDataRecord(MuxMID2Tuple.class, null);
	}

	public final MuxMID2Tuple makeMuxMID2Tuple(String recId) {
		return makeProjectDataRecord(MuxMID2Tuple.class, recId);
	}

	public final MuxMID2Tuple getMuxMID2Tuple(String recId) {
		return getProjectDataRecord(MuxMID2Tuple.class, recId);
	}

	public final Variant makeVariant() {
		return makeProjectDataRecord(Variant.class, null);
	}

	public final Variant makeVariant(String recId) {
		return makeProjectDataRecord(Variant.class, recId);
	}

	public final Variant getVariant(String recId) {
		return getProjectDataRecord(Variant.class, recId);
	}

	public final CanonicalVariant makeCanonicalVariant() {
		return makeProjectDataRecord(CanonicalVariant.class, null);
	}

	public final CanonicalVariant makeCanonicalVariant(String recId) {
		return makeProjectDataRecord(CanonicalVariant.class, recId);
	}

	public final CanonicalVariant getCanonicalVariant(String recId) {
		return getProjectDataRecord(CanonicalVariant.class, recId);
	}

	public final Amplicon makeAmplicon() {
		return makeProjectDataRecord(Amplicon.class, null);
	}

	public final Amplicon makeAmplicon(String recId) {
		return makeProjectDataRecord(Amplicon.class, recId);
	}

	public final Amplicon getAmplicon(String recId) {
		return getProjectDataRecord(Amplicon.class, recId);
	}

	public final SequenceBlueprint makeSequenceBlueprint() {
		return makeProjectDataRecord(SequenceBlueprint.class, null);
	}

	public final SequenceBlueprint makeSequenceBlueprint(String recId) {
		return makeProjectDataRecord(SequenceBlueprint.class, recId);
	}

	public final SequenceBlueprint getSequenceBlueprint(String recId) {
		return getProjectDataRecord(SequenceBlueprint.class, recId);
	}

	public final AmpliconProjectDescription makeAmpliconProjectDescription() {
		return makeProjectDataRecord(AmpliconProjectDescription.class, null);
	}

	public final AmpliconProjectDescription makeAmpliconProjectDescription(String recId) {
		return makeProjectDataRecord(AmpliconProjectDescription.class, recId);
	}

	public final AmpliconProjectDescription getAmpliconProjectDescription(String recId) {
		return getProjectDataRecord(AmpliconProjectDescription.class, recId);
	}

	public final ReadDataMuxAmpliconTuple makeReadDataMuxAmpliconTuple() {
		return makeProjectDataRecord(ReadDataMuxAmpliconTuple.class, null);
	}

	public final ReadDataMuxAmpliconTuple makeReadDataMuxAmpliconTuple(String recId) {
		return makeProjectDataRecord(ReadDataMuxAmpliconTuple.class, recId);
	}

	public final ReadDataMuxAmpliconTuple getReadDataMuxAmpliconTuple(String recId) {
		return getProjectDataRecord(ReadDataMuxAmpliconTuple.class, recId);
	}

	public final ReadDataSampleAmpliconTuple makeReadDataSampleAmpliconTuple() {
		return makeProjectDataRecord(ReadDataSampleAmpliconTuple.class, null);
	}

	public final ReadDataSampleAmpliconTuple makeReadDataSampleAmpliconTuple(String recId) {
		return makeProjectDataRecord(ReadDataSampleAmpliconTuple.class, recId);
	}

	public final ReadDataSampleAmpliconTuple getReadDataSampleAmpliconTuple(String recId) {
		return getProjectDataRecord(ReadDataSampleAmpliconTuple.class, recId);
	}

	public final ReadDataMuxTuple makeReadDataMuxTuple() {
		return makeProjectDataRecord(ReadDataMuxTuple.class, null);
	}

	public final ReadDataMuxTuple makeReadDataMuxTuple(String recId) {
		return makeProjectDataRecord(ReadDataMuxTuple.class, recId);
	}

	public final ReadDataMuxTuple getReadDataMuxTuple(String recId) {
		return getProjectDataRecord(ReadDataMuxTuple.class, recId);
	}

	public final ReadData makeReadData() {
		return makeProjectDataRecord(ReadData.class, null);
	}

	public final ReadData makeReadData(String recId) {
		return makeProjectDataRecord(ReadData.class, recId);
	}

	public final ReadData getReadData(String recId) {
		return getProjectDataRecord(ReadData.class, recId);
	}

	public final ReadDataGroup makeReadDataGroup() {
		return makeProjectDataRecord(ReadDataGroup.class, null);
	}

	public final ReadDataGroup makeReadDataGroup(String recId) {
		return makeProjectDataRecord(ReadDataGroup.class, recId);
	}

	public final ReadDataGroup getReadDataGroup(String recId) {
		return getProjectDataRecord(ReadDataGroup.class, recId);
	}

	public final Sample makeSample() {
		return makeProjectDataRecord(Sample.class, null);
	}

	public final Sample makeSample(String recId) {
		return makeProjectDataRecord(Sample.class, recId);
	}

	public final Sample getSample(String recId) {
		return getProjectDataRecord(Sample.class, recId);
	}

	public final SampleAmpliconTuple makeSampleAmpliconTuple() {
		return makeProjectDataRecord(SampleAmpliconTuple.class, null);
	}

	public final SampleAmpliconTuple makeSampleAmpliconTuple(String recId) {
		return makeProjectDataRecord(SampleAmpliconTuple.class, recId);
	}

	public final SampleAmpliconTuple getSampleAmpliconTuple(String recId) {
		return getProjectDataRecord(SampleAmpliconTuple.class, recId);
	}

	public final DetectedSampleVariantTuple makeDetectedSampleVariantTuple() {
		return makeProjectDataRecord(DetectedSampleVariantTuple.class, null);
	}

	public final DetectedSampleVariantTuple makeDetectedSampleVariantTuple(String recId) {
		return makeProjectDataRecord(DetectedSampleVariantTuple.class, recId);
	}

	public final DetectedSampleVariantTuple getDetectedSampleVariantTuple(String recId) {
		return getProjectDataRecord(DetectedSampleVariantTuple.class, recId);
	}

	/**
	 * These getters return read-only snapshots of active records of one class.
	 */
	public final Set<DetectedSampleVariantTuple> getDetectedSampleVariantTuples() {
		return getActiveRecordsOfType(DetectedSampleVariantTuple.class);
	}

	public final Set<Variant> getVariants() {
		return getActiveRecordsOfType(Variant.class);
	}

	public final Set<CanonicalVariant> getCanonicalVariants() {
		return getActiveRecordsOfType(CanonicalVariant.class);
	}

	public final Set<ReferenceSequence> getReferenceSequences() {
		return getActiveRecordsOfType(ReferenceSequence.class);
	}

	public final Set<Amplicon> getAmplicons() {
		return getActiveRecordsOfType(Amplicon.class);
	}

	public final Set<SequenceBlueprint> getSequenceBlueprints() {
		return getActiveRecordsOfType(SequenceBlueprint.class);
	}

	public final Set<ReadDataSampleAmpliconTuple> getReadDataSampleAmpliconTuples() {
		return getActiveRecordsOfType(ReadDataSampleAmpliconTuple.class);
	}

	public final Set<ReadDataGroup> getReadDataGroups() {
		return getActiveRecordsOfType(ReadDataGroup.class);
	}

	public final Set<ReadData> getReadDatas() {
		return getActiveRecordsOfType(ReadData.class);
	}

	public final Set<Sample> getSamples() {
		return getActiveRecordsOfType(Sample.class);
	}

	public final Set<MIDSequence> getMIDSequences() {
		return getActiveRecordsOfType(MIDSequence.class);
	}

	public final Set<MIDGroup> getMIDGroups() {
		return getActiveRecordsOfType(MIDGroup.class);
	}

	public final Set<Mux> getMuxes() {
		return getActiveRecordsOfType(Mux.class);
	}

	public final Set<MuxDesign> getMuxDesigns() {
		return getActiveRecordsOfType(MuxDesign.class);
	}

	public final Set<AmpliconProjectDescription> getAmpliconProjectDescriptions() {
		return getActiveRecordsOfType(AmpliconProjectDescription.class);
	}

	public final Set<SampleAmpliconTuple> getSampleAmpliconTuples() {
		return getActiveRecordsOfType(SampleAmpliconTuple.class);
	}

	/**
	 * These getters return the live sets of every record built for the class, removed ones
	 * included.
	 */
	public final Set<Variant> getAllVariants() {
		return getAllRecordsOfType(Variant.class);
	}

	public final Set<CanonicalVariant> getAllCanonicalVariants() {
		return getAllRecordsOfType(CanonicalVariant.class);
	}

	public final Set<ReferenceSequence> getAllReferenceSequences() {
		return getAllRecordsOfType(ReferenceSequence.class);
	}

	public final Set<Amplicon> getAllAmplicons() {
		return getAllRecordsOfType(Amplicon.class);
	}

	public final Set<ReadDataSampleAmpliconTuple> getAllReadDataSampleAmpliconTuples() {
		return getAllRecordsOfType(ReadDataSampleAmpliconTuple.class);
	}

	public final Set<ReadDataGroup> getAllReadDataGroups() {
		return getAllRecordsOfType(ReadDataGroup.class);
	}

	public final Set<ReadData> getAllReadDatas() {
		return getAllRecordsOfType(ReadData.class);
	}

	public final Set<Mux> getAllMuxes() {
		return getAllRecordsOfType(Mux.class);
	}

	public final Set<Sample> getAllSamples() {
		return getAllRecordsOfType(Sample.class);
	}

	public final Set<SampleAmpliconTuple> getAllSampleAmpliconTuples() {
		return getAllRecordsOfType(SampleAmpliconTuple.class);
	}

	/**
	 * Force any newly named records in the wrapper list to be unique
	 */
	public final <T extends ProjectDataRecord & PrimaryProjectDataRecord> void uniquifyNames(List<? extends RenamablePrimaryProjectDataRecordWrapper<T>> wrapperList, boolean distinctlyRenameAllNew) {
		if (wrapperList.size() == 0)
			return;

		Class<T> wrapperClass = wrapperList.get(0).getWrappedClass();
		Set<String> usedNames = new HashSet<String>();
		for (ProjectDataRecord pdr : getActiveRecordsOfType(wrapperClass)) {
			String pdrName = ((PrimaryProjectDataRecord)pdr).getName();
			if (pdrName != null)
				usedNames.add(pdrName);
		}

		// Remembers each new name's replacement, so new wrappers sharing an original name get the
		// same replacement when renames need not be distinct.
		Map<String,String> wrapperOldNameToNewName = new HashMap<String,String>();
		for (RenamablePrimaryProjectDataRecordWrapper<T> wrapper: wrapperList) {
			if (wrapper.getDelegate() == null) {
				String wrapperName = wrapper.getName();

				if (usedNames.contains(wrapperName)) {
					if (!distinctlyRenameAllNew) {
						String oldNewName = wrapperOldNameToNewName.get(wrapperName);
						if (oldNewName != null) {
							wrapper.setName(oldNewName);
							continue;
						}
					}

					String possibleName = null;
					int i = 1;
					do {
						// The prefix increment makes the first candidate end in _2.
						possibleName = wrapperName + "_" + ++i;
					} while (usedNames.contains(possibleName));
					wrapper.setName(possibleName);
					wrapperOldNameToNewName.put(wrapperName, possibleName);
					usedNames.add(possibleName);
				} else {
					// A free name maps to itself, so a second new wrapper with the same name keeps
					// it unchanged when renames need not be distinct.
					wrapperOldNameToNewName.put(wrapperName, wrapperName);
					usedNames.add(wrapperName);
				}
			}
		}
	}

    /**
     * Starts counting at one more than the number of named active records of the same class and
     * moves up until a free name is found. With basis "Sample" and names {Sample1, Sample2} the
     * answer is "Sample3"; with {Sample1, Sample3} the first try "Sample3" is taken, so "Sample4"
     * is returned.
     */
    public final String generateUniqueName(PrimaryProjectDataRecord pdr) {
        Set<String> currentNames = new HashSet<String>();
    	String nameBasis = pdr.getNameBasis();
	    for (ProjectDataRecord eachPdr : getActiveRecordsOfType(((ProjectDataRecord)pdr).getClass())) {
	        String eachName = ((PrimaryProjectDataRecord)eachPdr).getName();
	        if (eachName != null)
	            currentNames.add(eachName);
	     }
	        
	        int i = currentNames.size()+1;
	        StringBuilder possibleName = new StringBuilder(nameBasis);	
	        while (true) {
	        	possibleName.append(i);
	        	String actualName = possibleName.toString();
	    	    if (!currentNames.contains(actualName)) {
	    	        return actualName;
	    	    }
	    	    // The builder is reset to the bare basis before the next number is appended.
	    	    possibleName.delete(0,possibleName.length());
	    	    possibleName.append(nameBasis);
	    	    i++;
	    	}
    }

	/**
	 * Builds on the current name, or the name basis when there is none: a record named "X" gets
	 * "X_copy_1", or "X_copy_2" when "X_copy_1" already exists.
	 */
	public final String generateUniqueCopyName(PrimaryProjectDataRecord pdr) {
        Set<String> currentNames = new HashSet<String>();
        String currentName = pdr.getName();
        String nameBasis = (currentName == null) ? pdr.getNameBasis() : currentName;
		String copyNameBasis = nameBasis + "_copy_";
        for (ProjectDataRecord eachPdr : getActiveRecordsOfType(((ProjectDataRecord)pdr).getClass())) {
            String eachName = ((PrimaryProjectDataRecord)eachPdr).getName();
            if (eachName != null)
                currentNames.add(eachName);
        }

        int i = 1;
        StringBuilder possibleName = new StringBuilder(copyNameBasis);
        while (true) {
            possibleName.append(i);
            String actualName = possibleName.toString();
            if (!currentNames.contains(actualName)) {
                return actualName;
            }
            // Only the numeric tail is cut off, leaving the "_copy_" basis in place for the next
            // number.
            possibleName.delete(copyNameBasis.length(), possibleName.length());
            i++;
        }
    }

	/**
	 * Return an internal record id that is not yet in use.
	 */
	public final String newInternalRecordId() {
		String recordId;
		long currentMax;
		do {
			currentMax = idManager.getMaxIdAndIncrement(intRecordIdPrefix);
			recordId = intRecordIdPrefix + currentMax;
		} while(idManager.getRecord(recordId) != null);

		return recordId;
	}

	/**
	 * Same retry loop as newInternalRecordId, but with a prefix chosen by the caller.
	 */
	public final String newSysgenRecordId(String sysgenRecordIdPrefix) {
		String recordId;
		long currentMax;
		do {
			currentMax = idManager.getMaxIdAndIncrement(sysgenRecordIdPrefix);
			recordId = sysgenRecordIdPrefix + currentMax;
		} while(idManager.getRecord(recordId) != null);
		return recordId;
	}

	/**
	 * Dump all active records to the output stream
	 */
	public final void dumpContents(OutputStream os) {
		dumpContents(os, null, null);
	}

	/**
	 * Dump active records that are included (all if includeClasses is null) and not excluded to output stream
	 */
	public final boolean dumpContents(OutputStream os, Set<Class> includeClasses, Set<Class> excludeClasses) {
		Set<ProjectDataRecord> toDump;
		if (includeClasses == null) {
			if (excludeClasses == null)
				toDump = activeSet;
			else {
				toDump = new HashSet<ProjectDataRecord>();
				for (ProjectDataRecord pdr : activeSet) {
					if (!excludeClasses.contains(pdr.getClass()))
						toDump.add(pdr);
				}
			}
		} else {
			toDump = new HashSet<ProjectDataRecord>();
			if (excludeClasses == null) {
				for (ProjectDataRecord pdr : activeSet) {
					if (includeClasses.contains(pdr.getClass()))
						toDump.add(pdr);
				}
			} else {
				for (ProjectDataRecord pdr : activeSet) {
					Class pdrClass = pdr.getClass();
					if (includeClasses.contains(pdrClass) && !excludeClasses.contains(pdrClass))
						toDump.add(pdr);
				}
			}
		}

		return ProjectDataRecord.dumpContents(toDump, os);
	}
	
	public final List<String> dumpContents() {
		return ProjectDataRecord.dumpContents(activeSet);
	}

	/**
	 * Restore records from previously dumped lines
	 */
	public final void undumpContents(List<String> lines) {
		// The list is copied into an array because the static undump takes one.
		String[] uLines = new String[lines.size()];
		for (int i=0; i<lines.size(); i++)
			uLines[i] = lines.get(i);
		ProjectDataRecord.undumpContents(this, uLines);
	}

	/**
	 * The defaults are to overwrite active records, keep ids on collision, and pass no target set.
	 */
	public final void undumpContents(InputStream iStream) throws Exception {
		undumpContents(iStream, true);
	}

	public final void undumpContents(InputStream iStream, boolean overwriteActive) throws Exception {
		undumpContents(iStream, overwriteActive, false);
	}

	public final void undumpContents(InputStream iStream, boolean overwriteActive, boolean changeIdIfCollision) throws Exception {
		undumpContents(iStream, overwriteActive, changeIdIfCollision, null);
	}

	public final void undumpContents(InputStream iStream, boolean overwriteActive, boolean changeIdIfCollision, Set<? extends ProjectDataRecord> pdrSet) throws Exception {
		ProjectDataRecord.undumpContents(this, iStream, overwriteActive, changeIdIfCollision, pdrSet);
	}

	public final File getGlobalVariantConsensusDetectionFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getGlobalVariantConsensusDetectionFile();
	}

	public final File getGlobalVariantIndividualDetectionFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getGlobalVariantIndividualDetectionFile();
	}

	public final File getLegacyGlobalVariantDetectionFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getLegacyGlobalVariantDetectionFile();
	}

	public final File getGlobalVariantDefinitionFile() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getGlobalVariantDefinitionFile();
	}

	/**
	 * Return a new unique compute output directory.
	 */
	public final File getNewComputeDirectory() throws IOException {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getNewComputeDirectory();
	}

	/**
	 * Return the existing compute directories.
	 */
	public final Collection<File> getOldComputeDirectories() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getOldComputeDirectories();
	}

    /**
     * Deletes every file scheduled for deletion, stopping at the first one that is still present
     * afterwards; the pending set is kept in that case so the next save tries again. Only when
     * every delete succeeded is the set cleared and the incoming sff files committed.
     */
    private boolean commitFileImportDeletes() {
        boolean allOk = true;
        for (File toDelete : getUncommittedFileDeletes()) {
            // A file that is already gone counts as deleted: delete returns false but exists is
            // also false.
            allOk = toDelete.delete() || !toDelete.exists();
            if (!allOk) {
                LOG.error("While committing import/deletes, couldn't delete "+toDelete.getAbsolutePath());
                break;
            }
        }

        if (!allOk)
		    return allOk;
        else
            clearUncommittedFileDeletes();

		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		allOk = fs.commitIncomingSffFiles();
		return allOk;
	}

	/* Clear incoming files, give up write ownership and release listeners
	 */
	public final void close() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		if (hasControl())
			fs.clearIncomingSffFiles();

		if (projectWriteOwnership != null) {
			projectWriteOwnership.release(this);
			projectWriteOwnership = null;
		}

		release();
	}

	/**
	 * Sets the policy object that determines who has priority to modify the project.
	 */
	public final void setProjectWriteOwnership(ProjectWriteOwnership projectWriteOwnership) {
		this.projectWriteOwnership = projectWriteOwnership;
	}

	/**
	 * Returns the control of project write
	 */
	public final ProjectWriteOwnership getProjectWriteOwnership() {
		return projectWriteOwnership;
	}

	/**
	 * Removes all listeners from the event hub.
	 */
	public final void release() {
		getEventHub().removeAllListeners();
	}

	/**
	 * Return whether this session may save the project.
	 */
	public final boolean canUserSave() {
		return canUserSave(0L);
	}

	/**
	 * Return whether this session controls the project; same as canUserSave().
	 */
	public final boolean hasControl() {
		return canUserSave();
	}

	/**
	 * Same as above except the arg to projectWriteOwnership.hasOwnership
	 */
	public final boolean canUserSave(long delay) {
		// The same delay goes to the ownership check and to the cached permission check.
		boolean byPolicy = projectWriteOwnership == null || projectWriteOwnership.hasOwnership(delay);
		return byPolicy && canUserLiterallySave(delay);
	}

	/**
	 * Return whether or not we have OS write permissions to the both the current 
	 * definition file and its containing directory, by the current user. This is 
	 * different than policy requirements.
	 */
	public final boolean canUserLiterallySave() {
		return canUserLiterallySave(0L);
	}

	/**
	 * Same as canUserLiterallySave(), but the check is only redone once more than
	 * delay milliseconds have passed since the last one.
	 */
	public final boolean canUserLiterallySave(long delay) {
		// Redoes the check only when more than delay milliseconds have passed; with delay 5000 a
		// check made 3 seconds ago is reused and one made 6 seconds ago is redone. With delay 0
		// nearly every call checks again.
		if (System.currentTimeMillis() - lastCanUserLiterallySaveCheck > delay) {
			File projectDir = getProjectDir();
			boolean answer = false;
			// Without a project directory the answer is false.
			if (projectDir != null) {
				AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(projectDir);
				File defnFile = fs.getApplicationProjectDefinitionFile();
				File defnFileDir = defnFile.getParentFile();
				// Any throwable from the permission checks, such as a SecurityException, leaves
				// the answer false.
				try {
					// both dir and file need to be checked
					answer = defnFileDir.canWrite() && (!defnFile.exists() || defnFile.canWrite());
				} catch (Throwable t) {
					LOG.info("Testing if user can save project definition file:" + answer);
				}
			}

			lastCanUserLiterallySaveCheck = System.currentTimeMillis();
			lastCanUserLiterallySaveValue = answer; 
		}

		return lastCanUserLiterallySaveValue;
	}


	/**
	 * Save method that take clear into account the policy regarding responsiblity
	 * for project write ownership.  Does not guarantee whether or not the save actually
	 * succeeded since that may depend on feedback from the callback.
	 */
	public final void userSave(SaveCallback callback) {
		userSave(callback, false);
	}

	/**
	 * Save method that take clear into account the policy regarding responsiblity
	 * for project write ownership.  Does not guarantee whether or not the save actually
	 * succeeded since that may depend on feedback from the callback.
	 */
	public final void userSave(SaveCallback callback, boolean saveComputationParameters) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File backupDefnFile = fs.getApplicationProjectBackupDefinitionFile();
		File defnFile = fs.getApplicationProjectDefinitionFile();

		String projectName = getAmpliconProjectDescription().getName();
		if (projectName == null)
			projectName = "The Project";

		// A session without control never writes; it is either shown who is in control or told it
		// cannot save, and the modified flag is cleared either way.
		if (!canUserSave()) {
			if (canUserLiterallySave()) {
				getProjectWriteOwnership().showDialogWhoseInControl(callback);
			} else {
				callback.warnUserCannotSave();
			}
			// Passing false to setModified always clears the flag, so the session stops reporting
			// unsaved changes it cannot save.
			setModified(false);
			return;
		}

		if (!isValidSetup()) {
			callback.warnInvalidSetup();
			return;
		}

		// Ownership is recorded before the file lock is taken.
		if (getProjectWriteOwnership() != null)
			getProjectWriteOwnership().storeWithProjectLock(this);

		// obtain write lock
		FileSystemLock definitionLock;
		try {
			// A missing lock file is recreated on a best-effort basis; if that fails the lock
			// attempt below still goes ahead.
			File lockFile = fs.getProjectDefnLockFile();

			// Try to restore these, but if it fails, just log
			if (!lockFile.exists()) {
				try {
					lockFile.createNewFile();
				} catch(IOException e) {
					LOG.error("Project definition lockfile missing and couldn't restore it: "+lockFile.getAbsolutePath()+" :"+e);
					// Fall through and try this anyway
				}
			}

			// Any failure to obtain the lock is reported to the callback as in use and ends the
			// save with nothing written.
			definitionLock = FileSystemLock.createFileSystemLock(lockFile);
			if (definitionLock == null)
				throw new Exception("couldn't get lock on "+lockFile);

		} catch (Exception e) {
			LOG.info(e);
			callback.warnInUse();
			return;
		}

		OutputStream os = null;
		boolean anyError = false;
		try {
			if (saveComputationParameters)
				getComputationParameters().store();

			// Writing the backup first means a failed dump leaves the real definition file as it
			// was.
			os = new FileOutputStream(backupDefnFile);

			// Excluded classes, such as detected variants and canonical variants, are left out of
			// the saved file.
			boolean allOK = dumpContents(os, null, dontUserSaveProjectDataRecords);
			if (!allOK)
				throw new IOException("Couldn't save to backup file "+backupDefnFile.getAbsolutePath());

			// The definition file is only replaced once the backup is complete.
			FileUtil.copy(backupDefnFile.getAbsolutePath(), defnFile.getAbsolutePath());

			// File deletes and incoming files are committed after the definition file so the saved
			// records and files on disk change together.
			allOK = commitFileImportDeletes();
			if (!allOK)
				throw new IOException("Problem while committing imports and deletes");
			setModified(false);
		} catch (FileNotFoundException e) {
			anyError = true;
			LOG.error(e);
		} catch (IOException e) {
			anyError = true;
			LOG.error(e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					anyError = true;
					LOG.error(e.getMessage(), e);
				}
			}
			// Released in finally, so every path after the lock was taken gives it back.
			definitionLock.release();
		}

		// Orphan cleanup runs only after a fully successful save.
		if (anyError) {
			callback.warnNotSaved();
		} else {
			cleanupResultsDirectory();
		}
	}

	/**
	 * Loads the project with the write lock, warning the user through the callback
	 * if the project can't be modified.
	 */
	public final void userLoad(LoadCallback callback) throws IOException {
		// Warns through the callback when the project is read-only or owned by another session.
		load(true, true, callback);
	}

	/**
	 * Loads the project definitions into the in-memory db without user warnings.
	 * @throws IOException
	 */
	public final void load() throws IOException {
		// Takes ownership but suppresses all warnings by passing a callback that does nothing.
		load(false, true, new DummyLoadCallback());
	}

	public ComputationParameters getComputationParameters() {
		return computationParameters;
	}

	private void setComputationParameters(ComputationParameters computationParameters) {
		this.computationParameters = computationParameters;
	}

	/**
	 * First set up project-wide concerns, then populate data.
	 */
	public final void load(boolean warnIfUnmodifiable, boolean getWriteLock, LoadCallback callback) throws IOException {
		File projectDir = getProjectDir();
		if (ProjectFileSystem.isInsideMelsaToProjectDir(projectDir)) {
			// Don't load this directory as it will only confuse things.
			throw new ProjectOpacityException();
		}
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(projectDir);

		// Best-effort try to restore lock files in case they were deleted (say
		// by an inattentive administrator)
		fs.restoreLockFiles();

		// Initialize the project-wide write ownership handler
		setProjectWriteOwnership(ProjectWriteOwnership.create(this, getWriteLock));

		// Records are undumped with overwriteActive set, so existing active records with the same
		// ids are replaced.
		File defnFile = fs.getApplicationProjectDefinitionFile();

		setValidSetup(false);

		InputStream is = null;
		try {
			is = new FileInputStream(defnFile);
			undumpContents(is);
		} catch (Exception e) {
			throw new IOException("Couldn't load project definition file"+e);
		} finally {
			if (is != null) {
				is.close();
			}
		}

        // Computation parameters are reloaded after the records, replacing the instance made in
        // the constructor.
        ComputationParameters cp = new ComputationParameters(this);
        cp.load();
        setComputationParameters(cp);

		// we believe we have loaded successfully
		setValidSetup(true);
		// Records added during loading may have marked the project modified; this resets it since
		// the store now matches the file.
		setModified(false);

		// Warn the user if the project can't be modified
		if (warnIfUnmodifiable && getWriteLock) {
			// Warnings are shown only when both warnIfUnmodifiable and getWriteLock are set;
			// missing permissions take precedence over missing ownership.
			if (!canUserLiterallySave()) {
				callback.warnReadOnly();
			} else if (!getProjectWriteOwnership().hasOwnership()) {
				getProjectWriteOwnership().warnStealProjectWriteDialog(this, callback);
			}
		}
	}

	/**
	 * The index setters below only swap the reference; the new index object is used as it is
	 * given.
	 */
	public final MIDGroupToMIDSequence getMIDGroupToMIDSequence() {
		return midGroupToMidSequence;
	}

	public final void setMIDGroupToMIDSequence(MIDGroupToMIDSequence uidGroupToUidSequence) {
		this.midGroupToMidSequence = uidGroupToUidSequence;
	}

	public final ReadDataGroupToReadData getReadDataGroupToReadData() {
		return readDataGroupToReadData;
	}

	public final void setReadDataGroupToReadData(ReadDataGroupToReadData readDataGroupToReadData) {
		this.readDataGroupToReadData = readDataGroupToReadData;
	}

	public final ReferenceToAmplicon getReferenceToAmplicon() {
		return referenceToAmplicon;
	}

	public final void setReferenceToAmplicon(ReferenceToAmplicon referenceToAmplicon) {
		this.referenceToAmplicon = referenceToAmplicon;
	}

	public final ReferenceToVariant getReferenceToVariant() {
		return referenceToVariant;
	}

	public final void setReferenceToVariant(ReferenceToVariant referenceToVariant) {
		this.referenceToVariant = referenceToVariant;
	}

	public final ReadDataToSample getReadDataToSample() {
		return readDataToSample;
	}

	public final void setReadDataToSample(ReadDataToSample readDataToSample) {
		this.readDataToSample = readDataToSample;
	}

	public final ReadDataToReadDataMuxTuple getReadDataToReadDataMuxTuple() {
		return readDataToReadDataMuxTuple;
	}

	public final void setReadDataToReadDataMux(ReadDataToReadDataMuxTuple readDataToReadDataMuxTuple) {
		this.readDataToReadDataMuxTuple = readDataToReadDataMuxTuple;
	}

    public final MuxToReadDataMuxTuple getMuxToReadDataMuxTuple() {
        return muxToReadDataMuxTuple;
    }

    public final void setMuxToReadDataMuxTuple(MuxToReadDataMuxTuple muxToReadDataMuxTuple) {
        this.muxToReadDataMuxTuple = muxToReadDataMuxTuple;
    }

	public final MuxToMuxMID1Tuple getMuxToMuxMID1Tuple() {
		return muxToMuxMID1Tuple;
	}

	public final void setMuxToMuxMID1Tuple(MuxToMuxMID1Tuple muxToMuxUID1Tuple) {
		this.muxToMuxMID1Tuple = muxToMuxUID1Tuple;
	}

	public final MuxToMuxMapTuple getMuxToMuxMapTuple() {
		return muxToMuxMapTuple;
	}

	public final void setMuxToMuxMapTuple(MuxToMuxMapTuple muxToMuxMapTuple) {
		this.muxToMuxMapTuple = muxToMuxMapTuple;
	}

	public final MuxMIDsToMuxMapTuple getMuxMIDsToMuxMapTuple() {
		return muxMIDsToMuxMapTuple;
	}

	public final void setMuxMIDsToMuxMapTuple(MuxMIDsToMuxMapTuple muxUIDsToMuxMapTuple) {
		this.muxMIDsToMuxMapTuple = muxUIDsToMuxMapTuple;
	}

	public final MuxToMuxMID2Tuple getMuxToMuxMID2Tuple() {
		return muxToMuxMID2Tuple;
	}

	public final void setMuxToMuxMID2Tuple(MuxToMuxMID2Tuple muxToMuxUID2Tuple) {
		this.muxToMuxMID2Tuple = muxToMuxUID2Tuple;
	}

	public final MID1ToMuxMID1Tuple getMID1ToMuxMID1Tuple() {
		return mid1ToMuxMID1Tuple;
	}

	public final void setMID1ToMuxMID1Tuple(MID1ToMuxMID1Tuple uid1ToMuxUID1Tuple) {
		this.mid1ToMuxMID1Tuple = uid1ToMuxUID1Tuple;
	}

	public final MID2ToMuxMID2Tuple getMID2ToMuxMID2Tuple() {
		return mid2ToMuxMID2Tuple;
	}

	public final void setMID2ToMuxMID2Tuple(MID2ToMuxMID2Tuple uid2ToMuxUID2Tuple) {
		this.mid2ToMuxMID2Tuple = uid2ToMuxUID2Tuple;
	}

    public final SampleToDetectedSampleVariant getSampleToDetectedSampleVariant() {
		return sampleToDetectedSampleVariant;
	}

	public final void setSampleToDetectedSampleVariant(SampleToDetectedSampleVariant sampleToDetectedSampleVariant) {
		this.sampleToDetectedSampleVariant = sampleToDetectedSampleVariant;
	}

	public final ReadDataSampleToReadDataSampleAmpliconTuple getReadDataSampleToReadDataSampleAmpliconTuple() {
		return readDataSampleToReadDataSampleAmpliconTuple;
	}

	public final void setReadDataSampleToReadDataSampleAmpliconTuple(ReadDataSampleToReadDataSampleAmpliconTuple readDataSampleToAmplicon) {
		this.readDataSampleToReadDataSampleAmpliconTuple = readDataSampleToAmplicon;
	}

	public final ReadDataMuxToReadDataMuxAmpliconTuple getReadDataMuxToReadDataMuxAmpliconTuple() {
		return readDataMuxToReadDataMuxAmpliconTuple;
	}

	public final void setReadDataMuxToReadDataMuxAmpliconTuple(ReadDataMuxToReadDataMuxAmpliconTuple readDataMuxToReadDataMuxAmpliconTuple) {
		this.readDataMuxToReadDataMuxAmpliconTuple = readDataMuxToReadDataMuxAmpliconTuple;
	}

	public final SampleToSampleAmpliconTuple getSampleToSampleAmpliconTuple() {
		return sampleToSampleAmpliconTuple;
	}

	/**
	 * Sets the same field as setSampleToSampleAmpliconTuple.
	 */
	public final void setSampleToAmplicon(SampleToSampleAmpliconTuple sampleToAmplicon) {
		this.sampleToSampleAmpliconTuple = sampleToAmplicon;
	}

	public final void setSampleToSampleAmpliconTuple(SampleToSampleAmpliconTuple sampleToSampleAmpliconTuple) {
		this.sampleToSampleAmpliconTuple = sampleToSampleAmpliconTuple;
	}

	public final AmpliconToSampleAmpliconTuple getAmpliconToSampleAmpliconTuple() {
		return ampliconToSampleAmpliconTuple;
	}

	public final void setSampleToMuxMapTuple(SampleToMuxMapTuple sampleToMuxMapTuple) {
		this.sampleToMuxMapTuple = sampleToMuxMapTuple;
	}

	public final SampleToMuxMapTuple getSampleToMuxMapTuple() {
		return sampleToMuxMapTuple;
	}

	public final void setAmpliconToSampleAmpliconTuple(AmpliconToSampleAmpliconTuple ampliconToSampleAmpliconTuple) {
		this.ampliconToSampleAmpliconTuple = ampliconToSampleAmpliconTuple;
	}

	public final SampleAmpliconToReadDataSampleAmpliconTuple getSampleAmpliconToReadDataSampleAmpliconTuple() {
		return sampleAmpliconToReadDataSampleAmpliconTuple;
	}

	public final void setSampleAmpliconToReadDataSampleAmpliconTuple(SampleAmpliconToReadDataSampleAmpliconTuple sampleAmpliconToReadDataSampleAmpliconTuple) {
		this.sampleAmpliconToReadDataSampleAmpliconTuple = sampleAmpliconToReadDataSampleAmpliconTuple;
	}

	// ---------------------------------------------------------------------------
	// Navigable operations
	//
	public final String getRemovalConfirmation(ProjectDataRecordPath pdrPath) {
		RemovalVisitor visitor = new RemovalVisitor(this, pdrPath, true);
		visitor.getLastPathElement().accept(visitor);
		return visitor.getConfirmation();
	}

	public final String getRemoveAssociationConfirmation(ProjectDataRecordPath pdrPath) {
		AssociationRemovalVisitor visitor = new AssociationRemovalVisitor(this, pdrPath, true);
		visitor.getLastPathElement().accept(visitor);
		return visitor.getConfirmation();
	}

	/**
	 * Same visitor in acting mode, which does the removal.
	 */
	public final void remove(ProjectDataRecordPath pdrPath) {
		RemovalVisitor visitor = new RemovalVisitor(this, pdrPath, false);
		visitor.getLastPathElement().accept(visitor);
	}

	/**
	 * Returns the copy the visitor made, as read from getDuplicate after the visit.
	 */
	public final ProjectDataRecord duplicate(ProjectDataRecordPath pdrPath) {
		DuplicateVisitor visitor = new DuplicateVisitor(this, pdrPath, false);
		visitor.getLastPathElement().accept(visitor);
		return visitor.getDuplicate();
	}

	public final Collection<Amplicon> getAmplicons(ProjectDataRecordPath pdrPath) {
		SelectAmpliconsVisitor visitor = new SelectAmpliconsVisitor(this, pdrPath, false);
		visitor.getLastPathElement().accept(visitor);
		return visitor.getAmplicons();
	}
	   
	public final void removeAssociation(ProjectDataRecordPath pdrPath) {
		AssociationRemovalVisitor visitor = new AssociationRemovalVisitor(this, pdrPath, false);
		visitor.getLastPathElement().accept(visitor);
	}

	/**
	 * With no last path element nothing is visited and the visitor's initial validity is returned.
	 */
	public final boolean isDuplicatePermitted(ProjectDataRecordPath pdrPath) {
		DuplicateVisitor visitor = new DuplicateVisitor(this, pdrPath, true);
		if (visitor.getLastPathElement() != null)
			visitor.getLastPathElement().accept(visitor);
		return visitor.isValid();
	}

	public final boolean isRemovePermitted(ProjectDataRecordPath pdrPath) {
		RemovalVisitor visitor = new RemovalVisitor(this, pdrPath, true);
		if (visitor.getLastPathElement() != null)
			visitor.getLastPathElement().accept(visitor);
		return visitor.isValid();
	}

	public final boolean isSelectAmpliconsPermitted(ProjectDataRecordPath pdrPath) {
		SelectAmpliconsVisitor visitor = new SelectAmpliconsVisitor(this, pdrPath, true);
		if (visitor.getLastPathElement() != null)
			visitor.getLastPathElement().accept(visitor);
		return visitor.isValid();
	}

	public final boolean isRemoveAssociationPermitted(ProjectDataRecordPath pdrPath) {
		AssociationRemovalVisitor visitor = new AssociationRemovalVisitor(this, pdrPath, true);
		if (visitor.getLastPathElement() != null)
			visitor.getLastPathElement().accept(visitor);
		return visitor.isValid();
	}

	// curried method for adding permissible default values of specified type
	public final void add(ProjectDataRecordPath targetPdrPath, ProjectDataRecordType additionType) {
		add(targetPdrPath, additionType, false);
	}

	public final boolean isAddPermitted(ProjectDataRecordPath targetPdrPath, ProjectDataRecordType additionType) {
		return add(targetPdrPath, additionType, true);
	}

	/**
	 * A new record is built even when only validating, so check calls still register records in
	 * the id manager and per-class set, though they never become active. A null or empty path
	 * means the root, which accepts any type; otherwise the AdditionVisitor decides, and the type
	 * must be a primary record for the cast.
	 */
	private boolean add(ProjectDataRecordPath targetPdrPath, ProjectDataRecordType additionType, boolean validateOnly) {
		ProjectDataRecord additionPdr = makeProjectDataRecord(additionType.getTypeClass(), null);
		boolean result;
		if (targetPdrPath == null || targetPdrPath.getPathCount() == 0) {
				result = true; // can always add to root
				if (!validateOnly)
					add(additionPdr);
		} else {
			// In acting mode the visitor does the adding itself; in check mode it only sets
			// validity.
			AdditionVisitor visitor = new AdditionVisitor(targetPdrPath, validateOnly);
			((PrimaryProjectDataRecord)additionPdr).accept(visitor);
			result = visitor.isValid();
		}
		return result;
	}

	/**
	 * True when at least one record is accepted; an empty array gives false. One visitor is reused
	 * across records, so validity is read right after each accept.
	 */
	public final boolean isInsertPermitted(PrimaryProjectDataRecord[] insertPdrs, ProjectDataRecordPath targetPath) {
		InsertionVisitor visitor = new InsertionVisitor(targetPath, true);
		boolean insertable = false;
		for (PrimaryProjectDataRecord pdr : insertPdrs) {
			pdr.accept(visitor);
			if (visitor.isValid()) {
				insertable = true;
				break;
			}
		}

		return insertable;
	}

	private void insert(PrimaryProjectDataRecord[] insertPdrs, ProjectDataRecordPath targetPath) {
		InsertionVisitor visitor = new InsertionVisitor(targetPath, false);
		// Events from all insertions are batched, and popBatch runs in finally so the batch is
		// closed even if an accept throws.
		eventHub.pushBatch();
		try {
			for (PrimaryProjectDataRecord pdr : insertPdrs) {
				pdr.accept(visitor);
			}
		} finally {
			eventHub.popBatch();
		}
	}

	public final void insertProjectDataRecord(PrimaryProjectDataRecord[] insertPdr, ProjectDataRecordPath targetPath) {
		insert(insertPdr, targetPath);
	}

	public final String getRemovalConfirmation(ProjectDataRecord pdr) {
		return pdr.getRemovalConfirmation();
	}
	// ---------------------------------------------------------------------------

	public final AmpliconProjectDescription getAmpliconProjectDescription() {
		return ampliconProjectDescription;
	}

	public final void setAmpliconProjectDescription(AmpliconProjectDescription projectDescription) {
		ampliconProjectDescription = projectDescription;
	}

    /**
     * Return true if and only if the name is valid for this object
     * @param pPdr Primary project data record to be tested
     * @return true if validate, false otherwise.
     */
	public final boolean updateNameValidity(PrimaryProjectDataRecord pPdr) {
		boolean foundProblem = false;
		ProjectDataRecord pdr = (ProjectDataRecord)pPdr;
		String name = pPdr.getName();
		if (name == null || name.length() == 0) {
			foundProblem = true;
			pdr.addValidityReason("Provide a name");
		} else  if (!pPdr.hasUniqueName()) {
			foundProblem = true;
			pdr.addValidityReason("Provide a unique name");
		}

		if (foundProblem)
			pdr.setValidity(Validity.State.Invalid);
		return ! foundProblem;
	}

	/**
	 * A null name is never unique. Other records are compared by identity, and only active records
	 * of the exact same class are checked.
	 */
	public final boolean isNameUniqueForClass(PrimaryProjectDataRecord pPdr) {
		String name = pPdr.getName();
		boolean isUnique = name != null;

		if (isUnique)
			for (ProjectDataRecord eachPdr : getActiveRecordsOfType(((ProjectDataRecord)pPdr).getClass())) {
				if ((eachPdr != pPdr) && name.equals(((PrimaryProjectDataRecord)eachPdr).getName())) {
					isUnique = false;
					break;
				}
			}

		return isUnique;
	}

	/**
	 * The name must be non-null, since equals is called on it.
	 */
	public final <T extends ProjectDataRecord & PrimaryProjectDataRecord> List<T> getActiveRecordsWithName(Class<T> pdrType, String name) {
		ArrayList<T> result = new ArrayList<T>();
		for (T eachPdr : getActiveRecordsOfType(pdrType)) {
			if (name.equals(eachPdr.getName()))
				result.add(eachPdr);
		}
		return result;
	}

    public final File getCurrentComputeDirectory() {
        return currentComputeDirectory;
    }

    public final void setCurrentComputeDirectory(File currentComputeDirectory) {
        this.currentComputeDirectory = currentComputeDirectory;
    }

	/**
	 * Copies or links the sff file into the incoming directory, then creates the read data record
	 * on the Swing event thread. The file only becomes part of the sff directory when a later
	 * userSave commits incoming files. Any copy problem, or a name clash, is thrown as a
	 * RuntimeException before any record is created.
	 */
	public final void importSffFile(final MultiProgressModel progressModel,
									String readDataGroupName,
									final SequenceBlueprint sequenceBlueprint,
									File sffFile,
									String newName,
									boolean shouldLink) {
		// The first import for this project object clears anything left in the incoming directory
		// from an earlier session.
		if (!isIncomingSffReset()) {
			AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
            fs.clearIncomingSffFiles();
			setIncomingSffReset(true);
		}

		readDataGroupName = readDataGroupName.trim();

		final ReadDataGroup theGroup;
		// The first active group with the trimmed name is reused; otherwise a new group is built
		// here but only made active inside the runnable below.
		final List<ReadDataGroup> rdgs = getActiveRecordsWithName(ReadDataGroup.class, readDataGroupName);

		if (rdgs.size() == 0) {
			theGroup = makeReadDataGroup();
			theGroup.setName(readDataGroupName);
		} else {
			theGroup = rdgs.get(0);
		}

   		String error = null;

		LOG.debug("Need to validate file importing, to make sure there isn't any overlap in accnos.");

		// The sff file is linked or copied into a directory managed by the project

		// The name of the file in the sff dir
		String fileName = sffFile.getName();
		File ultimateFile = new File(getSffDir(), fileName);

        if (!getIncomingSffDir().exists())
            getIncomingSffDir().mkdir();

		// The file is placed only if nothing with its name is already incoming, and the target in
		// the sff directory is either absent or scheduled for deletion, so an existing project
		// file is never overwritten.
		File incomingFile = new File(getIncomingSffDir(), fileName);

		// We use the supplied file ONLY if the sff files don't already exist
		// since we want to avoid overwriting them, or creating synchronization issues.
        if (!FileUtil.plainOrLinkExists(incomingFile) && 
           (getUncommittedFileDeletes().contains(ultimateFile) || !FileUtil.plainOrLinkExists(ultimateFile))) {
			try {

				// With linking the incoming entry is a symbolic link to the original file;
				// otherwise the content is copied with progress reporting.
				if (shouldLink) {
					FileUtil.symbolicLink(sffFile.getAbsolutePath(), incomingFile.getAbsolutePath());
                } else
                     // we do a stupid copy of the sff file
                    FileUtil.copy(progressModel, sffFile.getAbsolutePath(), incomingFile.getAbsolutePath());
                    // Should we delete the original file? What if its being used by someone else
				} catch (IOException exception) {
					// A partly created incoming file is removed on a best-effort basis so a retry
					// can pass the existence check above.
					error = exception.getMessage();
                    // Do a best effort to remove anything that may have been created
                    incomingFile.delete();
				}
			} else {
				// This would occur if one was attempting a re-import
				// from within a program.
				error = "File " + fileName + " already exists in project.";
            }

		if (error != null) {
			throw new RuntimeException(error);
		}

		// Project changes are made on the event dispatch thread.
		Runnable createReadDataInProject = new Runnable() {
			// Runs on the event thread so record additions and their events happen there; from
			// another thread invokeAndWait blocks until it is done.
			public void run() {
				// Add the Read Data Group as needed

				if (!theGroup.isActiveRecord()) {
					add(theGroup);
				}
				ReadData theReadData = makeReadData();

				// Without a new name the suffix is stripped case-sensitively: "run1.sff" becomes
				// "run1", while "run1.SFF" is kept whole.
				String readDataName = newName == null ? fileName.replaceFirst("\\.sff$", "") : newName;

				theReadData.setName(readDataName);
				theReadData.setReadDataGroup(theGroup);

				String originalPath;
				try {
					// The canonical path is recorded when it can be resolved, otherwise the
					// absolute path.
					originalPath = sffFile.getCanonicalPath();
				} catch (IOException e) {
					originalPath = sffFile.getAbsolutePath();
				}
				theReadData.setOriginalPath(originalPath);
				// Only the bare file name is stored, so getSffFile later resolves it against the
				// project sff directory.
				theReadData.setCurrentPath(fileName);
				theReadData.setSequenceBlueprint(sequenceBlueprint);
				add(theReadData);
			}
        };

		// Interruption or a failure inside the runnable is only logged, so the import returns
		// normally without a new record.
		if (SwingUtilities.isEventDispatchThread()){
			createReadDataInProject.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(createReadDataInProject);
			}
			catch (InterruptedException e) {
				LOG.error("Couldn't instantiate new ReadData " + e);
			} catch (InvocationTargetException e) {
				LOG.error("Couldn't instantiate new ReadData " + e);
			}
		}
	}

	public final void importSffFile(final MultiProgressModel progressModel,
								String readDataGroupName, SequenceBlueprint sequenceBlueprint, File sffFile, boolean shouldLink)
	{
		importSffFile(progressModel, readDataGroupName, sequenceBlueprint, sffFile, null, shouldLink);
	}

	/**
	 * Takes the project lock, removes any old final status file and creates the computing marker.
	 * If the marker cannot be created the lock is given back. Returns whether the lock is now
	 * held; markEndComputation must be called to release it.
	 */
	public final boolean markStartComputation() {
		File projectLockFile = getProjectLockFile();
		exclusiveLock = FileSystemLock.createFileSystemLock(projectLockFile);

		if (exclusiveLock != null) {
			File statusFile = getProjectComputingFinalStatusFile();
			try {
				// Failing to delete the old status file is only logged and does not stop the
				// computation.
				if (statusFile.exists() && (! statusFile.delete()))
					LOG.error("Could not delete '" + statusFile.getAbsolutePath() + "'");
			} catch (Throwable t) {
				LOG.error("Could not delete '" + statusFile.getAbsolutePath() + "': " + t);
			}
			if (!getProjectComputingMarkerFile().exists()) {
				try {
					LOG.trace("Doing createNewFile on computingMarkerFile");
					getProjectComputingMarkerFile().createNewFile();
				} catch(IOException e) {
					LOG.error("Could not create the computing marker file, but was able to get project lock.");
					exclusiveLock.release();
					exclusiveLock = null;
				}
			}
		}

		return exclusiveLock != null;
	}

	/**
	 * Writes the final status file, then releases the project lock and deletes the computing
	 * marker. The file has a header line, a version and build line, "NotOK" with a tab and the
	 * failing task count, "RootStatus" with the root state, and up to ten failing tasks. With 12
	 * failing tasks it reports "NotOK\t12" and lists the first 10.
	 */
	public final void markEndComputation(RootComputationTaskDescription rootTaskDesc) {
		if (exclusiveLock != null) {
            if (rootTaskDesc != null) {
                File statusFile = getProjectComputingFinalStatusFile();
                try {
                    List<ComputationTaskDescription> badTasks = rootTaskDesc.findNotOK();
                    PrintStream pw = new PrintStream(statusFile);
                    // The PrintStream constructor throws FileNotFoundException when the file
                    // cannot be opened, which the first catch handles.
                    pw.println("#2.0 FinalComputationStatus");
                    pw.print(AboutInfo.getProductVersion());
                    pw.print(", Build: ");
                    pw.println(BuildInformation.getBuildNumber());
                    pw.print("NotOK");
                    pw.print("\t");
                    pw.println(badTasks.size());
                    pw.print("RootStatus");
                    pw.print("\t");
                    pw.println(rootTaskDesc.getRoot().getState().toString());
                    if (badTasks.size() > 0) {
                        int maxReport = 10;
                        pw.print("#NotOK tasks");
                        if (badTasks.size() > maxReport) {
                            pw.println(" (first 10)");
                            // Only the first ten failing tasks are listed, though the count above
                            // gives the full number.
                            badTasks = badTasks.subList(0, maxReport);
                        } else
                            pw.println();

                        ComputationTaskDescription.tsvPrintTaskList(pw, badTasks);
                    }
                    pw.close();
                    if (pw.checkError())
                        LOG.error("Error during writing to "+statusFile.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    LOG.error("Cannot write to "+statusFile.getAbsolutePath());
                } catch(Throwable t) {
                    LOG.error("Error while writing to "+statusFile.getAbsolutePath());
                }
            }

            // Reached even when writing the status fails, since every throwable is caught above.
            exclusiveLock.release();

			// Delete marker file
			LOG.trace("marking end of computation, so deleting marker file");
			if (!getProjectComputingMarkerFile().delete())
				LOG.error("markEndComputation could not delete: "+getProjectComputingMarkerFile().getAbsolutePath()+'.');
			exclusiveLock = null;
		} else {
			LOG.error("Attempted to release computation lock when it was not previously established.");
		}
	}

	/** 
	 * Return true if it appears a computation is running: the marker file exists
	 * and the project lock can't be taken. The marker file is erased if the lock
	 * turns out to be free.
	 */ 
	public final boolean isComputationRunning() {
		if (!getProjectComputingMarkerFile().exists()) {
			LOG.trace("Is computation running = false because marker file missing");
			return false;
		}

		File lockFile = getProjectLockFile();
		boolean isComputing = false;

		FileSystemLock fl = null;
		// The probe lock is released at once in finally; holding it would make a real computation
		// unable to start.
		fl = FileSystemLock.createFileSystemLock(lockFile);
		try {
			isComputing = fl == null;
			if (!isComputing) {
				LOG.trace("testLock !=null, so got lock, meaning computation shouldn't be running: deleting marker file");
				getProjectComputingMarkerFile().delete();
			}
		}	
		finally {
			if (fl != null)
				fl.release();
		}

		return isComputing;
	}

	public final void addUncommittedFileDelete(File file) {
        getUncommittedFileDeletes().add(file);
    }

    private Set<File> getUncommittedFileDeletes() {
        return uncommittedFileDeletes;
    }

    private void clearUncommittedFileDeletes() {
        uncommittedFileDeletes.clear();
    }

	/**
	 * Cleanup runs only when the project lock can be taken, so it is skipped while
	 * markStartComputation holds that lock.
	 */
	private void cleanupResultsDirectory() {
		FileSystemLock projectLock = FileSystemLock.createFileSystemLock(getProjectLockFile());
		if (projectLock != null) {
			try {
				cleanupTrimResultsDirectory();
				cleanupAlignResultsDirectory();
			}
			finally { 
				projectLock.release();
			}
		}
	}

	private void cleanupTrimResultsDirectory() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		for (File orphanedDir : fs.getOrphanedTrimDataDirs(this)) {
			FileUtil.recursivelyDelete(orphanedDir);
		}
	}

	private void cleanupAlignResultsDirectory() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		for (File orphanedDir : fs.getOrphanedAlignmentDirs(this)) {
			FileUtil.recursivelyDelete(orphanedDir);
		}
	}

	/**
	 * Keeps directories that pending alignment tasks still need; unlike the private cleanup, this
	 * takes no project lock itself.
	 */
	public final void cleanupAlignResultsDirectory(Collection<AlignmentTask> pendingAlignTasks) {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		for (File orphanedDir : fs.getOrphanedAlignmentDirs(this, pendingAlignTasks)) {
			FileUtil.recursivelyDelete(orphanedDir);
		}
	}

	/** 
	 * Delete the version of the sff file in the incoming dir if it exists.
	 * Otherwise schedule the sff file to be deleted at the next userSave.
	 */
	public final void scheduleSffFileDelete(ReadData readData) {
		File sffFile = getSffFile(readData);
		String fileName = sffFile.getName();
		File incomingFile = new File(getIncomingSffDir(), fileName);
		if (incomingFile.exists())
			incomingFile.delete();
		else
			addUncommittedFileDelete(sffFile);

	}
	
	private boolean isIncomingSffReset() {
		return isIncomingSffReset;
	}

	private void setIncomingSffReset(boolean isIncomingSffReset) {
		this.isIncomingSffReset = isIncomingSffReset;
	}

	public final boolean isModified() {
		return isModified;
	}

	public final void resetModified(boolean value) {
		setModified(value);
	}

	/**
	 * A true value only sticks when this session can save, with that answer cached for five
	 * seconds, so a read-only session never shows itself modified. A change event is fired on
	 * every call, even when the value did not change.
	 */
	private void setModified(boolean isModified) {
		boolean oldValue = this.isModified;
		long milisecDelay = 5L*1000L;
		this.isModified = isModified && canUserSave(milisecDelay);
		ChangeEvent<AmpliconProject> event = eventHub.createChange(this, ProjectProperty.ModificationStatus, oldValue, this.isModified);
		eventHub.fireChange(event);
	}

	// method of ModelListener interface
	public final void receiveAddition(AdditionEvent<AmpliconProject> event) {
		Object addedObj = event.getAddedObject();
		Object addedSrc = event.getSource();
		boolean allowSetModify = true;
		if (!isModified() && (addedObj instanceof ProjectDataRecord)) {
			ProjectDataRecord pdr = (ProjectDataRecord)addedObj;
			if (pdr.isActiveRecord()) {
				if (dontUserSaveProjectDataRecords != null && dontUserSaveProjectDataRecords.contains(addedObj.getClass())) {
					allowSetModify = false;
				} else {
					setModified(true);
				}

				if (LOG.isTraceEnabled())
					LOG.trace("Added "+pdr+" "+event);
			}
		}

		if (!isModified() && allowSetModify && (addedSrc instanceof ProjectDataRecord)) {
			ProjectDataRecord pdr = (ProjectDataRecord)addedSrc;
			if (pdr.isActiveRecord()) {
				if (dontUserSaveProjectDataRecords == null || !dontUserSaveProjectDataRecords.contains(addedSrc.getClass()))
					setModified(true);
				if (LOG.isTraceEnabled()) {
					LOG.trace("Added to"+pdr+" "+event);
				}
			}
		}
	}

	// method of ModelListener interface
	public final void receiveRemoval(RemovalEvent<AmpliconProject> event) {
		Object removedObj = event.getRemovedObject();
		Object removedSrc = event.getSource();
		boolean allowModify = true;
		if (!isModified() && (removedObj instanceof ProjectDataRecord)) {
			ProjectDataRecord pdr = (ProjectDataRecord)removedObj;
			if (pdr.isActiveRecord()) {
				if (dontUserSaveProjectDataRecords != null && dontUserSaveProjectDataRecords.contains(removedObj.getClass())) {
					allowModify = false;
				} else {
					setModified(true);
				}

			if (LOG.isTraceEnabled())
				LOG.trace("Removed "+pdr+" "+event);
			}
		}

		if (!isModified() && allowModify && (removedSrc instanceof ProjectDataRecord)) {
			ProjectDataRecord pdr = (ProjectDataRecord)removedSrc;
			if (pdr.isActiveRecord()) {
				if (dontUserSaveProjectDataRecords == null || !dontUserSaveProjectDataRecords.contains(removedSrc.getClass()))
					setModified(true);
				if (LOG.isTraceEnabled()) {
					LOG.trace("Removed from"+pdr+" "+event);
				}

			}
		}

	}

	// method of ModelListener interface
	public final void receiveChange(ChangeEvent<AmpliconProject> event) {
		Object changedObj = event.getSource();
		if (changedObj instanceof ProjectDataRecord) {
			ProjectDataRecord pdr = (ProjectDataRecord)changedObj;
			if (pdr.isActiveRecord() && (dontUserSaveProjectDataRecords == null || !dontUserSaveProjectDataRecords.contains(changedObj.getClass())))
				setModified(true);
		} else 
			if (LOG.isTraceEnabled())
				LOG.trace("Ignored receiveChange"+event);
	}

	public void receiveMoving(MoveEvent<AmpliconProject> movedEvent) {
		// nothing for now.
	}

	public void receiveReset(ResetEvent<AmpliconProject> resetEvent) {
		// nothing for now.
	}

	public void batchingStarted() {}

	public void batchingStopped() {}

	// Notifies a copy of the lock listeners on the dispatcher thread
	private void forEachLockListener(Closure<ProjectLockListener> closure) {
		Runnable runner =
			new Runnable() {
				public void run() {
					Collection<ProjectLockListener> copy;
					synchronized (lockListeners) {
						copy = new LinkedList<ProjectLockListener>(lockListeners);
					}
					collectionUtils.forAllDo(copy, closure);
				}
			};

		lockEventDispatcher.execute(runner);
	}

	/**
	 * The four fire methods differ only in which listener callback the closure invokes.
	 */
	private void fireReadLockTaken() {
		Closure<ProjectLockListener> closure =
			new Closure<ProjectLockListener>() {
				public void execute(ProjectLockListener listener) {
					listener.readLockTaken();
				}
			};

		forEachLockListener(closure);
	}

	private void fireReadLockReleased() {
		Closure<ProjectLockListener> closure =
			new Closure<ProjectLockListener>() {
				public void execute(ProjectLockListener listener) {
					listener.readLockReleased();
				}
			};

		forEachLockListener(closure);
	}

	private void fireWriteLockTaken() {
		Closure<ProjectLockListener> closure =
			new Closure<ProjectLockListener>() {
				public void execute(ProjectLockListener listener) {
					listener.writeLockTaken();
				}
			};

		forEachLockListener(closure);
	}

	private void fireWriteLockReleased() {
		Closure<ProjectLockListener> closure =
			new Closure<ProjectLockListener>() {
				public void execute(ProjectLockListener listener) {
					listener.writeLockReleased();
				}
			};

		forEachLockListener(closure);
	}

	/**
	 * Synchronized on the list so changes do not race with the copy made during dispatch.
	 */
	public final void addLockListener(ProjectLockListener listener) {
		synchronized (lockListeners) {
			lockListeners.add(listener);
		}
	}

	public final void removeLockListener(ProjectLockListener listener) {
		synchronized (lockListeners) {
			lockListeners.remove(listener);
		}
	}

	/**
	 * Blocks for the lock outside lockEventLock; if it waited inside, a writer could never get
	 * into unlockWrite, which needs lockEventLock, and both would stall.
	 */
	public final void lockRead() {
		lock.readLock().lock();
		synchronized (lockEventLock) {
			fireReadLockTaken();
		}
	}

	public final boolean tryLockRead() {
		boolean gotLock;
		synchronized (lockEventLock) {
			// tryLock never blocks, so it is done inside lockEventLock together with queuing its
			// event.
			gotLock = lock.readLock().tryLock();
			if (gotLock)
				fireReadLockTaken();
		}

		return gotLock;
	}

	public final void unlockRead() {
		synchronized (lockEventLock) {
			// Releasing a read lock the thread does not hold throws IllegalMonitorStateException,
			// and then no release event is queued.
			lock.readLock().unlock();
			fireReadLockReleased();
		}
	}

	/**
	 * Same reasoning as lockRead: block outside lockEventLock, then queue the event under it.
	 */
	public final void lockWrite() {
		lock.writeLock().lock();
		synchronized (lockEventLock) {
			fireWriteLockTaken();
		}
	}

	public final boolean tryLockWrite() {
		boolean gotLock;
		synchronized (lockEventLock) {
			gotLock = lock.writeLock().tryLock();
			if (gotLock)
				fireWriteLockTaken();
		}

		return gotLock;
	}

	public final void unlockWrite() {
		synchronized (lockEventLock) {
			lock.writeLock().unlock();
			fireWriteLockReleased();
		}
	}

	public final boolean isWriteLocked() {
		return lock.isWriteLocked();
	}

	/**
	 * Probes with tryLock and releases at once. A thread that already holds the write lock gets
	 * true because the lock is reentrant; one holding only a read lock gets false. The answer can
	 * be stale as soon as it returns.
	 */
	public final boolean isWriteLockable() {
		boolean gotLock = lock.writeLock().tryLock();
		if (gotLock)
			lock.writeLock().unlock();

		return gotLock;
	}

	public final boolean isValidSetup() {
		return isValidSetup;
	}


	/**
	 * load sets this false while reading and true after success.
	 */
	public final void setValidSetup(boolean isValidSetup) {
		this.isValidSetup = isValidSetup;
	}

	/**
	 * Detected variants are supported only when the global variant definition file exists.
	 */
	public final boolean supportsAutoDetectedVariants() {
		return getGlobalVariantDefinitionFile().exists();	
	}

	public final void markAutoDetectedVariantsValidity(boolean isValid) throws IOException {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		File validityFile = fs.getAutoDetectedVariantsValidityMarker();
		if (isValid) {
			if (!validityFile.exists())
				validityFile.createNewFile();
		} else {
			validityFile.delete();
		}
	}

	/**
	 * Asks the detected variant manager rather than the marker file; isSampleVariantDataValid
	 * below is the one that reads the marker.
	 */
	public final boolean isAutoDetectedVariantsValid() {
		return detectedVariantManager.isDataAvailable();
	}

	public final boolean isSampleVariantDataValid() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getAutoDetectedVariantsValidityMarker().exists();
	}

	/**
	 * All four files, two markers and two detection files, must exist.
	 */
	public final boolean isSeparateGlobalVariantDetectionFileValid() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getGlobalVariantIndvidualDetectionValidityMarker().exists() &&
			   fs.getGlobalVariantConsensusDetectionValidityMarker().exists() &&
			   fs.getGlobalVariantIndividualDetectionFile().exists() &&
			   fs.getGlobalVariantConsensusDetectionFile().exists();
	}

    /**
     * Registers the id with the id manager without any record.
     */
    public final void addRecordId(String recordId) {
        idManager.addIdentifier(recordId);
    }

    public final ProjectDataRecordIdManager getIdManager() {
        return idManager;
    }

	public final DetectedVariantManager getDetectedVariantManager() {
		return detectedVariantManager;
	}

    /**
     * Delegates to the record's own duplicate method.
     */
    public final ProjectDataRecord duplicate(ProjectDataRecord pdr) {
        return pdr.duplicate();
    }

	// Return the date of the last modification to the project.
	public final Date getLastModified() {
		AmpliconProjectFileSystem fs = new AmpliconProjectFileSystem(getProjectDir());
		return fs.getLastModified();
	}
	
}
