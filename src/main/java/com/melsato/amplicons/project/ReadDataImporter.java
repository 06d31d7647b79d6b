package com.melsato.amplicons.project;

import com.melsato.MultiProgressModel;
import com.melsato.Pair;

import java.util.List;

/**
 * <p>Interface to an entity capable of importing {@link ReadData} based upon a {@link SequenceBlueprint}.</p>
 */
public interface ReadDataImporter {
    /**
     * <p>Import read data from a list of resources, each paired with its
     * {@link ReadDataImportParameters}, based upon a {@link SequenceBlueprint}.</p>
     * 
     * @param progressModel         Progress model for the import operation.
     * @param context               An object that provides contextual information for the import operation (i.e., Project).
     * @param name                  The name to be given to the new ReadDataGroup
     * @param sequenceBlueprint     SequenceBlueprint for the imported ReadDatas.
     * @param runParametersGroup    A list of data resources, associated via {@link ReadDataImportParameters}.
     */
    void importReadData(MultiProgressModel progressModel,
            Object context, 
            String name, 
            SequenceBlueprint sequenceBlueprint,
            List<? extends Pair<? extends ReadDataImportResource, ? extends ReadDataImportParameters>> runParametersGroup);

    /**
     * Import generated {@link ReadData} from a single resource.
     *
     * @param progressModel         Progress model for the import operation.
     * @param context               Context in which to create the generated ReadDatas (e.g., a project).
     * @param name                  Name of the ReadDataGroup to be created.
     * @param sequenceBlueprint     SequenceBlueprint for the ReadDatas to be generated.
     * @param runDescriptorResource Resource from which ReadDatas will be generated.
     */
    void importGeneratedReadData(
            MultiProgressModel progressModel,
            Object context,
            String name,
            SequenceBlueprint sequenceBlueprint,
            ReadDataImportResource runDescriptorResource);
}
