package com.melsato.amplicons.project.readData.domain;

/**
 * One read: bases, qualities, clips, flow data and accession.
 */
public class Read {

    private ClipInfo qualityClip;
    private ClipInfo adapterClip;
    private Accession accession;
    private String bases;
    private byte[] qualities;
    private int[] flowIndexes;
    private Flowgram flowgram;
    private char[] keySequence;

    public Read(Accession accession) {
        super();
        this.accession = accession;
    }

    public final Accession getAccession() {
        return accession;
    }

    /**
     * @return the qualityClip
     */
    public final ClipInfo getQualityClip() {
        return qualityClip;
    }

    /**
     * @param qualityClip the qualityClip to set
     */
    public final void setQualityClip(ClipInfo qualityClip) {
        this.qualityClip = qualityClip;
    }

    /**
     * @return the adapterClip
     */
    public final ClipInfo getAdapterClip() {
        return adapterClip;
    }

    /**
     * @param adapterClip the adapterClip to set
     */
    public final void setAdapterClip(ClipInfo adapterClip) {
        this.adapterClip = adapterClip;
    }

    public final String getBases() {
        return bases;
    }

    public final void setBases(String bases) {
        this.bases = bases;
    }

    /**
     * Clips are 1-based inclusive; with left 5, right 20 on 30 bases this returns characters
     * 5..20. Needs both clips and bases set.
     */
    public final String getTrimmedBases() {
        return bases.length() == applyRighClip() ? bases.substring(applyLeftClip() - 1) : bases.substring(applyLeftClip() - 1, applyRighClip());
    }

    /**
     * Returns the maximum allowed right clip for this read's bases.  This way,
     * if none of the clips are set, the value returned will be == bases.length().
     * 
     * @return the right clip position
     */
    private int applyRighClip() {
        // A right clip of 0 means unset and falls back to the full length.
        return Math.min(qualityClip.getRight() == 0 ? bases.length()
                : qualityClip.getRight(), adapterClip.getRight() == 0 ? bases.length() : adapterClip.getRight());
    }

    private int applyLeftClip() {
        // Never below 1, so unset clips of 0 start at the first base.
        return Math.max(1, Math.max(qualityClip.getLeft(), adapterClip.getLeft()));
    }

    public final byte[] getQualities() {
        return qualities;
    }

    public final void setQualities(byte[] qualities) {
        this.qualities = qualities;
    }

    /**
     * @return the flowIndexes
     */
    public final int[] getFlowIndexes() {
        return flowIndexes;
    }

    /**
     * @param flowIndexes the flowIndexes to set
     */
    public final void setFlowIndexes(int[] flowIndexes) {
        this.flowIndexes = flowIndexes;
    }

    public final Flowgram getFlowgram() {
        return flowgram;
    }

    public final void setFlowgram(Flowgram flowgram) {
        this.flowgram = flowgram;
    }

    public final void setAccession(Accession accession) {
        this.accession = accession;
    }

    /**
     * @return the keySequence
     */
    public final char[] getKeySequence() {
        return keySequence;
    }

    /**
     * @param keySequence the keySequence to set
     */
    public final void setKeySequence(char[] keySequence) {
        this.keySequence = keySequence;
    }

    /**
     * basePosition is 1-based; past the end or with no qualities gives -1.
     */
    public final short qualityScore(int basePosition) {
        return (qualities != null && basePosition - 1 < qualities.length ? (short) qualities[basePosition - 1] : -1);
    }
}
