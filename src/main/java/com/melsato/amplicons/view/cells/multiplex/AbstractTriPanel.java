/*
 * Base for panels that stack three subclass-supplied views in one column: a top view at its
 * preferred height, then middle and bottom views that share the leftover height, with gaps between
 * them. build keeps the built component for later retrieval, and a static helper maps diagnostic
 * levels onto status levels.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.builder.BuilderException;
import com.melsato.ui.table.StatusMessageInterface;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;

import javax.swing.JComponent;

public abstract class AbstractTriPanel extends RocheBuilder {
    /**
     * Null until build has run; it is set only there.
     */
    private Component thePanelComponent;

    public Component getThePanelComponent() {
        return thePanelComponent;
    }

    private void setThePanelComponent(Component aThePanelComponent) {
        thePanelComponent = aThePanelComponent;
    }

    /**
     * FormLayout column spec, then row spec: rows 1, 3 and 5 hold the views, rows 2 and 4 are
     * half-size gaps, and only the top row stays at its preferred height.
     */
    private static final String[] LAYOUT = new String[]{
            "fill:default:grow",
            "fill:pref, (B/2)RU, fill:default:grow, (B/2)RU, fill:default:grow"};

    private final ActionInfoMap actions = new ActionInfoMap(20);

    public AbstractTriPanel() {
        initActions();
    }

    private void initActions() {
    }


    public static StatusMessageInterface.Level convertDMLevel(DiagnosticMessage.Level level) {
        StatusMessageInterface.Level returnVal;
            // Null, or any level other than Error and Warning, falls through to Info.
            if (level == DiagnosticMessage.Level.Error)
                returnVal = StatusMessageInterface.Level.Error;
            else if (level == DiagnosticMessage.Level.Warning)
                returnVal = StatusMessageInterface.Level.Warning;
            else
                returnVal = StatusMessageInterface.Level.Info;
        return returnVal;
    }

    @Override
    protected Component build() throws BuilderException {
        // The cast needs the superclass to have built a JComponent, or it throws
        // ClassCastException.
        JComponent result = (JComponent) super.build();

        result.setName("style:RocheDialogBackgroundStyle");

        setThePanelComponent(result);

        return result;
    }

    public String[] getLayoutSpecs() {
        return LAYOUT;
    }

    public PanelBuilder populate(PanelBuilder pb, CellConstraints cc) throws BuilderException {
        // Row indexes must match the LAYOUT rows; the odd rows carry the views.
        pb.add(createTopView(), cc.xy(1, 1));
        pb.add(createMiddleView(), cc.xy(1, 3));
        pb.add(createBottomView(), cc.xy(1, 5));

        return pb;
    }

    protected abstract JComponent createTopView();

    protected abstract JComponent createMiddleView();

    protected abstract JComponent createBottomView();

}
