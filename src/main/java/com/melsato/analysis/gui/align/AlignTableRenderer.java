/*
 * Renders alignment table cells in either of two modes chosen at construction: the header row that
 * shows the reference, or the body rows of reads. For each cell, getTableCellRendererComponent
 * queries the AlignTableModel for the difference flag, column composition, read depths and column
 * filter. From these it sets the font, tooltip, background, foreground and border. It may also
 * replace the displayed text: '.' in difference display mode, a strand arrow for blank cells, or
 * an HTML reference-over-consensus label in the header. The renderer is reused for every cell, so
 * it resets its border each call and caches the table font, a derived bold font and a lazily built
 * set of 16 selection borders.
 */
package com.melsato.analysis.gui.align;

import com.melsato.analysis.AlignGroup;
import com.melsato.analysis.AlignLine;
import com.melsato.analysis.AllGlobal;
import com.melsato.analysis.gui.util.Colors454;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.UIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Cell renderer for the alignment table; caches fonts and selection borders.
 *
 */
public class AlignTableRenderer
extends DefaultTableCellRenderer
implements TableCellRenderer
    {
    //~ Static fields
    //********************************************************************************************
    
    private static final Resources RESOURCES = ResourceFactory.get(AlignTableRenderer.class);
    
    //~ Instance fields
    //********************************************************************************************
    
    private boolean         isHeaderRenderer            = false;
    
    // width of the selection borders, in pixels
    public static final int SELECTION_BORDER_WIDTH      = 1;
    
    private static final Color differenceColor = Color.RED;
    private static final Color referenceColor = Colors454.AMP_REFERENCE_DARK;
    private static final Color differenceBackground = Color.white;
    /**
     * Background for non-empty difference cells that are not selected.
     */
    private static final Color diffCellBackground = new Color(255,255,204);
    /**
     * Background for unselected body cells in columns that have no difference.
     */
    private static final Color nodiffBackground = new Color(230, 230, 230);
    private static final Color notConfirmedForeground = Color.lightGray;
    /**
     * Background for selected cells that are also differences.
     */
    private static final Color selDiffBackground = new Color(251,255,71);
    private static final Color filteredColor = Colors454.AMP_FILTER;
    /**
     * Replaced by the reference color when this instance renders the header.
     */
    private Color normalForeground = Color.BLACK;
    
    /**
     * Set only for the header renderer: a 2-pixel bottom line in the table's selection color.
     */
    private Border                  headerBorder;
    /**
     * Indexed [top][left][bottom][right], each 0 or 1, giving all 16 combinations of matte border
     * sides.
     */
    private Border[][][][] selectionBorders;
    
    /**
     * Remembered so the bold variant is re-derived only when the table's font object changes.
     */
    private Font cellFont = null;
    private Font cellFontBold = null;
    
    private boolean isDifferenceDisplayMode = false;
    
    /**
     * Creates a renderer for the body cells of the table.
     *
     * @param table not null
     */
    public AlignTableRenderer(JTable table)
        {
        this(table, false);
        }
    
    /**
     * @param table not null
     * @param refline <CODE>true</CODE> if the caller wants this to serve as header renderer
     */
    public AlignTableRenderer(JTable table, boolean refline)
        {
        super();
        
        this.isHeaderRenderer = refline;
        
        if (refline)
            {
            this.normalForeground = referenceColor;
            
            // The header underline takes the table's selection background color as it is at
            // construction.
            Color headerColor = table.getSelectionBackground();
            headerBorder =
                BorderFactory.createMatteBorder(0, 0, 2, 0, headerColor);
            }
        }
    
    /**
     * @param table        not null
     * @param row          non-negative
     * @param column       non-negative
     * @return border of appropriate style, or <CODE>null</CODE> if no border
     */
    private Border chooseSelectionBorder(AlignTable table, int row, int column)
        {
        // Built on first use with the selection background of the table passed at that call, then
        // reused for all later cells.
        if (selectionBorders == null)
            {
            Color selectionBackground = table.getSelectionBackground();
            this.selectionBorders = new Border[2][2][2][2];
            int w = SELECTION_BORDER_WIDTH;
            
            // The loops nest in a different order from the index order, but together they still
            // fill all 16 entries.
            for (int top = 0; top <= 1; ++top)
                for (int left = 0; left <= 1; ++left)
                    for (int right = 0; right <= 1; ++right)
                        for (int bottom = 0; bottom <= 1; ++bottom)
                            selectionBorders[top][left][bottom][right] =
                                    BorderFactory.createMatteBorder(
                                            w * top, 
                                            w * left, 
                                            w * bottom, 
                                            w * right, 
                                            selectionBackground);
            }
        int top = 0, bottom = 0, left = 0, right = 0;
        
        AlignTableModel tm = table.getAlignTableModel();
        // A side is drawn only where the neighbouring cell is not a difference, so adjacent
        // selected difference cells merge into one outline. For example, an intersection cell
        // whose left neighbour alone is a difference gets top, bottom and right sides. A selected
        // row always draws top and bottom, and a selected column always draws left and right.
        if (table.isRowSelected(row))
            {
            if (table.isColumnSelected(column))
                { // intersection
                top = tm.isDifference(row - 1, column) ? 0 : 1;
                bottom = tm.isDifference(row + 1, column) ? 0 : 1;
                left = tm.isDifference(row, column - 1) ? 0 : 1;
                right = tm.isDifference(row, column + 1) ? 0 : 1;
                }
            else
                { // entire row
                top = bottom = 1;
                left = tm.isDifference(row, column - 1) ? 0 : 1;
                right = tm.isDifference(row, column + 1) ? 0 : 1;
                }
            }
        else if (table.isColumnSelected(column))
            { // entire column
            left = right = 1;
            top = tm.isDifference(row - 1, column) ? 0 : 1;
            bottom = tm.isDifference(row + 1, column) ? 0 : 1;
            }
        // A cell lying in neither a selected row nor a selected column gets no border.
        if (top+bottom+left+right == 0) return null;
        return selectionBorders[top][left][bottom][right];
        }
    
    /**
     * @param color1 not null
     * @param color2 not null
     * @return intermediate color
     */
    public static Color colorAvg(Color color1, Color color2)
        {
        // Averages each channel with integer division; for example, (255,0,0) and (0,0,255) give
        // (127,0,127).
        return new Color(
                (color1.getRed() + color2.getRed()) / 2,
                (color1.getGreen() + color2.getGreen()) / 2,
                (color1.getBlue() + color2.getBlue()) / 2);
        }
    
    /**
     * @param table        not null
     * @param refValue     not null, the value in the reference sequence at the current
     *                         display column
     * @param visCol       display column
     * @return HTML text showing the reference value above the consensus value,
     *         or <CODE>refValue</CODE> if there is no consensus line
     */
    public final String regenerateHeaderContents(
            JTable table, String refValue, int visCol)
        {
        AlignTable alignTable = (AlignTable) table;
        AlignTableModel atm = (AlignTableModel) alignTable.getModel();
        
        AlignLine consAlignLine = atm.getAlignGroup().getConsAlignLine();
        // Without a consensus line, the header shows the reference value alone.
        if (consAlignLine == null) return refValue;
        
        final StringBuilder sb = new StringBuilder("<html>");
        sb.append(refValue);
        sb.append("<br>");
        
        // lookup raw column for vis. column
        int rawCol = atm.getRawColumn(visCol);
        
        String consValue = consAlignLine.getValueAt(rawCol);
        // A non-breaking space keeps the second label line from being empty when the consensus has
        // no value.
        if (consValue.length() == 0)
            {
            sb.append("&nbsp;");
            }
        else if (consValue.equals(refValue))
            {
            // A consensus equal to the reference is shown as a bold dot.
            sb.append("<b>");
            sb.append(".");
            sb.append("</b>");
            }
        else
            {
            // A differing consensus is shown in the difference color, with gaps also in bold.
            sb.append("<font color=");
            sb.append(UIUtilities.toHTMLval(differenceColor));
            sb.append(">");
            if (consValue.equals("-"))
                {
                sb.append("<b>");
                }
            sb.append(consValue);
            if (consValue.equals("-"))
                {
                sb.append("</b>");
                }
            sb.append("</font>");
            }
        
        return sb.toString();
        }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final Component getTableCellRendererComponent(
            JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
        boolean tableEnabled = table.isEnabled();
        
        boolean displayOrientation = false;
        
        Color selectedBackground = table.getSelectionBackground();
        Color selectedForeground = table.getSelectionForeground();
        
        // The renderer is shared across cells, so a border left from the previous cell must be
        // cleared.
        this.setBorder(null);
        
        // Identity comparison: the bold font is derived again whenever the table returns a
        // different font object.
        if (cellFont == null || this.cellFont != table.getFont())
            {
            this.cellFont = table.getFont();
            this.cellFontBold = this.cellFont.deriveFont(Font.BOLD);
            }
        
        AlignTableModel tm = (AlignTableModel) table.getModel();
        String currentFilter = tm.getColumnFilter(column);
        int trueCol = tm.getRawColumn(column);
        double composition = 0;
        boolean difference = tm.isDifference(row, column);
        // Composition is looked up only for non-empty values; blank cells keep 0 and are marked to
        // show their strand at the end.
        if (!value.equals(""))
            {
            composition = tm.getCompositionFraction(column, value);
            }
        else
            { // blank
            displayOrientation = true;
            }
        
        if (value.equals("-"))
            {
            this.setFont(this.cellFontBold);
            }
        else
            {
            this.setFont(this.cellFont);
            }
        
        // In difference display mode, non-difference body values become '.'. This happens before
        // the tooltip is built, so the tooltip shows '.' too. A blank cell changed this way still
        // ends up showing its strand marker.
        if (!isHeaderRenderer // in other words, if we're dealing with the body contents
                && isDifferenceDisplayMode()
                && !difference)
            {
            value = ".";
            }
        
        this.setHorizontalAlignment(JLabel.CENTER);
        
        AlignGroup gAlign = tm.getAlignGroup();
        if (!tableEnabled)
            {
            // While the table is disabled, every cell gets the same tooltip.
            this.setToolTipText(RESOURCES.getString("COMPUTING"));
            }
        else if (!this.isHeaderRenderer
            && !((String) value).equalsIgnoreCase("X")
            && !((String) value).equalsIgnoreCase(""))
            {
            
            // Share of the column depth held by this row; for example, a read depth of 12 in a
            // column depth of 48 gives 25.00%.
            double percentConsensus = 100.0
                * tm.getReadDepthAt(row, column)
                / tm.getDepthAt(column);
            int forwardDepth = tm.getForwardDepthAt(row, column);
            int reverseDepth = tm.getReverseDepthAt(row, column); 
            
            // read name, forward/reverse depths, share of column depth and composition
            this.setToolTipText(tm.getAlignmentAt(row).getMeta().getName()
                    + " ("
                    + (forwardDepth == 0 
                            ? "" 
                            : ("" + forwardDepth + ">")
                            ) + ((forwardDepth * reverseDepth == 0 ? "" : ", ")
                    + (reverseDepth == 0
                            ? ""
                            : ("" + reverseDepth + "<"))
                    ) 
                    + ") ="
                    + AllGlobal.DFMT_2.format(percentConsensus) + "%; "
                    + value + '@' + gAlign.getPosnLabel(trueCol) + '='
                    + (Math.round(composition * 10000) / 100.)
                    + '%');
            }
        else if (this.isHeaderRenderer)
            {
            // The header tooltip uses the raw reference value, which is then replaced by the
            // two-line HTML label.
            this.setToolTipText(RESOURCES.getString("GALIGN_REFERENCE") + ' '
                    + value + '@' + gAlign.getPosnLabel(trueCol));
            value = regenerateHeaderContents(
                    table, (String) value, column);
            }
        
        // Background priority runs: filtered header column, header, selected body cell, body cell
        // in a difference column, then grey.
        if (this.isHeaderRenderer
                && currentFilter != null)
            {
            this.setBackground(filteredColor);
            }
        else if (this.isHeaderRenderer)
            {
            this.setBackground(differenceBackground);
            }
        else if (isSelected)
            {
            this.setBackground(selectedBackground);
            }
        else if (tm.isDifferenceColumn(column))
            {
            this.setBackground(differenceBackground);
            }
        else
            {
            this.setBackground(nodiffBackground);
            }
        
        // Difference cells always get red text; non-empty ones also get a highlight background,
        // plus a merged selection border when selected.
        if (difference)
            {
            this.setForeground(differenceColor);
            
            if (((String) value).length() > 0)
                {
                if (isSelected)
                    {
                    this.setBackground(selDiffBackground);
                    setBorder(chooseSelectionBorder((AlignTable) table, row, column));
                    }
                else
                    {
                    this.setBackground(diffCellBackground);
                    }
                }
            }
        else
            {
            if (isSelected)
                {
                this.setForeground(selectedForeground);
                }
            else if (!this.isHeaderRenderer)
                {
                // Zero composition, which includes every blank cell, renders the text light grey.
                if (!(composition > 0))
                    {
                    this.setForeground(notConfirmedForeground);
                    }
                else
                    {
                    this.setForeground(normalForeground);
                    }
                }
            else
                {
                this.setForeground(normalForeground);
                }
            }
        
        if (this.isHeaderRenderer)
            {
            // Applied last, so header cells always show the underline rather than any earlier
            // border.
            this.setBorder(headerBorder);
            }
        
        
        
        // Blank cells show the row's strand: '>' for positive, '<' for negative and '?' for zero,
        // always in light grey whatever color was chosen above.
        if (displayOrientation)
            {
            int strand = tm.getAlignmentAt(row).getMeta().getStrand();
            if (strand > 0)
                {
                value = ">";
                }
            else if (strand < 0)
            {
                value = "<";
            }
            else
                {
                value = "?";
                }
            this.setForeground(Color.LIGHT_GRAY);
            }
        
        
        this.setText((String) value);
        // Mirrors the table's enabled state so disabled tables draw cells greyed out.
        this.setEnabled(tableEnabled);
        return this;
        }
    
    /**
     * Getter for difference display mode.
     * @return <CODE>true</CODE> if viewing difference display mode
     */
    public final boolean isDifferenceDisplayMode()
    {
        return isDifferenceDisplayMode;
    }
    
    /**
     * Setter for difference display mode.
     * @param isDifferenceDisplayMode <CODE>true</CODE> if viewing difference display mode
     */
    public final void setDifferenceDisplayMode(boolean isDifferenceDisplayMode)
    {
        this.isDifferenceDisplayMode = isDifferenceDisplayMode;
    }
    }
