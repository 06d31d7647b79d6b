/*
 * Imports a list of read data files into one named read group of the project, reporting progress
 * per file and collecting failures. importReadData first rejects a blank group name without
 * touching any file. Otherwise it walks each resource/parameters pair through the supplied
 * CollectionUtils and hands each file to the project's SFF import, passing the optional name only
 * when one is present. A RuntimeException from one file is recorded and the loop carries on. The
 * progress key is finished in every case, and any collected messages are then thrown together as
 * one MultiMessageException.
 */
package com.melsato.amplicons.project;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.MultiMessageException;
import com.melsato.MultiProgressModel;
import com.melsato.None;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Pair;
import com.melsato.Some;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The default read data importer.
 *
 */
public class DefaultReadDataImporter implements ReadDataImporter {

    private final Log log = LogFactory.getLog(getClass());
    private final AmpliconProject project;
    /**
     * Injected so the iteration over resources can be replaced; the one-argument constructor
     * supplies CollectionUtilsImpl.
     */
    private final CollectionUtils collectionUtils;

    public DefaultReadDataImporter(AmpliconProject project, CollectionUtils util) {
        this.project = project;
        this.collectionUtils = util;
    }

    public DefaultReadDataImporter(AmpliconProject project) {
        this(project, new CollectionUtilsImpl());
    }

    /**
     * Chooses between the two project import overloads: with None the plain overload is used, with
     * Some the wrapped name is passed as well.
     */
    private void importWithName(final MultiProgressModel progressModel, final String groupName,
            final SequenceBlueprint sequenceBlueprint, final File file, final boolean shouldLink,
            final Optional<String> name) {
        OptionalVisitor<Void, String> visitor = new OptionalVisitor<Void, String>() {
            @Override
            public Void visitNone(None<String> none) {
                project.importSffFile(progressModel, groupName, sequenceBlueprint, file, shouldLink);
                return null;
            }

            @Override
            public Void visitSome(Some<String> some) {
                project.importSffFile(progressModel, groupName, sequenceBlueprint, 
                        file, some.object(), shouldLink);
                return null;
            }
        };
        name.accept(visitor);
    }

    @Override
    public void importReadData(final MultiProgressModel progressModel,
            final Object progressKey, final String groupName,
            final SequenceBlueprint sequenceBlueprint,
            final List<? extends Pair<? extends ReadDataImportResource, ? extends ReadDataImportParameters>>
                importResources) {
        log.debug("Importing into '" + groupName + "'");
        final int numResources = importResources.size();
        final Collection<String> errorList = new LinkedList<String>();
        progressModel.start(progressKey, false);
        // Single-element array so the anonymous closure can advance the counter, since captured
        // locals must be effectively final.
        final int[] index = new int[]{0};
        progressModel.setText(progressKey, String.valueOf(index[0]) + " of " + numResources);
        Closure<Pair<? extends ReadDataImportResource, ? extends ReadDataImportParameters>>
            closure =
                new Closure<Pair<? extends ReadDataImportResource, ? extends ReadDataImportParameters>>() {
                    @Override
                    public void execute(Pair<? extends ReadDataImportResource, ? extends ReadDataImportParameters>
                            pair) {
                        ReadDataImportResource resource = pair.getFirst();
                        ReadDataImportParameters params = pair.getSecond();
                        try {
                            log.debug("Importing " + resource.getFile());
                            // Progress is the fraction of files begun before this one, e.g. with 4
                            // resources the third file reports "2 of 4" and 0.5, so it never
                            // reaches 1.0 inside the loop.
                            final double progress = (double) index[0] / numResources;
                            progressModel.setText(progressKey, String.valueOf(index[0]) + " of " + numResources);
                            progressModel.setProgress(progressKey, progress);
                            importWithName(progressModel, groupName, sequenceBlueprint, resource.getFile(),
                                    params.getShouldLink(), params.getName());
                        } catch (RuntimeException runtimeException) {
                            // Only runtime failures are caught here; keeping the message lets the
                            // remaining files still be imported.
                            errorList.add(runtimeException.getMessage());
                        }
                        // Incremented outside the try so a failed file still advances the position
                        // shown for the next one.
                        index[0]++;
                    }
                };
        try {
            // A null or whitespace-only group name imports nothing and ends as a single-message
            // exception once progress is finished.
            if ((groupName != null) && (!groupName.trim().isEmpty())) {
                collectionUtils.forAllDo(importResources, closure);
            } else {
                errorList.add("A Read group name must be specified");
            }
        } finally {
            // Closes the progress entry before errors are reported or any uncaught exception
            // escapes.
            progressModel.finish(progressKey);
        }

        // Errors are thrown only after every file has been attempted, so the caller sees all
        // failure messages at once.
        if (!errorList.isEmpty()) {
            throw new MultiMessageException(errorList);
        }
    }

    @Override
    public void importGeneratedReadData(final MultiProgressModel progressModel,
            final Object progressKey, final String groupName,
            final SequenceBlueprint sequenceBlueprint,
            final ReadDataImportResource resource) {
        // Nothing is imported here; the resource and progress model are not used.
        log.debug("Importing generated read data");
    }
}
