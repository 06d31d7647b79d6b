/*
 * Builds a form panel asking for a project's name, location and description, with a browse button
 * that fills the location field from a file chooser. getLayoutSpecs supplies the column and row
 * specifications that the cell coordinates in populate index into; populate creates and places the
 * widgets and returns the same builder.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProjectFileSystem;
import com.melsato.analysis.AllGlobal;
import com.melsato.roche.RocheBuilder;
import com.melsato.rochesynth.IconFileChooserHack;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenProject extends RocheBuilder {

    private static final Log log = LogFactory.getLog(OpenProject.class);

    private JTextField projectNameWidget;
    private JTextField projectLocationWidget;
    private JEditorPane projectDescriptionWidget;

    private static final Resources resources = ResourceFactory.get(OpenProject.class);
    private final Resources resources_common = ResourceFactory.get(UIUtilities.class);

    /**
     * The first string lists columns and the second lists rows. Labels sit in column 3 (pref),
     * fields in column 5 (fill:pref:grow) and the browse button in column 7 (16dlu). For example,
     * cc.xy(5,4) puts the name field in column 5, row 4 (pref). Row 8 (fill:100dlu:grow) takes the
     * extra height for the description.
     */
    public final String[] getLayoutSpecs() {
        return new String[] {
                "(B*2)RU, (B*2)RU, pref, (B/2)RU, fill:pref:grow, (B/2)RU, 16dlu, (B*2)RU",
                "HRU, pref, (B*2)RU, pref, (B/2)RU, pref, (B/2)RU, fill:100dlu:grow, HRU" };
    }
    
    public final PanelBuilder populate(final PanelBuilder panelBuilder, final CellConstraints cc) throws BuilderException {

        // The heading spans columns 2 to 7, across the labels, the fields and the button column.
        panelBuilder.addLabel("Please enter the information to create a new amplicons project.", cc.xyw(2,2,6));

        panelBuilder.addLabel("Name:", cc.xy(3,4));
        panelBuilder.addLabel("Location:", cc.xy(3,6));
        // Anchored left and top, so the label stays at the top when row 8 grows taller than one
        // line.
        panelBuilder.addLabel("Description:", cc.xy(3, 8, "left,top"));

        projectNameWidget = new JTextField();
        projectLocationWidget = new JTextField();
        projectDescriptionWidget = new JEditorPane();

        panelBuilder.add(projectNameWidget, cc.xy(5,4));
        panelBuilder.add(projectLocationWidget, cc.xy(5,6));
        panelBuilder.add(new JButton(getProjectDirBrowserAction(projectLocationWidget)), cc.xy(7,6));
        
        final JScrollPane scrollPane = new JScrollPane(projectDescriptionWidget);
        // Horizontal scrolling is disabled; only vertical scrolling is available for the
        // description.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panelBuilder.add(scrollPane, cc.xyw(5, 8, 3));

        final JComponent panel = panelBuilder.getPanel();
        panel.setName("style:RocheDarkBackground");

        return panelBuilder;
    }
    
    /**
     * Builds a new chooser on each click. It accepts files and directories, shown and filtered
     * through the project file-system view and filter. On approval, the canonical path of the
     * selection is written into the given text component. Cancelling, or a failed canonicalisation
     * (which is logged), leaves the field unchanged.
     */
    private AbstractAction getProjectDirBrowserAction(final JTextComponent result) {

        final AbstractAction action = new AbstractAction() {

            public void actionPerformed(final ActionEvent e) {
                // UIManager.put changes a global UI default, so this read-only setting also
                // applies to file choosers created later; it is set before construction so this
                // chooser picks it up.
                UIManager.put("FileChooser.readOnly", Boolean.TRUE);
                final JFileChooser f = new IconFileChooserHack();
                f.setFileView(AmpliconProjectFileSystem.makeFileViewForOpen());
                f.setFileFilter(AmpliconProjectFileSystem.makeFileFilterForOpen());
                f.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                f.setDialogTitle("Project Location");
                // The approve button's label comes from the "OK" key of the common UIUtilities
                // resources.
                final int retval = f.showDialog(AllGlobal.mainFrame, resources_common.getString("OK"));
                if (retval == JFileChooser.APPROVE_OPTION) {
                    try {
                        result.setText(f.getSelectedFile().getCanonicalPath());
                    } catch (IOException e1) {
                        log.error(e1);
                    }
                }
            }
        };

        // The button shows the "open_small" icon with a tooltip rather than a text label.
        action.putValue(AbstractAction.SMALL_ICON, resources.getIcon("open_small"));
        action.putValue(AbstractAction.SHORT_DESCRIPTION, "Choose a project");

        return action;
    }
}
