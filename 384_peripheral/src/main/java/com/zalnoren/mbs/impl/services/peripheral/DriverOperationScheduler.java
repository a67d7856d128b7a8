/*
 * Queues driver install, uninstall and update tasks for peripheral descriptors and runs them on
 * one worker thread that executes run(). Callers add tasks through add and addInstall. The worker
 * takes tasks from the head of a shared list, and every access to that list is synchronized on it.
 * A task that fails or is not yet due goes back to the tail with a retry mark. When the marked
 * task comes round to the head, the worker polls for driver updates, releases any addInstall
 * callers that are waiting, and sleeps for one tick on its own monitor. Calls to add, addInstall
 * and cancel wake it with notifyAll.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DriverOperationScheduler implements Runnable
{
	/**
	 * Operation codes stored in Task.operation. add accepts only INSTALL, UNINSTALL and UPDATE;
	 * START and STOP fall to its default branch and are rejected.
	 */
	static final int INSTALL = 0;
	static final int UNINSTALL = 1;
	static final int UPDATE = 2;
	static final int START = 3;
	static final int STOP = 4;

	private static final String DRIVER_OP_SCEDULE_TICK = "peripheral.driver.op.scheduler.tick.minutes";

	private static final String DRIVER_UNINSTALL_DELAY = "peripheral.driver.uninstall.delay.minutes";
	private static final String DRIVER_UPDATE_HOUR = "peripheral.driver.update.hour.of.day";

	private static final String PERIPHERAL_INSTALL_MANUAL = "peripheral.driver.install.manual";
	private static final String PERIPHERAL_UNINSTALL_AUTO = "peripheral.driver.uninstall.auto";
	private static final String PERIPHERAL_UPDATE_AUTO = "peripheral.driver.update.auto";

	/**
	 * Pending Task objects in processing order. Install tasks go to the head and all others to the
	 * tail. Guarded by synchronizing on the list itself.
	 */
	private final List queue = new LinkedList();

	/**
	 * Set by cancel to stop the worker loop and make add refuse new tasks; run clears it again on
	 * entry.
	 */
	private boolean breakAndExit = false;
	private final PeripheralAdminImpl perAdmin;

	public DriverOperationScheduler(PeripheralAdminImpl perAdmin)
	{
		this.perAdmin = perAdmin;
	}

	class Task
	{
		PeripheralDescriptor descr;
		int operation;
		boolean retryMark = false;
		/**
		 * Earliest time an UNINSTALL or UPDATE task may run. It stays null for INSTALL tasks,
		 * whose time the worker never checks.
		 */
		Date timeStamp;

		public Task(PeripheralDescriptor descr, int operation)
		{
			this.descr = descr;
			this.operation = operation;

			if (operation == UNINSTALL)
			{
				// With the default delay of 180 minutes, the task becomes due 10,800,000 ms after
				// it is created.
				timeStamp = new Date(System.currentTimeMillis() + getUninstallDelay());
			}
			else if (operation == UPDATE)
			{
				Calendar cal = Calendar.getInstance();
				// Calendar is lenient by default, so the default hour 24 rolls to 00:00 of the
				// next day. An hour of 3 set at 10:00 gives 03:00 today, which is already past, so
				// that update runs on the next pass.
				cal.set(Calendar.HOUR_OF_DAY, getUpdateHourOfDay());
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				timeStamp = cal.getTime();
			}
		}

		/**
		 * Equality uses only descriptor UID and operation. queue.contains therefore treats a
		 * repeat request as a duplicate whatever its time stamp or retry mark.
		 */
		public boolean equals(Object object)
		{
			if (!(object instanceof Task))
			{
				return false;
			}

			Task task = (Task) object;

			return this.descr.getUID().equals(task.descr.getUID()) && this.operation == task.operation;
		}

		public int hashCode()
		{
			return descr.getUID().hashCode() ^ operation;
		}

		public String toString()
		{
			return "DriverOp: " + DriverInfoImpl.opToString(operation) + " for descrUID: " + descr.getUID();
		}

		public String toString(int index)
		{
			StringBuffer sb = new StringBuffer();
			// The buffer is pre-filled with NUL characters so each insert lands at a column
			// offset. trim drops the padding at the ends, and replace turns the inner NULs into
			// spaces.
			sb.setLength(48);
			sb.insert(0, String.valueOf(index));
			sb.insert(3, ":");
			sb.insert(6, DriverInfoImpl.opToString(operation));
			sb.insert(17, timeStamp);
			sb.insert(48, descr.getUID());

			return sb.toString().trim().replace('\0', ' ');
		}
	}

	/**
	 * Puts every descriptor's install at the head without a wake-up per task, wakes the worker
	 * once, then blocks the caller until the worker finishes a pass or the wait budget runs out.
	 */
	void addInstall(List descriptors)
	{
		int qsize;
		synchronized (queue)
		{
			for (Iterator it = descriptors.iterator(); it.hasNext();)
			{
				add((PeripheralDescriptor) it.next(), INSTALL, false);
			}
			qsize = queue.size();
		}
		if (qsize > 0)
		{
			synchronized (this)
			{
				this.notifyAll();
			}
		}

		// Seconds allowed per queued task. It stays 30 when the property is absent or not a valid
		// integer.
		int waitPerDriver = 30;
		String propWaitPerDriver = securityUtil.getProperty("peripheral.driver.op.scheduler.wait.per.driver");
		if (propWaitPerDriver != null)
		{
			try
			{
				waitPerDriver = Integer.parseInt(propWaitPerDriver);
			}
			catch (NumberFormatException e)
			{
			}
		}

		Activator.logInfo("Wait for maximum " + qsize + " x " + waitPerDriver + " seconds to finish queue");
		synchronized (addInstallLock)
		{
			isInstallLockWaiting = true;
			// For example, 4 queued tasks at 30 s each give a deadline 120,001 ms from now.
			long deadline = System.currentTimeMillis() + qsize * waitPerDriver * 1000L + 1;
			// Loops because wait can return early; ends when the worker clears the flag or the
			// wait budget runs out.
			while (isInstallLockWaiting)
			{
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0)
				{
					break;
				}
				try
				{
					// The remaining time is always positive here, since wait(0) would block
					// with no time limit.
					addInstallLock.wait(remaining);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		Activator.logInfo("Finished wait for queue tasks to finish");
	}

	/**
	 * An unknown UID yields no descriptor, so nothing is queued and false is returned.
	 */
	boolean add(String descrUID, int operation)
	{
		PeripheralDescriptor descr = perAdmin.getDescriptor(descrUID);
		if (descr != null)
		{
			return add(descr, operation);
		}

		return false;
	}

	public boolean add(PeripheralDescriptor descr, int operation)
	{
		return add(descr, operation, true);
	}

	private final Object addInstallLock = new Object();
	private volatile boolean isInstallLockWaiting = false;

	private final SecurityUtil securityUtil = new SecurityUtil(true);

	/**
	 * Returns true when the task is queued or an equal task is already queued. Returns false after
	 * cancel, when the matching property blocks the operation, or for an unsupported code.
	 */
	public boolean add(PeripheralDescriptor descr, int operation, boolean notifyWorker)
	{
		if (breakAndExit)
		{
			return false;
		}

		switch (operation)
		{
			case INSTALL:
				// Installs are blocked when manual install is configured, while uninstalls and
				// updates need their auto property to be true.
				if (securityUtil.getBooleanProperty(PERIPHERAL_INSTALL_MANUAL))
				{
					return false;
				}

				break;

			case UNINSTALL:
				if (!securityUtil.getBooleanProperty(PERIPHERAL_UNINSTALL_AUTO))
				{
					return false;
				}

				break;

			case UPDATE:
				if (!securityUtil.getBooleanProperty(PERIPHERAL_UPDATE_AUTO))
				{
					return false;
				}

				break;

			default:

				return false;
		}

		Task task = new Task(descr, operation);
		Activator.logInfo("[DriverOpScheduler]: Operation enqueued: " + task);

		synchronized (queue)
		{
			if (queue.contains(task))
			{
				return true;
			}

			// Only install tasks reach the notify below; other tasks wait for the worker's next
			// tick or another wake-up.
			if (operation != INSTALL)
			{
				queue.add(task);
				return true;
			}
			// At the head, an install runs before any uninstall or update that is already queued.
			queue.add(0, task);
		}

		if (notifyWorker)
		{
			synchronized (this)
			{
				this.notifyAll();
			}
		}

		return true;
	}

	public void run()
	{
		breakAndExit = false;

		while (!breakAndExit)
		{
			Task next = null;
			synchronized (queue)
			{
				if (!queue.isEmpty())
				{
					next = (Task) queue.remove(0);
				}
			}

			if (next != null)
			{
				Throwable ex = null;
				// onTime stays true for INSTALL, so an install is re-queued only when it throws.
				boolean onTime = true;

				switch (next.operation)
				{
					case INSTALL:
						Activator.logInfo("[DriverOpScheduler]: Process " + next);
						try
						{
							next.descr.getDriverInfo().install();
						}
						catch (Throwable e)
						{
							ex = e;
						}

						break;

					case UNINSTALL:
						try
						{
							// The assignment records whether the task was due. A task that is not
							// yet due is skipped here and re-queued below.
							if (onTime = new Date().after(next.timeStamp))
							{
								Activator.logInfo("[DriverOpScheduler]: Process " + next);
								next.descr.getDriverInfo().uninstall();
							}
						}
						catch (Throwable e)
						{
							ex = e;
						}

						break;

					case UPDATE:
						try
						{
							if (onTime = new Date().after(next.timeStamp))
							{
								Activator.logInfo("[DriverOpScheduler]: Process " + next);
								next.descr.getDriverInfo().update();
							}
						}
						catch (Throwable e)
						{
							ex = e;
						}

						break;
				}

				if (ex != null || !onTime)
				{
					if (ex != null)
					{
						Activator.logWarning("DriverOpScheduler: op FAIL: DescrUID: " + next.descr.getUID() + ": Msg: " + ex.getMessage(), null);
						// Drops every other queued task for this descriptor. The failed task was
						// already taken off the queue, so it survives and is re-added below.
						removePending(next.descr);
					}

					synchronized (queue)
					{
						next.retryMark = true;
						// Goes to the tail with its mark set, so seeing it at the head again means
						// one full round has passed.
						queue.add(next);
					}
				}

				synchronized (queue)
				{
					if (!queue.isEmpty())
					{
						// a marked head means every queued task has been tried once this round
						if (((Task) queue.get(0)).retryMark)
						{
							for (Iterator it = queue.iterator(); it.hasNext();)
							{
								((Task) it.next()).retryMark = false;
							}
						}
						else
						{
							// An unmarked head means untried tasks remain, so the loop goes on
							// without sleeping.
							continue;
						}
					}
				}
			}

			if (breakAndExit)
			{
				break;
			}

			if (PropertyUtils.getBoolean(null, PERIPHERAL_UPDATE_AUTO))
			{
				List descr = perAdmin.getUpdateDescriptors();
				if (descr != null)
				{
					Activator.logInfo("DriverOpScheduler: Updates are available");
					boolean added = false;
					for (Iterator iterator = descr.iterator(); iterator.hasNext();)
					{
						PeripheralDescriptor pd = (PeripheralDescriptor) iterator.next();
						synchronized (queue)
						{
							Task update = new Task(pd, UPDATE);
							// A descriptor is skipped when an install or update for it is already
							// queued, which relies on Task.equals.
							if (!queue.contains(new Task(pd, INSTALL)) && !queue.contains(update))
							{
								queue.add(0, update);
								added = true;
							}
						}
					}

					if (added)
					{
						// New update tasks sit unmarked at the head, so the loop processes them at
						// once instead of sleeping.
						continue;
					}
				}
			}

			if (breakAndExit)
			{
				break;
			}
			// Clears the flag and wakes any addInstall caller before the worker sleeps, ending
			// that caller's wait.
			synchronized (addInstallLock)
			{
				isInstallLockWaiting = false;
				addInstallLock.notifyAll();
			}

			Activator.logInfo("DriverOpScheduler: Asleep");
			synchronized (this)
			{
				try
				{
					// Returns after the tick period or earlier on notifyAll from add, addInstall
					// or cancel.
					this.wait(getPeriod());
				}
				catch (InterruptedException e)
				{
					Activator.logError("", e);
				}
			}
			Activator.logInfo("DriverOpScheduler: Woken up");
		}

		Activator.logInfo("DriverOpScheduler: Exit");
	}

	private static long getPeriod()
	{
		// The default of 10 minutes gives 600,000 ms.
		return PropertyUtils.getLong(null, DRIVER_OP_SCEDULE_TICK, 10) * 60 * 1000;
	}

	static long getUninstallDelay()
	{
		return PropertyUtils.getLong(null, DRIVER_UNINSTALL_DELAY, 180) * 60 * 1000;
	}

	static int getUpdateHourOfDay()
	{
		int hour = PropertyUtils.getInteger(null, DRIVER_UPDATE_HOUR, 24);
		return hour;
	}

	public void removeAll()
	{
		synchronized (queue)
		{
			queue.clear();
		}
	}

	void removePending(String descrUID)
	{
		removePending(perAdmin.getDescriptor(descrUID));
	}

	/**
	 * Removes every queued task, of any operation, whose descriptor UID matches. A null
	 * descriptor, as from an unknown UID, does nothing.
	 */
	void removePending(PeripheralDescriptor descr)
	{
		if (descr != null)
		{
			int count = 0;
			synchronized (queue)
			{
				for (Iterator it = queue.iterator(); it.hasNext();)
				{
					Task task = (Task) it.next();

					if (descr.getUID().equals(task.descr.getUID()))
					{
						it.remove();
						count++;
					}
				}
			}

			if (count > 0)
			{
				Activator.logInfo("DriverOpScheduler: Removed pending " + count + " tasks for descrUID: " + descr.getUID());
			}
		}
	}

	/**
	 * A second call returns at once. notifyAll wakes a sleeping worker so it sees the flag and
	 * exits.
	 */
	public void cancel()
	{
		if (breakAndExit)
		{
			return;
		}

		Activator.logInfo("DriverOpScheduler: CANCELLING...");
		breakAndExit = true;
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	/**
	 * Returns a snapshot copy, so callers can iterate it without holding the queue lock.
	 */
	public List getQueue()
	{
		List ls = new ArrayList();
		synchronized (queue)
		{
			ls.addAll(queue);
		}

		return ls;
	}
}
