package com.melsato.ui;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Start-up splash: an undecorated window centred on the screen, closed after a while or by a
 * click.
 */
public final class SplashWindow {

    private static final Log LOG = LogFactory.getLog(SplashWindow.class);

    private SplashWindow() {
    }

    /**
     * Shows the content in a splash window (from any thread; the window is made on the event
     * dispatch thread). Does nothing without a display.
     *
     * @param content what to show
     * @param millis  how long to show it
     */
    public static void show(final JComponent content, final long millis) {
        // The check runs before invokeLater because constructing a JWindow without a display
        // throws HeadlessException.
        if (GraphicsEnvironment.isHeadless()) {
            LOG.debug("No display; splash not shown");
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JWindow window = new JWindow();
                // This wraps the existing border in a raised bevel. The content is changed in
                // place, so showing the same component twice adds a second bevel.
                content.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createRaisedBevelBorder(), content.getBorder()));
                window.getContentPane().add(content);
                window.pack();
                window.setLocationRelativeTo(null);
                // stays above the main frame, which is shown while the splash is still up
                window.setAlwaysOnTop(true);
                // Timer takes an int delay. millis is clamped to 0..Integer.MAX_VALUE so a
                // negative or huge value cannot wrap in the cast; 0 closes the window on the first
                // timer event.
                final Timer timer = new Timer((int) Math.min(Integer.MAX_VALUE, Math.max(0L, millis)),
                        new ActionListener() {
                            public void actionPerformed(final ActionEvent e) {
                                window.dispose();
                            }
                        });
                timer.setRepeats(false);
                window.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(final MouseEvent e) {
                        // Stopping the timer keeps its action from running after the click has
                        // already disposed the window.
                        timer.stop();
                        window.dispose();
                    }
                });
                window.setVisible(true);
                // The timer starts after setVisible, so the display time counts from when the
                // window shows.
                timer.start();
            }
        });
    }
}
