/*
 * Keeps an ordered list of per-variant row objects built from a variant list and the project, with
 * lookup maps between rows, variants and record ids that updateVarRowMap rebuilds after every
 * change to that list. Per-filter row metadata is computed from the variant data supplied by the
 * data manager: sample counts, in-filter counts and a clone of the highest combined-fraction
 * tuple. Per-reference-sequence sample counts are kept separately for read type 1 and read type 0
 * and updated in bulk or one variant at a time. Sorting puts rows that pass the status filter or
 * are user-unsuppressed first, then the rest, and records how many passed. setProject must come
 * before setVariantList or addVariant, and setDataManager before any metadata, count or sort call.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.Predicate;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.ReferenceSequence;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.analysis.gui.align.StatusPredicates;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VariantDataSorter
{
    private static final Resources RESOURCES =
            ResourceFactory.get (VariantDataSorter.class);

    private final Log log = LogFactory.getLog (getClass ());

    private AmpliconProject project;
    /**
     * The list passed to setVariantList, kept and returned as the same reference; sorting and
     * add/remove only change vsdList.
     */
    private List<Variant> variantList;
    /**
     * Row order of the table: index i is row i. sortVariantList replaces this list with a new one,
     * and setVariantList, addVariant, removeVariant and resetModel change it in place.
     */
    private List<VariantSortData> vsdList;
    /**
     * Number of rows in the passing group after the last sort, so rows 0 to compactSize-1 are that
     * group. removeVariant lowers it by one while it is above zero.
     */
    private int compactSize = 0;
    // rebuilt from vsdList in updateVarRowMap:
    private final Map<String, Integer> varIdToRowMap = new HashMap<>();
    private final Map<Variant, Integer> varToRowMap = new HashMap<>();
    private final Map<Integer, Variant> rowToVariant = new HashMap<>();

    /**
     * Rebuilt together with the row maps, so it only holds variants that are currently in vsdList.
     */
    private final Map<Variant, VariantSortData> variantToVDSMap = new HashMap<>();

    /**
     * Counts used whenever the read type is 1; the field below is used when it is 0. No other read
     * type has counts.
     */
    private RefSampleData _refSampleDataI =  new RefSampleData();
    private RefSampleData _refSampleDataC =  new RefSampleData();
    /**
     * Keeps one stored instance for each set of equal filters, so equal filters resolve to a
     * single object. The LRU map holds at most 100 entries, so a filter dropped from it is stored
     * again as a new instance the next time an equal one arrives.
     */
    private final Map<DataFilter, DataFilter> _canonicalFilterMap = new LRUMap( 100);
    /**
     * Supplies variant and sample data, clones tuples and holds the current read type.
     * sortVariants and addVariant change its read type.
     */
    private DetectedSampleVariantInterface _dsvm;

    // keep track of user hide, unhide:
    private Map<String, String> _suppressRowMap = new HashMap<>();
    private Map<String, String> _unSuppressRowMap = new HashMap<>();



    public final void setDataManager( DetectedSampleVariantInterface dataManager)
    {
        _dsvm = dataManager;
    }

    /**
     * Returns the live list. After sortVariants it is no longer the list this object uses.
     */
    public final List<VariantSortData> getVDSList()
    {
        return vsdList;
    }

     /**
      * Throws if called before setVariantList has created the list.
      */
     public final int getRowCount()
    {
        return vsdList.size();
    }

    /**
     * Returns a view backed by the current list, from si inclusive to ei exclusive. The view
     * becomes invalid after the list changes structurally.
     */
    public final List<VariantSortData> getSubList( int si, int ei)
    {
        return vsdList.subList( si, ei);
    }

    /**
     * Returns null for a row outside the current range, because the map only has entries 0 to
     * size-1.
     */
    public final Variant getVariant( int row)
    {
        return rowToVariant.get( row);
    }

    public final VariantSortData getVSD( int row)
    {
        return vsdList.get( row);
    }

    public final VariantSortData getVSD( Variant v)
    {
        return variantToVDSMap.get( v);
    }

    /**
     * Returns -1 for a variant not in the list.
     */
    public final int getRow( Variant v)
    {
        if( !varToRowMap.containsKey( v))
            return -1;

        return varToRowMap.get( v);
    }
    
    /**
     * Looks up by record id. When two rows share an id, the later row's index is the one stored.
     */
    public final int getRow( String vId)
    {
        if( !varIdToRowMap.containsKey( vId))
            return -1;
        
        return varIdToRowMap.get( vId);
    }

    public final int getVariantCount()
    {
        return vsdList.size();
    }

    /**
     * Must run after any change to the content or order of vsdList, or the lookups return stale
     * rows. For example, the list [A, B] maps A to 0 and B to 1 in all four maps.
     */
    final void updateVarRowMap()
    {
        varToRowMap.clear();
        variantToVDSMap.clear();
        varIdToRowMap.clear();
        rowToVariant.clear();

        int row = 0;
        for( VariantSortData vsd : vsdList)
        {
            varToRowMap.put( vsd.getVariant(), row);
            variantToVDSMap.put( vsd.getVariant(), vsd);
            varIdToRowMap.put( vsd.getVariant().getRecordId(), row);
            rowToVariant.put( row, vsd.getVariant());
            row++;
        }
    }

    /**
     * Clears the filter cache, both count sets and the rows. The lookup maps and variantList stay
     * as they are until updateVarRowMap or setVariantList runs.
     */
    public final void resetModel()
    {
        log.debug( " - VDS resetModel - clear cf map");
        _canonicalFilterMap.clear();
        _refSampleDataC.clear();
        _refSampleDataI.clear();

        if( vsdList != null)
            vsdList.clear();
    }

    /**
     * Returns the stored instance equal to rdf, which depends on DataFilter's equals and hashCode.
     * When there is none, rdf itself is stored and returned.
     */
    final DataFilter getCanonicalDataFilter( DataFilter rdf)
    {
        DataFilter df = _canonicalFilterMap.get( rdf);

        if( df != null)
            return df;

        log.debug( " - getCanonicalFM - new add:" + rdf
                + " size:" + _canonicalFilterMap.size());
        _canonicalFilterMap.put( rdf, rdf);

        return rdf;
    }

    /**
     * Read type 1 uses the first count set and 0 the second. Any other read type, or a sequence
     * with no entry, yields 0; for example, read type 2 always returns 0.
     */
    public final int getRefSampleCount( ReferenceSequence rs, int readType)
    {
        RefSampleMetaData rsmd = null;

        if( readType == 1)
            rsmd = _refSampleDataI.get( rs);
        else if( readType == 0)
            rsmd = _refSampleDataC.get( rs);

        if( rsmd == null)
        {
            if( log.isTraceEnabled())
                log.trace( " no RMD for rs:" + rs.getRecordId() + " rt:" + readType);

            return 0;
        }

        return rsmd.getSampleCount();
    }

    /**
     * Like getRefSampleCount, but returns the count of samples that passed the filter, taken for
     * the filter's status type.
     */
    public final int getRefSampleInFilterCount( ReferenceSequence rs, DataFilter df)
    {
        int readType = df.getReadType();
        RefSampleMetaData rsmd = null;

        if( readType == 1)
            rsmd = _refSampleDataI.get( rs);
        else if( readType == 0)
            rsmd = _refSampleDataC.get( rs);

        if( rsmd == null)
            return 0;

        return rsmd.getFilteredSampleCount( df.getVariantStatusType());
    }
    // update when variant removed
    public final void updateRefSampleInfoForVariantRemoval( VariantSortData vsd, DataFilter df)
    {
        // Reverses what the addition method counts. For each tuple whose sample is not marked
        // deleted, the sample is taken off the sequence total, and, when the tuple passes the
        // filter, off the in-filter count under the variant's current status. Then the sequence is
        // summarized. A read type other than 0 or 1 only logs an error.
        log.debug( "-- updateRefSampleInfoForVariantRemoval ---- df:" + df);
        RefSampleData refSampleData = null;
        int readType = df.getReadType();

        if( readType == 1)
            refSampleData = _refSampleDataI;
        else if( readType == 0)
            refSampleData = _refSampleDataC;
        else
        {
            log.error( "  - bad read type:" + readType);
            return;
        }

        // Passes false as the addToCache argument, so this one-off lookup is not cached.
        VariantData vd = _dsvm.getVariantData( vsd, false);

        if( vd != null)
        {
            Variant variant = vsd.getVariant();
            ReferenceSequence rs = vsd.getRefSeq();

            for( DetectedSampleVariantTuple dsvt : vd.getDsvTuples())
            {
                Sample s = dsvt.getSample();

                if( s.isMarkedDeleted())
                    continue;

                // remove from counts
                refSampleData.rmFromTotal( rs, s);

                // The filter is tested with the tuple's variant cleared, the same way the counts
                // were built, so in and out decisions match. The variant is put back right after.
                dsvt.setVariant( null);

                boolean dataInFilter = df.tupleInBounds( dsvt);

                dsvt.setVariant( variant);

                if( !dataInFilter)
                    continue;

                // remove from counts
                refSampleData.rmFromInFilter( rs, s, variant.getGlobalStatus());
            }

            refSampleData.summarize( rs);
        }
        else
        {
            log.info( " - upRSrm - no vd - vsd name:" + vsd.getName());
        }
    }
    // update when variant added
    public final void updateRefSampleInfoForVariantAddition( VariantSortData vsd, DataFilter df)
    {
        // Adds one variant's samples to the totals and in-filter counts for the sequence, using
        // the same filter test and deleted-sample skip as removal, and then summarizes that
        // sequence.
        log.info( "-- updateRefSampleInfoForVariantAddition ---- df:" + df);
        RefSampleData refSampleData = null;
        int readType = df.getReadType();

        if( readType == 1)
            refSampleData = _refSampleDataI;
        else if( readType == 0)
            refSampleData = _refSampleDataC;
        else
        {
            log.error( "  - bad read type:" + readType);
            return;
        }

        VariantData vd = _dsvm.getVariantData( vsd, false);

        if( vd != null)
        {
            Variant variant = vsd.getVariant();
            ReferenceSequence rs = variant.getReferenceSeq();

            for( DetectedSampleVariantTuple dsvt : vd.getDsvTuples())
            {
                Sample s = dsvt.getSample();

                if( s.isMarkedDeleted())
                    continue;

                // add to counts
                refSampleData.addToTotal( rs, s);

                dsvt.setVariant( null);

                boolean dataInFilter = df.tupleInBounds( dsvt);

                dsvt.setVariant( variant);

                if( !dataInFilter)
                    continue;

                refSampleData.addToInFilter( rs, s, variant.getGlobalStatus());
            }

            refSampleData.summarize( rs);
        }
        else
            log.info( " --- no vd - vsd name:" + vsd.getName());
    }

    // update when variant status changes
    // vsd must have new status set
    public final void updateRefSampleInfoForVariantStatusChange(
            Variant.VariantStatus oldVS, VariantSortData vsd, DataFilter df)
    {
        // Totals stay the same. Only in-filter samples move from oldVS to the status already set
        // on the variant.
        RefSampleData refSampleData = null;
        int readType = df.getReadType();

        if( readType == 1)
            refSampleData = _refSampleDataI;
        else if( readType == 0)
            refSampleData = _refSampleDataC;
        else
        {
            log.error( "  - bad read type:" + readType);
            return;
        }

        VariantData vd = _dsvm.getVariantData( vsd, false);

        if( vd != null)
        {
            Variant variant = vsd.getVariant();
            ReferenceSequence rs = variant.getReferenceSeq();

            for( DetectedSampleVariantTuple dsvt : vd.getDsvTuples())
            {
                Sample s = dsvt.getSample();

                if( s.isMarkedDeleted())
                    continue;

                // do nothing no total changes

                dsvt.setVariant( null);

                // Tested with the variant cleared, as in the addition and removal methods, so the
                // same samples are treated as in the filter.
                boolean dataInFilter = df.tupleInBounds( dsvt);

                dsvt.setVariant( variant);

                if( !dataInFilter)
                    continue;

                // if dsv in filter, change status:
                refSampleData.changeFromInFilter( rs, s, oldVS, variant.getGlobalStatus());
            }

            refSampleData.summarize( rs);
        }
        else
            log.info( " --- no vd - vsd name:" + vsd.getName());
    }

    /**
     * For each row, metadata already stored for the canonical filter is just made current.
     * Otherwise the data is fetched, with caching, and the metadata is computed and made current.
     * Rows with no data get no metadata for this filter.
     */
    public final void updateVariantMetaDataAll( DataFilter dataFilter, boolean doBg)
    {
        log.debug( ">>> updateVMDAll ------ rt:" + _dsvm.getReadType());

        long xt1 = 0;
        if( log.isInfoEnabled())
            xt1 = System.currentTimeMillis();

        // must be canonical
        final DataFilter newDataFilter = getCanonicalDataFilter( dataFilter);

        log.debug( " -- dataFilter:" + newDataFilter);

        for( VariantSortData vsd : vsdList)
        {
            VariantMetaData vmd = vsd.getVariantMetaData( newDataFilter);

            if( vmd == null)
            {
                log.debug( " --- updateVMDAll - no vmd - process data vsd:" + vsd.getName());
                boolean addToCache = true;
                VariantData vd = _dsvm.getVariantData( vsd, addToCache);

                if( vd != null)
                {
                    log.debug( " --- updateVMDAll - vd size:" + vd.getDsvTuples().size());
                    updateVariantFilterData( newDataFilter, vsd, vd);
                }
            }
            else
                vsd.setVariantMetaData( newDataFilter, vmd);
        }

        if( log.isInfoEnabled())
        {
            long xt2 = System.currentTimeMillis();
            log.info( "   --- updateVMDAll --- ms:" + (xt2 - xt1));
        }
    }

    // vd is not null
    private void updateVariantFilterData( DataFilter df, VariantSortData vsd, VariantData vd)
    {
        // Always computes fresh metadata and makes it the row's current one, unlike
        // processVariantData, which keeps existing metadata.
        VariantMetaData vmd = new VariantMetaData();

        processVariantFilterData( df, vmd, vd);

        vsd.setVariantMetaData( df, vmd);
    }

    static final DetectedSampleVariantTuple.EvidenceCode[] ecList = {
        DetectedSampleVariantTuple.EvidenceCode.ANY,
        DetectedSampleVariantTuple.EvidenceCode.ALL,
        DetectedSampleVariantTuple.EvidenceCode.AVAILABLE,
    };

    static final Predicate[] varStatusList = {
        StatusPredicates.ALL,
        StatusPredicates.ACCEPTED_AND_PUTATIVE,
        StatusPredicates.ACCEPTED,
        StatusPredicates.PUTATIVE,
        StatusPredicates.REJECTED,        
    };

    // computes and saves the vmd only if none exists for df yet
    final synchronized int processVariantData( DataFilter df, VariantSortData vsd, VariantData vd)
    {
        VariantMetaData vmd = vsd.getVariantMetaData( df);

        if( vmd != null)
            return 0;

        vmd = new VariantMetaData();

        int passCount = processVariantFilterData( df, vmd, vd);

        vsd.saveVariantMetaData( df, vmd);

        return passCount;
    }

    /**
     * Counts the tuples that pass df, and a null df passes all of them; for example, 3 tuples with
     * 2 in bounds give 2, and a null df gives 3. Unlike the other loops here, it attaches the
     * variant before testing, leaves it attached and does not skip deleted samples.
     */
    public static int filterVariantData(DataFilter df, VariantData vd, Variant variant) 
    {
        int passCount = 0;
                
        for( DetectedSampleVariantTuple dsvt : vd.getDsvTuples())
        {
            dsvt.setVariant(variant);
            boolean dataInFilter = (df == null) || df.tupleInBounds( dsvt);

            if( dataInFilter)
            {
                passCount++;
            }
        }
        
        return passCount;
    }
    
    /**
     * The sample count is the size of the full tuple list, deleted samples included, while the
     * in-filter count skips them. It tracks the highest combined fraction over all non-deleted
     * tuples and over the in-filter ones. Strict comparison keeps the first tuple on ties, and
     * starting at -1 lets any fraction above -1 win. Example: fractions 0.2 (out), 0.5 (in) and
     * 0.7 (out) store a clone of the 0.5 tuple as the filter row maximum, and the 0.7 one is not
     * stored.
     */
    private synchronized int processVariantFilterData( DataFilter df, VariantMetaData vmd, VariantData vd)
    {
        log.debug(" -- processVFD --- df:" + df);
        DetectedSampleVariantTuple f_maxDsvt = null;
        double f_max = -1;
        DetectedSampleVariantTuple u_maxDsvt = null;
        double u_max = -1;

        int sampleCount = vd.getDsvTuples().size();
        vmd.setSampleCount( sampleCount);
        int samplesInFilterCount = 0;

        for( DetectedSampleVariantTuple dsvt : vd.getDsvTuples())
        {
            Sample s = dsvt.getSample();

            if( s.isMarkedDeleted())
                continue;

            dsvt.setVariant( null);

            if( dsvt.getCombinedFraction() > u_max)
            {
                u_maxDsvt = dsvt;
                u_max = dsvt.getCombinedFraction();
            }

            boolean dataInFilter = df.tupleInBounds( dsvt);

            dsvt.setVariant( vd.getVariant());

            if( !dataInFilter)
                continue;

            samplesInFilterCount++;

            if( dsvt.getCombinedFraction() > f_max)
            {
                f_maxDsvt = dsvt;
                f_max = dsvt.getCombinedFraction();
            }
        }

        vmd.setSamplesInFilter( samplesInFilterCount);

        if( f_maxDsvt != null)
        {
            // The clone is stored instead of the list's tuple, and its variant is set explicitly
            // from the source.
            DetectedSampleVariantTuple cDsvt = _dsvm.cloneDSVT( f_maxDsvt);
            cDsvt.setVariant( f_maxDsvt.getVariant());
            vmd.setFilterRowMaxDsvt( cDsvt);
        }
        else if( u_maxDsvt != null)
        {
            DetectedSampleVariantTuple cDsvt = _dsvm.cloneDSVT( u_maxDsvt);
            cDsvt.setVariant( u_maxDsvt.getVariant());
            vmd.setUnFilterRowMaxDsvt( cDsvt);
        }
        else
            vmd.setUnFilterRowMaxDsvt( null);

        return samplesInFilterCount;
    }

    public final void setUserSuppressedRows( Map<String, String> sMap)
    {
        // Stores the caller's map itself, so later changes the caller makes to it affect the next
        // sort.
        _suppressRowMap = sMap;
    }

    public final void setUserUnSuppressedRows( Map<String, String> sMap)
    {
        _unSuppressRowMap = sMap;
    }

    /**
     * Sets the manager's read type to match the filter first. For sample-column sorts, it attaches
     * that sample's tuple to each row before sorting, then partitions and sorts the rows and
     * rebuilds the lookup maps.
     */
    public final void sortVariants( ColumnSortInfo csi, DataFilter df)
    {
        long t1 = System.currentTimeMillis();
        // switch the manager's read type if it changed

        if( df.getReadType () != _dsvm.getReadType())
        {
            log.debug( "getSortVarList - change read type:" + df.getReadType());
            _dsvm.setReadType( df.getReadType());
        }
        
        log.debug( " VDS - col sort type:" + csi.getColSortType());

        // Both directions do the same preparation, so the direction must come from the comparator.
        if( csi.getColSortType() == ColumnSortInfo.ColumnSortType.SampleAscending)
            assignSampleValueToVariants( csi.getSampleId());
        else if( csi.getColSortType() == ColumnSortInfo.ColumnSortType.SampleDescending)
            assignSampleValueToVariants( csi.getSampleId());


        sortVariantList( df.getVariantStatusType(), csi, df.isCompact());
        updateVarRowMap();

        long t5 = System.currentTimeMillis();
        log.debug( "VDSorter sort total - ms:" + (t5 - t1));
    }

    /**
     * Rows go to the failing group when suppressed by the user, when they are not unsuppressed and
     * have no sample data, or when their filtered sample count for the status predicate is zero.
     * Every other row passes. Both groups are sorted with the same comparator, and passing rows
     * come first. Example: 5 rows with 3 passing give compactSize 3, with the passing rows at 0 to
     * 2.
     */
    private void sortVariantList( Predicate<Variant> variantStatusType,
            ColumnSortInfo csi, boolean compact)
    {
        long t1 = System.currentTimeMillis();

        final List<VariantSortData> good = new ArrayList();
        final List<VariantSortData> bad = new ArrayList();

        for( VariantSortData vds : vsdList)
        {
            String vId = vds.getVariant().getRecordId();

            if( _suppressRowMap.get( vId) != null)
            {
                bad.add( vds);
                continue;
            }

            if( _unSuppressRowMap.get( vId) != null)
            {
                good.add( vds);
                continue;
            }

            // Reads the row's current metadata, so every row must have current metadata set before
            // sorting, or this throws.
            if( !vds.getVariantMetaData().isHaveAnySampleData())
            {
                // no samples are associated with the variant
                bad.add( vds);
                continue;
            }

            boolean pass = false;

            if (vds.getFilteredSampleCount(variantStatusType) > 0) 
            {
                pass = true;
            }

            if( pass)
                good.add( vds);
            else
                bad.add( vds);
        }

        compactSize = good.size();

        if( log.isDebugEnabled())
        {
            log.debug( " vdsd size:" + vsdList.size());
            log.debug( " good size:" + good.size());
            log.debug( " bad  size:" + bad.size());
        }

        Comparator<VariantSortData> comp = csi.getComparator();
        log.debug( " sort comparator class:" + comp.getClass());

        Collections.sort( good, comp);
        Collections.sort( bad, comp);

        good.addAll( bad);
        // The new list replaces the old one, so lists taken earlier from getVDSList or getSubList
        // no longer reflect row order.
        vsdList = good;
    }

    /**
     * The sample's tuples are keyed by canonical-variant record id. A row gets a clone only when
     * it has a canonical variant and the sample has a tuple for it; otherwise its sample tuple is
     * set to null. An unknown sample id sets null on every row.
     */
    private void assignSampleValueToVariants( String sId)
    {
        log.debug( "---- VDSorter assignSampleValueToVariants sId:" + sId + " ------------");
        SampleData sampleData = _dsvm.getSampleData( sId);
        Map<String, DetectedSampleVariantTuple> cvValueMap =
                sampleData == null ? null : sampleData.getDsvTuples();
        List<VariantSortData> varList = vsdList;

        int tcount = 0;

        for( VariantSortData vsd : varList)
        {
            tcount++;

            if( vsd.getCanonicalVariant() != null)
            {
                DetectedSampleVariantTuple value = 
                        cvValueMap == null ? null :
                        cvValueMap.get( vsd.getCanonicalVariant().getRecordId());

                 if( value != null)
                 {
                    // clone dsvt and update info for the variant:
                    DetectedSampleVariantTuple tdsvt = _dsvm.cloneDSVT( value);

                    Variant variant = vsd.getVariant();
                    tdsvt.setVariant( variant);
                    
                    vsd.setSampleDsvt( tdsvt);
                }
                else
                    vsd.setSampleDsvt( null);
             }
            else
                vsd.setSampleDsvt( null);
        }
    }

    /**
     * Gives every sample fresh, empty metadata for the canonical filter, either as current or only
     * stored, as setCurrent says. It then clears and rebuilds that read type's counts from every
     * row's data and summarizes all sequences. A read type other than 0 or 1 logs an error and
     * returns before anything changes.
     */
    public final void updateMetaDataAll( DataFilter dataFilter,
            Map<String, SampleSortData> sampleSortMap, boolean setCurrent)
    {
        long xt1 = 0;

        if( log.isDebugEnabled())
            xt1 = System.currentTimeMillis();

        // must be canonical
        final DataFilter newDataFilter = getCanonicalDataFilter( dataFilter);

        RefSampleData refSampleData = null;

        if( newDataFilter.getReadType () == 1)
            refSampleData = _refSampleDataI;
        else if( newDataFilter.getReadType () == 0)
            refSampleData = _refSampleDataC;
        else
        {
            log.error( " updateMetaDataAll - bad read type:" + newDataFilter);
            return;
        }

        for( SampleSortData ssd : sampleSortMap.values())
        {
            SampleMetaData smd = new SampleMetaData();

            if( setCurrent)
                ssd.setSampleMetaData( newDataFilter, smd);
            else
                ssd.saveSampleMetaData( newDataFilter, smd);
        }

        // Counting below only adds, so the old counts have to be cleared first or they would be
        // counted twice.
        refSampleData.clear();

        try
        {
            // Data is fetched inside a batch without caching, and the finally block ends the batch
            // even when processing throws.
            _dsvm.startBatching();

            for( VariantSortData vsd : vsdList)
            {
                boolean addToCache = false;

                VariantData vd = _dsvm.getVariantData( vsd, addToCache);
                if( vd != null)
                    updateMetaData( newDataFilter, vsd, vd, sampleSortMap, setCurrent);
            }
        }
        finally
        {
            _dsvm.endBatching();
        }

        refSampleData.summarize();

        if( log.isDebugEnabled())
        {
            long xt2 = System.currentTimeMillis();
            log.debug( "   --- updateMDAll --- ms:" + (xt2 - xt1));
        }
    }

    /**
     * When setCurrent is true, the new metadata becomes the row's current one; otherwise it is
     * only stored for the filter.
     */
    private void updateMetaData( DataFilter df, VariantSortData vsd,
            VariantData vd, Map<String, SampleSortData> sampleSortMap,
            boolean setCurrent)
    {
        VariantMetaData vmd = new VariantMetaData();

        processMetaData( df, vmd, vd, sampleSortMap, setCurrent);
        
        if( setCurrent)
            vsd.setVariantMetaData( df, vmd);
        else
            vsd.saveVariantMetaData( df, vmd);
    }

    /**
     * Does the same maximum-tuple work as processVariantFilterData, but the sample count skips
     * deleted samples here. It also adds each sample to the sequence totals and in-filter counts,
     * and raises that sample's variant count and its filtered count for the variant's status. For
     * a read type other than 0 or 1 it returns 0 and leaves vmd untouched.
     */
    private synchronized int processMetaData( DataFilter df,
            VariantMetaData vmd, VariantData vd,
            Map<String, SampleSortData> sampleSortMap, boolean setCurrent)
    {
        RefSampleData refSampleData = null;

        if( df.getReadType()== 1)
            refSampleData = _refSampleDataI;
        else if( df.getReadType() == 0)
            refSampleData = _refSampleDataC;
        else
            return 0;

        DetectedSampleVariantTuple f_maxDsvt = null;
        double f_max = -1;
        DetectedSampleVariantTuple u_maxDsvt = null;
        double u_max = -1;

        int sampleCount = 0;
        int samplesInFilterCount = 0;

        Variant variant = vd.getVariant();
        ReferenceSequence rs = variant.getReferenceSeq();

        for( DetectedSampleVariantTuple dsvt : vd.getDsvTuples())
        {
            Sample s = dsvt.getSample();

            if( s.isMarkedDeleted())
                continue;

            sampleCount++;

            // add to counts
            refSampleData.addToTotal( rs, s);

            String sId = s.getRecordId();
            // Every non-deleted sample in the tuples must be in sampleSortMap with metadata for
            // this same filter, as updateMetaDataAll sets up, or these calls throw.
            SampleSortData ssd = sampleSortMap.get( sId);
            SampleMetaData smd = ssd.getSampleMetaData( df);
            int vc = smd.getVariantCount();
            vc++;
            smd.setVariantCount( vc);            

            dsvt.setVariant( null);

            if( dsvt.getCombinedFraction() > u_max)
            {
                u_maxDsvt = dsvt;
                u_max = dsvt.getCombinedFraction();
            }

            boolean dataInFilter = df.tupleInBounds( dsvt);

            dsvt.setVariant( variant);

            if( dataInFilter)
            {
                samplesInFilterCount++;

                if( dsvt.getCombinedFraction() > f_max)
                {
                    f_maxDsvt = dsvt;
                    f_max = dsvt.getCombinedFraction();
                }

                // A status other than these three adds nothing to the sample's per-status counts,
                // but it is still passed to the sequence in-filter count below.
                if( variant.getGlobalStatus() == Variant.VariantStatus.ACCEPTED)
                {
                    int fac = smd.getFilteredAcceptedCount();
                    fac++;
                    smd.setFilteredAcceptedCount( fac);
                }
                else if( variant.getGlobalStatus() == Variant.VariantStatus.PUTATIVE)
                {
                    int fpc = smd.getFilteredPutativeCount();
                    fpc++;
                    smd.setFilteredPutativeCount( fpc);
                }
                else if( variant.getGlobalStatus() == Variant.VariantStatus.REJECTED)
                {
                    int frc = smd.getFilteredRejectedCount();
                    frc++;
                    smd.setFilteredRejectedCount( frc);
                }

                // add to counts
                refSampleData.addToInFilter( rs, s, variant.getGlobalStatus());
            }
        }

        vmd.setSampleCount( sampleCount);
        vmd.setSamplesInFilter( samplesInFilterCount);


        if( f_maxDsvt != null)
        {
            DetectedSampleVariantTuple cDsvt = _dsvm.cloneDSVT( f_maxDsvt);
            cDsvt.setVariant( f_maxDsvt.getVariant());
            vmd.setFilterRowMaxDsvt( cDsvt);
        }
        else if( u_maxDsvt != null)
        {
            DetectedSampleVariantTuple cDsvt = _dsvm.cloneDSVT( u_maxDsvt);
            cDsvt.setVariant( u_maxDsvt.getVariant());
            vmd.setUnFilterRowMaxDsvt( cDsvt);
        }
        else
            vmd.setUnFilterRowMaxDsvt( null);

        return samplesInFilterCount;
    }

    /**
     * Only makes metadata already stored for the filter current, without computing anything. Rows
     * with none keep their current metadata.
     */
    public final void updateCurrentVariantMetaData( DataFilter dataFilter)
    {
        // must be canonical
        final DataFilter newDataFilter = getCanonicalDataFilter( dataFilter);

        for( VariantSortData vsd : vsdList)
        {
            VariantMetaData vmd = vsd.getVariantMetaData( newDataFilter);

            if( vmd == null)
            {
                if( log.isDebugEnabled())
                    log.debug( " --- updateCurrentVMDAll - no vmd vsd:" + vsd.getName());

                continue;
            }

            vsd.setVariantMetaData( newDataFilter, vmd);
        }
    }

    /**
     * Same as the variant version, for samples: stored metadata for the canonical filter becomes
     * current, and samples without any are left unchanged.
     */
    public final void updateCurrentSampleMetaData( DataFilter dataFilter,
            Map<String, SampleSortData> sampleSortMap)
    {
        final DataFilter newDataFilter = getCanonicalDataFilter( dataFilter);

        for( SampleSortData ssd : sampleSortMap.values())
        {
            SampleMetaData smd = ssd.getSampleMetaData( newDataFilter);

            if( smd == null)
            {
                if( log.isDebugEnabled())
                    log.debug( " --- updateCurrentSMD not smd sId:" + ssd.getSampleId());

                continue;
            }

            ssd.setSampleMetaData( newDataFilter, smd);
        }
    }


    public final int getCompactSize()
    {
        return compactSize;
    }

    public final void setCompactSize( int compactSize)
    {
        this.compactSize = compactSize;
    }

    public final List<Variant> getVariantList()
    {
        return variantList;
    }
    
    /**
     * A variant with no row is ignored. Sequence counts are not changed here;
     * updateRefSampleInfoForVariantRemoval adjusts them.
     */
    public final void removeVariant( Variant variant)
    {
        log.debug( " VDS - rm Variant v:" + variant.getRecordId());
        VariantSortData vsd = variantToVDSMap.get( variant);
        
        if( vsd != null)
        {
            vsdList.remove( vsd);
            
            // Lowers the count by one whenever it is above zero, whichever group the removed row
            // was in.
            if( compactSize > 0)
                compactSize--;
            updateVarRowMap();
        }       
    }

    /**
     * Appends the new row at the end, after the failing group, without sorting or changing
     * compactSize. It then computes current metadata for both read types: the other read type
     * first, with a copy of the filter, then the original one. The manager is left on the original
     * read type, and the original filter's metadata is set last.
     */
    public final void addVariant( Variant v, DataFilter dataFilter)
    {
        log.debug( " VDS - add Variant v:" + v.getRecordId());
        VariantSortData vsd = new VariantSortData();

        CanonicalVariant cv = project.getVariantContentManager().getCanonicalVariant(v);

        vsd.setVariant( v);
        vsd.setRefSeq( v.getReferenceSeq());
        vsd.setCanonicalVariant( cv);

        if( log.isInfoEnabled())
        {
            if( cv == null)
                log.info( " add vds no cv for:" + v.getRecordId());
        }

        vsdList.add( vsd);
        updateVarRowMap();

        // force dsv manager to update variant metadata:
        int origRT = dataFilter.getReadType();
        // A read type of 0 gives 1 and any other value gives 0; for example, 1 gives 0 and 2 also
        // gives 0.
        int otherRT = 0;

        if( origRT == 0)
            otherRT = 1;
        else
            otherRT = 0;

        // Only the fields set below are copied. Anything else keeps the default of a new
        // DataFilter.
        final DataFilter newDF = new DataFilter();

        newDF.setReadType( otherRT);
        newDF.setMin(dataFilter.getMin());
        newDF.setMax(dataFilter.getMax());
        newDF.setApplyMinMax(dataFilter.getApplyMinMax());
        newDF.setCombinedAlso(dataFilter.isCombinedAlso());
        newDF.setVariantStatusType(dataFilter.getVariantStatusType());        
        newDF.setCompact(dataFilter.isCompact());

        // update vmd for both read types...

        // do other read meta data
        _dsvm.setReadType( otherRT);

        boolean addToCache = true;
        VariantData vd = _dsvm.getVariantData( vsd, addToCache);
        if( vd != null)
        {
            log.debug( " - addAVariant - vd size:" + vd.getDsvTuples().size());
            final DataFilter newDataFilter = getCanonicalDataFilter( newDF);
            updateVariantFilterData( newDataFilter, vsd, vd);
        }
        else
            log.info( " --- addVar - no vd - vsd name:" + vsd.getName());

        // do original read meta data
        _dsvm.setReadType( origRT);

        // Still caching, because addToCache keeps its earlier value of true.
        VariantData vd2 = _dsvm.getVariantData( vsd, addToCache);
        if( vd2 != null)
        {
            log.debug( " - addAVariant - vd2 size:" + vd2.getDsvTuples().size());
            final DataFilter newDataFilter = getCanonicalDataFilter( dataFilter);
            updateVariantFilterData( newDataFilter, vsd, vd2);
        }
    }

    /**
     * Builds one row per variant in the given order, with a canonical variant from the project
     * that may be null, then rebuilds the lookup maps. It does not reset compactSize or the
     * counts.
     */
    public final void setVariantList( List<Variant> variantList)
    {
        this.variantList = variantList;

        vsdList = new ArrayList();

        for( Variant v : this.variantList)
        {
            VariantSortData vsd = new VariantSortData();

            CanonicalVariant cv = project.getVariantContentManager().getCanonicalVariant(v);
            
            vsd.setVariant( v);
            vsd.setRefSeq( v.getReferenceSeq());
            vsd.setCanonicalVariant( cv);

            if( log.isDebugEnabled())
            {
                if( cv == null)
                    log.debug( " set vds no cv for:" + v.getRecordId());
            }

            vsdList.add( vsd);
        }

        updateVarRowMap();
    }
    
    public final AmpliconProject getProject() 
    {
        return project;
    }

    /**
     * Needs to be set before setVariantList or addVariant, which look up canonical variants
     * through the project.
     */
    public final void setProject(AmpliconProject project) 
    {
        this.project = project;
    }
}
