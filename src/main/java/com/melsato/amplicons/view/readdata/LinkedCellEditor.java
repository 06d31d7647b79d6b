/*
 * Edits the link column of the resource table with a centred check box. It takes an
 * Optional<Boolean> cell value, shows a Some value as the check box state, and hands back a plain
 * Boolean when editing ends.
 */
package com.melsato.amplicons.view.readdata;

import com.melsato.None;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Some;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkedCellEditor extends DefaultCellEditor {

	private final Log log = LogFactory.getLog(getClass());	
	
	private static final long serialVersionUID = -4876644477127417965L;

	public LinkedCellEditor() {
		// DefaultCellEditor has no no-argument constructor, so a throwaway box is passed here and
		// then replaced through the protected editorComponent and delegate fields below.
		super(new JCheckBox());
		
		final JCheckBox checkBox = new JCheckBox();
		checkBox.setOpaque(true);
		checkBox.setHorizontalAlignment(JLabel.CENTER);
		editorComponent = checkBox;
		
		delegate = new EditorDelegate() {

			private static final long serialVersionUID = -2785481755370162282L;

			public void setValue(Object valueObject) {
				@SuppressWarnings("unchecked")
				Optional<Boolean> value = (Optional<Boolean>) valueObject;
				
				OptionalVisitor<Object, Boolean> visitor = 
						new OptionalVisitor<Object, Boolean>() {
					public Object visitSome(Some<Boolean> some) {
						boolean selected = some.object();
						log.debug("Setting selected: " + selected);
						checkBox.setSelected(selected);
						checkBox.setEnabled(true);
						
						return new Object();
					}
					
					// A None value is only logged as a warning and leaves the check box in
					// whatever state it already had.
					public Object visitNone(None<Boolean> none) {
						log.warn("Should never get here");
						return new Object();
					}
				};
				value.accept(visitor);
			}
			
			public Object getCellEditorValue() {
				return checkBox.isSelected();
			}
			
		};
		
		// EditorDelegate's action handling stops editing, so each click commits the new value at
		// once.
		checkBox.addActionListener(delegate);
	}
}
