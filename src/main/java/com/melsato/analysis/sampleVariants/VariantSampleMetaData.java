/*
 * Names a list of VariantSortData rows and adds nothing beyond ArrayList.
 */
package com.melsato.analysis.sampleVariants;

import java.util.ArrayList;

public class VariantSampleMetaData extends ArrayList<VariantSortData> {

}
