package com.melsato.amplicons.project;

import com.melsato.Optional;

/** 
 * <p>Interface to the parameters used when importing a {@link ReadData} resource.</p>
 */
public interface ReadDataImportParameters {
    /**
     * Should ReadDatas be linked to their source files? If not, they should be copied
     * into the project.
     * @return  True if ReadData should be linked to their source files.
     */
    boolean getShouldLink();

    /**
     * Optionally return a name for this collection of parameter information.
     * @return  The name of the parameter set, if defined.
     */
    Optional<String> getName();

}
