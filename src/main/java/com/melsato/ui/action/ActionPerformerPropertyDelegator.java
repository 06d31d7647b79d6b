package com.melsato.ui.action;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A shared (tool bar, pop-up menu, accelerator) action that forwards to the action of the view the
 * user selected last.
 * <p>
 * Containers under the given parents publish their selected view in a client property (the given
 * property name). Each view registers its own action in its {@link ActionMap} under the action
 * {@link Action#NAME}. This action performs the action of that name found in the selected view
 * (or, failing that, in the first of the view's descendants that has one), and mirrors its
 * enabled state. Without a selected view, or when the view has no such action, it is disabled.
 */
public class ActionPerformerPropertyDelegator extends ActionPerformer {

    private static final long serialVersionUID = -2127964330316394085L;

    private static final Log LOG = LogFactory.getLog(ActionPerformerPropertyDelegator.class);

    private final String propertyName;
    private final transient PropertyChangeListener selectionListener = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent evt) {
            selectionChanged(evt.getSource(), evt.getNewValue());
        }
    };
    private final transient PropertyChangeListener enabledListener = new PropertyChangeListener() {
        public void propertyChange(final PropertyChangeEvent evt) {
            updateEnabled();
        }
    };
    private final transient ContainerListener containerListener = new ContainerListener() {
        public void componentAdded(final ContainerEvent e) {
            listenTo(e.getChild());
        }

        public void componentRemoved(final ContainerEvent e) {
            unlisten(e.getChild());
        }
    };

    /** The container whose property named the current selection. */
    private transient Object selectionSource;
    /** The selected view. */
    private transient Component selection;
    /** The action performed for the selected view. */
    private transient Action delegate;

    /**
     * @param actionInfo   the shared action's description; its NAME is the key in the views' action maps
     * @param parents      components under which the selection property is watched
     * @param propertyName client property holding a container's selected view
     */
    public ActionPerformerPropertyDelegator(final ActionInfo actionInfo, final Component[] parents,
                                            final String propertyName) {
        super(actionInfo);
        this.propertyName = propertyName;
        // Starts disabled until a selected view with an enabled action of this name appears.
        super.setEnabled(false);
        if (parents != null) {
            for (final Component parent : parents) {
                if (parent != null) {
                    listenTo(parent);
                }
            }
        }
    }

    /**
     * Performs the action of the selected view, if any.
     */
    public void actionPerformed(final ActionEvent e) {
        // Read once, so a selection change during this call cannot swap the target midway.
        final Action target = this.delegate;
        if (target == null) {
            LOG.debug("No view action for " + getValue(Action.NAME));
            return;
        }
        // A disabled view action is not run, even when reached through an accelerator.
        if (target.isEnabled()) {
            target.actionPerformed(e);
        }
    }

    private void listenTo(final Component component) {
        if (component instanceof JComponent) {
            final JComponent jc = (JComponent) component;
            // Removed before it is added, so a component visited twice ends up with only one
            // listener.
            jc.removePropertyChangeListener(this.propertyName, this.selectionListener);
            jc.addPropertyChangeListener(this.propertyName, this.selectionListener);
            final Object current = jc.getClientProperty(this.propertyName);
            // A container initially names itself, meaning "nothing selected yet".
            if (current instanceof Component && current != jc) {
                selectionChanged(jc, current);
            }
        }
        // The whole subtree is watched. Children added later arrive through the container
        // listener.
        if (component instanceof Container) {
            final Container container = (Container) component;
            // Removed before it is added, as for the property listener, so a re-added container is
            // not listened to twice.
            container.removeContainerListener(this.containerListener);
            container.addContainerListener(this.containerListener);
            for (final Component child : container.getComponents()) {
                listenTo(child);
            }
        }
    }

    private void unlisten(final Component component) {
        if (component instanceof JComponent) {
            ((JComponent) component).removePropertyChangeListener(this.propertyName, this.selectionListener);
        }
        if (component instanceof Container) {
            final Container container = (Container) component;
            container.removeContainerListener(this.containerListener);
            for (final Component child : container.getComponents()) {
                unlisten(child);
            }
        }
    }

    private void selectionChanged(final Object source, final Object newValue) {
        // A container naming itself, or anything that is not a component, counts as clearing its
        // selection.
        if (newValue instanceof Component && newValue != source) {
            this.selectionSource = source;
            this.selection = (Component) newValue;
        } else if (source == this.selectionSource) {
            // Only the container that named the selection can clear it; another container
            // clearing its own selection does not matter.
            this.selectionSource = null;
            this.selection = null;
        } else {
            return;
        }
        // Chosen again on every selection change. The selected view's action is looked up by this
        // action's NAME.
        setDelegate(this.selection == null ? null : findAction(this.selection));
    }

    private void setDelegate(final Action action) {
        // The old view action must stop driving this action's enabled state.
        if (this.delegate != null) {
            this.delegate.removePropertyChangeListener(this.enabledListener);
        }
        this.delegate = action;
        if (action != null) {
            action.addPropertyChangeListener(this.enabledListener);
        }
        // The listener reacts to any property change of the view action, and recomputes the
        // enabled state from scratch.
        updateEnabled();
    }

    private void updateEnabled() {
        final Action target = this.delegate;
        // Enabled only while a view action exists and is itself enabled.
        super.setEnabled(target != null && target.isEnabled());
    }

    private Action findAction(final Component component) {
        // NAME is the key in the views' action maps. Without a name, no view action can be found.
        final Object name = getValue(Action.NAME);
        if (name == null) {
            return null;
        }
        if (component instanceof JComponent) {
            final ActionMap map = ((JComponent) component).getActionMap();
            final Action action = map == null ? null : map.get(name);
            // Skips this shared action if a view put it in its own map, so it never forwards to
            // itself.
            if (action != null && action != this) {
                return action;
            }
        }
        if (component instanceof Container) {
            // Depth-first in component order. The first descendant with a matching action wins.
            for (final Component child : ((Container) component).getComponents()) {
                final Action action = findAction(child);
                if (action != null) {
                    return action;
                }
            }
        }
        return null;
    }
}
