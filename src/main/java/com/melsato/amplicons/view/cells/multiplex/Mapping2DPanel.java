/*
 * Abstract base for two-dimensional MID mapping panels: it holds the corner icon and text for the
 * normal and flipped orientation, loaded once by the constructor, and supplies shared diagnostics
 * helpers. Subclasses call createCommonMIDDiagnostics to rebuild the per-MID status list.
 * addDuplicateSampleDiagnostics turns a map from sample names to flat MID-name pair lists into
 * warnings. toStatusMessageList then converts the collected DiagnosticMessage objects into
 * StatusMessageInterface entries for display.
 */
package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.NumericalStringComparator;
import com.melsato.amplicons.project.DiagnosticMessage;
import com.melsato.amplicons.project.MIDSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;
import com.melsato.ui.table.StatusMessage;
import com.melsato.ui.table.StatusMessageInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public abstract class Mapping2DPanel extends MappingPanelImpl {
	private Icon cornerIcon = null;
	/**
	 * initCorner, run by the constructor, replaces this text and the flipped text below.
	 */
	private String cornerText = "v 1 / 2 >";
	private Icon cornerIconF = null;
	private String cornerTextF = "v 2 / 1 >";
	public Mapping2DPanel(String muxName, Set<Sample> preExistingSamples) {
		super(muxName, preExistingSamples);
		initCorner();
	}

	private void initCorner() {
		Resources resources = ResourceFactory.get(getClass());
		String imageRef = "mid1row_mid2column";
		cornerIcon = imageRef == null? null: resources.getIcon(imageRef);
		cornerText = "Primer 1 MIDs in rows, Primer 2 MIDs in columns";
		
		String imageRefF = "mid2row_mid1column";
		cornerIconF = imageRefF == null? null: resources.getIcon(imageRefF);
		cornerTextF = "Primer 2 MIDs in rows, Primer 1 MIDs in columns";
	}
	public final Icon getCornerIcon() {
		return cornerIcon;
	}
	public final String getCornerText() {
		return cornerText;
	}
	public final Icon getCornerIconFlipped() {
		return cornerIconF;
	}
	public final String getCornerTextFlipped() {
		return cornerTextF;
	}

	protected final void createCommonMIDDiagnostics(SampleMapping2DTableModel model) {
		List<DiagnosticMessage> midDiagnostics = getMIDDiagnostics();

		// The shared list is emptied first so repeated calls do not stack old MID messages; column
		// MIDs are reported before row MIDs.
		midDiagnostics.clear();

		// status messages for the primer 1 (column) and primer 2 (row) MIDs
		List<MIDSequence> uidList = model.getColInfo();
		String prefix = "Primer 1 MID Status: ";
		MappingPanelImpl.generateStatusMsgs(prefix, midDiagnostics, uidList);		
		
		
		uidList = model.getRowInfo();
		prefix = "Primer 2 MID Status: ";
		MappingPanelImpl.generateStatusMsgs(prefix, midDiagnostics, uidList);
	}
	
	public static final void addDuplicateSampleDiagnostics(List<DiagnosticMessage> messageList, Map<String, List<String>> sampleToMIDPairList) {
		Set<String> dSet = sampleToMIDPairList.keySet();
		List<String> dKeyList = new ArrayList<String>();
		dKeyList.addAll(dSet);
		// Keys are sorted with NumericalStringComparator so the warnings come out in a stable
		// order rather than the map's iteration order.
		Collections.sort(dKeyList, new NumericalStringComparator());
		
		for(Iterator<String> di = dKeyList.iterator(); di.hasNext();) {
			String sKey = di.next().toString();
			List<String> midList = sampleToMIDPairList.get(sKey);
			// Each list holds two MID names per use, so more than two entries means the sample
			// sits in more than one cell; six entries give "used 3 times".
			if(midList.size() > 2) {
				StringBuilder sb = new StringBuilder();
				sb.append("Sample ");
				sb.append(sKey);
				sb.append(" is used ");
				sb.append(midList.size()/2);
				sb.append(" times: ");
				
				String lStr = formatMidPairs(midList);
				sb.append(lStr);
				
				DiagnosticMessage dm = DiagnosticMessage.createWarningMessage(sb.toString());
				messageList.add(dm);
			}
		}

	}

	private static String formatMidPairs(List<String> midList) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// At most three pairs are shown: eight names give four pairs, capped to three and followed
		// by ", ... ", as in [(a,b) (c,d) (e,f), ... ].
		int num = midList.size()/2;
		String postFix = "";
		if(3 < num) {
			num = 3;
			postFix = ", ... ";
		}
		for(int i = 0; i< num; i++) {			
			String m1 = midList.get(2*i);
			String m2 = midList.get(2*i + 1);
			sb.append("(" + m1 + "," + m2 + ")");
			if(i < num -1) {
				sb.append(" ");
			}
		}
		sb.append(postFix + "]");
		return sb.toString();
	}
	
	public static StatusMessage toStatusMessage(DiagnosticMessage dm) {
		StatusMessage statusMsg = new StatusMessage(dm.getMessage());
		statusMsg.setLevel(convertDMLevel(dm.getLevel()));
		return statusMsg;
	}

	/**
	 * The input order is kept; each message is converted through
	 * MappingEitherPanelFlip.toStatusMessage.
	 */
	public static List<StatusMessageInterface> toStatusMessageList(List<DiagnosticMessage> legacyDMs) {
		List<StatusMessageInterface> status = new LinkedList<StatusMessageInterface>();
		for(DiagnosticMessage m: legacyDMs) {
			status.add(MappingEitherPanelFlip.toStatusMessage(m));
		}
		return status;
	}

}
