/*
 * Lays out a form with a name field and a scrollable annotation editor, both filled from a project
 * description when the form is populated. Nothing is written back until commit is called, which
 * copies the trimmed name and the annotation text into the description. populate must run before
 * commit, since commit reads the fields that populate creates.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProjectDescription;
import com.melsato.amplicons.view.cells.JEditorPaneWithStringPaste;
import com.melsato.roche.RocheBuilder;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;
import com.melsato.ui.builder.BuilderException;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public final class ProjectDescriptionPropertiesBuilder extends RocheBuilder {
	private final Resources resources = ResourceFactory.get(getClass());
	private final AmpliconProjectDescription _projectDescription;
	private JTextField _nameField;
	private JEditorPane _annotationPane;
	
	public ProjectDescriptionPropertiesBuilder(AmpliconProjectDescription projectDescription) {
		_projectDescription = projectDescription;
	}
	
    /**
     * The first spec gives the columns and the second the rows. Labels sit in column 3 and inputs
     * in column 5, on rows 2 and 4. Column 5 grows with the panel, and the annotation row starts
     * at 160dlu and grows.
     */
    protected String[] getLayoutSpecs() {
        return new String[] { "(B*2)RU, (B*2)RU, pref, (B/2)RU, fill:pref:grow, (B*2)RU",
                "HRU, pref, (B/2)RU, fill:160dlu:grow, HRU"};
    }
    
    protected PanelBuilder populate(PanelBuilder panelBuilder, CellConstraints constraints) throws BuilderException {
    	panelBuilder.addLabel(UIUtilities.toPrompt(resources.getString("PROJECT_PROPERTIES_NAME")), constraints.xy(3, 2));
    	// The annotation label is aligned left and top, so it stays beside the first line of text
    	// when the editor row grows tall.
    	panelBuilder.addLabel(UIUtilities.toPrompt(resources.getString("PROJECT_PROPERTIES_ANNOTATION")), constraints.xy(3, 4, "left,top"));
    	
    	// The 48 sets the field's preferred width in columns.
    	_nameField = new JTextField(_projectDescription.getName(), 48);
    	panelBuilder.add(_nameField, constraints.xy(5, 2));
    	_annotationPane = new JEditorPaneWithStringPaste();
    	_annotationPane.setText(_projectDescription.getAnnotation());
    	JScrollPane annotationScroller = new JScrollPane(_annotationPane);
    	panelBuilder.add(annotationScroller, constraints.xy(5, 4));
    	
    	JPanel panel = panelBuilder.getPanel();
        panel.setName("style:RocheDarkBackground");
        return panelBuilder;
    }
    
    public void commit() {
    	// Only the name is trimmed, for example "  Run A " is stored as "Run A"; the annotation is
    	// stored exactly as typed.
    	_projectDescription.setName(_nameField.getText().trim());
    	_projectDescription.setAnnotation(_annotationPane.getText());
    }
}
