/*
 * Extends a variant data source with binding to a project; setProject may throw IOException.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;

import java.io.IOException;

public interface DSVDataFileManagerInterface extends DSVDataSourceInterface {
	void setProject(AmpliconProject ap) throws IOException;
	AmpliconProject getProject();

}
