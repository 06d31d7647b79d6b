/*
 * Table cell editor that puts a borderless button in the cell. Pressing the button opens a modal
 * dialog with a wrapping text area for editing the cell's string. getTableCellEditorComponent must
 * run first, because it stores the table, row, column and starting string that actionPerformed
 * later uses to build the text area and the dialog title. The OK action copies the trimmed text
 * into the editor value. Once showIt returns, the table is told to stop editing if OK was clicked
 * and to cancel otherwise. Editing starts only on a mouse double-click.
 */
package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.ProjectDataRecord;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.analysis.gui.util.SGScrollPane;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

public class PopupCellEditor extends AbstractCellEditor implements
TableCellEditor, ActionListener {

	private static final Resources RESOURCES_COMMON = ResourceFactory.get(UIUtilities.class);

	/**
	 * Default wrap width in characters. countLines also uses it to estimate how many rows wrapped
	 * text takes.
	 */
	public static final int ANNOTATION_MAX_COLUMNS = 40;
	public static final int MAX_COLUMNS = 50;

	/**
	 * Fewest rows the text area gets, even for short or empty text.
	 */
	public static final int MIN_LINES = 2;

	/**
	 * Action command set on the cell button; actionPerformed ignores every other command.
	 */
	protected static final String EDIT_LOWER = "edit";
	protected static final String EDIT_CAPITALIZED = "Edit";

	private JButton button;
	private BasicDialog dialog;

	/**
	 * When set, dialogs are owned by this dialog; when null, they are owned by the frame that
	 * holds the table.
	 */
	private JDialog dialogOwner = null;
	private JTextComponent textComponent;
	private JComponent editor;
	/**
	 * Value handed back to the table by getCellEditorValue. It is set from the cell value on entry
	 * and from the trimmed text on OK.
	 */
	private Object editValue;
	private int maxCol = ANNOTATION_MAX_COLUMNS;
	private int minLines = MIN_LINES;
	private JTable table;
	private int tableRow;
	private int tableColumn;
	private boolean resizable;
	
	/**
	 * The string being edited. It holds the cell value at start and is replaced by the trimmed
	 * text after OK, and it supplies the text area's content.
	 */
	private String stringEditValue;

	/**
	 * Clicks on the button reach this editor's actionPerformed with the edit command.
	 */
	public PopupCellEditor(int minLines, int maxCol, boolean resizable) {
		setMinLines(minLines);
		this.maxCol = maxCol;
		this.resizable = resizable;
		setButton(new JButton());
		getButton().setActionCommand(EDIT_LOWER);
		getButton().addActionListener(this);
		getButton().setBorderPainted(false);
	}

	public PopupCellEditor() {
		this(MIN_LINES, ANNOTATION_MAX_COLUMNS, true);
	}

	/**
	 * OK action for the dialog, labelled from the shared UI resources.
	 */
	public class OKAction extends AbstractAction {
		public OKAction() {
			super(RESOURCES_COMMON.getString("OK"));
		}

		public final void actionPerformed(ActionEvent ae) {
			PopupCellEditor.this.installEditedValue();
		}
	}

	/**
	 * getEditorComponent must have set the text component first, since postProcess reads its text.
	 */
	public final void installEditedValue() {
		String postProcessValue = postProcess(getTextComponent());
		setCellEditorValue(postProcessValue);
	}

	/**
	 * Estimates display rows as one per newline-separated line, plus length / maxCol for each line
	 * longer than maxCol. With maxCol 40, a text made of a 3-character line and a 95-character
	 * line counts 2 + 95/40 = 4. A line exactly maxCol long adds nothing, and split drops trailing
	 * empty lines.
	 */
	public final int countLines(String s) {
		String[] splat = s.split("\n");
		int len = splat.length;
		for (int i = 0; i < splat.length; i++) {
			if (splat[i].length() > maxCol) {
				len += splat[i].length() / maxCol;
			}
		}
		return len;
	}

	/**
	 * Builds a new text area on each button press and records it as the text component that
	 * installEditedValue later reads. Rows are countLines plus one, raised to at least minLines:
	 * two short lines with minLines 2 give 3 rows. Line and word wrap keep long lines within the
	 * width set by maxCol columns.
	 */
	public JComponent getEditorComponent() {
		String toEdit = stringEditValue == null ? "" : stringEditValue;
		JTextArea ta = new JTextAreaWithStringPaste(toEdit);
		setTextComponent(ta);
		ta.setBackground(Colors454.TABLE_DATA_BG);
		ta.setSelectionColor(Colors454.TABLE_DATA_SELECT);
		ta.setColumns(maxCol);
		if (stringEditValue != null) {
			final int newlines = countLines(stringEditValue);
			int rows = newlines + 1;
			if (rows < getMinLines()) {
				rows = getMinLines();
			}
			ta.setRows(rows);
			ta.setText(stringEditValue);
		} else {
			ta.setText("");
			ta.setRows(getMinLines());
		}
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		return new SGScrollPane(ta);
	}

	public void actionPerformed(ActionEvent e) {

		if (EDIT_LOWER.equals(e.getActionCommand())) {
			setEditor(getEditorComponent());
			JDialog owner = getDialogOwner();

			// Without an owner dialog, the modal dialog is parented to the frame containing the
			// table.
			if (null == owner) {
				dialog = new BasicDialog(JOptionPane.getFrameForComponent(table),
						EDIT_CAPITALIZED, getEditor(), true);
			} else {
				dialog = new BasicDialog(owner, EDIT_CAPITALIZED, getEditor(), true);
			}

			dialog.addOK(new OKAction());
			String columnName = table.getModel().getColumnName(tableColumn);
			dialog.setTitle(EDIT_CAPITALIZED + " " + columnName);
			dialog.setResizable(resizable);
			dialog.showIt(BasicDialog.PLACE_AT_MOUSE);
			// Stopping makes the table read getCellEditorValue and store it in the cell.
			// Cancelling leaves the cell as it was.
			if (dialog.isClickedOK()) {
				fireEditingStopped();
			} else {
				fireEditingCanceled();
			}
		}
	}

	/**
	 * Trims surrounding whitespace and keeps the result as stringEditValue, so the trimmed text is
	 * what the editor holds afterwards.
	 */
	protected final String postProcess(JTextComponent text) {
		stringEditValue = text.getText().trim();
		return stringEditValue;
	}

	/**
	 * Asks the model for column -1 of the current row, so it relies on the model answering that
	 * column with the row's record object.
	 */
	public final ProjectDataRecord getProjectDataRecord() {
		return (ProjectDataRecord) getTable().getModel().getValueAt(getTableRow(), -1);
	}

	/**
	 * Casts the cell value to String, so the column must hold strings or null; null becomes an
	 * empty editor value. Unlike its final caller below, this method can be overridden.
	 */
	public void initializeTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		stringEditValue = (String) value;
		setCellEditorValue(stringEditValue == null ? "" : stringEditValue);
	}

	/**
	 * The button is the only component placed in the cell; the real editing happens in the dialog
	 * it opens.
	 */
	public final Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		initializeTableCellEditorComponent(table, value, isSelected, row, column);
		this.table = table;
		this.tableRow = row;
		this.tableColumn = column;
		return getButton();
	}

	public Object getCellEditorValue() {
		return editValue;
	}

	public final void setCellEditorValue(Object o) {
		editValue = o;
	}

	public final boolean isResizable() {
		return resizable;
	}

	/**
	 * Returns true only for a mouse event with two or more clicks, so keyboard and other events
	 * never start editing.
	 */
	public final boolean userClickedEnough(EventObject evt) {
		if (evt instanceof MouseEvent) {
			final int clickCount = 2;
			return (((MouseEvent) evt).getClickCount() >= clickCount);
		}
		return false;
	}

	public boolean isCellEditable(EventObject evt) {
		return userClickedEnough(evt);
	}

	public final int getTableColumn() { return tableColumn; }
	public final void setTableColumn(int tableColumn) { this.tableColumn = tableColumn; }
	public final int getTableRow() { return tableRow; }
	public final void setTableRow(int tableRow) { this.tableRow = tableRow; }

	public final JTable getTable() {
		return table;
	}

	public final void setTable(JTable table) {
		this.table = table;
	}

	public final JTextComponent getTextComponent() {
		return textComponent;
	}

	public final void setTextComponent(JTextComponent textComponent) {
		this.textComponent = textComponent;
	}

	public final int getMaxCol() {
		return maxCol;
	}

	public final JDialog getDialogOwner() {
		return dialogOwner;
	}

	public final void setDialogOwner(JDialog dialogOwner) {
		this.dialogOwner = dialogOwner;
	}

	public final BasicDialog getDialog() {
		return dialog;
	}

	public final void setDialog(BasicDialog dialog) {
		this.dialog = dialog;
	}

	public void setMinLines(int minLines) {
		this.minLines = minLines;
	}

	public int getMinLines() {
		return minLines;
	}

	public void setEditor(JComponent editor) {
		this.editor = editor;
	}

	public JComponent getEditor() {
		return editor;
	}

	public void setButton(JButton button) {
		this.button = button;
	}

	public JButton getButton() {
		return button;
	}

}
