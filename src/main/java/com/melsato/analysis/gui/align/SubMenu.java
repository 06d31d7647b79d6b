/*
 * Menu entry that draws a right-pointing triangle at its right edge, in a color that follows its
 * state: selected, enabled or disabled. The constructor renders the three triangle icons once,
 * sized from the font metrics at that time. paint sets the matching text color, lets JMenu paint,
 * and then draws the matching icon over it.
 */
package com.melsato.analysis.gui.align;

import com.melsato.analysis.gui.util.Colors454;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/** Class that makes a menu item like
 *  _____
 * |File              |
 * |Sequence      >|
 * ..etc..
 *
 * Arrow icons are cached for the regular, selected and disabled states.
 */
public class SubMenu extends JMenu {
    private ImageIcon rightArrowIconRegular;
    private ImageIcon rightArrowIconSelected;
    private ImageIcon rightArrowIconDisabled;

    private static Color REGULAR_COLOR = Colors454.ROCHECOLOR02_BLACK;
    private static Color SELECTED_COLOR = Colors454.ROCHECOLOR14_ROCHEBLUE;
    private static Color DISABLED_COLOR = Colors454.ROCHECOLOR03_MIDDLEGRAY;


    private static final long serialVersionUID = -5727909764130630737L;

    /**
     * Draws a filled, antialiased triangle onto a transparent ARGB image of the given size and
     * wraps it as an icon.
     */
    private static ImageIcon getTriangle(int width, int height, Point p1,
                                         Point p2, Point p3, Color color) {
        Image i = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = (Graphics2D) i.getGraphics();

        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.
                             VALUE_ANTIALIAS_ON);

        g2D.setColor(color);

        int xPoints[] = new int[3];
        int yPoints[] = new int[3];

        xPoints[0] = p1.x;
        yPoints[0] = p1.y;

        xPoints[1] = p2.x;
        yPoints[1] = p2.y;

        xPoints[2] = p3.x;
        yPoints[2] = p3.y;

        Polygon triangle = new Polygon(xPoints, yPoints, 3);

        g2D.fillPolygon(triangle);

        return new ImageIcon(i);
    }


    /**
     * An odd height gives the tip a single middle row; for example, height 15 gives 2*15/3 = 10,
     * which is reduced to 9.
     */
    private static int getTriangleHeight(int width, int height) {
        // 2/3 of the height, made odd.

        int partHeight = 2 * height / 3;
        return (partHeight % 2 == 0
                 ? partHeight - 1
                 : partHeight);
    }

    /**
     * Never wider than the image; for a square image of width 15 this is 9.
     */
    private static int getTriangleWidth(int width, int height) {
        int triangleHeight = getTriangleHeight(width, height);

        return triangleHeight > width ? width : triangleHeight;
    }

    /**
     * Traced for height 15 and ascent 12: the baseline is 11, the top point (0,3), the bottom
     * point (0,11) and the tip (8,7). The flat side is on the left, the tip sits on the middle of
     * rows 3 to 11, and the bottom ends one pixel above the ascent.
     */
    private static ImageIcon getRightMenuIcon(int width, int height,
                                              int baseline, Color color) {
        int triangleWidth = getTriangleWidth(width, height);
        int triangleHeight = getTriangleHeight(width, height);
        int triangleBaseline = baseline - 1;

        Point p1 = new Point(0, triangleBaseline - triangleHeight +
                             1);

        Point p2 = new Point(0, triangleBaseline);

        Point p3 = new Point(triangleWidth - 1, triangleBaseline -
                             (triangleHeight - 1) / 2);

        return getTriangle(width, height, p1, p2, p3, color);
    }

    public final void paint(Graphics g) {

        int status;

        // The foreground is set before super.paint so the label text uses the same state color as
        // the arrow.
        if (this.isEnabled()) {
            if (this.isSelected()) {
                this.setForeground(SELECTED_COLOR);

                status = 1;
            } else {
                this.setForeground(REGULAR_COLOR);

                status = 2;
            }
        } else {
            this.setForeground(DISABLED_COLOR);

            status = 3;
        }

        super.paint(g);

        // Status 1 is selected, 2 is enabled, and anything else is disabled.
        ImageIcon theIcon = (status == 1 ? this.rightArrowIconSelected
                             : (status == 2 ? this.rightArrowIconRegular
                                : this.rightArrowIconDisabled));

        // icon at the right edge, centered vertically
        theIcon.paintIcon(this, g,
                          (this.getWidth() - theIcon.getIconWidth()),
                          (this.getHeight() - theIcon.getIconHeight()) / 2);
    }


    public SubMenu(String name) {
        super(name);
        this.setName("style:RocheLightBackground");

        // set up arrow icons
        FontMetrics fontMetrics = this.getFontMetrics(this.getFont());

        int height = fontMetrics.getHeight();
        // The icon is square, as wide as one text line is tall.
        int width = height;
        int baseline = fontMetrics.getAscent();

        this.setHorizontalTextPosition(JMenuItem.LEADING);

        this.rightArrowIconSelected = getRightMenuIcon(width,
                height, baseline, SELECTED_COLOR);

        this.rightArrowIconRegular = getRightMenuIcon(width,
                height, baseline, REGULAR_COLOR);

        this.rightArrowIconDisabled = getRightMenuIcon(width,
                height, baseline, DISABLED_COLOR);
    }
}
