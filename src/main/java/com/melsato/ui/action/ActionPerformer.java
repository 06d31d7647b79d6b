package com.melsato.ui.action;

import java.util.Map;

import javax.swing.AbstractAction;

/**
 * An {@link AbstractAction} whose properties (name, tool tip, icon, accelerator ...) come from an
 * {@link ActionInfo}; subclasses implement {@code actionPerformed}.
 */
public abstract class ActionPerformer extends AbstractAction {

    private static final long serialVersionUID = -6311208693716311735L;

    private final ActionInfo actionInfo;

    /**
     * @param actionInfo description of the action; its properties are copied into this action
     */
    public ActionPerformer(final ActionInfo actionInfo) {
        // The properties are copied once. Later changes to the info's map do not reach this
        // action.
        this.actionInfo = actionInfo;
        final Map<String, Object> properties = actionInfo.getProperties();
        if (properties != null) {
            for (final Map.Entry<String, Object> entry : properties.entrySet()) {
                // Null values are skipped, so they never clear a property.
                if (entry.getValue() != null) {
                    putValue(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * @return the description this action was built from
     */
    public ActionInfo getActionInfo() {
        return this.actionInfo;
    }
}
