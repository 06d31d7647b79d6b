package com.melsato.amplicons.cli.processreads;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.backindex.ContentPairToMany;
import com.melsato.amplicons.view.cells.VariantActionListRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Enforces at most one variant per reference sequence and canonical action pattern.
 */
public class CanonicalVariantManager {
	private static final Log LOG = LogFactory.getLog(CanonicalVariantManager.class);
	
	private final AmpliconProject _project;
	private final ContentPairToMany<ReferenceSequence, String, Variant> _variantMap =
			new ContentPairToMany<ReferenceSequence, String, Variant>();

	public CanonicalVariantManager(AmpliconProject project) {
		_project = project;
	}
	
	public final boolean integrateVariant(Variant var) {
		return integrateVariant(var, false, false);
	}
	
	/**
	 * Attempts to integrate this variant. Fails in the following cases:
	 * <ul>
	 * <li>Variant is not sufficiently defined (reference sequence or pattern/actions are not defined).</li>
	 * <li>Pattern/actions cannot be parsed.</li>
	 * <li>The reference sequence already has a variant with the same (canonical) actions pattern.</li>
	 * </ul>
	 * If the integration fails, will *not* record the variant. Success adds the variant to the internal
	 * map and adds it to the project variants if necessary.
	 * @param var The Variant to integrate.
	 * @param canonicalizePattern Sets the variant's actions to the canonicalized version.
	 * @param setName Sets the name of this variant to the good name derived from its actions.
	 * @return true if variant added successfully, false otherwise
	 */
	public final boolean integrateVariant(Variant var, boolean canonicalizePattern, boolean setName) {
		VariantActionListRecord varRecord = new VariantActionListRecord(var);
		ReferenceSequence ref = var.getReferenceSeq();
		String pattern = var.getActions();
		if ((ref == null) || (pattern == null)) {
			LOG.error("Variant not sufficiently defined for integration " + 
					var.getName() + "/" + var.getRecordId());
			return false;
		}
		
		if (varRecord.getParsed().getParseErrors().size() != 0) {
			LOG.error("Error parsing " + pattern + " as variant of " +
					var.getReferenceSeq().getName() + "/" + var.getReferenceSeq().getRecordId());
			return false;
		}
		// Expanding and then contracting the actions yields the canonical form. Two patterns that
		// describe the same edits then map to the same key, which is what the duplicate check
		// depends on.
		varRecord.explodeList();
		varRecord.contractList();
		String canonicalPattern = varRecord.goodString();
		int currentCnt = _variantMap.getNumMany(ref, canonicalPattern);
		// A duplicate is rejected before the variant is changed or added to the project.
		if (currentCnt > 0)
			return false;
		if (canonicalizePattern)
			var.setActions(canonicalPattern);
		if (setName)
			var.setName(varRecord.getGoodName());
		// Only variants not already recorded are added, so project variants integrated here are
		// not added twice.
		if (!var.isActiveRecord())
			_project.add(var);
		
		_variantMap.add(ref, canonicalPattern, var);
		return true;
	}
	
	public final void integrateProjectVariants() {
		for (Variant var: _project.getVariants()) {
			// Results are ignored: project variants that duplicate an earlier one are silently
			// left out of the map.
			integrateVariant(var);
		}
	}
	
	public final void integrateAlignmentVariants(Sample sample, ReferenceSequence ref) {
		if (!_project.hasNonEmptyGlobalAlignmentResult(sample, ref))
			return;
		File varPatternsFile = _project.getAutoDiscoveredVariantFile(sample, ref);
		BufferedReader varReader = null;
		// One Variant is reused across lines until one integrates. A rejected line's actions are
		// simply overwritten by the next, so rejected lines never create project records.
		Variant tempVar = _project.makeVariant();
		tempVar.setReferenceSeq(ref);
		try {
			varReader = new BufferedReader(new FileReader(varPatternsFile));
			String line;
			while ((line = varReader.readLine()) != null) {
				String[] parts = line.split("\t");
				// split never returns an empty array for a line read here, so a blank line still
				// reaches this point with an empty pattern.
				if (parts.length == 0)
					continue;
				String pattern = parts[0];
				if (tempVar == null) {
					tempVar = _project.makeVariant();
					tempVar.setReferenceSeq(ref);
				}
				tempVar.setActions(pattern);
				if (integrateVariant(tempVar, true, true)) {
					tempVar.setGlobalStatus(Variant.VariantStatus.PUTATIVE);
					// The accepted variant now belongs to the project; a fresh one is made only
					// when the next line needs it.
					tempVar = null;
				}
			}
		} catch (FileNotFoundException e) {
			LOG.error("Couldn't read " + varPatternsFile.getAbsolutePath() + 
					" to read variants found in Sample " + sample.getName() + 
					" vs " + ref.getName());
		} catch (IOException e) {
			LOG.error("I/O error reading " + varPatternsFile.getAbsolutePath() + 
					" to read variants found in Sample " + sample.getName() + 
					" vs " + ref.getName());			
		} finally {
			if (varReader != null) {
				try {
					varReader.close();
				} catch (IOException e) {
					LOG.error("Couldn't close file " + varPatternsFile); 
				}
			}
		}
	} // integrateAlignmentVariants
	

}
