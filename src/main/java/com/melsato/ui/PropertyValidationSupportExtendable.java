package com.melsato.ui;

import com.jgoodies.validation.util.PropertyValidationSupport;

/**
 * A {@link PropertyValidationSupport} that validators may subclass. Messages it adds are keyed
 * {@code role + "." + property}, the keys the views set with
 * {@code ValidationComponentUtils.setMessageKey}.
 */
public class PropertyValidationSupportExtendable extends PropertyValidationSupport {

    /**
     * @param validationTarget the validated bean
     * @param role             the role of the target in message keys, usually its class name
     */
    public PropertyValidationSupportExtendable(final Object validationTarget, final String role) {
        // The role prefixes message keys. For example, role "Person" and property "name" give the
        // key "Person.name".
        super(validationTarget, role);
    }
}
