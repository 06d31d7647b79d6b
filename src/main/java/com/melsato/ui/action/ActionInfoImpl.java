package com.melsato.ui.action;

import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An {@link ActionInfo} whose name and description are resource keys of a class's bundle.
 */
public class ActionInfoImpl implements ActionInfo {

    /**
     * Built once and handed out as the same modifiable map. Changes to it reach only performers
     * constructed afterwards.
     */
    private final Map<String, Object> properties;

    /**
     * @param resourceOwner    class whose resources hold the keys and the icon
     * @param nameKey          key of the action name
     * @param descriptionKey   key of the description (used as short and long description)
     * @param imageRef         icon name, or null for no icon
     * @param actionCommandKey action command, may be null
     * @param accelerator      accelerator, may be null
     * @param mnemonic         mnemonic key code, {@code KeyEvent.VK_UNDEFINED} for none
     */
    public ActionInfoImpl(final Class<?> resourceOwner, final String nameKey, final String descriptionKey,
                          final String imageRef, final String actionCommandKey, final KeyStroke accelerator,
                          final int mnemonic) {
        final Resources resources = ResourceFactory.get(resourceOwner);
        // A null key gives a null value, which fillActionProperties leaves out.
        final String name = nameKey == null ? null : resources.getString(nameKey);
        final String description = descriptionKey == null ? null : resources.getString(descriptionKey);
        final Icon icon = imageRef == null ? null : resources.getIcon(imageRef);
        // The description serves as both tool tip and long description. Actions built from this
        // start unselected.
        this.properties = UIUtilities.fillActionProperties(name, description, description, icon,
                actionCommandKey, accelerator, mnemonic, false);
    }

    public Map<String, Object> getProperties() {
        return this.properties;
    }

    /**
     * equals and hashCode are not overridden, so as map keys these match only the same instance.
     */
    @Override
    public String toString() {
        return "ActionInfo[" + this.properties.get(javax.swing.Action.NAME) + "]";
    }
}
