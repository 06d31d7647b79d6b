/*
 * Turns amplicons into table rows. The seven header columns line up one-to-one with the values
 * getRow returns.
 */
package com.melsato.amplicons.cli;

import com.melsato.amplicons.cli.engine.CliUtils;
import com.melsato.amplicons.project.Amplicon;

public final class AmpliconTableBuilder extends AbstractTableBuilder<Amplicon> {

  /**
   * Negative coordinates, such as the -1 used for an unset target, show as an empty cell. For
   * example, 42 shows as "42".
   */
  private static String getTargetString(int i) {
    if (i < 0)
      return "";
    return String.valueOf(i);
  }

  public AmpliconTableBuilder(CliUtils cliUtils) {
    super(cliUtils);
  }

  public String[] getHeader() {
    return new String[]{"Name", "Annotation", "Reference", "Primer1", "Primer2",
                        "Start", "End"};
  }

  /**
   * The reference is shown in its canonical form from CliUtils.getCanonical, and the primers are
   * shown as stored.
   */
  public String[] getRow(Amplicon record) {
    return new String[]{record.getName(),
                        record.getAnnotation(),
                        _cliUtils.getCanonical(record.getReferenceSeq()),
                        record.getPrimer1(),
                        record.getPrimer2(),
                        getTargetString(record.getTargetStart()),
                        getTargetString(record.getTargetEnd())};
  }

}
