/*
 * Builds a project working area: a vertical toolbar beside a horizontal split pane, with record
 * trees in tabs on the left and record tables in tabs on the right, placed through a JGoodies
 * PanelBuilder. The constructor stores the project, setTables and setTrees supply the views, and
 * only then may populate run, since it reads both maps. Mouse presses on a table or tree, and
 * releases on a tab strip, go to setUserSelection, which swaps the highlight borders and hands the
 * clicked component to its tabbed pane so that pane can move keyboard focus to it. Table tab
 * titles carry record counts, refreshed from project addition and removal events. Tree selection
 * events are relayed to registered listeners, and the select methods bring a record's table to the
 * front and select records in it.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.observer.AdditionEvent;
import com.melsato.observer.ModelListenerAdapter;
import com.melsato.observer.RemovalEvent;
import com.melsato.observer.SwingModelListener;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectView2 extends RocheBuilder {

    /**
     * Which side the user last clicked; Unknown and None both fall into the last branch of
     * setUserSelection, which clears both highlights.
     */
    public static enum UserSelection {

        Unknown, None, Tree, Table;
    }
    private static final Log LOG = LogFactory.getLog(ProjectView2.class);
    private static final Resources RESOURCES = ResourceFactory.get(ProjectView2.class);
    /**
     * Both borders are 2 pixels thick and differ only in colour, so swapping them never changes a
     * pane's insets.
     */
    private final Border borderSelected = BorderFactory.createLineBorder(Colors454.TABLE_DATA_SELECT, 2);
    private final Border borderUnSelected = BorderFactory.createLineBorder(Colors454.WORKING_AREA, 2);
    /**
     * tabTitles, tabIcons and tabToolTips are parallel arrays: index i belongs to
     * ProjectPresenter.ProjectDataRecordClasses[i]. Each needs at least as many entries as that
     * array, or createTableTabbedPane throws. The blueprint entry exists only when
     * allowSequenceBlueprint() is true, and that check runs once, when the class loads.
     */
    private static final String[] tabTitles = AmpliconProject.allowSequenceBlueprint() ? new String[]{
        RESOURCES.getString("PROJ_REFERENCES"),
        RESOURCES.getString("PROJ_AMPLICONS"),
        RESOURCES.getString("PROJ_READDATA"),
        RESOURCES.getString("PROJ_SAMPLES"),
        RESOURCES.getString("PROJ_VARIANTS"),
        RESOURCES.getString("PROJ_MIDS"),
        RESOURCES.getString("PROJ_MUXS"),
        RESOURCES.getString("PROJ_SEQUENCEBLUEPRINTS")
    } : new String[]{
        RESOURCES.getString("PROJ_REFERENCES"),
        RESOURCES.getString("PROJ_AMPLICONS"),
        RESOURCES.getString("PROJ_READDATA"),
        RESOURCES.getString("PROJ_SAMPLES"),
        RESOURCES.getString("PROJ_VARIANTS"),
        RESOURCES.getString("PROJ_MIDS"),
        RESOURCES.getString("PROJ_MUXS")
    };
    private static final Icon[] tabIcons = AmpliconProject.allowSequenceBlueprint() ? new Icon[]{
        RESOURCES.getIcon("referencesequence_node"),
        RESOURCES.getIcon("amplicon_node"),
        RESOURCES.getIcon("readdata_node"),
        RESOURCES.getIcon("sample_node"),
        RESOURCES.getIcon("variant_node"),
        RESOURCES.getIcon("mid_node"),
        RESOURCES.getIcon("mux_node"),
        RESOURCES.getIcon("sequenceblueprint_node")
    } : new Icon[]{
        RESOURCES.getIcon("referencesequence_node"),
        RESOURCES.getIcon("amplicon_node"),
        RESOURCES.getIcon("readdata_node"),
        RESOURCES.getIcon("sample_node"),
        RESOURCES.getIcon("variant_node"),
        RESOURCES.getIcon("mid_node"),
        RESOURCES.getIcon("mux_node")
    };
    private static final String[] tabToolTips = AmpliconProject.allowSequenceBlueprint() ? new String[]{
        RESOURCES.getString("PROJ_REFERENCES_TOOLTIP"),
        RESOURCES.getString("PROJ_AMPLICONS_TOOLTIP"),
        RESOURCES.getString("PROJ_READDATA_TOOLTIP"),
        RESOURCES.getString("PROJ_SAMPLES_TOOLTIP"),
        RESOURCES.getString("PROJ_VARIANTS_TOOLTIP"),
        RESOURCES.getString("PROJ_MIDS_TOOLTIP"),
        RESOURCES.getString("PROJ_MUXS_TOOLTIP"),
        RESOURCES.getString("PROJ_SEQUENCEBLUEPRINTS_TOOLTIP")
    } : new String[]{
        RESOURCES.getString("PROJ_REFERENCES_TOOLTIP"),
        RESOURCES.getString("PROJ_AMPLICONS_TOOLTIP"),
        RESOURCES.getString("PROJ_READDATA_TOOLTIP"),
        RESOURCES.getString("PROJ_SAMPLES_TOOLTIP"),
        RESOURCES.getString("PROJ_VARIANTS_TOOLTIP"),
        RESOURCES.getString("PROJ_MIDS_TOOLTIP"),
        RESOURCES.getString("PROJ_MUXS_TOOLTIP")
    };
    /**
     * Listeners that receive every selection event from any project tree, through
     * TreeSelectionListenerAdapter.
     */
    private List<TreeSelectionListener> treeSelectionListeners = new ArrayList<>(5);
    private JTabbedPane tableTabs = null;
    private JTabbedPane projectTabs = null;
    /**
     * Client property key under which SelectedComponentTabbedPane keeps its user-selected
     * component.
     */
    public static final String USER_SELECTED_PROPERTY = "userSelection";
    /**
     * The last component passed to setUserSelection; it is only written and logged.
     */
    private Object userSelectionComp = null;
    private JSplitPane splitter;
    private JToolBar toolbar;

    public ProjectView2(AmpliconProject project) {
        this.project = project;
    }

    /**
     * Needs populate to have run, since both tabbed panes are dereferenced, and needs a non-null
     * comp, because comp.getClass() is logged before any branch. The active side receives comp and
     * the other side receives null, so at most one pane holds a selection. The casts hold because
     * the panes are built as TableTabbedPane and TreeTabbedPane.
     */
    public final void setUserSelection(UserSelection us, Object comp) {
        LOG.debug("prev user selection comp:" + userSelectionComp);
        this.userSelectionComp = comp;
        LOG.debug("new user selection:" + us + " comp:" + comp.getClass());
        if (us == UserSelection.Tree) {
            tableTabs.setBorder(borderUnSelected);
            projectTabs.setBorder(borderSelected);
            ((TableTabbedPane) tableTabs).setUserSelectedComp(null);
            ((TreeTabbedPane) projectTabs).setUserSelectedComp(comp);
        } else if (us == UserSelection.Table) {
            tableTabs.setBorder(borderSelected);
            projectTabs.setBorder(borderUnSelected);
            ((TableTabbedPane) tableTabs).setUserSelectedComp(comp);
            ((TreeTabbedPane) projectTabs).setUserSelectedComp(null);
        } else {
            tableTabs.setBorder(borderUnSelected);
            projectTabs.setBorder(borderUnSelected);
        }
    }

    @Override
    public final String[] getLayoutSpecs() {
        // Column 2 holds the toolbar at preferred width and column 4 the growing split pane. The
        // split pane also spans both middle rows, the second of which grows to fill.
        return new String[]{
                    "(B*2)RU, pref, (B/2)RU, default:grow, (B*2)RU", "HRU, pref, fill:default:grow, HRU"
                };
    }

    @Override
    public final PanelBuilder populate(final PanelBuilder panelBuilder, CellConstraints constraints) throws BuilderException {
        // Continuous layout redraws both sides while the divider is dragged, not just when it is
        // dropped.
        splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitter.setContinuousLayout(true);

        // Besides returning the tree pane, this sets projectTabs, so both tabbed-pane fields are
        // set once populate returns.
        Component projectViews = createTreeTabbedPane(trees);
        tableTabs = createTableTabbedPane(tables);
        tableTabs.setBorder(borderUnSelected);

        toolbar = new JToolBar(JToolBar.VERTICAL);
        toolbar.setOpaque(false);
        toolbar.setFloatable(false);

        panelBuilder.add(toolbar, constraints.xy(2, 2));

        // JSplitPane respects its children's minimum sizes; a 4x4 minimum lets the divider move
        // almost to either edge.
        Dimension minimumSize = new Dimension(4, 4);
        projectViews.setMinimumSize(minimumSize);
        tableTabs.setMinimumSize(minimumSize);

        splitter.setLeftComponent(projectViews);
        splitter.setRightComponent(tableTabs);
        panelBuilder.add(splitter, constraints.xywh(4, 2, 1, 2));
        splitter.setBorder(BorderFactory.createEmptyBorder());
        // Places the divider 250 pixels from the left edge, so the trees start 250 pixels wide.
        splitter.setDividerLocation(250);
        JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheWorkingArea");

        return panelBuilder;
    }

    /**
     * Adds one tab per entry of ProjectDataRecordClasses in array order, so tab index i matches
     * array index i, which updateTableTab relies on for setTitleAt. A type with no entry in tables
     * throws when its tab is added.
     */
    private JTabbedPane createTableTabbedPane(HashMap<ProjectDataRecordType, ProjectDataRecordTableView> tables) throws BuilderException {

        final JTabbedPane tabbedPane = new TableTabbedPane();
        MouseListener mouseListener = new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // Releasing the mouse on the tab strip selects the shown tab's component, which is
                // the component returned by the view's get().
                setUserSelection(UserSelection.Table, tabbedPane.getSelectedComponent());
            }
        };
        tabbedPane.addMouseListener(mouseListener);
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        for (int i = 0; i < ProjectPresenter.ProjectDataRecordClasses.length; i++) {

            tabbedPane.addTab(tabTitles[i], tabIcons[i], tables.get(ProjectPresenter.ProjectDataRecordClasses[i]).get(), tabToolTips[i]);
            ProjectDataRecordTableView view = tables.get(ProjectPresenter.ProjectDataRecordClasses[i]);
            view.getTable().addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // A press inside a table passes the JTable itself, which then becomes the
                    // focus target.
                    setUserSelection(UserSelection.Table, e.getSource());
                }
            });
            view.getTable().getTableHeader().addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // The header is a separate component, so its presses pass the view's table
                    // rather than the event source.
                    setUserSelection(UserSelection.Table, view.getTable());
                }
            });

            // Sets the first count-bearing title; later counts come from the TableTabUpdate
            // registered below.
            updateTableTab(tabbedPane, ProjectPresenter.ProjectDataRecordClasses[i].getTypeClass());
        }
        project.getEventHub().addListener(new SwingModelListener<AmpliconProject>(new TableTabUpdate(tabbedPane)));

        return tabbedPane;
    }

    /**
     * Finds the first index whose type class equals listCategory and rebuilds that tab's title
     * from the base title. For example, a count of 3 appends " (3)", while a count of 0 leaves the
     * bare title. A category with no match changes nothing.
     */
    private void updateTableTab(JTabbedPane tabbedPane, Class listCategory) {
        for (int i = 0; i < ProjectPresenter.ProjectDataRecordClasses.length; i++) {
            if (!listCategory.equals(ProjectPresenter.ProjectDataRecordClasses[i].getTypeClass())) {
                continue;
            }

            int finalSize = project.getCount(ProjectPresenter.ProjectDataRecordClasses[i]);
            StringBuilder title = new StringBuilder(50);
            title.append(tabTitles[i]);
            if (finalSize > 0) {
                title.append(" (").append(finalSize).append(')');
            }
            tabbedPane.setTitleAt(i, title.toString());
            break;
        }
    }

    /**
     * The constructor stores the pane itself as the initial value, so the first call to
     * setUserSelectedComp, even with null, counts as a change.
     */
    private class SelectedComponentTabbedPane extends JTabbedPane {

        public SelectedComponentTabbedPane() {
            putClientProperty(USER_SELECTED_PROPERTY, this);
        }

        /**
         * Acts only when s differs by identity from the stored value. Null just clears the
         * property; a non-null value is cast to Component and asked for focus unless it already
         * owns it.
         */
        public void setUserSelectedComp(Object s) {
            Object currentUserSelected = getClientProperty(USER_SELECTED_PROPERTY);
            if (s != currentUserSelected) {
                final Object fs = s;
                putClientProperty(USER_SELECTED_PROPERTY, fs);

                if (fs != null) {
                    final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                    if (fo != fs) {
                        LOG.debug("Moving Focus From: " + fo);
                        // requestFocusInWindow returns false when the request is sure to fail, for
                        // example while the component is not yet showing after a tab switch. The
                        // retry is queued after pending events, and its outcome is only logged.
                        boolean focus = ((Component) fs).requestFocusInWindow();
                        if (!focus) {
                            LOG.debug("Failed focus on " + fs);
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    boolean focus = ((Component) fs).requestFocusInWindow();
                                    if (!focus) {
                                        LOG.debug("Focus failed despite invokeLater attempt for " + fs);
                                        LOG.debug("Focus owner = " + fo);
                                    } else {
                                        LOG.debug("Focus set to " + fs);
                                    }
                                }
                            });
                        } else {
                            LOG.debug("Focus set to " + fs);
                        }
                    }
                }
            }
        }
    }

    /**
     * TreeTabbedPane and TableTabbedPane add no behaviour; they only give each side its own type
     * for the casts in setUserSelection.
     */
    private class TreeTabbedPane extends SelectedComponentTabbedPane {
    }

    private class TableTabbedPane extends SelectedComponentTabbedPane {
    }
    /**
     * Both maps are injected by setTables and setTrees and stay null until then; populate and the
     * select methods dereference them.
     */
    private HashMap<ProjectDataRecordType, ProjectDataRecordTableView> tables = null;
    private HashMap<ProjectDataRecordType, ProjectDataRecordTreeView> trees = null;
    private AmpliconProject project;

    /**
     * Builds four tabs only, reusing the titles and icons at indexes 0, 2, 3 and 5, whose resource
     * keys are references, read data, samples and MIDs. ProjectDataRecordTreeClasses must list its
     * types in that order. Tree tabs get no tooltips.
     */
    private Component createTreeTabbedPane(HashMap<ProjectDataRecordType, ProjectDataRecordTreeView> trees) throws BuilderException {

        projectTabs = new TreeTabbedPane();

        MouseListener mouseListener = new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
                setUserSelection(UserSelection.Tree, projectTabs.getSelectedComponent());
            }
        };
        projectTabs.addMouseListener(mouseListener);
        projectTabs.setBorder(borderUnSelected);

        projectTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);


        projectTabs.addTab(tabTitles[0], tabIcons[0], trees.get(ProjectPresenter.ProjectDataRecordTreeClasses[0]).getTreeScroller());
        projectTabs.addTab(tabTitles[2], tabIcons[2], trees.get(ProjectPresenter.ProjectDataRecordTreeClasses[1]).getTreeScroller());
        projectTabs.addTab(tabTitles[3], tabIcons[3], trees.get(ProjectPresenter.ProjectDataRecordTreeClasses[2]).getTreeScroller());
        projectTabs.addTab(tabTitles[5], tabIcons[5], trees.get(ProjectPresenter.ProjectDataRecordTreeClasses[3]).getTreeScroller());

        for (ProjectDataRecordType type : ProjectPresenter.ProjectDataRecordTreeClasses) {
            // All trees share one adapter behaviour that walks treeSelectionListeners at event
            // time, so listeners added after populate still receive events.
            trees.get(type).getTree().addTreeSelectionListener(new TreeSelectionListenerAdapter());
            ProjectDataRecordTreeView view = trees.get(type);
            view.getTree().addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // A press inside a tree passes the JTree itself as the selected component.
                    setUserSelection(UserSelection.Tree, e.getSource());
                }
            });
        }

        return projectTabs;
    }

    /**
     * @return the tableTabs
     */
    public final JTabbedPane getTableTabs() {
        return tableTabs;
    }

    /**
     * @return the projectTabs
     */
    public final JTabbedPane getProjectTreeTabs() {
        return projectTabs;
    }

    /**
     * @param primaryPdr the PDR to be selected
     */
    public final void selectMatchingTableItems(PrimaryProjectDataRecord primaryPdr) {
        // Look in the corresponding table (if there is one for this PDR)
        // and select the item there.
        ProjectDataRecordTableView pdrView = tables.get(primaryPdr.getType());
        // Record types with no table are ignored. A BuilderException while fetching the component
        // is only logged, and the record is still selected in its view.
        if (pdrView != null) {
            try {
                // make the table visible...
                Component table = pdrView.get();
                tableTabs.setSelectedComponent(table);
            } catch (BuilderException e) {
                LOG.error(e.getMessage(), e);
            }
            pdrView.select(primaryPdr);
        }
    }

    /**
     * Clears every table first, then adds each primary record that has a table, skipping the rest.
     * For records from both the samples and amplicons tables, both tables get selections, and the
     * table of the last matching record in list order is brought to the front and scrolled to that
     * record.
     */
    public final void selectInTables(List<ProjectDataRecord> pdrs) {
        for (ProjectDataRecordTableView tableView : tables.values()) {
            tableView.clearSelection();
        }

        ProjectDataRecordTableView lastTableView = null;
        PrimaryProjectDataRecord lastPpdr = null;

        for (ProjectDataRecord pdr : pdrs) {
            if (pdr instanceof PrimaryProjectDataRecord) {
                PrimaryProjectDataRecord ppdr = (PrimaryProjectDataRecord) pdr;
                ProjectDataRecordTableView tableView = tables.get(ppdr.getType());
                if (tableView != null) {
                    tableView.addSelection(ppdr);
                    lastPpdr = ppdr;
                    lastTableView = tableView;
                }
            }
        }

        if (lastTableView != null) {
            try {
                Component tableToSelect = lastTableView.get();
                tableTabs.setSelectedComponent(tableToSelect);
            } catch (BuilderException e) {
                // Unlike the other select methods, a failure here is logged as a warning and
                // scrolling still goes ahead.
                LOG.warn(e, e);
            }
            if (lastPpdr != null) {
                lastTableView.scrollTo(lastPpdr);
            }
        }
    }

    /**
     * The whole collection is handed to the view chosen by the first record's type. If fetching
     * that view's component throws, nothing is selected at all, unlike selectMatchingTableItems.
     */
    public final void select(Collection<? extends PrimaryProjectDataRecord> primaryPdrs) {

        if (primaryPdrs == null || primaryPdrs.isEmpty()) {
            return;
        }

        // the table of the first record decides which view gets the selection
        PrimaryProjectDataRecord primaryPdr = primaryPdrs.iterator().next();
        ProjectDataRecordTableView pdrView = tables.get(primaryPdr.getType());
        try {
            // make the table visible...
            Component table = pdrView.get();
            tableTabs.setSelectedComponent(table);
        } catch (BuilderException e) {
            LOG.error(e.getMessage(), e);
            pdrView = null;
        }

        if (pdrView != null) {
            pdrView.select(primaryPdrs);
        }
    }

    /**
     * Must be called before populate, which builds the table tabs from this map.
     */
    public final void setTables(HashMap<ProjectDataRecordType, ProjectDataRecordTableView> tables) {
        this.tables = tables;
    }

    /**
     * Must be called before populate; the map needs an entry for each of the four tree types.
     */
    public final void setTrees(HashMap<ProjectDataRecordType, ProjectDataRecordTreeView> trees) {
        this.trees = trees;
    }

    /**
     * @return the splitter
     */
    public final Component getSplitter() {
        return splitter;
    }

    /**
     * @return the toolbar
     */
    public final JToolBar getToolbar() {
        return toolbar;
    }

    private class TreeSelectionListenerAdapter implements TreeSelectionListener {

        @Override
        public void valueChanged(TreeSelectionEvent e) {

            for (TreeSelectionListener listener : treeSelectionListeners) {
                listener.valueChanged(e);
            }
        }
    }

    public final void addTreeSelectionListener(TreeSelectionListener tsl) {
        // Stored in a List, so a listener added twice is notified twice, and each remove call
        // drops one occurrence.
        treeSelectionListeners.add(tsl);
    }

    public final void removeTreeSelectionListener(TreeSelectionListener tsl) {
        treeSelectionListeners.remove(tsl);
    }

    /**
     * Both addition and removal recompute the title for the event's list category, which is cast
     * to Class and compared with each record type's type class.
     */
    private class TableTabUpdate extends ModelListenerAdapter<AmpliconProject> {

        private final JTabbedPane tabbedPane;

        public TableTabUpdate(JTabbedPane tabbedPane) {
            this.tabbedPane = tabbedPane;
        }

        @Override
        public void receiveAddition(AdditionEvent<AmpliconProject> additionEvent) {
            updateTableTab(tabbedPane, (Class) additionEvent.getListCategory());
        }

        @Override
        public void receiveRemoval(RemovalEvent<AmpliconProject> removalEvent) {
            updateTableTab(tabbedPane, (Class) removalEvent.getListCategory());
        }
    }
}
