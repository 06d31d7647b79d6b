/*
 * Walks variants in order: either all project variants sorted by
 * PrimaryProjectDataRecordComparator, or a sub-list given beforehand. For each variant it collects
 * tuples of read types 1 and 0 from a DetSamVarModelBoth, keeps those the DataFilter accepts, and
 * sorts them. It then hands them out one at a time. hasNext moves the position and next only reads
 * it, so hasNext must come before every next, and setSortInfo before the first hasNext. The
 * model's canonical variant cache is loaded one chunk at a time as the walk moves through the
 * variant array.
 */
package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.PrimaryProjectDataRecordComparator;
import com.melsato.amplicons.project.Variant;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Iterates over the detected sample variant tuples of the project's variants, variant by variant.
 *
 */
public class VariantIterator implements java.util.Iterator{

    private static final Resources RESOURCES = ResourceFactory.get(VariantIterator.class);
    private static final org.apache.commons.logging.Log log =org.apache.commons.logging.LogFactory.getLog(VariantIterator.class);
    
    /**
     * Shared model whose read type is switched before every cache load or query, so its current
     * read type is whatever was set last.
     */
    private DetSamVarModelBoth _dsvm;
    private AmpliconProject project;
    /**
     * Index into _sortedVariants, which is -1 until the first hasNext. _curDSVTPosition indexes
     * _tupleList.
     */
    private int _curVariant=-1;
    private int _curDSVTPosition=0;
    private Variant [] _sortedVariants;
    /**
     * Index of the cache-sized block of _sortedVariants now loaded. It is -1 before the first load
     * and only ever increases.
     */
    private long currentChunk=-1;
    /**
     * Tuples of the current variant. It is null until the first hasNext, and that null is what
     * triggers init.
     */
    private List <DetectedSampleVariantTuple>_tupleList;
    private Comparator<DetectedSampleVariantTuple> _tupleComparator = new TupleComparator ();
    private ColumnSortInfo colSortInfo;
    /**
     * Must be set through setSortInfo before iterating, because getVariantTuples calls it on every
     * tuple.
     */
    private DataFilter dataFilter;

    public VariantIterator(final AmpliconProject ap) throws IOException{
        this.project = ap;
        this._dsvm = new DetSamVarModelBoth();
        this._dsvm.setProject(ap);
    }

    public final void setSortInfo(ColumnSortInfo csi,DataFilter df){
        this.colSortInfo=csi;
        this.dataFilter=df;
    }

    /**
     * Keeps, in the given order, only variants whose record id matches a project variant,
     * substituting the project's own instance and dropping unknown ids. Call it before the first
     * hasNext so that init uses this list instead of all variants.
     */
    public final void setVariantSubList(List <Variant>vsList){
        
        Set<Variant> knownVariants = project.getVariants();
        Map <String,Variant>vMap= new HashMap <String,Variant> ();
        for(Variant variant:knownVariants)
            vMap.put(variant.getRecordId(),variant);
        
        List <Variant>subvList=new ArrayList <Variant >();
        for(Variant variant:vsList){
            String vId=variant.getRecordId(); log.debug(" sorted variants "+vId);
            if(vMap.get(vId)!=null)
                subvList.add(vMap.get(vId));
        }
        
        Variant[] va = subvList.toArray(new Variant[0]);
        _sortedVariants=va;
    }
    
    /**
     * loads the canonical variant cache for the chunk of variants containing the current variant.
     */
    final void updateCache(){
        boolean updateCache=false;

        int cvCacheSize =_dsvm.getCvCacheSize();
        if(currentChunk<0){ // initial
            updateCache=true;
            currentChunk=0;
        }else{
            final int vnum= _sortedVariants.length;
            double chunks=(double)vnum/(double)cvCacheSize;
            if(chunks<=1){ // all cached
                // nothing to do
            }else { // we need to manage
                final double ccPos =(double)(_curVariant+1)/(double)cvCacheSize;
                long newCurrentChunk=(long)Math.ceil(ccPos)-1;

                if(newCurrentChunk>this.currentChunk){
                    updateCache=true;
                    currentChunk=newCurrentChunk;
                }
        
            }
        }
         
        if(updateCache){
            
            int startIndex = (int) this.currentChunk *cvCacheSize;
            int endIndex=startIndex+cvCacheSize;
            // Clamps the last chunk to the array end. For example, chunk 2 of 250 covers 200 to
            // 250.
            if(endIndex>=_sortedVariants.length) endIndex=_sortedVariants.length;
            log.info("ccI:"+this.currentChunk +" cv si:"+startIndex+" ei:"+endIndex);
            // Only the keys are used, as a set of distinct canonical ids, so variants that share a
            // canonical variant load it once.
            final Map <String,String> cvMap=new HashMap <String,String>();
            for(int si=startIndex;si<endIndex;si++){
                final Variant variant = _sortedVariants[si];
                final CanonicalVariant cv=project.getVariantContentManager().getCanonicalVariant(variant);
                if(cv !=null){
                    String cvId=cv.getRecordId();
                    cvMap.put(cvId,"xyz");;
                }else{
                    log.error(" var:"+variant.getRecordId()+" with no cv");
                }
            }

            this.log.info(" load cvIds size:"+cvMap.size());
            // Loads the same ids for read type 1, then read type 0, which leaves the model set to
            // read type 0.
            if(cvMap.size() >0){
                _dsvm.setReadType(1);
                _dsvm.loadCvCache(cvMap.keySet());
                _dsvm.setReadType(0);
                _dsvm.loadCvCache(cvMap.keySet());
            
            }else{
                log.error("?? load I cvIds size zero ?:"+cvMap.size());
            }

        }
    }
    
    /**
     * Returns an empty list when the variant has no canonical variant or the model has no data for
     * it. It changes the model's read type as a side effect. The tuples from the model lack a
     * variant, so each cloned tuple is given this one, which TupleComparator relies on.
     */
    public final List <DetectedSampleVariantTuple> getVariantTuples(final Variant variant,int readType){

        final List <DetectedSampleVariantTuple> tupleList = new ArrayList <DetectedSampleVariantTuple>();
        List<DetectedSampleVariantTuple> tList;
        
        final CanonicalVariant cv = project.getVariantContentManager().getCanonicalVariant(variant);
        if (cv == null) {
            return tupleList;
        }
        final VariantSortData vsd =new VariantSortData ();
        vsd.setVariant(variant);
        vsd.setCanonicalVariant(cv);
        vsd.setRefSeq(variant.getReferenceSeq());
        
        _dsvm.setReadType(readType);
        VariantData vd=_dsvm.getVariantData(vsd,false);// not sorted
        if(vd== null){
            log.error("  - getVarTuples - no VD");
            return tupleList;
        }
        tList=vd.getDsvTuples();
        if(tList== null){
            log.error("  - getVarTuples - no tuples");
            return tupleList;
        }
        // we need to set the variant since that is not generated;

        for(DetectedSampleVariantTuple dsvt : tList){
            DetectedSampleVariantTuple tdsvt =_dsvm.cloneDSVT(dsvt);
            tdsvt.setVariant(variant);

            //need to check for filter in and varI
            if(this.dataFilter.tupleInBoundsIgnoreReadType(tdsvt))
                tupleList.add(tdsvt);

        }//endFor dsvt
        
        return tupleList;
    }
    

    /**
     * Example: variants whose filtered lists have sizes 2, 0 and 1 yield three trues. findNext
     * skips the empty list, and the next call after the last tuple returns false.
     */
    @Override
    public final boolean hasNext() {
        if(this._tupleList == null){
            init();
            _curVariant=0;
            _curDSVTPosition=0;
            return  findNext();
        }
        _curDSVTPosition++;
        if(_curDSVTPosition < _tupleList.size()){
            return true;
        }
        
        _curVariant++;
        _curDSVTPosition=0;
        if(_curVariant < _sortedVariants.length)
            return findNext();
        
        
        return false;
    }
    /**
     * Does not advance, so calling it twice returns the same tuple.
     */
    @Override
    public final Object next() {
        return _tupleList.get(_curDSVTPosition);
    }

    @Override
    public void remove() {
        // nothing to do
    }

    /**
     * With no sub-list set, sorts all project variants. A sub-list is used in the order given.
     */
    final void init(){
        if (this._sortedVariants == null){ 
            final Set<Variant> knownVariants = project.getVariants();
            log.info(" known var size:"+knownVariants.size());
            Variant[] va = knownVariants.toArray(new Variant[0]);
        
            Arrays.sort(va, new PrimaryProjectDataRecordComparator());
            
            this._sortedVariants=va;
            if(log.isInfoEnabled()){
                for(int i = 0; i < va.length; i++){
                    log.info(" sorted var "+i+":"+va[i].getRecordId());
                }
            }
        }else
        {
            log.info(" use sublist size:"+_sortedVariants.length);
        }
        return;
    }
    
    /**
     * Loads tuples for _curVariant and advances past variants whose filtered list is empty. It
     * returns false once the array is exhausted.
     */
    final boolean findNext(){
        boolean done=false;
        if(_curVariant>=_sortedVariants.length)return false;
        while (!done){
            // With an empty variant array the first hasNext returns false.
            final Variant variant =_sortedVariants[_curVariant];
            this.getAndSortData(variant);
            if(_tupleList.size()== 0){ // keep looking
                _curVariant++;
                if(_curVariant>=_sortedVariants.length)return false;
            }else
            {
                return true; //variant exists
            }
        }
        return false; // this should not occur
    }
    /**
     * Updates the cache first, so that the chunk holding _curVariant is loaded before the model is
     * queried.
     */
    private void getAndSortData(Variant variant) {
        updateCache();
        
        int readType = 1;
        List <DetectedSampleVariantTuple>tList=getVariantTuples(variant,readType);
        readType = 0;
        List <DetectedSampleVariantTuple>tList2=getVariantTuples(variant,readType);

        // Both lists are fresh lists built by getVariantTuples, so appending to the first one does
        // not touch model data.
        tList.addAll(tList2);
        //sort DetectedSampleVariantTuple in project record edit order
        Collections.sort(tList, this._tupleComparator);
        this._tupleList=tList;

        return ;
    }

    /**
     * orders tuples by reference sequence, then variant, then read type.
     * the variant of the tuples should not be null
     */

    class TupleComparator implements Comparator<DetectedSampleVariantTuple> {


        /**
         * Orders by reference sequence, then variant, then read type, with read type 0 after any
         * other. Tuples with equal keys compare as 0, so the stable Collections.sort keeps the
         * order the model returned.
         */
        private final PrimaryProjectDataRecordComparator primComp = new PrimaryProjectDataRecordComparator();
        @Override
        public int compare(DetectedSampleVariantTuple o1, DetectedSampleVariantTuple o2){
            // Identity check on the variant instance: when both tuples share the same instance,
            // only the read type decides.
            if (o1.getVariant() == o2.getVariant()) {
                if(o1.getReadType() == o2.getReadType())
                    return 0;
                else if (o1.getReadType() == 0) return 1;
                else return -1;
            }
            
            Variant var1 = o1.getVariant();
            Variant var2 = o2.getVariant();
            int refCompare = this.primComp.compare(var1.getReferenceSeq(), var2.getReferenceSeq());
            if (refCompare != 0) {
                return refCompare;
            }
            
            int varCompare = this.primComp.compare(var1, var2);
            if (varCompare != 0) {
                return varCompare;
            }

            if(o1.getReadType() == o2.getReadType())
                return 0;
            else if (o1.getReadType()== 0) return 1;
            else return -1;
            
        }

    }

}
