package com.melsato.amplicons.project;

import com.melsato.FileUtilsImpl;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.view.computation.ComputationParametersModel;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The set of parameters that define a specific computation...including
 * serialization.
 *
 * This is really just a container class.
 *
 */
public class ComputationParameters {
    private static final Log LOG = LogFactory.getLog(ComputationParameters.class);

    private File serializeLocation;
    private File serializeWhenStartedLocation;
    private File serializeWhenCompletedLocation;

    /**
     * The key in the Property file for the value of the
     * min number of reads per consensus variant.
     */
    private static final String PARAMETER_MIN_READCOUNT_KEY = "minReadCount";

    /**
     * The key in the Property file for the value of the
     * min percentage of reads per consensus variant.
     */
    private static final String PARAMETER_MIN_READPERCENTAGE_KEY = "minReadPercentage";

    /**
     * The key in the Property file for a the value determining the
     * directional support a consensus variant needs.
     */
    private static final String PARAMETER_SUPPORTDIRECTION_KEY = "directionalSupport";

    /**
     * The value for directional support specifying that all directions listed
     * for a variant are important.
     */
    private static final String PARAMETER_SUPPORTDIRECTON_AVAILABLEDATA_VALUE = "availableData";

    /**
     * The value for directional support specifying than any one supporting direction is ok.
     */
    private static final String PARAMETER_SUPPORTDIRECTON_ANY_VALUE = "any";

    /**
     * The key in the Property file for a the method of thresholding NMer detection.
     */
    private static final String PARAMETER_NMERTHREHOLD_KEY = "nMerThresholding";

    /**
     * The value for NMER detection specifying a dynamic threshold.
     */
    private static final String PARAMETER_NMERTHREHOLD_DYNAMIC_VALUE = "dynamic";

    /**
     * The value for NMER detection specifying a fixed threshold.
     */
    private static final String PARAMETER_NMERTHREHOLD_FIXED_VALUE = "fixed";

    /**
     * Specify how much support will be needed for a consensus variant... does
     * it have to be in one of the two directions, ...
     */
    public static enum ConsensusVariantDirectionalSupport {
        /**
         * Only bidirectional variants will be counted.
         */
        BidirectionalAsAvailable,
        /**
         * Variants can be unidirectional or bidrectional, but at least
         * one direction will be tracked.
         */
        Any};

    public static enum NMerThresholding {
        /**
         * Dynamic thresholding, optionally in a more aggressive form.
         */
        Dynamic, DynamicAggressive,
        /**
         * NMers will generate presence/absence based on the actual threshold
         * numbers.
         */
        Fixed};


    /**
     * Default VariantReadSupport.
     */
    private static final ConsensusVariantDirectionalSupport DEFAULT_SUPPORT_DIRECTION =
            ConsensusVariantDirectionalSupport.BidirectionalAsAvailable;
    public static ConsensusVariantDirectionalSupport getDefaultSupportDirection() {
        return DEFAULT_SUPPORT_DIRECTION;
    }

    /**
     * Default NMER Detection.
     */
    private static final NMerThresholding DEFAULT_NMER_THRESHOLDING = NMerThresholding.Dynamic;
    public static NMerThresholding getDefaultNMerThresholding() {
        return DEFAULT_NMER_THRESHOLDING;
    }

    /**
     * Default min read count.
     */
    private static final int DEFAULT_MIN_READCOUNT = 2;
    public static int getDefaultMinReadCount() {
        return DEFAULT_MIN_READCOUNT;
    }

    /**
     * Default min read percent.
     */
    private static final double DEFAULT_MIN_READPERCENTAGE = 0.25;
    public static double getDefaultMinReadPercentage() {
        return DEFAULT_MIN_READPERCENTAGE;
    }

    /**
     * Single threaded by default.
     */
    private static final int DEFAULT_NUM_CPUS = 1;
    public static int getDefaultNumCPUs() {
        return DEFAULT_NUM_CPUS;
    }

    /**
     * The key in the Property file for a the current version.
     */
    private static final String FILE_VERSION_KEY = "Version";

    /**
     * The current version of the parameters file format.
     */
    private static final String CURRENT_VERSION = "1.1";

    private int minReadCountPerConsensusVariant=DEFAULT_MIN_READCOUNT;
    private ConsensusVariantDirectionalSupport variantReadSupport=DEFAULT_SUPPORT_DIRECTION;

    private NMerThresholding nMerThresholding=DEFAULT_NMER_THRESHOLDING;

    private double minReadPercentagePerConsensusVariant=DEFAULT_MIN_READPERCENTAGE;

    private String version = "";

    /**
     * Only the three file locations are taken from the project directory. No file is read here, so
     * the fields keep their defaults until load() is called.
     */
    public ComputationParameters(AmpliconProject ap) {
        AmpliconProjectFileSystem apfs = new AmpliconProjectFileSystem(ap.getProjectDir());
        this.serializeLocation = apfs.getComputationParametersSettingsFile();
        this.serializeWhenStartedLocation = apfs.getComputationParametersSettingsFileWhenStartedFile();
        this.serializeWhenCompletedLocation = apfs.getComputationParametersSettingsFileWhenCompletedFile();
    }

    /**
     * Getter for version
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Setter for version
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Get the number of CPUs.
     * @return the numCPUs
     */
    public int getNumCPUs() {
        return AmpliconProject.getNumCPUs();
    }

    /**
     * Set the number of CPUs in the application (not necessarily this computation).
     * @param numCPUs the numCPUs to set
     */
    public void setNumCPUs(int numCPUs) {
        AmpliconProject.setNumCPUs(numCPUs);
    }

    /**
     * Getter for variantReadSupport
     * @return the variantReadSupport
     */
    public ConsensusVariantDirectionalSupport getDirectionalSupport() {
        return variantReadSupport;
    }

    /**
     * Set required support in order to be considered an important variant.
     * @param variantReadSupport the variantReadSupport to set
     */
    public void setDirectionalSupport(ConsensusVariantDirectionalSupport variantReadSupport) {
        this.variantReadSupport = variantReadSupport;
    }

    /**
     * Getter for nMerThresholding
     * @return the nMerThresholding
     */
    public NMerThresholding getNMerThresholding() {
        return nMerThresholding;
    }

    /**
     * Set whether a dynamic or fixed threshold should be used.
     * @param merThresholding the nMerThresholding to set
     */
    public void setNMerThresholding(NMerThresholding merThresholding) {
        nMerThresholding = merThresholding;
    }

    /**
     * Getter for minimumReadsPerConsensus
     * @return the minimumReadsPerConsensus
     */
    public int getMinimumReadCount() {
        return minReadCountPerConsensusVariant;
    }

    /**
     * Setter for minimumReadsPerConsensus
     * @param minimumReadsPerConsensus the minimumReadsPerConsensus to set
     */
    public void setMinimumReadCount(int minimumReadsPerConsensus) {
        minReadCountPerConsensusVariant = minimumReadsPerConsensus;
    }

    /**
     * Getter for minimumReadPercentagePerConsensus
     * @return the minimumReadPercentagePerConsensus
     */
    public double getMinimumReadPercentage() {
        return minReadPercentagePerConsensusVariant;
    }

    /**
     * Setter for minimumReadPercentagePerConsensus
     * @param minimumPercentage the minimumReadPercentagePerConsensus to set
     */
    public void setMinimumReadPercentage(double minimumPercentage) {
        minReadPercentagePerConsensusVariant = minimumPercentage;
    }

    /**
     * Getter for serializeWhenStartedLocation
     * @return the serializeWhenStartedLocation
     */
    public File getSerializeWhenStartedLocation() {
        return serializeWhenStartedLocation;
    }

    /**
     * Getter for serializeWhenCompletedLocation
     * @return the serializeWhenCompletedLocation
     */
    public File getSerializeWhenCompletedLocation() {
        return serializeWhenCompletedLocation;
    }

    /**
     * Update the reflected computation settings from the model view.
     * @param paramsModel
     */
    public void updateFromModel(ComputationParametersModel paramsModel) {
        setMinimumReadCount(paramsModel.getMinimumReadCount());
        setMinimumReadPercentage(paramsModel.getMinimumReadPercentage());
        setNMerThresholding(paramsModel.getNmerThresholding());
        setDirectionalSupport(paramsModel.getDirectionalSupport());
        setNumCPUs(paramsModel.getSpeed());
    }

    /**
     * Update the model view with the settings in this computation.
     * @param paramsModel
     */
    public void distributeToModel(ComputationParametersModel paramsModel) {
        paramsModel.setMinimumReadCount(getMinimumReadCount());
        paramsModel.setMinimumReadPercentage(getMinimumReadPercentage());
        paramsModel.setNmerThresholding(getNMerThresholding());
        paramsModel.setDirectionalSupport(getDirectionalSupport());
        paramsModel.setSpeed(getNumCPUs());
    }

    /**
     * Get the location where the settings get (or will be) stored.
     */
    private File getSerializeLocation() {
        return serializeLocation;
    }

    private boolean serializedFileExists() {
        return ((serializeLocation != null) && (serializeLocation.exists()));
    }

    /**
     * Erases all results parameters (i.e. those at the time the computation
     * was started and those at the time the computation completed).
     */
    public void eraseResultsCopies() {
        getSerializeWhenStartedLocation().delete();
        getSerializeWhenCompletedLocation().delete();
    }

    /**
     * The parameters should be copied over once the computation starts.
     * @throws IOException on an error
     */
    public void storeStarted() throws IOException {
        store(getSerializeWhenStartedLocation(), "Computation Started");
        // The other copy is deleted so that only the started copy remains. The equality check
        // keeps the file just written from being deleted when both locations are the same file.
        if (!getSerializeWhenStartedLocation().equals(getSerializeWhenCompletedLocation())) {
            getSerializeWhenCompletedLocation().delete();
        }
    }

    /**
     * The parameters should be copied over once the computation completes.
     * @throws IOException on an error
     */
    public void storeCompleted() throws IOException {
        // The started copy is deleted so that only the completed copy remains. The equality check
        // guards the case where both locations are one file.
        store(getSerializeWhenCompletedLocation(), "Computation Completed");
        if (!getSerializeWhenStartedLocation().equals(getSerializeWhenCompletedLocation())) {
            getSerializeWhenStartedLocation().delete();
        }
    }

    /**
     * Store the computation settings to the serialization location.
     *
     * @throws IOException if the file cannot be created.
     */
    public void store() throws IOException {
        // The extra comment is empty rather than null, so the header becomes "Computation
        // Parameters ()".
        store(getSerializeLocation(), "");
    }

    /**
     * Store the computation settings to any location.
     *
     * @throws IOException if the file cannot be created.
     */
    private void store(File location, String extraComment) throws IOException {
        Properties prop = new Properties();

        // The parent directories are created first. Without them, opening the FileOutputStream
        // would fail.
        if (!location.getParentFile().exists()) {
            final boolean success = location.getParentFile().mkdirs();
            if (!success) {
                throw new IOException("Couldn't create directory "+location.getParentFile().getAbsolutePath());
            }
        }
        prop.put(FILE_VERSION_KEY, CURRENT_VERSION);
        prop.put(PARAMETER_SUPPORTDIRECTION_KEY, variantReadSupportToString(getDirectionalSupport()));
        prop.put(PARAMETER_NMERTHREHOLD_KEY, nmerDetectionTypeToString(getNMerThresholding()));
        prop.put(PARAMETER_MIN_READCOUNT_KEY, Integer.toString(getMinimumReadCount()));
        prop.put(PARAMETER_MIN_READPERCENTAGE_KEY, Double.toString(getMinimumReadPercentage()));

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(location));
            // The CPU count is saved to TransientConfig only after the properties file is written.
            // If writing throws, the count is not saved.
            prop.store(out, "Computation Parameters"+(extraComment==null?"":" ("+extraComment+")"));

            int numCPUs = getNumCPUs();
            AmpliconProject.setNumCPUs(numCPUs);
            TransientConfig.getInstance().saveItem("comp.numCPUs",
                    new Integer(numCPUs).toString());
        } finally {
            // This runs on success and on failure. out is still null if the stream could not be
            // opened.
            new FileUtilsImpl().close(new Closeable[]{out});
        }
    }

    private void loadCompleted() {
        load(getSerializeWhenCompletedLocation());
    }

    /**
     * Load the computation settings from the serialization location.
     */
    public void load() {
        load(getSerializeLocation());
    }

    /**
     * Load the computation settings from any location.  This could fail
     * in particular if the serialization method changes
     */
    private void load(File theFile) {
        // Each setting that is missing or invalid is reset to its default, not kept at its current
        // value. A missing file leaves all fields as they were.
        FileInputStream in = null;
        try {
            in = new FileInputStream(theFile);
            Properties prop = new Properties();
            prop.load(in);

            String oldVersion = prop.getProperty(FILE_VERSION_KEY);
            // A version mismatch is only logged. The keys are still read as if the file used the
            // current format.
            if (!CURRENT_VERSION.equals(oldVersion)) {
                LOG.error("Computations property file has version "+oldVersion+
                        ": really need to implement code for backwards compatability");
            }
            // The version is always recorded as current, whatever the file said.
            setVersion(CURRENT_VERSION);

            setDirectionalSupport(validateVariantReadSupport(prop, PARAMETER_SUPPORTDIRECTION_KEY, getDefaultSupportDirection()));
            setNMerThresholding(validateNmerDetectionType(prop, PARAMETER_NMERTHREHOLD_KEY, getDefaultNMerThresholding()));
            setMinimumReadCount(validateNonNegIntegerProperty(prop, PARAMETER_MIN_READCOUNT_KEY, getDefaultMinReadCount()));
            setMinimumReadPercentage(validateNonNegDoubleProperty(prop, PARAMETER_MIN_READPERCENTAGE_KEY, getDefaultMinReadPercentage()));
        } catch(FileNotFoundException e) {
            LOG.info("File with Computation Parameters does not exist: "+theFile);
        } catch(IOException e) {
            LOG.error("Couldn't read "+getSerializeLocation()+" to retrieve Computation Parameters");
        } finally {
            new FileUtilsImpl().close(new Closeable[]{in});
        }
    }

    /**
     * Leading and trailing spaces are trimmed before parsing. Zero is accepted. A negative or
     * unparsable value gives the default, for example "-0.5" gives 0.25.
     */
    private static Double validateNonNegDoubleProperty(final Properties prop, final String propertyName,
            final Double defaultValue) {
        String numberString = prop.getProperty(propertyName);
        if (numberString == null) {
            LOG.debug("Looking for NonNegDouble: no key "+propertyName+" found in ComputationParameters file");
            return defaultValue;
        }
        try {
            Double number = Double.parseDouble(numberString.trim());
            if (number < 0) {
                // Shouldn't be negative
                LOG.error("NonNegInteger property "+propertyName+" contains a negative value: "+number);
                return defaultValue;
            }
            return number;
        } catch (NumberFormatException nfe) {
            // This will happen if a key exists but it doesn't contain a number.
            LOG.error("NonNegInteger property "+propertyName+" contains a non-integer value '"+numberString+"'");
            return defaultValue;
        }
    }

    /**
     * Same rules as the double form. For example, " 3 " gives 3, while "2.5" or "-1" gives the
     * default of 2.
     */
    private static Integer validateNonNegIntegerProperty(final Properties prop, final String propertyName,
            final Integer defaultValue) {
        String numberString = prop.getProperty(propertyName);
        if (numberString == null) {
            LOG.debug("Looking for NonNegInteger: no key "+propertyName+" found in ComputationParameters file");
            return defaultValue;
        }
        try {
            Integer number = Integer.parseInt(numberString.trim());
            if (number < 0) {
                // Shouldn't be negative
                LOG.error("NonNegInteger property "+propertyName+" contains a negative value: "+number);
                return defaultValue;
            }
            return number;
        } catch (NumberFormatException nfe) {
            // This will happen if a key exists but it doesn't contain a number.
            LOG.error("NonNegInteger property "+propertyName+" contains a non-integer value '"+numberString+"'");
            return defaultValue;
        }
    }

    /**
     * Matching is exact and case-sensitive, and the value is not trimmed. "Any" or "any " with a
     * trailing space falls back to the default.
     */
    private ConsensusVariantDirectionalSupport validateVariantReadSupport(final Properties p, final String key,
            final ConsensusVariantDirectionalSupport defaultValue) {
        if (p.containsKey(key)) {
            final String variantReadSupportString = p.getProperty(key);
            if (variantReadSupportString.equals(PARAMETER_SUPPORTDIRECTON_ANY_VALUE)) {
                return ConsensusVariantDirectionalSupport.Any;
            }
            if (variantReadSupportString.equals(PARAMETER_SUPPORTDIRECTON_AVAILABLEDATA_VALUE)) {
                return ConsensusVariantDirectionalSupport.BidirectionalAsAvailable;
            }
            // Unrecognized value; falling through to the default
            LOG.debug("Unrecognized value ("+variantReadSupportString+") for key "+key);
        } else {
            LOG.debug("Looking for SupportDirection: no key "+key+" found in ComputationParameters file");
        }
        return defaultValue;
    }

    /**
     * Turn a ConsensusVariantDirectionalSupport into a String.
     * @return the string form, or null if the conversion cannot be made
     */
    private static String variantReadSupportToString(final ConsensusVariantDirectionalSupport v) {
        switch (v) {
            case Any:
                return PARAMETER_SUPPORTDIRECTON_ANY_VALUE;
            case BidirectionalAsAvailable:
                return PARAMETER_SUPPORTDIRECTON_AVAILABLEDATA_VALUE;
            default: // Shouldn't fall here...
                LOG.debug("Unrecognized value for VariantReadSupport "+v);
                return null;
        }
    }

    /**
     * Only "dynamic", "Aggressive" and "fixed" are recognized, with exact case. Anything else gives the default.
     */
    private static NMerThresholding validateNmerDetectionType(final Properties p, final String key,
            final NMerThresholding defaultValue) {
        if (p.containsKey(key)) {
            final String nmerDetectionType = p.getProperty(key);
            if (nmerDetectionType.equals(PARAMETER_NMERTHREHOLD_DYNAMIC_VALUE)) {
                return NMerThresholding.Dynamic;
            }
            if (nmerDetectionType.equals(PARAMETER_NMERTHREHOLD_FIXED_VALUE)) {
                return NMerThresholding.Fixed;
            }
            if (nmerDetectionType.equals("Aggressive")) {
                return NMerThresholding.DynamicAggressive;
            }
            // Unrecognized value; falling through to the default
            LOG.debug("Unrecognized value ("+nmerDetectionType+") for key "+key);
        } else {
            LOG.debug("Looking for NmerThreshold: no key "+key+" found in ComputationParameters file");
        }
        return defaultValue;
    }

    /**
     * Turn a NmerDetectionType into a String.
     * @return the string form, or null if the conversion cannot be made
     */
    private static String nmerDetectionTypeToString(final NMerThresholding thresholding) {
        switch (thresholding) {
            case DynamicAggressive:
                return "Aggressive";
            case Dynamic:
                return PARAMETER_NMERTHREHOLD_DYNAMIC_VALUE;
            case Fixed:
                return PARAMETER_NMERTHREHOLD_FIXED_VALUE;
            default: // Shouldn't fall here...
                LOG.debug("Unrecognized value for NmerDetectionType "+thresholding);
                return null;
        }
    }
}
