/*
 * Builds the alternative MUX editor for a Mux whose design encoding is EITHER. The constructor
 * checks the encoding and registers four actions. createView then creates the AltMuxEditorModel,
 * wraps it in a PresentationModel, ties each action's enabled property to the matching
 * availability property, and hands both to AltMuxEditorView. Action handlers call the model, so
 * createView must run before any action fires.
 */
package com.melsato.amplicons.mux.editor;

import com.melsato.Utilities;
import com.melsato.amplicons.project.Mux;
import com.melsato.amplicons.project.MuxDesign;
import com.melsato.ui.action.ActionInfoMap;
import com.melsato.ui.action.ActionPerformerLater;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.value.ValueModel;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An alternative MUX editor which allows to assign samples in the MUX mapping model.
 <p/>
 * Two list models are managed from each of which MID sequences are selected and put into a table model
 * which gets edited by assigning a sample to each MID pair.
 */
public class AltMuxEditorPresenter {

    private final Log log = LogFactory.getLog(getClass());

    private final transient Mux mux;

    /**
     * Assigned only in createView and read by the action handlers, so it stays null until a view
     * has been created.
     */
    private transient AltMuxEditorModel muxEditorModel;// nonFinal for late binding.

    private final ActionInfoMap actions = new ActionInfoMap(AltMuxEditorActionInfo.values().length);

    public AltMuxEditorPresenter(final Mux mux) {
        // Any encoding other than EITHER fails construction with a RuntimeException before the mux
        // is stored or any action is registered.
        if (!mux.getMuxDesignEncoding().equals(MuxDesign.MuxDesignEncoding.EITHER)) {
            final String errMsg = "Mux Design Encoding must be EITHER.";
            log.error(errMsg);
            throw new RuntimeException(errMsg);
        }

        this.mux = mux;
        initActions();
    }

    public final JComponent createView() {
        muxEditorModel = new AltMuxEditorModel(mux);
        final PresentationModel<AltMuxEditorModel> muxEditorPM = new PresentationModel<AltMuxEditorModel>(muxEditorModel);

        final ValueModel insertAvailableVM = muxEditorPM.getModel(Utilities.beanName(AltMuxEditorModel.Property.InsertAvailable));
        // connectAndUpdate first copies the current availability into the action's enabled
        // property and then keeps it in step. The model's constructor has already run its rules,
        // so the starting value matches the mux contents.
        PropertyConnector.connectAndUpdate(insertAvailableVM, actions.get(AltMuxEditorActionInfo.Add), "enabled");

        final ValueModel bulkAssociateAvailableVM = muxEditorPM.getModel(Utilities.beanName(AltMuxEditorModel.Property.BulkAssociateAvailable));
        PropertyConnector.connectAndUpdate(bulkAssociateAvailableVM, actions.get(AltMuxEditorActionInfo.BulkAssociate), "enabled");

        final ValueModel autoFillAvailableVM = muxEditorPM.getModel(Utilities.beanName(AltMuxEditorModel.Property.AutoFillAvailable));
        PropertyConnector.connectAndUpdate(autoFillAvailableVM, actions.get(AltMuxEditorActionInfo.AutoFill), "enabled");

        final JComponent panel = new AltMuxEditorView(muxEditorPM, actions).createView();
        //noinspection UnnecessaryLocalVariable
        return panel;
    }

    private void initActions() {

        actions.put(new ActionPerformerLater(AltMuxEditorActionInfo.Add) {
            @Override
            public void actionPerformedLater(final ActionEvent event) {
                muxEditorModel.insertPrimerMidPairIntoMUX();
            }
        });

        // Remove, unlike the other three actions, gets no availability binding in createView.
        actions.put(new ActionPerformerLater(AltMuxEditorActionInfo.Remove) {
            @Override
            public void actionPerformedLater(final ActionEvent event) {
                muxEditorModel.removeTupleFromMUX();
            }
        });

        actions.put(new ActionPerformerLater(AltMuxEditorActionInfo.BulkAssociate) {
            @Override
            public void actionPerformedLater(final ActionEvent event) {
                muxEditorModel.bulkAssociate();
            }
        });

        actions.put(new ActionPerformerLater(AltMuxEditorActionInfo.AutoFill) {
            @Override
            public void actionPerformedLater(final ActionEvent event) {
                muxEditorModel.autoFill();
            }
        });
    }
}
