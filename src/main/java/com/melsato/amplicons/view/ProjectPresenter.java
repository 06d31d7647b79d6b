/*
 * Builds and wires the project workspace UI: record trees and per-type record tables over one
 * AmpliconProject, their column editors, and the actions that add, remove, duplicate, unlink,
 * select and import records. The constructor creates the tree and table views and the import
 * runners and hands the views to ProjectView2. initView must then be called to create actions,
 * toolbar, drag and drop, popups, navigation tracking and keyboard bindings; the popup and
 * keyboard steps read the toolbar action map that the action step fills. Tree and table actions
 * enable themselves from selection, editing state and the project's write lock, and leave the
 * actual change to the project, asking the user first whenever the project returns a confirmation
 * message. Read data import uses its own file chooser and builder dialog, while the other imports
 * run through command-handler runners.
 */
package com.melsato.amplicons.view;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.CollectionUtilsImpl;
import com.melsato.F0;
import com.melsato.F2;
import com.melsato.None;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Predicate;
import com.melsato.Some;
import com.melsato.SomeImpl;
import com.melsato.Transformer;
import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.CreateAmplicon;
import com.melsato.amplicons.cli.CreateBlueprint;
import com.melsato.amplicons.cli.CreateMIDSequence;
import com.melsato.amplicons.cli.CreateMux;
import com.melsato.amplicons.cli.CreateReference;
import com.melsato.amplicons.cli.CreateSample;
import com.melsato.amplicons.cli.CreateVariant;
import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.cli.engine.CommandHandler;
import com.melsato.amplicons.cli.engine.Context;
import com.melsato.amplicons.cli.engine.HasArgSpec;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.project.DefaultReadDataImporter;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordPath;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.amplicons.project.ProjectLockListener;
import com.melsato.amplicons.project.ReadDataGroup;
import com.melsato.amplicons.project.ReadDataImportResource;
import com.melsato.amplicons.project.ReadDataImportResourceImpl;
import com.melsato.amplicons.project.ReadDataImporter;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.SequenceBlueprint;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.readData.readsFile.sff.SFFHeader;
import com.melsato.amplicons.view.cells.AmpliconRangeEditor;
import com.melsato.amplicons.view.cells.MuxDesignChemistryItem;
import com.melsato.amplicons.view.cells.MuxDesignEncodingItem;
import com.melsato.amplicons.view.cells.PopupCellEditor;
import com.melsato.amplicons.view.cells.PopupSequenceEditor;
import com.melsato.amplicons.view.cells.PrimaryProjectDataRecordComboBoxItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintAdaptorPrimerLinkageItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintMIDLinkageItem;
import com.melsato.amplicons.view.cells.SequenceBlueprintReadAdaptorOrderItem;
import com.melsato.amplicons.view.cells.VariantActionListEditor;
import com.melsato.amplicons.view.cells.VariantStatusItem;
import com.melsato.amplicons.view.cells.multiplex.PopupMuxMIDSetEditor;
import com.melsato.amplicons.view.cells.multiplex.PopupMuxMappingSetEditor;
import com.melsato.amplicons.view.model.AmpliconsTableModel;
import com.melsato.amplicons.view.model.MIDGroupTreeModel;
import com.melsato.amplicons.view.model.MIDSequencesTableModel;
import com.melsato.amplicons.view.model.MuxTableModel;
import com.melsato.amplicons.view.model.ProjectDataRecordTableModel;
import com.melsato.amplicons.view.model.ProjectDataRecordTreeModel;
import com.melsato.amplicons.view.model.ProjectTreeNode;
import com.melsato.amplicons.view.model.ReadDataGroupTreeModel;
import com.melsato.amplicons.view.model.ReadDataTableModel;
import com.melsato.amplicons.view.model.ReferenceSequenceTreeModel;
import com.melsato.amplicons.view.model.ReferenceSequencesTableModel;
import com.melsato.amplicons.view.model.SamplesTableModel;
import com.melsato.amplicons.view.model.SamplesTreeModel;
import com.melsato.amplicons.view.model.SequenceBlueprintTableModel;
import com.melsato.amplicons.view.model.VariantsTableModel;
import com.melsato.amplicons.view.readdata.ImportReadDataBuilder;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.FileChooserRootManager;
import com.melsato.analysis.gui.align.VariantsTab;
import com.melsato.analysis.gui.util.FileUtil;
import com.melsato.analysis.project.FileUtils;
import com.melsato.rochesynth.IconFileChooserHack;
import com.melsato.ui.PopupTriggerAdapter;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.StandardDialog;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionPerformer;
import com.melsato.ui.action.ActionPerformerPropertyDelegator;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.dnd.DndTreeTransferHandler;
import com.melsato.ui.dnd.TabbedPaneDropTargetListener;
import com.melsato.ui.dnd.TabbedPaneTransferHandler;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.CellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Presenter for project.
 */
public class ProjectPresenter
{
    private static final Log log = LogFactory.getLog(ProjectPresenter.class);

    /**
     * Strings and icons for this presenter, looked up by key: dialog titles and messages, the run
     * directory marker and SFF subdirectory names, and the tree node icons.
     */
    private final Resources resources = ResourceFactory.get(getClass());

    /**
     * Shared UI strings, used for the file chooser's OK button and handed to every command-handler
     * import runner.
     */
    private final Resources resources_common = ResourceFactory.get(UIUtilities.class);
    
    /**
     * The import runners are built once in the constructor and reused. The same instance serves
     * the tree and the table of one record kind, so importing references from either view runs
     * identical code.
     */
    private final Runnable ampliconImportRunner;

    private final Runnable midSequenceImportRunner;

    private final Runnable muxImportRunner;
    
    /**
     * Unlike the other runners, this one does not wrap a command handler; it calls
     * importReadData(), which shows its own chooser and import dialog.
     */
    private final Runnable readDataImportRunner;

    private final Runnable referenceImportRunner;

    private final Runnable sampleImportRunner;
    
    private final Runnable variantImportRunner;

    private final Runnable sequenceBlueprintImportRunner;
    
    /**
     * Record kinds that get a table, in this order. The sequence blueprint kind is included only
     * if AmpliconProject.allowSequenceBlueprint() is true when this class is loaded; the result is
     * fixed from then on. createTables and every table action builder iterate this array, so a
     * kind missing here has neither a table nor table actions.
     */
    public static final ProjectDataRecordType[] ProjectDataRecordClasses =
        AmpliconProject.allowSequenceBlueprint() ?
            new ProjectDataRecordType[] {
            ProjectDataRecordType.PdrReferenceSequence,
            ProjectDataRecordType.PdrAmplicon, 
            ProjectDataRecordType.PdrReadData,
            ProjectDataRecordType.PdrSample,
            ProjectDataRecordType.PdrVariant,
            ProjectDataRecordType.PdrMIDSequence,
            ProjectDataRecordType.PdrMux,
            ProjectDataRecordType.PdrSequenceBlueprint
        }
        :
            new ProjectDataRecordType[] {
            ProjectDataRecordType.PdrReferenceSequence,
            ProjectDataRecordType.PdrAmplicon, 
            ProjectDataRecordType.PdrReadData,
            ProjectDataRecordType.PdrSample,
            ProjectDataRecordType.PdrVariant,
            ProjectDataRecordType.PdrMIDSequence,
            ProjectDataRecordType.PdrMux
        }
        ;
    
    /**
     * Record kinds that get a tree, used as keys of the trees map. Read data and MIDs appear here
     * by their group kinds, not by the kinds used for tables.
     */
    public static final ProjectDataRecordType[] ProjectDataRecordTreeClasses = {
    	ProjectDataRecordType.PdrReferenceSequence,
        ProjectDataRecordType.PdrReadDataGroup,
        ProjectDataRecordType.PdrSample, 
        ProjectDataRecordType.PdrMIDGroup
    };
    
    /**
     * Column index under which a table row yields its project data record
     */
    public static final int PROJECT_DATA_RECORD = -1;

    /**
     * Column index for a tip message
     */
    public static final int TIP_MESSAGE = -2;

    /**
     * Column index for the column comparators
     */
    public static final int COLUMN_COMPARATORS = -3;

    /**
     * The project every model, editor and action reads from and writes to; set once in the
     * constructor.
     */
    private AmpliconProject project;
    
    private ProjectView2 projectViews;
    
    /**
     * Table views keyed by record kind, filled by the constructor with one entry per
     * ProjectDataRecordClasses element. Table action builders call tables.get(type).getTable()
     * without a null check, so every kind they receive needs an entry here.
     */
    private HashMap <ProjectDataRecordType, ProjectDataRecordTableView> tables;
    
    /**
     * Tree views keyed by tree root kind; tree action builders skip kinds with no entry here.
     */
    private HashMap <ProjectDataRecordType, ProjectDataRecordTreeView> trees;
    
    /**
     * Set by initDragSource for each table in turn, so after initView it holds only the most
     * recently created drag source.
     */
    private DragSource dragSource = null;
    
    /**
     * Set by initDropTarget for each tree in turn; like dragSource, it ends up holding the last
     * one created.
     */
    private DropTarget dropTarget = null;
    
    private final CollectionUtils collectionUtils;
    
    /**
     * Toolbar-level actions keyed by AppAction. It stays null until initActions runs, and
     * getBasePopupMenu and addKeyBoardActionMap read it, so those must not run before initActions.
     */
    private Map <AppAction, Action> toolBarActions;

    /** Creates a new instance of ProjectPresenter */
    public ProjectPresenter(AmpliconProject project, ProjectView2 views) {
        // Trees and tables are created first and handed to the views before any runner exists;
        // runners only capture references and do no work until they are invoked.
        this.project = project;
        this.projectViews = views;
        this.collectionUtils = new CollectionUtilsImpl();
        // One Timer is shared by every table model created below; each model receives it as its
        // first constructor argument.
        final Timer eventTimer = new Timer();
        this.trees = createTrees(this.project);
        this.tables = createTables(eventTimer, collectionUtils, this.project);
        this.projectViews.setTrees(this.trees);
        this.projectViews.setTables(this.tables);
        // Each runner pairs the resource key of its file chooser title with a factory that builds
        // the command handler from the CliUtils and Context it is given, so the handler is built
        // only when an import actually runs.
        ampliconImportRunner = getImportRecordRunner(
            "PROJ_AMPLICONS",
            new F2<CliUtils, Context, CreateAmplicon>() {
                @Override
                public CreateAmplicon call(CliUtils cliUtils, Context context) {
                    return new CreateAmplicon(cliUtils, context);
                }
            }
        );
        midSequenceImportRunner = getImportRecordRunner(
            "PROJ_MIDS",
            new F2<CliUtils, Context, CreateMIDSequence>() {
                @Override
                public CreateMIDSequence call(CliUtils cliUtils, Context context) {
                    return new CreateMIDSequence(cliUtils, context);
                }
            }
        );
        muxImportRunner = getImportRecordRunner(
            "PROJ_MUXS",
            new F2<CliUtils, Context, CreateMux>() {
                @Override
                public CreateMux call(CliUtils cliUtils, Context context) {
                    return new CreateMux(cliUtils, context);
                }
            }
        );
        // Read data import needs its own chooser and dialog, so this runner just forwards to
        // importReadData().
        readDataImportRunner = new Runnable() {
            @Override
            public void run() {
                importReadData();
            }
        };
        referenceImportRunner = getImportRecordRunner(
            "PROJ_REFERENCES",
            new F2<CliUtils, Context, CreateReference>() {
                @Override
                public CreateReference call(CliUtils cliUtils, Context context) {
                    return new CreateReference(cliUtils, context);
                }
            }
        );
        sampleImportRunner = getImportRecordRunner(
            "PROJ_SAMPLES",
            new F2<CliUtils, Context, CreateSample>() {
                @Override
                public CreateSample call(CliUtils cliUtils, Context context) {
                    return new CreateSample(cliUtils, context);
                }
            }
        );
        variantImportRunner = getImportRecordRunner(
            "PROJ_VARIANTS",
            new F2<CliUtils, Context, CreateVariant>() {
                @Override
                public CreateVariant call(CliUtils cliUtils, Context context) {
                    return new CreateVariant(cliUtils, context);
                }
            }
        );
        sequenceBlueprintImportRunner = getImportRecordRunner(
            "PROJ_SEQUENCEBLUEPRINTS",
            new F2<CliUtils, Context, CreateBlueprint>() {
                @Override
                public CreateBlueprint call(CliUtils cliUtils, Context context) {
                    return new CreateBlueprint(cliUtils, context);
                }
            }
        );
    }

    /**
     * Creates one tree view per kind in ProjectDataRecordTreeClasses, each with its own tree model
     * over the same project. The map keys must match that array, because the tree action builders
     * look views up with its elements.
     */
    private static HashMap <ProjectDataRecordType,
    ProjectDataRecordTreeView> createTrees(AmpliconProject project)
    {
        HashMap <ProjectDataRecordType, ProjectDataRecordTreeView> trees = new
            HashMap<ProjectDataRecordType, ProjectDataRecordTreeView>(3);
        ProjectDataRecordTreeView pdrTree = new ProjectDataRecordTreeView(
            project, new ReferenceSequenceTreeModel(project));
        trees.put(ProjectDataRecordType.PdrReferenceSequence, pdrTree);
        pdrTree = new ProjectDataRecordTreeView(project,
            new ReadDataGroupTreeModel(project));
        trees.put(ProjectDataRecordType.PdrReadDataGroup, pdrTree);
        pdrTree = new ProjectDataRecordTreeView(project, new SamplesTreeModel(project));
        trees.put(ProjectDataRecordType.PdrSample, pdrTree);
        pdrTree = new ProjectDataRecordTreeView(project, new MIDGroupTreeModel(project));
        trees.put(ProjectDataRecordType.PdrMIDGroup, pdrTree);
        return trees;
    }
    
    /**
     * Builds one table view per ProjectDataRecordClasses entry, combining the kind's table model
     * with its column descriptors. The map is pre-sized to the array length.
     */
    private static HashMap <ProjectDataRecordType, ProjectDataRecordTableView> createTables(
    	Timer eventTimer,
    	CollectionUtils collectionUtils,
		AmpliconProject project
	)
    {
        HashMap <ProjectDataRecordType, ProjectDataRecordTableView> tables =
            new HashMap<ProjectDataRecordType, ProjectDataRecordTableView>(ProjectDataRecordClasses.length);
        for (ProjectDataRecordType pdrType : ProjectDataRecordClasses)
        {
        	ProjectDataRecordTableModel <? extends
            ProjectDataRecord> tableModel = createTableModel(eventTimer, pdrType, project);
            Collection <TableColumnDescriptor> descriptors = createTableColumnDescriptors(
                                                                 collectionUtils, project, pdrType);
            ProjectDataRecordTableView pdrTable = new ProjectDataRecordTableView(tableModel, descriptors);
            tables.put(pdrType, pdrTable);
        }
        return tables;
    }
    
    /**
     * Maps each table record kind to its table model; a kind with no case throws a
     * RuntimeException. Adding a kind to ProjectDataRecordClasses therefore needs a case here too.
     */
    private static ProjectDataRecordTableModel<? extends ProjectDataRecord> createTableModel(
    		Timer eventTimer, ProjectDataRecordType pdrType, AmpliconProject project) {
        switch (pdrType) {
            case PdrReferenceSequence:
                return new ReferenceSequencesTableModel(eventTimer, project);
            case PdrAmplicon:
                return new AmpliconsTableModel(eventTimer, project);
            case PdrSequenceBlueprint:
                return new SequenceBlueprintTableModel(eventTimer, project);
            case PdrReadData:
                return new ReadDataTableModel(eventTimer, project);
            case PdrSample:
                return new SamplesTableModel(eventTimer, project);
            case PdrVariant:
                return new VariantsTableModel(eventTimer, project);
            case PdrMIDSequence:
                return new MIDSequencesTableModel(eventTimer, project);
            case PdrMux:
                return new MuxTableModel(eventTimer, project);
            default:
                throw new RuntimeException("Unknown PDR type '" + pdrType + "'");
        }        
    }

	/**
	 * Builds the column descriptors for one record kind. Each descriptor names a model column
	 * index, an optional editor and further optional settings. Kinds with no case get an empty
	 * collection.
	 */
	private static Collection<TableColumnDescriptor> createTableColumnDescriptors(
			final CollectionUtils collectionUtils, final AmpliconProject project,
			final ProjectDataRecordType pdrType) {
		final Collection<TableColumnDescriptor> descriptors = new LinkedList<>();
        // The four combo editors are built on every call, whatever the kind, so each table gets
        // its own editor instances. Only the sequence blueprint editor passes true for
        // isNullRequired, which adds an empty choice so a read data row can be left without a
        // blueprint.
        TableCellEditor referenceEditor = getPrimaryProjectDataRecordJComboBoxEditor(
				collectionUtils, project, ReferenceSequence.class, false);
		TableCellEditor readDataGroupEditor = getPrimaryProjectDataRecordJComboBoxEditor(
				collectionUtils, project, ReadDataGroup.class, false);
		// The MID group editor uses midGroupEnumerator instead of listing all active groups, so
		// its choices depend on the MID sequence in the row being edited.
		TableCellEditor midGroupEditor = getPrimaryProjectDataRecordJComboBoxEditor(
				midGroupEnumerator, collectionUtils, project, MIDGroup.class,
				false);
		TableCellEditor sequenceBlueprintEditor = getPrimaryProjectDataRecordJComboBoxEditor(
				collectionUtils, project, SequenceBlueprint.class, true);
        switch (pdrType)
        {
            case PdrReferenceSequence: {
                // The first argument is the model column index; the second is always an empty
                // optional in this method; cells with no editor given here fall back to whatever
                // the descriptor class does by default.
                descriptors.add(new TableColumnDescriptorImpl(0, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(50000)));
                descriptors.add(new TableColumnDescriptorImpl(1, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(50), new SomeImpl(Integer.MAX_VALUE),
                                new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                TableCellEditor referenceSequenceEditor = new PopupSequenceEditor(50);
                descriptors.add(new TableColumnDescriptorImpl(2, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(100), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (referenceSequenceEditor)));
                break;
            }
            case PdrAmplicon: {
                descriptors.add(new TableColumnDescriptorImpl(0, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(50000)));
                descriptors.add(new TableColumnDescriptorImpl(1, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(60), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (referenceEditor)));
                descriptors.add(new TableColumnDescriptorImpl(2, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(25), new SomeImpl(Integer.MAX_VALUE),
                                new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                // One editor instance backs both sequence columns 3 and 4; a JTable edits one cell
                // at a time, so sharing it is enough.
                PopupSequenceEditor ampliconSequenceEditor = new PopupSequenceEditor(50);
                descriptors.add(new TableColumnDescriptorImpl(3, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(50), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (ampliconSequenceEditor)));
                descriptors.add(new TableColumnDescriptorImpl(4, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(50), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (ampliconSequenceEditor)));
                // The range editor is likewise shared by columns 5 and 6, and each descriptor also
                // carries a name string, "Target Start" or "Target End".
                AmpliconRangeEditor ampliconRangeEditor = new AmpliconRangeEditor(50);
                descriptors.add(new TableColumnDescriptorImpl(5, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(35), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (ampliconRangeEditor), new SomeImpl("Target Start")));
                descriptors.add(new TableColumnDescriptorImpl(6, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(35), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (ampliconRangeEditor), new SomeImpl("Target End")));
                break;
            }
            case PdrSequenceBlueprint: {
                // Sequence blueprint columns: name, a popup text editor, three enumerated linkage
                // or order columns with combo editors, and six sequence columns.
                descriptors.add(new TableColumnDescriptorImpl(
                    0, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (70), 
                    new SomeImpl <Integer> (644245094)));
                descriptors.add(new TableColumnDescriptorImpl(
                    1, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (50),
                    new SomeImpl <Integer> (Integer.MAX_VALUE),
                    new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                descriptors.add(new TableColumnDescriptorImpl(
                    2, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (70), 
                    new SomeImpl <Integer> (150),
                    new SomeImpl(getSequenceBlueprintAdaptorPrimerLinkageEditor())));
                descriptors.add(new TableColumnDescriptorImpl(
                    3, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (70), 
                    new SomeImpl <Integer> (150),
                    new SomeImpl(getSequenceBlueprintReadAdaptorOrderEditor())));
                descriptors.add(new TableColumnDescriptorImpl(
                    4, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (70), 
                    new SomeImpl <Integer> (100),
                    new SomeImpl(getSequenceBlueprintMIDLinkageEditor())));
                // The six sequence columns each get their own editor, all built with the same
                // three arguments.
                PopupSequenceEditor universalTail1Editor = new PopupSequenceEditor(1, 50, false);
                PopupSequenceEditor universalTail2Editor = new PopupSequenceEditor(1, 50, false);
                PopupSequenceEditor adaptorSequenceEditorA3p = new PopupSequenceEditor(1, 50, false);
                PopupSequenceEditor adaptorSequenceEditorB3p = new PopupSequenceEditor(1, 50, false);
                PopupSequenceEditor adaptorSequenceEditorAMID3p = new PopupSequenceEditor(1, 50, false);
                PopupSequenceEditor adaptorSequenceEditorBMID3p = new PopupSequenceEditor(1, 50, false);
                descriptors.add(new TableColumnDescriptorImpl(
                    5, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (50), 
                    new SomeImpl <Integer> (50000),
                    new SomeImpl <TableCellEditor>(universalTail1Editor)));
                descriptors.add(new TableColumnDescriptorImpl(
                    6, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (50), 
                    new SomeImpl <Integer> (50000),
                    new SomeImpl <TableCellEditor>(universalTail2Editor)));
                descriptors.add(new TableColumnDescriptorImpl(
                    7, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (50), 
                    new SomeImpl <Integer> (50000),
                    new SomeImpl <TableCellEditor>(adaptorSequenceEditorA3p)));
                descriptors.add(new TableColumnDescriptorImpl(
                    8, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (50), 
                    new SomeImpl <Integer> (50000),
                    new SomeImpl <TableCellEditor>(adaptorSequenceEditorB3p)));
                descriptors.add(new TableColumnDescriptorImpl(
                    9, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (50), 
                    new SomeImpl <Integer> (50000),
                    new SomeImpl <TableCellEditor>(adaptorSequenceEditorAMID3p)));
                descriptors.add(new TableColumnDescriptorImpl(
                    10, 
                    new NoneImpl <TableCellEditor>(), 
                    new SomeImpl <Integer> (50), 
                    new SomeImpl <Integer> (50000),
                    new SomeImpl <TableCellEditor>(adaptorSequenceEditorBMID3p)));
                break;
            }
            case PdrReadData: {
                // Read data columns: name, a popup text editor, the read data group combo, the
                // optional blueprint combo and the active flag.
                descriptors.add(new TableColumnDescriptorImpl(0, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094)));
                descriptors.add(new TableColumnDescriptorImpl(1, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(25), new SomeImpl(Integer.MAX_VALUE),
                                new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                descriptors.add(new TableColumnDescriptorImpl(2, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(60), new SomeImpl(429496729),
                                new SomeImpl <TableCellEditor> (readDataGroupEditor)));
                // The blueprint column uses the model's own SEQUENCEBLUEPRINT_COL index and is
                // added under the same allowSequenceBlueprint() switch that adds the blueprint
                // table, so descriptors and model stay aligned.
                if (AmpliconProject.allowSequenceBlueprint())
                {
                    descriptors.add(new TableColumnDescriptorImpl(
                    ReadDataTableModel.SEQUENCEBLUEPRINT_COL, new NoneImpl <
                        TableCellEditor> (), new SomeImpl(60), new SomeImpl(50000),
                        new SomeImpl <TableCellEditor> (sequenceBlueprintEditor)));
                }
                // The active column has no editor argument, so editing it relies on the
                // descriptor's default handling.
                descriptors.add(new TableColumnDescriptorImpl(
                    ReadDataTableModel.ACTIVE_COL, new NoneImpl <TableCellEditor> (), new SomeImpl(30),
                    new SomeImpl(50000)));
                break;
            }
            case PdrSample: {
                descriptors.add(new TableColumnDescriptorImpl(0, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094)));
                descriptors.add(new TableColumnDescriptorImpl(1, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(50), new SomeImpl(Integer.MAX_VALUE),
                                new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                break;
            }
            case PdrVariant: {
                // Variant columns: name, reference combo, popup text, action list editor and a
                // status combo.
                descriptors.add(new TableColumnDescriptorImpl(0, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094)));
                descriptors.add(new TableColumnDescriptorImpl(1, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(100), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (referenceEditor)));
                descriptors.add(new TableColumnDescriptorImpl(2, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(50), new SomeImpl(Integer.MAX_VALUE),
                                new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                descriptors.add(new TableColumnDescriptorImpl(3, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(100), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (new VariantActionListEditor(50))));
                descriptors.add(new TableColumnDescriptorImpl(4, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094),
                                new SomeImpl <TableCellEditor> (getVariantStatusEditor())));
                break;
            }
            case PdrMIDSequence: {
                // MID sequence columns: name, popup text, the sequence editor and the MID group
                // combo, whose choices depend on the edited row.
                descriptors.add(new TableColumnDescriptorImpl(0, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(50000)));
                descriptors.add(new TableColumnDescriptorImpl(1, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(50), new SomeImpl(Integer.MAX_VALUE),
                                new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                TableCellEditor midSequenceEditor = new PopupSequenceEditor(1, 50, false);
                descriptors.add(new TableColumnDescriptorImpl(2, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(100), new SomeImpl(50000),
                                new SomeImpl <TableCellEditor> (midSequenceEditor)));
                descriptors.add(new TableColumnDescriptorImpl(3, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(60), new SomeImpl(429496729),
                                new SomeImpl <TableCellEditor> (midGroupEditor)));
                break;
            }
            case PdrMux: {
                // Mux columns: name, popup text, an optional chemistry combo, the encoding combo,
                // two MID set editors and a mapping set editor.
                descriptors.add(new TableColumnDescriptorImpl(0, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094)));
                descriptors.add(new TableColumnDescriptorImpl(1, new NoneImpl <
                                    TableCellEditor> (), new SomeImpl(50), new SomeImpl(Integer.MAX_VALUE),
                                new SomeImpl <TableCellEditor> (new PopupCellEditor())));
                // The chemistry column is present only when
                // AmpliconProject.allowAdaptorChemistry() is true; its index comes from
                // MuxTableModel so the other columns keep their own indexes either way.
                if (AmpliconProject.allowAdaptorChemistry())
                {
                    descriptors.add(new TableColumnDescriptorImpl(
                    MuxTableModel.CHEMISTRY_COL, new NoneImpl <
                        TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094),
                        new SomeImpl <TableCellEditor> (getMuxDesignChemistryEditor())));
                }
                descriptors.add(new TableColumnDescriptorImpl(
                    MuxTableModel.ENCODING_COL, new NoneImpl <TableCellEditor> (), new SomeImpl(70),
                    new SomeImpl(644245094), new SomeImpl <TableCellEditor> (getMuxDesignEncodingEditor())));
                // The two MID set columns each get their own editor instance.
                TableCellEditor mid1SelectionEditor = new PopupMuxMIDSetEditor();
                TableCellEditor mid2SelectionEditor = new PopupMuxMIDSetEditor();
                TableCellEditor muxMappingEditor = new PopupMuxMappingSetEditor();
                descriptors.add(new TableColumnDescriptorImpl(
                    MuxTableModel.MID1_COL, new NoneImpl <TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094),
                    new SomeImpl <TableCellEditor> (mid1SelectionEditor)));
                descriptors.add(new TableColumnDescriptorImpl(
                    MuxTableModel.MID2_COL, new NoneImpl <TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094),
                    new SomeImpl <TableCellEditor> (mid2SelectionEditor)));
                descriptors.add(new TableColumnDescriptorImpl(
                    MuxTableModel.MAPPING_COL, new NoneImpl <TableCellEditor> (), new SomeImpl(70), new SomeImpl(644245094),
                    new SomeImpl <TableCellEditor> (muxMappingEditor)));
                break;
            }
            default:
            {
                break;
            }
        }
		return descriptors;
	}

    /**
     * Lists the MID groups a MID sequence row may move to. pdrBasis is cast to MIDSequence, so
     * this enumerator fits only the MID sequence table, the only one given midGroupEditor. A group
     * qualifies when it is the sequence's current group, compared by identity, or when
     * group.isAddValid accepts the sequence. Example: groups G1, G2, G3 with the sequence in G1
     * and only G3 accepting it gives G1 and G3.
     */
    private static PrimaryProjectDataRecordEnumerator<MIDGroup> midGroupEnumerator = new PrimaryProjectDataRecordEnumerator<MIDGroup>(){
        @Override
		public Collection<MIDGroup> getPDRsBasedOn(CollectionUtils collectionUtils, 
			AmpliconProject project,
			PrimaryProjectDataRecord pdrBasis, Class <MIDGroup> clazz)
        {
            final MIDSequence midSequence = (MIDSequence)pdrBasis;
            Predicate<MIDGroup> compatibleGroupPredicate = new Predicate<MIDGroup>(){
                @Override
                public boolean evaluate(MIDGroup group)
                {
                    return midSequence.getMIDGroup() == group || group.isAddValid(midSequence);
                }};
            return collectionUtils.select(project.getMIDGroups(),
                compatibleGroupPredicate);
        }
    };

    /**
     * Supplies the combo choices for one table cell, given the record of the row being edited
     * (pdrBasis) and the record class the column holds.
     */
    public interface PrimaryProjectDataRecordEnumerator<T extends ProjectDataRecord &
            PrimaryProjectDataRecord>
    {
        Collection <T> getPDRsBasedOn(
			CollectionUtils collectionUtils,
			AmpliconProject project,
			PrimaryProjectDataRecord pdrBasis,
			Class <T> clazz
		);
    }

    /**
     * Builds a combo editor whose choices ignore the row and are every active record of clazz in
     * the project, then delegates to the general overload.
     */
    private static <T extends ProjectDataRecord & PrimaryProjectDataRecord> TableCellEditor getPrimaryProjectDataRecordJComboBoxEditor(
		final CollectionUtils collectionUtils, final AmpliconProject project, final Class <T> clazz,
		boolean isNullRequired)
	{
        final PrimaryProjectDataRecordEnumerator<T> enumerator = new PrimaryProjectDataRecordEnumerator<T>() {
            @Override
            public Collection<T> getPDRsBasedOn(CollectionUtils collectionUtils,
                                                AmpliconProject project,
                                                PrimaryProjectDataRecord pdrBasis,
                                                Class<T> clazz) {

                return project.getActiveRecordsOfType(clazz);
            }
        };
        return getPrimaryProjectDataRecordJComboBoxEditor(enumerator, collectionUtils, project, clazz, isNullRequired);
    }

    /**
     * Builds a double-click combo cell editor over a single JComboBox. Each time editing starts,
     * the list is rebuilt from the enumerator for the edited row, so it reflects the project at
     * that moment; the chosen item is unwrapped back to the record when editing stops.
     */
    private static <T extends ProjectDataRecord & PrimaryProjectDataRecord> TableCellEditor getPrimaryProjectDataRecordJComboBoxEditor(
		final PrimaryProjectDataRecordEnumerator<T> enumerator, 
		final CollectionUtils collectionUtils,
        final AmpliconProject project, final Class <T> clazz, boolean isNullRequired)
    {
        final JComboBox comboBox = new JComboBox();
        DefaultCellEditor editor = new DefaultCellEditor(comboBox) {
            private static final long serialVersionUID = 7221399868806170376L;
            private T originalValue;

            @Override
            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
            {
                // Kept so getCellEditorValue can return the cell's value unchanged when the combo
                // ends up with no selection.
                originalValue = (T)value;
                // Column PROJECT_DATA_RECORD is not a visible column: asking the table for it
                // returns the record behind the row, which the enumerator uses as its basis.
                PrimaryProjectDataRecord rowItem = (PrimaryProjectDataRecord)table.getValueAt(row,
                    PROJECT_DATA_RECORD);
                Collection <T> records = enumerator.getPDRsBasedOn(collectionUtils, 
                	project, rowItem, clazz);
                PrimaryProjectDataRecordComboBoxItem<T> wrappedPdrs[] = getPrimaryProjectDataRecordComboBoxItems(
					collectionUtils, project, records, isNullRequired);
                // The current value is wrapped in a new item and selected by JComboBox's
                // equals-based lookup, so the match depends on how
                // PrimaryProjectDataRecordComboBoxItem compares; a null value is wrapped too.
                PrimaryProjectDataRecordComboBoxItem<T> currentValue = new
                    PrimaryProjectDataRecordComboBoxItem<T>((T)value);
                ComboBoxModel model = new DefaultComboBoxModel(wrappedPdrs);
                comboBox.setModel(model);
                comboBox.setSelectedItem(currentValue);
                // A fresh renderer is installed on every edit; it shows each item's tooltip text
                // and passes a null tooltip for a null list value.
                comboBox.setRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent(JList list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus)
                    {
                        String tooltipText = (value == null ? null :
                        ((PrimaryProjectDataRecordComboBoxItem)value).getTooltipText());
                        Component c = super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                        setToolTipText(tooltipText);
                        return c;
                    }
                });
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue() {
                // A null selection returns the original value; otherwise the selected item is
                // unwrapped, which gives null when the empty choice is picked.
                Object selectedItem = comboBox.getSelectedItem();
                return (selectedItem == null ? originalValue :
                        (T)((PrimaryProjectDataRecordComboBoxItem)selectedItem).getWrapped());
            }
        };
        // Two clicks are needed to start editing, leaving a single click free to select rows and
        // begin drags.
        editor.setClickCountToStart(2);
        return editor;
    }

    /**
     * Double-click combo editor for variant status. Unlike the editors below it, it selects the
     * wrapped value even when the value is null.
     */
    private static TableCellEditor getVariantStatusEditor()
    {
        ViewUtils utils = new ViewUtilsImpl();
        final JComboBox comboBox = utils.getVariantStatusBox();
        DefaultCellEditor editor = new DefaultCellEditor(comboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
            {
                VariantStatusItem current = new
                    VariantStatusItem((Variant.VariantStatus)value);
                comboBox.setSelectedItem(current);
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };
        editor.setClickCountToStart(2);
        return editor;
    }

    /**
     * Double-click combo editor for the mux encoding. A null cell value leaves the combo on its
     * previous selection instead of selecting a wrapped null.
     */
    private static TableCellEditor getMuxDesignEncodingEditor()
    {
        ViewUtils utils = new ViewUtilsImpl();
        final JComboBox comboBox = utils.getMuxDesignEncodingBox();
        DefaultCellEditor editor = new DefaultCellEditor(comboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
            {
                MuxDesignEncodingItem current = new
                    MuxDesignEncodingItem((MuxDesign.MuxDesignEncoding)value);
                if (value != null)
                {
                    comboBox.setSelectedItem(current);
                }
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };
        editor.setClickCountToStart(2);
        return editor;
    }

    /**
     * Same pattern as the encoding editor, for the mux chemistry column.
     */
    private static TableCellEditor getMuxDesignChemistryEditor()
    {
        ViewUtils utils = new ViewUtilsImpl();
        final JComboBox comboBox = utils.getMuxDesignChemistryBox();
        DefaultCellEditor editor = new DefaultCellEditor(comboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
            {
                MuxDesignChemistryItem current = new
                    MuxDesignChemistryItem((MuxDesign.MuxDesignChemistry)value);
                if (value != null)
                {
                    comboBox.setSelectedItem(current);
                }
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };
        editor.setClickCountToStart(2);
        return editor;
    }

    /**
     * Same pattern, for the blueprint adaptor primer linkage column.
     */
    private static TableCellEditor getSequenceBlueprintAdaptorPrimerLinkageEditor()
    {
        ViewUtils utils = new ViewUtilsImpl();
        final JComboBox comboBox = utils.getSequenceBlueprintAdaptorPrimerLinkageBox();
        DefaultCellEditor editor = new DefaultCellEditor(comboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
            {
            	SequenceBlueprintAdaptorPrimerLinkageItem current = new
            		SequenceBlueprintAdaptorPrimerLinkageItem(
            			(SequenceBlueprint.AdaptorPrimerLinkage)value);
                if (value != null)
                {
                    comboBox.setSelectedItem(current);
                }
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };
        editor.setClickCountToStart(2);
        return editor;
    }

    /**
     * Same pattern, for the blueprint read adaptor order column.
     */
    private static TableCellEditor getSequenceBlueprintReadAdaptorOrderEditor()
    {
        ViewUtils utils = new ViewUtilsImpl();
        final JComboBox comboBox = utils.getSequenceBlueprintReadAdaptorOrderBox();
        DefaultCellEditor editor = new DefaultCellEditor(comboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
            {
            	SequenceBlueprintReadAdaptorOrderItem current = new
            		SequenceBlueprintReadAdaptorOrderItem(
            			(SequenceBlueprint.ReadAdaptorOrder)value);
                if (value != null)
                {
                    comboBox.setSelectedItem(current);
                }
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };
        editor.setClickCountToStart(2);
        return editor;
    }

    /**
     * Same pattern, for the blueprint MID linkage column.
     */
    private static TableCellEditor getSequenceBlueprintMIDLinkageEditor()
    {
        ViewUtils utils = new ViewUtilsImpl();
        final JComboBox comboBox = utils.getSequenceBlueprintMIDLinkageBox();
        DefaultCellEditor editor = new DefaultCellEditor(comboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int column)
            {
            	SequenceBlueprintMIDLinkageItem current = new
            		SequenceBlueprintMIDLinkageItem(
            			(SequenceBlueprint.MIDLinkage)value);
                if (value != null)
                {
                    comboBox.setSelectedItem(current);
                }
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };
        editor.setClickCountToStart(2);
        return editor;
    }

    /**
     * Turns records into sorted combo items. The list is sized for the records plus one optional
     * null, the null is added before sorting, and the whole list is sorted with
     * PrimaryProjectDataRecordComparator, so the null's final position is decided by that
     * comparator. Example: records {B, A} with isNullRequired gives [null, B, A] before sorting,
     * then three wrapped items in comparator order.
     */
    private static <T extends PrimaryProjectDataRecord> PrimaryProjectDataRecordComboBoxItem <T> [] getPrimaryProjectDataRecordComboBoxItems(
		CollectionUtils collectionUtils,
        AmpliconProject project, Collection <T> records, boolean isNullRequired)
    {
        List<T> recordsList = new ArrayList(records.size() + (isNullRequired ? 1 : 0));
        if (isNullRequired)
        {
            recordsList.add(null);
        }
        recordsList.addAll(records);

        Collections.sort(recordsList, new PrimaryProjectDataRecordComparator());
        Transformer<T, PrimaryProjectDataRecordComboBoxItem<T>> transformer = 
            new Transformer<T, PrimaryProjectDataRecordComboBoxItem<T>>() {
            @Override
            public PrimaryProjectDataRecordComboBoxItem<T> transform(T record) {
                return new PrimaryProjectDataRecordComboBoxItem<T>(record);
            }
        };
        List <PrimaryProjectDataRecordComboBoxItem<T>> wrappedRecordsList = new
            ArrayList <PrimaryProjectDataRecordComboBoxItem<T>>(recordsList.size());
        collectionUtils.collect(recordsList, transformer, wrappedRecordsList);
        return wrappedRecordsList.toArray(new PrimaryProjectDataRecordComboBoxItem[0]);
    }

    /**
     * Imports the chosen read data files or run directories. Files are sorted by name and expanded
     * into import resources; if none result, an error dialog is shown and nothing is imported.
     * Otherwise a modal dialog built by ImportReadDataBuilder is shown, and the builder commits
     * only if the user confirms.
     */
    private void importReadData(File files[])
    {
        // Sorts a clone so the caller's array keeps its order.
        File[] sortedFiles = files.clone();
        Arrays.sort(sortedFiles, new Comparator <File>(){
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }});
        List<File> sortedFileList = Arrays.asList(sortedFiles);
        // Each file yields zero or more resources: one for a plain file, one per indexed SFF file
        // for a run directory, none otherwise. The results are gathered into one collection.
        Collection <ReadDataImportResource> importResourceCollection =
            collectionUtils.collectAll(sortedFileList, getImportResourcesTransformer());
        // Reached when, for example, the user picked only directories without an SFF subdirectory.
        if (importResourceCollection.isEmpty())
        {
            String title = resources.getString("READ_DATA_IMPORT_ERROR_TITLE");
            String message = resources.getString("READ_DATA_IMPORT_NO_RESOURCES_TO_IMPORT");
            JOptionPane.showMessageDialog(AllGlobal.mainFrame, message, title, JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            Collection <ReadDataGroup> readDataGroups = project.getReadDataGroups();
            ReadDataImporter importer = getReadDataImporter();
            final ReadDataImportResource[] sortedResources =
                importResourceCollection.toArray(
                    new ReadDataImportResource[importResourceCollection.size()]);
            // Resources are sorted again by full path, since those from run directories are not in
            // name order across directories.
            Arrays.sort(sortedResources, new Comparator <ReadDataImportResource>() {
                @Override
                public int compare(ReadDataImportResource o1, ReadDataImportResource o2) {
                    return o1.getFile().compareTo(o2.getFile());
                }});
            Collection <ReadDataImportResource> sortedResourcesCollection = Arrays.asList(sortedResources);
            // The builder receives the existing read data groups, blueprints sorted by name, a
            // function that produces a unique new group name, the sorted resources and a fresh
            // importer.
            ImportReadDataBuilder builder = new ImportReadDataBuilder(readDataGroups,
                sortedBlueprints(), getUniqueReadDataGroupNameFunc(),
                sortedResourcesCollection, importer);
            try
            {
                JComponent component = builder.get();
                String importReadData = resources.getString("READ_DATA_IMPORT_IMPORT_READ_DATA");
                StandardDialog dialog = new StandardDialog(AllGlobal.mainFrame, importReadData, true);
                dialog.addForm(component, null);
                dialog.setResizable(true);
                dialog.setVisible(true);
                // The dialog is modal, so isCommitted() is read only after it closes; cancelling
                // leaves the project untouched.
                if (dialog.isCommitted())
                {
                    builder.commit(dialog, AllGlobal.modalModeModel, AllGlobal.progressModel);
                }
            }
            catch (BuilderException builderException) {
                log.error("Unexpected exception", builderException);
                throw new RuntimeException(builderException);
            }
        }
    }

    /**
     * Copies the project's blueprints into a new list and sorts it by name, leaving the project's
     * collection untouched.
     */
    private List<SequenceBlueprint> sortedBlueprints() {
        Collection <SequenceBlueprint> sequenceBlueprints = project.getSequenceBlueprints();
        List <SequenceBlueprint> sequenceBlueprintsSorted = new ArrayList<SequenceBlueprint>(
            sequenceBlueprints);
        Collections.sort(sequenceBlueprintsSorted, new Comparator <SequenceBlueprint>() {
            @Override
            public int compare(SequenceBlueprint o1, SequenceBlueprint o2) {
                return o1.getName().compareTo(o2.getName());
            }}
        );
        return sequenceBlueprintsSorted;
    }

    /**
     * A new importer is created for every import, bound to the project and the shared
     * CollectionUtils.
     */
    private ReadDataImporter getReadDataImporter() {
        return new DefaultReadDataImporter(project, collectionUtils);
    }

    private Transformer<File,Collection<ReadDataImportResource>> getImportResourcesTransformer() {
        return new Transformer<File, Collection<ReadDataImportResource>>() {
            @Override
            public Collection<ReadDataImportResource> transform(File file) {
                return getImportResources(file);
            }
        };
    }

    /**
     * A regular file becomes one resource, described by its canonical path and with no run
     * directory. Anything else is treated as a possible run directory.
     */
    private Collection<ReadDataImportResource> getImportResources(File file) {
        if (file.isFile())
        {
            String description = FileUtils.getCanonicalPath(file);
            ReadDataImportResource resource = new ReadDataImportResourceImpl(file,
                new NoneImpl<File>(), description, FileUtil.isSymbolicLinkingSupported());
            Collection<ReadDataImportResource> resources = new LinkedList<ReadDataImportResource>();
            resources.add(resource);
            return resources;
        }
        else
        {
            // if file is a run directory, then import all appropriate SFF files
            String sffDirName = resources.getString("SFF_DIR");
            // The SFF subdirectory name comes from resources, so the layout expected inside a run
            // directory is configured there.
            File sffDir = new File(file, sffDirName);
            if (sffDir.isDirectory())
            {
                Transformer<File, ReadDataImportResource> resourceTransformer =
                        getImportResourceTransformer(file);
                Collection<File> sffFiles = new LinkedList<File>();
                // Only files that SFFHeader reports as indexed SFF files are kept; other files in
                // the directory are ignored.
                for (File testFile : sffDir.listFiles())
                {
                    if (SFFHeader.isIndexedSFFFile(testFile))
                    {
                        sffFiles.add(testFile);
                    }
                }
                return collectionUtils.collect(sffFiles, resourceTransformer);
            }
            else
            {
                // A directory without the SFF subdirectory, or a path that is neither a file nor
                // such a directory, yields no resources.
                return Collections.emptyList();
            }
        }
    }

    private Transformer<File, ReadDataImportResource> getImportResourceTransformer(final File runDir) {
        Transformer<File, ReadDataImportResource> transformer = new Transformer<File,
            ReadDataImportResource>() {
            @Override
            public ReadDataImportResource transform(File file) {
                String description = file.getName() + " of " + runDir.getName();
                return new ReadDataImportResourceImpl(
                    file, new SomeImpl <File> (runDir), description,
                    FileUtil.isSymbolicLinkingSupported());
            }
        };
        return transformer;
    }

    /**
     * Wraps getUniqueReadDataGroupName so the builder can ask for a name whenever it needs one
     * instead of receiving a fixed string.
     */
    private F0<String> getUniqueReadDataGroupNameFunc() {
        F0<String> f = new F0<String>() {
            public String call() {
                        return getUniqueReadDataGroupName();
                    }
        };
        return f;
    }

    /**
     * Has the project make a new read data group and returns the unique name the project generates
     * for it.
     */
    private String getUniqueReadDataGroupName() {
        ReadDataGroup group = project.makeReadDataGroup();
        return project.generateUniqueName(group);
    }

    /**
     * Lets rows of the given table be dragged with copy or move, handled by a DndSourceHandler
     * bound to the project, the table and the new drag source.
     */
    private void initDragSource(ProjectDataRecordTableView pdrTable) {
        JTable table = pdrTable.getTable();
        dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(table,
                                                      DnDConstants.ACTION_COPY_OR_MOVE,
                                                      new DndSourceHandler(project, table, dragSource));
    }

    /**
     * Makes the tree a drop target for dragged records: insertion permission and insertion go to
     * the project, addressed by the record path under the drop point. The transfer handler accepts
     * only the project data record flavor.
     */
    private void initDropTarget(ProjectDataRecordTreeView pdrTree) {
        final JTree tree = pdrTree.getTree();
        DndTreeTransferHandler handler = new DndTreeTransferHandler(
            new DataFlavor[]{
                ProjectDataRecordTransferable.PROJECT_DATA_RECORD_FLAVOR});
        ProjectTreeDropTargetHandler dropTargetHandler = 
            new ProjectTreeDropTargetHandler(tree, pdrTree.getScrollPane()) {
            
            @Override
            public void insert(PrimaryProjectDataRecord[] sourcePdr, ProjectDataRecordPath targetPath) {
                ProjectPresenter.this.project.insertProjectDataRecord(sourcePdr, targetPath);
            }
            
            public boolean isInsertable(PrimaryProjectDataRecord[] sourcePdr, 
                                        ProjectDataRecordPath targetPath) {
                return ProjectPresenter.this.project.isInsertPermitted(sourcePdr, targetPath);
            }
        };
        dropTarget = new DropTarget(tree, dropTargetHandler);
        tree.setTransferHandler(handler);
    }
    
    /**
     * Must be called once after construction. initActions runs first because the popup menus and
     * keyboard bindings installed at the end read the toolbar actions it creates.
     */
    public final void initView() {
        // implement actions
        initActions();

        // logic to track navigation history
        initNavigationTacker();

        // implement dnd - drag from tables
        initDragSource();
        
        // implement dnd - drop to trees
        initDropTarget();
        
        // implement dnd2 - drop tree tabs around
        JTabbedPane projectTreeTabPane = this.projectViews.getProjectTreeTabs();
        // A second drop target on the tree tab pane lets the tree tabs be dragged to new
        // positions.
        TabbedPaneDropTargetListener tabbedPanelDropTargetListener = 
            new TabbedPaneDropTargetListener(projectTreeTabPane);
        new DropTarget(projectTreeTabPane, tabbedPanelDropTargetListener);
        TabbedPaneTransferHandler tabbedPaneTransferHandler = new 
            TabbedPaneTransferHandler(projectTreeTabPane);
        projectTreeTabPane.setTransferHandler(tabbedPaneTransferHandler);
        
        // track table popup triggers for pop-up
        addMouseListenersToTableViews(tables.values());
        
        // track tree popup triggers for pop-up
        addMouseListenersToTreeViews(trees.values());

        // install application map for keyboard actions
        try {
            // The key bindings are installed on the component returned by projectViews.get(); if
            // that throws BuilderException only an error is logged, and the other setup steps stay
            // in place.
            addKeyBoardActionMap(this.projectViews.get());	
        } catch (BuilderException e1) {
            log.error("Shouldn't happen ... projectViews should be JComponent and initialized");
        }
    }

	/**
	 * Runs when a tree node is pressed. Only primary records are passed on; the table selection is
	 * changed later on the event thread, after the current mouse event has been handled.
	 */
	private void syncTableSelection(ProjectTreeNode projectTreeNode) {
		final Object selectProjectElement = projectTreeNode.getProjectDataRecord();
		if (selectProjectElement instanceof PrimaryProjectDataRecord) {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					projectViews
							.selectMatchingTableItems((PrimaryProjectDataRecord) selectProjectElement);
				}

			};
			SwingUtilities.invokeLater(runner);
		}

	}
	
	/**
	 * Selects the given records in the tables, also deferred with invokeLater.
	 */
	private void syncTableSelection(final Collection<? extends PrimaryProjectDataRecord> pdrs) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                projectViews.select(pdrs);
            }

        };
        SwingUtilities.invokeLater(runner);
    }

    @SuppressWarnings({"unchecked"})
    private void initActions() {
        this.toolBarActions = new HashMap<AppAction, Action>(5);
        Component [] parentComponents = {this.projectViews.getSplitter()};

        this.toolBarActions.clear();
        // Each toolbar action is built over the splitter with the "userSelection" property name.
        // The same instances back the toolbar buttons, the popup menus and the keyboard bindings,
        // so all three share one enabled state.
        Action action = new ActionPerformerPropertyDelegator(AppAction.Add, parentComponents,
                                                          "userSelection" );
        this.toolBarActions.put(AppAction.Add, action);
        action = new ActionPerformerPropertyDelegator(AppAction.Duplicate, parentComponents,
                                                          "userSelection" );
        this.toolBarActions.put(AppAction.Duplicate, action);
        action = new ActionPerformerPropertyDelegator(AppAction.SelectAmplicons, parentComponents,
                                                          "userSelection" );
        this.toolBarActions.put(AppAction.SelectAmplicons, action);
        action = new ActionPerformerPropertyDelegator(AppAction.Remove, parentComponents,
                                                           "userSelection");
        this.toolBarActions.put(AppAction.Remove, action);
        action = new ActionPerformerPropertyDelegator(AppAction.RemoveAssociation, parentComponents,
                                                           "userSelection");
        this.toolBarActions.put(AppAction.RemoveAssociation, action);
        action = new ActionPerformerPropertyDelegator(AppAction.Import, parentComponents, "userSelection");
        this.toolBarActions.put(AppAction.Import, action);


        // set up action defaults for toolbar
        JToolBar toolbar = projectViews.getToolbar();
        toolbar.setAlignmentX(0.5F);
        toolbar.add(UIUtilities.adjustRocheSmallButton(new JButton((ActionPerformerPropertyDelegator)this.toolBarActions.get(AppAction.Add))));
        toolbar.add(UIUtilities.adjustRocheSmallButton(new JButton((ActionPerformerPropertyDelegator)this.toolBarActions.get(AppAction.Remove))));
        toolbar.add(UIUtilities.adjustRocheSmallButton(new JButton((ActionPerformerPropertyDelegator)this.toolBarActions.get(AppAction.RemoveAssociation))));
        toolbar.addSeparator();
        toolbar.add(UIUtilities.adjustRocheSmallButton(new JButton((ActionPerformerPropertyDelegator)this.toolBarActions.get(AppAction.Duplicate))));
        toolbar.add(UIUtilities.adjustRocheSmallButton(new JButton((ActionPerformerPropertyDelegator)this.toolBarActions.get(AppAction.SelectAmplicons))));
        toolbar.addSeparator();
        toolbar.add(UIUtilities.adjustRocheSmallButton(new JButton((ActionPerformerPropertyDelegator)this.toolBarActions.get(AppAction.Import))));

        // Toolbar buttons take no keyboard focus and have their mnemonic cleared, so clicking one
        // leaves focus on the tree or table the user was working in.
        for (Component c : toolbar.getComponents()) {
            c.setFocusable(false);
            if (c instanceof JButton){
              JButton jbc = (JButton) c;
              jbc.setMnemonic(0);
            }
        }

        // register component actions
        registerTreeActions(createAddForTreeActions(ProjectDataRecordTreeClasses));
        // Each map returned by a create method holds one action per record kind, and registering
        // puts it into that kind's tree or table ActionMap.
        registerTableActions(createAddForTableActions(ProjectDataRecordClasses));
        registerTreeActions(createRemoveForTreeActions(ProjectDataRecordTreeClasses));
        registerTableActions(createRemoveForTableActions(ProjectDataRecordClasses));
        registerTreeActions(createRemoveAssociationForTreeActions(ProjectDataRecordTreeClasses));
        registerTableActions(createDuplicateForTableActions(ProjectDataRecordClasses));
        registerTreeActions(createSelectAmpliconsForTreeActions(ProjectDataRecordTreeClasses));
        registerTableActions(createImportForTableActions(ProjectDataRecordClasses));
        registerTreeActions(createImportForTreeActions(ProjectDataRecordTreeClasses));
    }

    /**
     * Builds one Add action per tree. The action cancels any node edit and defers the add to a
     * later event. Its enabled state is recomputed when the selection changes, when the tree's
     * "TREE_IS_EDITING_PROPERTY" changes and when the project's lock changes, and it is set once
     * here.
     */
    private Map<ProjectDataRecordType, Action> createAddForTreeActions(
        ProjectDataRecordType[] pdrTypes)
    {
        HashMap<ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, 
            Action>(pdrTypes.length);
        for (ProjectDataRecordType pdrTreeRootType : pdrTypes)
        {
            final ProjectDataRecordTreeView view = this.trees.get(pdrTreeRootType);
            if (view != null && view.getTree() != null)
            {
                final JTree tree = view.getTree();
                final ProjectDataRecordType pdrType = pdrTreeRootType;
                final Action action = new ActionPerformer(AppAction.Add) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Editing is cancelled before the add, so a pending edit is discarded
                        // rather than committed.
                        if (tree.isEditing())
                        {
                            tree.cancelEditing();
                        }
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                addNode(view, pdrType);
                            }
                        });
                    }
                };
                tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                            action.setEnabled(isAddActionValid(view, pdrType));
                    }
                });
                tree.addPropertyChangeListener("TREE_IS_EDITING_PROPERTY",
                                               new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(isAddActionValid(view, pdrType));
                    }
                });
                // The lock listener receives the action together with the same check, so project
                // lock changes can re-evaluate whether Add is allowed.
                ProjectLockListener lockListener =
                	new ActionEnablerLockListener(action, getIsAddActionValidFunc(view, pdrTreeRootType));
                this.project.addLockListener(lockListener);
                action.setEnabled(isAddActionValid(view, pdrTreeRootType));
                map.put(pdrTreeRootType, action);
            }
        }
        return map;
    }
    
    /**
     * Creates the command-handler runner for one record kind, with its file chooser title key and
     * its handler factory.
     */
    private <T extends CommandHandler & HasArgSpec> Runnable getImportRecordRunner(
        final String fileChooserTitleResource, F2<CliUtils, Context, T> handlerFactory)
    {
        return new ImportRecordRunner<T>(resources_common,
            resources, projectViews, fileChooserTitleResource, handlerFactory);
    }
    
    /**
     * Trees that support import: references, samples, MID groups (which use the MID sequence
     * runner) and read data groups (which use the read data runner). Other kinds get an empty
     * optional, and so no import action.
     */
    private Optional<Runnable> getTreeImportRunner(ProjectDataRecordType pdrType) {
        switch (pdrType)
        {
            case PdrReferenceSequence:
                return new SomeImpl(referenceImportRunner);
            case PdrSample:
                return new SomeImpl(sampleImportRunner);
            case PdrMIDGroup:
                return new SomeImpl(midSequenceImportRunner);
            case PdrReadDataGroup:
                return new SomeImpl(readDataImportRunner);
        }
        return new NoneImpl<Runnable>();
    }

    /**
     * Turns the optional runner into an optional TreeImportAction bound to the project and this
     * tree.
     */
    private Optional<Action> getTreeImportAction(ProjectDataRecordType pdrType,
        final JTree tree) {
        OptionalVisitor <Optional <Action>, Runnable> visitor = new OptionalVisitor<Optional <Action>, Runnable>() {
            @Override
            public Optional<Action> visitNone(None<Runnable> none) {
                return new NoneImpl<Action>();
            }

            @Override
            public Optional<Action> visitSome(Some<Runnable> some) {
                return new SomeImpl<Action>(new TreeImportAction(project, tree, some.object())); 
            }
        };
        return getTreeImportRunner(pdrType).accept(visitor);
    }

    /**
     * Every table kind has a runner; the empty optional covers kinds outside this switch.
     */
    private Optional<Runnable> getTableImportRunner(ProjectDataRecordType pdrType) {
        switch (pdrType)
        {
            case PdrReferenceSequence:
                return new SomeImpl(referenceImportRunner);
            case PdrAmplicon:
                return new SomeImpl(ampliconImportRunner);
            case PdrSequenceBlueprint:
                return new SomeImpl(sequenceBlueprintImportRunner);
            case PdrReadData:
                return new SomeImpl(readDataImportRunner);
            case PdrSample:
                return new SomeImpl(sampleImportRunner);
            case PdrVariant:
                return new SomeImpl(variantImportRunner);
            case PdrMIDSequence:
                return new SomeImpl(midSequenceImportRunner);
            case PdrMux:
                return new SomeImpl(muxImportRunner);
        }
        return new NoneImpl<Runnable>();
    }
    
    /**
     * Turns the optional runner into an optional TableImportAction bound to the project and this
     * table.
     */
    private Optional<Action> getTableImportAction(ProjectDataRecordType pdrType, final JTable table) {
        OptionalVisitor<Optional<Action>, Runnable> visitor = new OptionalVisitor<Optional<Action>, Runnable>() {
            @Override
            public Optional<Action> visitNone(None<Runnable> none) {
                return new NoneImpl<Action>();
            }

            @Override
            public Optional<Action> visitSome(Some<Runnable> some) {
                return new SomeImpl<Action>(new TableImportAction(project, table, some.object())); 
            }
        };
        return getTableImportRunner(pdrType).accept(visitor);
    }

    /**
     * Collects tree import actions; kinds with no runner are left out of the map, so their trees
     * get no Import action.
     */
    private Map<ProjectDataRecordType, Action> createImportForTreeActions(
        ProjectDataRecordType[] pdrTypes)
    {
        final HashMap<ProjectDataRecordType, Action> map =
            new HashMap<ProjectDataRecordType, Action>(pdrTypes.length);
        for (ProjectDataRecordType pdrTreeRootType : pdrTypes)
        {
            final ProjectDataRecordTreeView view = this.trees.get(pdrTreeRootType);
            if (view != null && view.getTree() != null)
            {
                final JTree tree = view.getTree();
                final ProjectDataRecordType pdrType = pdrTreeRootType;
                OptionalVisitor<Void, Action> visitor = new OptionalVisitor<Void, Action>() {
                    @Override
                    public Void visitNone(None<Action> none) {
                        return null;
                    }

                    @Override
                    public Void visitSome(Some<Action> some) {
                        map.put(pdrType, some.object());
                        return null;
                    }
                };
                Optional<Action> optionalAction = getTreeImportAction(pdrTreeRootType, tree);
                optionalAction.accept(visitor);
            }
        }
        return map;
    }
    
    /**
     * Decides what to add under the selected node. With no addable child type, the tree's root
     * type is added at the selected path; with one, that type is added directly; with several, a
     * popup menu lets the user choose.
     */
    private void addNode(ProjectDataRecordTreeView view, ProjectDataRecordType pdrTreeRootType)
    {
        TreePath selectionTreePath = view.getTree().getSelectionModel().getSelectionPath();
        ProjectDataRecordType[] types = getPotentialAddChildTypes(selectionTreePath);
        if (types.length == 0)
        {
            this.add(selectionTreePath, pdrTreeRootType);
        }
        else if (types.length == 1)
        {
            this.add(selectionTreePath, types[0]);
        }
        else
        {
            childTypeSelection(view.getTree(),
                               selectionTreePath,
                               types);
        }
    }
    
    /**
     * Converts the Swing path to a record path and asks the project to add a record of the given
     * type there.
     */
    private void add(TreePath path, ProjectDataRecordType additionType)
    {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(path);
        this.project.add(pdrPath, additionType);
    }
    
    /**
     * Shows a menu of add actions, one per type, just right of the parent node's bounds; the menu
     * is shown only when there is more than one type. Returns the first type, or null for an empty
     * array.
     */
    private ProjectDataRecordType childTypeSelection(JTree tree, TreePath parentTreePath, 
                                                     ProjectDataRecordType[] types)
    {
        if (types.length > 1)
        {
            JPopupMenu typesMenu = new JPopupMenu();
            for (ProjectDataRecordType type : types)
            {
                Action action = createPdrAddAction(parentTreePath, type); 
                typesMenu.add(action);
            }
            // The menu is placed at the right edge of the node's row, at its top.
            Rectangle bounds = tree.getUI().getPathBounds(tree, parentTreePath);
            typesMenu.show(tree, bounds.x + bounds.width, bounds.y);
        }
        return types.length > 0 ? types[0] : null;
    }
    
    /**
     * Builds a menu action that adds one record type under the given path. The name is the type
     * name, the mnemonic is the first character of that name, and the icon comes from getIcon.
     */
    private Action createPdrAddAction(final TreePath treePath, final ProjectDataRecordType type)
    {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                ProjectPresenter.this.add(treePath, type);
            }
        };
        action.putValue(Action.NAME, type.getTypeName());
        action.putValue(Action.MNEMONIC_KEY, new Integer(type.getTypeName().charAt(0)));
        action.putValue(Action.SMALL_ICON, getIcon(type));
        return action;
    }
    
    /**
     * Maps a record kind to its node icon by resource key; any other kind gets the icon under the
     * key "null".
     */
    private Icon getIcon(ProjectDataRecordType type)
    {
        switch (type)
        {
            case PdrReferenceSequence:
                return resources.getIcon("referencesequence_node");
            case PdrAmplicon:
                return resources.getIcon("amplicon_node");
            case PdrReadData:
                return resources.getIcon("readdatanode");
            case PdrSample:
                return resources.getIcon("sample_node");
            case PdrVariant:
                return resources.getIcon("variant_node");
            case PdrMIDSequence:
                return resources.getIcon("mid_node");
            case PdrMux:
                return resources.getIcon("mux_node");
            case PdrMIDGroup:
                return resources.getIcon("midgroup_node");
            case PdrReadDataGroup:
                return resources.getIcon("readdatagroup_node");
        }
        return resources.getIcon("null");
    }
    
    /**
     * Add is allowed only on a write-lockable project, with exactly one node selected and the tree
     * not editing. On the root (path length 1) the tree's root type is checked; deeper, Add is
     * allowed if the project permits at least one potential child type.
     */
    private boolean isAddActionValid(ProjectDataRecordTreeView view, 
                                     ProjectDataRecordType pdrTreeRootType)
    {
        if (project.isWriteLockable())
        {
            boolean enabled = view.getTree().getSelectionCount() == 1
                && !view.getTree().isEditing();
            if (enabled)
            {
                // determine if leaf can be added to
                TreePath selectionTreePath = view.getTree().getSelectionModel().getSelectionPath();
                if (selectionTreePath.getPathCount() == 1)
                {
                    enabled = isAddPermitted(selectionTreePath, pdrTreeRootType);
                }
                else
                {
                    // Example: a node with potential child types {A, B} where only B is permitted
                    // gives enabled = false | false | true = true.
                    ProjectDataRecordType types[] = getPotentialChildTypes(selectionTreePath);
                    enabled = false;
                    for (ProjectDataRecordType type : types)
                    {
                        enabled |= isAddPermitted(selectionTreePath, type);
                    }
                }
            }
            return enabled;
        }
        else
        {
            return false;
        }
    }

    /**
     * Wraps isAddActionValid for one tree and root type so a lock listener can evaluate it later.
     */
    private F0<Boolean> getIsAddActionValidFunc(final ProjectDataRecordTreeView view,
			final ProjectDataRecordType pdrTreeRootType) {
    	F0<Boolean> f = new F0<Boolean>(){
            @Override
            public Boolean call()
            {
                return isAddActionValid(view, pdrTreeRootType);
            }};
		return f;
	}

	/**
	 * Asks the project which record types could be children of the given node, without checking
	 * whether adding them is currently permitted.
	 */
	public final ProjectDataRecordType[] getPotentialChildTypes(TreePath parentTreePath)
    {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(parentTreePath);
        return this.project.getPotentialChildTypes(pdrPath);
    }
	
	/**
	 * Filters the potential child types down to those the project currently lets be added.
	 * Rejected entries are nulled in the array returned by getPotentialChildTypes and then
	 * compacted out. Example: [A, B, C] with B rejected becomes [A, null, C], eraseCount 1, and
	 * the result is a new array [A, C]. With nothing rejected, the same array is returned.
	 */
	public final ProjectDataRecordType[] getPotentialAddChildTypes(TreePath parentTreePath)
    {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(parentTreePath);
        ProjectDataRecordType[] potentialTypes = getPotentialChildTypes(parentTreePath);
        int eraseCount = 0;
        for (int i = 0; i < potentialTypes.length; ++i)
        {
            if (!this.project.isAddPermitted(pdrPath, potentialTypes[i]))
            {
                potentialTypes[i] = null; // This is expected to be filtered out
                ++eraseCount;
            }
        }
        if (eraseCount > 0)
        {
            // The new array's size is the original length minus the rejected count, so every
            // non-null entry fits in order.
            int addSize = potentialTypes.length - eraseCount;
            ProjectDataRecordType[] addTypes = new ProjectDataRecordType[addSize];
            int addIdx = 0;
            for (ProjectDataRecordType type : potentialTypes)
            {
                if (type != null)
                {
                    addTypes[addIdx++] = type;
                }
            }
            return addTypes;
        }
        else
        {
            return potentialTypes;
        }
    }

    /**
     * Converts the tree path and asks the project whether a record of the given type may be added
     * there.
     */
    private boolean isAddPermitted(TreePath selectedPath, ProjectDataRecordType additionType) {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(selectedPath);
        return this.project.isAddPermitted(pdrPath, additionType);
    }

    /**
     * Builds one Add action per table kind except read data, which has no table Add action and is
     * added through import instead. The enabled state follows the cell editor, the project lock
     * and the initial check.
     */
    private Map<ProjectDataRecordType, Action> createAddForTableActions(
        ProjectDataRecordType[] pdrTypes)
    {
        HashMap<ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, 
            Action>(pdrTypes.length);
        for (final ProjectDataRecordType pdrType : pdrTypes)
        {
            final JTable table = tables.get(pdrType).getTable();
            if (pdrType != ProjectDataRecordType.PdrReadData)
            {
                final Action action = new ActionPerformer(AppAction.Add) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Any cell edit is cancelled before adding, so an unfinished edit is
                        // discarded.
                        CellEditor editor = table.getCellEditor();
                        if (table.isEditing())
                        {
                            editor.cancelCellEditing();
                        }
                        // Adds a record of the table's kind directly; the boolean is passed
                        // through to the project.
                        project.add(pdrType, true);
                    }
                };
                // JTable fires "tableCellEditor" when editing starts and stops, which is when the
                // not-editing condition of isTableAddPermitted changes.
                table.addPropertyChangeListener("tableCellEditor", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(isTableAddPermitted(table));
                    }
                });
                ProjectLockListener lockListener = new ActionEnablerLockListener(action,
					getIsTableAddPermittedFunc(table));
                this.project.addLockListener(lockListener);
                action.setEnabled(isTableAddPermitted(table));
                map.put(pdrType, action);
            }
        }
        return map;
    }

    /**
     * Collects table import actions; a kind without a runner is left out of the map.
     */
    private Map<ProjectDataRecordType, Action> createImportForTableActions(
        ProjectDataRecordType[] pdrTypes) {
        final HashMap<ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, 
            Action>(pdrTypes.length);
        for (final ProjectDataRecordType pdrType : pdrTypes) {
            final JTable table = tables.get(pdrType).getTable();
            if (table != null) {
                OptionalVisitor<Void, Action> visitor = new OptionalVisitor<Void, Action>() {
                    @Override
                    public Void visitNone(None<Action> none) {
                        return null;
                    }

                    @Override
                    public Void visitSome(Some<Action> some) {
                        map.put(pdrType, some.object());
                        return null;
                    }
                };
                Optional<Action> optionalAction = getTableImportAction(pdrType, table);
                optionalAction.accept(visitor);
            }
        }
        return map;
    }

    /**
     * Builds one Remove action per tree. The selected paths are read when the action fires, then
     * removal runs on a later event. Enablement follows selection, editing, lock changes and the
     * initial check.
     */
    private Map<ProjectDataRecordType, Action> createRemoveForTreeActions(
        ProjectDataRecordType[] pdrTypes)
    {
        HashMap <ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, Action>(pdrTypes.length);
        for (ProjectDataRecordType pdrType : pdrTypes)
        {
            final ProjectDataRecordTreeView view = trees.get(pdrType);
            if (view != null && view.getTree() != null)
            {
                final JTree tree = view.getTree();
                final ProjectDataRecordType pdrTypeF = pdrType;
                final Action action = new ActionPerformer(AppAction.Remove) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (tree.isEditing())
                        {
                            tree.cancelEditing();
                        }
                        // The paths are read before deferring, so the runnable removes exactly
                        // what was selected when the action fired. A null or empty selection does
                        // nothing.
                        TreePath selections[] = tree.getSelectionModel().getSelectionPaths();
                        if (selections != null && selections.length > 0)
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    remove(selections, pdrTypeF);
                                }
                            });
                        }
                    }
                };
                tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                            action.setEnabled(isRemovePermitted(view));
                    }
                });
                tree.addPropertyChangeListener("TREE_IS_EDITING_PROPERTY",
                                               new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(isRemovePermitted(view));
                    }
                });
                ProjectLockListener lockListener = new ActionEnablerLockListener(action,
					getIsRemovePermittedFunc(view));
                this.project.addLockListener(lockListener);
                action.setEnabled(isRemovePermitted(view));
                map.put(pdrType, action);
            }
        }
        return map;
    }
    
    /**
     * Same structure as the other tree builders, for a Duplicate action over the selected paths,
     * enabled through isDuplicatePermitted.
     */
    private Map<ProjectDataRecordType, Action> createDuplicateForTreeActions(
        ProjectDataRecordType[] pdrTypes)
    {
        HashMap<ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, 
            Action>(pdrTypes.length);
        for (ProjectDataRecordType pdrType : pdrTypes)
        {
            final ProjectDataRecordTreeView view = trees.get(pdrType);
            if (view != null && view.getTree() != null)
            {
                final JTree tree = view.getTree();
                final ProjectDataRecordType pdrTypeF = pdrType;
                final Action action = new ActionPerformer(AppAction.Duplicate) {
                    private TreePath selectedPaths[] = null;
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TreePath selections[] = tree.getSelectionModel().getSelectionPaths();
                        if (selections != null && selections.length > 0)
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    duplicateProjectDataRecordFromTree(selections, pdrTypeF);
                                }
                            });
                        }
                    }
                };
                tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                            action.setEnabled(isDuplicatePermitted(view));
                    }
                });
                tree.addPropertyChangeListener("TREE_IS_EDITING_PROPERTY",
                                               new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(isDuplicatePermitted(view));
                    }
                });
                ProjectLockListener lockListener =
				    new ActionEnablerLockListener(action, getIsDuplicatePermittedFunc(view));
                this.project.addLockListener(lockListener);
                action.setEnabled(isDuplicatePermitted(view));
                map.put(pdrType, action);
            }
        }
        return map;
    }
    
    /**
     * Builds one SelectAmplicons action per tree; it gathers the amplicons under the selected
     * paths and selects them in the tables.
     */
    private Map<ProjectDataRecordType, Action> createSelectAmpliconsForTreeActions(
        ProjectDataRecordType[] pdrTypes)
    {
        HashMap<ProjectDataRecordType, Action> map = 
            new HashMap<ProjectDataRecordType, Action>(pdrTypes.length);
        for (ProjectDataRecordType pdrType : pdrTypes)
        {
            final ProjectDataRecordTreeView view = trees.get(pdrType);
            if (view != null && view.getTree() != null)
            {
                final JTree tree = view.getTree();
                final ProjectDataRecordType pdrTypeF = pdrType;
                final Action action = new ActionPerformer(AppAction.SelectAmplicons) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        TreePath selections[] = tree.getSelectionModel().getSelectionPaths();
                        if (selections != null && selections.length > 0)
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    selectAmpliconsFromTree(selections, pdrTypeF);
                                }
                            });
                        }
                    }
                };
                tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                            action.setEnabled(isSelectAmpliconsPermitted(view));
                    }
                });
                tree.addPropertyChangeListener("TREE_IS_EDITING_PROPERTY",
                                               new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(isSelectAmpliconsPermitted(view));
                    }
                });
                ProjectLockListener lockListener =
                	new ActionEnablerLockListener(action, getIsSelectAmpliconsPermittedFunc(view));
                this.project.addLockListener(lockListener);
                action.setEnabled(isSelectAmpliconsPermitted(view));
                map.put(pdrType, action);
            }
        }
        return map;
    }
    
    /**
     * Removes the selected paths in order, stopping at the first one the user declines. If all are
     * removed, the node just above the old selection is selected; if some are removed, the
     * remaining paths are added back to the selection; if the first is declined, the selection is
     * left as it is. Example: three paths with the second declined gives deletedPaths = 1, and
     * paths[1] and paths[2] are reselected.
     */
    private void remove(TreePath [] paths, ProjectDataRecordType pdrType)
    {
        ProjectDataRecordTreeView treeView = trees.get(pdrType);
        JTree tree = treeView.getTree();
        // Computed before anything is removed, because row numbers shift once nodes disappear.
        TreePath selectionPathAfterRemove = getNearestNextSelection(tree);
        int deletedPaths = 0;
        for (deletedPaths = 0; deletedPaths < paths.length; ++deletedPaths)
        {
            if(!remove(paths[deletedPaths]))
            {
                break;
            }
        }
        if (deletedPaths == paths.length)
        {
            if (selectionPathAfterRemove != null)
            {   // set new selection if any
                tree.getSelectionModel().setSelectionPath(selectionPathAfterRemove);
            }
        }
        else if (deletedPaths > 0)
        {   // re-select the paths that were not removed
            TreeSelectionModel sm = tree.getSelectionModel();
            for (int notDeletedPath = deletedPaths; notDeletedPath < paths.length; ++notDeletedPath)
            {
                sm.addSelectionPath(paths[notDeletedPath]);
            }
        }
    }

    /**
     * Duplicates the record at each path; paths whose duplicate comes back null are skipped.
     */
    private void duplicateProjectDataRecordFromTree(TreePath[] paths, 
                                                    ProjectDataRecordType pdrType)
    {
        ProjectDataRecordTreeView treeView = trees.get(pdrType);
        treeView.getTree();
        List<ProjectDataRecord> clones = new ArrayList<ProjectDataRecord>();
        for (TreePath path : paths)
        {
            ProjectDataRecord clone = duplicateProjectDataRecord(path);
            if (clone != null)
            {
                clones.add(clone);
            }
        }
        log.debug("Add code to find and select cloned tree node");
    }
    
    /**
     * Gathers the amplicons under every selected path into a set, so an amplicon found under
     * several paths is selected once, then selects them in the tables.
     */
    private void selectAmpliconsFromTree(TreePath [] paths, ProjectDataRecordType pdrType)
    {
        ProjectDataRecordTreeView treeView = trees.get(pdrType);
        treeView.getTree();
        Set<Amplicon> amplicons = new HashSet<Amplicon>();
        for (TreePath path : paths)
        {
            Collection <Amplicon> pathAmplicons = getPathAmplicons(path);
            amplicons.addAll(pathAmplicons);
        }
        this.syncTableSelection(amplicons);
    }
    
    /**
     * Picks the row just above the first selected row, or the root path when that row would be
     * negative. Example: first selected row 3 gives the path at row 2; row 0, or no selection (min
     * index -1), gives the root.
     */
    private TreePath getNearestNextSelection(JTree tree)
    {
        int preSelectionRow = tree.getSelectionModel().getMinSelectionRow() - 1;
        if (preSelectionRow < 0)
        {
            return new TreePath(tree.getModel().getRoot());
        }
        else
        {
            return tree.getPathForRow(preSelectionRow);
        }
    }

    /**
     * SelectAmplicons needs a write-lockable project, exactly one selected node and no edit in
     * progress; the tree model then decides for that selection.
     */
    private boolean isSelectAmpliconsPermitted(ProjectDataRecordTreeView view) {
        if (project.isWriteLockable())
        {
            if (view.getTree().getSelectionCount() == 1
                && !view.getTree().isEditing())
            {
                TreePath selections[]= view.getTree().getSelectionModel().getSelectionPaths();
                ProjectDataRecordTreeModel treeModel = (ProjectDataRecordTreeModel)
                    view.getTree().getModel();
                return treeModel.isSelectAmpliconsPermitted(selections);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Same conditions as isSelectAmpliconsPermitted, with the final decision made by the model's
     * isDuplicatePermitted.
     */
    private boolean isDuplicatePermitted(ProjectDataRecordTreeView view) {
        if (project.isWriteLockable())
        {
            if (view.getTree().getSelectionCount() == 1
                && !view.getTree().isEditing())
            {
                TreePath selections[]= view.getTree().getSelectionModel().getSelectionPaths();
                ProjectDataRecordTreeModel treeModel = (ProjectDataRecordTreeModel)
                    view.getTree().getModel();
                return treeModel.isDuplicatePermitted(selections);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Same conditions, with the final decision made by the model's isRemovePermitted. Although the
     * action handles several paths, it is enabled only while exactly one node is selected.
     */
    private boolean isRemovePermitted(ProjectDataRecordTreeView view) {
        if (project.isWriteLockable())
        {
            if (view.getTree().getSelectionCount() == 1
                && !view.getTree().isEditing())
            {
                TreePath selections[]= view.getTree().getSelectionModel().getSelectionPaths();
                ProjectDataRecordTreeModel treeModel = (ProjectDataRecordTreeModel)
                    view.getTree().getModel();
                return treeModel.isRemovePermitted(selections);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

	/**
	 * Wraps isRemovePermitted for one view so a lock listener can re-evaluate it.
	 */
	private F0<Boolean> getIsRemovePermittedFunc(final ProjectDataRecordTreeView view) {
		F0<Boolean> f = new F0<Boolean>(){
	        @Override
	        public Boolean call() {
	            return isRemovePermitted(view);
	        }
	    };
		return f;
    }

	private F0<Boolean> getIsSelectAmpliconsPermittedFunc(final ProjectDataRecordTreeView view) {
		F0<Boolean> f = new F0<Boolean>(){
	        @Override
	        public Boolean call() {
	            return isSelectAmpliconsPermitted(view);
	        }
	    };
		return f;
    }
    
	private F0<Boolean> getIsDuplicatePermittedFunc(final ProjectDataRecordTreeView view) {
		F0<Boolean> f = new F0<Boolean>(){
	        @Override
	        public Boolean call() {
	            return isDuplicatePermitted(view);
	        }
	    };
		return f;
    }

    /**
     * Table Add needs a write-lockable project and no cell being edited; the selection does not
     * matter.
     */
    private boolean isTableAddPermitted(JTable table) {
        if (project.isWriteLockable())
        {
            return !table.isEditing();
        }
        else
        {
            return false;
        }
    }
    
	private F0<Boolean> getIsTableAddPermittedFunc(final JTable table) {
		F0<Boolean> f = new F0<Boolean>(){
	        @Override
	        public Boolean call() {
	            return isTableAddPermitted(table);
	        }
	    };
		return f;
    }
    
    /**
     * Table Remove also needs at least one selected row.
     */
    private boolean isTableRemovePermitted(JTable table, ListSelectionModel selectionModel) {
        if (project.isWriteLockable())
        {
            return !selectionModel.isSelectionEmpty() && !table.isEditing();
        }
        else
        {
            return false;
        }
    }

	private F0<Boolean> getIsTableRemovePermittedFunc(final JTable table,
    		final ListSelectionModel selectionModel)
	{
		F0<Boolean> f = new F0<Boolean>(){
            @Override
            public Boolean call() {
                return isTableRemovePermitted(table, selectionModel);
            }
        };
		return f;
	}

    /**
     * Duplicate is allowed for exactly one selected row, no edit in progress, a primary record,
     * and the project's approval. A non-primary record stops the check at once.
     */
    private boolean isTableDuplicatePermitted(JTable table) {
        if (project.isWriteLockable())
        {
            List<ProjectDataRecord> selections = getSelections(table);
            
            boolean canDuplicate = selections.size() == 1 && !table.isEditing();
            for (ProjectDataRecord pdr : selections)
            {
                if (!(pdr instanceof PrimaryProjectDataRecord))
                {
                    canDuplicate = false;
                    break;
                }
                // The record is wrapped as a one-element path with the undefined type so the
                // project can judge it like a tree path.
                ProjectDataRecordPath pdrPath = new ProjectDataRecordPath(
                    new PrimaryProjectDataRecord[]{(PrimaryProjectDataRecord)pdr}, 
                    ProjectDataRecordType.undefined);
                canDuplicate = canDuplicate && project.isDuplicatePermitted(pdrPath);
                if (!canDuplicate)
                {
                    break;
                }
            }
            return canDuplicate;
        }
        else
        {
            return false;
        }
    }
    
    private F0<Boolean> getIsTableDuplicatePermittedFunc(final JTable table) {
    	F0<Boolean> f = new F0<Boolean>(){
            @Override
            public Boolean call()
            {
                return isTableDuplicatePermitted(table);
            }
        };
    	return f;
    }
    
    /**
     * Builds one Remove action per table kind. Selection events update the enabled state only
     * after the selection stops adjusting, which avoids recomputing on every step of a drag.
     */
    private Map<ProjectDataRecordType, Action> createRemoveForTableActions(
        ProjectDataRecordType[] pdrTypes)
    {
        HashMap<ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, Action>(pdrTypes.length);
        for (final ProjectDataRecordType pdrType : pdrTypes)
        {
            final JTable table = tables.get(pdrType).getTable();
            final Action action = new ActionPerformer(AppAction.Remove) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    removeProjectDataRecordFromTable(table);
                }
            };
            final ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.addListSelectionListener(new ListSelectionListener(){
    
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    if (!e.getValueIsAdjusting())
                        action.setEnabled(isTableRemovePermitted(table, selectionModel));
                }
            });
            table.addPropertyChangeListener("tableCellEditor", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    action.setEnabled(isTableRemovePermitted(table, selectionModel));
                }
            });
            final ProjectLockListener lockListener = new ActionEnablerLockListener(action,
				getIsTableRemovePermittedFunc(table, selectionModel));
            this.project.addLockListener(lockListener);
            action.setEnabled(isTableRemovePermitted(table, selectionModel));
            map.put(pdrType, action);
        }
        return map;
    }
    
    /**
     * Builds one Duplicate action per table kind, updated on settled selection changes, editing
     * changes and lock changes.
     */
    private Map<ProjectDataRecordType, Action> createDuplicateForTableActions(
        ProjectDataRecordType[] pdrTypes)
    {
        HashMap<ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, Action>(pdrTypes.length);
        for (final ProjectDataRecordType pdrType : pdrTypes)
        {
            final JTable table = tables.get(pdrType).getTable();
            final Action action = new ActionPerformer(AppAction.Duplicate) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    duplicateProjectDataRecordFromTable(table);
                }
            };
            
            final ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.addListSelectionListener(new ListSelectionListener(){
    
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    if (!e.getValueIsAdjusting())
                        action.setEnabled(isTableDuplicatePermitted(table));
                }
            });
            table.addPropertyChangeListener("tableCellEditor", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    action.setEnabled(isTableDuplicatePermitted(table));
                }
            });
            final ProjectLockListener lockListener = new ActionEnablerLockListener(action,
                getIsTableDuplicatePermittedFunc(table));
            this.project.addLockListener(lockListener);
            action.setEnabled(isTableDuplicatePermitted(table));
            map.put(pdrType, action);
        }
        return map;
    }

    /**
     * Removes one record. With no confirmation text, response stays 0 (YES) and the record is
     * removed without asking. After removal the selection is cleared, and if the record is still
     * found in the table its row is selected again.
     */
    private void removeOnePdr(final JTable table, 
                              final ListSelectionModel selectionModel,
                              ProjectDataRecord record) {
        String confirmation = project.getRemovalConfirmation(record);
        int response = 0;
        if (confirmation.length() > 0)
        {
            response = JOptionPane.showConfirmDialog(AllGlobal.mainFrame, confirmation, "Remove",
                JOptionPane.YES_NO_CANCEL_OPTION);
        }
        if (0 == response)
        {
            project.remove(record);
            selectionModel.clearSelection();
            int row = getRow(table, record);
            if (row != -1)
            {
                selectionModel.addSelectionInterval(row, row);
            }
        }
    }
    
    /**
     * Removes several records with a Yes / Yes to All / No / Cancel dialog whenever the project
     * returns confirmation text. After Yes to All no further dialogs appear. Cancel stops the
     * loop; No, or closing the dialog, skips just that record.
     */
    private void removeManyPdrs(final JTable table, 
            final ListSelectionModel selectionModel,
            List<ProjectDataRecord> records) {
        boolean yesToAll = false;
        boolean anyDeleted = false;
        VariantsTab varTabMassUpdate = null;
        Class massUpdateClass = null;
        //Iterate over the records
        for(ProjectDataRecord record: records)              
        {
            String confirmation = project.getRemovalConfirmation(record);
            int response=0;
            
            if (yesToAll==true){
        		response = 0;
            } else {
            	if(confirmation.length() > 0)
            	{
  	              // The option dialog returns the index of the pressed button: 0 Yes, 1 Yes to
  	              // All, 2 No, 3 Cancel, or -1 when closed.
  	              response =
  	              JOptionPane.showOptionDialog(AllGlobal.mainFrame, confirmation, "Remove", JOptionPane.DEFAULT_OPTION, 
  	              JOptionPane.QUESTION_MESSAGE, null, new String[]{"Yes","Yes to All","No","Cancel"}, "Yes");
            	}
            }
            
            if (0 == response || 1 == response)
            {
          	  	// Mass update mode starts only at the record where Yes to All is chosen, and only
          	  	// if that record is a Variant or a Sample; records removed before that point were
          	  	// removed outside it.
          	  	if(1 == response){
          	  		yesToAll=true;
	                //set Variants tab into mass update mode
	          	  	if(Variant.class.isAssignableFrom(record.getClass())) {
		              	massUpdateClass = Variant.class;
		              	varTabMassUpdate = MainFrameFactory.getVariantsTab();
		              	
		                if (varTabMassUpdate != null) {
		                	varTabMassUpdate.startVariantMassUpdate();
		                }
	          	  	} else if(Sample.class.isAssignableFrom(record.getClass())) {
                    	massUpdateClass = Sample.class;
	              		varTabMassUpdate = MainFrameFactory.getVariantsTab();
	              	
		                if (varTabMassUpdate != null) {
		                	varTabMassUpdate.startSampleMassUpdate();
		                }
	          	  	}
          	  	}
              
          	  	project.remove(record);   //delete the record here
                anyDeleted = true;
            }
            else if (3 == response) //cancelled
            {
            	//break the Loop here
            	break;
            }
        }
        
        // Mass update mode is ended after the loop, also when the loop was cancelled.
        if (varTabMassUpdate != null) {
	        if(massUpdateClass == Variant.class) {
	        	varTabMassUpdate.endVariantMassUpdate();
	        } else if(massUpdateClass == Sample.class) {
	        	varTabMassUpdate.endSampleMassUpdate();
	        } else {
	        	log.error("Unexpected mass update class " + massUpdateClass);
	        }
        }     
        
        // The selection is rebuilt from the records that are still in the table, for example those
        // answered No.
        if (anyDeleted)
        {
            selectionModel.clearSelection();
            for(ProjectDataRecord record: records)
            {
                int row = getRow(table, record);
                if (row != -1)
                {
                    selectionModel.addSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * Duplicates each record and returns the non-null clones. With more than one record, the first
     * Variant or Sample found switches the variants tab into the matching mass update mode, which
     * ends after the loop.
     */
    private List<ProjectDataRecord> duplicateProjectDataRecord(List<ProjectDataRecord> records) {
        boolean anyCloned = false;
        VariantsTab varTabMassUpdate = null;
        Class massUpdateClass = null;
        List<ProjectDataRecord> clones = new ArrayList();
        //Iterate over the records
        for(ProjectDataRecord record: records)              
        {
        	// Checked on every record until a mode has been chosen, so a list that starts with
        	// other kinds can still pick the mode from a later Variant or Sample.
        	if (records.size() > 1 && massUpdateClass == null) {
                if(Variant.class.isAssignableFrom(record.getClass())){
                	//set Variants tab into variant mass update mode
                	massUpdateClass = Variant.class;
                	varTabMassUpdate = MainFrameFactory.getVariantsTab();
                	if (varTabMassUpdate != null) {
                	    varTabMassUpdate.startVariantMassUpdate();
                	}
                } else if(Sample.class.isAssignableFrom(record.getClass())){
                	//set Variants tab into sample mass update mode
                	massUpdateClass = Sample.class;
                	varTabMassUpdate = MainFrameFactory.getVariantsTab();
                	if (varTabMassUpdate != null) {
                	    varTabMassUpdate.startSampleMassUpdate();
                	}
                }
                
                
            }
            ProjectDataRecord clone = project.duplicate(record);
            if (clone != null)
            {
                clones.add(clone);
            }
        }
        
        if (varTabMassUpdate != null) {            
            if(massUpdateClass == Variant.class) {
                varTabMassUpdate.endVariantMassUpdate();
            } else if(massUpdateClass == Sample.class) {
                varTabMassUpdate.endSampleMassUpdate();
            } else {
                log.error("Unexpected mass update class " + massUpdateClass);
            }
        }              
        return clones;
    }

    /**
     * Removes the selected table rows after cancelling any edit. If the selection ends up empty, a
     * fallback record chosen before removal is selected.
     */
    private void removeProjectDataRecordFromTable(JTable table) {
        ListSelectionModel selectionModel = table.getSelectionModel();
        CellEditor editor = table.getCellEditor();
        if (editor != null)
        {
            editor.cancelCellEditing();
        }
        List<ProjectDataRecord> selections = getSelections(table);
        // Chosen before removal, while the selected rows and their neighbours are still in the
        // table.
        ProjectDataRecord pdrSelectionAfterRemoveAll = 
            getLastRowAfterRemoval(table, selections);
        int numSelections = selections.size();
        // One selection uses the simple Yes/No/Cancel confirmation; several use the dialog with
        // Yes to All.
        switch (numSelections)
        {
            case 0:
                break;
            case 1:
                removeOnePdr(table, selectionModel, selections.iterator().next());
                break;
            default:
                removeManyPdrs(table, selectionModel, selections);
                break;
        }
        // Only applies when something was selected and a fallback exists; a selection left by
        // removeOnePdr or removeManyPdrs is kept.
        if (numSelections > 0 &&
            pdrSelectionAfterRemoveAll != null && selectionModel.isSelectionEmpty())
        {
            int row = getRow(table, pdrSelectionAfterRemoveAll);
            selectionModel.setSelectionInterval(row, row);
        }
    }

    /**
     * Cancels any edit, then duplicates all selected records.
     */
    private void duplicateProjectDataRecordFromTable(JTable table) {
        CellEditor editor = table.getCellEditor();
        if (editor != null)
        {
            editor.cancelCellEditing();
        }
        List<ProjectDataRecord> selections = getSelections(table);
        if (selections.size() > 0)
        {
            this.duplicateProjectDataRecord(selections);
        }
    }
    
    /**
     * Reads the selected rows' records in row order. With nothing selected, min and max are both
     * -1, the loop checks only row -1, which is never selected, and an empty list results.
     */
    private List<ProjectDataRecord> getSelections(JTable table) {
        final ListSelectionModel selectionModel = table.getSelectionModel();
        int minIndex = selectionModel.getMinSelectionIndex();
        int maxIndex = selectionModel.getMaxSelectionIndex();
        List <ProjectDataRecord> selections = new ArrayList<ProjectDataRecord> (maxIndex - minIndex + 1);
        for (int row = minIndex; row <= maxIndex; ++row)
        {
            if (selectionModel.isSelectedIndex(row))
            {
                ProjectDataRecord projectDataRecord = (ProjectDataRecord)table.getValueAt(row, PROJECT_DATA_RECORD);
                selections.add(projectDataRecord);
            }
        }
        return selections;
    }
    
    /**
     * Finds a record to select once the selected ones are gone: start just below the last selected
     * row, clamp to the last row, then walk up to the first unselected row. Example: five rows
     * with 1 and 2 selected gives row 3; with 3 and 4 selected, start 5 clamps to 4, row 3 is also
     * selected, so row 2. A table with at most one row, or no selection, gives null.
     */
    private ProjectDataRecord getLastRowAfterRemoval(JTable table, 
                                                                      List<ProjectDataRecord> selections) {
        ListSelectionModel selectionModel = table.getSelectionModel();

        ProjectDataRecord pdrSelectionAfterRemoveAll = null;
        int selectRow = selectionModel.getMaxSelectionIndex();
        if (selectRow != -1 && table.getRowCount() > 1)
        {
            selectRow = selectRow + 1;
            if (selectRow >= table.getRowCount())
            {
                selectRow = table.getRowCount() - 1;
            }
            for (; selectRow > -1; --selectRow)
            {
                ProjectDataRecord pdr = (ProjectDataRecord)table.getModel().getValueAt(selectRow, PROJECT_DATA_RECORD);
                if (!selections.contains(pdr))
                {
                    pdrSelectionAfterRemoveAll = pdr;
                    break;
                }
            }
        }
        return pdrSelectionAfterRemoveAll;
    }

    /**
     * Finds a record's row by identity (==), not equals; returns -1 if it is not shown.
     */
    protected final int getRow(JTable table, ProjectDataRecord projectDataRecord) {
        for (int row = 0; row < table.getRowCount(); ++row)
        {
            if (projectDataRecord == table.getValueAt(row, PROJECT_DATA_RECORD))
            {
                return row;
            }
        }
        return -1;
    }
    
    /**
     * Builds one RemoveAssociation action per tree, with the same structure and enablement inputs
     * as the tree Remove action.
     */
    private Map<ProjectDataRecordType, Action> createRemoveAssociationForTreeActions(
        ProjectDataRecordType[] pdrTypes) {
        HashMap<ProjectDataRecordType, Action> map = new HashMap<ProjectDataRecordType, Action>(pdrTypes.length);
        for (ProjectDataRecordType pdrType : pdrTypes)
        {
            final ProjectDataRecordTreeView view = trees.get(pdrType);
            if (view != null && view.getTree() != null)
            {
                final JTree tree = view.getTree();
                final ProjectDataRecordType pdrTypeF = pdrType;
                final Action action = new ActionPerformer(AppAction.RemoveAssociation) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (tree.isEditing())
                        {
                            tree.cancelEditing();
                        }
                        TreePath selections[] = view.getTree().getSelectionModel().getSelectionPaths();
                        if (selections != null && selections.length > 0)
                        {
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeAssociation(selections, pdrTypeF);
                                }
                            });
                        }
                    }
                };
                tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
                    @Override
                    public void valueChanged(TreeSelectionEvent e) {
                            action.setEnabled(isRemoveAssociationPermitted(view));
                    }
                });
                tree.addPropertyChangeListener("TREE_IS_EDITING_PROPERTY",
                                               new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(isRemoveAssociationPermitted(view));
                    }
                });
                ProjectLockListener lockListener =
                	new ActionEnablerLockListener(action, getIsRemoveAssociationPermittedFunc(view));
                this.project.addLockListener(lockListener);
                action.setEnabled(isRemoveAssociationPermitted(view));
                map.put(pdrType, action);
            }
        }
        return map;
    }
    
    /**
     * Removes the association at each path until one is declined. The precomputed nearest
     * selection is applied in every case, even when the loop stops early.
     */
    private void removeAssociation(TreePath [] paths, ProjectDataRecordType pdrType) {
        ProjectDataRecordTreeView treeView = trees.get(pdrType);
        JTree tree = treeView.getTree();
        TreePath selectionPathAfterRemove = getNearestNextSelection(tree);
        for (TreePath path : paths)
        {
            if(!removeAssociation(path))
            {
                break;
            }
        }
        if (selectionPathAfterRemove != null)
        {
            tree.getSelectionModel().setSelectionPath(selectionPathAfterRemove);
        }
    }
    
    /**
     * Same conditions as the other tree checks, with the final decision made by the model's
     * isRemoveAssociationPermitted.
     */
    private boolean isRemoveAssociationPermitted(ProjectDataRecordTreeView view) {
        if (project.isWriteLockable())
        {
            if (view.getTree().getSelectionCount() == 1
                && !view.getTree().isEditing())
            {
                TreePath selections[]= view.getTree().getSelectionModel().getSelectionPaths();
                ProjectDataRecordTreeModel treeModel = (ProjectDataRecordTreeModel)
                    view.getTree().getModel();
                return treeModel.isRemoveAssociationPermitted(selections);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    private F0<Boolean> getIsRemoveAssociationPermittedFunc(final ProjectDataRecordTreeView view) {
    	F0<Boolean> f = new F0<Boolean>(){
            @Override
            public Boolean call() {
                return isRemoveAssociationPermitted(view);
            }
        };
    	return f;
    }

    /**
     * Runs the file chooser and imports whatever it returns; a cancelled chooser gives an empty
     * optional and does nothing.
     */
    private void importReadData() {
        Optional<File[]> importFiles = getFilesForReadDataImport();
        OptionalVisitor<?, File[]> visitor = new OptionalVisitor<Object, File[]>() {
            @Override
            public Object visitSome(Some <File[]> some) {
                File files[] = some.object();
                importReadData(files);
                return null;
            }

            @Override
            public Object visitNone(None <File[]> none) {
                return null;
            }
        };
        importFiles.accept(visitor);
    }

    /**
     * Shows a chooser for SFF files or a run directory, starting at the directory stored under
     * "app.import.readdata.dir". On approval the selection is stored as the new start directory
     * and returned as an array; otherwise an empty optional is returned.
     */
    private Optional <File[]> getFilesForReadDataImport() {
        FileChooserRootManager fileChooserRootManager =
            new FileChooserRootManager(TransientConfig.getInstance(), "app.import.readdata.dir");
        File root = fileChooserRootManager.getRoot();
        // This UIManager entry is global, so it also affects file choosers created later elsewhere
        // in the application.
        UIManager.put("FileChooser.readOnly", Boolean.TRUE);
        JFileChooser chooser = new IconFileChooserHack(root);
        final Predicate<File> isRunDirectory = getIsRunDirectoryPredicate();
        final FileFilter runDirectoryFilter = new RunDirectoryFileFilter();
        final Icon runDirectoryIcon = resources.getIcon("readdatagroup_node");
        FileView view = new RunDirectoryFileView(chooser, runDirectoryFilter, runDirectoryIcon, isRunDirectory);
        chooser.setFileView(view);
        // The run directory filter allows picking one file or directory; any other filter allows
        // several files and no directories.
        PropertyChangeListener chooserListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals(JFileChooser.FILE_FILTER_CHANGED_PROPERTY)) {
                    if (runDirectoryFilter == event.getNewValue()) {
                        chooser.setMultiSelectionEnabled(false);
                        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                    }
                    else {
                        chooser.setMultiSelectionEnabled(true);
                        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    }
                }
            }
        };
        // The listener is attached before the filters are added. addChoosableFileFilter also makes
        // the added filter current and fires the change, so adding the run directory filter last
        // makes it the starting filter, with single selection in files-and-directories mode.
        chooser.addPropertyChangeListener(chooserListener);
        chooser.addChoosableFileFilter(new SffFileFilter());
        chooser.addChoosableFileFilter(runDirectoryFilter);
        String chooseReadData = resources.getString("READ_DATA_IMPORT_CHOOSE_READ_DATA");
        chooser.setDialogTitle(chooseReadData);
        // The approve button is labelled with the shared "OK" string rather than a title-specific
        // one.
        int result = chooser.showDialog(AllGlobal.mainFrame, resources_common.getString("OK"));
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            fileChooserRootManager.storeNewRoot(file);
            File files[] = chooser.getSelectedFiles();
            // In single-selection mode getSelectedFiles() can be empty, so the one selected file
            // is wrapped into a one-element array.
            if (files.length == 0) {
                File[] fileResult = new File[1];
                fileResult[0] = file;
                return new SomeImpl<File[]>(fileResult);
            }
            else {
                return new SomeImpl<File[]>(files);
            }
        }
        return new NoneImpl<File[]>();
    }

    /**
     * A directory counts as a run directory if it contains either of two marker files whose names
     * come from resources.
     */
    private Predicate<File> getIsRunDirectoryPredicate() {
        Predicate<File> p = new Predicate<File>() {
            public boolean evaluate(File file) {
                final String analysisParmsFileName = resources.getString("ANALYSIS_PARMS_FILE");
                final String dataProcessingMarkerFileName =
                        resources.getString("DATA_PROCESSING_MARKER_FILE");
                File analysisParmsFile = new File(file, analysisParmsFileName);
                File dataProcessingMarkerFile = new File(file, dataProcessingMarkerFileName);
                return dataProcessingMarkerFile.exists() || analysisParmsFile.exists();
            }
        };
        return p;
    }

    /**
     * Puts each action into the ActionMap of its kind's table; every key of the map must have a
     * table view.
     */
    private void registerTableActions(Map <ProjectDataRecordType, Action> actions)
    {
        for (Map.Entry<ProjectDataRecordType, Action> entry : actions.entrySet())
        {
            ProjectDataRecordTableView view = this.tables.get(entry.getKey());
            Action action = entry.getValue();
            this.registerAction(view.getTable(), action);
        }
    }
    
    /**
     * Puts each action into the ActionMap of its kind's tree; every key of the map must have a
     * tree view.
     */
    private void registerTreeActions(Map <ProjectDataRecordType, Action> actions)
    {
        for (Map.Entry<ProjectDataRecordType, Action> entry : actions.entrySet())
        {
            ProjectDataRecordTreeView view = this.trees.get(entry.getKey());
            Action action = entry.getValue();
            this.registerAction(view.getTree(), action);
        }
    }

    /**
     * Actions are stored under their NAME value, so two actions with the same name on one
     * component replace each other.
     */
    private void registerAction(JComponent component, Action action)
    {
        component.getActionMap().put(action.getValue(Action.NAME), action);
    }

    /**
     * Wraps one action into a single-entry map keyed by record kind.
     */
    private Map<ProjectDataRecordType, Action> createAction(
        ProjectDataRecordType pdrType, Action action) {
        HashMap<ProjectDataRecordType, Action> map = 
            new HashMap<ProjectDataRecordType, Action>(1);
        map.put(pdrType, action);
        return map;
    }

    /**
     * Adds the current navigation key to the global history whenever the selected tree tab or
     * table tab changes.
     */
    private void initNavigationTacker() {
        JTabbedPane treeTabs = projectViews.getProjectTreeTabs();
        ChangeListener treeTabsListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent event)
            {
                AllGlobal.NAVIGATION_HISTORY.add(getCurrentNavigationKey());
            }
        };
        treeTabs.addChangeListener(treeTabsListener);
        JTabbedPane tableTabs = projectViews.getTableTabs();
        ChangeListener tableTabsListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent event)
            {
                AllGlobal.NAVIGATION_HISTORY.add(getCurrentNavigationKey());
            }
        };
        tableTabs.addChangeListener(tableTabsListener);
    }

    /**
     * Encodes the selected tab indexes as "project:<tree>:<table>"; for example tree tab 2 and
     * table tab 5 give "project:2:5". navigateTo reads this format back.
     */
    public final String getCurrentNavigationKey() {
        JTabbedPane treeTabs = projectViews.getProjectTreeTabs();
        int treeIndex = treeTabs.getSelectedIndex();
        JTabbedPane tableTabs = projectViews.getTableTabs();
        int tableIndex = tableTabs.getSelectedIndex();
        return "project:" + treeIndex + ':' + tableIndex;
    }

    /**
     * Lets the rows of every table be dragged.
     */
    private void initDragSource() {
        for (ProjectDataRecordTableView tableView : this.tables.values())
        {
            initDragSource(tableView);
        }
    }

    /**
     * Makes every tree a drop target.
     */
    private void initDropTarget() {
        for (ProjectDataRecordTreeView treeView : this.trees.values())
        {
            initDropTarget(treeView);
        }
    }

    /**
     * Extracts the JTable of each table view and installs a popup listener on it.
     */
    private void addMouseListenersToTableViews(Collection<ProjectDataRecordTableView> tableViews)
    {
        // Selectively get all tables
        Transformer <ProjectDataRecordTableView, JTable> transformer = new
            Transformer <ProjectDataRecordTableView, JTable>()
        {
            @Override
            public JTable transform(ProjectDataRecordTableView tableView)
            {
                return tableView.getTable();
            }
        };
        Collection <JTable> tables = collectionUtils.collect(tableViews, transformer);
        addMouseListenersToTables(tables);
    }
    
    private void addMouseListenersToTables(Collection<JTable> tables)
    {
        Closure <JTable> closure = new Closure <JTable>(){
            @Override
            public void execute(final JTable table)
            {
                addMouseListenerToTable(table);
            }
        };
        collectionUtils.forAllDo(tables, closure);
    }

    /**
     * Popup triggers on the table are passed to evaluateTablePopup.
     */
    private void addMouseListenerToTable(final JTable table)
    {
        MouseListener tableListener = new PopupTriggerAdapter() {
            @Override
            public void popupTrigger(MouseEvent event) {
                evaluateTablePopup(event, table);
            }
        };
        table.addMouseListener(tableListener);
    }
    
    /**
     * Shows the shared context menu at the pointer. A press outside any row only logs. A press on
     * an unselected row selects just that row, while a press inside the selection keeps a
     * multi-row selection.
     */
    private void evaluateTablePopup(MouseEvent event, JTable table) {
        Point p = event.getPoint();
        int rowIndex = table.rowAtPoint(p);
        if (rowIndex == -1) {
            log.debug("No row under event point: " + event);
        }
        else {
            // adjust selection
            if (!table.getSelectionModel().isSelectedIndex(rowIndex)) {
                table.setRowSelectionInterval(rowIndex, rowIndex);
            }
            table.requestFocus();
            JPopupMenu menu = getBasePopupMenu();
            menu.show(event.getComponent(), event.getX(), event.getY());
        }
    }

    /**
     * Extracts the JTree of each tree view and installs its mouse listeners.
     */
    private void addMouseListenersToTreeViews(Collection<ProjectDataRecordTreeView> treeViews)
    {
        Transformer<ProjectDataRecordTreeView, JTree> transformer = new 
            Transformer<ProjectDataRecordTreeView, JTree>()
        {
            @Override
            public JTree transform(ProjectDataRecordTreeView treeView)
            {
                return treeView.getTree();
            }
        };
        Collection <JTree> trees = collectionUtils.collect(treeViews, transformer);
        addMouseListenersToTrees(trees);
    }
    
    private void addMouseListenersToTrees(Collection<JTree> trees)
    {
        Closure<JTree> closure = new Closure <JTree>(){
            @Override
            public void execute(final JTree tree)
            {
                addMouseListenersToTree(tree);
            }
        };
        collectionUtils.forAllDo(trees, closure);        
    }

    /**
     * Each tree gets two listeners: one for popup triggers, and one that, on any press on a node,
     * selects the matching records in the tables.
     */
    private void addMouseListenersToTree(final JTree tree)
    {
        MouseListener popupListener = new PopupTriggerAdapter() {
            @Override
            protected void popupTrigger(MouseEvent event) {
                evaluateTreePopup(event, tree);
            }
        };
        tree.addMouseListener(popupListener);
        MouseListener applySelectionListener = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null)
                {
                    syncTableSelection((ProjectTreeNode) path
							.getLastPathComponent());
                }
            }
        };
        tree.addMouseListener(applySelectionListener);
    }
    
    /**
     * Binds each toolbar action's accelerator in the WHEN_IN_FOCUSED_WINDOW map, so the keys work
     * anywhere in the window, with the AppAction itself as the binding key. Requires
     * toolBarActions, so initActions must run first.
     */
    private void addKeyBoardActionMap(JComponent jc)
    {
        InputMap inputMap = jc.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = jc.getActionMap();
		final Set<AppAction> keys = this.toolBarActions.keySet();
		for (final AppAction appAction : keys) {
			final Map<String, Object> properties = appAction.getProperties();
            inputMap.put((KeyStroke) properties.get(
				Action.ACCELERATOR_KEY), appAction);
			actionMap.put(appAction, this.toolBarActions.get(appAction));
		}
	}

    /**
     * Selects only the node under the pointer and shows the shared menu, extended with a global
     * align entry for a sample/amplicon pair and a properties entry for the project description
     * node. A press outside any node only logs.
     */
    private void evaluateTreePopup(MouseEvent event, JTree tree) {
        TreePath path = tree.getPathForLocation(event.getX(), event.getY());
        if (path == null) {
            log.debug("No path under event point: " + event);
        }
        else {
            // adjust selection
            tree.getSelectionModel().setSelectionPath(path);
            tree.requestFocus();
            JPopupMenu menu = getBasePopupMenu();
            ProjectDataRecord pdrs[] = getSampleAmplicon(path);
            if (pdrs.length == 2) {
                menu.addSeparator();
                Sample sample = (Sample) pdrs[0];
                Amplicon amplicon = (Amplicon) pdrs[1];
                menu.add(new GlobalAlignAction(AppAction.GlobalAlign, sample, amplicon));
            }
            // The node's record is cast to PrimaryProjectDataRecord, so every tree node this
            // listener sees must carry a primary record.
            ProjectTreeNode node = (ProjectTreeNode)path.getLastPathComponent();
            PrimaryProjectDataRecord pdrNode = (PrimaryProjectDataRecord)
                node.getProjectDataRecord();
            if (pdrNode.getType() == ProjectDataRecordType.PdrAmpliconProjectDescription)
            {
                menu.addSeparator();
                Action action = new ProjectDescriptionPropertiesAction(
                    AppAction.PdrProperties, AllGlobal.mainFrame,
                    (AmpliconProjectDescription)pdrNode);
                menu.add(action);
            }
            menu.show(event.getComponent(), event.getX(), event.getY());
        }
    }
    
    /**
     * Builds a new menu from the toolbar action instances, so menu items follow the same enabled
     * state as the toolbar buttons.
     */
    private JPopupMenu getBasePopupMenu() {
        // create popup
        JPopupMenu menu = new JPopupMenu();
        menu.add(this.toolBarActions.get(AppAction.Add));
        menu.add(this.toolBarActions.get(AppAction.Remove));
        menu.add(this.toolBarActions.get(AppAction.RemoveAssociation));

        menu.addSeparator();
        menu.add(this.toolBarActions.get(AppAction.Duplicate));
        menu.add(this.toolBarActions.get(AppAction.SelectAmplicons));
        
        menu.addSeparator();
        menu.add(this.toolBarActions.get(AppAction.Import));

        return menu;
    }

    /**
     * Returns [sample, amplicon] when the last node and its parent are an amplicon under a sample
     * or a sample under an amplicon, in either nesting; otherwise an empty array. The sample is
     * always first.
     */
    private ProjectDataRecord[] getSampleAmplicon(TreePath path) {
        ProjectTreeNode lastNode = (ProjectTreeNode)path.getLastPathComponent();
        ProjectDataRecord result[] = null;
        if (lastNode != null)
        {
            if (lastNode.getProjectDataRecord() instanceof Amplicon)
            {
                Object parentObj = lastNode.getParentNode();
                if (parentObj != null)
                {
                    ProjectTreeNode parent = (ProjectTreeNode)parentObj;
                    if (parent.getProjectDataRecord() instanceof Sample)
                    {
                        result = new ProjectDataRecord[]
                            {parent.getProjectDataRecord(),
                             lastNode.getProjectDataRecord()};
                    }
                }
            }
            else if (lastNode.getProjectDataRecord() instanceof Sample)
            {
                Object parentObj = lastNode.getParentNode();
                if (parentObj != null)
                {
                    ProjectTreeNode parent = (ProjectTreeNode)parentObj;
                    if (parent.getProjectDataRecord() instanceof Amplicon)
                    {
                        result = new ProjectDataRecord[]
                            {lastNode.getProjectDataRecord(),
                             parent.getProjectDataRecord()};
                    }
                }
            }
        }
        if (result == null)
        {
            result = new ProjectDataRecord[0];
        }
        return result;
    }
    
    /**
     * Restores the tabs from a key split into parts, such as ["project", "2", "5"]. A first part
     * other than "project" only logs a warning; a non-numeric index throws NumberFormatException.
     */
    public final void navigateTo(String key[])
    {
        if ("project".equals(key[0]))
        {
            int treeIndex = Integer.parseInt(key[1]);
            projectViews.getProjectTreeTabs().setSelectedIndex(treeIndex);
            int tableIndex = Integer.parseInt(key[2]);
            projectViews.getTableTabs().setSelectedIndex(tableIndex);
        }
        else
        {
            log.warn("Unknown navigation key, '" + key[0] + '\'');
        }
    }
    
    /**
     * Converts the tree path and lets the project duplicate the record there; the result may be
     * null.
     */
    private ProjectDataRecord duplicateProjectDataRecord(TreePath path)
    {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(path);
        return this.project.duplicate(pdrPath);
    }
    
    /**
     * Asks for confirmation when the project supplies text; with no text, removal goes ahead.
     * Returns true only when removed, so No, Cancel or closing the dialog stop the caller's loop.
     */
    private boolean remove(TreePath path) {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(path);
        String confirmation = this.project.getRemovalConfirmation(pdrPath);
        int response = 0;
        if (confirmation.length() > 0)
        {
            response = JOptionPane.showConfirmDialog(AllGlobal.mainFrame, confirmation, "Remove",
                JOptionPane.YES_NO_CANCEL_OPTION);
        }
        if (0 == response)
        {
            this.project.remove(pdrPath);
        }
        return 0 == response;
    }
    
    /**
     * Converts the tree path and returns the amplicons the project finds under it.
     */
    private Collection <Amplicon> getPathAmplicons(TreePath path)
    {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(path);
        return this.project.getAmplicons(pdrPath);
    }

    /**
     * Same confirmation rule as remove(TreePath), but with the association confirmation text and
     * removal of the association instead of the record.
     */
    private boolean removeAssociation(TreePath path) {
        ProjectDataRecordPath pdrPath = ProjectDataRecordTreeModel.getProjectDataRecordPath(path);
        String confirmation = this.project.getRemoveAssociationConfirmation(pdrPath);
        int response = 0;
        if (confirmation.length() > 0)
        {
            response = JOptionPane.showConfirmDialog(AllGlobal.mainFrame, confirmation, "Remove Association",
                JOptionPane.YES_NO_CANCEL_OPTION);
        }
        if (0 == response)
        {
            this.project.removeAssociation(pdrPath);
        }
        return 0 == response;
    }

    /**
     * Selects the first row whose record equals the given one, comparing with equals unlike
     * getRow's identity check; nothing changes if no row matches.
     */
    protected final void selectRow(JTable table, ProjectDataRecord projectDataRecord) {
        for (int row = 0; row < table.getRowCount(); ++row)
        {
            if (projectDataRecord.equals(table.getValueAt(row, PROJECT_DATA_RECORD)))
            {
                table.getSelectionModel().setSelectionInterval(row, row);
                break;
            }
        }
    }
}
