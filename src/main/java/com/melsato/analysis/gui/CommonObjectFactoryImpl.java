/*
 * Builds, for one window, a glass pane and a progress model that share it and work together. Each
 * started task is kept in start order. Every change queues a refresh on the event thread, which
 * shows the text, progress and cancel button of the most recently started task still running. It
 * shows the glass pane while any key made modal has not yet finished or been cancelled. The cancel
 * button acts on whichever task is currently shown.
 */
package com.melsato.analysis.gui;

import com.melsato.DefaultMultiProgressModel;
import com.melsato.MultiProgressModel;
import com.melsato.analysis.gui.util.CanDisableJComponent;
import com.melsato.ui.ModalMode;
import com.melsato.ui.ModalModeModel;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Builds a progress display (text, progress bar and cancel button of the latest running task),
 * its progress model, and a glass pane that blocks the window while a task runs in modal mode.
 */
public class CommonObjectFactoryImpl implements CommonObjectFactory {
    private static final Resources RESOURCES = ResourceFactory.get(CommonObjectFactoryImpl.class);

    /**
     * Each call makes a new glass pane and model. The progress model and the modal mode are the
     * same object, so finishing or cancelling a modal task also ends its modal mode.
     */
    @Override
    public ProgressObjects getProgressObjects(Container pane, JComponent exitButton) {
        final ModalGlassPane glassPane = new ModalGlassPane(exitButton);
        final GuiProgressModel progressModel = new GuiProgressModel(glassPane, pane);
        return new ProgressObjects() {
            @Override
            public MultiProgressModel getProgressModel() {
                return progressModel;
            }

            @Override
            public ModalModeModel getModalModeModel() {
                return progressModel;
            }

            @Override
            public JComponent getProgressComponent() {
                return progressModel.display;
            }

            @Override
            public Component getModalGlassPane() {
                return glassPane;
            }
        };
    }

    /** State of one running task. */
    private static final class Task {
        String text = "";
        double progress;
        final boolean cancellable;

        Task(boolean cancellable) {
            this.cancellable = cancellable;
        }
    }

    /**
     * Progress model showing the latest running task, and modal mode ending when its task ends.
     */
    private static final class GuiProgressModel extends DefaultMultiProgressModel implements ModalModeModel {
        /**
         * Insertion order decides which task is shown, because refresh takes the last entry.
         * Starting an existing key again replaces its Task, resetting text and progress, but keeps
         * its original place in the order.
         */
        private final Map<Object, Task> tasks = new LinkedHashMap<Object, Task>();
        /**
         * Keys that asked for modal mode. The glass pane is visible while this set is non-empty.
         */
        private final Set<Object> modalKeys = new HashSet<Object>();
        private final JPanel display = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        private final JLabel label = new JLabel();
        /**
         * The bar counts in thousandths, so a fraction of 0.4567 shows as 457.
         */
        private final JProgressBar bar = new JProgressBar(0, 1000);
        private final JButton cancelButton = new JButton(RESOURCES.getString("Cancel"));
        private final ModalGlassPane glassPane;
        private final Container contentPane;
        /**
         * Written only by refresh on the event thread, and read by the cancel button there too. It
         * is null when no task is shown.
         */
        private Object shownKey;

        GuiProgressModel(ModalGlassPane glassPane, Container contentPane) {
            this.glassPane = glassPane;
            this.contentPane = contentPane;
            display.setOpaque(false);
            bar.setPreferredSize(new Dimension(120, bar.getPreferredSize().height));
            display.add(label);
            display.add(bar);
            display.add(cancelButton);
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Only the task shown at the moment of the click is passed to requestCancel. A
                    // click with no shown task does nothing.
                    Object key = shownKey;
                    if (key != null) {
                        requestCancel(key);
                    }
                }
            });
            // With no tasks yet, this hides the bar and cancel button and clears the label.
            refresh();
        }

        @Override
        public void start(Object key, boolean enableCancel) {
            super.start(key, enableCancel);
            synchronized (this) {
                tasks.put(key, new Task(enableCancel));
            }
            refresh();
        }

        @Override
        public void setText(Object key, String text) {
            super.setText(key, text);
            // A null text is stored as an empty string, so the label never receives null.
            update(key, task -> task.text = text == null ? "" : text);
        }

        @Override
        public void setProgress(Object key, double fraction) {
            super.setProgress(key, fraction);
            update(key, task -> task.progress = fraction);
        }

        @Override
        public void finish(Object key) {
            super.finish(key);
            ended(key);
        }

        @Override
        public void cancel(Object key) {
            super.cancel(key);
            ended(key);
        }

        @Override
        public void goModal(ModalMode mode, Object key) {
            // Only the key is recorded; the mode is not used here. The glass pane stays up until
            // finish or cancel is called for this key, even if the key never started a task.
            synchronized (this) {
                modalKeys.add(key);
            }
            refresh();
        }

        /** Changes the state of the task of the key, if it still runs. */
        private void update(Object key, Consumer<Task> change) {
            // Changes for keys that are no longer running, for example after finish, are dropped,
            // but a refresh is still queued.
            synchronized (this) {
                Task task = tasks.get(key);
                if (task != null) {
                    change.accept(task);
                }
            }
            refresh();
        }

        /**
         * Clearing both sets together means modal mode ends once every modal key has ended.
         */
        private void ended(Object key) {
            synchronized (this) {
                tasks.remove(key);
                modalKeys.remove(key);
            }
            refresh();
        }

        /** Shows the latest task and the modal state, on the event thread. */
        private void refresh() {
            // Swing components are touched only on the event thread. The model state is copied
            // under the model's lock, so updates from worker threads do not race with the display.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Task task = null;
                    boolean modal;
                    synchronized (GuiProgressModel.this) {
                        shownKey = null;
                        // After the loop, shownKey and task hold the last entry, the newest task.
                        // Both stay null when no task runs.
                        for (Map.Entry<Object, Task> entry : tasks.entrySet()) {
                            shownKey = entry.getKey();
                            task = entry.getValue();
                        }
                        modal = !modalKeys.isEmpty();
                    }
                    label.setText(task == null ? "" : task.text);
                    bar.setVisible(task != null);
                    // The fraction is clamped to 0..1 first, so 1.3 shows as 1000 and -0.2 as 0.
                    bar.setValue(task == null ? 0 : (int) Math.round(Math.max(0, Math.min(1, task.progress)) * 1000));
                    cancelButton.setVisible(task != null && task.cancellable);
                    display.revalidate();
                    // Visibility and focus change only when modal mode switches, so progress
                    // updates do not move focus. Leaving modal mode hands focus back to the
                    // content pane.
                    if (modal != glassPane.isVisible()) {
                        glassPane.setVisible(modal);
                        if (modal) {
                            glassPane.requestFocusInWindow();
                        } else if (contentPane != null) {
                            contentPane.requestFocusInWindow();
                        }
                    }
                }
            });
        }
    }

    /**
     * Glass pane swallowing mouse and key input, with a wait cursor. Input over the pass-through
     * component (the exit button) still reaches it.
     */
    private static final class ModalGlassPane extends JComponent {
        private static final long serialVersionUID = 1L;
        private final JComponent passThrough;

        ModalGlassPane(JComponent passThrough) {
            this.passThrough = passThrough;
            CanDisableJComponent.blockInput(this);
            // With traversal keys disabled, Tab presses are delivered as key events to the glass
            // pane instead of moving focus past it.
            setFocusTraversalKeysEnabled(false);
            setVisible(false);
        }

        @Override
        public boolean contains(int x, int y) {
            // Returning false over the visible exit button lets Swing deliver mouse events to that
            // button beneath the glass pane. The isShowing check is there because the point
            // conversion needs the button to be on screen.
            if (passThrough != null && passThrough.isShowing()) {
                Point p = SwingUtilities.convertPoint(this, x, y, passThrough);
                if (passThrough.contains(p)) {
                    return false;
                }
            }
            return super.contains(x, y);
        }
    }
}
