package com.melsato.amplicons.cli.tasks;

import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.FileSystemLock;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.observer.EventHubAdapter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Node in a tree of task descriptions; every state or progress change is routed to the root, which
 * alone decides whether and when the whole tree is persisted.
 */
public class ComputationTaskDescription implements Serializable {
   private static final long serialVersionUID = 9177795582778092554L;
   
   private ComputationTaskDescription parentTask = null;
   private List<ComputationTaskDescription> subTasks = null;
   /**
    * Each instance takes the next value of the shared counter at construction, so ids are unique
    * within one run only.
    */
   private int uniqueId = nextId();
   
   static int idCounter = 0;
   
   private String description;
   private String progress;
   private State state = State.PLANNED;
   
   private volatile int cachedDepth;
   
   static final String[] tableColumns = {"Description", "Status", "Progress"};
   
   private static final Log log = LogFactory.getLog(ComputationTaskDescription.class);

   /**
    * Synchronized so tasks built on several threads never receive the same id.
    */
   public static synchronized int nextId() {
      return idCounter++;
   }
   
   /**
    * Walks parent links up to the node with no parent; a detached task is its own root.
    */
   public final ComputationTaskDescription getRoot() {
      ComputationTaskDescription parent = getParentTask();
      if (parent == null) {
         return this;
      }
      
      return parent.getRoot();
   }
   
   /**
    * Gets the labels for each column
    */
   public static final String[] getTableColumns() {
      return tableColumns;
   }
   
   /**
    * Gets the values to go in each column
    */
   public final String[] getTableColumnValues() {
      // Null description, state or progress is shown as "-" so every row keeps three columns.
      String desc = getDescription();
      String progress = getProgress();
      
      return new String[] {desc == null ? "-" : desc,
              getState() == null ? "-" : getState().toString(),
              progress == null ? "-" : progress};
   }
   
   /** whenever we have a state change that *may* be consequential,
    * go ahead and persist the updated state.
    * <br>
    * The whole task tree is serialized each time, rather than
    * updating this single task alone.
    */
   public final void fireChangeEvent(long oldValue, long newValue) {
      fireChangeEvent(oldValue, newValue, false);
   }
   
   /** whenever we have a state change that *may* be consequential,
    * go ahead and persist the updated state.
    * <br>
    * The whole task tree is serialized each time, rather than
    * updating this single task alone.
    */
   public final void fireChangeEvent(long oldValue, long newValue, boolean forceSerialize) {
      fireChangeEvent(oldValue, newValue, forceSerialize, false);
   }

   /** whenever we have a state change that *may* be consequential,
    * go ahead and persist the updated state.
    * <br>
    * The whole task tree is serialized each time, rather than
    * updating this single task alone.
    */
   public final void fireChangeEvent(long oldValue, long newValue, boolean forceSerialize, boolean superForce) {
      // Equal values are not a change, so no save is attempted; callers with no numeric change
      // pass 0 and 1 to force the check.
      if (oldValue != newValue) {
         // if the superForce flag is set, the state is saved regardless of timing.
         // if the basicForce flag is set, the minimum serialization interval is skipped,
         // but the wait derived from recent serialization times still applies.
         // If neither flag is set, both the wait and the minimum interval must have passed.
         serializeTree(forceSerialize, superForce); 
      }
   }
   
   /** whenever we have a state change that *may* be consequential,
    * go ahead and persist the updated state.
    * <br>
    * The whole task tree is serialized each time, rather than
    * updating this single task alone.
    */
   public final void fireChangeEvent(State oldValue, State newValue) {
      // Identity comparison suffices because states are enum constants.
      if (oldValue != newValue) {
         serializeTree();
      }
   }
   
   public void setNumThreads(int threads) {
      ComputationTaskDescription root = getRoot();
      // Only a RootComputationTaskDescription root holds the thread count; a tree without one
      // ignores the setting.
      if (root instanceof RootComputationTaskDescription) {
         ((RootComputationTaskDescription) root).setNumThreads(threads);
      }
   }

   public int getNumThreads() {
      ComputationTaskDescription root = getRoot();
      if (root instanceof RootComputationTaskDescription) {
         return ((RootComputationTaskDescription) root).getNumThreads();
      }
      
      // -1 means the tree has no RootComputationTaskDescription root.
      return -1;
   }

   public void serializeTree(boolean force) {
      serializeTree(force, false);
   }

   public void serializeTree(boolean force, boolean superForce) {
      ComputationTaskDescription root = getRoot();
      // A tree without a RootComputationTaskDescription root is never persisted.
      if (root instanceof RootComputationTaskDescription) {
         ((RootComputationTaskDescription) root).serializeTree(force, superForce);
      }
   }
   
   public void serializeTreeNow() {
      ComputationTaskDescription root = getRoot();
      if (root instanceof RootComputationTaskDescription) {
         ((RootComputationTaskDescription) root).serializeTreeNow();
      }
   }

   public void serializeTree() {
      serializeTree(false);
   }
   
   /**
    * Prints the whole task tree as tab-separated values
    * @param out the stream to print to
    */
   public final void printWholeTree(PrintStream out) {
      tsvPrintTaskList(out, getRoot().depthFirstTaskList());
   }
   
   /**
    * Prints a header row of the column labels, then one tab-separated row per task in list order.
    */
   public static void tsvPrintTaskList(PrintStream out, List<ComputationTaskDescription> tasks) {
      boolean firstValue = true;
      
      for(String val : getTableColumns()) {
         if (!firstValue) {
            out.print('\t');
         }
         out.print(val);
         
         firstValue = false;
      }
      out.println();

      for(ComputationTaskDescription task : tasks) {
         firstValue = true;
         for(String val : task.getTableColumnValues()) {
            if (!firstValue) {
               out.print('\t');
            }
            out.print(val);
            
            firstValue = false;
         }
         out.println();
      }
   }
   
   /**
    * Any state other than DONE_OK counts, including PLANNED, RUNNING and a null state; the search
    * covers the whole tree, not just this subtree.
    */
   public final List<ComputationTaskDescription> findNotOK() {
      List<ComputationTaskDescription> badTasks = new ArrayList<ComputationTaskDescription>();
      
      for(ComputationTaskDescription task : getRoot().depthFirstTaskList()) {
         State taskState = task.getState();
         if (! State.DONE_OK.equals(taskState)) {
            badTasks.add(task);
         }
      }
      
      return badTasks;
   }
   
   /**
    * Call after loading a saved tree so new tasks get ids above every id in it; e.g. ids up to 41
    * make the next id 42.
    */
   public static synchronized void resetIdCounter(ComputationTaskDescription task) {
      idCounter = task.getMaxId() + 1;
   }
   
   private int getMaxId() {
      int maxId = getId();
      
      for(ComputationTaskDescription subTask: getSubTasks()) {
         int maxSubTaskId = subTask.getMaxId();
         if (maxSubTaskId > maxId) {
            maxId = maxSubTaskId;
         }
      }
      
      return maxId;
   }
   
   public final int getId() {
      return uniqueId;
   }
   
   public final ComputationTaskDescription getParentTask() {
      return parentTask;
   }
   
   /**
    * Appends without checking for duplicates or an existing parent; the child is re-pointed at
    * this node.
    */
   public final void addSubTask(ComputationTaskDescription task) {
      if (subTasks == null) {
         subTasks = new ArrayList<ComputationTaskDescription>();
      }
      subTasks.add(task); // add the child
      

      task.setParentTask(this); // set the parent of the child
   }
   
   public final List<ComputationTaskDescription> getSubTasks() {
      if (subTasks == null) {
         // Returns an empty list instead of null so callers can iterate without a check.
         return Collections.emptyList();
      }
      
      return subTasks;
   }
   
   public boolean includeInTaskLists() {
      return true;
   }
   
   /**
    * Adds all sub-tasks (depth first) to a new list
    * @return the list
    */
   public final List<ComputationTaskDescription> depthFirstTaskList() {
      return depthFirstTaskList(new ArrayList<ComputationTaskDescription>());
   }
   
   /**
    * Adds all sub-tasks (depth first) to a list
    * @return the list
    */
   private List<ComputationTaskDescription> depthFirstTaskList(List<ComputationTaskDescription> accumulate) {
      // A node left out of task lists still contributes its subtasks.
      if (includeInTaskLists()) {
         accumulate.add(this);
      }
      for(ComputationTaskDescription subTask : getSubTasks()) {
         subTask.depthFirstTaskList(accumulate);
      }
      
      return accumulate;
   }
   
   /**
    * Sets the state to the new state, and all subtasks to the new state EXCEPT
    * subtasks with state equal to DONE_OK or DONE_ERROR, which will be left 
    * unchanged.
    * @param newState the new state to assign to all subtasks
    */
   public final void recursiveSetState(State newState) {
      State thisState = getState();
      
      // Finished tasks keep their final outcome; their subtasks are still visited.
      if (thisState != State.DONE_ERROR && thisState != State.DONE_OK) {
         setState(newState);
      }
      
      for(ComputationTaskDescription subTask : getSubTasks()) {
         subTask.recursiveSetState(newState);
      }
   }
   
   /**
    * Sets the cached depth of this node and all subtasks; nodes not included
    * in task lists do not add a level
    * @param value the depth at this node in the tree
    */
   public final void recursiveSetCachedDepth(int value) {
      setCachedDepth(value);
      
      // Example: a node at depth 2 that is excluded from lists passes 2 to its children instead of
      // 3.
      int childDepth = includeInTaskLists() ? value + 1: value;
      
      for(ComputationTaskDescription subTask : getSubTasks()) {
         subTask.recursiveSetCachedDepth(childDepth);
      }
   }
   
   public static enum State implements Serializable {
      PLANNED("Planned"),
      QUEUED("Queued"),
      RUNNING("Running"),
      CANCELLED("Cancelled"),
      DONE_ERROR("Done - Error"),
      DONE_OK("Done - OK");
      
      private String printString;
      private State(String printString) {
         this.printString = printString;
      }
      
      @Override
      public String toString() {
         return this.printString;
      }
   }
   
   /**
    * @return the description
    */
   public String getDescription() {
      return description;
   }

   /**
    * @param description the description to set
    */
   public final void setDescription(String description) {
      this.description = description;
   }

   /**
    * @return the progress
    */
   public String getProgress() {
      return progress;
   }

   /**
    * @param progress the progress to set
    */
   public final void setProgress(String progress) {
      this.progress = progress;
   }

   /**
    * @return the state
    */
   public final State getState() {
      return state;
   }

   /**
    * @param state the state to set
    */
   public final void setState(State state) {
      // The state is assigned before the event fires, so a save triggered here already records the
      // new state.
      State oldState = this.state;
      this.state = state;
      
      fireChangeEvent(oldState, state);
   }

   /**
    * @param parentTask the parentTask to set
    */
   public final void setParentTask(ComputationTaskDescription parentTask) {
      this.parentTask = parentTask;
   }

   /**
    * @param cachedDepth the cachedDepth to set
    */
   public final void setCachedDepth(int cachedDepth) {
      this.cachedDepth = cachedDepth;
   }

   /**
    * @return the cachedDepth
    */
   public final int getCachedDepth() {
      return cachedDepth;
   }
   
   public static void main(String[] args) throws IOException {
      // Expects the project location as the first argument.
      String projectLocation = args[0];
      
      EventHubAdapter<AmpliconProject> hub = new EventHubAdapter<AmpliconProject>();
      hub.setSilent(true);
      FileSystemLock fl = null;
      
      try {
         AmpliconProject project = new AmpliconProject(projectLocation, hub);
         AmpGlobal.setCurrentProject(project);
         
         File projectLockFile = project.getProjectLockFile();
         // Null means the lock is held elsewhere; the project is not loaded or written without it.
         fl = FileSystemLock.createFileSystemLock(projectLockFile);
         if (fl == null) {
            throw new Exception("Can't obtain project lock on " + projectLockFile);
         }
         
         project.load();
         
         
         project.setCurrentComputeDirectory(project.getNewComputeDirectory());
         
         RootComputationTaskDescription taskDesc = new RootComputationTaskDescription();
         taskDesc.setAmpliconProject(project);
         taskDesc.setShouldSerialize(true);
         // Writes a tree holding only the root task into a new compute directory.
         taskDesc.serializeTree();
     } 
     catch (Exception e) {
         log.error(e);
     } finally {
         // The lock is released on both success and failure.
         if (fl != null) {
            fl.release();
         }
     }
     
     // Always exits with status 100, even after an error.
     System.exit(100);
   }
}
