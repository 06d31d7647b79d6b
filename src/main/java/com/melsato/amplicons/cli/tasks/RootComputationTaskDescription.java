/*
 * Sits at the top of the task tree and owns its persistence: serialize requests from the nodes of
 * a tree headed by this class end up here, and this class decides whether enough time has passed
 * before handing the whole tree to the project's publishComputationTasks. The wait is scaled by
 * the thread count and by the shortest recent save duration, so slow saves make saves rarer.
 * Nothing is saved until setShouldSerialize(true) has been called, and a project must be set
 * before a save runs.
 */
package com.melsato.amplicons.cli.tasks;

import com.melsato.amplicons.project.AmpliconProject;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RootComputationTaskDescription extends ComputationTaskDescription implements Serializable {
   private static final transient Log log = LogFactory.getLog(RootComputationTaskDescription.class);

   private static final long serialVersionUID = -6671412107573192059L;

   static final long DEFAULT_MIN_SERIALIZE_INTERVAL_MILLISECONDS = 5000;
   
   private transient AmpliconProject ampliconProject;
   
   /**
    * Transient fields come back as zero or null after deserialization, which is why the thread
    * count and the history array are guarded against 0 and null below.
    */
   transient volatile long lastSerialize = 0;
   transient volatile long timeForLastSerialize = 0;
   transient volatile long minSerializeInterval = DEFAULT_MIN_SERIALIZE_INTERVAL_MILLISECONDS;
   transient volatile long effectiveMinSerializeInterval = DEFAULT_MIN_SERIALIZE_INTERVAL_MILLISECONDS;
   
   transient volatile int numThreads = 1;
   
   private volatile boolean shouldSerialize = false;

   @Override
   public final int getNumThreads() {
      return numThreads;
   }

   @Override
   public final void setNumThreads(int numThreads) {
      this.numThreads = numThreads;
      // Spreads the minimum save interval across threads; for example, 5000 ms with 4 threads
      // gives 1250 ms, and a count of 0 or less is treated as 1.
      this.effectiveMinSerializeInterval = this.minSerializeInterval / (numThreads > 0 ? numThreads : 1);
   }
   
   @Override
   public final boolean includeInTaskLists() {
      return true;
   }

   public final void setAmpliconProject(AmpliconProject ampliconProject) {
      this.ampliconProject = ampliconProject;
   }
   
   public final AmpliconProject getAmpliconProject() {
      return ampliconProject;
   }
   
   public final void recursiveSetCachedDepth() {
      recursiveSetCachedDepth(0);
   }
   
   @Override
   public final void serializeTree() {
      serializeTree(false);
   }
   
   @Override
   public final void serializeTree(boolean basicForce) {
      serializeTree(basicForce, false);
   }
   
   @Override
   public final void serializeTreeNow() {
      serializeTree(true, true);
   }
   
   private static transient int SERIALIZE_HISTORY_SIZE = 5;
   private transient int serializePtr = 0;
   
   private transient long[] serializeHistory = new long[SERIALIZE_HISTORY_SIZE];
   /**
    * Static, so every root instance reads and overwrites the same shortest save duration.
    */
   private static transient long minSerializeHistory = 0;
	
	/**
	 * Lowers each slot to the new duration if the duration is smaller, takes the minimum, then
	 * writes the duration into the next ring slot. The slots start at 0 and the pointer advances
	 * before writing, so the returned minimum stays 0 for the first five saves, which adds no
	 * extra wait until then.
	 */
	private long addToSerializeHistory(long serializeTime) {
      long minValue = Long.MAX_VALUE;
      if (serializeHistory == null) {
         serializeHistory = new long[SERIALIZE_HISTORY_SIZE];
      }
      
      for(int i=0; i < SERIALIZE_HISTORY_SIZE; i++) {
         if (serializeTime < serializeHistory[i]) {
            serializeHistory[i] = serializeTime;
         }
         
         if (serializeHistory[i] < minValue) {
            minValue = serializeHistory[i];
         }
      }
      
      minSerializeHistory = minValue;

      // update the history array and return
      serializePtr++;
      if (serializePtr == SERIALIZE_HISTORY_SIZE) {
         serializePtr = 0;
      }
      serializeHistory[serializePtr] = serializeTime;
      return minSerializeHistory;
   }
	
	private long getTimeForLastSerializeByHistory() {
	   return minSerializeHistory;
	}
	
   @Override
   public final void serializeTree(boolean basicForce, boolean superForce) {
     
      if (isShouldSerialize()) {
         long now = System.currentTimeMillis();
         
         // scale back the frequency of saving if saving takes too long
         long numThreads = getNumThreads();
         // Waits 50 times the shortest recent save, divided by the thread count; a 100 ms minimum
         // with 4 threads gives 1250 ms.
         long timeToWait = (50L * getTimeForLastSerializeByHistory()) / (numThreads == 0 ? 1 : numThreads);
         // lastSerialize starts at 0, so the first request after creation or deserialization
         // passes both time checks.
         long timeWaited = now - lastSerialize;
         
         if (superForce || (timeWaited > timeToWait && (basicForce || timeWaited > effectiveMinSerializeInterval))) {
            // Keeps saves from different threads from overlapping; lastSerialize is set just
            // before publishing, so the measured duration covers only the publish call.
            synchronized(this) {
               lastSerialize = System.currentTimeMillis();
               getAmpliconProject().publishComputationTasks(this);
               long timeForLastSerialize = System.currentTimeMillis() - lastSerialize;
               long historyTime = addToSerializeHistory(timeForLastSerialize);
               
               if (log.isTraceEnabled()) {
                  log.trace("Time to SerializeTree = " + (timeForLastSerialize / 1000) + " sec /" + historyTime + " hist msec");
               }
            }
         }
      }
   }

   /**
    * @return the shouldSerialize
    */
   public final boolean isShouldSerialize() {
      return shouldSerialize;
   }

   /**
    * @param shouldSerialize the shouldSerialize to set
    */
   public final void setShouldSerialize(boolean shouldSerialize) {
      setShouldSerialize(shouldSerialize, DEFAULT_MIN_SERIALIZE_INTERVAL_MILLISECONDS);
   }

   /**
    * @param shouldSerialize the shouldSerialize to set
    */
   public final void setShouldSerialize(boolean shouldSerialize, long minSerializeInterval) {
      this.shouldSerialize = shouldSerialize;
      this.minSerializeInterval = minSerializeInterval;
      int numThreads = getNumThreads();
      this.effectiveMinSerializeInterval = minSerializeInterval / (numThreads > 0 ? numThreads : 1);
   }
}
