package com.melsato.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Working a Swing GUI from a test thread: code run on the event thread, components found in a
 * component tree, and bounded waits for a condition.
 */
public final class SwingTestUtil {

    /** How long {@link #waitFor} waits at most. */
    public static final long WAIT_MS = 120000;

    private SwingTestUtil() {
    }

    /** Runs the task on the event thread and returns its result; its exception is thrown here. */
    public static <T> T onEdt(final Callable<T> task) throws Exception {
        // The result and failure are carried from the event thread back to the caller;
        // invokeAndWait returns only after the task has run.
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // Calling this from the event thread itself makes invokeAndWait throw an Error.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                // Unchecked exceptions are caught here too, so the caller sees the task's own
                // exception rather than a wrapped one.
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    public static void later(final Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /** Waits until the condition, evaluated on the event thread, gives true or an object; returns that. */
    public static <T> T waitFor(final String what, final Callable<T> condition) throws Exception {
        final long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            final T value = onEdt(condition);
            // Null and Boolean.FALSE mean not yet; any other value, Boolean.TRUE included, ends
            // the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // The deadline is checked only after an evaluation, so the condition always gets one
            // last check before timing out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Sleeping on the test thread leaves the event thread free to update the GUI between
            // polls.
            Thread.sleep(50);
        }
    }

    /** The first component of the type in the tree (the root first), or null. */
    public static <T> T find(final Component root, final Class<T> type) {
        final List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Depth-first order with each parent before its children, the root included.
     */
    public static <T> List<T> findAll(final Component root, final Class<T> type) {
        final List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    /** The first button in the tree with the text, or null. */
    public static AbstractButton button(final Component root, final String text) {
        for (AbstractButton b : findAll(root, AbstractButton.class)) {
            // text must not be null once the tree holds any button.
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    /** The showing dialog holding a component of the type (and with the title, if not null), or null. */
    public static Window dialogWith(final Class<? extends Component> type, final String title) {
        for (Window w : Window.getWindows()) {
            // getWindows also returns hidden windows, hence the isShowing check.
            if (w instanceof Dialog && w.isShowing() && find(w, type) != null
                    && (title == null || title.equals(((Dialog) w).getTitle()))) {
                return w;
            }
        }
        return null;
    }
}
