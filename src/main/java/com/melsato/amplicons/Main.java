/*
 * Starts the desktop application. main handles a version request, validates the configuration,
 * reads optional heap and perm sizes, shows a splash window and arms memory-threshold warnings. It
 * then installs the exception handlers and the look and feel, and finally schedules creation of
 * the main frame on the Swing event thread. The heap and perm sizes are only stored here and
 * offered through getters.
 */
package com.melsato.amplicons;

import com.melsato.BaseException;
import com.melsato.analysis.gui.util.MemCleaner;
import com.melsato.config.AboutInfo;
import com.melsato.rochesynth.SynthLookAndFeelRoche;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.SplashContent;
import com.melsato.ui.SplashWindow;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.about.EnvironmentModel;
import com.melsato.ui.builder.BuilderException;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {


    private static final Log LOG = LogFactory.getLog(Main.class);
    private static final Resources RESOURCES = ResourceFactory.get(Main.class);

    /**
     * Built during class initialization from RESOURCES, so RESOURCES must stay declared above it;
     * static initializers run in textual order and would otherwise see null.
     */
    private static final String[] SPLASH_HEADER = {
            RESOURCES.getString("APP_TITLE"),
            AboutInfo.getProductVersionLabel() + ' ' + AboutInfo.getProductVersion()
    };
    private static final Icon SPLASH_ICON = RESOURCES.getIcon("rochesplash");

    /**
     * Set when the class is initialized, which happens at launch because main lives in this class.
     */
    private static final long startTime = System.currentTimeMillis();

    public static long getStartTime() {
        return startTime;
    }

    private static final int defaultHeapSizeMB = 500;
    private static final int defaultPermSizeMB = 128;

    /**
     * These keep their defaults unless main receives exactly two arguments.
     */
    private static int heapSizeMB = defaultHeapSizeMB;
    private static int permSizeMB = defaultPermSizeMB;


    /**
     * @param args the command line arguments
     */
    public static void main(final String args[]) {

        // handle version requests before anything else
        if (EnvironmentModel.checkForVersionRequest(args, RESOURCES.getString("APP_TITLE"))) {
            // Exits with status 0 before any configuration check or window appears.
            System.exit(0);
        }


        // validate the transient config
        try {
            com.melsato.amplicons.TransientConfig.validate();
        } catch (BaseException e) {

            String errMsg = RESOURCES.getString("config.access.error.message");
            UIUtilities.presentExceptionError(e, RESOURCES.getString("frame.title"), errMsg);
            // Startup stops with status 1 when the configuration cannot be validated.
            System.exit(1);
        }

        // Exactly two arguments are read as heap and perm sizes in MB; a missing, non-numeric or
        // non-positive value falls back to 500 and 128.
        if (args.length == 2) {
            // Example: the arguments "2048" and "x" leave heap at 2048, and perm at 128 because
            // its parse failure sets -1.
            heapSizeMB = -1;
            try {
                heapSizeMB = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                heapSizeMB = -1;
            }

            permSizeMB = -1;
            try {
                permSizeMB = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                permSizeMB = -1;
            }

            // use default if invalid
            if (heapSizeMB <= 0) {
                heapSizeMB = defaultHeapSizeMB;
            }
            if (permSizeMB <= 0) {
                permSizeMB = defaultPermSizeMB;
            }

        }


        MemCleaner.setDisableCleanup(true);

        final JLabel progress = showSplash(4500L);


        // Arms the first warning at 60% of the maximum of the heap pool that supports usage
        // thresholds.
        MemoryWarningSystem.setPercentageUsageThreshold(0.6);

        MemoryWarningSystem mws = new MemoryWarningSystem();

        MemoryWarningSystem.Listener warner = new MemoryWarningSystem.Listener() {
            @Override
            public void memoryUsageLow(long usedMemory, long maxMemory) {
                LOG.error("Memory usage: low memory! " + usedMemory + " out of " + maxMemory);
                System.gc();

                double percentageUsed = (((double) usedMemory) / maxMemory);
                LOG.error("percentageUsed = " + percentageUsed);

                // Raising the threshold to 80% means later warnings come only at higher usage;
                // every warning sets 0.8, so the threshold stays there.
                MemoryWarningSystem.setPercentageUsageThreshold(0.8);

                System.gc();
            }
        };


        mws.addListener(warner);

        // Set the event handler, no more try catch...
        System.setProperty("sun.awt.exception.handler", "com.melsato.amplicons.AWTExceptionHandler");

        // Installed after the splash and memory setup, so failures before this point do not go
        // through it.
        Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());

        // Set before the look-and-feel initialization call below.
        System.setProperty("com.melsato.rochesynth.honor.opaque", Boolean.TRUE.toString());
        System.setProperty("com.melsato.rochesynth.full.tree.cell.background", Boolean.TRUE.toString());

        SynthLookAndFeelRoche.init();

        LOG.info(RESOURCES.getString("APP_TITLE") + ',' + AboutInfo.getCopyright());

        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        try {
                            // A BuilderException is only logged; the splash text is still updated,
                            // and main has already returned.
                            MainFrameFactory.createMainFrame();
                        } catch (BuilderException e) {
                            LOG.error(e.getMessage(), e);
                        }

                        progress.setText(AboutInfo.getCopyright());
                    }
                }
        );

    }

    public static JComponent getSplashContent(Component progress) {
        return new SplashContent(SPLASH_HEADER, SPLASH_ICON, progress);
    }

    /**
     * Creates the progress label with a "Starting" ellipsis text and passes it, along with pause
     * unchanged, to SplashWindow.show.
     */
    private static JLabel showSplash(final long pause) {
        JLabel progress = SplashContent.createProgressLabel();

        progress.setText(UIUtilities.toEllipsis("Starting"));

        SplashWindow.show(getSplashContent(progress), pause);
        return progress;
    }

    public static int getPermSizeMB() {
        return permSizeMB;
    }

    public static int getHeapSizeMB() {
        return heapSizeMB;
    }
}
