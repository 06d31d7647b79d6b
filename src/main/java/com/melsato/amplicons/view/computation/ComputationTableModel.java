/*
 * Adapts a ComputationModel to a three-column Swing table, one row per step, showing its
 * description, progress and state. A listener added in the constructor refreshes the whole table
 * on the event thread whenever the steps change. When running stops, the same listener schedules
 * the variants tab to be repopulated for the project. Cell reads hold the model's monitor.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public final class ComputationTableModel extends AbstractTableModel {

    private final Resources resources =
            ResourceFactory.get(ComputationTableModel.class);

    private static final long serialVersionUID = 6061541846394733071L;

    /**
     * These indices must match the cases in getValueAt and getColumnName, and COLUMN_COUNT must
     * equal their number.
     */
    private static final int DESCRIPTION_COL = 0; 
    private static final int PROGRESS_COL = 1;
    private static final int STATE_COL = 2;
    private static final int COLUMN_COUNT = 3;

    private final ComputationModel model;
    
    private class computeListener implements ComputationListener {

        public void stepsChanged() {
            // Because the computation worker might be multi-threaded,
            // we need to have this method run on the swing thread.
            Runnable runner = new Runnable() {

                public void run() {
                    // Signals that every row may have changed, so the row count is read again too.
                    fireTableDataChanged();
                }
            };
            SwingUtilities.invokeLater(runner);
        }

        /**
         * Only the transition to not running does any work.
         */
        public void runningStateChanged(final AmpliconProject ap, boolean newRunning) {
            if (newRunning) {
            } else {
                Runnable updateVariantsTab = new Runnable() {
                    public void run() {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MainFrameFactory.populateVariantsTab(ap);
                            }
                        });
                    }
                };
                // On the event thread the outer runnable runs now and posts the repopulation.
                // Elsewhere the outer runnable is posted and posts it again, so the repopulation
                // happens in a later event either way, never inside this call.
                if (SwingUtilities.isEventDispatchThread()) {
                    updateVariantsTab.run();
                } else {
                    SwingUtilities.invokeLater(updateVariantsTab);
                }
            }
        }
    }
    
    public ComputationTableModel(ComputationModel model) {
        this.model = model;
        model.addListener(new computeListener());
    }

    public int getRowCount() {
        // Reads the step count without taking the model's monitor, unlike getValueAt.
        return model.getNumSteps();
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public Object getValueAt(int rowIndex, int colIndex) {
        // Holding the model's monitor keeps the key lookup and the column read in one block for
        // any code that also synchronizes on the model.
        synchronized(model) {
            String key = model.getKey(rowIndex);
            switch (colIndex) {
            case DESCRIPTION_COL:
                return this.model.getDescription(key);
            case PROGRESS_COL:
                return this.model.getProgressDescription(key);
            case STATE_COL:
                return this.model.getStateDescription(key);
            default:
                // Only indices 0 to 2 are valid; any other column index throws.
                throw new IllegalArgumentException("Unknown column index");
            }
        }
    }
    
    public String getColumnName(int colIndex) {
        switch (colIndex) {
        case DESCRIPTION_COL:
            return resources.getString("COMPUTATION_TABLE_DESCRIPTION");
        case PROGRESS_COL:
            return resources.getString("COMPUTATION_TABLE_PROGRESS");
        case STATE_COL:
            return resources.getString("COMPUTATION_TABLE_STATE");
        default:
            return "TODO";
        }
    }

}
