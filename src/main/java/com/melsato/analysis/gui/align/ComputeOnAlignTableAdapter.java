/*
 * Lets subclasses run a computation on the alignment table without blocking the UI. run disables
 * the tab's panel, clones the tab's model, detaches the clone's listeners and calls compute on the
 * clone in a SwingWorker background thread. On the event thread, an uninterrupted compute installs
 * the clone in the tab and clears downstream tabs. An InterruptedException releases the clone and
 * re-adds the saved listeners to the original model. Either way the panel is re-enabled and the
 * table scrolled to targetColumn.
 */
package com.melsato.analysis.gui.align;

import com.melsato.amplicons.MainFrameFactory;
import com.melsato.analysis.gui.util.CanDisableJComponent;
import com.melsato.ui.SwingWorker;

import java.util.ArrayList;

import javax.swing.event.TableModelListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a computation in the background on a copy of the alignment table model
 * and installs the result in the tab when it finishes uninterrupted.
 *
 *
 */
public abstract class ComputeOnAlignTableAdapter
    {
    
    private static final Log log = LogFactory.getLog(ComputeOnAlignTableAdapter.class);
    
    private GlobalAlignTab gTab;
    /**
     * Column to scroll to when the computation ends; the one-argument constructor takes the tab's
     * table position at construction time.
     */
    private int targetColumn;
    
    /**
     * Written by construct on the background thread and read by finished on the event thread;
     * reset at the start of each construct.
     */
    private boolean isInterrupted = false;
    
    public ComputeOnAlignTableAdapter(GlobalAlignTab gTab)
        {
        this(gTab, gTab.getTablePosition());
        }
    
    public ComputeOnAlignTableAdapter(GlobalAlignTab gTab, int targetColumn)
        {
        this.gTab = gTab;
        this.targetColumn = targetColumn;
        }
    
    
    public abstract void compute(AlignTableModel tableModel)
        throws InterruptedException;
    
    public final void run()
        {
        CanDisableJComponent currentPanelDisabler =
            gTab.getPanelDisabler();
        if (currentPanelDisabler != null)
            {
            currentPanelDisabler.disable();
            }
        final AlignTableModel currentTableModel =
            gTab.getAlignTableModel();
        
        // Compute works on the clone, so the displayed model is untouched until finished swaps it
        // in.
        final AlignTableModel clonedTableModel =
            (AlignTableModel) currentTableModel.clone();
        
        // temporarily disable all table model listeners
        final ArrayList<TableModelListener> currentListeners =
            new ArrayList<TableModelListener>();
        
        // Listeners are taken off the clone so changes made during compute notify no one; the
        // saved list is used again only on interruption.
        for (TableModelListener l : 
            clonedTableModel.getTableModelListeners())
            {
            currentListeners.add(l);
            clonedTableModel.removeTableModelListener(l);
            }
        // let's go in the background
        SwingWorker worker = new SwingWorker() 
            { 
            public Object construct() 
                {
                try {
                    isInterrupted = false;
                    compute(clonedTableModel); 
                    }
                catch (InterruptedException e)
                    {
                    isInterrupted = true;
                    }
                return null;
                }
    
    //Runs on the event-dispatching thread.
    public void finished() 
        {
        try {
        if (!isInterrupted)
            {
            // do the replacement
            gTab.setAlignTableModel(clonedTableModel);
            // Runs only after the new model is installed.
            MainFrameFactory.clearDownStreamOfTab(gTab);
            }
        else
            {
            log.info("interrupted computation");
            clonedTableModel.release();
            
            // re-enable the listeners
            for (TableModelListener l : currentListeners)
                {
                // Listeners go back onto the original model, which stays in the tab after an
                // interruption.
                currentTableModel.addTableModelListener(l);
                }
            }
        }
    finally 
        {
        if (currentPanelDisabler != null)
            {
            currentPanelDisabler.enable();
            }
        // do this AFTER enabling
        gTab.scrollTableTo(targetColumn);
        }
        
    }
};
    // Returns immediately; the swap, re-enable and scroll all happen later in finished.
    worker.start();
    
    
    }
    
    }
