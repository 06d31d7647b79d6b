/*
 * Holds string constants shared by command handlers: option names, keyword pieces, error-handling
 * words, a default stack depth, and a policy for existing output files. The policy enum checks
 * whether a path exists and then does nothing, warns through CliFeedback, or throws a
 * CommandException.
 */
package com.melsato.amplicons.cli.engine;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CliConstants {
	private static final Log LOG = LogFactory.getLog(CliConstants.class);

	public static final String OPT_OR_UPDATE = "-orUpdate";
	public static final String OPT_SAMPLE = "-sample";
	public static final String OPT_REFERENCE = "-reference";
	public static final String OPT_START = "-start";

	public static final String OPT_END = "-end";
	public static final String OPT_READTYPE = "-readType";
	public static final String OPT_WRAPPINGWIDTH = "-wrappingWidth";
	public static final String OPT_REPORTMARGIN = "-margin";
	public static final String OPT_AMPLICON = "-amplicon";
	public static final String OPT_MIDGROUP = "-midGroup";
	public static final String OPT_OF_REF = "-ofRef";
	public static final String OPT_OF_MIDGROUP = "-ofMidGroup";
	public static final String OPT_OUTPUT_FORMAT = "-outputFormat";
	/** the directory where results should be placed */
	public static final String OPT_OUTPUT_DIR = "-outputDirectory";
	public static final String OPT_OUTPUT_PREFIX = "-outputPrefix";
	public static final String OPT_OUTPUT_SUFFIX = "-outputSuffix";
	public static final String OPT_OUTPUT_FILE = "-outputFile";
	public static final String OPT_FILE_FILTER = "-fileFilter";
	public static final String OPT_OUTPUT_MAPPING_FILE = "-mappingFile";
	public static final String OPT_MAKE_DIRECTORY = "-makeDirectory";
	public static final String OPT_FORMAT = "-format";
	public static final String OPT_ANNOTATION_FILE_SUFFIX = "-annotationFileSuffix";
	public static final String OPT_TABLE_OUTPUT_FORMAT = "-tableOutputFormat";

	/**
	 * Each PREFIX joined to its SUFFIX spells one keyword; for example, "acc" + "epted" gives
	 * "accepted" and "nMerThr" + "esholding" gives "nMerThresholding".
	 */
	public static final String ACCEPTED_PREFIX = "acc";
	public static final String ACCEPTED_SUFFIX = "epted";
	public static final String REJECTED_PREFIX = "rej";
	public static final String REJECTED_SUFFIX = "ected";
	public static final String PUTATIVE_PREFIX = "put";
	public static final String PUTATIVE_SUFFIX = "ative";

	public static final String PARAMETER_MIN_READCOUNT_PREFIX = "minReadC";
	public static final String PARAMETER_MIN_READCOUNT_SUFFIX = "ount";
	public static final String PARAMETER_MIN_READPERCENTAGE_PREFIX = "minReadP";
	public static final String PARAMETER_MIN_READPERCENTAGE_SUFFIX = "ercentage";
	public static final String PARAMETER_SUPPORTDIRECTION_PREFIX = "direct";
	public static final String PARAMETER_SUPPORTDIRECTION_SUFFIX = "ionalSupport";

	public static final String PARAMETER_SUPPORTDIRECTION_AVAILABLEDATA_VALUE_PREFIX = "avail";
	public static final String PARAMETER_SUPPORTDIRECTION_AVAILABLEDATA_VALUE_SUFFIX = "ableData";
	public static final String PARAMETER_SUPPORTDIRECTION_ANY_VALUE_PREFIX = "any";
	public static final String PARAMETER_SUPPORTDIRECTION_ANY_VALUE_SUFFIX = "";

	public static final String PARAMETER_NMERTHRESHOLD_PREFIX = "nMerThr";
	public static final String PARAMETER_NMERTHRESHOLD_SUFFIX = "esholding";

	public static final String PARAMETER_NMERTHRESHOLD_DYNAMIC_VALUE_PREFIX = "dyn";
	public static final String PARAMETER_NMERTHRESHOLD_DYNAMIC_VALUE_SUFFIX = "amic";
	public static final String PARAMETER_NMERTHRESHOLD_FIXED_VALUE_PREFIX = "fix";
	public static final String PARAMETER_NMERTHRESHOLD_FIXED_VALUE_SUFFIX = "ed";

	public static final String AUTO_TARGET_CODE = "*";
	public static final String ON_ERRORS_CONTINUE = "continue";
	public static final String ON_ERRORS_STOP = "stop";

	/**
	 * CliProjectInitializerImpl uses this as the maximum stack depth of the Context it creates.
	 */
	public static final int DEFAULT_MAX_STACK_DEPTH = 100;

	/**
	 * Values print as their lowercase labels through toString, and getEnvironmentVarName gives the
	 * setting name that the error message tells the user to change.
	 */
	public static enum ENUM_OUTPUT_FILE_OVERWRITE_POLICY {
		allow("allow"), warn("warn"), error("error");

		private final String nameFromStringBundle;
		private static final String envVarNameFromStringBundle = "outputFileOverwritePolicy";

		public String toString() {
			return this.nameFromStringBundle;
		}

		public static String getEnvironmentVarName() {
			return envVarNameFromStringBundle;
		}

		private ENUM_OUTPUT_FILE_OVERWRITE_POLICY(String nameFromStringBundle) {
			this.nameFromStringBundle = nameFromStringBundle;
		}

		/**
		 * Looks only at whether path exists now and neither creates nor removes the file. For
		 * example, with error and an existing out.txt it throws, while with warn it only reports
		 * "Overwriting: out.txt".
		 */
		public void applyTo(String path, CliFeedback feedback) {
			File file = new File(path);
			boolean fileExists = file.exists();
			switch (this) {
			case allow:
				// OK
				break;
			// Under both warn and error, a missing file passes silently.
			case warn:
				if (fileExists) {
					String message = "Overwriting: " + file.toString();
					feedback.warn(message);
				}
				break;
			// The message names the setting from getEnvironmentVarName, so renaming that setting
			// changes this hint too.
			case error:
				if (fileExists) {
					String message = "File overwriting is prohibited ('" + file.toString() + "' already exists)." + " Use 'set "
							+ getEnvironmentVarName() + "' to allow existing files to be overwritten.";
					throw new CommandException(message);
				}
				break;
			// Unreachable while the enum has only these three values. A value added without a case
			// trips the assertion when assertions are enabled and is otherwise only logged.
			default:
				String message = "unhandled policy for " + this.toString();
				assert false : message;
				LOG.error(message);
			}
		}
	}
}
