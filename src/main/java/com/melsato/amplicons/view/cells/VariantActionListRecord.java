package com.melsato.amplicons.view.cells;

import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.VariantReferenceActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VariantActionListRecord is a thin analogy between a <b>single</b> Variant recrod,
 * which has an action and a reference sequence, and a form which enables alteration
 * of the actions that comprise the overall variant
 *
 *
 */
public class VariantActionListRecord {

	private static final Log log = LogFactory
	.getLog(VariantActionListRecord.class);
	
	private VariantReferenceActions variant;
	private int refseqlen;
	private int startPos;

	// initialized from the variant's actions, but can be altered by editing
	private String asString;	// internal representation may be modified by editing

	// sequence resulting from applyActions()
	private String postRef;		// not initialized until applyActions() called
	
	private String titleLabel;

	/*
	 * action text as last approved; initialized from the variant's actions
	 * when the actions are first parsed.
	 */
	private String approvedActionText;

	
	/**
	 * parsed from the variant actions string
	 */
	private VariantActionListParser parsed;

	
	/**
	 * a record, which gets initialized whenever called
	 */
	public VariantActionListRecord(VariantReferenceActions master) {
		this(master, "");
	}

	public VariantActionListRecord(VariantReferenceActions master, String titleLabel) {
		variant = master;
		this.titleLabel = titleLabel;
	}

	
	//-----------------------------------------------------------
	// combine actions into one, if possible


	/**
	 * Rebuild action list from existing.
	 * Correct any sequential match/delete actions to compact.
	 * Remove any 'p' (fix) actions.
	 * Done from existing actions only.
	 */
	public final void contractList() {
		
		getParsed().sort();
		ArrayList<VariantOneActionRecord> list = getParsed().getActions();
		
		// discard any 'p' action that might have snuck in by this time
		for (int i=list.size()-1; i >= 0; i--) {
			if (list.get(i).getAction()=='p') {
				list.remove(i);
			}
		}

		// The list is sorted first, so only neighbours in list order are tested for adjacency; the
		// bound of size-1 makes an empty or single-element list skip the loop.
		for (int i=0; i < list.size()-1; i++) {
			VariantOneActionRecord act1 = list.get(i);
			VariantOneActionRecord act2 = list.get(i+1);
			
			if (act1.getAction()==act2.getAction() &&
					(act1.getAction()=='m' ||
					 act1.getAction()=='d')) {
				if (act1.getBegin() + act1.getLength() == act2.getBegin()) {
					// Merging adjacent same-kind actions: a match at 10 of length 3 (10..12)
					// followed by one at 13 of length 2 becomes 10..14, and the second record is
					// dropped.
					act1.setEnd(act1.getBegin() + act1.getLength() + act2.getLength() - 1);
					list.remove(act2);
					// Stepping back re-checks the merged record against its new neighbour, so a
					// run of three or more adjacent pieces collapses into one record.
					i--;						// force re-read act1
				}
			}
		}
		
		getParsed().pseudoTile();
		applyActions();
	}

	
	/**
	 * Explode any match/delete actions with length larger than 1
	 * into multiple/separate actions of length 1.
	 * Done in situ on existing action list.
	 */
	public final void explodeList() {
				
		ArrayList<VariantOneActionRecord> list = getParsed().getActions();
		for (int i=list.size() - 1; i >= 0; i--) {	// N.B. loop from bottom of the list
													//      to not disturb position alignment
			VariantOneActionRecord act = list.get(i);
			// The length test binds only to the delete test, so every match is visited; a match of
			// length 1 simply gets no new records.
			if (act.getAction()=='m' ||
				act.getAction()=='d' && act.getLength() > 1) {
				for (int j=1; j < act.getLength(); j++) {
					VariantOneActionRecord newact = new VariantOneActionRecord();
					newact.setAction(act.getAction());
					newact.setBegin(act.getBegin()+j);
					newact.setEnd(newact.getBegin());
					// Inserting at i+j keeps the pieces in begin order right after the original;
					// walking the list backwards means these insertions never shift an index still
					// to be visited.
					list.add(i+j, newact);
				}
				// The original record is cut down to its first position only after the loop,
				// because the loop reads its length.
				act.setEnd(act.getBegin());
			}
		}
		
		applyActions();
	}

	// -----------------------------------------------------------
	// parsing
	
	/**
	 * 
	 * @return the title label
	 */
	public final String getTitleLabel() {
		return titleLabel;
	}

	/**
	 * Initialize actions from a new string.
	 * assumes refSeq is already set up, and still the same
	 */
	public final void fromString(String newStr) {
		getParsed().parse(newStr, startPos, refseqlen, variant.getReferenceSeq().getSequence());
		asString = newStr;
	}

	/**
	 * Initialize actions from a new string.
	 */
	public final void fromString(String newStr, VariantReferenceActions newMaster) {
		variant = newMaster;
		refseqlen = variant.getReferenceSeq().getSequence().length();
		startPos = variant.getReferenceSeq().getStartPos();

		getParsed().parse(newStr, startPos, refseqlen, variant.getReferenceSeq().getSequence());
		asString = newStr;
	}

	
	/**
	 * Derive a descriptive name for this variant, by 
	 * separating it into several different clusters
	 * and naming each accordingly.
	 * @return
	 */
	public final String getGoodName() {
		
		final int maxNameWidth = 25;	// length of allowed name string
		final int maxWidth = 9;			// maximum bunching width w/o warning
		
		// Exploding and then contracting gives one canonical form, so the same variant yields the
		// same name however its actions were split.
		explodeList();
		contractList();

		ArrayList<VariantOneActionRecord> sortedActionList = getParsed().getRealActions();
		Collections.sort(sortedActionList, VariantOneActionRecord.getComparator());

		ArrayList<VariantOneActionRecord> currentRecords = new ArrayList<VariantOneActionRecord>();
		StringBuffer sb = new StringBuffer();
		
		int currBegin = -1;
		int lastEnd = -1;
		
		for (VariantOneActionRecord nextOne : sortedActionList) {
			
			if (currBegin == -1) {
				currBegin = nextOne.getBegin();
				lastEnd = currBegin - 1;
			}

			int nextEnd = nextOne.getBegin()+nextOne.getLength()-1;
			// A new block starts when it would span more than 9 positions, or when the gap from
			// the previous action's end is more than one position. For example, an action at 5
			// followed by one at 8 gives 8-5 = 3, so they go into separate blocks.
			if (nextEnd - currBegin + 1 > maxWidth || nextOne.getBegin() - lastEnd > 2) {
				// start a new block
				if (currentRecords.size() > 0) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(getGoodNameBlock(currentRecords));
					currentRecords.clear();
					// currBegin is only reset when a block was actually flushed, so the first
					// action never closes an empty block.
					currBegin = nextOne.getBegin();
				}
			}
			
			lastEnd = nextEnd;
			currentRecords.add(nextOne);
			
		}
		
		if (currentRecords.size() > 0) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(getGoodNameBlock(currentRecords));
		}
		
		// Blocks joined with commas can run past 25 characters, so the name falls back to the
		// per-action sortable strings, and then to the plain action strings.
		if (sb.length() > maxNameWidth) {
			// too long, do something different !
			
			sb.setLength(0);
			for (VariantOneActionRecord nextOne : sortedActionList) {
				String nextName = nextOne.toSortableString();
				if (nextName.length() > 0) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(nextName);
				}
			}

		}

		// This last fallback has no separators and is not checked again, so the result may still
		// be longer than 25 characters.
		if (sb.length() > maxNameWidth) {
			sb.setLength(0);
			for (VariantOneActionRecord nextOne : sortedActionList) {
				sb.append(nextOne.toString());
			}
		}
		
		return sb.toString();
	}

	
	/**
	 * Make a nice name for a series of variant actions,
	 * probably constructed in getGoodName().
	 * Build the "name" as "begin-end:refseqPattern/variantPattern
	 * Inserts have a begin.5 label. 
	 * @param recordBlock
	 * @return
	 */
	private String getGoodNameBlock(List<VariantOneActionRecord> recordBlock) {

		ReferenceSequence refSeq = getVariant().getReferenceSeq();
		VariantOneActionRecord firstRecord = recordBlock.get(0);
		StringBuffer sb = new StringBuffer();
		StringBuffer varPattern = new StringBuffer();
		
		// build the begin part of the name
		if (firstRecord.getAction()=='i') {
			sb.append(firstRecord.getBegin()-1);
			sb.append(".5");
		} else {
			sb.append(firstRecord.getBegin());
		}
		
		int lastIndex = recordBlock.size()-1;
		
		// if there are multiple actions in the list, or
		// the first action is longer than length of 1, then we have a range
		if (lastIndex > 0 ||
				firstRecord.getLength() > 1 && 
				firstRecord.getAction() != 'i') {
			
			// build the "end" part of the name
			sb.append('-');
			VariantOneActionRecord veryLastRecord = recordBlock.get(lastIndex);
			// With a single record the range end is its own end; otherwise it is the last record's
			// end, or its begin-1 plus ".5" when that record is an insert.
			if (lastIndex == 0) {	// at this point, we know that the action is longer than length 1
				sb.append(veryLastRecord.getEnd());
			} else if (veryLastRecord.getAction() == 'i') {
				sb.append(veryLastRecord.getBegin()-1);
				sb.append(".5");
			} else {
				sb.append(veryLastRecord.getBegin()+veryLastRecord.getLength()-1);
			}
		}
		
		// fill in the variant part of the pattern
		sb.append(':');
		int lastEnd = firstRecord.getBegin()-1;
		VariantOneActionRecord lastRecord = null;
		for (VariantOneActionRecord record : recordBlock) {
			int currBegin = record.getBegin();

			if (lastRecord != null) {
				if (lastRecord.getAction()=='i') {
					// After an insert, the reference bases up to the next action are shown as gaps
					// marked N. When the insert and the next action share a begin, nothing is
					// added.
					if (lastRecord.getBegin() <= record.getBegin()-1) {		// avoid empty insertions
						sb.append(refSeq.getSequence(lastRecord.getBegin(), currBegin-1));
						for (int i=lastRecord.getBegin(); i< currBegin; i++) {
							varPattern.append('N');
						}
					}
				} else if (record.getAction() == 'i') {
					if (currBegin > lastEnd+1) {
						sb.append(refSeq.getSequence(lastEnd+1, currBegin-1));
						for (int i=lastEnd+1; i< currBegin; i++) {
							varPattern.append('N');
						}
					}
				} else if (currBegin>lastEnd+1) {
					sb.append(refSeq.getSequence(lastEnd+1, currBegin-1));
					for (int i=lastEnd+1; i< currBegin; i++) {
						varPattern.append('N');
					}
				}
			}
			
			// An insert's length counts inserted bases, not reference bases, so lastEnd runs ahead
			// past an insert. The branch at 300 therefore measures gaps from the insert's begin
			// instead.
			int currEnd = currBegin+record.getLength()-1;
			String seq;
			switch (record.getAction()) {
				case 'm':
					seq = refSeq.getSequence(currBegin, currEnd);
					sb.append(seq);
					varPattern.append(seq);
					break;
				case 'd':
					seq = refSeq.getSequence(currBegin, currEnd);
					sb.append(seq);
					for (int i=0; i < record.getLength(); i++) {
						varPattern.append('-');
					}
					break;
				case 'i':
					// Inserted bases have no reference counterpart, so the reference side shows
					// one '-' for each of them.
					for (int i=0; i < record.getLength(); i++) {
						sb.append('-');
					}
					varPattern.append(record.getInsert());
					break;
				case 's':
					varPattern.append(record.getChangeTo());
					sb.append(refSeq.getSequence(currBegin, currBegin+record.getLength()-1));
					break;
				default:
					log.error("unexpected variant action " + record.getAction());
			}
			
			lastEnd = currEnd;
			lastRecord = record;
		}
		
		sb.append('/');
		sb.append(varPattern);
		
		return sb.toString();
	}

	
	/**
	 * Lazily parses the variant's actions against its reference sequence.
	 * @return the parser, or null if there is no reference sequence
	 */
	public final VariantActionListParser getParsed() {
		// Parsing happens only once. Later fromString calls reparse into the same parser, so
		// startPos, refseqlen and approvedActionText are taken only the first time.
		if (parsed == null) {
			ReferenceSequence refSeqObj = variant.getReferenceSeq();
			
			// Without a reference sequence, parsed stays null and every caller that dereferences
			// getParsed() throws.
			if (refSeqObj != null && refSeqObj.getSequence()!=null) {
				refseqlen = variant.getReferenceSeq().getSequence().length();
				startPos = variant.getReferenceSeq().getStartPos();
				
				asString = variant.getActions();
				approvedActionText = asString;
				
				parsed = new VariantActionListParser(asString, startPos, refseqlen, refSeqObj.getSequence());
			}
		}
		
		return parsed;
	}

	/**
	 * may have been edited, if so, this is the latest version of it
	 * @return the VariantActionListRecord's recalculated version of the
	 * Variant Actions entry
	 */
	public final String getGivenString() {
		return asString;
	}

	
	/**
	 * @return the variant
	 */
	public final VariantReferenceActions getVariant() {
		return variant;
	}

	public final int getNumActions() {
		return getParsed().getActions().size();
	}
	
	public final VariantOneActionRecord getAction(int i) {
		return getParsed().getActions().get(i);
	}
	
	public final ArrayList<VariantOneActionRecord> getActions() {
		return getParsed().getActions();
	}
	
	/**
	 * Return list of actions
	 * without any artificial ones
	 * @return
	 */
	public final ArrayList<VariantOneActionRecord> getTrimmedActions() {
		ArrayList<VariantOneActionRecord> answer = new ArrayList<VariantOneActionRecord>();
		for (VariantOneActionRecord act : getParsed().getActions()) {
			if (act.getAction()!='p') {
				answer.add(act);
			}
		}
		return answer;
	}
	
	public final void sanityCheck() {
		log.debug("master sequence  : " + variant.getReferenceSeq().getSequence());
		log.debug("postRef sequence : " + postRef);
		log.debug("preRef  sequence : " + getPreActionRefSeq());
		
	}

	/**
	 * @return the reference sequence after applying the actions
	 */
	public final String getPostActionRefSeq() {
		applyActions();	// just to be absolutely sure
		return postRef;
	}
	

	/**
	 * return the concatenation of all of the refSeqPart
	 * elements in the actionList
	 * @return
	 */
	public final String getPreActionRefSeq() {
		StringBuffer ans = new StringBuffer();
		ArrayList<VariantOneActionRecord> actions = getParsed().getActions();
		for (VariantOneActionRecord act : actions) {
			ans.append(act.getRefseqPart());
		}
		
		return ans.toString();
	}
	
	/**
	 * Return the begin position suitable for common display as a label
	 * @param caretposn
	 * @return
	 */
	public final String getDisplayLabel(int caretposn) {

		int offset = startPos;		// base position typically starts at startPos

		ArrayList<VariantOneActionRecord> actions = getParsed().getActions();
		for (VariantOneActionRecord act : actions) {
			if (act.getAction()=='i') {
				int insertLen = act.getLength();

				// An insert shifts screen columns by its length. A caret falling inside the
				// inserted text is labelled begin-1 plus ".5", and a caret after it gets the
				// length subtracted from its offset.
				if (act.getBegin() - offset + insertLen > caretposn) {
					//	begin.5
					return (act.getBegin()-1) + ".5";
				} else {
					offset -= insertLen;
				}
			} else if (act.getBegin()+act.getLength()-1 >= caretposn+offset) {
				break;
			}
		}

		return "" + (caretposn + offset);
	}

	/**
	 * Return the action at the actPosn screen position
	 * offset for inserts
	 * @param caretposn
	 * @return
	 */
	public final VariantOneActionRecord getActionAt(int caretposn) {

		int offset = -startPos;		// base position typically starts at startPos

		ArrayList<VariantOneActionRecord> actions = getParsed().getActions();
		for (VariantOneActionRecord act : actions) {
			
			int itemLen = act.getLength();
			// The offset starts at -startPos and grows by each insert's length, which turns a
			// reference begin into a screen column.
			if (offset+ act.getBegin() + itemLen >= caretposn) {
				return act;
			}
			
			if (act.getAction()=='i') {
				offset += itemLen;
			} else if (act.getBegin() + offset > caretposn) {
				return null;
			}

		}

		return null;
	}

	
	/**
	 * return rectified position in left-oriented acts
	 * @param actPosn
	 * @param beforeInsert
	 * @return
	 */
	public final int getCaretPosn(int actPosn, boolean beforeInsert) {

		int offset = -startPos;		// base position typically starts at startPos
		int answer = actPosn;
		
		ArrayList<VariantOneActionRecord> actions = getParsed().getActions();
		for (VariantOneActionRecord act : actions) {
			if (act.getAction()=='i') {
				int insertLen = act.getLength();
				// When the position holds an insert, beforeInsert chooses whether the caret goes
				// before the inserted text or after it.
				if (act.getBegin()==actPosn) {
					if (beforeInsert) {
						answer=act.getBegin();
					} else {
						answer=act.getBegin();
						offset += act.getLength();
					}
					
					answer += offset;
					return answer;
				}
				
				offset += insertLen;
			} else if (act.getBegin()+act.getLength()-1 >= actPosn) {
				break;
			}
		}

		answer += offset;

		return(answer);

	}


	public final int getActPosn(int caretPosn) {
		String label = getDisplayLabel(caretPosn);
		Float F = new Float(0);
		try {
			F = new Float(label);
		} catch (Exception e) {
		}
		// The label parses as a float; a label such as "11.5" rounds to 12. A label that cannot be
		// parsed leaves the value at 0.
		int i = Math.round( Math.round(F));
		return i;
	}

	/**
	 * Joins a new single action record to the list.
	 * Deletes pre-existing actions that were involved.
	 * @param newact is the newly specified action, by user, or otherwise
	 */
	public final boolean replaceRange(VariantOneActionRecord newact, boolean replacePrecedingInsert) {
		ArrayList<VariantOneActionRecord> actions = getParsed().getActions();
		if (newact.getAction()=='i') {
			int newBegin = newact.getBegin();
			for (VariantOneActionRecord other : actions) {
				if (other.getBegin() > newBegin) {
					break;
				} else if (other.getAction()=='i' &&
						   other.getBegin()==newBegin) {
					// Only one insert is allowed at a position, so an existing insert at the same
					// begin is replaced; removing it and breaking at once avoids iterating over a
					// changed list.
					actions.remove(other);
					break;
				}
			}
			// Exploding before the new insert is added lets contractList re-merge matches around
			// it.
			explodeList();
		} else {
			// remove (break) any existing actions that overlap with the new action
			VariantOneActionRecord over;
			// This loops until nothing overlaps, since each pass shrinks, splits or removes just
			// one overlapping action.
			while ((over=VariantActionListParser.findOverlap(actions, newact, !replacePrecedingInsert)) != null) {
				// don't break inserts or fix's
				if (over.getAction()=='i' ||
					over.getAction()=='p') {
					actions.remove(over);
				} else {
					// break the overlapping element so that it's not overlapping any more
					int before = newact.getBegin() - over.getBegin();
					// before and after count how many bases of the existing action lie outside the
					// new one on each side. For example, existing 10..19 and new 13..14 give
					// before=3 and after=5, so the action is split into 10..12 and 15..19.
					int after = (over.getBegin() + over.getLength()) - (newact.getBegin()+newact.getLength());
					if (before <= 0 && after <= 0) {
						// throw it away
						actions.remove(over);
					} else if (before > 0 && after <= 0) {
						// throw away the latter half
						over.setEnd(newact.getBegin()-1);
					} else if ( after > 0 && before <= 0) {
						// throw away the former half
						over.setBegin(newact.getEnd()+1);
					} else {
						// bust into two halves
						VariantOneActionRecord split = new VariantOneActionRecord();
						split.setAction(over.getAction());
						split.setBegin(newact.getBegin()+newact.getLength());
						split.setEnd(over.getEnd());
						over.setEnd(newact.getBegin()-1);
						// The split half is appended out of order; the sort below puts it back in
						// place.
						actions.add(split);
					}
				}
			}
		}

		actions.add(newact);

		// now rebuild everything
		getParsed().sort();
		contractList();
		// Round-tripping through the text form reparses the actions, so the parser's error state
		// reflects the edited list.
		fromString(goodString());

		// now, if anything got fixed, that should still be indicated
		return !getParsed().hasError();
	}

	/**
	 * Iterate through the actions, using each to transform
	 * the reference sequence one action at a time.
	 * Once the actions are handled, postRef should reflect
	 * the sequence that results from applying the actions
	 * on the reference sequence, and each action should
	 * have set refSeqPart to its part of the 
	 * original reference sequence.
	 *
	 */
	public final void applyActions() {
		
		// iterate through the actions, altering the local
		// sequence repn
		String seq = variant.getReferenceSeq().getSequence();
		StringBuffer buf = new StringBuffer(seq);
		StringBuffer rsp = new StringBuffer();
		// Action begins are absolute positions, while buf is indexed from 0 at startPos; the
		// offset also shifts by inserted lengths so that later positions land correctly in the
		// grown buffer.
		int offset = -startPos;		// base position typically starts at startPos
		ArrayList<VariantOneActionRecord> actions = getParsed().getActions();
		try {
			for (VariantOneActionRecord act : actions) {
				switch (act.getAction()) {
					case 'i':
						StringBuffer ins = new StringBuffer(act.getInsert());
						rsp.setLength(0);
						for (int i=0; i < act.getLength(); i++) {		// act.getLength() may be > insert if there's an error
							// An insert shorter than its stated length throws here, and the catch
							// keeps everything applied so far.
							buf.insert(i+act.getBegin()+offset, ins.charAt(i));	// ignore extra ans stop ASAP
							rsp.append('-');
						}
						offset += act.getInsert().length();
						act.setRefseqPart(rsp.toString());
						break;
					case 'd':
						rsp.setLength(0);
						for (int i=0; i < act.getLength(); i++) {
							rsp.append(buf.charAt(i+act.getBegin()+offset));
							// A deletion is marked with '-' in place rather than removed, so later
							// indices stay valid.
							buf.setCharAt(i+act.getBegin()+offset, '-');
						}
						act.setRefseqPart(rsp.toString());
						break;
					case 'm':
					case 'p':
						// Matches read the untouched reference without the insert offset, because
						// seq is never modified.
						int begin = act.getBegin()-startPos;
						act.setRefseqPart(seq.substring(begin, begin+act.getLength()));
						break;
					case 's':
						rsp.setLength(0);
						rsp.append(buf.charAt(act.getBegin()+offset));
						buf.setCharAt(act.getBegin()+offset, act.getChangeTo());
						act.setRefseqPart(rsp.toString());
						break;
				}
			}
		} catch (Exception e) {
			log.error("bailed on applyActions, offset="+offset+", rsp="+rsp+", buf="+buf, e);
		}

		// postRef is set even after a failure, so it may show the actions only partly applied.
		postRef = buf.toString();
	}

	
	/**
	 * Human readable action selections
	 * @return
	 */
	public final String masterString() {
		String result = variant.getActions();
		if (result == null) {
			result = "";
		}
		return result;
	}
	

	/**
	 * Human readable action selections
	 * @return
	 */
	@Override
	public final String toString() {
		return masterString();
	}
	
	/**
	 * Human readable action selections
	 *
	 */
	public final String goodString() {
		StringBuffer answer = new StringBuffer();
		ArrayList<VariantOneActionRecord> hadList = getParsed().getActions();
		if (hadList == null) {
			return "";
		}

		for (VariantOneActionRecord had : hadList) {
			answer.append(had.toString());
		}

		return answer.toString();
	}

	

	/**
	 * @return the approvedActionText
	 */
	public final String getApprovedActionText() {
		return approvedActionText;
	}


	/**
	 * @param approvedActionText the approvedActionText to set
	 */
	public final void setApprovedActionText(String approvedActionText) {
		this.approvedActionText = approvedActionText;
	}


	/**
	 * @return whether there is a non-empty reference sequence to edit against
	 */
	public final boolean isActionEditable() {
		ReferenceSequence refSeq = variant.getReferenceSeq();
		// An empty sequence counts as not editable, since there are no positions to act on.
		if (refSeq==null || refSeq.getSequence()==null || "".equals(refSeq.getSequence())) {
			return false;
		}
		return true;
	}
}
