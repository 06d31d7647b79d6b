/*
 * Builds the computation screen for a project and wires the actions that drive it. createView
 * copies the project's stored parameters into a fresh parameters model and registers the actions,
 * which bind to the presentation model over it. It then replaces the computation model and picks
 * one of three view builders from the "computation.view" system property. Start and stop first
 * check that the current project lets this user save; if not, they show who controls the project.
 * The PNG and TSV exports read the node last recorded in the shared nodeBean and the coverage
 * model built for the coverage view.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.CollectionUtilsImpl;
import com.melsato.MultiMessageException;
import com.melsato.Utilities;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.TransientConfig;
import com.melsato.amplicons.cli.engine.ArgValidators;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.OwnershipControlCallback;
import com.melsato.amplicons.project.ProjectWriteOwnership;
import com.melsato.amplicons.view.AppAction;
import com.melsato.amplicons.view.DialogOwnershipControlCallback;
import com.melsato.amplicons.view.computation.coverage.CoverageModel;
import com.melsato.amplicons.view.computation.coverage.CoverageModelPopulator;
import com.melsato.amplicons.view.computation.coverage.Node;
import com.melsato.analysis.gui.util.SaveDialogPath;
import com.melsato.analysis.gui.util.SaveFileFilter;
import com.melsato.analysis.gui.util.SaveImageDialog;
import com.melsato.analysis.gui.util.SaveTextDialog;
import com.melsato.analysis.project.FileUtils;
import com.melsato.ui.MultiMessageDialog;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.action.ActionPerformerLater;
import com.melsato.ui.builder.Builder;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ConverterFactory;
import com.jgoodies.binding.value.ValueModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartPanel;

public class ComputationPresenter {

    private final Log log = LogFactory.getLog(getClass());

    private final Resources resources = ResourceFactory.get(getClass());

    /**
     * Pixel size, 800 by 600, given to the chart panel before it is saved as a PNG.
     */
    private final Dimension DEFAULT_OUTPUT_CHART_DIMENSION = new Dimension(800, 600);

    /**
     * Actions keyed by AppAction, filled once by initActions and handed to the views, which build
     * their buttons from it.
     */
    private final ActionInfoMap actions = new ActionInfoMap(20);
    /**
     * Holds the coverage node currently shown; it starts empty, is updated by the results view
     * inside ComputationTabs and is read by both export actions.
     */
    private final CoverageNodeBean nodeBean = new CoverageNodeBean(null);
    private ComputationParametersModel parametersModel;
    private ComputationPresentationModel parametersModelPM;
    private ComputationModel computationModel;
    /**
     * Set only when the coverage view style is chosen; the export actions present charts and
     * tables from it.
     */
    private CoverageModel coverageModel;

    public JComponent createView(AmpliconProject project) {

        parametersModel = new ComputationParametersModel();
        parametersModelPM = new ComputationPresentationModel(parametersModel);
        // The stored parameters are pushed into the model before initActions binds action states
        // to it, so those bindings start from the project's values.
        project.getComputationParameters().distributeToModel(parametersModel);

        // Must follow creation of parametersModelPM, because initActions reads value models from
        // it.
        initActions();
        // Must come before the builder is chosen, since every builder receives computationModel.
        createModel();

        Builder builder;
        // The default "moreparameters" is matched case-sensitively and "coverage"
        // case-insensitively, and any other value gives the legacy view; for example "Coverage"
        // selects the coverage view while "MoreParameters" falls through to the legacy one.
        String viewStyle = System.getProperty("computation.view", "moreparameters");
        if (viewStyle.equals("moreparameters")) {
            builder = createComputationWithMoreParameters();
        } else if (viewStyle.equalsIgnoreCase("coverage")) {
            builder = createComputationWithCoverage();
        } else {
            builder = createLegacyComputationView();
        }

        JComponent computationComponent;
        try {
            computationComponent = (JComponent) builder.get();
        } catch (BuilderException builderException) {
            log.error(builderException.getMessage(), builderException);
            // On a build failure the error is logged and a label with its message is returned, so
            // the caller still receives a component to place.
            computationComponent = new JLabel("Error creating view:\n" + builderException.getMessage());
        }
        return computationComponent;
    }

    /**
     * Registers one handler per AppAction key, then ties the enabled flags of reset, start and
     * stop to the parameters model's properties.
     */
    private void initActions() {

        actions.put(new ActionPerformerLater(AppAction.ResetToDefaults) {
            public void actionPerformedLater(ActionEvent event) {
                resetToDefaults(event);
            }
        });

        actions.put(new ActionPerformerLater(AppAction.StartComputation) {
            public void actionPerformedLater(ActionEvent event) {
                startComputation(event);
            }
        });

        actions.put(new ActionPerformerLater(AppAction.StopComputation) {
            public void actionPerformedLater(ActionEvent event) {
                stopComputation(event);
            }
        });

        actions.put(new ActionPerformerLater(AppAction.SaveAsPNG) {
            @Override
            protected void actionPerformedLater(ActionEvent event) {
                // The frame is found from the event, so the save dialogs get a parent window.
                pngOutput(UIUtilities.getFrame(event));
            }
        });

        actions.put(new ActionPerformerLater(AppAction.SaveAsTSV) {
            @Override
            protected void actionPerformedLater(ActionEvent event) {
                tsvOutput(UIUtilities.getFrame(event));
            }
        });

        // State-specific bindings.

        ValueModel availableVM =
                parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.Available));
        ValueModel computingVM =
                parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.Computing));
        // Reset is enabled exactly while no computation runs, through a negated view of the
        // Computing property.
        ValueModel notComputingVM = ConverterFactory.createBooleanNegator(computingVM);
        // connectAndUpdate copies the current value at once, so each action's enabled state is
        // correct before the first change event arrives.
        PropertyConnector.connectAndUpdate(notComputingVM, actions.get(AppAction.ResetToDefaults), "enabled");
        // Start follows only Available and Stop only Computing; nothing here disables Start while
        // a computation runs.
        PropertyConnector.connectAndUpdate(availableVM, actions.get(AppAction.StartComputation), "enabled");
        PropertyConnector.connectAndUpdate(computingVM, actions.get(AppAction.StopComputation), "enabled");
    }

    private void resetToDefaults(ActionEvent event) {
        parametersModel.resetToDefaults();
    }

    /**
     * Warnings are gathered before the permission check. With save rights and no warnings the
     * computation starts directly. Otherwise a confirm dialog lists the warnings and starts only
     * when it returns 0, the first choice.
     */
    private void startComputation(ActionEvent event) {
        try {
            Collection<String> warnings = computationModel.getWarnings();
            AmpliconProject ap = AmpGlobal.getCurrentProject();
            if (ap.canUserSave()) {
                if (warnings.isEmpty()) {
                    computationModel.startComputation(parametersModel);
                } else {
                    String title = resources.getString("START_COMPUTATION_WARNING_TITLE");
                    String askContinue = resources.getString("START_COMPUTATION_CONTINUE");
                    MultiMessageDialog messageDialog = new MultiMessageDialog();
                    messageDialog.setMaximumSize(new Dimension(450, 500));
                    int result = messageDialog.showConfirmDialog(UIUtilities.getFrame(event),
                            askContinue, "", warnings.toArray(new String[]{}), title, 1);
                    if (result == 0) {
                        computationModel.startComputation(parametersModel);
                    }
                }
            } else {
                // canUserLiterallySave separates two refusals: a user who may write the project
                // but whose instance lacks control is told to re-open it, and other users are told
                // they lack write permission.
                ProjectWriteOwnership ownership = ap.getProjectWriteOwnership();
                OwnershipControlCallback callback;
                if (ap.canUserLiterallySave()) {
                    callback = new DialogOwnershipControlCallback(ap,
                            "If you want to run computations from this application instance,\n" +
                                    "re-open the project to take or preempt control",
                            "Cannot Start Computation");
                } else {
                    callback = new DialogOwnershipControlCallback(ap,
                            "You do not have sufficient write permission to run computations\n" +
                                    "on this project",
                            "Cannot Start Computation");
                }
                ownership.showDialogWhoseInControl(callback);
            }
        } catch (MultiMessageException multiMessageException) {
            // A MultiMessageException from getWarnings or startComputation has all its messages
            // shown together in one bounded dialog.
            String title = resources.getString("START_COMPUTATION_ERROR_TITLE");
            Collection<String> errors = multiMessageException.getMessages();
            String notice = resources.getString("START_COMPUTATION_MULTIPLE_ERRORS");
            String warningDescription = resources.getString("COMPUTATION_WARNING_DESCRIPTION");
            MultiMessageDialog messageDialog = new MultiMessageDialog();
            messageDialog.setMaximumSize(new Dimension(450, 500));
            messageDialog.showMessageDialog(UIUtilities.getFrame(event), notice, warningDescription,
                    errors.toArray(new String[]{}), title, 1);
        } catch (RuntimeException runtimeException) {
            String title = resources.getString("START_COMPUTATION_ERROR_TITLE");
            // Any other runtime failure is logged, and the user sees only a generic message, not
            // the exception text.
            log.error("Unexpected RuntimeException" + runtimeException);
            JOptionPane.showMessageDialog(UIUtilities.getFrame(event), "Unexpected Error", title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Follows the same permission split as startComputation, but a failure while stopping shows
     * the exception's own message.
     */
    private void stopComputation(ActionEvent event) {
        AmpliconProject ap = AmpGlobal.getCurrentProject();
        if (ap.canUserSave()) {
            try {
                computationModel.stopComputation();
            } catch (RuntimeException runtimeException) {
                JOptionPane.showMessageDialog(UIUtilities.getFrame(event),
                        runtimeException.getMessage(), resources.getString("STOP_COMPUTATION_ERROR_TITLE"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else {
            ProjectWriteOwnership ownership = ap.getProjectWriteOwnership();
            OwnershipControlCallback callback = new DialogOwnershipControlCallback(ap,
                    ap.canUserLiterallySave() ?
                            "If you want to stop computations from this application instance,\n" +
                                    "re-open the project to take or preempt control."
                            : "You do not have sufficient write permission to stop computations\n" +
                            "on this project.",
                    "Cannot Stop Computation");
            ownership.showDialogWhoseInControl(callback);
        }
    }

    private Builder createLegacyComputationView() {
        // The legacy builder receives only the computation model and the start and stop keys, not
        // the parameters model or the action map.
        return new ComputationBuilder(computationModel, AppAction.StartComputation, AppAction.StopComputation);
    }

    private Builder createComputationWithMoreParameters() {
        // A separate presentation model over the same parametersModel is built for this view; the
        // field of the same name keeps serving the action bindings.
        ComputationPresentationModel parametersModelPM = new ComputationPresentationModel(parametersModel);
        bindParametersAvailability(parametersModel, computationModel);
        return new ComputationView(parametersModelPM, computationModel, actions);
    }

    private Builder createComputationWithCoverage() {
        // The coverage model is filled from the fixed demo rows and kept in the field so the
        // exports can read it.
        coverageModel = CoverageModel.create(demoData());
        bindParametersAvailability(parametersModel, computationModel);
        return new ComputationTabs(parametersModelPM, computationModel, coverageModel, actions, nodeBean);
    }

    /**
     * On each running-state change the Computing flag is set from
     * computationModel.isComputationRunning(), not from the newRunning argument, and that flag in
     * turn drives the Stop and Reset enabled states. Step changes are ignored here.
     */
    private static void bindParametersAvailability(final ComputationParametersModel parametersModel,
                                                   final ComputationModel computationModel) {
        computationModel.addListener(new ComputationListener() {

            @Override
            public void runningStateChanged(AmpliconProject project, boolean newRunning) {
                parametersModel.setComputing(computationModel.isComputationRunning());
            }

            @Override
            public void stepsChanged() {
            }
        });
    }

    private void pngOutput(Frame frame) {

        // Only a chart panel can be saved as an image.
        Component component = new CoverageCharts().present(coverageModel, nodeBean.getNode());
        // CoverageCharts may return a component other than a ChartPanel for a node; in that case
        // nothing is saved and no dialog opens.
        if (component instanceof ChartPanel) {

            ChartPanel chartPanel = (ChartPanel) new CoverageCharts().present(coverageModel, nodeBean.getNode());

            // Size the chart for the saved image.
            chartPanel.setSize(DEFAULT_OUTPUT_CHART_DIMENSION);

            List<SaveFileFilter> filters = Arrays.asList(SaveImageDialog.PNG_FILE_FILTER);
            // The last image directory is read here and replaced with whatever path the dialog
            // reports afterwards.
            String savePath = TransientConfig.getInstance().getItem("app.save.image.dir");
            String filename = "computation_coverage_" + getFileDescription();
            // For example "computation_coverage_" plus "X_5" becomes a name that is then passed
            // through the host-OS filename filter.
            String filteredFilename = getHostOSFilterResult(filename);
            SaveDialogPath dialog = new SaveImageDialog(
                    frame, resources.getString("PNG_PLOT_PROMPT"), filteredFilename, savePath, filters, chartPanel);
            TransientConfig.getInstance().saveItem("app.save.image.dir", dialog.getSavedPath());
        }
    }

    /**
     * When the parent node's type is Coverage the result is "type_id"; otherwise the parent's id
     * is inserted, so a node of type X with id 5 under a non-coverage parent with id 2 gives
     * "X_2_5".
     */
    private String getFileDescription() {
        Node node = nodeBean.getNode();
        return node.getParent().getType() == Node.Type.Coverage ?
                node.getType() + "_" + node.getId() : node.getType() + "_" + node.getParent().getId() + "_" + node.getId();
    }

    /**
     * Offers both CSV and TSV filters, passes the frame title for two arguments and proposes the
     * node description as the file name, which here is not run through the host-OS filter.
     */
    private void tsvOutput(Frame frame) {
        List<FileFilter> filters = Arrays.asList(SaveTextDialog.CSV_FILE_FILTER, SaveTextDialog.TSV_FILE_FILTER);
        String savePath = TransientConfig.getInstance().getItem("app.save.text.dir");
        CoverageTable coverageTable = new CoverageTable(coverageModel, nodeBean.getNode());

        SaveDialogPath dialog = new SaveTextDialog(frame, resources.getString("TSV_PLOT_PROMPT"),
                true, frame.getTitle(), frame.getTitle(), new String[0], getFileDescription(), savePath,
                filters, coverageTable.getWriteTextable());
        // Remembers the text directory separately from the image directory.
        TransientConfig.getInstance().saveItem("app.save.text.dir", dialog.getSavedPath());
    }

    private static String getHostOSFilterResult(String filename) {
        FileUtils.SymbolSet filenameSymbolSet = new FileUtils.SymbolSet();
        // The filename is checked against a fresh default symbol set and the filter matching the
        // host operating system.
        return FileUtils.getFilteredFileName(filenameSymbolSet, ArgValidators.FileFilter.getFilterMatchingHostOS(), filename);
    }

    private void createModel() {
        // Any earlier model is disposed before being replaced, so a repeated createView does not
        // leave the previous model live.
        if (computationModel != null) {
            computationModel.dispose();
        }
        computationModel = new ComputationModelImpl(new CollectionUtilsImpl());
    }

    /**
     * Supplies nine fixed rows; each add passes three text labels and two counts to the populator.
     */
    private static CoverageModelPopulator demoData() {
        return new CoverageModelPopulator() {
            @Override
            public void addAll() {
                add("FV9J3RQ01", "Sample_1_No_Add_Rep_1", "HLA_A_Exon2-A", 71150, 22462);
                add("FV9J3RQ01", "Sample_1_No_Add_Rep_1", "HLA_A_Exon2-B", 71151, 22463);
                add("FV9J3RQ02", "Sample_3_No_Add_Rep_1", "HLA_DQA1_Exon2", 67839, 193);
                add("FV9J3RQ03", "Sample_1_No_Add_Rep_2", "HLA_A_Exon2", 75363, 25115);
                add("FV9J3RQ04", "Sample_2_No_Add_Rep_1", "HLA_A_Exon2", 55427, 27896);
                add("FV9J3RQ05", "Sample_1_No_Add_Rep_3", "HLA_A_Exon2", 92244, 13323);
                add("FV9J3RQ06", "Sample_3_No_Add_Rep_2", "HLA_DQA1_Exon2", 69833, 272);
                add("FV9J3RQ07", "Sample_2_No_Add_Rep_2", "HLA_A_Exon2", 60760, 25133);
                add("FV9J3RQ08", "Sample_2_No_Add_Rep_3", "HLA_A_Exon2", 66809, 22735);
            }
        };
    }
}
