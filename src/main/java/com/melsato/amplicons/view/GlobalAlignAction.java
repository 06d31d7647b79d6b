/*
 * Opens the global alignment tab for one sample and amplicon pair through
 * MainFrameFactory.populateGAlignTab, and reports itself enabled only while that sample's project
 * holds a global alignment result for the pair.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.MainFrameFactory;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.Sample;
import com.melsato.ui.action.ActionInfo;
import com.melsato.ui.action.ActionPerformer;

import java.awt.event.ActionEvent;

public class GlobalAlignAction extends ActionPerformer {

    private Sample sample;
    private Amplicon amplicon;

    public GlobalAlignAction(ActionInfo info, Sample sample, Amplicon amplicon) {
        super(info);
        this.sample = sample;
        this.amplicon = amplicon;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        MainFrameFactory.populateGAlignTab(sample, amplicon);
    }

    @Override
    public final boolean isEnabled() {
        return sample.getAmpliconProject().hasGlobalAlignmentResult(sample, amplicon);
    }

}
