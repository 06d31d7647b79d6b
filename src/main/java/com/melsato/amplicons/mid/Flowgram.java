package com.melsato.amplicons.mid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Flowgram is a vector of values at each "flow" in a given nucleotide flow order,
 * representing the number of bases of that type incorporated during that flow.
 */
public class Flowgram implements Cloneable {

	private String flowOrder;
	private List<Float> flowValues;

	/** Construct a flow-calls vector from a sequence and a flow order
	 * @param flowOrder the flow order
	 * @param sequence the DNA sequence
	 */
	public Flowgram(String flowOrder, String sequence) {
		// The sequence is uppercased too, so lowercase bases such as "ttt" match the flow
		// characters.
		this.flowOrder = flowOrder.toUpperCase();
		setFlowValues(sequenceToFlowValues(sequence.toUpperCase()));
	}

	/**
	 * Construct a flow-calls vector from a list of flow values
	  * @param flowOrder the flow order
     * @param flowValues list of values
     */
	public Flowgram(String flowOrder, List<Float> flowValues) {
		// Unlike the sequence constructor, this flowOrder is not uppercased and the list is stored
		// without copying.
		this.flowOrder = flowOrder;
		this.flowValues = flowValues;
	}

	/**
	 * Construct a flowgram for a mixture given input flowgrams and an aggregate
	 * mixing efficiency. Mixed flowgram has values that are a sum of the constituents,
	 * scaled by efficiency and divided by the number of constituents.
	 * @param mixture flowgrams to mix
	 * @param mixEfficiency mixing efficiency
	 */
	public Flowgram(Collection<Flowgram> mixture, float mixEfficiency) {
		String firstFlowOrder = null;
		List<Float> mixtureFlowValues = new ArrayList<>();
		for (Flowgram f : mixture) {
			if (firstFlowOrder == null)
				firstFlowOrder = f.flowOrder;
			else if (!f.flowOrder.equals(firstFlowOrder))
				throw new RuntimeException("Can't compute mixture of flowgrams that don't share same flowOrder");
			// Flowgrams may differ in length; extra flows from a longer one are appended, so the
			// result is as long as the longest input.
			for (int flow = 0; flow < f.flowValues.size(); flow++)
				if (flow < mixtureFlowValues.size())
					mixtureFlowValues.set(flow, mixtureFlowValues.get(flow) + f.flowValues.get(flow));
				else
					mixtureFlowValues.add(flow, f.flowValues.get(flow));
		}
		for (int flow = 0 ; flow < mixtureFlowValues.size(); flow++) {
			// Averaging divides by the number of constituents, including shorter ones, e.g. values
			// 2 and 0 (missing) with efficiency 1 give 1.0. An empty mixture leaves flowOrder null
			// and no values.
			mixtureFlowValues.set(flow, mixtureFlowValues.get(flow) * mixEfficiency / mixture.size());
		}
		flowOrder = firstFlowOrder;
		flowValues = mixtureFlowValues;
	}

	/**
	 * Sets the flow values
	 * @param flowValues the flow values list to set
	 */
	public final void setFlowValues(List<Float> flowValues) {
		this.flowValues = flowValues;
	}

	/**
	 * @return not-a-copy of the flow values as a list
	 */
	public final List<Float> getFlowValues() {
		return flowValues;
	}

	/**
	 * Encode into flow values string: values exceeding 9 or not whole are within parens
	 * @return flow values string
	 */
	public final String getFlowValueString() {
		StringBuffer sb = new StringBuffer();
		for (int flowIdx = 0; flowIdx < flowValues.size(); flowIdx++) {
			float flowValue = flowValues.get(flowIdx);
			int flowValueInt = (int) Math.floor((double)flowValue);
			// Whole values 0 to 9 print as one digit; anything else, including negatives, prints
			// in parens, e.g. [1,0,12,0.5] gives "10(12.0)(0.5)".
			if (flowValue <= 9.0F && (flowValue == flowValueInt))
				sb.append((int)flowValue);
			else {
				sb.append('(');
				sb.append(flowValue);
				sb.append(')');
			}
		}
		return sb.toString();
	}

	/** Reconstruct flow value list from flowvalue string. If more than 9
	 * consecutive instances of one flow need be reported, a float can be used
	 * if the whole number is surrounded by parens.
	 * @param flowValueString the input flow value string
	 * @return the reconstructed flow value list
	 */
	public static List<Float> flowValueStringToFlowValues(String flowValueString) {
		List<Float> values = new ArrayList<>();
		for (int parseIdx = 0; parseIdx < flowValueString.length(); parseIdx++) {
			if (flowValueString.charAt(parseIdx) == '(') {
				// Assumes a matching ')' exists; without one indexOf returns -1 and substring
				// throws.
				int closeDelimIdx = flowValueString.indexOf(')', parseIdx + 1);
				values.add(Float.parseFloat(flowValueString.substring(parseIdx + 1, closeDelimIdx)));
				parseIdx = closeDelimIdx;
			} else
				values.add(Float.parseFloat(flowValueString.substring(parseIdx, parseIdx + 1)));
		}
		return values;
	}

	/**
	 * Convert from a sequence to a vector of flow values
	 * @param sequence the sequence to convert
	 * @return the vector of flows
	 */
	private List<Float> sequenceToFlowValues(String sequence) {
		List<Float> values = new ArrayList<>();
		int sequenceIdx = 0;
		int flowIdx = 0;
		while (sequenceIdx < sequence.length()) {
			if (flowOrder.indexOf(sequence.charAt(sequenceIdx)) < 0)
				throw new IllegalArgumentException("Base not in flow order: " + sequence.charAt(sequenceIdx));
			// Flows cycle through the order; a flow with no matching base records 0, e.g. "AC"
			// with "TACG" gives [0,1,1].
			char flowChar = flowOrder.charAt(flowIdx % flowOrder.length());
			float baseValue = 0;
			// A homopolymer run is consumed in one flow, so its length becomes the value.
			while ((sequenceIdx < sequence.length()) && (sequence.charAt(sequenceIdx) == flowChar)) {
				sequenceIdx++;
				baseValue++;
			}
			values.add(baseValue);
			flowIdx++;
		}
		return values;
	}

	/**
	 * @return reconstructed sequence from flow values, with predicted missing bases filled
	 * in as windows of 'N' bases
	 */
	public final String baseCall() {
		StringBuffer sb = new StringBuffer();
		int lastFlowReport = -1;
		int base;
		for (int flowIdx = 0; flowIdx < flowValues.size(); flowIdx++) {
			// Values are rounded, so 1.4 calls one base and 1.6 calls two.
			for (base = 0; base < Math.round(flowValues.get(flowIdx)); base++) {
				lastFlowReport = flowIdx;
				sb.append(flowOrder.charAt(flowIdx % flowOrder.length()));
			}
			// After more than three flows with no base, a full flow cycle passed without
			// incorporation, so one 'N' marks a missing base and the count restarts.
			if (flowIdx - lastFlowReport > 3) {
				sb.append('N');
				lastFlowReport = flowIdx;
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) {
		String flowOrder = "TACG";
		String seq = "ACAGCGTTTTTTTTTTTTTTTTTTTTTTTtttTTTTTTTACGTTACCACCCGATTCGTATCGACGACGAGC";
		Flowgram f = new Flowgram(flowOrder, seq);
		
		System.out.println(seq);
		System.out.println(f.baseCall());
		System.out.println(f.getFlowValueString());
	}

}
