/*
 * A text pane that sends all inserted text through processString before the normal
 * replaceSelection. Its paste reads plain text from the system clipboard, and a null string is
 * skipped. processString is overridable and replaceSelection is final. An override therefore
 * applies to pastes and to any other caller of replaceSelection.
 */
package com.melsato.amplicons.view.cells;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JTextPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JTextPaneWithStringPaste extends JTextPane {

	private static final Log log = LogFactory.getLog(JTextPaneWithStringPaste.class);

	private Clipboard clipboard;

	public JTextPaneWithStringPaste() {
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
	 * Identity by default. An override changes every insertion made through replaceSelection.
	 */
	public String processString(String inputString) {
		return inputString;
	}

	public final void paste() {
		if(clipboard == null) {
			log.error("No system clipboard");
			return;
		}
		try {
			String pasteString = (String) clipboard.getData(DataFlavor.stringFlavor);
			if (pasteString != null) {
				replaceSelection(pasteString);
			}
		} catch(Exception e) {
			log.error("Error during paste " + e);
		}
	}

	/**
	 * Final so that no subclass can bypass the processString step.
	 */
	public final void replaceSelection(String content) {
		super.replaceSelection(processString(content));
	}
}
