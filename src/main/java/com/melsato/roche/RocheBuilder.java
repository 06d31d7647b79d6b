package com.melsato.roche;

import java.awt.Component;

import javax.swing.JComponent;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.melsato.ui.builder.Builder;
import com.melsato.ui.builder.BuilderException;

/**
 * Base of the views laid out with a JGoodies {@link FormLayout}. A subclass gives the column and
 * row specifications ({@link #getLayoutSpecs()}, which may use the units of
 * {@link RocheMeasures}) and fills the panel ({@link #populate(PanelBuilder, CellConstraints)}), or
 * overrides {@link #build()} altogether. The view is built once, on the first {@link #get()}.
 */
public abstract class RocheBuilder implements Builder {

    /**
     * Cached without locking, so get() should be called from one thread, normally the Swing event
     * thread.
     */
    private JComponent component;

    protected RocheBuilder() {
    }

    /**
     * @return the view, built on the first call and the same one afterwards
     * @throws BuilderException when the view cannot be built
     */
    @Override
    public JComponent get() throws BuilderException {
        if (component == null) {
            final Component built = build();
            // instanceof is false for null, so a build() that returns null is rejected here too.
            if (!(built instanceof JComponent)) {
                throw new BuilderException(getClass().getName() + " did not build a JComponent: " + built);
            }
            // This is set only after a successful build, so after a failure the next get() tries
            // again.
            component = (JComponent) built;
        }
        return component;
    }

    /**
     * Makes a panel with the layout of {@link #getLayoutSpecs()} and fills it with
     * {@link #populate(PanelBuilder, CellConstraints)}.
     *
     * @return the panel
     * @throws BuilderException when the view cannot be built
     */
    protected Component build() throws BuilderException {
        final String[] specs = getLayoutSpecs();
        // Exactly two entries are required: the columns first, then the rows.
        if (specs == null || specs.length != 2) {
            throw new BuilderException(getClass().getName() + " must give a column and a row specification");
        }
        // The panel of the builder that populate returns is used, which may differ from the one
        // passed in.
        final PanelBuilder builder = populate(create(specs[0], specs[1]), new CellConstraints());
        return builder.getPanel();
    }

    /**
     * @return {column specification, row specification}; one preferred-size cell by default
     */
    protected String[] getLayoutSpecs() {
        // The default layout is a single cell of preferred size.
        return new String[] {"pref", "pref"};
    }

    /**
     * Adds the view's components. Nothing is added by default.
     *
     * @param builder builder of the panel
     * @param constraints constraints to place the components with
     * @return the builder whose panel is the view
     * @throws BuilderException when the view cannot be built
     */
    protected PanelBuilder populate(final PanelBuilder builder, final CellConstraints constraints) throws BuilderException {
        return builder;
    }

    /**
     * @param columns column specifications, which may use the units of {@link RocheMeasures}
     * @param rows row specifications, which may use the units of {@link RocheMeasures}
     * @return a builder of a new panel with that layout
     */
    protected PanelBuilder create(final String columns, final String rows) {
        // Both specifications are converted from RocheMeasures units before FormLayout parses
        // them.
        return new PanelBuilder(new FormLayout(RocheMeasures.convert(columns), RocheMeasures.convert(rows)));
    }
}
