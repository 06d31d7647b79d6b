/*
 * Starts a drag of the selected rows of a project table. On a recognized gesture it reads each
 * selected row's PrimaryProjectDataRecord and wraps the records in a
 * ProjectDataRecordTransferable. It then starts a link drag with itself as the listener and passes
 * a rendered preview image to the inherited dragStarted. The preview is a JLabel painted into an
 * ARGB image, showing either one row's tip message or a shortened HTML list of row names, with an
 * icon picked from the first record's type. Icons are loaded once into static fields from the
 * resources registered for ProjectView2.
 */
package com.melsato.amplicons.view;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.PrimaryProjectDataRecord;
import com.melsato.amplicons.project.ProjectDataRecordType;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.dnd.DefaultDragSourceListener;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public final class DndSourceHandler extends DefaultDragSourceListener implements DragGestureListener  {

    private static final Resources resources = ResourceFactory.get(ProjectView2.class);

    private static final Icon PROJECT_ICON          = resources.getIcon("project_node");
    private static final Icon REF_SEQ_ICON          = resources.getIcon("referencesequence_node");
    private static final Icon AMPLICON_ICON         = resources.getIcon("amplicon_node");
    private static final Icon VARIANT_ICON          = resources.getIcon("variant_node");
    private static final Icon READ_DATA_GROUP_ICON  = resources.getIcon("readdatagroup_node");
    private static final Icon READ_DATA_ICON        = resources.getIcon("readdata_node");
    private static final Icon  SAMPLE_ICON           = resources.getIcon("sample_node");
    private static final Icon MID_ICON              = resources.getIcon("mid_node");
    private static final Icon MIDGROUP_ICON         = resources.getIcon("midgroup_node");
    private static final Icon MUX_ICON              = resources.getIcon("mux_node");
    private static final Icon AMPLICON_DESIGN_ICON  = resources.getIcon("sequenceblueprint_node");


    private final AmpliconProject project;
    private JTable table;
    private DragSource dragSource;

    DndSourceHandler(AmpliconProject project, JTable table, DragSource dragSource) {
        this.project = project;
        this.table = table;
        this.dragSource = dragSource;
    }

    /**
     * Order matters here: the Control-drag adjustment runs first so that a row added to the
     * selection is included by getSelectedRows. The drag is refused when nothing is selected or
     * the project cannot be write-locked. An edit in progress is cancelled, so its value is
     * discarded rather than committed, before the records are read.
     */
    public final void dragGestureRecognized(DragGestureEvent dge) {
        adjustForControlDrag(dge);
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) return;
        if (!project.isWriteLockable()) return;
        if (table.isEditing()) table.getCellEditor().cancelCellEditing();
        PrimaryProjectDataRecord[] selected = new PrimaryProjectDataRecord[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // The cast throws ClassCastException if the model's record column holds anything other
            // than a PrimaryProjectDataRecord.
            selected[i] = (PrimaryProjectDataRecord) table.getModel().getValueAt(rows[i], ProjectPresenter.PROJECT_DATA_RECORD);
        }
        ProjectDataRecordTransferable pdrTransfer = new ProjectDataRecordTransferable(selected);
        // The drag is started before the preview image is built; the image and the top-level
        // window are handed to dragStarted afterwards.
        dragSource.startDrag(dge, DragSource.DefaultLinkDrop, pdrTransfer, this);
        Image dragImage = createRowDescriptionDragImage(table, rows, selected);
        dragStarted(table.getTopLevelAncestor(),
                dragImage,
                dragSource,
                pdrTransfer);
    }

    /**
     * With Control held, the row under the pointer joins the selection even if it was not yet
     * selected; rowAtPoint gives -1 off the rows, and that case is ignored.
     */
    private void adjustForControlDrag(DragGestureEvent dge) {
        InputEvent inputEvent = dge.getTriggerEvent();
        if (inputEvent.isControlDown() && inputEvent instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) inputEvent;
            int row = table.rowAtPoint(mouseEvent.getPoint());
            if (row >= 0) table.getSelectionModel().addSelectionInterval(row, row);
        }
    }

    /**
     * One row uses its TIP_MESSAGE column, while several rows use the text of column 0 joined by
     * getFormattedList. The icon comes only from the first selected record's type.
     */
    private Image createRowDescriptionDragImage(JTable table, int[] rows, PrimaryProjectDataRecord[] selectedPdr) {
        String message = "";
        TableModel model = table.getModel();
        if (rows.length == 1) {
            message = model.getValueAt(rows[0], ProjectPresenter.TIP_MESSAGE).toString();
        } else {
            String[] names = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                names[i] = model.getValueAt(rows[i], 0).toString();
            }
            message = getFormattedList(names);
        }
        Component dragImageComponent = new JLabel(message, getIcon(selectedPdr[0].getType()), JLabel.LEFT);
        dragImageComponent.setLocation(0, 0);
        // Sizing to the preferred size is required because createImage builds its buffer from the
        // component's width and height, and a zero size would make BufferedImage throw.
        dragImageComponent.setSize(dragImageComponent.getPreferredSize());
        return createImage(dragImageComponent);
    }

    /**
     * Tokens with index 5 up to n-6 each collapse to a single '.', and the others are written in
     * full. For example, 12 names give "a, b, c, d, e, .. h, i, j, k, l": indices 5 and 6 become
     * dots, and a space precedes index 7 (n-5).
     */
    private String getFormattedList(String[] tokens) {
        StringBuilder formatted = new StringBuilder();
        formatted.append("<html><body>");
        int  preferredLineLength = 50;
        int lineLength = 0;
        int count =0;
        for (String token : tokens) {
            if (count == tokens.length - 5) {
                formatted.append(' ');
                lineLength++;
            }
            if (count >= 5 && count < tokens.length - 5) {
                formatted.append('.');
                lineLength++;
            } else {
                formatted.append(token);
                lineLength += token.length();
                // No separator follows the final token.
                if (count != tokens.length-1) {
                    formatted.append(", ");
                    lineLength += 2;
                }
            }
            // The count includes separators and dots, and the break comes only after a whole
            // token, so a line can run past 50 characters before "<br>" is added.
            if (lineLength >= preferredLineLength) {
                lineLength = 0;
                formatted.append("<br>");
            }
            count++;
        }
        formatted.append("</body></html>");
        return formatted.toString();
    }

    /**
     * Paints the component off-screen at its current size into a transparent ARGB image. The
     * component must already have a non-zero width and height.
     */
    public static BufferedImage createImage(Component component) {

        BufferedImage image = new BufferedImage(component.getWidth(),
                component.getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        Graphics g = image.getGraphics();
        component.paint(g);
        g.dispose();

        return image;
    }

    /**
     * Unlisted types fall to the "unknown" icon, which is looked up on each call rather than
     * cached. A null type throws NullPointerException from the switch.
     */
    public Icon getIcon(ProjectDataRecordType type) {
            switch (type) {
                case PdrReferenceSequence: return REF_SEQ_ICON;
                case PdrAmplicon: return AMPLICON_ICON;
                case PdrVariant: return VARIANT_ICON;
                case PdrReadDataGroup: return READ_DATA_GROUP_ICON;
                case PdrReadData: return READ_DATA_ICON;
                case PdrSample: return SAMPLE_ICON;
                case PdrAmpliconProjectDescription: return PROJECT_ICON;
                case PdrMux: return MUX_ICON;
                case PdrMIDSequence: return MID_ICON;
                case PdrMIDGroup: return MIDGROUP_ICON;
                case PdrSequenceBlueprint: return AMPLICON_DESIGN_ICON;
                default: return resources.getIcon("unknown");
            }
    }

}
