package com.melsato.ui.builder;

import java.awt.Component;

/**
 * Builds a user interface component (a view, a tab, a dialog form).
 */
public interface Builder {

    /**
     * @return the built component
     * @throws BuilderException when the component cannot be built
     */
    Component get() throws BuilderException;
}
