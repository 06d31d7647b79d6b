package com.melsato.analysis;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The main tabbed pane. Its tabs are fixed and addressed by label; the content of a tab can be
 * replaced or cleared while the tab itself stays.
 */
public class TabManager extends JTabbedPane {
    private static final long serialVersionUID = 1L;

    /** Content of a tab that has been cleared or never filled. */
    private static final class EmptyTab extends JPanel {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Creates one empty tab per label.
     *
     * @param tabLabels the tab labels, in display order
     * @param tabTooltips the tab tooltips, parallel to tabLabels (may be shorter or null)
     */
    public TabManager(String[] tabLabels, String[] tabTooltips) {
        for (int i = 0; i < tabLabels.length; i++) {
            // Labels without a matching tooltip get none.
            String tooltip = (tabTooltips != null && i < tabTooltips.length) ? tabTooltips[i] : null;
            // EmptyTab marks a tab as empty; clearTab and getContentPane recognise it by this
            // type.
            addTab(tabLabels[i], null, new EmptyTab(), tooltip);
        }
    }

    /**
     * Shows content in the tab with the given label, adding the tab if there is none.
     */
    public void setContentPane(String label, JComponent content, String tooltip) {
        int index = indexOfTab(label);
        if (index < 0) {
            // An unknown label adds a new tab at the end instead of failing.
            addTab(label, null, content, tooltip);
            return;
        }
        if (getComponentAt(index) != content) {
            setComponentAt(index, content);
        }
        // The tooltip is updated even when the content is unchanged.
        setToolTipTextAt(index, tooltip);
    }

    /**
     * @return the content set for the tab (an empty panel when the tab is empty), or null if the
     *         tab is unknown
     */
    public JComponent getContentPane(String label) {
        int index = indexOfTab(label);
        if (index < 0) {
            return null;
        }
        Component content = getComponentAt(index);
        // Content that is not a JComponent gives null, just like an unknown label.
        return content instanceof JComponent ? (JComponent) content : null;
    }

    /**
     * Empties the tab with the given label; the tab stays.
     */
    public void clearTab(String label) {
        int index = indexOfTab(label);
        // Tabs that are already empty are left alone, so no new panel is created for them.
        if (index >= 0 && !(getComponentAt(index) instanceof EmptyTab)) {
            setComponentAt(index, new EmptyTab());
        }
    }

    /**
     * Empties every tab but the first: that one (the overview) is filled once when the frame is
     * built and only refreshed afterwards.
     */
    public void clearTabs() {
        // Starting at 1 keeps the first tab. Tabs are found by title, so of two tabs with the same
        // title only the first is cleared.
        for (int i = 1; i < getTabCount(); i++) {
            clearTab(getTitleAt(i));
        }
    }

    /**
     * Selects the tab with the given label.
     */
    public void toTop(String label) {
        int index = indexOfTab(label);
        if (index >= 0) {
            setSelectedIndex(index);
        }
    }

    public void setToolTip(String label, String tooltip) {
        int index = indexOfTab(label);
        if (index >= 0) {
            setToolTipTextAt(index, tooltip);
        }
    }
}
