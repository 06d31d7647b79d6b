/*
 * A text area whose paste takes plain text from the system clipboard and replaces the current
 * selection with it, with no processing step. The clipboard is looked up once per instance at
 * construction. When that lookup is refused with a SecurityException, the field stays null and
 * paste only logs.
 */
package com.melsato.amplicons.view.cells;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JTextAreaWithStringPaste extends JTextArea {

	private static final Log log = LogFactory.getLog(JTextAreaWithStringPaste.class);

	private Clipboard clipboard;

	public JTextAreaWithStringPaste() {
		initClipboard();
	}

	/**
	 * Starts with toEdit as the initial text. PopupCellEditor builds its editor text area this
	 * way.
	 */
	public JTextAreaWithStringPaste(String toEdit) {
		super(toEdit);
		initClipboard();
	}

	private void initClipboard() {
		try {
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch(SecurityException se) {
			clipboard = null;
			log.error("Couldn't get the system clipboard " + se);
		}
	}

	public void paste() {
		if(clipboard == null) {
			log.error("No system clipboard");
			return;
		}
		try {
			// Exceptions from getData, such as an unsupported flavor or an I/O error, are logged
			// and the text is left unchanged.
			String text = (String) clipboard.getData(DataFlavor.stringFlavor);
			replaceSelection(text);
		} catch(Exception e) {
			log.error("Error during paste " + e);
		}
	}

}
