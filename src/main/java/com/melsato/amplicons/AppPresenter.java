/*
 * Drives the main window's top-level commands: creating, opening, saving and closing amplicon
 * projects, Back navigation, help, the About dialog and exit. init builds the named actions and
 * wires the window-closing and navigation-history listeners. Each open path first calls
 * closeProject, which may prompt to save or cancel, then installs the new project as the global
 * current one and attaches one shared listener to its event hub. That listener turns project
 * events into view refreshes, which run on the Swing event thread and redraw the overview only
 * while its tab is showing and marked dirty. Navigation keys of the form "main:<tab index>" or
 * "project:..." tie getCurrentNavigationKey to backward.
 */
package com.melsato.amplicons;

import com.melsato.BaseException;
import com.melsato.Utilities;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectFileSystem;
import com.melsato.amplicons.project.LoadCallback;
import com.melsato.amplicons.view.AppAction;
import com.melsato.amplicons.view.AppFrame;
import com.melsato.amplicons.view.LegacyProjectLoader;
import com.melsato.amplicons.view.NewProject;
import com.melsato.amplicons.view.NewProjectController;
import com.melsato.amplicons.view.NewProjectControllerAdapter;
import com.melsato.amplicons.view.NewProjectControllerImpl;
import com.melsato.amplicons.view.NewProjectControllerListener;
import com.melsato.amplicons.view.Overview;
import com.melsato.amplicons.view.ProjectPresenter;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.NavigationHistory;
import com.melsato.analysis.ProjectFileSystemException;
import com.melsato.analysis.ProjectOpacityException;
import com.melsato.config.AboutInfo;
import com.melsato.config.RecentFiles;
import com.melsato.config.RecentFilesStdAdapter;
import com.melsato.help.HelpException;
import com.melsato.help.HelpFactory;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ChangeEvent;
import com.melsato.observer.EventHubAdapter;
import com.melsato.observer.ModelListener;
import com.melsato.observer.MoveEvent;
import com.melsato.observer.RemovalEvent;
import com.melsato.observer.ResetEvent;
import com.melsato.rochesynth.SynthLookAndFeelRoche;
import com.melsato.ui.FffFileChooser;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.StandardDialog;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.about.AboutDialog;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.action.ActionPerformer;
import com.melsato.ui.builder.Builder;
import com.melsato.ui.builder.BuilderException;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppPresenter {
    private final Log log = LogFactory.getLog(getClass());
    private final Resources resources = ResourceFactory.get(getClass());
    /**
     * Resources of the shared UI utilities, used here only for the common OK label of the file
     * chooser.
     */
    private final Resources resourcesCommon = ResourceFactory
            .get(UIUtilities.class);

    /**
     * Default-locale date format used for the last-modified time shown in recent-project tooltips.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat();

    /**
     * Assigned in initActions; setProject and disposeCurrentProject use it, so both need init to
     * have run first.
     */
    private SaveProjectAction saveAction;
    private final ActionInfoMap actions = new ActionInfoMap(20);
    /**
     * Application-wide history of navigation keys; the Back action pops entries from it.
     */
    private final NavigationHistory<String> navigationHistory = AllGlobal.NAVIGATION_HISTORY;
    /**
     * Set from outside by setProjectPresenter; backward and getCurrentNavigationKey call it
     * whenever the project tab is involved, so it must be set before those run.
     */
    private ProjectPresenter projectPresenter;
    private Overview overview;

    /**
     * One listener instance is shared by every project loaded, so each open path registers this
     * same object on the new project's event hub.
     */
    private final ModelListener<AmpliconProject> presenterModelListener = new PresenterModelListener();

    private boolean overviewDirty = true; // initiate with true in case project
                                          // gets loaded without event firings.

    private static Component getFromBuilder(final Builder builder) {
        // Wraps the checked BuilderException in an unchecked RuntimeException, keeping its message
        // and cause, so newProject need not handle it.
        try {
            return builder.get();
        }

        catch (BuilderException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Must run once, after the main frame in AllGlobal exists: initActions reads it through
     * getFrame to bind the Help accelerator, and the Back lookup below only finds an action once
     * initActions has filled the map.
     */
    public void init(final AppFrame appFrame) {
        this.initActions(appFrame);
        this.addExitingListener(appFrame);

        // Keeps Back enabled exactly while the history has an entry to go back to, re-checked on
        // every history property change.
        this.navigationHistory
                .addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        getAction(AppAction.Back).setEnabled(
                                AppPresenter.this.navigationHistory.hasBack());
                    }
                });

        // Sets the starting state, since no property change has fired yet.
        this.getAction(AppAction.Back).setEnabled(
                this.navigationHistory.hasBack());

        // The overview is created last; updateOverview and getOverview rely on it, so they must
        // not run before init.
        this.overview = new Overview();
    }

    private void addExitingListener(final AppFrame appFrame) {
        // If the frame cannot be built the error is only logged, and closing the window then does
        // not route through exit.
        try {
            appFrame.getFrame().addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent evt) {
                    AppPresenter.this.log.info("window closing - exit");
                    AppPresenter.this.exit(appFrame);
                }
            });
        }

        catch (BuilderException e) {
            this.log.error(e.getMessage(), e);
        }
    }

    /**
     * Registers one performer per AppAction id; each delegates to a method of this presenter.
     */
    private void initActions(final AppFrame appFrame) {
        this.actions.put(new ActionPerformer(AppAction.NewProject) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                AppPresenter.this.newProject();
            }
        });

        this.actions.put(new ActionPerformer(AppAction.OpenProject) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // AWT bit values are Shift 1, Ctrl 2, Meta 4 and Alt 8, so this mask is 11.
                final int ctrlAltShiftMask = InputEvent.SHIFT_MASK
                        | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
                // Keeps only the Shift, Ctrl, Meta and Alt bits, so any higher modifier bits are
                // ignored in the choice below.
                final int eventMod = event.getModifiers() & 0xf;

                // XOR with the mask is zero only for an exact match: Ctrl+Alt+Shift gives 11 ^ 11
                // = 0, while Ctrl+Shift gives 3 ^ 11 = 8 and falls through. The legacy loader is
                // reached only when the project class permits it.
                if (AmpliconProject.allowLegacyProject()
                        && (eventMod ^ ctrlAltShiftMask) == 0) {
                    AppPresenter.this.openLegacyProject();
                    AppPresenter.this.log
                            .debug("Opening legacy project format.");
                }

                else if ((eventMod ^ InputEvent.SHIFT_MASK) == 0) {
                    // Reached with Shift alone (1 ^ 1 = 0). Bounds are in the parent's
                    // coordinates, so the centre point used with the parent as invoker places the
                    // recent-projects menu over the middle of the clicked control.
                    final Component component = (Component) event.getSource();
                    final double x = component.getBounds().getCenterX();
                    final double y = component.getBounds().getCenterY();

                    AppPresenter.this.openRecentProject(
                            component.getParent(), new Point((int) x, (int) y));

                    AppPresenter.this.log
                            .debug("Showing last 10 projects opened.");
                }

                else if (eventMod == 0) {
                    // Plain click with no modifier. Any other combination, such as Ctrl alone, or
                    // Ctrl+Alt+Shift when legacy projects are not allowed, does nothing.
                    AppPresenter.this.openProject();
                    AppPresenter.this.log.debug("Opening new project format.");
                }
            }
        });

        // Kept in a field as well as the map so that setProject and disposeCurrentProject can hand
        // it the current project or clear it.
        this.saveAction = new SaveProjectAction(AppAction.SaveProject);
        this.actions.put(this.saveAction);

        this.actions.put(new ActionPerformer(AppAction.Exit) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                AppPresenter.this.exit(appFrame);
            }
        });

        this.actions.put(new ActionPerformer(AppAction.Back) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                AppPresenter.this.backward();
            }
        });

        this.actions.put(new ActionPerformer(AppAction.About) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // When diagnostic look-and-feel switching is allowed, a modified click first
                // changes the look and feel; the About dialog opens afterwards either way.
                if (AmpliconProject.allowDiagnosticLAF()) {
                    AppPresenter.this.swapLaf(event);
                }

                AppPresenter.this.showAbout();
            }
        });

        this.actions.put(new ActionPerformer(AppAction.Help) {
            @Override
            public void actionPerformed(final ActionEvent event) {
                AppPresenter.this.showHelp();
            }
        });

        // Binds the Help action's keystroke on the main frame's root pane, which needs
        // AllGlobal.mainFrame to be set.
        UIUtilities.assignAccelerator(this.getFrame().getRootPane(),
                this.actions.get(AppAction.Help));
    }

    private void swapLaf(final ActionEvent event) {
        // Ctrl is tested first, so Ctrl+Shift picks the Synth theme; with neither key held nothing
        // changes.
        if ((event.getModifiers() & ActionEvent.CTRL_MASK) > 0) {
            try {
                UIManager.setLookAndFeel(new SynthLookAndFeelRoche());
                // Every existing component must reload its UI delegates; without this only
                // components created later would take on the new look.
                SwingUtilities.updateComponentTreeUI(this.getFrame());
                SynthLookAndFeelRoche.updateStyles(this.getFrame());
            }

            catch (Exception e1) {
                // Failures are only logged, and the About dialog still follows.
                this.log.error(
                        "Error setting look and feel: " + e1.getMessage(), e1);
            }
        }

        else if ((event.getModifiers() & ActionEvent.SHIFT_MASK) > 0) {
            try {
                UIManager
                        .setLookAndFeel(UIManager
                                .getCrossPlatformLookAndFeelClassName());
                SwingUtilities.updateComponentTreeUI(this.getFrame());
            }

            catch (Exception e1) {
                this.log.error(
                        "Error setting look and feel: " + e1.getMessage(), e1);
            }
        }
    }

    /**
     * Both title and message are resource keys looked up in this class's bundle.
     */
    private void showError(final String titleResource,
            final String messageResource) {
        final String title = this.resources.getString(titleResource);
        final String message = this.resources.getString(messageResource);

        JOptionPane.showMessageDialog(this.getFrame(), message, title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Only the title is a key here; the message is the exception's own text, which may be null.
     */
    private void showError(final String titleResource, final Exception exception) {
        final String title = this.resources.getString(titleResource);
        final String message = exception.getMessage();

        JOptionPane.showMessageDialog(this.getFrame(), message, title,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Expects a current project: it is called only after closeProject's null check, or from
     * openProject once a project was made current. Closes it, drops it from the save action and
     * resets the main frame's views.
     */
    private void disposeCurrentProject() {
        final AmpliconProject ap = AmpGlobal.getCurrentProject();
        ap.close();
        this.saveAction.clearProject();
        MainFrameFactory.reset();
    }

    /**
     * Returns true when the caller may go on to replace the project or quit, false when the user
     * cancelled. No project, a legacy project, an unmodified one or one the user cannot save is
     * disposed without asking.
     */
    private boolean closeProject() {
        this.log.info("closeProject");
        final AmpliconProject ap = AmpGlobal.getCurrentProject();

        if (ap == null) {
            return true;
        }

        if (ap.isLegacyProject()) {
            this.disposeCurrentProject();
            return true;
        }

        if (!ap.isModified() || !ap.canUserSave()) {
            this.disposeCurrentProject();
            return true;
        }

        // Parented on the global main frame; the project's descriptive name appears in the
        // question.
        final int response = JOptionPane.showConfirmDialog(
                AllGlobal.mainFrame,
                "Save project changes to '"
                        + ap.getAmpliconProjectDescription().getName() + "'?",
                "Save Amplicon Project", JOptionPane.YES_NO_CANCEL_OPTION);

        // Cancel or closing the dialog keeps the project open and returns false; Yes saves through
        // a GUI callback and No discards, and both then dispose the project.
        switch (response) {
        case JOptionPane.CLOSED_OPTION:
        case JOptionPane.CANCEL_OPTION:
            return false;

        case JOptionPane.YES_OPTION:
            ap.userSave(new GuiSaveCallback(ap));
            this.disposeCurrentProject();
            return true;

        case JOptionPane.NO_OPTION:
            this.disposeCurrentProject();
            return true;

        // Any other code is treated like cancel, so the project is kept.
        default:
            this.log.warn("Unexpected response: " + response);
            return false;
        }
    }

    /**
     * The dialog is modal, so setVisible blocks until it closes; only a committed dialog goes on
     * to close the old project, and if the user cancels that save prompt the new project settings
     * are dropped.
     */
    private void newProject() {
        final NewProjectController controller = new NewProjectControllerImpl();
        final NewProject newProjectBuilder = new NewProject(controller);
        final JComponent panel = (JComponent) getFromBuilder(newProjectBuilder);
        final StandardDialog dialog = new StandardDialog(this.getFrame(),
                "New Amplicon Project", true);
        dialog.addForm(panel, null);

        final NewProjectControllerListener enabledListener = new NewProjectControllerAdapter() {
            @Override
            public void locationStatusChanged() {
                final NewProjectController.LocationStatus status = controller
                        .getLocationStatus();
                // OK is enabled only while the controller reports a VALID location, recomputed on
                // every location status change.
                final boolean okEnabled = status == NewProjectController.LocationStatus.VALID;
                dialog.setOkEnabled(okEnabled);
            }
        };

        controller.addListener(enabledListener);

        /*
         * Set the initial state of the OK button from the controller's
         * current location status.
         */

        enabledListener.locationStatusChanged();

        dialog.setResizable(true);
        dialog.setVisible(true);

        if (dialog.isCommitted()) {
            if (this.closeProject()) {
                try {
                    // commit is expected to make the new project current, since the lines after it
                    // read it back from AmpGlobal to attach the listener and refresh the views.
                    controller.commit();
                    AmpGlobal.getCurrentProject().getEventHub()
                            .addListener(this.presenterModelListener);
                    this.updateProjectViews();
                }

                catch (ProjectFileSystemException e) {
                    // On failure the error text is logged and shown, and the listener registration
                    // and view refresh are skipped.
                    this.log.error(e.getErrorMessage(), e);

                    JOptionPane.showMessageDialog(AllGlobal.mainFrame,
                            e.getErrorMessage(), "Project Creation Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        else {
            this.log.info("Returned from new without commit");
        }
    }

    private void openLegacyProject() {
        if (this.closeProject()) {
            // The loader may leave no current project, so the listener and refresh happen only
            // when one is present.
            final LegacyProjectLoader loader = new LegacyProjectLoader();
            loader.load();
            final AmpliconProject project = AmpGlobal.getCurrentProject();

            if (project != null) {
                AmpGlobal.getCurrentProject().getEventHub()
                        .addListener(this.presenterModelListener);

                this.updateProjectViews();
            }
        }
    }

    private void openProject() {
        // Starts in the directory remembered under app.project.dir, which openProject(File)
        // updates after each choice.
        final String projectDirPath = TransientConfig.getInstance().getItem(
                "app.project.dir");
        // Global UIManager default read by file choosers; it stays set after this dialog closes.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        final JFileChooser f = new FffFileChooser(projectDirPath);
        f.setFileView(AmpliconProjectFileSystem.makeFileViewForOpen());
        f.setFileFilter(AmpliconProjectFileSystem.makeFileFilterForOpen());
        // Directories are selectable because a project is opened by its location, which may be a
        // folder.
        f.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        f.setDialogTitle("Open Project Location");

        final int retval = f
                .showDialog(AllGlobal.mainFrame, this.resourcesCommon
                        .getString("OK"));

        // JFileChooser.APPROVE_OPTION and JOptionPane.OK_OPTION are both 0, so this holds when the
        // user approves; cancel or error skips opening.
        if (retval == JOptionPane.OK_OPTION) {
            final File selectedFile = f.getSelectedFile();
            this.openProject(selectedFile);
        }
    }

    /**
     * The two flags decide the cleanup: on success the file joins the recent list; on any failure
     * a project already made current is closed and reset through disposeCurrentProject.
     */
    private void openProject(final File selectedFile) {
        if (this.closeProject()) {
            final String projectLocation = selectedFile.getPath();

            // The parent folder is stored before loading, so even a failed open starts the next
            // chooser there.
            TransientConfig.getInstance().saveItem("app.project.dir",
                    selectedFile.getParent());

            boolean success = false;
            boolean madeCurrent = false;

            try {
                final AmpliconProject project = new AmpliconProject(
                        projectLocation, new EventHubAdapter<AmpliconProject>());

                AmpGlobal.setCurrentProject(project);
                // From here on a failure must dispose the project; a failure in the constructor
                // leaves nothing current to dispose.
                madeCurrent = true;

                project.getEventHub().addListener(this.presenterModelListener);
                // The hub is silenced while loading so the listener attached above gets no
                // per-item events; the views are refreshed once explicitly before events are
                // turned back on.
                project.getEventHub().setSilent(true);

                final LoadCallback loadCallback = new GuiLoadCallback(project);
                project.userLoad(loadCallback);

                this.updateProjectViews();

                project.getEventHub().setSilent(false);

                MainFrameFactory.populateFromProject(project);

                // A command-line context, when present, is pointed at the same project.
                if (AmpGlobal.cliContext != null) {
                    AmpGlobal.cliContext.setProject(project);
                }

                success = true;
            }

            catch (final ProjectOpacityException projectOpacityException) {
                this.showError("OPEN_ERROR_TITLE",
                        "OPEN_ERROR_OPACITY_VIOLATED");
            }

            catch (final FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own message.
                this.showError("OPEN_ERROR_TITLE",
                        "OPEN_ERROR_FILE_NOT_FOUND");
            }

            catch (final IOException ioException) {
                this.showError("OPEN_ERROR_TITLE",
                        "OPEN_ERROR_IO_EXCEPTION");
            }

            catch (Exception exception) {
                // Any other exception is logged and its own message shown.
                this.log.error("Error loading project", exception);
                this.showError("OPEN_ERROR_TITLE", exception);
            }

            finally {
                // success is set only as the last step of the try, so any exception, including one
                // from populating the main frame, ends in the else branch.
                if (success) {
                    final RecentFilesStdAdapter rf = new RecentFilesStdAdapter(
                            TransientConfig.getInstance(),
                            "app.recent.projects");
                    rf.writeAfterAdding(selectedFile);
                }

                else {
                    if (madeCurrent) {
                        this.disposeCurrentProject();
                    }
                }
            }
        }
    }

    /**
     * @param component
     *            the component relative to which the menu is shown
     * @param point
     *            the position of the menu within the component
     */

    public void openRecentProject(final Component component, final Point point) {
        // Reads the same app.recent.projects key that a successful open writes to.
        final RecentFiles recentFiles = new RecentFilesStdAdapter(
                TransientConfig.getInstance(), "app.recent.projects");
        final List<File> recentProjects = recentFiles.read();
        final JPopupMenu menu = new JPopupMenu();
        Icon icon = null;

        // An empty list gives one disabled explanatory item and no icon; otherwise every item
        // shares a 10x10 copy of the application image.
        if (recentProjects.isEmpty()) {
            final JMenuItem menuItem = menu.add(this.resources
                    .getString("recent.projects.empty"));
            menuItem.setToolTipText(this.resources
                    .getString("open.recent.project.message"));
            menuItem.setEnabled(false);
            menu.add(menuItem);
        }

        else {

            /*
             * Use the application's icon for each menu item.
             */

            icon = new ImageIcon(this.resources.getImage("amplicons_application")
                    .getScaledInstance(10, 10, Image.SCALE_SMOOTH));
        }

        // Ordinal shown before each name, starting at 1.
        short count = 0;

        for (final File projectFile : recentProjects) {
            count++;

            // Each item captures its own file and, when chosen, validates it and then opens it
            // through switchToProject.
            final AbstractAction action = new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    AppPresenter.this.switchToProject(projectFile);
                }
            };

            // For the second entry, a folder named run1 gives the label "2 run1".
            final String name = count + " " + projectFile.getName();
            String shortDesc = "<html><body>";

            // Existing entries get an HTML tooltip with the full path and, on a second line, the
            // last-modified time; missing ones are disabled and say so.
            if (projectFile.exists()) {
                final AmpliconProjectFileSystem ampPrj = new AmpliconProjectFileSystem(
                        projectFile);
                final String modifiedDate = DATE_FORMAT.format(ampPrj
                        .getLastModified());

                shortDesc += (this.resources.getString("recent.projects.tip")
                        + " "
                        + projectFile.getPath()
                        + "<BR>"
                        + this.resources.getString("file.tooltip.modified") + " " + modifiedDate);
            }

            else {
                action.setEnabled(false);
                shortDesc += (this.resources.getString("recent.projects.missing")
                        + projectFile.getPath());
            }

            shortDesc += "</body></html>";

            // The same HTML text serves as both short and long description.
            final String longDesc = shortDesc;

            /*
             * The mnemonic is the digit key of the item's ordinal.
             */

            final Map<String, Object> properties = UIUtilities
                    .fillActionProperties(name, shortDesc, longDesc, icon, null,
                            null, KeyEvent.VK_0 + count, false);

            // Copies name, descriptions, icon and mnemonic onto the action before it is added as a
            // menu item.
            Utilities.setActionProperties(action, properties);
            menu.add(action);
        }

        // The point is relative to component, as JPopupMenu.show expects.
        menu.show(component, point.x, point.y);
    }

    /**
     * Only locations recognised as amplicon project file systems are opened; others get an error
     * naming the absolute path, and the current project is left open.
     */
    private void switchToProject(final File projectFolder) {
        final String prj = projectFolder.toString();

        /*
         * Reject folders that are not amplicon project file systems and tell
         * the user why.
         */

        if (!AmpliconProjectFileSystem.isAmpliconProjectFileSystem(prj)) {
            final String projectMsg = this.resources
                    .getString("open.project.failed.prompt");

            final String message = new StringBuilder(200)
                    .append(projectFolder.getAbsolutePath())
                    .append('\n')
                    .append(this.resources
                            .getString("selected.file.location.error.part1"))
                    .append(' ').append(projectMsg).append(' ')
                    .append(this.resources
                            .getString("selected.file.location.error.part2"))
                    .toString();

            JOptionPane.showMessageDialog(this.getFrame(), message,
                    this.resources.getString("invalid.project.directory"),
                    JOptionPane.ERROR_MESSAGE);

            return;
        }

        this.openProject(projectFolder);
    }

    /**
     * Opens the help set named amplicons over the main frame; a help failure is only logged.
     */
    public void showHelp() {
        try {
            HelpFactory.getHelp(this.getFrame(), "amplicons").show();
        }

        catch (final HelpException e) {
            this.log.error(e.getMessage(), e);
        }
    }

    public void showAbout() {
        final AboutDialog dialog = new AboutDialog(this.getFrame(),
                this.resources.getString("APP_TITLE"));

        dialog.present(AboutInfo.getProductVersionLabel() + ' '
                + AboutInfo.getProductVersion(), AboutInfo.getCopyright());
    }

    /**
     * Pops the last key: "main:2" splits to [main, 2] and selects tab 2, while "project:..."
     * selects the tab titled by TAB_PROJECT and hands the whole split array to the project
     * presenter.
     */
    private void backward() {
        try {
            String keyText = this.navigationHistory.backward();
            String[] key = keyText.split(":");
            // History is disabled while the tab changes below run and enabled again after them.
            this.navigationHistory.setEnabled(false);

            if (key[0].equals("main")) {
                int index = Integer.parseInt(key[1]);
                AllGlobal.tabManager.setSelectedIndex(index);
            }

            else if (key[0].equals("project")) {
                final int projectTabIndex = AllGlobal.tabManager
                        .indexOfTab(this.resources.getString("TAB_PROJECT"));

                AllGlobal.tabManager.setSelectedIndex(projectTabIndex);
                this.projectPresenter.navigateTo(key);
            }

            else {
                // Keys with any other prefix are only logged.
                this.log.warn("Unknown navigation key, '" + keyText + "'");
            }

            this.navigationHistory.setEnabled(true);
        }

        catch (BaseException e1) {
            // A BaseException from the history or navigation is logged.
            this.log.error(e1.getMessage(), e1);
        }
    }

	/**
	 * Redraws the overview only when its tab is selected and something changed since the last
	 * redraw, then clears the flag; otherwise the redraw waits for a later call.
	 */
	public void updateOverview() {
		int selectedIndex = AllGlobal.tabManager.getSelectedIndex();
		int overviewTabIndex = AllGlobal.tabManager
				.indexOfTab(this.resources.getString("TAB_OVERVIEW"));

		if ((selectedIndex == overviewTabIndex) && this.overviewDirty) {
			this.overview.update(AmpGlobal.getCurrentProject());
			this.overviewDirty = false;
		}
	}

    /**
     * Inverse of backward: outside the project tab it returns "main:" plus the tab index, so
     * selected tab 3 gives "main:3"; on the project tab the project presenter supplies the key.
     */
    public String getCurrentNavigationKey() {
        final int selectedIndex = AllGlobal.tabManager.getSelectedIndex();
        final int projectTabIndex = AllGlobal.tabManager
                .indexOfTab(this.resources.getString("TAB_PROJECT"));

        return selectedIndex == projectTabIndex ? this.projectPresenter
                .getCurrentNavigationKey() : "main:"
                + selectedIndex;
    }

    /**
     * Ends the JVM with status 0 only when closeProject agrees; after a cancelled save prompt the
     * application keeps running.
     */
    public void exit(final AppFrame appFrame) {
        this.log.info("exit");

        if (this.closeProject()) {
            appFrame.close();

            this.log.info("System.exit(0)");
            System.exit(0);
        }
    }

    /**
     * Returns null, after a warning, for an id with no registered action.
     */
    public Action getAction(final ActionInfo actionName) {
        final Action action = this.actions.get(actionName);

        if (action == null) {
            this.log.warn("No action found: " + actionName.toString());
        }

        return action;
    }

    /**
     * Returns the global main frame rather than a frame held by this presenter.
     */
    public JFrame getFrame() {
        return AllGlobal.mainFrame;
    }

    /**
     * Hands the project to the save action; needs init first, since saveAction is created there.
     */
    public void setProject(final AmpliconProject project) {
        this.saveAction.setProject(project);
    }

    public void setProjectPresenter(final ProjectPresenter projectPresenter) {
        this.projectPresenter = projectPresenter;
    }

    public Overview getOverview() {
        return this.overview;
    }

    /**
     * Marks the overview dirty, then refreshes it and the status lines on the Swing event thread:
     * directly when already on it, otherwise queued with invokeLater, so calls from other threads
     * are handled too.
     */
    private void updateProjectViews() {
        this.overviewDirty = true;

        final Runnable theAction = new Runnable() {
            @Override
            public void run() {
                AppPresenter.this.updateOverview();
                AmpGlobal.updateProjectStatusLines();
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            theAction.run();
        }

        else {
            SwingUtilities.invokeLater(theAction);
        }
    }

    /**
     * Only tab-data changes pass: the property, the source cast to TabDataProperty and the new
     * value go to MainFrameFactory, on the event thread as in updateProjectViews.
     */
    private void updateDataView(final ChangeEvent changeEvent) {
        if (!(changeEvent.getProperty() instanceof TabDataProperty)) {
            return;
        }

        final Runnable theAction = new Runnable() {
            @Override
            public void run() {
                MainFrameFactory
                        .updateDataView(
                                (TabDataProperty) changeEvent.getProperty(),
                                (TabDataProperty) changeEvent.getSource(),
                                changeEvent.getNewValue());
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            theAction.run();
        }

        else {
            SwingUtilities.invokeLater(theAction);
        }
    }

    /**
     * Attached to each loaded project's event hub. Additions, moves, removals, resets and non-tab
     * changes all mark the overview for refresh; tab-data changes update only the data view.
     * Batching start and stop are ignored.
     */
    class PresenterModelListener implements ModelListener<AmpliconProject> {
        @Override
        public void receiveAddition(
                final AdditionEvent<AmpliconProject> additionEvent) {
            AppPresenter.this.updateProjectViews();
        }

        @Override
        public void receiveMoving(final MoveEvent<AmpliconProject> moveEvent) {
            AppPresenter.this.updateProjectViews();
        }

        @Override
        public void receiveRemoval(
                final RemovalEvent<AmpliconProject> removalEvent) {
            AppPresenter.this.updateProjectViews();
        }

        @Override
        public void receiveChange(final ChangeEvent<AmpliconProject> changeEvent) {
            if (changeEvent.getProperty() instanceof TabDataProperty) {
                AppPresenter.this.updateDataView(changeEvent);
            }

            else {
                AppPresenter.this.updateProjectViews();
            }
        }

        @Override
        public void batchingStarted() {
        }

        @Override
        public void batchingStopped() {
        }

        @Override
        public void receiveReset(
                final ResetEvent<AmpliconProject> resetEvent) {
                AppPresenter.this.updateProjectViews();
        }
    }
}
