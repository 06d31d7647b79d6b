/*
 * An editor pane whose paste reads plain text from the system clipboard and passes it through
 * processString before it replaces the current selection. The clipboard is fetched once, in the
 * constructor. If that fetch throws a SecurityException, the field stays null and every paste only
 * logs an error.
 */
package com.melsato.amplicons.view.cells;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JEditorPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JEditorPaneWithStringPaste extends JEditorPane {

	private static final Log log = LogFactory.getLog(JEditorPaneWithStringPaste.class);

	private Clipboard clipboard;

	public JEditorPaneWithStringPaste() {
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

	/**
	 * Returns its input unchanged, and being final here it cannot be overridden. Pasted text is
	 * therefore inserted exactly as read.
	 */
	public final String processString(String inputString) {
		return inputString;
	}

	public final void paste() {
		if(clipboard == null) {
			log.error("No system clipboard");
			return;
		}
		try {
			String text = (String) clipboard.getData(DataFlavor.stringFlavor);
			String pasteString = processString(text);
			// A null result skips the insert. Any failure from getData, such as the string flavor
			// being unavailable, is caught and logged rather than thrown.
			if (pasteString != null) {
				replaceSelection(pasteString);
			}
		} catch(Exception e) {
			log.error("Error during paste " + e);
		}
	}

}
