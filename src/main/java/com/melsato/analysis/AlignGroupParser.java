package com.melsato.analysis;

import com.melsato.ProgressModel;
import com.melsato.analysis.gui.align.BufferedRandomAccessFile;
import com.melsato.analysis.gui.align.RandomAccessFileTokenizer;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * <p>A class which can read and parse a forth data file into an AlignGroup.</p>
 *
 */
public class AlignGroupParser implements AlignGroupParserBase
{
    /**
     * Resource lookups here supply the progress text shown for plain and consensus loads.
     */
    private static final Resources RESOURCES = ResourceFactory.get(AlignGroupParser.class);

    /**
     * The group where parsed alignments will be stored.
     */
    private final AlignGroup group;

    /**
     * The progress model which will text and completion fraction (if provided)
     * about loading and file parsing progress.
     */
    private final ProgressModel progressModel;

    /**
     * The forth data file handle.
     */
    private final RandomAccessFile fin;

    /**
     * Whether or not we should intern alignment strings. More time to intern, but less memory used afterwards.
     */
    private final boolean mustIntern;

    /**
     * A tokenizer.
     */
    private final RandomAccessFileTokenizer strTok;

    /**
     * Byte count left in the tokenizer at construction; progress is measured against it, so a
     * zero-length file makes the fraction NaN and no update fires.
     */
    private final long fileSize;
    private long nread;
    /**
     * Next completion fraction at which progress is reported, raised by 0.1 each time one is.
     */
    private float nextUpdate = 0f;

    /**
     * True until the first record has been read; that record decides whether to seek to the
     * consensus block.
     */
    private boolean firstLine = true;
    /**
     * Set once a record with a matching consensus id is seen; a later mismatch after that ends the
     * group.
     */
    private boolean seenConsReads = false;

    /**
     * A temporary data structure so we don't have to keep realloc'ing one for each AlignLine.
     */
    private final HashMap<String, String> lineAttributes = new HashMap<String, String>();

    /**
     * Consensus label to match, as "CON_" plus the group's consensus id; null when the id is
     * Integer.MAX_VALUE, which means no consensus filter.
     */
    private String consName;

    /**
     * Alignment string of the previous record, the base that "+" delta records copy from.
     */
    private String lastAlignment;

    /**
     * Pre pad of the previous record, used to line up a delta record with its base.
     */
    private int lastPrePad;

    /**
     * Reused for each delta record's decoded text; emptied before each delta record is decoded.
     */
    private final StringBuffer deltaBuffer = new StringBuffer();

    private final static Pattern SPLIT_DASH_PATTERN = Pattern.compile("-");
    private final static Pattern SPLIT_UNDERSCORE_PATTERN = Pattern.compile("_");
    private final static Pattern SPLIT_COMMA_PATTERN = Pattern.compile(",");

    /**
     * Short attribute names kept in the file to save space, mapped to the long names the parser
     * looks up.
     */
    private final static HashMap<String, String> shortToLongAttributeNameMap = new HashMap<String, String>();

    static {
        shortToLongAttributeNameMap.put("cId", "consensusId");
        shortToLongAttributeNameMap.put("amp", "amplicon");
        shortToLongAttributeNameMap.put("qCd", "queryCoords");
        shortToLongAttributeNameMap.put("rCd", "referenceCoords");
        shortToLongAttributeNameMap.put("lCp", "leftClip");
        shortToLongAttributeNameMap.put("rNm", "referenceName");
        shortToLongAttributeNameMap.put("rRg", "referenceRange");
        shortToLongAttributeNameMap.put("str", "strand");
        shortToLongAttributeNameMap.put("fRc", "forwardReadCount");
        shortToLongAttributeNameMap.put("rRc", "reverseReadCount");
        shortToLongAttributeNameMap.put("off", "byteOffset");
        shortToLongAttributeNameMap.put("rRi", "readDataRecordId");
    }

    /**
     * <p>Constructs a new forth data parser.</p>
     *
     * @param group         the parse alignment receiver.
     * @param progressModel the progress model, or null for no progress updates.
     * @param file          the forth data file to load.
     * @throws IOException when any error occurs preparing for a load.
     */
    public AlignGroupParser(AlignGroup group, ProgressModel progressModel, File file)
            throws IOException {
        this(group, progressModel, file, true);
    }

    /**
     * <p>Constructs a new forth data parser.</p>
     *
     * @param group         the parse alignment receiver.
     * @param progressModel the progress model, or null for no progress updates.
     * @param file          the forth data file to load.
     * @param mustIntern    whether alignment strings are interned.
     * @throws IOException when any error occurs preparing for a load.
     */
    public AlignGroupParser(AlignGroup group, ProgressModel progressModel, File file, boolean mustIntern)
            throws IOException {

        this.group = group;
        this.progressModel = progressModel;

        this.fin = new BufferedRandomAccessFile(file, "r");
        this.mustIntern = mustIntern;
        strTok = new RandomAccessFileTokenizer(fin);
        strTok.resetSyntax();
        strTok.eolIsSignificant(true);
        // Control characters and space split tokens, bytes 0x21 to 0xFF form words, and a double
        // quote starts a quoted value.
        strTok.whitespaceChars(0x00, 0x20);
        strTok.wordChars(0x21, 0xFF);
        strTok.quoteChar('"');
        // The '=' is its own token, so "/key=value" reads as keyword, '=', value.
        strTok.ordinaryChar('=');

        // Taken before any token is read, so it is the whole readable size of the file.
        fileSize = strTok.remainingBytes();

        nextUpdate = 0.0f;

        // Integer.MAX_VALUE as consensus id means the group is not tied to one consensus.
        if (this.group.getConsId() != Integer.MAX_VALUE) {
            consName = "CON_" + this.group.getConsId();
        } else {
            consName = null;
        }

        firstLine = true;
    }

    /**
     * <p>Parses a single alignment attribute, if it can.</p>
     *
     * @param attributes the map into which the value pair is put.  Parsing the line
     *                   populates this map.
     * @throws IOException when an IO exception occurs while reading the file.  Do not
     *                     expect general Exception to be caught.
     */
    private void parseOneAttribute(HashMap<String, String> attributes) throws IOException {
        // Only tokens starting with '/' are attributes; anything else is skipped without reading
        // further.
        String keyword = strTok.getSval();
        if (keyword.startsWith("/")) {
            // The two reads step over the '=' and onto the value; a key with no '=' and value
            // throws off the token stream.
            strTok.nextToken();
            strTok.nextToken();

            // Values get the long form, instead of the short added for file size.
            String keyAlias = shortToLongAttributeNameMap.get(keyword.substring(1));
            String value = strTok.getSval();
            // Unknown keys keep their short name with the '/' removed, so lookups by long name
            // miss them.
            attributes.put(keyAlias == null ? keyword.substring(1) : keyAlias, value);
        }
    }

    /**
     * <p>Updates the load progress information.</p>
     *
     * <p>It may not ever fire due to a lack of a control or internal errors.</p>
     */
    private void updateProgress() {
        if (progressModel == null) {
            return;
        }

        // Note: just eat any exception
        try {
            // Update the progress model with new fractional complete information
            nread = fileSize - strTok.remainingBytes();
            // Example: 250 of 1000 bytes read gives 0.25; with nextUpdate at 0.2 this reports and
            // raises it to 0.3.
            double percent = (double) nread / (double) fileSize;
            if (percent >= nextUpdate) {
                progressModel.setText(consName == null ?
                        RESOURCES.getString("GALIGN_LOAD_SOURCE") :
                        RESOURCES.getString("CALIGN_LOAD_SOURCE"));
                progressModel.setProgress(percent);

                // Only update every 10% to avoid heartburn
                nextUpdate += 0.1f;
            }

        } catch (Exception e) {
            // Progress failures are logged and never stop the load.
            AlignGroup.log.warn(e.getMessage(), e);
        }
    }

    /**
     * <p>Parses the next alignment line.</p>
     *
     * @return the next alignment line parsed from the file.  Provide you handle EOF properly, this will empty the line attributes map.
     * @throws IOException if and IO Exception occurs along the way.
     */
    @Override
    public final AlignLine nextAlignLine() throws IOException {

        AlignLine nextAL = null;
        // Stale attributes from the previous call must not leak into this record.
        lineAttributes.clear();
        // Loop until an alignment belonging to this group is parsed, or EOF is hit
        for (; ; ) {
            // At EOF nextAL stays null, and null is returned to mark the end of input.
            strTok.nextToken();
            if (strTok.getTtype() != StreamTokenizer.TT_EOF) {

                // Process all alignment attributes (EOL checks if an optional value is present)
                do {
                    // Attributes end at the end of line; the pads and alignment follow on the next
                    // line.
                    parseOneAttribute(lineAttributes);
                } while (strTok.nextToken() != StreamTokenizer.TT_EOL);

                // Get the pre pad count
                strTok.nextToken();
                // A non-numeric pad throws NumberFormatException, which is not an IOException.
                int prePad = Integer.parseInt(strTok.getSval());

                // Get the alignment string
                strTok.nextToken();

                String alignStr = strTok.getSval();

                String alignment;

                // A leading '+' marks a delta: digits copy that many characters from the previous
                // alignment, other characters are taken as written.
                if (alignStr.charAt(0) == '+') {
                    deltaBuffer.setLength(0);
                    alignStr = alignStr.substring(1);
                    // Pre pad shift from the previous record; example: previous 5 and this 3 gives
                    // 2, so the first 2 characters come from the delta text itself.
                    int thisExtra = lastPrePad - prePad;
                    if (thisExtra > 0) {
                        int minLen = (alignStr.length() > thisExtra) ? thisExtra : alignStr.length();
                        deltaBuffer.append(alignStr.substring(0, minLen));
                        alignStr = alignStr.substring(minLen);
                    } else if (thisExtra < 0) {
                        // A larger pre pad here drops that many leading characters of the previous
                        // alignment before copying; example: previous 3 and this 5 drops 2.
                        thisExtra = -thisExtra;
                        int minLen = (lastAlignment.length() > thisExtra) ? thisExtra : lastAlignment.length();
                        lastAlignment = lastAlignment.substring(minLen);
                    }

                    StringBuffer nextNum = new StringBuffer();
                    for (int i = 0; i < alignStr.length(); i++) {
                        char currChar = alignStr.charAt(i);
                        boolean isDigit = (currChar >= '0' && currChar <= '9');
                        if (isDigit) {
                            nextNum.append(currChar);
                        } else {
                            if (nextNum.length() > 0) {
                                // Example: "+4A2" copies 4 characters, adds 'A', then copies 2
                                // more from the previous alignment.
                                int numCopy = Integer.parseInt(nextNum.toString());
                                deltaBuffer.append(lastAlignment.substring(0, numCopy));
                                lastAlignment = lastAlignment.substring(numCopy);
                            }
                            deltaBuffer.append(currChar);
                            nextNum.setLength(0);
                        }
                    }

                    // A trailing run of digits copies once more; the previous alignment is not
                    // shortened as there is nothing left to read.
                    if (nextNum.length() > 0) {
                        int numCopy = Integer.parseInt(nextNum.toString());
                        deltaBuffer.append(lastAlignment.substring(0, numCopy));
                    }
                    if (mustIntern) {
                        alignment = deltaBuffer.toString().intern();
                    } else {
                        alignment = deltaBuffer.toString();
                    }
                } else {
                    if (mustIntern) {
                        alignment = alignStr.intern();
                    } else {
                        alignment = alignStr;
                    }
                }

                // Each decoded record becomes the base for the next delta record, consensus match
                // or not.
                lastAlignment = alignment;
                lastPrePad = prePad;

                // Get the post pad count
                strTok.nextToken();
                int postPad = Integer.parseInt(strTok.getSval());

                // Finish this alignment block by moving to the next
                strTok.nextToken();

                // Handle initialization
                if (firstLine) {
                    // Seek to a consensus, if we are looking at a consensus.
                    if (group.getConsAlignLine() != null) {
                        // On the first record, a positive byte offset on the group's consensus
                        // line jumps straight to its reads.
                        long skipVal = group.getConsAlignLine().getMeta().getByteOffset();
                        if (skipVal > 0) {
                            strTok.seek(skipVal);
                        }
                    }

                    seenConsReads = false;

                    firstLine = false;
                } else {
                    if (group.getConsAlignLine() != null) {
                        String thisConsName = lineAttributes.get("consensusId");
                        if (seenConsReads) {
                            // Once matching reads have been seen, the first other consensus id
                            // ends the group and nextAL stays null.
                            if (!thisConsName.equals(consName)) {
                                break;
                            }
                        } else {
                            // Records before the first matching consensus id are skipped by
                            // reading on.
                            if (!thisConsName.equals(consName)) {
                                lineAttributes.clear();
                                continue;
                            } else {
                                seenConsReads = true;
                            }
                        }
                    }
                }
                // The name attribute is chosen by the group, so any attribute can serve as the
                // line name.
                String name = lineAttributes.get(group.getNameField());
                nextAL = new AlignLine(name, prePad, postPad, alignment);
                AlignMeta meta = nextAL.getMeta();

                String value = lineAttributes.get("referenceRange");
                if (value == null) {
                    // Missing numeric attributes fall back to zero ranges; leftClip defaults to 1
                    // and byteOffset to -1.
                    meta.setRefRange(0, 0);
                } else {
                    String[] splat = SPLIT_DASH_PATTERN.split(value);
                    // Ranges are "begin-end"; a negative begin splits on its own '-' and
                    // misparses.
                    meta.setRefRange(Integer.parseInt(splat[0]), Integer.parseInt(splat[1]));
                }

                value = lineAttributes.get("readDataRecordId");
                if (value == null) {
                    meta.setReadData(null);
                } else {
                    meta.setReadData(group.getParentProject().getReadData(value));
                }

                value = lineAttributes.get("byteOffset");
                if (value == null) {
                    meta.setByteOffset(-1);
                } else {
                    meta.setByteOffset(Long.parseLong(value));
                }

                value = lineAttributes.get("referenceCoords");
                if (value == null) {
                    meta.setRefCoords(0, 0);
                } else {
                    String[] splat = SPLIT_DASH_PATTERN.split(value);
                    meta.setRefCoords(Integer.parseInt(splat[0]), Integer.parseInt(splat[1]));
                }

                value = lineAttributes.get("leftClip");
                if (value == null) {
                    meta.setLeftClip(1);
                } else {
                    meta.setLeftClip(Integer.parseInt(value));
                }

                value = lineAttributes.get("queryCoords");
                if (value == null) {
                    meta.setQueryCoords(0, 0);
                } else {
                    String[] splat = SPLIT_DASH_PATTERN.split(value);
                    meta.setQueryCoords(Integer.parseInt(splat[0]), Integer.parseInt(splat[1]));
                }

                value = lineAttributes.get("querySize");
                if (value == null) {
                    meta.setQueryLen(0);
                } else {
                    meta.setQueryLen(Float.parseFloat(value));
                }

                value = lineAttributes.get("sampleId");
                if (value == null) {
                    meta.setSample(null);
                } else {
                    meta.setSample(group.getParentProject().getSample(value));
                }

                value = lineAttributes.get("amplicon");
                if (value == null) {
                    meta.setAmplicon(null);
                } else {
                    meta.setAmplicon(group.getParentProject().getAmplicon(value));
                }

                value = lineAttributes.get("consensusId");
                if (value == null) {
                    // Leave be
                } else {
                    String[] splat = SPLIT_UNDERSCORE_PATTERN.split(value);
                    // The number after the first '_' is the id; example: "CON_12" gives 12.
                    meta.setConsId(Long.parseLong(splat[1]));
                    meta.setConsLabel(value);
                }

                value = lineAttributes.get("percentIdentity");
                if (value != null) {
                    meta.setPercentIdentity(Float.parseFloat(value));
                }

                value = lineAttributes.get("queryAccHsp");
                if (value != null) {
                    meta.setQueryAccHsp(Float.parseFloat(value));
                }

                value = lineAttributes.get("targetAccHsp");
                if (value != null) {
                    meta.setTargetAccHsp(Float.parseFloat(value));
                }

                value = lineAttributes.get("queryAcc");
                if (value != null) {
                    meta.setQueryAcc(Float.parseFloat(value));
                }

                value = lineAttributes.get("id");
                if (value != null) {
                    // A comma-separated list; each entry is added as its own synonym.
                    String[] syns = SPLIT_COMMA_PATTERN.split(value);
                    for (String syn : syns) {
                        meta.addSynonym(syn);
                    }
                }

                boolean hasOrientedCount = false;

                value = lineAttributes.get("forwardReadCount");
                if (value != null) {
                    hasOrientedCount = true;
                    meta.setForwardReadCount(Integer.parseInt(value));
                }

                value = lineAttributes.get("reverseReadCount");
                if (value != null) {
                    hasOrientedCount = true;
                    meta.setReverseReadCount(Integer.parseInt(value));
                }

                // Read depth is the sum of the oriented counts when either is present, else 1.
                if (hasOrientedCount) {
                    nextAL.setReadDepth(meta.getForwardReadCount()
                            + meta.getReverseReadCount());
                } else {
                    nextAL.setReadDepth(1);
                }

                value = lineAttributes.get("strand");
                if (value != null) {
                    meta.setStrand(Integer.parseInt(value));
                }
            }

            // Reverse strand alignments keep their query coordinates descending
            if (nextAL != null && nextAL.getMeta().getStrand() < 0) {
                AlignMeta meta = nextAL.getMeta();
                int qBegin = meta.getQueryCoordsBegin();
                int qEnd = meta.getQueryCoordsEnd();
                if (qBegin < qEnd) {
                    meta.setQueryCoords(qEnd, qBegin);
                }
            }
            break;
        }

        // Update the progress model with new fractional complete information
        updateProgress();
        lineAttributes.clear();

        return nextAL;
    }

    /**
     * <p>Closes the file handle, when finished.</p>
     */
    @Override
    public final void close() {
        try {
            if (fin != null) {
                fin.close();
            }
        } catch (IOException e) {
            AlignGroup.log.error(e.getMessage(), e);
        }
    }

    /**
     * <p>The finalize method.</p>
     */
    @Override
    public final void finalize() {
        // Closing here releases the file if a caller never called close.
        close();
        try {
            super.finalize();
        } catch (Throwable ignored) {
        }
    }

}
