package com.melsato.analysis.sampleVariants;

import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.CanonicalVariant;
import com.melsato.amplicons.project.Sample;
import com.melsato.amplicons.project.results.DetectedSampleVariantTuple;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * class to hold sample-variant model
 *
 * holds and manages data for both
 *  individual and consensus read type samples
 */
public class DetSamVarModelBoth  implements DetectedSampleVariantInterface {
	/**
	 * Class keeps two parallel cache sets, one per read type (individual = 1, consensus = 0);
	 * setReadType points _dsvdfm, _cvDsvtMap and _sampleDsvtMap at one set, so every cache method
	 * works on whichever read type was selected last.
	 */
	private static final Log LOG = LogFactory.getLog(DetSamVarModelBoth.class);

	public static enum DataSourceType {VAR_TXT, CV_TXT, CV_BIN, UNKNOWN};
	private AmpliconProject ampProject;
	private DataSourceType _dataSourceType = DataSourceType.UNKNOWN;
	private boolean _haveAllData = false;
	private boolean _allDataInMemory = false;

	/**
	 * Default cap on tuples held; because maxDsvtSet starts true, setProject never replaces it
	 * with calcMaxNumberOfDsvt unless maxDsvtSet is cleared first.
	 */
	private int _maxDsvt = 1000000;
	private boolean maxDsvtSet = true;
	private int maxCv = 400;
	private int maxSamples = 50;

	/** map of current cached individual-cv dsvt values */
	private final Map<String, List<DetectedSampleVariantTuple>> _cvDsvtMapI = new HashMap<>();
	/** map of current cached individual-sample cvs-dsvt values */
	private final Map<String, Map<String, DetectedSampleVariantTuple>> _sampleDsvtMapI = new HashMap<>();
	/** map of current cached consensus-cv dsvt values */
	private final Map<String, List<DetectedSampleVariantTuple>> _cvDsvtMapC = new HashMap<>();
	/** map of current cached consensus-sample cvs-dsvt values */
	private final Map<String, Map<String, DetectedSampleVariantTuple>> _sampleDsvtMapC = new HashMap<>();

	/** map of current cached cv dsvt values */
	private Map<String, List<DetectedSampleVariantTuple>> _cvDsvtMap;
	/** map of current cached sample cvs-dsvt values */
	private Map<String, Map<String, DetectedSampleVariantTuple>> _sampleDsvtMap;

	/**
	 * Active file manager for the current read type; stays null until setReadType is called, and
	 * getCvDsvtMap and getSampleCvDsvtMap return empty maps while it is null.
	 */
	private DSVDataFileManagerInterface _dsvdfm;
	/**
	 * When the manager holds both read types, _dsvdfmI and _dsvdfmC are the same object and
	 * setReadType switches it internally instead of swapping objects.
	 */
	private DSVDataFileManagerInterface _dsvdfmI;
	private DSVDataFileManagerInterface _dsvdfmC;

	/** individual = 1, consensus = 0 - init to off */
	private int _readType = -1;

	@Override
	public final DetectedSampleVariantTuple cloneDSVT(final DetectedSampleVariantTuple dsvt) {
		return new DetectedSampleVariantTuple(dsvt);
	}

	/**
	 * Collects garbage before each Runtime reading so the used-memory figure is closer to live
	 * objects; each call costs at least 800 ms of sleep across the four collectGarbage calls.
	 */
	private static long getMemoryUse() {
		putOutTheGarbage();
		final long totalMemory = Runtime.getRuntime().totalMemory();

		putOutTheGarbage();
		final long freeMemory = Runtime.getRuntime().freeMemory();

		return (totalMemory - freeMemory);
	}

	private static void putOutTheGarbage() {
		// Called twice because objects freed by finalization in the first pass can only be
		// reclaimed in a later pass.
		collectGarbage();
		collectGarbage();
	}

	private static void collectGarbage() {
		final long fSLEEP_INTERVAL = 100;
		
		try {

			System.gc();

			// Sleeps give the collector and finalizer threads time to run, since System.gc and
			// runFinalization are only requests.
			Thread.sleep(fSLEEP_INTERVAL);   

			System.runFinalization();

			Thread.sleep(fSLEEP_INTERVAL);

		} catch (final InterruptedException ex) {
			LOG.error(ex,ex);
		}
	}


	/**
	 * calculate max number of detected sample-variant tuples
	 * that can be created given available resources
	 * @return the number 
	 */
	final synchronized int calcMaxNumberOfDsvt() {

		// Estimates tuple size by measuring heap growth over 100 empty tuples, then sizes the cap
		// to a quarter of unallocated heap.
		final long startMemoryUse = getMemoryUse();
		int tc = 100;
		final List<DetectedSampleVariantTuple> dsvtList = new ArrayList<>();
		for (int i =0; i < 100; i++) {
			final DetectedSampleVariantTuple dsvt = new DetectedSampleVariantTuple(ampProject, false);
			dsvtList.add(dsvt); 
		}

		final long endMemoryUse = getMemoryUse();
		
		// Example: 20,000 bytes of growth over 100 tuples gives 200 bytes each; noise or a
		// collection in between can make the delta zero or negative, which the clamp below
		// catches.
		final float approximateSize = ((endMemoryUse - startMemoryUse) / 100.0F);

		long oSize = Math.round(approximateSize);

		LOG.debug(" est. dsvt size in bytes:" + oSize);
		final int minDsvtSize = 50;
		final int maxDsvtSize = 500;

		/** clamp estimated size to min-max */
		if (oSize < minDsvtSize) {
			oSize = minDsvtSize;
		} else if (oSize > maxDsvtSize) {
			oSize = maxDsvtSize;
		}

		LOG.debug(" set dsvt size in bytes:" + oSize);

		long maxBytes = Runtime.getRuntime().maxMemory();
		LOG.debug(" max memory:" + maxBytes);
		final long totalAllocated = Runtime.getRuntime().totalMemory();
		LOG.debug(" total used memory:" + totalAllocated);
		// Headroom is max heap minus currently allocated heap, not minus used heap, so it is a
		// conservative estimate.
		maxBytes = maxBytes - totalAllocated;

		// use a quarter of the remaining memory
		final long useMem = maxBytes / 4L;
		
		// Example: 400 MB headroom / 4 = 100 MB, / 200 bytes = 524,288 tuples; the int cast can
		// truncate if headroom is very large and size is small.
		final long dsvtNum = useMem / oSize;
		LOG.debug(" calc max - dsvtNum:" + dsvtNum);
		LOG.debug(" initial max - dsvtNum:" + _maxDsvt);
		return (int)dsvtNum;

	}

	/**
	 * set the source of the data
	 *  depending on data source type and whether the project has control
	 */
	private void setDataSource(final AmpliconProject ap, 
			final boolean convertOnOpen) 
	throws IOException {
		LOG.debug("setDataSource thread:" + Thread.currentThread());
		// Projects without control read the data as is; only projects with control may convert
		// CV_TXT to binary on open.
		boolean readOnly = !ap.hasControl();
		if (readOnly) {
			if (_dataSourceType == DataSourceType.CV_BIN) {
				_dsvdfmI = new DSVDataFileManager();
				// One manager serves both read types if it can; otherwise a second instance of the
				// same kind is made for consensus data.
				_dsvdfmC = (_dsvdfmI.holdsBothReadTypes() ? _dsvdfmI : (new DSVDataFileManager()));
				_haveAllData = false;
				_allDataInMemory = false;
			} else if (_dataSourceType == DataSourceType.CV_TXT) {
				_dsvdfmI = new CvTextDetectedVariantFileManager();
				_dsvdfmC = (_dsvdfmI.holdsBothReadTypes() ? _dsvdfmI : (new CvTextDetectedVariantFileManager()));
				_haveAllData = false;
				// Text sources are flagged for full in-memory loading, the binary source for
				// partial caching; calcCacheSize may still switch binary to full if it fits.
				_allDataInMemory = true;
			} else if (_dataSourceType == DataSourceType.VAR_TXT) {
				LOG.info(" - handle legacy data source type");
				_dsvdfmI = new VarTextDetectedVariantFileManager();
				_dsvdfmC = (_dsvdfmI.holdsBothReadTypes() ? _dsvdfmI : (new VarTextDetectedVariantFileManager()));
				_haveAllData = false;
				_allDataInMemory = true;
			} else {
				LOG.error(" unknown data source type");
				_dsvdfmI = new NullDataFileManager();
				_dsvdfmC = _dsvdfmI;
				_haveAllData = false;
				_allDataInMemory = true;
			}

		} else {
			if (_dataSourceType == DataSourceType.CV_BIN) {
				_dsvdfmI = new DSVDataFileManager();
				_dsvdfmC = (_dsvdfmI.holdsBothReadTypes() ? _dsvdfmI : (new DSVDataFileManager()));
				_haveAllData = false;
				_allDataInMemory = false;
			} else if (_dataSourceType == DataSourceType.CV_TXT) {
				if (convertOnOpen) {
					LOG.info("- convert CV_TXT to bin on open");
					// Conversion runs before the binary manager is made so that manager finds the
					// newly written binary files.
					CvOrderFileWriter.convertCvTxtToCvBin(ap);
					_dsvdfmI = new DSVDataFileManager();
					_dsvdfmC = (_dsvdfmI.holdsBothReadTypes() ? _dsvdfmI : (new DSVDataFileManager()));
					_haveAllData = false;
					_allDataInMemory = false;
				} else {
					_dsvdfmI = new CvTextDetectedVariantFileManager();
					_dsvdfmC = (_dsvdfmI.holdsBothReadTypes() ? _dsvdfmI : (new CvTextDetectedVariantFileManager()));
					_haveAllData = false;
					_allDataInMemory = true;
				}
			} else if (_dataSourceType == DataSourceType.VAR_TXT) {
				LOG.info(" - handle legacy data source type");
				_dsvdfmI = new VarTextDetectedVariantFileManager();
				_dsvdfmC = (_dsvdfmI.holdsBothReadTypes() ? _dsvdfmI : (new VarTextDetectedVariantFileManager()));
				_haveAllData = false;
				_allDataInMemory = true;
			} else {
				LOG.error(" unknown data source type");
				_dsvdfmI = new NullDataFileManager();
				_dsvdfmC = _dsvdfmI;
				_haveAllData = false;
				_allDataInMemory = true;
			}
		}

		// Caches are cleared whenever the source changes so tuples from a previous project are
		// never served.
		_cvDsvtMapC.clear();
		_sampleDsvtMapC.clear();
		_cvDsvtMapI.clear();
		_sampleDsvtMapI.clear();

		_dsvdfmI.setProject(ap);
		// Skipped when one manager holds both types so it is not set up twice and its read type is
		// not overwritten to consensus.
		if (_dsvdfmI != _dsvdfmC) {
			_dsvdfmC.setProject(ap); 
		}

		// Read types here are fixed: 1 for the individual manager, 0 for the consensus one.
		_dsvdfmI.setReadType(1);
		if (_dsvdfmI != _dsvdfmC) {
			_dsvdfmC.setReadType(0); 
		}
	}

	@Override
	public final String getAmpProjDir() {
		return ampProject.getProjectDirPath();
	}

	@Override
	public final  boolean isAllDataInMemory() {
		return _allDataInMemory;
	}

	@Override
	public final int getCvCacheSize() {
		return maxCv;
	}

	public final int getSampleCacheSize() {
		return maxSamples;
	}

	@Override
	public final void setReadType(final int rt) {
		LOG.debug("DSVM setReadType:" + rt);
		_readType = rt;

		if (rt == 0) {
			_dsvdfm = _dsvdfmC;
			_cvDsvtMap = _cvDsvtMapC;
			_sampleDsvtMap = _sampleDsvtMapC;
		} else {
			_dsvdfm = _dsvdfmI;
			_cvDsvtMap = _cvDsvtMapI;
			_sampleDsvtMap = _sampleDsvtMapI;
		}

		// A shared manager must be told which read type to serve; separate managers already have
		// their type fixed in setDataSource.
		if (_dsvdfm.holdsBothReadTypes()) {
			_dsvdfm.setReadType(rt);
		}
	}

	/**
	 * Sizes the row (cv) and column (sample) caches from the individual manager's counts only;
	 * consensus is assumed to be of similar size.
	 */
	final void calcCacheSize() {
		final int cvNum = _dsvdfmI.getCvIdsWithData().size();
		final int sampleNum = _dsvdfmI.getSampleIdsWithData().size();
		LOG.debug("-- I - cvIds with data:" + cvNum);
		LOG.debug("-- I - sIds with data:" + sampleNum);

		if (_allDataInMemory)  {
			_haveAllData = false;
			maxCv = cvNum;
			LOG.debug("want all data in memory row-cv cache size:" + maxCv);
			maxSamples = sampleNum;
			LOG.debug("want all data in memory - col-sample cache size:" + maxSamples);
		} else {
			// Factor 6 reserves room for both read types and both row and column caches with
			// slack; example 400 cvs x 50 samples x 6 = 120,000 tuples, which fits in the default
			// 1,000,000.
			final int totalRequired = 6 * cvNum * sampleNum;
			LOG.debug( " total req dsvt size:" + totalRequired + " max:" + _maxDsvt);
			if (totalRequired < _maxDsvt) {
				_allDataInMemory = true;
				_haveAllData = false;
				maxCv = cvNum;
				LOG.debug(" all rows fit - cache size:" + maxCv);
				maxSamples = sampleNum;
				LOG.debug( " all col-sample fit - cache size:" + maxSamples);
			} else {
				_allDataInMemory = false;
				_haveAllData = false;
				// Half the cap per read type, and a quarter of that for rows: example 1,000,000 ->
				// 500,000 -> rowCacheMax 125,000.
				int cacheMax = _maxDsvt / 2;
				LOG.debug(" one read type cache max:" + cacheMax);
				final int rowCacheMax = (cacheMax / 2)/2;
				LOG.debug(" row cache max:" + rowCacheMax);
				// Example: 125,000 / 2,000 samples = 62 rows; with more samples it drops toward
				// the floor of 50 rows, so the cap can be exceeded; zero samples would throw
				// ArithmeticException.
				int rows = rowCacheMax / sampleNum; // limit max rows in row cache
				final int minRowSize = 50;
				if (rows > cvNum) {
					rows = cvNum;
				} else if (rows < minRowSize) { //limit min rows in row-cv cache
					rows = minRowSize;
				}
				maxCv = rows;
				LOG.debug(" limit row-Cv cache size cvs:" + maxCv);
				// Row cache usage counted twice before the remainder goes to columns; example 62 x
				// 2,000 x 2 = 248,000, leaving 252,000 for columns.
				final int rowCacheTotal = 2 * (rows * sampleNum);
				int colCacheMax = cacheMax - rowCacheTotal;
				LOG.debug(" col cache max:" + colCacheMax);
				// Example: 252,000 / 5,000 cvs = 50 sample columns; a negative remainder is lifted
				// to the floor of 10, and zero cvs would throw ArithmeticException.
				int cols = colCacheMax / cvNum;
				final int minColSize = 10;
				if (cols > sampleNum) {
					cols = sampleNum;
				} else if (cols < minColSize) { // limit size of col-sample cache
					cols = minColSize;
				}
				maxSamples = cols;
				LOG.debug( " limit col-sample cache size:" + maxSamples);
			}

		}
		final int cTotal = (maxCv*sampleNum) + (maxSamples*cvNum);
		LOG.debug(" limit total cache dsvt size:" + cTotal);
	}

	@Override
	public final int getReadType() {
		return _readType;
	}

	@Override
	public final AmpliconProject getProject() {
		return ampProject;
	}

	/**
	 * check the type of data source:
	 *  CV_TXT, CV_BIN, VAR_TXT, or unknown
	 * @return  {@link DataSourceType}
	 */
	public static DataSourceType checkDataSource(final AmpliconProject ap) {

		// Detection order matters: existing binary files win over the legacy text file, and the CV
		// text format is tested before the older variant text format.
		DataSourceType dst = DataSourceType.UNKNOWN;

		final boolean binFilesExist = DSVDataFileManager.dsvFilesExist(ap);
		if (binFilesExist) {
			return DataSourceType.CV_BIN;
		}

		final File vf = ap.getLegacyGlobalVariantDetectionFile();
		final boolean cvTxtFile = TextDetectedVariantFileManager.isCvTxt(vf.getAbsolutePath());
		if (cvTxtFile) {
			return DataSourceType.CV_TXT;
		}

		final boolean vTxtFile = TextDetectedVariantFileManager.isVarTxt(vf.getAbsolutePath());
		if (vTxtFile) {
			return DataSourceType.VAR_TXT;
		}

		return dst;
	}

	@Override
	public final void setProject(final AmpliconProject ap) 
	throws IOException {
		ampProject = ap;

		_dataSourceType = checkDataSource(ap);
		LOG.info(" data source type:" + _dataSourceType);


		// The memory probe runs at most once per instance, and the result is never below 10,000
		// tuples.
		if (!maxDsvtSet) {
			int maxDsvt = calcMaxNumberOfDsvt();
			final int minMaxDsvt = 10000;
			if (maxDsvt < minMaxDsvt) {
				LOG.info(" max dsvt real small:" + maxDsvt + " set to:" + minMaxDsvt);
				maxDsvt = minMaxDsvt;
			}
			_maxDsvt = maxDsvt;
			maxDsvtSet = true;
		}

		// Cache sizes are not recomputed here; calcCacheSize must be called separately after the
		// source is set.
		setDataSource(ap, AmpliconProject.allowConvertOnOpen());

		LOG.info(" rows cache size:" + maxCv);
		LOG.info(" col cache size:" + maxSamples);
	}


	/**
	 * 
	 * @param cvIdsToCheck
	 * @return set of cvIds that are not in cache map
	 */
	private Set<String> checkCvCache(final Set<String> cvIdsToCheck) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(" --- checkCvCache size:" + _cvDsvtMap.size());
		}
		final Set<String> cvIdsNotInCache = new HashSet<>();
		for (final String cvId : cvIdsToCheck) {
			final Object cvVal = _cvDsvtMap.get(cvId);
			if (cvVal == null) {
				cvIdsNotInCache.add(cvId);
			}
		}
		return cvIdsNotInCache;
	}


	/**
	 * remove data from cache
	 *  if cache limit is reached
	 * @param reqCvIds  cvIds requested for cache
	 * @param newCvIds  cvIds not currently in cache
	 */
	private void purgeCvCache(final Set<String> reqCvIds, final Set<String>  newCvIds) {
		final int newNum = newCvIds.size();
		final int oldNum = _cvDsvtMap.size();
		final int total = newNum+oldNum;
		// Nothing is removed while the current plus incoming count stays below maxCv.
		if (total < maxCv) {
			return;
		}

		final int remove = total - maxCv;
		if (LOG.isDebugEnabled()) {
			LOG.debug(" purgeCvCache remove:" + remove);
		}
		int rCount = 0;
		final List<String> rmList = new ArrayList<>();
		// Evicts in HashMap iteration order, skipping ids still requested; if too few are
		// unrequested, fewer than remove are dropped and the cache can exceed maxCv.
		for (final String cvId : _cvDsvtMap.keySet()) {
			if (!reqCvIds.contains(cvId)) {
				rmList.add(cvId);
				rCount++;
			}
			if (rCount >= remove) {
				break;
			}
		}
		// Removal is done after iterating to avoid ConcurrentModificationException on the key set.
		for (final String cvId : rmList) {
			_cvDsvtMap.remove(cvId);
		}
	}

	final void purgeSampleCache(final List<String> reqSampleList, final List<String> newSampleList) {
		final int newNum = newSampleList.size();
		final int oldNum = _sampleDsvtMap.size();
		final int total = newNum+oldNum;
		if (total < maxSamples) {
			return;
		}

		final int remove = total - maxSamples;
		if (LOG.isDebugEnabled()) {
			LOG.debug(" purgeSampleCache remove:" + remove);
		}
		int rCount = 0;
		final List<String> rmList = new ArrayList<>();
		for (final String sId : _sampleDsvtMap.keySet()) {
			// List.contains makes this O(n) per key; large request lists make purging quadratic.
			if (!reqSampleList.contains(sId)) {
				rmList.add(sId);
				rCount++;
			}
			if (rCount >= remove) {
				break;
			}
		}
		for (final String sId : rmList) {
			_sampleDsvtMap.remove(sId);
		}
	}

	/**
	 * 
	 * @param sIdList
	 * @return list of sampleIds that are not in cache map
	 */
	final List<String> checkSampleCache(final List<String> sIdList) {
		final List<String> sNotInCacheList = new ArrayList<>();
		for (final String sId : sIdList) {
			Object val = _sampleDsvtMap.get(sId);
			if (val == null) {
				sNotInCacheList.add(sId);
			}
		}
		return sNotInCacheList;
	}

	final void updateSampleDsvtCache(final String sId, 
			final Map<String, DetectedSampleVariantTuple> sData) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("--- update sample cache Sid:" + sId);
		}

		// Past the limit one arbitrary entry (the first in hash order) is evicted per insert, so
		// the size stays at maxSamples.
		if (_sampleDsvtMap.size() < maxSamples) { // limit size

			if (LOG.isDebugEnabled()) {
				LOG.debug("  - update sample cache room - put sid:" + sId);
			}
			// A null sData is stored as a value, which checkSampleCache then treats as not cached.
			_sampleDsvtMap.put(sId, sData);
			return;
		}

		final Set<String> sIds = _sampleDsvtMap.keySet();
		final String random = sIds.iterator().next();
		_sampleDsvtMap.remove(random);
		_sampleDsvtMap.put(sId, sData);
		if (LOG.isDebugEnabled()) {
			LOG.debug("  - sample cache rm:" + random + " put:" + sId);
		}
	}


	final void updateCvDsvtCache(final String cvId, 
			final List<DetectedSampleVariantTuple> cvData) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("--- update cv cache cvid:" + cvId);
		}

		if (_cvDsvtMap.size() < maxCv) { // limit size

			if (LOG.isDebugEnabled()) {
				LOG.debug("  - update cv cache room - put cvid:" + cvId);
			}
			_cvDsvtMap.put(cvId, cvData);
			return;
		}

		final Set<String> cvIds = _cvDsvtMap.keySet();
		// Arbitrary victim, which may be a cv that was just requested.
		final String random = cvIds.iterator().next();
		_cvDsvtMap.remove(random);
		// cvData may be null when the manager has no data for the cv; the null is stored and later
		// lookups still miss.
		_cvDsvtMap.put(cvId, cvData);
		if (LOG.isDebugEnabled()) {
			LOG.debug("  - cv cache rm:" + random + " put:" + cvId);
		}
	}

	@Override
	public final List<VariantData>  getVariantData(final List<VariantSortData> subVarList) {
		final Set<String> cvsNeeded = new HashSet<>();

		for (final VariantSortData var : subVarList) {
			final CanonicalVariant cv = var.getCanonicalVariant();
			if (cv == null) {
				continue;
			}
			cvsNeeded.add(cv.getRecordId());
		}

		// After the first full load every call is served from memory without reading files.
		if (_haveAllData) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(" have all the dsvts");
			}
			return mapCvDsvtToVar(subVarList);
		} else if (_allDataInMemory) {
			final int origRT = getReadType();
			// Loads both read types once, switching the active maps, and restores the caller's
			// read type afterwards.
			int[] readTypes = new int[] {1,0}; // read individual and consensus types
			for (final int readType : readTypes) {
				setReadType(readType);
				final List<String> cvIdList = new ArrayList<> (_dsvdfm.getCvIdsWithData());
				final Map<String, List<DetectedSampleVariantTuple>> cvDsvtMap = getCvDsvtMap(cvIdList);
				for (final Map.Entry<String, List<DetectedSampleVariantTuple>>  entry : cvDsvtMap.entrySet()) {
					
					if (entry.getValue() != null) {
						_cvDsvtMap.put(entry.getKey(), entry.getValue()); // put cv dsvt values in map
					}
				}
			}
			// Set only after both read types are loaded, which needs _dsvdfm on both managers to
			// be non-null.
			_haveAllData  = true;
			setReadType(origRT); //reset
		} else { // dsvt model size set to partial data
			final Set<String> cvIdsNotInCache = checkCvCache(cvsNeeded);
			
			if (cvIdsNotInCache.size() > 0) {
				// limit size of cache
				purgeCvCache(cvsNeeded, cvIdsNotInCache);

				final List<String> cvList = new ArrayList<> (cvsNeeded);
				// Reloads every needed cv, not only the missing ones, so cached rows are replaced
				// with fresh lists.
				final Map<String, List<DetectedSampleVariantTuple>> cvDsvtMap = getCvDsvtMap(cvList);
				for (final Map.Entry<String, List<DetectedSampleVariantTuple>>  entry : cvDsvtMap.entrySet()) {
					if (entry.getValue() != null) {
						_cvDsvtMap.put(entry.getKey(), entry.getValue()); // put cv dsvt values in map
					}
				}
			}
		}

		return mapCvDsvtToVar(subVarList); // add member data to vars
	}

	@Override
	public final VariantData getVariantData(final VariantSortData vsd, final boolean addToCache) {
		final CanonicalVariant cv = vsd.getCanonicalVariant();
		if (cv == null) {
			if (LOG.isErrorEnabled()) {
				LOG.error(" no cv for vsd:" + vsd.getName());
			}
			return null;
		}

		final String cvId = cv.getRecordId();
		List<DetectedSampleVariantTuple> dsvtList = _cvDsvtMap.get(cvId);

		if (dsvtList == null) {
			final List<String> cvList = new ArrayList<>();
			cvList.add(cvId);
			final Map<String, List<DetectedSampleVariantTuple>> cvDsvtMap = getCvDsvtMap(cvList);
			// May be null if the file has no data for this cv; with addToCache that null is
			// cached.
			dsvtList = cvDsvtMap.get(cvId);
			if (addToCache) {
				updateCvDsvtCache(cvId, dsvtList);
			}
		}
		// Callers get null both for a missing cv and for a cv with no data.
		if (dsvtList == null) {
			return null;
		}				
		if (LOG.isDebugEnabled() && (dsvtList.size()==0)) {
			LOG.debug("cvId:" + cvId + " dsvts for vsd:" + vsd.getName() + ":" + dsvtList.size());
		}
		final VariantData vd = new VariantData();
		vd.setVariant(vsd.getVariant());
		vd.setDsvTuples(dsvtList);
		return vd;
	}

	@Override
	public final SampleData getSampleData(final String sId) {
		Map<String, DetectedSampleVariantTuple> cvDsvtMap = _sampleDsvtMap.get(sId);
		if (cvDsvtMap == null) {

			cvDsvtMap = new HashMap<>();
			// Returns null before caching, so a failed read is retried on the next call.
			final DSVData[] dsvd = _dsvdfm.readDSVDataForSampleId(sId);
			if (dsvd == null) {
				return null;
			}
			final Sample sample = ampProject.getSample(sId);
			if (sample == null){
				if (LOG.isDebugEnabled()) {
					LOG.debug("No sample exists for sId=" + sId);
				}
			} else {
				// create map cvId : DetectedSampleVariantTuple
				for (int cvi = 0; cvi < _dsvdfm.getCvIdsWithData().size(); cvi++) {
					if (dsvd[cvi] != null) {
						if (dsvd[cvi].isValid()) {
							final String cvId =  _dsvdfm.getCvIdsWithData().get(cvi);
							final CanonicalVariant cv = ampProject.getCanonicalVariant(cvId);
							if (cv!=null)
								cvDsvtMap.put(cvId, new DetectedSampleVariantTuple(ampProject, cv, sample, dsvd[cvi]));
							else {
								if (LOG.isDebugEnabled()) {
									LOG.debug("No cv exists for cvId=" + cvId);
								}
							}
						} else {
							if (LOG.isDebugEnabled()) {
								LOG.debug("getDataForSample - invalid data:" + dsvd[cvi]);
							}
						}
					}
				}
			}

			// An unknown sample is still cached with an empty map, so later calls return empty
			// data without rereading.
			updateSampleDsvtCache(sId, cvDsvtMap);
		}

		final SampleData sd = new SampleData();
		sd.setId(sId);
		sd.setDsvTuples(cvDsvtMap);
		return sd;
	}

	/**
	 * load sample cache with data
	 * read the data by seeking the appropriate cv-s for the given sampleId
	 *  in the file
	 * @param sIdList 
	 * @return number of samples that were not in cache
	 */
	public final int loadSampleCacheSeek(final List<String> sIdList) {
		final List<String> sNotInCache = checkSampleCache(sIdList);
		if (sNotInCache.size() <= 0) {
			return 0;
		}
		purgeSampleCache(sIdList, sNotInCache);
		long t1 = System.currentTimeMillis();
		for (final String sId : sNotInCache) {
			Map<String, DetectedSampleVariantTuple> cvDsvtMap = null;
			cvDsvtMap =  new HashMap<>();

			final Sample sample = ampProject.getSample(sId);
			if (sample == null) {
				// Unknown samples and failed reads are skipped without caching, but are still
				// counted in the return value.
				continue;
			}
			// create map cvId : DetectedSampleVariantTuple
			final DSVData[] dsvd = _dsvdfm.readDSVDataForSampleId(sId);
			if (dsvd == null) {
				continue;
			}
			for (int cvi = 0; cvi < _dsvdfm.getCvIdsWithData().size(); cvi++) {
				if (dsvd[cvi] != null) {
					if (dsvd[cvi].isValid()) {
						final String cvId =  _dsvdfm.getCvIdsWithData().get(cvi);
						final CanonicalVariant cv = ampProject.getCanonicalVariant(cvId);
						if (cv!=null) {
							cvDsvtMap.put(cvId, new DetectedSampleVariantTuple(ampProject, cv, sample, dsvd[cvi]));
						}
					} else {
						if (LOG.isDebugEnabled()) {
							LOG.debug("loadSampleCache - invalid data:" + dsvd[cvi]);
						}
					}
				}
			}

			updateSampleDsvtCache(sId, cvDsvtMap);

		}
		if (LOG.isDebugEnabled()) {
			final long t2 = System.currentTimeMillis();
			LOG.debug("loadSampleDsvtCacheSeek size:" + _sampleDsvtMap.size() + " ms:" + (t2-t1));
		}
		return sNotInCache.size();

	}

	/**
	 * load cv rows  cache with data
	 * read the data by seeking the appropriate cv-s for the variants
	 *  in the file
	 * @param cvIds 
	 * @return number of cvIds that were not in cache
	 */
	public final int loadCvCache(final Set<String> cvIds) {

		final Set<String> cvIdsNotInCache = checkCvCache(cvIds);
		
		// Returns 0 both when every cv is already cached and for an empty request.
		if (cvIdsNotInCache.size() <= 0) {
			return 0;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("DSVM cv in memory:" + _cvDsvtMap.size());
			LOG.debug("DSVM cv not in memory:" + cvIdsNotInCache.size());
		}
		
		purgeCvCache(cvIds, cvIdsNotInCache);

		if (LOG.isDebugEnabled()) {
			LOG.debug("DSVM after purge cv in memory:" + _cvDsvtMap.size());
		}

		final List<String>  cvList = new ArrayList<> (cvIdsNotInCache);
		long t1 = System.currentTimeMillis();
		// Only the missing cvs are read, unlike getVariantData, which rereads all needed ones.
		final Map<String, List<DetectedSampleVariantTuple>> cvDsvtMap = getCvDsvtMap(cvList);
		long t2 = System.currentTimeMillis();
		if (LOG.isDebugEnabled()) {
			LOG.debug("loadCvDsvtCache size:" + cvDsvtMap.size() + " ms:" + (t2-t1));
		}
		for (final Map.Entry<String, List<DetectedSampleVariantTuple>>  entry : cvDsvtMap.entrySet()) {
			if (entry.getValue() != null) {
				_cvDsvtMap.put(entry.getKey(), entry.getValue()); // put cv dsvt values in map
			}
		}

		return cvIdsNotInCache.size();

	}

	/**
	 *
	 * load sample cache with data
	 * @param sIdList
	 * @return number of samples that were not in cache
	 */
	public final int loadSampleCache(final List<String> sIdList) {
		final List<String> sNotInCache = checkSampleCache(sIdList);
		if (LOG.isDebugEnabled()) {
			LOG.debug("---loadSampleCache sIdList size:" + sIdList.size());
			LOG.debug("  current sample cache size:" + _sampleDsvtMap.size());
			LOG.debug(" new samples not in cache size:" + sNotInCache.size());
		}
		if (sNotInCache.size() <= 0) {
			return 0;
		}
		purgeSampleCache(sIdList, sNotInCache);

		long t1 = System.currentTimeMillis();
		final Map<String, Map<String, DetectedSampleVariantTuple>> sampleData =  getSampleCvDsvtMap(sNotInCache);
		for (final String sId : sNotInCache) {
			final Map<String, DetectedSampleVariantTuple> cvDsvtMap = sampleData.get(sId);
			// Samples with no tuples get a null map, which is cached and still looks like a miss
			// on the next check.
			updateSampleDsvtCache(sId, cvDsvtMap);
		}

		if (LOG.isDebugEnabled()) {
			final long t2 = System.currentTimeMillis();
			LOG.debug("loadSampeDsvtCache size:" + _sampleDsvtMap.size() + " ms:" + (t2-t1));
		}
		return sNotInCache.size();

	}

	@Override
	public final List<VariantData> getPartialRowsFromVariantNames(final List<VariantSortData> subVarList,
			final List<String> sIds) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("getPartialRowsFromVN rows:" + subVarList.size() + " cols:" + sIds.size());
		}
		final Set<String> cvIdsNeeded = new HashSet<>();
		for (final VariantSortData var : subVarList) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("sorted subVarList vsd:" + var.getName() + " cv:" +var.getCanonicalVariant());
			}
			CanonicalVariant cv = var.getCanonicalVariant();
			if (cv == null) {
				continue;
			}
			final String cvId = cv.getRecordId();
			if (LOG.isDebugEnabled()) {
				LOG.debug(" save sublist var:" + var.getName() + " cvId:" + cvId);
			}
			cvIdsNeeded.add(cvId);
		}

		// Partial rows for the requested samples are returned as a separate map and never stored
		// in the cache.
		if (!_haveAllData) {
			final Set<String> cvIdsNotInCache = checkCvCache(cvIdsNeeded);
			if (cvIdsNotInCache.size() > 0) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("DSVM getPartial cv in memory:" + _cvDsvtMap.size());
					LOG.debug("DSVM getPartial cv not in memory:" + cvIdsNotInCache.size());
				}

				final List<String> cvIdList = new ArrayList<> (cvIdsNeeded);

				//get cvDsvt Map for subset of all samples
				final Map<String, List<DetectedSampleVariantTuple>> cvDsvtMap = 
						getCvDsvtMap(cvIdList, sIds);
				// add member data to vars
				return mapCvDsvtToVar(subVarList, cvDsvtMap, _cvDsvtMap); 
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("getPartial - have all data in memory");
			}
		}
		return mapCvDsvtToVar(subVarList); // add member data to vars
	}


	/**
	 * assign the member data to variants
	 * @param subVarList  list of {@link VariantSortData}
	 * @return  list of {@link VariantData}
	 */
	final List<VariantData> mapCvDsvtToVar(final List<VariantSortData> subVarList) {
		return mapCvDsvtToVar(subVarList, _cvDsvtMap);
	}

	/**
	 * assign the member data to variants
	 * @param subVarList  list of {@link VariantSortData}
	 * @param cvDsvtMap0 map of data for the variants
	 * @return  list of {@link VariantData}
	 */
	final List<VariantData> mapCvDsvtToVar(final List<VariantSortData> subVarList, final 
			Map<String, List<DetectedSampleVariantTuple>>  cvDsvtMap0) {
		return mapCvDsvtToVar( subVarList, cvDsvtMap0, null);
	}

	/**
	 * assign the member data to variants
	 * @param subVarList  list of {@link VariantSortData}
	 * @param cvDsvtMap1 map of data for the variants
	 * @param cvDsvtMap2 another map of data for the variants
	 * @return  list of {@link VariantData}
	 */
	final List<VariantData> mapCvDsvtToVar(final List<VariantSortData> subVarList,
			final Map<String, List<DetectedSampleVariantTuple>>  cvDsvtMap1,
			final Map<String, List<DetectedSampleVariantTuple>>  cvDsvtMap2) {

		// st1 stays 0 unless trace is on, and the elapsed time is only logged under trace.
		long st1 = 0, st4;
		if (LOG.isTraceEnabled()) {
			LOG.trace(" --- mapCvDsvtToVar - pmap:" + cvDsvtMap1.size());
			st1 = System.currentTimeMillis();
		}
		final List<VariantData> subVariantData = new ArrayList<>();
		for (final VariantSortData vsd : subVarList) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("mapCvDsvtToVar vds " + vsd.getName());
			}
			final VariantData vd = new VariantData();
			vd.setVariant(vsd.getVariant());
			// Every input variant yields an entry, empty when there is no cv or no data, so output
			// lines up with input one to one.
			subVariantData.add(vd);
			if (vsd.getCanonicalVariant() == null) {
				LOG.error(" bad cv for var:cv:" + vsd.getName());
				continue;
			}
			final String cvId = vsd.getCanonicalVariant().getRecordId();
			List<DetectedSampleVariantTuple> dsvT = cvDsvtMap1.get(cvId);
			if (dsvT != null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("  - mapCvDsvtToVar - found in cvDsvtMap1 - set dsvt for vn:" + 
							vsd.getName() + " cvId:" + cvId + " var dsvT:" + dsvT.size());
					if (vd.getDsvTuples().size() > 0) {
						LOG.error(" *** already have tuples for " + vsd.getName());
					}
				}	
				vd.setDsvTuples(dsvT);
				
			} else if (cvDsvtMap2 != null) {
				final List<DetectedSampleVariantTuple> dsvT2 = cvDsvtMap2.get(cvId);
				if (dsvT2 != null) {
					if (LOG.isTraceEnabled()) {
						LOG.trace("  - mapCvDsvtToVar - not found in cvDsvtMap1 - set dsvt for vn:" + vsd.getName() +
								" cvId:" + cvId + " var dsvT:" + dsvT2.size());
					}
					if (vd.getDsvTuples().size() > 0) {
						LOG.error(" *** already have tuples for " + vsd.getName());
					}
					vd.setDsvTuples(dsvT2);
				}
			}
		}

		if (LOG.isTraceEnabled()) {
			st4 = System.currentTimeMillis();
			LOG.debug(" mapCvDsvt ms:" + (st4-st1));
			LOG.trace(" get var subset sorted by vname data size:" + subVariantData.size());
		}
		return subVariantData;
	}


	/**
	 * return map of cvId to list of tuple-values for all samples
	 * @param  cvIds - list of cv ids
	 * @return  map of cvId to list of dsvt
	 */
	private Map<String, List<DetectedSampleVariantTuple>> getCvDsvtMap(final Collection<String> cvIds) {
		return getCvDsvtMap(cvIds, null);
	}

	/**
	 * return map of cvId to list of tuple-values for the given sampleIds
	 *  (all samples if sIds is null)
	 * @param  cvIds - list of cv ids
	 * @return  map of cvId to list of dsvt
	 */
	private Map<String, List<DetectedSampleVariantTuple>>  getCvDsvtMap(final 
			Collection<String> cvIds, final List<String> sIds) {
		final Map<String, List<DetectedSampleVariantTuple>>  cvData = new HashMap<>();
		
		// Happens when setReadType has not yet been called.
		if (_dsvdfm == null) {
			LOG.error("getCvDsvt dsvdfm is null??????");
			return cvData;
		}
		
		try {
			// Batching wraps all reads, and the finally block always ends it, even when a read
			// throws.
			_dsvdfm.startBatching();
			// Read arrays are indexed like this list, which convertCvDSVDataToDSVTData relies on.
			final List<String> sampleIdsWithData = _dsvdfm.getSampleIdsWithData();			
			for (final String cvId : cvIds) {
				final DSVData[] sampleDSVsForCvId = 
						(sIds == null ? _dsvdfm.readDSVDataForCvId(cvId) : 
							_dsvdfm.readDSVDataForCvId(cvId, sIds));
				if (sampleDSVsForCvId != null) {
					cvData.put(cvId, convertCvDSVDataToDSVTData(cvId, sampleDSVsForCvId, sampleIdsWithData));
				} else {
					if (LOG.isTraceEnabled()) {
						LOG.trace("getCvDsvtMap no data for cvId:" + cvId);
					}
				}
			}
		}
		finally {
			_dsvdfm.endBatching();			
		}
		return cvData;
	}

	/**
	 * return map of sampleId to map-of cvId-to-dsvt values for given sampleIds
	 *
	 * @param sampleIds - list of sampleIds
	 * @return  map of sampleId to map-of cvId to dsvt
	 */
	public final Map<String, Map<String, DetectedSampleVariantTuple>> getSampleCvDsvtMap(final List<String> sampleIds) {
		final long t1 = System.currentTimeMillis();
		final Map<String, Map<String, DetectedSampleVariantTuple>> sampleData = new HashMap<>();

		if (_dsvdfm == null) {
			LOG.error("getSampleCvDsvt dsvdfm is null??????");
			return sampleData;
		}
		final List<String> cvIds =  _dsvdfm.getCvIdsWithData();
		int inCache = 0, notInCache = 0;
		for (final String cvId : cvIds) {
			List<DetectedSampleVariantTuple> dsvtList = _cvDsvtMap.get(cvId);
			if (dsvtList == null) {	
				final List<String> cvList = new ArrayList<>();
				cvList.add(cvId);
				final Map<String, List<DetectedSampleVariantTuple>> cvDsvtMap = getCvDsvtMap(cvList);
				dsvtList = cvDsvtMap.get(cvId);
				notInCache++;
				// Updates the row cache even for cvs with no data, caching null.
				updateCvDsvtCache(cvId, dsvtList);
			} else {
				inCache++;
			}
			// get values for sampleIds
			final Map<String, DetectedSampleVariantTuple> sTupleMap = new HashMap<>();
			// A cv with no data contributes no tuples.
			if (dsvtList == null) {
				continue;
			}
			for (final DetectedSampleVariantTuple dsvt : dsvtList) {
				final Sample sample = dsvt.getSample();
				// Later tuples for the same sample id overwrite earlier ones.
				sTupleMap.put(sample.getRecordId(), dsvt); // map sample Id to cv-dsvt values
			}
			for (final String sId : sampleIds) {
				final DetectedSampleVariantTuple dsvt = sTupleMap.get(sId);
				if (dsvt != null) {
					final Sample sample = dsvt.getSample();
					Map<String, DetectedSampleVariantTuple> sampleTuples = sampleData.get(sample.getRecordId());
					if (sampleTuples == null) {
						sampleTuples = new HashMap<>();
						sampleData.put(sample.getRecordId(),sampleTuples);
					}
					sampleTuples.put(cvId, dsvt);
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			final long t2 = System.currentTimeMillis();
			LOG.debug(" -- getSampleCvDsvtMap ms:" + (t2-t1));
		}
		return sampleData;
	}

	@Override
	public final List<String> getCanonicalVariantIdsThatHaveData() {
		return _dsvdfm.getCvIdsWithData();
	}

	@Override
	public final List<String> getSampleIdsThatHaveData() {
		return _dsvdfm.getSampleIdsWithData();
	}


	private List<DetectedSampleVariantTuple> convertCvDSVDataToDSVTData(final String cvId,
			final DSVData[] dsvd, final List<String> sampleIdsWithData) {
		final List<DetectedSampleVariantTuple> dsvtList = new ArrayList<>();
		final CanonicalVariant cv = ampProject.getCanonicalVariant(cvId);
		if ((cv != null) && (dsvd != null)){
			int invalidCount = 0;
			// create a DetectedSampleVariantTuple object for each sample
			for(int i = 0; i < dsvd.length; i++ ){
				if (dsvd[i] != null) {
					if (dsvd[i].isValid()) {
						// Index i maps to the full sample list; with a sample subset the returned
						// array must still follow that full ordering.
						final String sId = sampleIdsWithData.get(i);
						final Sample sample = ampProject.getSample(sId);
						if (sample != null) {
							dsvtList.add(new DetectedSampleVariantTuple(ampProject,cv,sample,dsvd[i]));
						}
					} else {
						// Invalid entries are counted only for the debug log; null and
						// unknown-sample entries are dropped silently.
						invalidCount++;
					}
				}
			}
			if (invalidCount > 0) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("cvId:" + cvId + " convert to DSVT - invalid data count:" + invalidCount);
				}
			}
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(" no dsv data for cvId:" + cvId);
			}
		}
		return dsvtList;
	}

	@Override
	public final void endBatching(){
		// Batching applies only to the active read type's manager, so switching read type between
		// start and end leaves the other manager's batch open.
		_dsvdfm.endBatching();
	}

	@Override
	public final boolean isBatching() {
		return _dsvdfm.isBatching();
	}



	@Override
	public final void startBatching() {
		_dsvdfm.startBatching();
	}
}
