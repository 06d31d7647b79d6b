/*
 * Reports out-of-memory failures on stderr and in the log, optionally shows a dialog, and can end
 * the process afterwards. Any other throwable passes through with no effect.
 */
package com.melsato.amplicons;

import com.melsato.analysis.AllGlobal;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OutOfMemoryNotifierImpl implements OutOfMemoryNotifier {

    private static final Log LOG = LogFactory.getLog(OutOfMemoryNotifierImpl.class);
    //This bit of memory gets released so there's room when we do our final warnings and what not
    static protected byte[] spareTank = new byte[1024 * 1024];

    @Override
    public boolean isOutOfMemoryError(Throwable t) {
        // Checks only one level deep, so an OutOfMemoryError wrapped twice is not recognised; t
        // must be non-null.
        return t instanceof OutOfMemoryError || t.getCause() instanceof OutOfMemoryError;
    }

    @Override
    public void notifyOnOutOfMemoryError(Throwable t, boolean isGUI, boolean abort) {
        // Special handling for out of memory
        if (isOutOfMemoryError(t)) {
            // Dropping this reference lets the collector reclaim the spare buffer; later calls
            // just set it to null again.
            spareTank = null;

            System.err.println("ERROR: OUT OF MEMORY " + t);
            if (abort) {
                System.err.println("ERROR: Application Shutting Down for Safety");
            }

            String workaroundSuggestion = "Consider increasing available memory with the --maxHeap and --maxPerm command line options";
            System.err.println("ERROR: " + workaroundSuggestion);


            try {
                LOG.fatal("Out of Memory Error caught", t);

                MemoryWarningSystem.reportMemoryUsage();


                if (isGUI) {
                    System.gc();
                    JOptionPane.showMessageDialog(
                            AllGlobal.mainFrame,
                            "Out of Memory: " + t.getMessage() + "\n" +
                                    "For safety, Application Will Shutdown." + "\n" +
                                    workaroundSuggestion,
                            "Out of Memory",
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            } finally {
                // Placed in finally, so exit code 100 is used even if logging, reporting or the
                // dialog throws.
                if (abort) {
                    System.exit(100);
                }
            }
        }
    }

}
