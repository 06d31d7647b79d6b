/*
 * Keeps a view-side snapshot of the current project's computation steps and running state by
 * polling the project on a background thread started in the constructor. Each poll (updateSteps)
 * reads the project, rebuilds the ordered step list and an id-keyed lookup map under the model's
 * monitor, then notifies listeners outside that lock. The poller sleeps five minutes when idle and
 * one second while running. After startComputation or stopComputation it polls from 100 ms with
 * back-off until the project's modification date moves. start and stop launch an external updater
 * or create a kill file, then wake the poller through pollLock, and dispose ends it.
 */
package com.melsato.amplicons.view.computation;

import com.melsato.Closure;
import com.melsato.CollectionUtils;
import com.melsato.None;
import com.melsato.NoneImpl;
import com.melsato.Optional;
import com.melsato.OptionalVisitor;
import com.melsato.Some;
import com.melsato.Transformer;
import com.melsato.amplicons.AmpGlobal;
import com.melsato.amplicons.Main;
import com.melsato.amplicons.ProjectUtils;
import com.melsato.amplicons.ProjectUtilsImpl;
import com.melsato.amplicons.SynchronizedExternalJavaCommand;
import com.melsato.amplicons.cli.UpdateComputations;
import com.melsato.amplicons.cli.tasks.ComputationTaskDescription;
import com.melsato.amplicons.project.AmpliconProject;
import com.melsato.amplicons.project.ComputationParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComputationModelImpl implements ComputationModel
{
   private final Log log = LogFactory.getLog(getClass());

   
   // Delays are in milliseconds.
   private static final long NOT_RUNNING_POLL_DELAY = 1000L * 60 * 5; // 5 minutes.
   private static final long RUNNING_POLL_DELAY = 1000L;
   
   /**
    * Initial sleep in milliseconds for fast polling after a start or stop; each fast sleep
    * multiplies it by EXPECTING_BACK_OFF until it reaches the base delay.
    */
   private static final int EXPECTING_POLL_DELAY = 100;

   /**
    * Growth factor for the fast-poll delay; the delay is a long, so each product is truncated (225
    * * 1.5 gives 337, not 337.5).
    */
   private static final double EXPECTING_BACK_OFF = 1.5;

   /**
    * Hands out numbers for poller thread names; synchronized so two models built at once on
    * different threads never get the same number.
    */
   private static synchronized int serialNumber()
   {
      return nextSerialNumber++;
   }

   private static int nextSerialNumber = 0;

   
   // Returns true if the later date is after the earlier date.
   private static boolean didGetChange(Optional<Date> lastModified, Optional<Date> currentModified)
   {
      // A missing date also counts as a change when the other side has one: none to none is false,
      // none to some and some to none are true, and two dates compare strictly, so equal dates are
      // no change.
      OptionalVisitor<Boolean, Date> lastModifiedVisitor = new OptionalVisitor<Boolean, Date>()
      {
         @Override
         public Boolean visitNone(None<Date> none)
         {
            OptionalVisitor<Boolean, Date> currentModifiedVisitor = new OptionalVisitor<Boolean, Date>()
            {
               
               @Override
               public Boolean visitNone(None<Date> none)
               {
                  return false;
               }

               @Override
               public Boolean visitSome(Some<Date> some)
               {
                  return true;
               }
            };
            
            return currentModified.accept(currentModifiedVisitor);
         }

         @Override
         public Boolean visitSome(Some<Date> some)
         {
            final Date lastDate = some.object();
            
            OptionalVisitor<Boolean, Date> currentModifiedVisitor = new OptionalVisitor<Boolean, Date>()
            {
               
               @Override
               public Boolean visitNone(None<Date> none)
               {
                  return true;
               }

               @Override
               public Boolean visitSome(Some<Date> some)
               {
                  final Date currentDate = some.object();
                  return currentDate.after(lastDate);
               }
            };
            
            return currentModified.accept(currentModifiedVisitor);
         }
      };
      
      return lastModified.accept(lastModifiedVisitor);
   }
   
   
   private final CollectionUtils collectionUtils;
   /**
    * Guarded by its own monitor rather than this, so fireEvent can copy it without taking the
    * model lock.
    */
   private final Collection<ComputationListener> listeners;
   /**
    * Current steps in project order, rebuilt wholesale on each poll and read under this monitor by
    * the table accessors.
    */
   private final List<ComputationTaskDescription> steps;
   /**
    * Maps each step's id, as a decimal string, to the step; if two steps share an id, only the
    * later one stays reachable by key.
    */
   private final Map<String, ComputationTaskDescription> keyToStep;

   /**
    * Monitor the poller waits on; start, stop and a refused save notify it so the next poll
    * happens at once instead of after the full delay.
    */
   private final Object pollLock;

   private final Thread pollThread;

   /**
    * Running flag as of the last poll, not live; runningStateChanged fires only when a poll sees
    * it flip.
    */
   private boolean running;


   /**
    * Set by start and stop; while true, polls use the growing short delay and, until the
    * modification date advances, show the project's starting tasks.
    */
   private boolean expectingChange;

   /**
    * Modification date captured when a computation is started; polls compare the project's current
    * date against it to detect that the updater has written.
    */
   private Optional<Date> lastModified;

   /**
    * Tasks shown by the last poll, reused when the project reports no current task list so the
    * table does not blank out.
    */
   private List<ComputationTaskDescription> lastProjectTasks;

   /**
    * Next fast-poll sleep in ms; it is only read while expectingChange is set, and both places
    * that set that flag reset this to EXPECTING_POLL_DELAY.
    */
   private long expectingPollDelay;
   
   
   public ComputationModelImpl(CollectionUtils collectionUtils)
   {
      this.collectionUtils = collectionUtils;
      
      this.listeners = new LinkedList<ComputationListener>();
      this.steps = new ArrayList<ComputationTaskDescription>();
      this.keyToStep = new HashMap<String, ComputationTaskDescription>();
      this.running = false;
      this.pollLock = new Object();
      this.expectingChange = false;
      this.lastModified = new NoneImpl<Date>();
      this.lastProjectTasks = Collections.emptyList();
      this.expectingPollDelay = 0L;
      
      // The thread is started last so every field it reads in updateSteps is already set.
      this.pollThread = getPollThread();
      this.pollThread.start();
   }
   
   private void fireEvent(Closure<ComputationListener> closure)
   {
      Collection<ComputationListener> copy;
      
      synchronized (listeners) 
      {
         // Listeners are copied under their lock so callbacks run without it, and a listener may
         // add or remove listeners during dispatch without disturbing the iteration.
         copy = new LinkedList<ComputationListener>(listeners);
      }
      
      collectionUtils.forAllDo(copy, closure);
   }
   
   
   private void fireStepsChanged()
   {
      Closure<ComputationListener> closure = new Closure<ComputationListener>()
      {
         public void execute(ComputationListener listener)
         {
            listener.stepsChanged();
         }
      };
      
      fireEvent(closure);
   }
   

   /**
    * Receives the project read by the same poll, which is null when no project is open.
    */
   private void fireRunningStateChanged(final AmpliconProject ap, final boolean newRunning)
   {
      Closure<ComputationListener> closure = new Closure<ComputationListener>()
      {
         public void execute(ComputationListener listener)
         {
            listener.runningStateChanged(ap, newRunning);
         }
      };
      
      fireEvent(closure);
   }

   /**
    * When the project reports no current task list, the previous poll's list is kept instead of
    * showing nothing.
    */
   private List<ComputationTaskDescription> getProjectTasks(AmpliconProject project)
   {
      OptionalVisitor<List<ComputationTaskDescription>, List<ComputationTaskDescription>> visitor;
      visitor = new OptionalVisitor<List<ComputationTaskDescription>, List<ComputationTaskDescription>>()
      {
         @Override
         public List<ComputationTaskDescription> visitNone(None<List<ComputationTaskDescription>> none)
         {
            return lastProjectTasks;
         }

         @Override
         public List<ComputationTaskDescription> visitSome(Some<List<ComputationTaskDescription>> some)
         {
            return some.object();
         }
      };

      Optional<List<ComputationTaskDescription>> tasks = project.getCurrentComputationTasks();
      return tasks.accept(visitor);
   }


   /**
    * One poll: project state is read before taking the model lock, the shared fields are updated
    * together inside it, and listeners are notified after it is released so callbacks run without
    * the poller holding the model monitor.
    */
   private void updateSteps()
   {
      Closure<ComputationTaskDescription> closure = new Closure<ComputationTaskDescription>()
      {
         @Override
         public void execute(ComputationTaskDescription step)
         {
            keyToStep.put(Integer.toString(step.getId()), step);
         }
      };

      Optional<Date> currentModified;
      List<ComputationTaskDescription> projectTasks;
      boolean newRunning;
      
      AmpliconProject ap = AmpGlobal.getCurrentProject();
      // With no open project, the table empties, the state reads as not running and any pending
      // fast polling is dropped.
      if (ap == null)
      {
         currentModified = new NoneImpl<Date>();
         projectTasks = Collections.emptyList();
         newRunning = false;
         expectingChange = false;
      }
      else
      {
         newRunning = ap.isComputationRunning();
         currentModified = ap.getComputationModificationDate();
         projectTasks = getProjectTasks(ap);
      }

      
      boolean runningChanged;
      
      synchronized (this)
      {
         boolean gotChange = didGetChange(lastModified,  currentModified);
         
         List<ComputationTaskDescription> tasks;
         
         // After a start or stop, the project's starting task list is shown until the modification
         // date moves past the captured baseline.
         if (expectingChange)
         {
            // The first poll that sees a change ends fast polling; from then on the current tasks
            // are shown.
            if (gotChange)
            {
               expectingChange = false;
               tasks = projectTasks;
               lastProjectTasks = tasks;
            }
            else
            {
               tasks = ap.getStartingComputationTasks();
               lastProjectTasks = tasks;
            }
         }
         else
         {
            tasks = projectTasks;
            lastProjectTasks = tasks;
         }
         
         // Update the steps.
         steps.clear();
         steps.addAll(tasks);
         
         // The map is rebuilt from the same list as steps, so keys and rows match.
         keyToStep.clear();
         collectionUtils.forAllDo(tasks, closure);
         
         if (running == newRunning)
         {
            runningChanged = false;
         }
         else
         {
            running = newRunning;
            runningChanged = true;
         }
      }
      
      
      fireStepsChanged();
      
      if (runningChanged)
      {
         fireRunningStateChanged(ap, newRunning);
      }
   }

   
   /**
    * Example while running: fast sleeps go 100, 150, 225, 337, 505, 757 ms, then 1135 is not below
    * the 1000 ms base, so plain one-second polling resumes even if expectingChange is still set;
    * when idle, the delay keeps growing up to the five-minute base.
    */
   private long getPollSleepTime()
   {
      // Uses the running flag from the last poll, so the base delay changes only after a poll has
      // seen the new state.
      long baseSleepTime = isComputationRunning() ? RUNNING_POLL_DELAY : NOT_RUNNING_POLL_DELAY; 
      long sleepTime;
      
      synchronized (this)
      {
         if (expectingChange && (expectingPollDelay < baseSleepTime))
         {
            sleepTime = expectingPollDelay;
            expectingPollDelay *= EXPECTING_BACK_OFF;
         }
         else
         {
            sleepTime = baseSleepTime;
         }
      }
      
      return sleepTime;
   }
   
   
   private void pollSleep() throws InterruptedException
   {
      long sleepTime = getPollSleepTime();
      
      synchronized (pollLock)
      {
         log.debug("Sleeping " + sleepTime);
         // wait returns early on a notify from start, stop or a refused save, and throws
         // InterruptedException when dispose interrupts the thread.
         pollLock.wait(sleepTime);
      }
   }
   
   
   private Thread getPollThread()
   {
      Runnable runner = new Runnable()
      {
         @Override
         public void run()
         {
            boolean finished = false; 
            
            do
            {
               // Checked at the top of each pass; Thread.interrupted clears the flag, and an
               // interrupt still pending when wait is entered makes it throw, which also ends the
               // loop.
               if (Thread.interrupted())
               {
                  finished = true;
               }
               else
               {
                  try
                  {
                     updateSteps();
                  }
                  
                  catch (RuntimeException runtimeException)
                  {
                     log.error("Unexpected exception", runtimeException);
                  }
                  
                  try
                  {
                     pollSleep();
                  }
                  
                  catch (InterruptedException ex)
                  {
                     log.debug("Poll thread interrupted", ex);
                     finished = true;
                  }
               }
            }
            while (!finished);
            
            log.debug("Polling thread finishing: " + Thread.currentThread().getName());
         }
      };

      return new Thread(runner, "ComputationPoller-" + serialNumber());
   }
   

   public synchronized int getNumSteps()
   {
      return steps.size();
   }
   
   
   /**
    * Ids as decimal strings in row order; these are the keys the per-key getters accept.
    */
   public synchronized List<String> getKeys()
   {
      List<String> keys = new ArrayList<String>(steps.size());
      
      Transformer<ComputationTaskDescription, String> transformer = new Transformer<ComputationTaskDescription, String>()
      {
         public String transform(ComputationTaskDescription task)
         {
            return Integer.toString(task.getId());
         }
      };

      collectionUtils.collect(steps, transformer, keys);
      return keys;
   }
   
   
   /**
    * Throws IndexOutOfBoundsException when i is outside 0 to getNumSteps() - 1.
    */
   public synchronized String getKey(int i)
   {
      return Integer.toString(steps.get(i).getId());
   }
   
   
   /**
    * key must belong to the current steps, as given by getKeys or getKey; each depth level
    * prefixes two spaces, so depth 2 and "Align" give "    Align", while a null description gives
    * "-" with no indent.
    */
   public synchronized String getDescription(String key)
   {
      ComputationTaskDescription step = keyToStep.get(key);
      String desc = step.getDescription();
      
      if (desc == null)
      {
         return "-";
      }

      StringBuffer sb = new StringBuffer(desc);
      int padding = step.getCachedDepth();
      
      for (int i = 0; i < padding; i++)
      {
         sb.insert(0, "  ");
      }
      
      return sb.toString();
   }
   
   
   public synchronized String getProgressDescription(String key)
   {
      ComputationTaskDescription step = keyToStep.get(key);
      // A null progress, like a null state below, is shown as "-".
      String desc = step.getProgress();
      return (desc == null) ? "-" : desc;
   }


   
   public synchronized String getStateDescription(String key)
   {
      com.melsato.amplicons.cli.tasks.ComputationTaskDescription.State state;
      state = keyToStep.get(key).getState();
      return (state == null) ? "-" : state.toString();
   }


   /**
    * Not synchronized; it returns the value recorded by the last poll, which can lag the project
    * until the next poll.
    */
   @Override
   public boolean isComputationRunning()
   {
      if (log.isDebugEnabled())
      {
         log.debug("isComputationRunning returning '" + running + "'");
      }
      
      return running;
   }


   /**
    * Builds a fresh ProjectUtilsImpl on each call and passes it the current project, which is null
    * when none is open.
    */
   public Collection<String> getWarnings()
   {
      ProjectUtils projectUtils = new ProjectUtilsImpl();
      AmpliconProject ap = AmpGlobal.getCurrentProject();
      return projectUtils.getComputationWarnings(ap);
   }
   
   
   /**
    * Because the whole launch holds the model monitor, the poller's locked update waits until this
    * method returns.
    */
   @Override
   public synchronized void startComputation(ComputationParametersModel viewParametersModel)
   {
      // Checks the cached flag, so a computation started since the last poll is not seen here.
      if (isComputationRunning())
      {
         throw new RuntimeException("Computation already started");
      }
      
      AmpliconProject ap = AmpGlobal.getCurrentProject();
      ComputationParameters projectComputationParameters = ap.getComputationParameters();

      // When the user may not save, nothing is launched: the view model, if given, is refilled
      // from the stored parameters and the poller is woken to refresh.
      if (!ap.canUserSave())
      {
         if (viewParametersModel != null)
         {
            projectComputationParameters.load();
            projectComputationParameters.distributeToModel(viewParametersModel);
         }
         
         synchronized (pollLock)
         {
            pollLock.notify();
         }
         
         return;
      }

      ap.getProjectWriteOwnership().storeWithProjectLock(ap);
      
      if (viewParametersModel != null)
      {
         projectComputationParameters.updateFromModel(viewParametersModel);
      }
      
      // If the parameters cannot be stored, the method returns without launching and without
      // setting expectingChange.
      try
      {
         projectComputationParameters.store();
      }
      
      catch (IOException e)
      {
         log.error("Couldn't serialize out the computation preferences");
         return;
      }


      // start updater.
      SynchronizedExternalJavaCommand updateCmd;
      
      // The updater gets the project directory and lock file path as arguments, the lock file
      // itself, heap and perm sizes from Main, and the CPU count from the stored parameters.
      updateCmd = new SynchronizedExternalJavaCommand(
            ap.getProjectLockFile(), 
            true, 
            true,
            UpdateComputations.class, 
            new String[]{ap.getProjectDirPath(), ap.getProjectLockFile().getAbsolutePath()},  
            Main.getHeapSizeMB(),
            Main.getPermSizeMB(),
            projectComputationParameters.getNumCPUs());

      // The baseline and fast polling are set before the updater runs, so any write the updater
      // makes to the modification date lands after the baseline and is detected.
      lastModified = ap.getComputationModificationDate();
      expectingChange = true;
      expectingPollDelay = EXPECTING_POLL_DELAY;
      updateCmd.run();

      log.debug("Tried to run " + UpdateComputations.class.getCanonicalName());
      log.debug("Got lock =" + updateCmd.isLockObtained());
      log.debug("Got lock message =" + updateCmd.getLockObtainedMessage());

      // Wakes the poller so the first fast poll starts now rather than after the idle delay.
      synchronized (pollLock)
      {
         pollLock.notify();
      }
   }
   
   /**
    * Only signals a stop by creating the kill file; the running flag changes when a later poll
    * sees the project report it stopped.
    */
   public synchronized void stopComputation()
   {
           
      if (isComputationRunning())
      {
         AmpliconProject ap = AmpGlobal.getCurrentProject();
         
         if (!ap.canUserSave())
         {
            synchronized (pollLock)
            {
               pollLock.notify();
            }
            
            return;
         }
         

         try
         {
            log.debug("Creating kill file");
            ap.getComputationKillFile().createNewFile();
         }
         catch (IOException e)
         {
            // A failure to create the kill file is only logged; fast polling is still set up.
            log.debug("problem killing computation");
         }

         // lastModified is not reset here, so fast polling ends at the first poll whose date is
         // after the baseline captured at start.
         expectingChange = true;
         expectingPollDelay = EXPECTING_POLL_DELAY;

         synchronized (pollLock)
         {
            pollLock.notify();
         }
      }
      else
      {
         throw new RuntimeException("No computation is running");
      }            
   }

   /**
    * Listeners are removed first so later polls have no one to notify; the interrupt then ends the
    * poll loop.
    */
   public void dispose()
   {
      removeAllListeners();
      pollThread.interrupt();
   }
   
   public synchronized void addListener(ComputationListener listener)
   {
      // Locks both this and listeners; fireEvent takes only the listeners lock, so dispatch does
      // not need the model monitor.
      synchronized (listeners)
      {
         listeners.add(listener);
      }
   }

   public synchronized void removeListener(ComputationListener listener)
   {
      synchronized (listeners)
      {
         listeners.remove(listener);
      }
   }
   
   
   public synchronized void removeAllListeners()
   {
      synchronized (listeners)
      {
         listeners.clear();
      }
   }

}
