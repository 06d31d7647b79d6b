/*
 * Holds the state of a new-project form: a name, an annotation and a location path kept in a
 * mutable buffer. On commit it creates the project directory and sets up the project. While the
 * location is linked to the name, the buffer span from _baseNameStart up to _baseNameEnd mirrors
 * the name, so name edits rewrite that span. Location edits before the span shift its bounds, and
 * edits at or into it break the link. Every buffer change reaches listeners as offset-based
 * removal and insertion events, and location validity is recomputed after each change.
 */
package com.melsato.amplicons.view;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.GuiSaveCallback;
import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.ProjectUtils;
import com.melsato.amplicons.ProjectUtilsImpl;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.CliRunnerCallback;
import com.melsato.amplicons.cli.engine.CliMessage;
import com.melsato.amplicons.cli.engine.CliProjectInitializer;
import com.melsato.amplicons.cli.engine.CliProjectInitializerImpl;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CliUtilsImpl;
import com.melsato.amplicons.cli.engine.CommandException;
import com.melsato.amplicons.cli.engine.PropagatedCommandException;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.InitializeSequenceBlueprintEntities;
import com.melsato.amplicons.project.ProjectWriteOwnership;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.ProjectFileSystem;
import com.melsato.analysis.ProjectFileSystemException;
import com.melsato.config.RecentFilesStdAdapter;
import com.melsato.observer.EventHubAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class NewProjectControllerImpl implements NewProjectController {

    private static final Log LOG = LogFactory.getLog(NewProjectControllerImpl.class);

    /**
     * Kept as a String so that lastIndexOf and the length arithmetic below work on the platform
     * separator text.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private final CollectionUtils _collectionUtils = new CollectionUtilsImpl();
    private final ProjectUtils _projectUtils = new ProjectUtilsImpl();

    private final Collection<NewProjectControllerListener> _listeners =
            new LinkedList<NewProjectControllerListener>();

    /**
     * Full location text as the form shows it; every offset passed to or from listeners indexes
     * into this buffer.
     */
    private final StringBuffer _locationBuffer =
            new StringBuffer();

    /**
     * Stored as entered; it is trimmed only when commit reads it.
     */
    private String _name;

    private String _annotation = "";

    /**
     * True if the project is automatically rebuilt in the event of name
     * changes.  If false, location is not related to name, and any
     * changes to name have no effect on the location. 
     */
    private boolean _locationLinkedToName;

    /** Starting position of basename portion of location */
    private int _baseNameStart;

    /** One beyond the last position of basename portion of location */
    private int _baseNameEnd;

    /**
     * Cached result of determineLocationStatus, compared in updateLocationStatus so that listeners
     * hear of a status only when it changes.
     */
    private LocationStatus _locationStatus;

    /**
     * Uses the saved "app.project.dir" setting, in canonical form, when it names an existing
     * directory. Otherwise, including when canonicalisation fails, it uses the working directory
     * from "user.dir".
     */
    private static String getInitialLocationRoot() {
        final String defaultRoot = System.getProperty("user.dir");
        final String pref = TransientConfig.getInstance().getItem("app.project.dir");
        if(pref == null) {
            return defaultRoot;
        } else {
            final File prefFile = new File(pref);
            if(prefFile.isDirectory()) {
                try {
                    return prefFile.getCanonicalPath();
                } catch (IOException e) {
                    // this should not ever happen, since valid directories will always
                    // have a canonical path
                    LOG.warn("Unexpected I/O exception", e);
                    return defaultRoot;
                }
            } else {
                return defaultRoot;
            }
        }
    }

    /**
     * A candidate location is acceptable only if nothing exists there, neither file nor directory.
     */
    private static boolean isInitialLocationOk(final String location) {
        final File file = new File(getFiltered(location));
        LOG.debug("File: " + file);
        return !file.exists(); 
    }

    /**
     * Returns base when root plus separator plus base is free. Otherwise it tries base-1, base-2
     * and so on. For example, if DefaultName and DefaultName-1 both exist, it returns
     * DefaultName-2. The loop also stops once the counter reaches Integer.MAX_VALUE, and then the
     * last name tried is returned whether or not it is free.
     */
    private static String getInitialName(final String base, final String root) {
        final String filteredBase = getFiltered(base);
        if(isInitialLocationOk(root + FILE_SEPARATOR + filteredBase)) {
            LOG.debug("Simple base + root is okay");
            return base;
        } else {
            int counter = 1;
            String newName = getFiltered(base + "-" + counter);
            String newInitialLocation = root + FILE_SEPARATOR + newName;
            while(!isInitialLocationOk(newInitialLocation) && counter != Integer.MAX_VALUE) {
                newName = getFiltered(base + "-" + (++counter));
                newInitialLocation = root + FILE_SEPARATOR + newName;
            }
            return newName;
        }
    }

    /**
     * Identity mapping; every name-to-path conversion goes through it, so base-name lengths are
     * computed from the same text that is written into the buffer.
     */
    private static String getFiltered(final String s) {
        return s;
    }

    /**
     * Builds root + separator + initial name. For example, root "/home/u" (length 7) with
     * "DefaultName" gives _baseNameStart 8 and _baseNameEnd 19. It starts linked without firing
     * events, since no listener can be registered yet.
     */
    public NewProjectControllerImpl() {
        
        final String initialLocationRoot = getInitialLocationRoot();
        _locationBuffer.append(initialLocationRoot);

        _name = getInitialName("DefaultName", initialLocationRoot);

        final String initialBaseName = getFiltered(_name);
        _locationBuffer.append(FILE_SEPARATOR);
        _locationBuffer.append(getFiltered(initialBaseName));

        // The +1 counts the separator as a single character.
        _baseNameStart = initialLocationRoot.length()+1;
        _baseNameEnd = _baseNameStart + initialBaseName.length();

        _locationStatus = determineLocationStatus();

        _locationLinkedToName = true;
    }

    /**
     * Each fire method wraps one listener call in a Closure and applies it to every registered
     * listener through forAllDo; the final parameters are captured by the anonymous class.
     */
    @SuppressWarnings("synthetic-access")
    private void fireNameLocationLinkChanged(final boolean locationLinkedToName) {
        final Closure<NewProjectControllerListener> c =
                new Closure<NewProjectControllerListener>() {
            public void execute(final NewProjectControllerListener l) {
                l.nameLocationLinkChanged(locationLinkedToName);
            }
        };
        _collectionUtils.forAllDo(_listeners, c);
    }

    @SuppressWarnings("synthetic-access")
    private void fireLocationInserted(final int offset, final String s) {
        final Closure<NewProjectControllerListener> c =
                new Closure<NewProjectControllerListener>() {
            public void execute(final NewProjectControllerListener l) {
                l.locationInserted(offset, s);
            }
        };
        _collectionUtils.forAllDo(_listeners, c);
    }

    @SuppressWarnings("synthetic-access")
    private void fireLocationRemoved(final int offset, final int length) {
        final Closure<NewProjectControllerListener> c =
                new Closure<NewProjectControllerListener>() {
            public void execute(final NewProjectControllerListener l) {
                l.locationRemoved(offset, length);
            }
        };
        _collectionUtils.forAllDo(_listeners, c);
    }

    @SuppressWarnings("synthetic-access")
    private void fireLocationStatusChanged() {
        final Closure<NewProjectControllerListener> c =
                new Closure<NewProjectControllerListener>() {
            public void execute(final NewProjectControllerListener l) {
                l.locationStatusChanged();
            }
        };
        _collectionUtils.forAllDo(_listeners, c);
    }

    /**
     * Reattaches the name as the last path component. If the location ends with a separator, the
     * name is appended. Otherwise the text after the last separator is replaced. For example,
     * "/a/b/old" with name "new" sets start 5, removes 3 characters at offset 5, inserts "new" and
     * sets end 8. Listeners see the link event first, then the removal, then the insertion.
     */
    private void link() {

        _locationLinkedToName = true;

        fireNameLocationLinkChanged(true);

        final String location = _locationBuffer.toString();
        final int locationLength = location.length();
        final String filtered = getFiltered(_name);

        if(location.endsWith(FILE_SEPARATOR)) {
            _locationBuffer.append(filtered);
            _baseNameStart = locationLength;
            _baseNameEnd = _baseNameStart+filtered.length();
            fireLocationInserted(_baseNameStart, filtered);
        } else {
            final int lastSeparatorIndex = location.lastIndexOf(FILE_SEPARATOR);

            // With no separator at all, the whole location is replaced by the name and the base
            // name spans the entire buffer.
            if(lastSeparatorIndex == -1) {
                // this can only happen when the separator is not found...
                // we need to be cross-platform, so having a separate case for this is 
                // useful, even if only as documentation

                fireLocationRemoved(0, locationLength);
                _locationBuffer.replace(0, locationLength, filtered);
                _baseNameStart = 0;
                _baseNameEnd = filtered.length();
                fireLocationInserted(0, filtered);
                LOG.debug(_locationBuffer.toString());
            } else {
                _baseNameStart = lastSeparatorIndex+FILE_SEPARATOR.length();
                fireLocationRemoved(_baseNameStart, locationLength-_baseNameStart);
                _locationBuffer.replace(_baseNameStart, locationLength, filtered);
                fireLocationInserted(_baseNameStart, filtered);
                _baseNameEnd = _baseNameStart+filtered.length();
                LOG.debug(_locationBuffer.toString());
            }
        }

        updateLocationStatus();
    }

    private void unlink() {
        _locationLinkedToName = false;
        fireNameLocationLinkChanged(false);
    }

    /**
     * Checks run in a fixed order: missing parent, then an unwritable parent, then a location
     * inside an existing project, then what already exists there. An empty directory or no file
     * counts as valid; a non-empty directory or a plain file does not. A directory whose listing
     * returns null is treated as not empty.
     */
    private LocationStatus determineLocationStatus() {

        final File file = new File(_locationBuffer.toString());

        final File parentFile = file.getParentFile();
        // we can't rely on the result from getParentFile... even when we use canonical
        // paths because the parent might be a logical construct of a path that does not
        // exist (like "includes" in /usr/local/includes, if /usr/local does not exist)
        final boolean parentExists = (parentFile != null) && file.getParentFile().exists();

        if(parentExists) {
            if(!parentFile.canWrite()) {
                return LocationStatus.PARENT_NOT_WRITABLE;
            } else {
                if(ProjectFileSystem.isInsideMelsaToProjectDir(file)) {
                    return LocationStatus.IS_INSIDE_PROJECT;
                }
                if(file.exists()) {
                    if(file.isDirectory()) {
                        final File[] children = file.listFiles();
                        if(children != null && children.length == 0) {
                            LOG.debug("Empty directory");
                            return LocationStatus.VALID;
                        } else {
                            LOG.debug("Non-empty directory");
                            return LocationStatus.IS_NOT_EMPTY;
                        }
                    } else {
                        LOG.debug("File exists");
                        return LocationStatus.IS_FILE;
                    }
                } else {
                    LOG.debug("Nothing exists");
                    return LocationStatus.VALID;
                }
            }
        } else {
            return LocationStatus.PARENT_DOES_NOT_EXIST;
        }
    }

    private void updateLocationStatus() {
        final LocationStatus newLocationStatus = determineLocationStatus();
        if(!newLocationStatus.equals(_locationStatus)) {
            _locationStatus = newLocationStatus;
            fireLocationStatusChanged();
        }
    }
    
    /**
     * Creates the project at the location, sets its write ownership and a description with the
     * given name and annotation, marks it set up and saves it. After that it optionally adds test
     * data or blueprint entities and runs the CLI initializer. Initialization problems are only
     * shown in dialogs: the project still becomes current, is loaded into the main frame and is
     * added to the recent-projects list.
     */
    private void setupProject(final String name, final String annotation, final String projectLocation) {
        
        final AmpliconProject project = new AmpliconProject(projectLocation,
                new EventHubAdapter<AmpliconProject>());
        project.setProjectWriteOwnership(ProjectWriteOwnership.create(project));

        // here we overwrite existing info in the project, if there were any
        final AmpliconProjectDescription apd = project.makeAmpliconProjectDescription();
        apd.setName(name);
        apd.setAnnotation(annotation);
        project.add(apd);

        project.setValidSetup(true);
        project.userSave(new GuiSaveCallback(project));

        // in case of -test- we must add our test samples
        if(AmpliconProject.allowTestData() && annotation.trim().toLowerCase().startsWith("-test-")) {
            project.initTestingData();
        }

        if(AmpliconProject.allowExtraProjInit() && AmpliconProject.allowSequenceBlueprint()) {
            InitializeSequenceBlueprintEntities.addEntities(project);
        }

        final CliUtils cliUtils = new CliUtilsImpl();
        final CliProjectInitializer projectInitializer =
            new CliProjectInitializerImpl(cliUtils);
        final CliRunnerCallback callback  =
            new NewProjectInitializationCallback(cliUtils);
        try {
            final List<CliMessage> messages = projectInitializer.initialize(callback, project);
            showInitializationMessages(cliUtils, messages);
        } catch(PropagatedCommandException e) {
            final List<CliMessage> messages = new ArrayList<CliMessage>(e.getAccumulated());
            showInitializationMessages(cliUtils, messages);
        } catch (CommandException e) {
            final String message = "There was a problem while trying to initialize the project:\n" + e.getMessage();
            LOG.warn(message, e);
            JOptionPane.showMessageDialog(
                    AllGlobal.mainFrame,
                    message,
                    "Project Initialization Problem",
                    JOptionPane.WARNING_MESSAGE);
        }
        
        AmpGlobal.setCurrentProject(project);
        // The CLI context may be absent; it is updated only when present.
        if(AmpGlobal.cliContext != null) {
            AmpGlobal.cliContext.setProject(project);
        }
        MainFrameFactory.populateFromProject(project);

        // add project to recent project list
        final RecentFilesStdAdapter rf = new RecentFilesStdAdapter(TransientConfig.getInstance(), "app.recent.projects");
        rf.writeAfterAdding(project.getProjectDir());
    }

    /**
     * Shows a dialog only when at least one message was produced.
     */
    private void showInitializationMessages(
            final CliUtils cliUtils,
            final List<CliMessage> messages) {
        if(!messages.isEmpty()) {
            final String message = cliUtils.getText(messages);
            cliUtils.guiShowInitializationError(AllGlobal.mainFrame, message);
        }
    }

    public boolean isLocationLinkedToName() {
        return _locationLinkedToName;
    }

    /**
     * Acts only on an actual change, so setting the current value again fires no events.
     */
    public void setLocationLinkedToName(final boolean locationLinkedToName) {
        if(locationLinkedToName != _locationLinkedToName) {
            if(locationLinkedToName) {
                link();
            } else {
                unlink();
            }
        }
    }

    public String getName() {
        return _name;
    }

    public String getLocation() {
        return _locationBuffer.toString();
    }

    public LocationStatus getLocationStatus() {
        return _locationStatus;
    }

    public int getBaseNameStart() {
        return _baseNameStart;
    }

    public int getBaseNameEnd() {
        return _baseNameEnd;
    }

    /**
     * Always stores the raw name. Only while linked is the base-name span replaced and its end
     * moved. For example, start 8 and end 19 with the name "Run7" gives end 12. While unlinked,
     * the location is left untouched.
     */
    public void setName(final String name) {

        LOG.debug(name);

        _name = name;

        if(_locationLinkedToName) {
            final String filteredName = getFiltered(name);
            _locationBuffer.replace(_baseNameStart, _baseNameEnd, filteredName);
            fireLocationRemoved(_baseNameStart, _baseNameEnd-_baseNameStart);
            _baseNameEnd = _baseNameStart+filteredName.length();
            LOG.debug("New location is '" + _locationBuffer.toString() + "'");
            fireLocationInserted(_baseNameStart, name);
            updateLocationStatus();
        }
    }

    public void setAnnotation(final String annotation) {
        _annotation = annotation;
    }

    /**
     * Handles text typed into the location. Inserting strictly before the base name shifts both
     * bounds by the inserted length. Inserting at or after _baseNameStart breaks the link, so
     * typing into the base name detaches it from the name. The status is recomputed before the
     * link handling, and the insertion event fires last.
     */
    public void locationInsert(int offset, String s) {
        LOG.debug("Inserting '" + s + "'");
        _locationBuffer.insert(offset,s);
        updateLocationStatus();
        if(_locationLinkedToName) {
            if(offset < _baseNameStart) {
                final int length = s.length();
                _baseNameStart += length;
                _baseNameEnd += length;
            } else {
                unlink();
            }
        }
        fireLocationInserted(offset, s);
    }

    public void locationRemove(int offset, int length) {
        LOG.debug("Deleting (" + offset + ", " + length + ")");
        _locationBuffer.delete(offset,offset+length);
        updateLocationStatus();
        if(_locationLinkedToName) {
            // Only a removal ending strictly before the base name keeps the link. For example,
            // start 8 with 2 characters removed at offset 3 gives start 6. Any other removal
            // unlinks.
            if(offset + length < _baseNameStart) {
                _baseNameStart -= length;
                _baseNameEnd -= length;
            } else {
                unlink();
            }
        }
        fireLocationRemoved(offset, length);
    }

    /**
     * While linked, replaces only the directory part, from 0 up to _baseNameStart, with the
     * canonical path plus a separator and keeps the base name. For example, start 8 and
     * "/data/projects" give "/data/projects/" (length 15), so delta is 7 and the new start is 15.
     * While unlinked, the whole buffer becomes the path. If canonicalisation fails, the error is
     * logged and the location is left unchanged.
     */
    public void setLocationFile(File f) {
        try {
            final String path = f.getCanonicalPath();

            if(_locationLinkedToName) {
                final String pathAndSeparator = path + FILE_SEPARATOR;
                _locationBuffer.replace(0, _baseNameStart, pathAndSeparator);
                final int pathLength = pathAndSeparator.length();
                final int delta = pathLength - _baseNameStart;
                fireLocationRemoved(0, _baseNameStart);
                _baseNameStart += delta;
                _baseNameEnd += delta;
                fireLocationInserted(0, pathAndSeparator);
                LOG.debug(_locationBuffer.toString());
            } else {
                final int locationSize = _locationBuffer.length();
                fireLocationRemoved(0, locationSize);
                _locationBuffer.replace(0, locationSize, path);
                fireLocationInserted(0, path);
                LOG.debug(_locationBuffer.toString());
            }

            updateLocationStatus();
        } catch (IOException e) {
            LOG.error("Unexpected I/O exception", e);
        }
    }

    /**
     * Trims the name but passes the annotation as entered. It saves the parent's canonical path as
     * "app.project.dir", which getInitialLocationRoot reads for the next new-project form. The
     * file system is created before any project object is built.
     */
    public void commit() throws ProjectFileSystemException {

        // here we actually write the project information
        final String name = _name.trim();

        final String annotation = _annotation;
        final String projectLocation = _locationBuffer.toString();

        final File projectDir = new File(projectLocation);

        final File parent = projectDir.getParentFile();

        if(parent != null && parent.isDirectory()) {
            try {
                TransientConfig.getInstance().saveItem(
                        "app.project.dir",
                        parent.getCanonicalPath());
            } catch (IOException e) {
                LOG.warn("Unable to get parent canonical path", e);
            }
        } else {
            // this should normally *never* happen, since we know the parent
            // exists before we ever get here.
            LOG.warn("We should never get here.  The parent should already have been validated");
        }

        _projectUtils.createFileSystem(projectLocation);

        setupProject(name, annotation, projectLocation);
    }

    /**
     * Listeners are kept in insertion order and notified in that order; the same listener may be
     * added twice, and removeListener drops only its first occurrence.
     */
    public void addListener(NewProjectControllerListener l) {
        _listeners.add(l); 
    }

    public void removeListener(NewProjectControllerListener l) {
        _listeners.remove(l);
    }
}
