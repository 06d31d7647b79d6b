package com.melsato.amplicons.cli.reportalign.plugins;

import com.melsato.F2;
import com.melsato.StringUtilities;
import com.melsato.amplicons.cli.reportalign.AlignLineLite;
import com.melsato.amplicons.cli.reportalign.AlignmentReportNotes;
import com.melsato.amplicons.cli.reportalign.ReportAlignMediator;
import com.melsato.amplicons.cli.reportalign.ResettableIterator;
import com.melsato.analysis.AlignLine;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * convert common format alignment representation (AlignLineLite) into FASTA format, annotate each header line with meta data.
 * <p/>
 * This is NOT assumed to be a stand-along utility class, but an internal utility for the reportalign command.
 */
public class FastaWriter extends AlignmentWriterPlugin {
    public static final String TYPE_NAME = "FASTA";

    private static final String PREFERRED_FILE_EXTENSION = ".fna";
    /**
     * It may not be ambiguous that any one of the following file extensions should be able to store FASTA, but just in case, accept these:
     */
    private static final LinkedHashSet<String> ACCEPTABLE_FILE_EXTENSIONS = new LinkedHashSet<String>() {
        {
            add(".fna");
            add(".fsa");
            add(".fa");
            add(".fas");
            add(".fasta");
        }
    };

    private static final Resources RESOURCES = ResourceFactory.get(ReportAlignMediator.class);

    /**
     * Filled as a side effect of constructing mappers, since each AbstractMapper constructor adds
     * itself here; the order of construction in prepHeaderLineFormatter is the order of fields in
     * every header line.
     */
    private static final Collection<AbstractMapper> HEADER_LINE_FORMATTER = new ArrayList<AbstractMapper>();

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Null notes and iterator are what the public no-argument constructor passes; real instances
     * come from getNewInstance.
     */
    private FastaWriter(final AlignmentReportNotes notes, final boolean callerIsAvaGui, final ResettableIterator<AlignLine> guiAlignmentIterator) {
        super(TYPE_NAME, PREFERRED_FILE_EXTENSION, ACCEPTABLE_FILE_EXTENSIONS, notes, callerIsAvaGui, guiAlignmentIterator);
    }

    @Override
    public final AlignmentWriterPlugin getNewInstance(final AlignmentReportNotes notes, final boolean callerIsAvaGui, final ResettableIterator<AlignLine> guiAlignmentIterator) {
        return new FastaWriter(notes, callerIsAvaGui,guiAlignmentIterator);
    }

    public FastaWriter() {
        this(null, false, null);
    }

    @Override
    public final void writeLine(String sampleName, final boolean isAlignmentofIndividualReads, AlignLineLite alignLineLite, final int wrappingWidth, final Writer writer)
            throws IOException {
        // Note that all sample specific data is in the header line, and therefore it really makes no difference is alignment has one or many samples in it.
        String headerLine = makeFASTAheaderLine(sampleName, isAlignmentofIndividualReads, alignLineLite);
        writer.write(headerLine);
        CharSequence alignReadCollapsed = alignLineLite.getAlignReadCollapsedWithMargins();
        StringUtilities.writeWrappedString(writer, alignReadCollapsed, wrappingWidth);
        if (log.isTraceEnabled()) {
            log.trace("final:");
            log.trace(alignReadCollapsed);
            log.trace(headerLine);
        }
    }

    /**
     * Builds ">readName[ sample=...][ tag=value...]" plus the platform line separator; only
     * reference lines carry the sample name, every other line relies on the mapper fields.
     */
    private static String makeFASTAheaderLine(String sampleName, final boolean isAlignmentofIndividualReads, AlignLineLite alignLineLite) {
        // start with some big-ish buffer size to reduce the number of necc reallocations for longer strings:
        final int initCharBufSize = 500;
        StringBuilder header = new StringBuilder(initCharBufSize);
        header.append(">");
        header.append(alignLineLite.getReadName());
        if (alignLineLite.isReferenceLine()) {
            header.append(" sample=");
            header.append(StringUtilities.quote(sampleName));
        }
        for (AbstractMapper mapperFormatter : getHeaderLineFormatter()) {
            header.append(mapperFormatter.call(isAlignmentofIndividualReads, alignLineLite));
        }
        header.append(LINE_SEPARATOR);

        return header.toString();
    }

    /**
     * Lazy, unsynchronized initialization keyed on an empty list: two threads arriving together
     * could both run prepHeaderLineFormatter and register every mapper twice.
     */
    public static Collection<AbstractMapper> getHeaderLineFormatter() {
        if (HEADER_LINE_FORMATTER.size() == 0) {
            prepHeaderLineFormatter();
        }
        return HEADER_LINE_FORMATTER;
    }

    /**
     * Abstract class to map AlignLineLite records to header fields.
     */
    abstract static class AbstractMapper implements F2<Boolean, AlignLineLite, String> {
        /**
         * Name/tag of the metadata field associated with the alignment line AND the extracted data.
         */
        private final String tag;
        /**
         * The extracted data, containing the current tag value for map{}.
         */
        private String tagValue;

        private boolean isAlignmentofIndividualReads;

        /**
         * Registering in the constructor means any new AbstractMapper instance, even one made
         * outside prepHeaderLineFormatter, joins the shared header field list.
         */
        public AbstractMapper(final String resourceKey) {
            this.tag = RESOURCES.getString(resourceKey);
            HEADER_LINE_FORMATTER.add(this);
        }

        /**
         * Derived classes should implement map to extract the desired data from 'data' and return that data as a string.
         * When the transformation returns a null, that will signal "omit me" when constructing the meta data, i.e. it signals that no metadata should be reported.
         * @param data to map
         * @return mapped data
         */
        public abstract String map(final AlignLineLite data);

        public boolean isAlignmentofIndividualReads() {
            return isAlignmentofIndividualReads;
        }

        /**
         * template method for producing the metadata for the given record as a string to be included with the read.
         * Derived classes should NOT override this method, and insead should implement map, which this method calls to do the data specific transformation.
         * If the data is not available, the map method should return a null.
         * If the tag value is a null, this method will return an empty string to reflect the absense of any metadata.
         * A space is implicitly prepended to the data returned by this method IFF the data is not an empty string.
         * @param data data upon which to act
         * @return the Fasta meta data string
         */
        @Override
        public final String call(final Boolean isAlignmentofIndividualReads, final AlignLineLite data) {
            // The flag is kept in a field so map can read it through
            // isAlignmentofIndividualReads(); this makes call not reentrant on a shared mapper
            // instance.
            this.isAlignmentofIndividualReads = isAlignmentofIndividualReads;
            tagValue = map(data);
            String result;
            if (null == tagValue) {
                result = "";
            } else {
                // Example: tag "strand" and value "+" yield " strand=+"; a null value yields "" so
                // the field is left out altogether.
                result = " " + tag + "=" + tagValue;
            }
            return result;
        }

    }

    /**
     * Ensure that this class has been initialized by calling {@link #getHeaderLineFormatter()} at least once before calling this getter. 
     */
    private static void checkRuntimeInvariants() {
        // Only active with assertions enabled; without them an uninitialized getter simply returns
        // null.
        assert HEADER_LINE_FORMATTER.size() > 0 : "please call getHeaderLineFormatter() before trying to get the requested AbstractMapper.";
    }

    private static AbstractMapper strandMapper;

    private static AbstractMapper readStartMapper;

    private static AbstractMapper readEndMapper;

    private static AbstractMapper alignedReadBasesMapper;

    private static AbstractMapper forwardCountMapper;

    private static AbstractMapper reverseCountMapper;

    public static AbstractMapper getStrandMapper() {
        checkRuntimeInvariants();
        return strandMapper;
    }

    public static AbstractMapper getReadStartMapper() {
        checkRuntimeInvariants();
        return readStartMapper;
    }

    public static AbstractMapper getReadEndMapper() {
        checkRuntimeInvariants();
        return readEndMapper;
    }

    public static AbstractMapper getAlignedReadBasesMapper() {
        checkRuntimeInvariants();
        return alignedReadBasesMapper;
    }

    public static AbstractMapper getForwardCountMapper() {
        checkRuntimeInvariants();
        return forwardCountMapper;
    }

    public static AbstractMapper getReverseCountMapper() {
        checkRuntimeInvariants();
        return reverseCountMapper;
    }

    private static void prepHeaderLineFormatter() {
        // The anonymous instances are never stored; they take effect only by registering
        // themselves in HEADER_LINE_FORMATTER.
        new AbstractMapper("report.alignment.fasta.ampliconName") {
            @Override
            public String map(final AlignLineLite data) {
                String result;
                if (data.isReferenceLine()) {
                    result = null; //omit amplicon name field from reference line
                } else {
                    result = StringUtilities.quote(data.getAmpliconName());
                }
                return result;
            }
        };
        // Reports the consensus label only in alignments of individual reads; for consensus
        // alignments the field is omitted.
        new AbstractMapper("report.alignment.fasta.consensusLabelForIndividualReads") {
            @Override
            public String map(final AlignLineLite data) {
                if (isAlignmentofIndividualReads()) {
                    return data.getConsLabel();
                }
                return null;
            }
        };
        strandMapper = new AbstractMapper("report.alignment.fasta.meta.strand") {
            @Override
            public String map(final AlignLineLite data) {
                int forwardCount = data.getForwardReadCount();
                int reverseCount = data.getReverseReadCount();
                int strand = data.getStrand();
                String strandStr = "?!";
                // Strand 0 is only expected on the reference line and prints as "+"; any value
                // outside -1..1 throws rather than writing a bad header.
                switch (strand) {
                    case -1:
                        strandStr = "-";
                        break;
                    case 0:
                        assert data.isReferenceLine() : "expected a reference sequence for this strand orientation.";
                        strandStr = "+";
                        break;
                    case 1:
                        strandStr = "+";
                        break;
                    default:
                        throw new IllegalArgumentException("Unexpected strand orientation encountered: " + strand + ".");
                }
                assert data.isReferenceLine() || 0 != forwardCount || 0 != reverseCount;
                // For consensus lines backed by reads of both orientations the strand becomes ".";
                // e.g. forward 3 and reverse 2 gives ".", forward 3 and reverse 0 keeps the switch
                // result.
                if (! isAlignmentofIndividualReads() && forwardCount > 0 && reverseCount > 0) {
                    strandStr = ".";// the '.' indicates that this consensus had reads in both strand orientations.
                }
                return strandStr;
            }
        };
        forwardCountMapper = new AbstractMapper("report.alignment.fasta.meta.forwardCount") {
            @Override
            public String map(final AlignLineLite data) {
                String result;
                if (data.isReferenceLine() || isAlignmentofIndividualReads()) {
                    result = null; //omit forward count field for reference lines and for alignments of individual reads
                } else {
                    int forwardCount = data.getForwardReadCount();
                    // A zero count is omitted rather than written as 0; the reverse count mapper
                    // follows the same rule.
                    if (0 == forwardCount) {
                        result = null;
                    } else {
                        result = Integer.toString(forwardCount);
                    }
                }
                return result;
            }
        };
        reverseCountMapper = new AbstractMapper("report.alignment.fasta.meta.reverseCount") {
            @Override
            public String map(final AlignLineLite data) {
                String result;
                if (data.isReferenceLine() || isAlignmentofIndividualReads()) {
                    result = null; //omit reverse count field for reference lines and for alignments of individual reads
                } else {
                    int reverseCOunt = data.getReverseReadCount();
                    if (0 == reverseCOunt) {
                        result = null;
                    } else {
                        result = Integer.toString(reverseCOunt);
                    }
                }
                return result;
            }
        };
        new AbstractMapper("report.alignment.fasta.refCoord.start") {
            @Override
            public String map(final AlignLineLite data) {
                // Unboxed via toString, so a null reference coordinate here would throw
                // NullPointerException; the same holds for the end coordinate.
                Integer startValue = data.getRefCoordBegin();
                return startValue.toString();
            }
        };
        new AbstractMapper("report.alignment.fasta.refCoord.end") {
            @Override
            public String map(final AlignLineLite data) {
                Integer value = data.getRefCoordEnd();
                return value.toString();
            }
        };
        readStartMapper = new AbstractMapper("report.alignment.fasta.queryCoords.start") {
            @Override
            public String map(final AlignLineLite data) {
                String result;
                if (data.isReferenceLine()) {
                    result = null;
                } else {
                    // The start coordinate is printed as given: on the reverse strand it is the
                    // larger value, e.g. start 120 and end 45.
                    Integer startValue = data.getQueryCoordBegin();
                    Integer endValue = data.getQueryCoordEnd();
                    int strand = data.getStrand();
                    // check that the order of the query coordinates matches the strand orientation
                    if (-1 == strand) {
                        assert endValue <= startValue;
                    } else if (1 == strand) {
                        assert startValue <= endValue;
                    } else {
                        // Strand 0 is only expected on the reference line, which returns early
                        // above.
                        assert false : "unexpected strand orientation for consensus alignment: "+strand;
                    }
                    result = startValue.toString();
                }
                return result;
            }
        };
        readEndMapper = new AbstractMapper("report.alignment.fasta.queryCoords.end") {
            @Override
            public String map(final AlignLineLite data) {
                String result;
                if (data.isReferenceLine()) {
                    result = null;
                } else {
                    Integer value = data.getQueryCoordEnd();
                    result = value.toString();
                }
                return result;
            }
        };
        alignedReadBasesMapper = new AbstractMapper("report.alignment.fasta.alignedReadBases") {
            @Override
            public String map(final AlignLineLite data) {
                String result;
                if (data.isReferenceLine()) {
                    result = null;
                } else {
                    Integer value = data.getAlignedReadBases();
                    result = value.toString();
                }
                return result;
            }
        };

    }
}
