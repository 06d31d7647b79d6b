package com.melsato.amplicons.view.cells;

import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.analysis.gui.util.SGScrollPane;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Modal dialog for editing a short, single-line sequence.
 */
public class SmallSequenceEditor extends PopupSequenceEditor {
	private static final Resources RESOURCES = ResourceFactory.get(SmallSequenceEditor.class);
	
	private PopupSequenceEditor.SequenceTextArea sta;
	private String editValue;

	/**
	 * Create this to get a particular max column number
	 * 
	 * @param maxCol
	 * @param editValue - String to edit at start
	 */
	public SmallSequenceEditor(int maxCol, String editValue) {
		super(1, maxCol);
		
		setValue(editValue);
	}

	public final void setValue(String was) {
		editValue = was;
	}
	
	/**
	 * Show the dialog to edit
	 * 
	 * @param title the dialog title
	 * @return the edited text, or an empty string if the dialog was cancelled
	 */
	public final String showGetValue(String title) {
		JComponent editor = getEditorComponent(); // and also creates the text area
		
		// Builds a modal dialog, so showIt does not return until the dialog is closed.
		BasicDialog dialog = new BasicDialog(getDialogOwner(), "", editor, true/*is modal*/);
		
		dialog.addOK(new PopupCellEditor.OKAction());
		dialog.setTitle(title);
		dialog.setResizable(true);
		
		// This will make JTextArea do an OK action on Enter
		getTextComponent().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent k) {
				if (k.getKeyCode() == KeyEvent.VK_ENTER) {
					dialog.setClickedOK(true);
					dialog.takeDown();
				}
			}
		});
		
		dialog.showIt(BasicDialog.PLACE_AT_MOUSE);
		if (dialog.isClickedOK()) {
			return sta.getText();
		} else {
			return ""; // cancel, nothing to edit
		}
	}
	
	public final JComponent getEditorComponent() {
		// A new text area is made on every call. The sta field always points to the latest one,
		// and that is the one showGetValue reads.
		sta = new PopupSequenceEditor.SequenceTextArea(FONT, editValue, getMaxCol(), false, 1, 1);
		setTextComponent(sta);
		
		SGScrollPane scroller = new SGScrollPane(sta);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroller.setBackground(Colors454.TABLE_HEADER);
		
		setEditorPanel(new JPanel());
		getEditorPanel().setLayout(new BorderLayout());
		getEditorPanel().add(scroller, BorderLayout.CENTER);
		
		setHowToLabel(new JLabel(RESOURCES.getString("PROJ_ONLY_ATGC"), SwingConstants.CENTER));
		getEditorPanel().add(getHowToLabel(), BorderLayout.NORTH);
		
		return getEditorPanel();
	}

	/**
	 * When the error flag is set, the hint label is shown bold in the error colour. Otherwise it
	 * goes back to the normal look.
	 */
	protected final void updateLabels() {
		if (getHowToLabel() != null) {
			if (isErrorFlag()) {
				getHowToLabel().setFont(AllGlobal.BOLD_FONT);
				getHowToLabel().setForeground(Colors454.ERROR_LABEL);
			} else {
				getHowToLabel().setFont(AllGlobal.NORMAL_FONT);
				getHowToLabel().setForeground(Colors454.TABLE_DATA_FG);
			}
		}
	}
}
