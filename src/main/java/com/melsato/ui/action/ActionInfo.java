package com.melsato.ui.action;

import java.util.Map;

/**
 * Describes an action: its {@link javax.swing.Action} properties (name, descriptions, icon,
 * command key, accelerator, mnemonic) keyed by the {@code Action} constants.
 */
public interface ActionInfo {

    /**
     * @return the action properties
     */
    Map<String, Object> getProperties();
}
