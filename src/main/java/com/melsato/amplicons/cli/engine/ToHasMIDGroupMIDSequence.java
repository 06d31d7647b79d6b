/*
 * Adapts a MID sequence to the HasMIDGroup view: the returned wrapper reads and sets the MID group
 * directly on the given sequence, and getWrapped hands back that same sequence.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Transformer;
import com.melsato.amplicons.project.MIDGroup;
import com.melsato.amplicons.project.MIDSequence;

public class ToHasMIDGroupMIDSequence
    implements
    Transformer<MIDSequence, HasMIDGroup<MIDSequence>> {

  @Override
  public final HasMIDGroup<MIDSequence> transform(final MIDSequence mid) {
    return new HasMIDGroup<MIDSequence>() {
      @Override
      public MIDGroup getMIDGroup() {
        return mid.getMIDGroup();
      }

      @Override
      public void setMIDGroup(final MIDGroup group) {
        mid.setMIDGroup(group);
      }

      @Override
      public MIDSequence getWrapped() {
        return mid;
      }
    };
  }

}
