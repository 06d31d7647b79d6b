/*
 * Builds the New Project form and keeps it in step with a NewProjectController in both directions.
 * Edits to the name and annotation fields reach the controller as the full field text on every
 * change. The location field's text is held in a LocationDocument built on the controller, and the
 * browse button and link checkbox also call into the controller. A listener registered on the
 * controller sends link and location-status changes back into the checkbox and the location
 * field's border and tooltip. The cell coordinates used in populate index into the grid defined by
 * getLayoutSpecs.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProjectFileSystem;
import com.melsato.amplicons.view.NewProjectController.LocationStatus;
import com.melsato.amplicons.view.cells.JEditorPaneWithStringPaste;
import com.melsato.analysis.AllGlobal;
import com.melsato.roche.RocheBuilder;
import com.melsato.rochesynth.IconFileChooserHack;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class NewProject extends RocheBuilder {
    private static final Log log = LogFactory.getLog(NewProject.class);

    private static final Resources RESOURCES = ResourceFactory.get(NewProject.class);
    private final Resources resources_common = ResourceFactory.get(UIUtilities.class);
    private final NewProjectController _controller;

    public NewProject(NewProjectController controller) {
        _controller = controller;
    }

    /**
     * Passes the whole document text to setText on every insert, remove or attribute change, not
     * the edited fragment, so subclasses only ever see complete values.
     */
    private abstract class FullTextAdapter implements DocumentListener {
        protected abstract void setText(String text);

        private void fireChange(DocumentEvent event) {
            Document document = event.getDocument();
            try {
                // The range 0 to getLength covers exactly the current content, so the failure
                // branch only logs at debug level and the controller is not updated.
                String name = document.getText(0, document.getLength());
                setText(name);
            } catch (BadLocationException e) {
                log.debug("Unexpected exception", e);
            }
        }

        public void insertUpdate(DocumentEvent event) {
            fireChange(event);
        }

        public void removeUpdate(DocumentEvent event) {
            fireChange(event);
        }

        public void changedUpdate(DocumentEvent event) {
            fireChange(event);
        }
    }

    private final class NameListener extends FullTextAdapter {
        protected void setText(String text) {
            _controller.setName(text);
        }
    }

    private final class AnnotationListener extends FullTextAdapter {
        protected void setText(String text) {
            _controller.setAnnotation(text);
        }
    }

    /**
     * The chooser is opened through invokeLater, so it runs after the current button event has
     * finished dispatching.
     */
    private AbstractAction getProjectDirBrowserAction(final JTextComponent result) {
        AbstractAction a = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                Runnable r = new Runnable() {
                    public void run() {
                        chooseProjectLocation(result);
                    }

                };
                SwingUtilities.invokeLater(r);
            }
        };
        a.putValue(AbstractAction.SMALL_ICON, RESOURCES.getIcon("open_small"));
        a.putValue(AbstractAction.SHORT_DESCRIPTION, "Choose a location");
        return a;
    }

    /**
     * The start directory depends on link mode: for the text "/data/projects/MyProj", linked mode
     * starts in "/data" and unlinked mode starts in "/data/projects". With no parent, as in
     * "MyProj", linked mode starts at the text itself and unlinked mode passes null, which makes
     * JFileChooser use its default directory.
     */
    private void chooseProjectLocation(JTextComponent base) {
        File baseFile = new File(base.getText());
        File parentFile = baseFile.getParentFile();

        String dialogTitle;
        File initalFile;
        if (_controller.isLocationLinkedToName()) {
            dialogTitle = "New Project Parent Location";
            if (parentFile == null) {
                initalFile = baseFile;
            } else {
                initalFile = parentFile.getParentFile();
            }
        } else {
            dialogTitle = "New Project Location";
            initalFile = parentFile;
        }

        // Lets the chooser create and rename folders; this UIManager setting is global and stays
        // in effect for choosers created later.
        UIManager.put("FileChooser.readOnly", Boolean.FALSE);
        JFileChooser fc = new IconFileChooserHack(initalFile);
        fc.setFileView(AmpliconProjectFileSystem.makeFileViewForOpen());
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle(dialogTitle);

        int action = fc.showDialog(AllGlobal.mainFrame, resources_common.getString("OK"));
        // A cancelled or closed dialog leaves the controller's location unchanged.
        if (action == JFileChooser.APPROVE_OPTION) {
            _controller.setLocationFile(fc.getSelectedFile());
        }
    }

    /**
     * Only VALID gets the empty border; every other status gets the 2-pixel red line border.
     */
    private static Border getLocationBorder(LocationStatus status) {
        if (status == LocationStatus.VALID) {
            return VALID_STATUS_BORDER;
        }
        return ERROR_STATUS_BORDER;
    }

    /**
     * VALID returns null, which clears the tooltip. A status with no case here falls past the
     * switch, is logged as a warning and also gets no tooltip.
     */
    private static String getLocationToolTip(final LocationStatus status) {
        switch (status) {
            case VALID:
                return null;
            case IS_FILE:
                return "A file already exists at this location";
            case IS_NOT_EMPTY:
                return "The location is not empty";
            case IS_INSIDE_PROJECT:
                return "The location is inside another project";
            case PARENT_DOES_NOT_EXIST:
                return "The parent directory of the location does not exist";
            case PARENT_NOT_WRITABLE:
                return "The parent directory cannot be written to";
        }
        log.warn("Unknown location status '" + status + "'");
        return null;
    }

    /**
     * Runs once while populate builds the form and again on each locationStatusChanged callback,
     * so _projectLocationField must already exist when it is called.
     */
    private void updateLocationDisplay() {
        final LocationStatus status = _controller.getLocationStatus();
        _projectLocationField.setToolTipText(getLocationToolTip(status));
        _projectLocationField.setBorder(getLocationBorder(status));
    }

    private JTextField _projectNameField;
    private JTextComponent _projectLocationField;
    private static final Border VALID_STATUS_BORDER = BorderFactory.createEmptyBorder();
    private static final Border ERROR_STATUS_BORDER = BorderFactory.createLineBorder(new Color(200, 0, 0), 2);
    private JCheckBox _linkBox;
    private JEditorPane _projectAnnotationArea;

    /**
     * Columns 3, 5 and 7 hold the labels, the growing fields and the 16dlu browse button, with 2,
     * 4 and 6 as spacing. Rows 2, 4, 6, 8 and 10 hold the abstract, name, location, link checkbox
     * and the growing annotation area, with gaps in the even-odd rows between them.
     */
    public String[] getLayoutSpecs() {
        String[] specs = new String[2];
        specs[0] = "(B*2)RU, (B*2)RU, pref, (B/2)RU, fill:pref:grow, (B/2)RU, 16dlu, (B*2)RU"; // column
        specs[1] = "HRU, pref, (B*2)RU, pref, (B/2)RU, pref, (B/2)RU, pref, (B/2)RU, fill:100dlu:grow, HRU"; // row
        return specs;
    }

    public PanelBuilder populate(PanelBuilder b, CellConstraints cc) throws BuilderException {
        b.addLabel(RESOURCES.getString("NEW_PROJECT_ABSTRACT"), cc.xyw(2, 2, 6));
        b.addLabel(UIUtilities.toPrompt(RESOURCES.getString("PROJECT_PROPERTIES_NAME")),
                cc.xy(3, 4));
        b.addLabel(UIUtilities.toPrompt(RESOURCES.getString("PROJECT_PROPERTIES_LOCATION")),
                cc.xy(3, 6));
        b.addLabel(UIUtilities.toPrompt(RESOURCES.getString("PROJECT_PROPERTIES_ANNOTATION")),
                cc.xy(3, 10, "left,top"));

        // The controller's name must not be null, since its length is read below to set the
        // selection.
        final String initialName = _controller.getName();
        _projectNameField = new JTextField(initialName, 35);
        // Selects the whole initial name, with the caret at 0 and the dot moved to the end, so the
        // user's first keystroke replaces it.
        final Caret nameCaret = _projectNameField.getCaret();
        nameCaret.setDot(0);
        nameCaret.moveDot(initialName.length());
        final Document nameDocument = _projectNameField.getDocument();
        nameDocument.addDocumentListener(new NameListener());
        b.add(_projectNameField, cc.xy(5, 4));

        // Location edits are not forwarded by a DocumentListener; the field is built on a
        // LocationDocument that is given the controller.
        final StyledDocument locationDocument = new LocationDocument(_controller);
        _projectLocationField = new JTextField(locationDocument, null, 35);
        // Applies the starting status immediately, so an invalid default location shows the red
        // border before any edit.
        updateLocationDisplay();
        b.add(_projectLocationField, cc.xy(5, 6));

        final Action locationBrowserAction = getProjectDirBrowserAction(_projectLocationField);
        JButton projectLocationBrowseButton = new JButton(locationBrowserAction);
        b.add(projectLocationBrowseButton, cc.xy(7, 6));

        _linkBox = new JCheckBox(RESOURCES.getString("NEW_PROJECT_LINK_BOX"));
        // Only user clicks reach this listener, because setSelected does not fire action events.
        final ActionListener linkListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                _controller.setLocationLinkedToName(_linkBox.isSelected());
            }
        };
        _linkBox.addActionListener(linkListener);
        // The box starts checked without telling the controller; it only follows the controller
        // again when nameLocationLinkChanged is called.
        _linkBox.setSelected(true);
        b.add(_linkBox, cc.xy(5, 8));

        // The annotation starts empty, so the controller receives an annotation only after the
        // first edit.
        _projectAnnotationArea = new JEditorPaneWithStringPaste();
        final Document annotationDocument = _projectAnnotationArea.getDocument();
        annotationDocument.addDocumentListener(new AnnotationListener());
        JScrollPane annotationScroll = new JScrollPane(_projectAnnotationArea);
        // With horizontal scrolling disabled, the editor pane is sized to the width of the
        // viewport.
        annotationScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        b.add(annotationScroll, cc.xyw(5, 10, 3));

        // Only the link and status callbacks are overridden; the location insert and remove
        // callbacks keep the adapter's empty bodies.
        final NewProjectControllerListener controllerListener = new NewProjectControllerAdapter() {
            public void nameLocationLinkChanged(boolean locationLinkedWithName) {
                _linkBox.setSelected(locationLinkedWithName);
            }

            public void locationStatusChanged() {
                updateLocationDisplay();
            }
        };
        _controller.addListener(controllerListener);

        JComponent jPanel = b.getPanel();
        jPanel.setName("style:RocheDarkBackground");
        return b;
    }
}
