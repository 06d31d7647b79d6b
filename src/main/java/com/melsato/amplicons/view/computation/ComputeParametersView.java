/*
 * Lays out a form of computation parameters: read-count and read-percentage thresholds,
 * directional support, n-mer thresholding and a CPU speed selector. Each control is bound to a
 * value model that the presentation model returns for a property's bean name. build() first lets
 * the superclass lay out populate's rows, then binds every leaf control's enabled state to the
 * negated Computing flag, and last wraps the form in an IconFeedbackPanel with the validation
 * result model. The two numeric fields are marked mandatory and given message keys, so validation
 * results can be matched to them.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.Utilities;
import com.melsato.amplicons.project.ComputationParameters;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.builder.IconFeedbackPanel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ConverterFactory;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Component;
import java.awt.Container;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A form-based view of the parameters needed in order to run a computation.
 */
public class ComputeParametersView extends RocheBuilder {

    private final Resources resources = ResourceFactory.get(this.getClass());

    /**
     * This is the single source of every value model, of the Computing flag and of the validation
     * result model used here.
     */
    private final ComputationPresentationModel parametersModelPM;

    public ComputeParametersView(ComputationPresentationModel parametersModelPM) {
        this.parametersModelPM = parametersModelPM;
    }

    @Override
    protected String[] getLayoutSpecs() {
        return new String[]{
                "(B*2)RU, fill:default:grow",
                "pref, (B*3)RU, pref, (B*3)RU, pref, (B*3)RU, pref, (B*5)RU, pref"
        };
    }

    @Override
    protected Component build() throws BuilderException {
        // Availability is adjusted on the raw form before wrapping, because the recursion walks
        // only the form's own children and nested JPanels.
        Component view = super.build();
        // The assert only runs with assertions enabled, and otherwise a non-Container view fails
        // at the cast instead.
        assert view instanceof Container;
        adjustAvailability((Container) view);
        return new IconFeedbackPanel(parametersModelPM.getValidationResultModel(), (JComponent) view);
    }

    /**
     * Parameters can change only when no computation is running.
     * @param container to fold through and adjust
     */
    private void adjustAvailability(Container container) {
        // Computing is read through the same bean-name lookup as the editable properties.
        ValueModel computingVM = parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.Computing));
        // The negator yields true while Computing is false, so for example Computing = true gives
        // available = false and disables the controls.
        ValueModel availableVM = ConverterFactory.createBooleanNegator(computingVM);
        adjustAvailability(container.getComponents(), availableVM);
    }

    /**
     * Descends into each JPanel without binding the panel itself, and binds every other component,
     * including labels and separators, so whole sub-forms grey out together. connectAndUpdate
     * applies the current value at once and then follows changes.
     */
    private static void adjustAvailability(Component[] components, ValueModel availableVM) {
        for (Component formChild : components) {
            if (formChild instanceof JPanel) {
                adjustAvailability(((JPanel) formChild).getComponents(), availableVM);
            } else {
                PropertyConnector.connectAndUpdate(availableVM, formChild, "enabled");
            }
        }
    }

    @Override
    protected PanelBuilder populate(PanelBuilder builder, CellConstraints constraints) throws BuilderException {
        // The separator spans both columns, while the groups below sit in column 2, so the first
        // column indents them, but the speed group at row 9 spans both columns and carries its own
        // indent.
        builder.addSeparator(resources.getString("compute.parameters.computations.variantconsensus"), CC.xyw(1, 1, 2));
        builder.add(createMinReadsPerVariantConsensusView(), CC.xy(2, 3));
        builder.add(createDirectionalSupportView(), CC.xy(2, 5));
        builder.add(createNMerThresholdingView(), CC.xy(2, 7));
        builder.add(createSpeedView(), CC.xyw(1, 9, 2));
        return builder;
    }

    /**
     * Groups the two depth thresholds under one separator, with the count field above the
     * percentage field.
     */
    private Component createMinReadsPerVariantConsensusView() {
        String columns = "BRU, pref";
        String rows = "pref, BRU, pref, (B/2)RU, pref";
        PanelBuilder builder = create(columns, rows);
        builder.addSeparator(resources.getString("compute.parameters.variantconsensus.depth.thresholds"), CC.xyw(1, 1, 2));
        builder.add(minimumReadCountView(), CC.xy(2, 3));
        builder.add(minimumReadPercentageView(), CC.xy(2, 5));
        return builder.getPanel();
    }

    private Component minimumReadCountView() {
        ValueModel minReadsPerConsensusVM = parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.MinimumReadCount));
        String columns = "pref, (B/2)RU, 20dlu";
        String rows = "pref";
        PanelBuilder builder = create(columns, rows);

        Component label = builder.addLabel(UIUtilities.toPrompt(resources.getString("compute.parameters.minimum.read.count")), CC.xy(1, 1));
        applyTip(label, "compute.parameters.minimum.read.count.tip");

        // The integer field edits the MinimumReadCount value model directly, and the label and the
        // field share one tooltip key.
        JComponent validatedField = (JComponent) builder.add(BasicComponentFactory.createIntegerField(minReadsPerConsensusVM), CC.xy(3, 1));
        applyTip(validatedField, "compute.parameters.minimum.read.count.tip");

        // The model is looked up by bean name, but the message key uses the enum constant name,
        // giving
        // "com.melsato.amplicons.view.computation.ComputationParametersModel.MinimumReadCount".
        hookUpValidatiopnRules(validatedField, ComputationParametersModel.Property.MinimumReadCount.name());

        return builder.getPanel();
    }

    private Component minimumReadPercentageView() {
        ValueModel minPercentageVM = parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.MinimumReadPercentage));
        String columns = "pref, (B/2)RU, 20dlu, (B/2)RU, pref";
        String rows = "pref";
        PanelBuilder builder = create(columns, rows);

        String tipKey = "compute.parameters.minimum.read.percentage.tip";
        Component label = builder.addLabel(UIUtilities.toPrompt(resources.getString("compute.parameters.minimum.read.percentage")), CC.xy(1, 1));
        applyTip(label, tipKey);

        // The pattern "0.#####" keeps at least one integer digit and up to five fraction digits
        // without trailing zeros: 3.0 displays as "3", 2.5 as "2.5", and 0.1234567 rounds to
        // "0.12346".
        JComponent validatedField = (JComponent) builder.add(BasicComponentFactory.createFormattedTextField(minPercentageVM, new DecimalFormat("0.#####")), CC.xy(3, 1));
        applyTip(validatedField, tipKey);

        // The "%" suffix reuses the label variable and the same tooltip, so hovering anywhere on
        // the row shows one tip.
        label = builder.addLabel("%", CC.xy(5, 1));
        applyTip(label, tipKey);

        hookUpValidatiopnRules(validatedField, ComputationParametersModel.Property.MinimumReadPercentage.name());

        return builder.getPanel();
    }

    private Component createDirectionalSupportView() {
        ValueModel variantReadSupportVM = parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.DirectionalSupport));
        String columns = "BRU, fill:pref:grow";
        String rows = "pref, BRU, pref, (B/2)RU, pref";
        PanelBuilder builder = create(columns, rows);
        builder.addSeparator(resources.getString("compute.parameters.directional.support"), CC.xyw(1, 1, 2));
        // Both radio buttons share one value model: each is selected when the model equals its
        // enum constant, and clicking one writes that constant, which keeps the pair mutually
        // exclusive.
        Component bidirectionalButton = builder.add(BasicComponentFactory.createRadioButton(variantReadSupportVM, ComputationParameters.ConsensusVariantDirectionalSupport.BidirectionalAsAvailable, resources.getString("compute.parameters.directional.support.bidirectional")), CC.xy(2, 3));
        applyTip(bidirectionalButton, "compute.parameters.directional.support.bidirectional.tip");
        Component anyButton = builder.add(BasicComponentFactory.createRadioButton(variantReadSupportVM, ComputationParameters.ConsensusVariantDirectionalSupport.Any, resources.getString("compute.parameters.directional.support.any")), CC.xy(2, 5));
        applyTip(anyButton, "compute.parameters.directional.support.any.tip");
        return builder.getPanel();
    }

    private Component createNMerThresholdingView() {
        ValueModel nmerDetectionVM = parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.NmerThresholding));
        String columns = "BRU, fill:pref:grow";
        String rows = "pref, BRU, pref, (B/2)RU, pref";
        PanelBuilder builder = create(columns, rows);
        builder.addSeparator(resources.getString("compute.parameters.nmer.thresholding"), CC.xyw(1, 1, 2));
        // The n-mer choice uses the same shared-model radio pattern as the directional support
        // choice, with Dynamic listed first.
        Component dynamicButton = builder.add(BasicComponentFactory.createRadioButton(nmerDetectionVM, ComputationParameters.NMerThresholding.Dynamic, resources.getString("compute.parameters.nmer.thresholding.dynamic")), CC.xy(2, 3));
        applyTip(dynamicButton, "compute.parameters.nmer.thresholding.dynamic.tip");
        Component fixedButton = builder.add(BasicComponentFactory.createRadioButton(nmerDetectionVM, ComputationParameters.NMerThresholding.Fixed, resources.getString("compute.parameters.nmer.thresholding.fixed")), CC.xy(2, 5));
        applyTip(fixedButton, "compute.parameters.nmer.thresholding.fixed.tip");
        return builder.getPanel();
    }

    private Component createCPUControl() {
        ValueModel speedsVM = parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.Speeds));
        ValueModel speedVM = parametersModelPM.getModel(Utilities.beanName(ComputationParametersModel.Property.Speed));

        String columns = "pref, (B/2)RU, 30dlu";
        String rows = "pref";
        PanelBuilder builder = create(columns, rows);

        Component label = builder.addLabel(UIUtilities.toPrompt(resources.getString("compute.parameters.cpus")), CC.xy(1, 1));
        applyTip(label, "compute.parameters.cpus.tip");

        // The combo box takes its choices from the Speeds list and reads and writes its selection
        // through Speed, and the renderer is given the fastest speed from the model.
        JComponent control = BasicComponentFactory.createComboBox(new SelectionInList(speedsVM, speedVM), new CpuListCellRenderer(ComputationParametersModel.getFastestSpeed()));
        builder.add(control, CC.xy(3, 1));
        applyTip(control, "compute.parameters.cpus.tip");
        return builder.getPanel();
    }

    /**
     * Wraps the CPU control under a separator that spans all three columns, with the control
     * placed in column 3.
     */
    private Component createSpeedView() {
        String columns = "pref, BRU, fill:pref:grow";
        String rows = "pref, (B/2)RU, pref";
        PanelBuilder builder = create(columns, rows);
        builder.addSeparator(resources.getString("compute.parameters.computations.speed"), CC.xyw(1, 1, 3));
        builder.add(createCPUControl(), CC.xy(3, 3));
        return builder.getPanel();
    }

    /**
     * An empty resource string leaves the component without a tooltip, and non-empty text is
     * converted to HTML before it is set. The cast assumes every caller passes a Swing JComponent.
     */
    private void applyTip(Component component, String resourceKey) {
        String tipText = resources.getString(resourceKey);
        if (!tipText.isEmpty()) {
            ((JComponent) component).setToolTipText(UIUtilities.toHTML(tipText));
        }
    }

    /**
     * The mandatory flag and the message key are client properties that JGoodies validation uses
     * to match results to this field, so the key must follow the class-name-dot-property format.
     */
    private static void hookUpValidatiopnRules(JComponent validatedField, String propertyName) {
        ValidationComponentUtils.setMandatory(validatedField, true);
        ValidationComponentUtils.setMessageKey(validatedField, ComputationParametersModel.class.getName() + '.' + propertyName);
    }
}
