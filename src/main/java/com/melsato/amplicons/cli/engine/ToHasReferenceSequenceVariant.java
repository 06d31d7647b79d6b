/*
 * Adapts a variant to the HasReferenceSequence view, so code written against that view can handle
 * it. Getting or setting the reference sequence acts on the variant itself, and getWrapped returns
 * that same variant.
 */
package com.melsato.amplicons.cli.engine;

import com.melsato.Transformer;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Variant;

public class ToHasReferenceSequenceVariant
    implements
    Transformer<Variant, HasReferenceSequence<Variant>> {

  @Override
  public final HasReferenceSequence<Variant> transform(final Variant variant) {
    return new HasReferenceSequence<Variant>() {
      @Override
      public ReferenceSequence getReferenceSeq() {
        return variant.getReferenceSeq();
      }

      @Override
      public void setReferenceSeq(final ReferenceSequence reference) {
        variant.setReferenceSeq(reference);
      }

      @Override
      public Variant getWrapped() {
        return variant;
      }
    };
  }

}
