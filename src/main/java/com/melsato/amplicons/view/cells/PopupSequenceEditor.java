/*
 * Provides a popup table-cell editor for a PopupSequenceRecord. initializeTableCellEditorComponent
 * stores the record. getEditorComponent then builds a panel: a nucleotide text pane in a scroll
 * pane, with a column ruler on top, a row ruler at the side, a caret-position label in the upper
 * leading corner and a label naming the allowed letters. The text pane's document drops every
 * inserted character other than A/C/G/T (and N when allowN). It sets the shared errorFlag when it
 * drops something and refreshes the labels. Displayed positions are zero-based document offsets
 * plus startPosition, so getEditorComponent must run after initializeTableCellEditorComponent.
 */
package com.melsato.amplicons.view.cells;

import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.analysis.gui.util.SGScrollPane;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PopupSequenceEditor extends PopupCellEditor {
	private final Log log = LogFactory.getLog(getClass());
	private static final Resources RESOURCES = ResourceFactory.get(PopupSequenceEditor.class);

	/** Number given to the first character of this sequence. */
	private int startPosition = 1;
	/**
	 * Set by initializeTableCellEditorComponent; getEditorComponent and the drag and move
	 * listeners read its start position, so it must be non-null before the editor component is
	 * built.
	 */
	private PopupSequenceRecord sequenceRecord;
	
	/** The default font. */
	public static final Font FONT = new Font("monospaced", Font.PLAIN, 16);
	/** For the row and column headers. */
	public static final Font SMALLFONT = new Font("monospaced", Font.PLAIN, 12);
	
	private static final String CURRENTNUCLEOTIDE_STYLENAME = "currentNuc";
	/**
	 * Decides whether N passes the insertion filter and paste cleanup, and which how-to message is
	 * shown.
	 */
	private boolean allowN = true;
	// how many rows on the text box at most.
	private final int maxRows = 20;
	/**
	 * Null until getEditorComponent builds it, which is why updateCornerFromCaret checks it first.
	 */
	private JLabel caretPositionLabel;
	private RowRuler sideRuler;
	private JLabel howToLabel;
	private JPanel editorPanel;
	
	/**
	 * Set by the document's insertString when characters were dropped, cleared at build time and
	 * on every caret move; updateHowTo reads it to style the how-to label.
	 */
	private boolean errorFlag = false;
	
	public PopupSequenceEditor(int maxCol) {
		this(maxCol, true);
	}
	
	public PopupSequenceEditor(int maxCol, boolean allowN) {
		// Uses two rows when only the column count is given.
		this(2, maxCol, allowN);
	}
	
	public PopupSequenceEditor(int rows, int maxCol) {
		this(rows, maxCol, true);
	}
	
	public PopupSequenceEditor(int rows, int maxCol, boolean allowN) {
		super(rows, maxCol, false);
		this.allowN = allowN;
	}

	/** Find the sequence and PopupSequenceRecord, save them. */
	@Override
	public void initializeTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The cast is unchecked, so a value of any other type throws ClassCastException here.
		sequenceRecord = (PopupSequenceRecord) value;
		String stringEditValue = sequenceRecord.getSequence();
		// A null sequence is edited as an empty string.
		setCellEditorValue(stringEditValue == null ? "" : stringEditValue);
	}
	
	/** Index of the first character - normally 1. */
	public final void setStartPosition(int position) {
		startPosition = position;
	}
	
	/** Index of the first character - normally 1. */
	public final int getStartPosition() { return startPosition; }
	
	/**
	 * Builds the editor component which will replace the renderer component
	 * inside JTable: a scroll pane holding the sequence text area, with rulers,
	 * a caret position label and a label telling which characters are allowed.
	 */
	@Override
	public JComponent getEditorComponent() {
		// Clears any error left from an earlier edit session before the new labels are drawn.
		setErrorFlag(false);
		setStartPosition(sequenceRecord.getStartPosition());

		String editSequence = sequenceRecord.getSequence();
		
		// Reads the sequence straight from the record (null becomes empty inside the text area)
		// rather than from the cell editor value set at initialization.
		SequenceTextArea sta = new SequenceTextArea(FONT, editSequence, getMaxCol(), allowN);
		
		// Registers the pane as the text component that updateCornerFromCaret reads the caret
		// from.
		setTextComponent(sta);

		//scroll pane will put the sequenceField in a viewport for us
		SGScrollPane scroller = new SGScrollPane(sta);
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		// the label at the top
		scroller.setColumnHeaderView(makeTopRuler());
		
		setSideRuler(makeSideRuler());
		scroller.setRowHeaderView(getSideRuler());
		
		// the label at the upper trailing corner of the popup
		scroller.setCorner(ScrollPaneConstants.UPPER_TRAILING_CORNER, makeScrollCorner());

		scroller.setBackground(Colors454.TABLE_HEADER);
		
		setEditorPanel(new JPanel());
		getEditorPanel().setLayout(new BorderLayout());
		getEditorPanel().add(scroller, BorderLayout.CENTER);
		
		// Raw zero-based offset right after setText; updateLabels below replaces this text with
		// offset plus startPosition.
		int caretPosition = sta.getCaretPosition();				
		
		setCaretPositionLabel(new JLabel(caretPosition + "", SwingConstants.CENTER));
		getCaretPositionLabel().setForeground(Colors454.TABLE_DATA_FG);
		getCaretPositionLabel().setBackground(Colors454.TABLE_DATA_BG);
		getCaretPositionLabel().setFont(AllGlobal.BOLD_FONT);
		
		getCaretPositionLabel().setOpaque(true);
		getCaretPositionLabel().setToolTipText(RESOURCES.getString("PROJ_EDIT_POSN"));
		scroller.setCorner(ScrollPaneConstants.UPPER_LEADING_CORNER, getCaretPositionLabel());
		getCaretPositionLabel().setFocusable(false); // clicking this label must not take focus from the text area.

		setHowToLabel(new JLabel(allowN ? RESOURCES.getString("PROJ_ONLY_ATGCN") : RESOURCES.getString("PROJ_ONLY_ATGC"), SwingConstants.CENTER));

		getEditorPanel().add(getHowToLabel(), BorderLayout.NORTH);

		// Listeners are attached only once the labels exist, because mousePressed and mouseDragged
		// write to the caret label without a null check.
		sta.addMouseAndKeyListeners(); // look for click/drag
	
		updateLabels();
		

		return getEditorPanel();
	}
	
	protected void updateLabels() {
		updateCornerFromCaret();
		updateHowTo();
	}
	
	/**
	 * Shows the caret offset as a sequence number, e.g. caret 0 with startPosition 1 shows 1.
	 */
	private void updateCornerFromCaret() {
		if (getCaretPositionLabel() == null)
			return;
		
		getCaretPositionLabel().setText((getTextComponent().getCaretPosition() + startPosition) + "");
	}
	
	/**
	 * Switches the how-to label between bold error colouring and normal colouring according to
	 * errorFlag.
	 */
	private void updateHowTo() {
		if (getHowToLabel() == null)
			return;

		if (isErrorFlag()) {
			getHowToLabel().setFont(AllGlobal.BOLD_FONT);
			getHowToLabel().setForeground(Colors454.ERROR_LABEL);
		} else {
			getHowToLabel().setFont(AllGlobal.NORMAL_FONT);
			getHowToLabel().setForeground(Colors454.TABLE_DATA_FG);					
		}		
	}
	
	/** Empty space in the upper trailing corner of the popup. */
	protected final JLabel makeScrollCorner() {
		JLabel comp = new JLabel(" ");
		comp.setFont(FONT);
		comp.setBackground(Colors454.TABLE_HEADER);
		comp.setOpaque(true);
		return comp;
	}
	
	/** Header at the top of the popup - index of characters. */
	protected final JComponent makeTopRuler() {
		// label at the top
		int maxCol = getMaxCol();
		StringBuffer buf = new StringBuffer(maxCol);
		// i follows each column's sequence number modulo 10: multiples of 10 get '|', other
		// multiples of 5 get ':', the rest '.'. For example, startPosition 1 with maxCol 12 gives
		// "....:....|..".
		int i = getStartPosition() % 10;
		
		for (int j = 0; j < maxCol; ++j) {
			if (i % 5 == 0) {
				if (i % 10 == 0)
					buf.append('|'); // bar
				else
					buf.append(':');
			} else {
				buf.append('.');				
			}
			++i;
		}
		JLabel comp = new JLabel(buf.toString());
		comp.setFocusable(false); // clicking the ruler must not take focus from the text area.
		comp.setFont(FONT);
		comp.setBackground(Colors454.TABLE_HEADER);
		comp.setOpaque(true);
		return comp;
	}
	
	/** Ruler down the side of the popup, numbering the rows. */
	private RowRuler makeSideRuler() {
		int ncols = 5;

		RowRuler rr = new RowRuler(ncols, getMaxCol(), FONT, new PositionLabeler() {
			@Override
			public String getPositionLabel(int position) {
				// Row labels are shifted by startPosition in the same way as the corner label.
				return Integer.toString(position + getStartPosition());
			}
		});
		rr.setBackground(Colors454.TABLE_HEADER);
		
		
		// Passes 99999 (10 to the power ncols, minus 1) to the ruler.
		rr.labelToContentPosition((int) Math.pow(10.0, ncols) - 1);
		return rr;
	}
	
	/**
	 * Paste-cleaning layer for the sequence pane; the concrete subclass chooses the N rule through
	 * isNAllowed.
	 */
	private abstract class ACTGNTextPane extends JTextPaneWithStringPaste {

		public abstract boolean isNAllowed();
		
		@Override
		public String processString(String s) {
			// A single character is returned untouched here; the document's insertString still
			// filters it.
			if (s.length() == 1)
				return s;
			
			return isNAllowed() ? processStringNAllowed(s) : processStringNNotAllowed(s);
		}

		public String processStringNNotAllowed(String inputString) {
			String upperString = inputString.toUpperCase();
			// Drops everything that is not an IUPAC nucleotide letter; since the text was
			// upper-cased, the lowercase letters in the class never match.
			String cleanedString = upperString.replaceAll("[^AaCcGgTtUuRrYyKkMmSsWwBbDdHhVvNn]", "");
			String allowedString = cleanedString.replaceAll("[^ACGT]", "");
			
			StringBuilder sb;
			String retValue;
		    // Any IUPAC code other than A/C/G/T, N included, cancels the whole paste. For example,
		    // "ACRT" cleans to "ACRT" but keeps only "ACT", so the lengths differ, an error dialog
		    // shows and null is returned.
		    if (allowedString.length() != cleanedString.length()) {
		    	retValue = null; // cancel paste
		    	sb = new StringBuilder();
				sb.append("Pasted text contains non-A/C/T/G IUPAC codes, which is not allowed\nThe paste will be cancelled");
				JOptionPane.showMessageDialog(this, sb.toString(), "Pasted Sequence Error", JOptionPane.ERROR_MESSAGE);
		    } else if (inputString.length() != cleanedString.length()) {
		    	// input contains both non-allowed chars and allowed. The allowed ones were cleaned up and kept; the
		    	// non-allowed ones were erased. Let the user know that - no cancel.
				int erasedCount = inputString.length() - cleanedString.length();
		    	// Reached when only non-IUPAC characters were dropped. For example, "AC-GT" cleans
		    	// to "ACGT" with erasedCount 1, a warning is shown and "ACGT" is pasted.
		    	sb = new StringBuilder();
		    	if (erasedCount > 0) 
		    		sb.append("Pasted text contains " + erasedCount + " non-IUPAC Nucleotide " + (erasedCount == 1 ? "code" : "codes") + " which will be erased.");
				JOptionPane.showMessageDialog(this, sb.toString(), "Pasted Sequence Warning", JOptionPane.WARNING_MESSAGE);		    	
		    	retValue = cleanedString;
		    } else
		    	retValue = cleanedString;
		    
			return retValue;
		}
		
		public String processStringNAllowed(String inputString) {
			String upperString = inputString.toUpperCase();

			// drop everything that is not an IUPAC nucleotide code
			String cleanedString = upperString.replaceAll("[^AaCcGgTtUuRrYyKkMmSsWwBbDdHhVvNn]", "");

			// replace the IUPAC codes other than A/C/T/G/N with N
			String convertedString = cleanedString.replaceAll("[^ACTGN]", "N");
			StringBuilder sb;
			
			
		    // Warns when anything was erased or converted. For example, "ac-rt" upper-cases to
		    // "AC-RT", cleans to "ACRT" (1 erased) and converts to "ACNT" (0 original Ns, 1
		    // converted), so both sentences are reported.
		    if (!convertedString.equals(cleanedString) || inputString.length() != cleanedString.length()) {
		    	int erasedCount = inputString.length() - cleanedString.length();
		    	int originalNCount = cleanedString.replaceAll("[^N]", "").length();
		    	int convertedNCount = convertedString.replaceAll("[^N]", "").length();
		    	// Counts the IUPAC codes other than A/C/G/T/N that were turned into N.
		    	int addedNs = convertedNCount - originalNCount;
		    	sb = new StringBuilder();
		    	
		    	if (erasedCount > 0) {
		    		sb.append("Pasted text contains " + erasedCount + " non-IUPAC Nucleotide " + (erasedCount == 1 ? "code" : "codes") + " which will be erased.");
			    	if (addedNs > 0)
			    		sb.append("\nIt also");
		    	} 
		    	if (addedNs > 0) {
			    	if (erasedCount == 0)
			    		sb.append("Pasted text");
		    		sb.append(" contains " + addedNs + " non-A/C/G/T/N Nucleotide " + (addedNs == 1 ? "code" : "codes") + " which will be converted to N.");
		    	}
		    	
				JOptionPane.showMessageDialog(this, sb.toString(), "Pasted Sequence Warning", JOptionPane.WARNING_MESSAGE);
			}
		    // Returned even after a warning; this path never cancels the paste.
		    return convertedString;		
		}
		
	}
	
	/** Contains and edits the sequence. */
	public class SequenceTextArea extends ACTGNTextPane {
		private Color happyColor = Color.white;
		private boolean allowN;
		private Dimension prefSize;
		/**
		 * -1 means no hover highlight is applied; otherwise it is the offset whose original
		 * attributes are kept in lastHighlightStyle.
		 */
		private int lastHighlightStylePos = -1;
		private AttributeSet lastHighlightStyle = null;
		
		/** Record for mouse and keyboard navigation listeners. */
		private int saveStartDragCaret;
		
		public SequenceTextArea(Font font, String editSequence, int cols, boolean allowN) {
			this(font, editSequence, cols, allowN, getMinLines(), maxRows);
		}
		
				public SequenceTextArea(Font font, String editSequence, int cols, boolean allowN, int minLines, int maxRows) {
			super();

			this.allowN = allowN;

			// The filtering document is installed before makeStyles and setText, so the highlight
			// style is added to it and the initial text goes through its insertString filter.
			setDocument(new ATGCDocument());
			setBackground(Colors454.TABLE_DATA_BG);
			setSelectionColor(Colors454.TABLE_DATA_SELECT);
			setBorder(null);
			setFont(FONT);

			makeStyles();
			
			setText(editSequence == null ? "" : editSequence);

			FontMetrics fm = getFontMetrics(font);
			int charWidth = fm.charWidth('G');
			int charHeight = fm.getHeight();
			
			// Height is the countLines result plus one, clamped to minLines..maxRows; e.g. a
			// result of 25 with maxRows 20 gives 20 rows. Width is cols times the width of 'G'.
			int rows = minLines;
			if (editSequence != null) {
				int newlines = countLines(editSequence);
				rows = newlines + 1;
				if (rows < minLines)
					rows = minLines;
				if (rows > maxRows)
					rows = maxRows;

			} 
			prefSize = new Dimension(cols * charWidth, rows * charHeight);
			setPreferredSize(prefSize);			
			setEditable(true);
		}

		@Override
		public final Dimension getPreferredScrollableViewportSize() {
			Dimension d = new Dimension(super.getPreferredScrollableViewportSize());
			// Adds 2 pixels in each direction to the preferred viewport size.
			d.width += 2;
			d.height += 2;			
			return d;
		}
		
		 protected final void makeStyles() {
			 StyledDocument doc = (StyledDocument) getDocument();
			 
			 Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

			 // Highlight style for the nucleotide under the mouse.
			 Style s = doc.addStyle(CURRENTNUCLEOTIDE_STYLENAME, null);
			 StyleConstants.setBackground(s, Colors454.CURRENT_NUC_COLOR);
			 StyleConstants.setBold(s, true);			 
		 }

		/**
		 * Restores the saved attributes with replace=true, so the added background and bold are
		 * removed completely.
		 */
		private void clearFloatingHighlight(StyledDocument sd) {
			if (lastHighlightStylePos >= 0) {
				sd.setCharacterAttributes(lastHighlightStylePos, 1, lastHighlightStyle, true);
				lastHighlightStylePos = -1;
			}
		}
		
		private void setFloatingHighlight(StyledDocument sd, int offset) {
			// Copies the attributes so the saved set stays unchanged when the highlight is applied
			// on top of it.
			lastHighlightStyle = sd.getCharacterElement(offset).getAttributes().copyAttributes();
			lastHighlightStylePos = offset;
			sd.setCharacterAttributes(offset, 1, sd.getStyle(CURRENTNUCLEOTIDE_STYLENAME), false);
		}

		/**
		 * Any event will invoke this method and clear any mouseOver highlight.
		 */
		@Override
		public final void processMouseEvent(MouseEvent e) {			
			// Removes the hover highlight before Swing handles the event, so clicks never act on
			// or leave a highlighted character.
			clearFloatingHighlight(getStyledDocument());
			updateCornerFromCaret();			
			super.processMouseEvent(e);
		}

		/**
		 * Process key events.
		 */
		@Override
		public final void processKeyEvent(KeyEvent e) {
			clearFloatingHighlight(getStyledDocument());
			updateCornerFromCaret();
			super.processKeyEvent(e);
		}
		
		/**
		 * Adds mouse and caret listeners to move the highlight and position label when the user moves.
		 */
		public final void addMouseAndKeyListeners() {
			final SequenceTextArea myself = this;
			
			// Removes every motion listener already registered, so selection while dragging is
			// driven only by mouseDragged below.
			for (MouseMotionListener ml : getMouseMotionListeners())
				removeMouseMotionListener(ml);

			MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
			     public void mouseDragged(MouseEvent e) {
				     StyledDocument sd = myself.getStyledDocument();
				     int docLength = sd.getLength();
				     int currentOffset = myself.viewToModel(new Point(e.getX(), e.getY()));
				     // Clamps past-the-end offsets to the last character, keeping the selection
				     // end (offset + 1) inside the document.
				     if (currentOffset >= docLength)
				    	 currentOffset = docLength - 1;
				     
				     int refSeqStart = sequenceRecord.getStartPosition();
				     int referencePosition = currentOffset + refSeqStart;
				     getCaretPositionLabel().setText(referencePosition + "");
				     // The selection always covers both the anchor character and the one under the
				     // mouse: anchor 5 dragged to 2 selects 2..6, and dragged to 8 selects 5..9.
				     boolean draggingLeft = currentOffset < saveStartDragCaret;
				     int selStart = draggingLeft ? currentOffset : saveStartDragCaret;
				     int selEnd = (draggingLeft ? saveStartDragCaret : currentOffset) + 1;
				     myself.setSelectionStart(selStart);
				     myself.setSelectionEnd(selEnd);
				    }
	
				    public void mouseMoved(MouseEvent e) {
				    	Point mousePoint = new Point(e.getX(), e.getY());
				     StyledDocument sd = myself.getStyledDocument();
				     int docLength = sd.getLength();
				     int currentOffset = myself.viewToModel(mousePoint);
				     int referencePosition = currentOffset + sequenceRecord.getStartPosition();
				     
				     clearFloatingHighlight(sd);
				     if (currentOffset >= 0) {
				    	 if (currentOffset < docLength) {
				    		 setFloatingHighlight(sd, currentOffset);
				    	     if (getCaretPositionLabel() != null)
				    	    	 getCaretPositionLabel().setText(referencePosition + ""); 				    		 
				    	 } else
				    		 updateCornerFromCaret();
				     }
				    }
			};
			addMouseMotionListener(mouseMotionListener);
			
			
			MouseListener mouseListener = new MouseAdapter() {
			     public void mousePressed(MouseEvent e) {
				     StyledDocument sd = myself.getStyledDocument();
				     int docLength = sd.getLength();
				     int currentOffset = myself.getCaretPosition();
				     boolean needEndAdjustment = false;
				     // A caret at the very end is treated as pointing at the last character for
				     // the anchor and label; e.g. length 10 and caret 10 give anchor 9.
				     if (currentOffset >= docLength) {
				    	 if (currentOffset == docLength)
				    		 needEndAdjustment = true;
				    	 currentOffset = docLength;
				     }
				     myself.setSelectionStart(currentOffset);
				     myself.setSelectionEnd(currentOffset);
				     log.debug("Setting offset to " + currentOffset);
				     saveStartDragCaret = currentOffset + (needEndAdjustment ? -1 : 0);
				     int seqPosition = saveStartDragCaret + getStartPosition();
	   				 getCaretPositionLabel().setText(seqPosition + "");
				    }

				    public void mouseReleased(MouseEvent e) {
				    	updateLabels();
				    }
			};
			addMouseListener(mouseListener);
			
			
			// Every caret move clears the error flag. An insert fires this during
			// super.insertString, before setErrorFlag runs, so the flag set by that insert
			// survives until the next caret move.
			CaretListener caretListener = new CaretListener() {

				@Override
				public void caretUpdate(CaretEvent e) {
					setErrorFlag(false);
					clearFloatingHighlight(myself.getStyledDocument());
					updateLabels();
				}
				
			};
			addCaretListener(caretListener);
			}
		
		   class ATGCDocument extends DefaultStyledDocument	 {
			   @Override
				public void insertString(int offs,
			            String text,
			            AttributeSet attributes) throws BadLocationException {

			       String converted;
			       boolean error = false;
			       // The first pass throws to detect bad characters; the second pass, without
			       // throwing, returns the filtered text. For example, "AXG" throws, then "AG" is
			       // inserted and the error flag is set.
			       try {
			           converted = convertText(text, true);
			       } catch (NumberFormatException nfE) {
			    	   error = true;
			           converted = convertText(text, false); // call with false so we don't throw
			       }
			       // Inserts with the document's default style and ignores the given attributes,
			       // so new text never inherits the hover highlight.
			       super.insertString(offs, converted, getStyle("default"));
			       
					setErrorFlag(error);
					updateLabels();
			   }
		   }
	
		/**
		 * Upper-cases the text and deletes disallowed characters from the end backwards, so each
		 * deletion leaves the unvisited indices unchanged. The local errorFlag is separate from
		 * the editor's field.
		 */
		public final String convertText(String text, boolean throwOnError) throws NumberFormatException {
			StringBuffer buff = new StringBuffer(text.toUpperCase());
			boolean errorFlag = false;
			for (int i = buff.length() - 1; i >= 0; --i) {
				char ch = buff.charAt(i);
				if (ch != 'A' && ch != 'T' && ch != 'C' && ch != 'G' &&
						// N only when allowed:
						(ch != 'N' || !allowN)) {
					errorFlag = true;
					buff.deleteCharAt(i);
				}
			}
			if (throwOnError && errorFlag) {
				String noGood = "Only ATGC";
				if (allowN)
					noGood += "N";

				noGood += " permitted.";

				throw new NumberFormatException(noGood);
			} else {
				return buff.toString();				
			}
		}

		/**
		 * Returns whether N is allowed in the seq
		 * 
		 * @return Returns the allowN.
		 */
		@Override
		public final boolean isNAllowed() {
			return allowN;
		}

	}

	/**
	 * @return Returns the sideRuler.
	 */
	public final RowRuler getSideRuler() {
		return sideRuler;
	}

	/**
	 * @param sideRuler the sideRuler to set
	 */
	public final void setSideRuler(RowRuler sideRuler) {
		this.sideRuler = sideRuler;
	}

	/**
	 * @param editorPanel the editorPanel to set
	 */
	public void setEditorPanel(JPanel editorPanel) {
		this.editorPanel = editorPanel;
	}

	/**
	 * @return the editorPanel
	 */
	public JPanel getEditorPanel() {
		return editorPanel;
	}
	
	/**
	 * @param howToLabel the howToLabel to set
	 */
	public void setHowToLabel(JLabel howToLabel) {
		this.howToLabel = howToLabel;
	}

	
	/**
	 * @return the howToLabel
	 */
	public JLabel getHowToLabel() {
		return howToLabel;
	}

	/**
	 * @param errorFlag the errorFlag to set
	 */
	public void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}

	/**
	 * @return the errorFlag
	 */
	public boolean isErrorFlag() {
		return errorFlag;
	}

	/**
	 * @param caretPositionLabel the caretPositionLabel to set
	 */
	public void setCaretPositionLabel(JLabel caretPositionLabel) {
		this.caretPositionLabel = caretPositionLabel;
	}

	/**
	 * @return the caretPositionLabel
	 */
	public JLabel getCaretPositionLabel() {
		return caretPositionLabel;
	}
}
