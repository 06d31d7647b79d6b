package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.BasicDialog;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.analysis.gui.util.SGScrollPane;
import com.melsato.analysis.gui.util.TableLayout;
import com.melsato.analysis.gui.util.TableLayoutConstraint;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariantActionListEditor extends AmpliconRangeEditor {
    private final Log log = LogFactory.getLog( this.getClass());
    
    private static final Resources RESOURCES = ResourceFactory.get( VariantActionListEditor.class);
    private static final Resources RESOURCES_COMMON = ResourceFactory.get( UIUtilities.class);

    /**
     * The record being edited, shared by every listener; it is replaced by
     * initializeTableCellEditorComponent and popItUp and is otherwise mutated in place.
     */
    private VariantActionListRecord actions;
    
    // in lines
    final private int maxRows = 12;
    
    /**
     * Column count passed to the JTextField that holds the action string.
     */
    final private int specifierWidth = 45;

    // must be visible from inner anon classes
    private JTextField specifier;
    private JLabel parseErrorsExist;
    private JTextArea parseErrorTA;
    private JScrollPane parseErrorSP;
    private JPanel parsewin;
    private SGScrollPane scroller;
    /**
     * Set by any typed key and cleared by readNewActions; a focus loss reparses only while this is
     * true. Programmatic setText fires no keyTyped, so it never sets this flag.
     */
    private boolean isSpecifierChangedSinceLastParse = false;

    // style names
    private static final String defStyle = "default";
    /**
     * Same name as the default style, which is also StyleContext's default style name, so clear
     * actions and unknown action codes render without a coloured background.
     */
    public static final String pseudoStyle = "default";
    private static final String replaceStyle = "replace";
    private static final String insertStyle = "insert";
    private static final String deleteStyle = "delete";
    private static final String matchStyle = "match";

    /**
     * Only the label drawn on the clear button; the action code that button stores is 'p'.
     */
    private static final char CLEAR_BUTTON_CHAR = 'x';

    // #bases
    private final static int selInsertLenMax = 1;
    /**
     * Match, delete and clear accept a selection of any positive length.
     */
    private final static int selOtherLenMax = Integer.MAX_VALUE;
    /**
     * Passed as the first SmallSequenceEditor argument for inserts, where substitutes pass 1.
     */
    private final static int defInsertLen = 40;

    /**
     * Set by mouse release when the selection starts inside an inserted action, and passed to
     * replaceRange so the merge can account for that insert.
     */
    private boolean replacePrecedingInsert;
    /**
     * Action under the last mouse-released selection: the action at the end by default, or the one
     * at the start when that one is an insert. Keyboard selection changes do not update it.
     */
    private VariantOneActionRecord selStartAct;
    /**
     * True only after selCheck found the selection covers exactly one whole insert or substitute;
     * the button handlers then prefill the dialog with its old value.
     */
    private boolean useSelStartAct;

    public VariantActionListEditor(int maxCol) { super(maxCol); }

    // ----------------------------------------------------------------------
    // create TableLayoutConstraint
    // ----------------------------------------------------------------------
    @Override
    protected final TableLayoutConstraint tlc(int row, int col) {
        return new TableLayoutConstraint(row,col);
    }

    // ----------------------------------------------------------------------
    // update the actions record
    // ----------------------------------------------------------------------
    @Override
    public final void initializeTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The value must be a VariantActionListRecord or this cast throws ClassCastException.
        actions = (VariantActionListRecord)value;
    }

    /**
     * Returns the same instance the editor mutated, not a copy.
     */
    @Override
    public final Object getCellEditorValue() { return actions; }

    // ----------------------------------------------------------------------
    // show editor dialog
    // ----------------------------------------------------------------------
    public final boolean popItUp(VariantActionListRecord a) {
        actions = a;
        // A fresh editor component is built on every popup, so fields such as specifier and
        // scroller are reassigned each time.
        setEditor(getEditorComponent());
        setDialog(new BasicDialog(JOptionPane.getFrameForComponent(getTable()),"Edit", getEditor(), true));
        // The OK action's own actionPerformed is empty; whether OK was chosen is read back from
        // the dialog after showIt returns.
        getDialog().addOK(new VariantActionListEditor.OKAction());
        getDialog().setTitle("Edit " + a.getTitleLabel());
        getDialog().setResizable(isResizable());
        getDialog().addCancel();
        getDialog().showIt(0);
        return getDialog().isClickedOK();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Other action commands are ignored.
        if ("edit".equals(e.getActionCommand())) {
            if (popItUp(actions)) {
                // Stores the field text exactly as shown when the dialog closed, then ends editing
                // so the table reads getCellEditorValue.
                actions.setApprovedActionText(specifier.getText());
                fireEditingStopped();
            }
            else
                fireEditingCanceled();
        }
    }

    // ----------------------------------------------------------------------
    // Input required if
    //       1) Enter is pressed in the specifier
    //       2) focus lost from the specifier.
    //
    // If called from the action listener then fromFocus == false and do
    //     check for parse errors.
    // If called from the focus listener then fromFocus == true and don't
    //     check for parse errors.
    // ----------------------------------------------------------------------
    private void readNewActions(final boolean fromFocus) {
        // Remembers the vertical scroll position first, because redrawing the sequence area resets
        // the text and would move the view.
        final JScrollBar vertScroll = scroller.getVerticalScrollBar();
        final int vertScrollValue = vertScroll.getValue();
        // Parses the field text into the actions record, replacing its previous action list.
        actions.fromString(specifier.getText());
        setSequenceArea();
        // Only Enter refreshes the error panel; a focus loss reparses quietly so leaving the field
        // does not pop up messages.
        if (!fromFocus)
            setParseErrors();
        // Replaces what the user typed with the record's normalised form of the parsed actions.
        specifier.setText(actions.goodString());
        this.isSpecifierChangedSinceLastParse = false;
        // Restoring later on the event thread lets the layout triggered by the new text finish
        // before the old position is set back.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() { vertScroll.setValue(vertScrollValue); }
        });
    }
    
    private void updateSideRuler() { 
        // Sizes the row labels to the current document length so they line up with the redrawn
        // text.
        getSideRuler().updateToContentPosition(getTextComponent().getDocument().getLength());
        jiggleVerticalScrollbar();
    }

    // ----------------------------------------------------------------------
    // entry field for the list of actions
    // ----------------------------------------------------------------------
    @Override
    public final JPanel makeEntryWidgets() {
        // Requires actions to be set already, since the field is filled from actions.goodString().
        final JPanel entryWidgets = new JPanel(new FlowLayout(FlowLayout.CENTER));
        final JLabel label;
        entryWidgets.add( label = new JLabel( RESOURCES.getString( "VARACT_ACTIONS") ));
        entryWidgets.add( specifier = new JTextField(specifierWidth));

        label.setToolTipText( RESOURCES.getString( "VARACT_ACTIONS_TOOLTIP") );
        specifier.setToolTipText( RESOURCES.getString( "VARACT_ACTIONS_TOOLTIP") );
        specifier.setText(actions.goodString());
        KeyAdapter keyListener = new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                isSpecifierChangedSinceLastParse = true;
            }
        };
        // Enter in the field parses and shows errors.
        ActionListener startListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                readNewActions(false);
            }
        };
       // Leaving the field reparses only if keys were typed since the last parse, so simple focus
       // changes do not rewrite the field.
       FocusListener startFocusListener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (isSpecifierChangedSinceLastParse)
                    readNewActions(true);
            }
        };
        specifier.addKeyListener(keyListener);
        specifier.addActionListener(startListener);
        specifier.addFocusListener(startFocusListener);
        specifier.setSelectionColor( Colors454.TABLE_DATA_SELECT);
        return entryWidgets;
    }
    
    @Override
    public final boolean isCellEditable(EventObject evt) { return userClickedEnough(evt); }
    
    //  Makes side ruler for text area  
    private RowRuler makeSideRuler() {
       // Seven columns wide; each row label comes from actions.getDisplayLabel, so rows are
       // numbered in the action list's coordinates rather than as raw text offsets.
       final int ncols = 7;
       final RowRuler rr =  new RowRuler(ncols, getMaxCol(), FONT, new PositionLabeler() {
           public String getPositionLabel(int position) { return actions.getDisplayLabel(position); }});
       rr.setBackground(Colors454.TABLE_HEADER);
       return rr; 
   }  


    // ----------------------------------------------------------------------
    // main window
    // ----------------------------------------------------------------------
    @Override
    public final JComponent getEditorComponent() {

        // Build the main window, which is a JtextArea in a scrollpane.

        ReferenceSequence refSeqObj = actions.getVariant().getReferenceSeq();
        // Display labels and rulers count from the reference sequence's own start position.
        setStartPosition(refSeqObj.getStartPos());
        String refSeq = refSeqObj.getSequence();

        // make the window large enough to show the entire sequence, but...
        int newlines = countLines(refSeq);

        // at least two lines
        if (newlines < 2) newlines = 2;
        
        // Visible height is clamped to 2..maxRows lines; for example a 30-line sequence shows 12
        // rows with the rest scrolled, and a 1-line sequence shows 2.
        if (newlines > maxRows) newlines = maxRows;

        // each entry in the scrollpane is physically a JTextArea. Remember it.
        SequenceTextArea sta = new SequenceTextArea(FONT, refSeq, getMaxCol(), newlines);
        // Registered here because every other method reaches the sequence area through
        // getTextComponent and casts it back to SequenceTextArea.
        setTextComponent(sta);
        sta.setToolTipText( RESOURCES.getString( "VARACT_SEQAREA_TOOLTIP" )); 

        scroller = new SGScrollPane( sta );
        // The scrollbar is always present, which keeps the width fixed and gives
        // jiggleVerticalScrollbar a bar to move.
        scroller.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
        scroller.setColumnHeaderView( makeTopRuler());
        RowRuler sideRuler = makeSideRuler();
        setSideRuler(sideRuler);
        scroller.setRowHeaderView(sideRuler); 
        // must be set before updateToContentPosition() is called.
        scroller.getRowHeader().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        scroller.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        // The ruler tracks this scroll pane so its labels follow vertical scrolling.
        sideRuler.setParentScrollPane(scroller);
        scroller.setCorner( SGScrollPane.UPPER_TRAILING_CORNER, makeScrollCorner());
        scroller.setBackground( Colors454.TABLE_HEADER);
        // Starts the view at the top-left of the sequence.
        sta.scrollRectToVisible(new Rectangle(0,0,10,10));

        int row = 0;

        // The grid has three rows: the entry field in row 0, column 1; the tools in column 0
        // beside the scroller in row 1; and the error panel and legend in row 2, column 1.
        setEditorPanel(new JPanel()); 
        getEditorPanel().setLayout( new TableLayout());
       
        // the list of actions being built, e.g., "3s45i93d99p"
        getEditorPanel().add( makeEntryWidgets(), tlc(row, 1));
        row += 1;

        final JPanel buttonPanel = makeTools();
        getEditorPanel().add( buttonPanel, tlc(row, 0));
        getEditorPanel().add( scroller, tlc(row, 1));
        row += 1;

        final JPanel bottomPanel = new JPanel( new BorderLayout());

        // a rectangle where error messages appear
        this.parsewin = new JPanel( new TableLayout());
        // The error panel has two rows: a message label above a scrolling text area.
        int prow = 0;
        this.parseErrorsExist = new JLabel("", SwingConstants.LEFT);
        parsewin.add( parseErrorsExist, tlc(prow, 0));
        prow += 1;

        this.parseErrorTA = new JTextArea();

        // smaller font than the default
        this.parseErrorTA.setFont(SMALLFONT);

        this.parseErrorTA.setSelectionColor( Colors454.TABLE_HEADER);

        // Four rows of 60 columns sets the size the error area asks for.
        this.parseErrorTA.setRows(4);
        this.parseErrorTA.setColumns(60);
        this.parseErrorTA.setWrapStyleWord(true);
        this.parseErrorSP = new JScrollPane( this.parseErrorTA);
        parsewin.add( parseErrorSP, tlc(prow, 0));

        // Shows the current parse errors or hides the panel when there are none.
        setParseErrors();
               
        bottomPanel.add( parsewin, BorderLayout.WEST);
        bottomPanel.add( makeLegend(), BorderLayout.EAST);
        getEditorPanel().add( bottomPanel, tlc(row, 1));

        // caret position label in the upper leading corner

        final int curposn = sta.getCaretPosition();        
        // Starts as the raw caret offset; updateLabels at the end replaces it with the display
        // label.
        setCaretPositionLabel(new JLabel( curposn+"", SwingConstants.CENTER));
        getCaretPositionLabel().setForeground( Colors454.TABLE_DATA_FG);
        getCaretPositionLabel().setBackground( Colors454.TABLE_DATA_BG);
        getCaretPositionLabel().setFont( AllGlobal.BOLD_FONT);
        getCaretPositionLabel().setOpaque( true);
        getCaretPositionLabel().setToolTipText( RESOURCES.getString( "PROJ_EDIT_POSN"));
        scroller.setCorner( SGScrollPane.UPPER_LEADING_CORNER,
                            getCaretPositionLabel());
        // Any caret move clears the error flag and refreshes the position label.
        sta.addCaretListener( new CaretListener() {
            public void caretUpdate( CaretEvent e) {
                setErrorFlag(false);
                updateLabels();
            }});
        // Must come after the scroller and side ruler exist, because it updates the ruler and
        // scrollbar.
        setSequenceArea();
        updateLabels();
        return getEditorPanel();
    }

    // ----------------------------------------------------------------------
    // add a button that calls the named method of the target by reflection
    // ----------------------------------------------------------------------
    protected final void addButton( /*@in@*/ JPanel container,
                                    /*@in@*/ String label,
                                    /*@in@*/ Color color,
                                    /*@in@*/ Object target,
                                    /*@in@*/ String methodName,
                                              String tooltip,
                                              int row) {

        // getMethod finds only public no-argument methods, which is why the do*Button handlers are
        // public. If the name is not found, the error is logged and no button is added.
        try {
            final Method m = target.getClass().getMethod(methodName);
            final JButton button = new JButton(new ImageIcon(createButtonImage(color,label)));
            button.setToolTipText(tooltip);
            button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // An empty argument array, matching the no-argument lookup above.
                        final Object[] sig = new Object[0];
                        try {
                            // Exceptions thrown by the handler arrive wrapped by reflection and
                            // are logged, not rethrown.
                            m.invoke(target,sig);
                        } catch (final Exception ex) {
                            log.error(ex.getMessage(),ex);
                        }
                    }
                });
            container.add(button,tlc(row,0));
        } catch (NoSuchMethodException e) { log.error( e.getMessage(),e); }
    }

    // ----------------------------------------------------------------------
    // The tool bar buttons created are buffered images created with the
    // following code.
    // ----------------------------------------------------------------------
    private Image createButtonImage(/*@in@*/Color color, String label) {
        // Buttons are 16 by 14 pixel images filled with the action's colour.
        final int w = 16;
        final int h = 14;
        BufferedImage image = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0,0,image.getWidth(),image.getHeight());
        
        // upper left
        g.setColor(color.darker().darker().darker());
        g.drawLine(0,h,0,0);
        g.drawLine(0,0,w,0);

        // lower right
        g.setColor(color.brighter().brighter().brighter());
        g.drawLine(0,w,h,w);
        g.drawLine(h,w,0,h);

        // Text colour and font come from getButton, so the letters match that button's look.
        g.setColor( getButton().getForeground());
        final Font font = getButton().getFont();
        g.setFont(font);
        final FontRenderContext frc = new FontRenderContext(null,true,true);
        final Rectangle2D rect = font.getStringBounds(label,frc);
        // Centres the label horizontally: a label 8 pixels wide gives x = (16-8)/2 = 4, drawn at x
        // 5 with its baseline at y 12.
        int x = (int)(((double)w-rect.getWidth())/2.0);
        g.drawString(label,x+1,12);
        return image;
    }
    
    // ----------------------------------------------------------------------
    // the edit tools (buttons and their tooltips)
    // ----------------------------------------------------------------------
    protected final JPanel makeTools() {
        final JPanel buttons = new JPanel();

        buttons.setLayout( new TableLayout( false,false,0,0,0,0));
        // One button per row, top to bottom: match, substitute, insert, delete and clear.
        int row = 0;

	// match
        addButton( buttons, 
		"m", 
		Colors454.VARACT_MATCH,
                this,
                "doMatchButton",
                RESOURCES.getString( "VARACT_BUTTON_MATCH_TOOLTIP"),
		row );
        row += 1;

        // replace
        addButton( buttons, 
                "s", 
                Colors454.VARACT_REPLACE,
                this,
                "doReplaceButton",
                RESOURCES.getString( "VARACT_BUTTON_REPLACE_TOOLTIP"), 
		row );
        row += 1;

        // insert
        addButton( buttons,
                "i", 
                Colors454.VARACT_INSERT,
                this,
                "doInsertButton",
                RESOURCES.getString( "VARACT_BUTTON_INSERT_TOOLTIP"), 
		row );
        row += 1;

        // delete
        addButton( buttons, 
                "d", 
                Colors454.VARACT_DELETE,
                this,
                "doDeleteButton", 
                RESOURCES.getString( "VARACT_BUTTON_DELETE_TOOLTIP"), 
		row );
        row += 1;

        // clear (unchanged)
        addButton( buttons, 
                CLEAR_BUTTON_CHAR + "", 
                Color.white,
                this,
                "doClearButton",
                RESOURCES.getString( "VARACT_BUTTON_CLEAR_TOOLTIP"), 
		row );

        buttons.setVisible(true);
        // Placing the buttons at NORTH keeps them at the top when the row is taller than they are.
        final JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(buttons, BorderLayout.NORTH);
        return buttonPanel;
    }
    
    // ----------------------------------------------------------------------
    // match button
    // ---------------------------------------------------------------------- 
    public final void doMatchButton() {
	// Match takes any non-empty selection.
	doRangeButton('m');
    }

    /**
     * Shared by match, delete and clear, which cover a range of one or more characters.
     */
    private void doRangeButton(final char action) {
        if (selCheck( 1, selOtherLenMax, action,
                      RESOURCES.getString( "VARACT_NOTHING_SELECTED"))) {

            final VariantOneActionRecord newact = new VariantOneActionRecord();
            newact.setAction(action);
            final SequenceTextArea sta = (SequenceTextArea)getTextComponent();
            final int saveStart = sta.getSelectionStart();
            final int saveEnd = sta.getSelectionEnd();
            // Selection offsets are converted to action positions: begin from the first selected
            // character and end from the last, because the selection end is exclusive. For
            // example, offsets 10..15 give begin from 10 and end from 14.
            newact.setBegin(actions.getActPosn(saveStart));
            newact.setEnd(actions.getActPosn(saveEnd-1));
            putAction(newact, saveStart, saveEnd);
        }
    }

    // ----------------------------------------------------------------------
    // only refresh the screen if the action was successful.
    // ----------------------------------------------------------------------
    private void putAction( /*@in@*/ VariantOneActionRecord newact,
                                   int saveStart,
                                   int saveEnd) {
        // Keeps the current field text so a failed merge can put it back.
        final SequenceTextArea sta = (SequenceTextArea)getTextComponent();
        final String saveActions = specifier.getText();

        // replaceRange merges the new action into the list and reports whether it succeeded; the
        // screen is rebuilt only on success.
        if (actions.replaceRange(newact,replacePrecedingInsert)) {
            // On success the field gets the merged list, and readNewActions reparses it and
            // refreshes the error panel.
            specifier.setText(actions.goodString());
            readNewActions(false);  // calls setParseErrors(), so don't need below
            // Collapses the selection to a caret at the old start. End, then start, then end again
            // are needed because setSelectionStart must not exceed the current end and
            // setSelectionEnd must not fall below the current start.
            sta.setSelectionEnd(saveStart);
            sta.setSelectionStart(saveStart);
            sta.setSelectionEnd(saveStart);
        } else {
            // the error message doesn't make it into the action list!
            setParseErrors();
            // Restores the text from before the attempt and reparses quietly, so the error panel
            // keeps its message.
            specifier.setText(saveActions);
            readNewActions(true);
            sta.requestFocus();
            // Reselects the original range in the same end, start, end order, so the user can
            // retry on the same bases.
            sta.setSelectionEnd(saveEnd);
            sta.setSelectionStart(saveStart);
            sta.setSelectionEnd(saveEnd);
        }
    }

    // ----------------------------------------------------------------------
    // replace
    // ----------------------------------------------------------------------
    public final void doReplaceButton() {
        // Needs exactly one selected character, unless selCheck finds the selection covers a whole
        // existing insert or substitute.
        if (selCheck( 1,
                      selInsertLenMax,'s',RESOURCES.getString( "VARACT_TOO_MUCH_FOR_SUB"))) {
            String oldval = "";
            final SequenceTextArea sta = (SequenceTextArea)getTextComponent();
            final int saveStart = sta.getSelectionStart();
            final int saveEnd = sta.getSelectionEnd();
            // When an existing substitute is selected, its replacement base prefills the dialog;
            // an existing insert cannot be substituted over.
            if (selStartAct != null && useSelStartAct) {
                if (selStartAct.getAction() == 's')
                    oldval += selStartAct.getChangeTo();
                else if (selStartAct.getAction() == 'i') {
                    setButtonError( RESOURCES.getString( "VARACT_INVALID_OVER_INS"));
                    return;
                }
            }
            final SmallSequenceEditor sse = new SmallSequenceEditor(1,oldval);
            sse.setDialogOwner(getDialog());
            String answer = sse.showGetValue(RESOURCES.getString( "VARACT_ENTER_SUB") );
            // An empty answer cancels without any change.
            if (answer.length() == 0) return;
            final VariantOneActionRecord newact = new VariantOneActionRecord();
            newact.setAction('s');
            answer = answer.trim();
            // Only the first character of the trimmed answer becomes the new base.
            final char onechar = answer.charAt(0);
            newact.setChangeTo(onechar);
            // Position is taken from the selection start at this moment, after the dialog has
            // closed.
            newact.setBegin(actions.getActPosn(sta.getSelectionStart()));
            putAction(newact, saveStart, saveEnd);
            // For a longer answer such as "AC", A is still applied and a one-base-only message is
            // shown afterwards.
            if (answer.length() > 1) {
                setButtonError( RESOURCES.getString( "VARACT_ENTER_SUB_ONE_ONLY_ERROR" ));
            }
        }
    }
    
    
    // ----------------------------------------------------------------------
    // Inducing a small jiggle in the scrollbar's position forces an
    // immediate recalculation, which is normally delayed until the first
    // use.
    // ----------------------------------------------------------------------
    private void jiggleVerticalScrollbar() {
        // Runs later on the event thread. It moves the bar one unit toward its interior and back,
        // so a bar at its minimum of 0 goes to 1 and then returns to 0.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                final JScrollBar vertScroll = scroller.getVerticalScrollBar();
                final int currValue = scroller.getVerticalScrollBar().getValue();
                final int newValue =
                    currValue == vertScroll.getMinimum() ? currValue + 1 : currValue - 1;
                vertScroll.setValue(newValue);
                vertScroll.setValue(currValue);
            }
        });
    } 

    // ----------------------------------------------------------------------
    // insert
    // ----------------------------------------------------------------------
    public final void doInsertButton() {
        // Same selection limits as substitute; inserts are anchored at a single position.
        if (selCheck( 1,
                      selInsertLenMax, 
                      'i',  RESOURCES.getString( "VARACT_TOO_MUCH_FOR_INS"))) {
        // cursor location
            String oldval = "";
            final SequenceTextArea sta = (SequenceTextArea)getTextComponent();
            final int saveStart;
            final int saveEnd;

            saveStart = sta.getSelectionStart();
            saveEnd = sta.getSelectionEnd();
            
            // When a whole existing insert is selected, its inserted text prefills the dialog for
            // editing.
            if (selStartAct != null && useSelStartAct && selStartAct.getAction() == 'i') 
                oldval = selStartAct.getInsert();
            
            final SmallSequenceEditor sse = new SmallSequenceEditor(defInsertLen,oldval);
            sse.setDialogOwner(getDialog());
            final String answer = sse.showGetValue(RESOURCES.getString( "VARACT_ENTER_INS"));
            // An empty answer cancels without any change.
            if (answer.length() == 0) return;
            
            final VariantOneActionRecord newact = new VariantOneActionRecord();
            newact.setAction('i');
            // The full answer is stored as the inserted text, unlike substitute, which keeps one
            // character.
            newact.setInsert(answer);
            
            // Only the begin position is set; an insert has no end position.
            newact.setBegin(actions.getActPosn(sta.getSelectionStart()));
            putAction(newact, saveStart, saveEnd);
        }
    }

    // ----------------------------------------------------------------------
    // delete button.
    // ----------------------------------------------------------------------
    public final void doDeleteButton() { doRangeButton('d'); }

    // ----------------------------------------------------------------------
    // "clear" button.
    // ---------------------------------------------------------------------- 
    public final void doClearButton() { doRangeButton('p'); }
    
    // ----------------------------------------------------------------------
    // Check if the selected length is within the given range. If not, display
    // an error message. If so, clear the error message.
    // ----------------------------------------------------------------------
    private boolean selCheck( int min, int max, char op, String message ) {
        // Focusing the sequence area keeps the selection visible while any message is shown.
        final SequenceTextArea sta = (SequenceTextArea)getTextComponent();
        sta.requestFocus();

        final String sel = sta.getSelectedText();
        int selLen = 0;
        // No selection counts as length 0, which fails every minimum of 1.
        if (sel != null) selLen = sel.length();

        // single character selection.  Special error check as could be thinking of
        // overlaying an inserted word and not know.
        if (max == 1) {
            // A single-base operation is also allowed when the selection exactly covers an
            // existing insert or substitute, for example all 5 bases of an insert. It then flags
            // useSelStartAct so the handler can prefill the old value.
            if (selStartAct != null && (selStartAct.getAction() == 'i' || selStartAct.getAction() == 's') && 
                selLen == selStartAct.getLength()) {
                useSelStartAct= true;
                setButtonError("");
                return true;
            }
        }
        // only a clear is allowed over an inserted portion
        else if (selStartAct != null && selStartAct.getAction() == 'i' && op != 'p') {
            setButtonError( RESOURCES.getString( "VARACT_INVALID_OVER_INS"));
            return false;
        }

        // Any path reaching here clears the prefill flag from an earlier check.
        useSelStartAct = false;
        // For example, substitute with 3 bases selected and no covered action fails because 3 > 1,
        // and a 5-base match passes.
        if (selLen < min || selLen > max) { 
            setButtonError(message);
            return false; 
        } 
        else {
            setButtonError("");
            return true;
        }
    }

    // ----------------------------------------------------------------------
    // Shows the message in the error panel, or hides the panel if the
    // message is empty.
    // ----------------------------------------------------------------------
    protected final void setButtonError(String message) {
        // An empty message hides the whole error panel, which also hides any parse errors shown
        // there.
        if (message.length() == 0) this.parsewin.setVisible(false);
        else {
            this.parsewin.setVisible(false);
            this.parseErrorsExist.setText(message);
            this.parseErrorTA.setText("");
            // Button messages use only the label; the parse-error text area is emptied and hidden.
            this.parseErrorSP.setVisible(false);
            this.parsewin.setVisible(true);
        }
    }

    // ----------------------------------------------------------------------
    // Error window (hidden if no errors).
    // ----------------------------------------------------------------------
    protected final void setParseErrors() {
        // The panel is hidden first and shown again only when the parser reports errors, so a
        // clean parse clears any earlier message.
        final VariantActionListParser parsed = actions.getParsed();
        this.parsewin.setVisible(false);

        if (parsed.hasError()) {
            this.parseErrorsExist.setText( RESOURCES.getString( "VARACT_PARSE_ERRORS_SUFFIX"));
            parseErrorSP.setVisible(true);
            // The fixed-width message goes in read-only, with the caret at 0 so its start is in
            // view.
            this.parseErrorTA.setText(parsed.getFixedWidthErrorMessage());
            this.parseErrorTA.setCaretPosition(0);
            this.parseErrorTA.setEditable(false);
            this.parsewin.setVisible(true);
        }
    }

    // ----------------------------------------------------------------------
    // fill the sequence area with each action's text in its style
    // ----------------------------------------------------------------------
    private void setSequenceArea() {
        // applyActions runs first so each action's show string reflects the current list before
        // the area is rebuilt.
        actions.applyActions();
        final ArrayList<VariantOneActionRecord> list = actions.getActions();
        final SequenceTextArea sta = (SequenceTextArea)getTextComponent();
        sta.clearText();
        // The area is rebuilt from empty by appending each action's text in the style of its
        // action code.
        for (VariantOneActionRecord act : list) {
            String style;
            switch(act.getAction()) {
            case 'm': style = matchStyle; break;
            case 's': style = replaceStyle; break;
            case 'i': style = insertStyle; break;
            case 'd': style = deleteStyle; break;
            case 'p': style = pseudoStyle; break;
            default: style = defStyle;
            } 
            sta.addText(act.getShowString(), style); 
        }
        // The text length has changed, so the side ruler is resized and the scrollbar
        // recalculated.
        this.updateSideRuler();
    }

    // ----------------------------------------------------------------------
    // add white space on right side to "pad" string to a fixed length
    // ----------------------------------------------------------------------
    private static String padTo(String s, int len) {
        // Appends spaces up to len; padTo("ab", 5) gives "ab   ", and a string already len long or
        // longer comes back unchanged.
        final StringBuffer buf = new StringBuffer(s);
        for (int i = s.length(); i < len; i += 1)
            buf.append(' ');
        return buf.toString();
    } 

    @Override
    protected final JPanel makeLegend() {
        final JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel( RESOURCES.getString( "VARACT_LEGEND"), SwingConstants.CENTER ));
        panel.setToolTipText( RESOURCES.getString( "VARACT_LEGEND_TOOLTIP"));
        // These labels line up by index with padStyles, so entry i is drawn in style i.
        final String [] paddables =  {  
            RESOURCES.getString( "VARACT_LEGEND_MATCH"),
            RESOURCES.getString( "VARACT_LEGEND_REPLACE"),
            RESOURCES.getString( "VARACT_LEGEND_INSERT"),
            RESOURCES.getString( "VARACT_LEGEND_DELETE"),
            RESOURCES.getString( "VARACT_LEGEND_UNCHANGED")};
        
        // style of each legend entry
        final String[] padStyles =
            {  matchStyle, replaceStyle, insertStyle, deleteStyle, pseudoStyle };

        // Finds the longest label so every coloured line can be padded to the same width; lengths
        // 5, 7, 6, 6 and 9 pad to 9 with a 10-column area of 5 lines.
        int maxCol = 0;
        int lines = 0;
        for (String paddable : paddables) {
            final int len = paddable.length();
            if (len > maxCol) 
                maxCol = len;
            lines += 1;
        }
        for (int i = 0; i < paddables.length; ++i) 
            paddables[i] = padTo(paddables[i], maxCol);
        // One extra column beyond the longest label.
        maxCol += 1;

        // A monospaced font makes the padded lines equally wide on screen.
        final Font smallerFont = new Font("monospaced", Font.PLAIN, 12);
        final SequenceTextArea legendArea =
            new SequenceTextArea(smallerFont, "", maxCol, lines);
        final StyledDocument sd = legendArea.getStyledDocument();
        try {
            for (int i = 0; i < paddables.length; ++i) {
                String action = paddables[i];
                // Each label goes on its own line in its action's named style from the legend
                // area's document.
                sd.insertString(sd.getLength(),
                        action + '\n',
                                sd.getStyle(padStyles[i]));
            }
        } catch (BadLocationException e) {
            log.error(e.getMessage(),e );
        }

        panel.add(legendArea);
        legendArea.setToolTipText(  RESOURCES.getString( "VARACT_LEGEND_TOOLTIP" ));
        legendArea.setBorder(AllGlobal.DARK_BORDER);
        final Dimension d = legendArea.getPreferredSize();
        // Trims the preferred width by 2 pixels.
        d.width -= 2;
        legendArea.setPreferredSize(d);
        
        // Stripping mouse and motion listeners and focus leaves the legend display-only, with no
        // selection or caret.
        for (MouseListener ml : legendArea.getMouseListeners()) 
            legendArea.removeMouseListener(ml);

        for (MouseMotionListener ml : legendArea.getMouseMotionListeners()) 
            legendArea.removeMouseMotionListener(ml);

        legendArea.setFocusable(false);
        return panel;
    }

    // ----------------------------------------------------------------------
    // show the display label of the insert position
    // ----------------------------------------------------------------------
    @Override
    protected final void updateLabels() {
        // The label does not exist until getEditorComponent creates it, so earlier calls do
        // nothing.
        if (getCaretPositionLabel() == null) return;
        getCaretPositionLabel().setText(actions.getDisplayLabel(getInsertPosition()));
    }
    
    private int getInsertPosition() {
        // Returns the caret offset minus the selected length; a caret at 20 with 4 characters
        // selected gives 16.
        int offposn = 0;
        final SequenceTextArea sta = ((SequenceTextArea)getTextComponent());
        final String seltext = sta.getSelectedText(); 
	if (seltext != null && seltext.length() > 0)
            offposn = sta.getSelectedText().length();
	return sta.getCaretPosition() - offposn;
    }

    // ----------------------------------------------------------------------
    // JTextArea Those operations which deal with specific attributes
    // are delegated to derived classes.
    // ----------------------------------------------------------------------
    public class SequenceTextArea extends AmpliconRangeEditor.SequenceTextArea {
        /**
         * A non-static inner class, so its listeners can read actions and set the editor's
         * selection state.
         */
        public SequenceTextArea(final Font font,
                                final String text,
                                final int cols,
                                final int lines) {
            super(font, text, cols, lines);
        }

        // ------------------------------------------------------------------
        // selection.
        // ------------------------------------------------------------------
        @Override
        public final void addMouseListeners() {
            // The listeners below capture this area, since inside them "this" would be the
            // listener object.
            final SequenceTextArea myself = this;

            // when dragging
            for (MouseMotionListener ml : getMouseMotionListeners())
                removeMouseMotionListener(ml);

            MouseMotionListener mouseDraggedListener = new MouseMotionAdapter() {
                @Override
                public void mouseDragged( MouseEvent e) {
                    final StyledDocument sd = myself.getStyledDocument();
                    final int docLength = sd.getLength();
                    int currentOffset = myself.viewToModel( new Point(e.getX(), e.getY())); 
                    // An offset past the text is pulled back to the last character.
                    if (currentOffset >= docLength) currentOffset = docLength-1;
                    getCaretPositionLabel().setText(actions.getDisplayLabel(currentOffset));
                    final boolean draggingLeft = currentOffset < getSaveStartDragCaret();
                    final int selStart = draggingLeft ? currentOffset : getSaveStartDragCaret();
                    // The selection always includes both the anchor and the current character.
                    // With anchor 10, dragging to 7 selects 7..11 and dragging to 14 selects
                    // 10..15.
                    final int selEnd = (draggingLeft ? getSaveStartDragCaret() : currentOffset)+1; 
                    myself.setSelectionStart(selStart);
                    myself.setSelectionEnd(selEnd);
                }
            };
            this.addMouseMotionListener( mouseDraggedListener);

            MouseListener mouseListener = new MouseAdapter() {
               @Override
               public void mousePressed( MouseEvent e) {
                    setMouseDownX( e.getX());
                    setMouseDownY( e.getY());
                    final StyledDocument sd = myself.getStyledDocument();
                    final int docLength = sd.getLength();
                    // A press selects the one character under the pointer and records it as the
                    // drag anchor.
                    int currentOffset = myself.viewToModel( new Point(getMouseDownX(), getMouseDownY())); 
                    if (currentOffset >= docLength) currentOffset = docLength-1;
                    myself.setSelectionStart(currentOffset);
                    myself.setSelectionEnd(currentOffset+1);
                    setSaveStartDragCaret(currentOffset);
                    getCaretPositionLabel().setText(actions.getDisplayLabel(currentOffset));
                }

                // when a region with inserted material is selected, extend the 
                // selection for convenience.
                @Override
                public void mouseReleased( MouseEvent e) {
                    int selstart = myself.getSelectionStart();
                    int selend =  myself.getSelectionEnd(); 
                    // Looks up the actions at the start and end of the selection to see whether
                    // either falls inside an insert.
                    final VariantOneActionRecord beginAct = actions.getActionAt(selstart + 1);
                    final VariantOneActionRecord endAct = actions.getActionAt(selend);
                    replacePrecedingInsert = false;
                    selStartAct = endAct;

                    if (beginAct != null && beginAct.getAction() == 'i') {
                        // A start inside an insert is widened to that insert's caret position and
                        // marked so the next merge treats the insert as preceding the edit.
                        selstart = actions.getCaretPosn( beginAct.getBegin(), true);
                        replacePrecedingInsert = true;
                        selStartAct = beginAct;
                    }
                    if (endAct != null && endAct.getAction() == 'i') 
                        selend = actions.getCaretPosn(endAct.getBegin(), false); 
                    // The end is set before the start so the start is not constrained by the
                    // older, smaller end.
                    myself.setSelectionEnd(selend);
                    myself.setSelectionStart(selstart);
                    updateLabels();
                }};
            this.addMouseListener( mouseListener);
        }

        // ------------------------------------------------------------------
        // set
        // ------------------------------------------------------------------
        @Override
        protected final void setText(/*@in@*/ String [] atoms, /*@in@*/ String [] styles ) {
            // Rebuilds the text from parallel arrays, where atoms[i] is drawn in styles[i], then
            // puts the caret back. Any exception, including a caret beyond the new text, is only
            // logged.
            int caretPosn = this.getCaretPosition();
            try {
                final StyledDocument sd = this.getStyledDocument();
                super.setText("");
                for (int i = 0; i < atoms.length; ++i) 
                    sd.insertString( sd.getLength(), atoms[i], sd.getStyle( styles[i]));
                this.setCaretPosition(caretPosn);
            } catch (final Exception e) { 
                log.error("error - exception " + e);
            }
        }
        
        protected final void clearText() { super.setText(""); }

        // ------------------------------------------------------------------
        // append text in the given style
        // ------------------------------------------------------------------
        protected final void addText(final String textBit, final String style) {
            // Appends at the end of the document and then puts the caret back, so the insertion
            // does not move it.
            int caretPosn = this.getCaretPosition();
            try {
                final StyledDocument sd = this.getStyledDocument();
                sd.insertString( sd.getLength(), textBit, sd.getStyle( style ));
                this.setCaretPosition(caretPosn);
            } catch (final Exception e) { 
                log.error("error - exception " + e);
            }
        }

        @Override
        protected final void makeStyles() {
            // Registers four named styles, each the default style with a background colour. The
            // names match those used by setSequenceArea and the legend; the plain style needs no
            // entry because its name is already the default style's name.
            final StyledDocument doc = super.getStyledDocument();
            final Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
            Style s;
            s = doc.addStyle(deleteStyle,def);
            StyleConstants.setBackground(s, Colors454.VARACT_DELETE);
            s = doc.addStyle(insertStyle,def);
            StyleConstants.setBackground(s, Colors454.VARACT_INSERT);
            s = doc.addStyle(replaceStyle,def);
            StyleConstants.setBackground(s, Colors454.VARACT_REPLACE);
            s = doc.addStyle(matchStyle,def);
            StyleConstants.setBackground(s, Colors454.VARACT_MATCH);
        }
    }
    
    // ----------------------------------------------------------------------
    // button "OK"
    // ----------------------------------------------------------------------
    public static class OKAction extends AbstractAction {
        /**
         * Carries only the localised OK label; its actionPerformed does nothing here.
         */
        public OKAction() { super( RESOURCES_COMMON.getString( "OK" )); }
        @Override
        public void actionPerformed(ActionEvent ae) { }
    }
}
