package com.melsato.amplicons.view.cells.multiplex;

import com.melsato.amplicons.project.RenamablePrimaryProjectDataRecordWrapper;
import com.melsato.amplicons.project.Sample;

/**
 * Implementation of a Sample delegate wrapper to be utilised with table models
 * and renderers.
 *
 */
public class SampleWrapper implements RenamablePrimaryProjectDataRecordWrapper<Sample> {

    /**
     * This instance wraps another Sample instance
     */
    private Sample sample;
    /**
     * Name used when no Sample delegate is set, i.e. a sample that does not
     * exist yet.
     *
     */
    private String newSampleName;

    /**
     *
     * @param sample the delegate
     */
    public SampleWrapper(Sample sample) {
        this.sample = sample;
    }

    /**
     *
     * @param newSampleName the name of a sample that does not exist yet
     */
    public SampleWrapper(String newSampleName) {
        this.newSampleName = newSampleName;
    }

    /**
     *
     * @param other other object of same type to calc eq on
     * @return if eq
     */
    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof test is also false for null.
        if (other == null || !(other instanceof SampleWrapper)) {
            return false;
        } else {
            final SampleWrapper otherSampleWrapper = (SampleWrapper) other;

            final Sample thisSample = this.sample;
            final Sample otherSample = otherSampleWrapper.getDelegate();
            // Without delegates, wrappers compare by new sample name; two unnamed wrappers are
            // equal.
            if (thisSample == null && otherSample == null) {

                final String thisName = getName();
                final String otherName = otherSampleWrapper.getName();
                if (thisName == null && otherName == null) {
                    return true; //they are equal if both null
                }
                return thisName != null && thisName.equals(otherName);
            } else {
                // A wrapper with a delegate never equals one without, even when their names match.
                return (thisSample != null && thisSample.equals(otherSample));
            }
        }
    }

    /**
     *
     * @return hashcode to make sure list lookups work properly
     */
    @Override
    public final int hashCode() {
        // Uses the same field as equals, so equal wrappers hash alike; the hash changes when the
        // delegate or name changes.
        if (sample == null) {
            if (newSampleName == null) {
                return 0;
            } else {
                return newSampleName.hashCode();
            }
        } else {
            return sample.hashCode();
        }
    }

    /**
     * @return the sample name, or the new sample name if there is no delegate
     */
    @Override
    public final String getName() {
        return sample == null ? newSampleName : sample.getName();
    }

    /**
     *
     * @return the delegate
     */
    @Override
    public final Sample getDelegate() {
        return sample;
    }

    /**
     *
     * @param newSample some possible sample
     */
    public final void setDelegate(final Sample newSample) {
        //flip from newSampleName to sample
        this.sample = newSample;
        // The name field is cleared, so getName now reads from the delegate; setting a null
        // delegate leaves getName returning null.
        newSampleName = null;
    }

    /**
     *
     * @param name sets the associated sample or sample name - they are mutually
     * exclusive
     */
    @Override
    public final void setName(final String name) {
        Sample sampleDelegate = getDelegate();
        if (sampleDelegate == null) {
            newSampleName = name;
        } else {
            // With a delegate present, this renames the underlying Sample itself.
            sampleDelegate.setName(name);
        }
    }

    /**
     * @return The class, the type of the delegate
     */
    @Override
    public final Class<Sample> getWrappedClass() {
        return Sample.class;
    }

    @Override
    public final String toString() {
        // May return null for a wrapper that has neither a delegate nor a name.
        return getName();
    }
}
