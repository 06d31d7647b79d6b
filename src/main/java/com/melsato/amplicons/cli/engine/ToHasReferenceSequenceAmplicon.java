/*
 * Adapts an amplicon to the HasReferenceSequence view, so code written against that view can
 * handle it. Getting or setting the reference sequence acts on the amplicon itself, and getWrapped
 * returns that same amplicon.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Transformer;
import com.melsato.amplicons.project.Amplicon;
import com.melsato.amplicons.project.ReferenceSequence;

public class ToHasReferenceSequenceAmplicon
    implements
    Transformer<Amplicon, HasReferenceSequence<Amplicon>> {

  @Override
  public final HasReferenceSequence<Amplicon> transform(final Amplicon amplicon) {
    return new HasReferenceSequence<Amplicon>() {
      @Override
      public ReferenceSequence getReferenceSeq() {
        return amplicon.getReferenceSeq();
      }

      @Override
      public void setReferenceSeq(final ReferenceSequence reference) {
        amplicon.setReferenceSeq(reference);
      }

      @Override
      public Amplicon getWrapped() {
        return amplicon;
      }
    };
  }

}
