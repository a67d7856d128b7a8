package com.zalnoren.mbs.impl.services.history.config;

import com.zalnoren.mbs.services.history.config.HistoryConfiguration;
import com.zalnoren.mbs.services.history.config.HistoryConfigurationListener;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listeners notifier for history configuration administration service. It is responsible for
 * forwarding appropriate events to listeners.
 * <p>
 * The notifier maintains its own queue. If a listener hangs longer than the timeout, a warning
 * is logged and a new worker thread takes over the remaining jobs.
 */
class ListenersNotifier implements Runnable, TimerListener {

  /**
   * Type of configuration event.
   */
  static enum EventType {
    /**
     * Denotes addition of a configuration.
     */
    ADDED,

    /**
     * Denotes modification of a configuration.
     */
    UPDATED,

    /**
     * Denotes removal of a configuration.
     */
    REMOVED,
  }

  /**
   * The property for timeout after which a warning will be logged.
   */
  private static final String TIMEOUT_PROP = "mbs.history.config.listener.timeout";

  /**
   * The default timeout value, used if the timeout property is not set.
   */
  private static final int TIMEOUT_DEF = 30000;

  /**
   * Number of milliseconds added to the timer's timeout for the warning logger to start.
   */
  private static final int TIMEOUT_ADJ_MILLIS = 10;

  private static final Logger LOGGER = LoggerFactory.getLogger(ListenersNotifier.class);

  /**
   * Indicates whether the worker thread should keep running.
   */
  private volatile boolean running;

  /**
   * The current worker thread. <tt>null</tt> before the first job is posted or after a hanged
   * thread was abandoned with an empty queue.
   */
  private Thread workerThread;

  /**
   * Jobs to be processed. This is the monitor.
   */
  private final List<Job> queue = new ArrayList<Job>();

  /**
   * The timeout used for all listeners.
   */
  private final int timeout;

  /**
   * Timer service tracker.
   */
  private ServiceTracker<Timer, Timer> timerTracker;

  /**
   * Only used in the timer-related code.
   */
  private Job currentJob;

  /**
   * Thread ID. Used for the thread's name.
   */
  private int tid;

  ListenersNotifier(BundleContext context) {
    // A value of zero or less turns off hang detection, and no timer tracker is created.
    timeout = PropertyUtils.getInteger(context, TIMEOUT_PROP, TIMEOUT_DEF);
    if (timeout > 0) {
      timerTracker = new ServiceTracker<Timer, Timer>(context,
          Timer.class.getName(), null);
      timerTracker.open();
    }
    LOGGER.debug("History Configuration Listeners Notifier created, timeout = {}ms",
        Integer.toString(timeout));
  }

  /**
   * Adds job for a specific listener.
   *
   * @param config   History configuration instance.
   * @param type     Type of event.
   * @param listener Listener to notify.
   */
  void post(HistoryConfiguration config, EventType type, HistoryConfigurationListener listener) {
    synchronized (queue) {
      queue.add(new Job(config, type, listener));
      // A thread is started lazily on the first post, or after a hung thread was dropped while the
      // queue was empty.
      if (workerThread == null) {
        running = true;
        createWorkerThread();
      }

      // Wakes the worker if it is waiting on an empty queue.
      queue.notify();
    }
  }

  void close() {
    // The flag is cleared before notifying, so the woken worker sees it and exits. A worker stuck
    // in a listener exits after that call returns.
    if (running) {
      running = false;
      synchronized (queue) {
        queue.notify();
      }
    }
    if (timerTracker != null) {
      timerTracker.close();
      timerTracker = null;
    }
  }

  /**
   * This is the worker thread method.
   */
  public void run() {
    Thread currentThread = Thread.currentThread();
    LOGGER.debug("Thread \"{}\" started", currentThread.getName());
    while (running) {
      try {
        Job job;
        synchronized (queue) {
          // A thread that was replaced after a hang stops here, so only one worker takes jobs at a
          // time.
          if (!running || workerThread != currentThread) {
            break;
          }

          if (queue.isEmpty()) {
            queue.wait();
            // Wakeups from close or spurious returns can leave the queue empty, so the loop checks
            // the running flag again.
            if (queue.isEmpty()) {
              continue;
            }
          }

          job = queue.remove(0);
        }

        // The listener is called outside the monitor, so a slow listener does not block posting.
        doSend(job);
      } catch (InterruptedException e) {
        LOGGER.debug("Thread \"{}\" interrupted", currentThread.getName());
        break;
      }
    }
    LOGGER.debug("Thread \"{}\" stopping", currentThread.getName());
  }

  /**
   * Called when the timer set by {@link #addTimer(Job)} expires. The current job is considered
   * hanged only if it has not finished and the timeout has elapsed.
   *
   * @param event Not checked.
   */
  public void timer(int event) {
    Job hangedJob = null;
    long elapsed = 0;
    synchronized (queue) {
      // A finished job, or no timed job at all, is ignored, so late timer callbacks do nothing.
      if (currentJob != null && !currentJob.finished) {
        elapsed = System.currentTimeMillis() - currentJob.startTime;
        if (elapsed >= timeout) {
          hangedJob = currentJob;
          if (queue.isEmpty()) {
            // With no pending jobs no replacement thread is started; the next post creates one.
            workerThread = null; // The hanged thread will stop
          } else {
            // The replacement takes the remaining jobs while the hung thread stays blocked in its
            // listener.
            createWorkerThread();
          }
        }
      }
    }

    // Do the logging outside of the monitor
    if (hangedJob != null) {
      LOGGER.warn("History configuration listener has hanged for {}ms! The listener instance is '{}'", Long.toString(elapsed),
          hangedJob.listener);
    }
  }

  private void createWorkerThread() {
    workerThread = ThreadUtils.createThread(null, this, "History Configuration Listeners Notifier #" + tid);
    // Thread names count up: #0, #1, and so on.
    tid++;
    workerThread.start();
  }

  /**
   * Adds a timer which will call our {@link #timer(int)} after the {@link #timeout} plus a
   * small pad, provided a timeout is configured and a timer service is available.
   *
   * @param job Job instance.
   */
  private void addTimer(Job job) {
    if (timeout <= 0) {
      return;
    }

    Timer timer = timerTracker.getService();
    if (timer == null) {
      LOGGER.debug("No timer service");
      return;
    }

    synchronized (queue) {
      // The start time and current job are set under the monitor so timer() reads a consistent
      // pair.
      job.startTime = System.currentTimeMillis();
      currentJob = job;
    }

    // A small pad keeps the warning from being triggered prematurely
    timer.addNotifyListener(this, 5, 0,
        timeout + TIMEOUT_ADJ_MILLIS, 0);
  }

  /**
   * Called by the worker thread to send a job to a listener. The following steps are performed:
   * <ol>
   * <li>If appropriate, a timer is set up
   * <li>The appropriate listener method is called
   * <li>Any exception is caught and logged
   * </ol>
   */
  private void doSend(Job job) {
    // The timer is armed before the call, so the elapsed time covers only the listener call.
    addTimer(job);
    try {
      switch (job.type) {
        case ADDED:
          job.listener.configurationAdded(job.config);
          break;
        case UPDATED:
          job.listener.configurationUpdated(job.config);
          break;
        case REMOVED:
          // Removal listeners receive only the id.
          job.listener.configurationRemoved(job.config.getId());
          break;
      }
    } catch (Throwable t) {
      LOGGER.warn("Bad listener has thrown an exception: " + job.listener, t);
    } finally {
      // Marked finished even on failure, so the timer does not report a job that has already
      // completed.
      job.finished = true;
    }
  }

  /**
   * Contains the data for a particular job. They are enqueued and dequeued in the worker thread.
   */
  private static final class Job {

    final HistoryConfiguration config;

    final EventType type;

    final HistoryConfigurationListener listener;

    /**
     * The time at which the job started processing. Only valid if the timer is used.
     */
    long startTime;

    /**
     * <code>true</code> if the queued job was processed.
     */
    volatile boolean finished;

    Job(HistoryConfiguration config, EventType type,
        HistoryConfigurationListener listener) {
      this.config = config;
      this.type = type;
      this.listener = listener;
    }
  }
}
