/*
 * Runs a three-stage maintenance pass over the controller's devices and saves its progress so an
 * interrupted pass can resume after a restart. updateNetwork queues each awake device other than
 * the controller itself for stage 1 and each sleeping device for stage 3. doUpdateNetwork then
 * requests a neighbor update for every stage-1 job and moves each success to stage 2, where the
 * device's association targets are collected and its return routes reassigned. Sleeping devices
 * are handled one by one in wakeUpForDevice as they wake, and the pass ends when stage 3 is empty.
 * The queues and currentStage are shared between pool threads and callers, and doUpdateNetwork
 * holds lock for its whole run.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.commandclasses.AssociationInfo;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiAssociationBase;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.MultiChannelAssociationInfo;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

@LogSource
public class NetworkMaintainer implements Externalizable
{
  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(NetworkMaintainer.class);
  
  /**
   * Queue entry identified only by its node id: equals and hashCode both use nodeId, so a fresh
   * Job(nodeId) finds the stored entry in stage3Queue. retry counts failed wake-up attempts in
   * stage 3 and is also logged by stages 1 and 2.
   */
  private class Job implements Externalizable 
  {
    public Job(int deviceId) {
      nodeId = deviceId;
    }

    public boolean equals(Object o) {
      return o != null && o instanceof Job && ((Job)o).nodeId == nodeId;
      
    }
    
    public int hashCode() {
      return nodeId;
    }
    
    public int nodeId;
    public int retry = 0;

    public void readObject(InputStream is) throws Exception {

      
    }

    public void writeObject(OutputStream os) throws Exception {
      
      
    }
  }
  
  /**
   * 0 means idle, 1 is the neighbor-update stage, 2 the route-assignment stage, 3 waiting for
   * sleeping devices; a stored 1 or 2 makes the constructor resume the pass.
   */
  private int currentStage = 0;
  private final LinkedList stage1Queue = new LinkedList();
  private final LinkedList stage2Queue = new LinkedList();
  /**
   * Maps each Job to itself, so entries with the same node id collapse into one.
   */
  private final HashMap stage3Queue = new HashMap();
    
  private final ZWaveCtrl ctrl;
  private final EventsSender sender;
  
  private final Object lock = new Object();
  
  private boolean stopped;
  
  /**
   * Polled by the resume thread in a loop with Util.waitFor; the resumed pass does not start until
   * this is true.
   */
  volatile boolean canContinue = false;
  
  private static final int DATA_VERSION = 1;

  /**
   * The cases fall through, so the output always begins with the version and stage. Stage 1 then
   * writes all three queues, stage 2 the stage-2 and stage-3 queues, and stage 3 only stage3Queue;
   * stage 0 writes nothing more.
   */
  public void writeObject(OutputStream os) throws Exception {
    PDataStream.writeInt(DATA_VERSION, os);
    PDataStream.writeInt(currentStage, os);
    switch(currentStage) {
      case 1: writeQueue(stage1Queue, os);
      case 2: writeQueue(stage2Queue, os);
      case 3: writeStage3Queue(os); break;
    }    
  }

  /**
   * Copies the Job keys of stage3Queue into a list so that writeQueue can index them.
   */
  private void writeStage3Queue(OutputStream os) throws IOException,
      Exception {
    Set s3 = stage3Queue.keySet();
    LinkedList s = new LinkedList(s3);
    PDataStream.writeInt(s.size(), os);
    writeQueue(s, os);
  }
  
  /**
   * State is read only when the stored version equals DATA_VERSION. The switch falls through like
   * the one in writeObject: stage 1 fills stage1Queue, stage2Queue and stage 3, stage 2 fills the
   * last two, and stage 3 fills only stage 3. Any other stage, including 0, returns right after
   * currentStage is set.
   */
  public void readObject(InputStream is) throws Exception {
    if(PDataStream.readInt(is) == DATA_VERSION) {
      currentStage = PDataStream.readInt(is);
      switch(currentStage) {
        case 1: readQueue(is, stage1Queue);
        case 2: readQueue(is, stage2Queue);
        case 3: break;
        default: return;
      }
      // Stage-3 jobs are read into a temporary list and then put into the map, each keyed by
      // itself.
      LinkedList q = new LinkedList();
      readQueue(is, q);
      for(int i = 0; i < q.size(); i++) {
        Job j = (Job) q.get(i);
        stage3Queue.put(j, j);
      }
    }
  }
  
  /**
   * The count comes first, then each entry is created as Job(0) and handed to Job.readObject.
   */
  private void readQueue(InputStream is, LinkedList l) throws Exception {
    int size = PDataStream.readInt(is);
    for(int i = 0; i < size; i++) {
      Job j = new Job(0);
      j.readObject(is);
      l.add(j);
    }
  }
  
  private void writeQueue(LinkedList q, OutputStream os) throws Exception {
    PDataStream.writeInt(q.size(), os);
    int l = q.size();
    for(int i = 0; i < l; i++) {
      Job j = (Job)q.get(i);
      j.writeObject(os);
    }    
  }
  
  /**
   * Loads any saved state for this home id; a read failure is only logged, and construction
   * continues with whatever was read.
   */
  public NetworkMaintainer(ZWaveCtrl ctrl, EventsSender sender) {
    this.ctrl = ctrl;
    this.sender = sender;
    try {
      DataSource.readMaintainerState(ctrl.homeId, this);
    } catch (Exception e) {
      if(logger.enabled)
        logger.trace_debug("Unable to read maintainer state.", e);
    }
    
    // A stored stage of 1 or 2 means a pass was interrupted. A pool thread waits for canContinue
    // and then resumes under lock, unless stop() has already set stopped. Stage 3 is not resumed
    // here because it advances through wakeUpForDevice.
    if(currentStage > 0 && currentStage < 3) {
      Activator.threads.execute(new Runnable() {

        public void run() {
          while(!canContinue) {
            Util.waitFor(1000, 100);
          }
            
          synchronized (lock) {
            if(stopped)
              return;
            setControllerState(40);
            doUpdateNetwork();
          }
          
        }
        
      }, "ZWave Network Maintainance Continue After Restart");
    }
    
  }
  
  
  
  /**
   * Starts a new pass only when idle. The controller state is set at once, and the queues are
   * filled on a pool thread that holds ctrl.devices while it scans.
   */
  public void updateNetwork() {
    synchronized (lock) {
      if(currentStage != 0)
        return;
      
      ctrl.setControllerState(40);
      
      Activator.threads.execute(new Runnable() {
        public void run() {
          synchronized (ctrl.devices) {
            // Index 0 is skipped, as is the controller's own node; null slots are ignored.
            for(int i = 1; i < ctrl.devices.length; i++) {
              ZWaveDev dev = ctrl.devices[i];
              if(dev != null && dev.nodeId != ctrl.myNodeId) {
                if(!dev.isSleepingDevice)
                  stage1Queue.add(new Job(i));
                else {
                  Job j = new Job(i);
                  stage3Queue.put(j, j);
                }
              }
            }
          }
          
          doUpdateNetwork();
          
        }
      },"ZWave Network Maintainance");
    }
  }
  
  /**
   * Runs the stages in order within one hold of lock. Each stage block tests currentStage, so a
   * resumed pass enters at its saved stage and then falls into the stages after it. Stages 1 and 2
   * each make one pass over their queue, then up to two retry passes over the jobs that failed.
   * For example, a job that fails three times in stage 1 is dropped and never reaches stage 2.
   */
  public void doUpdateNetwork() {    
    
    synchronized (lock) {
      // Clears any earlier stop request so this run goes on until stop() is called again.
      stopped = false;
      
      if(currentStage == 0 || currentStage == 1) {
        setControllerState(40);
        
        currentStage = 1;
        sender.fireEvent(87, ctrl, null);
        
        LinkedList failed = new LinkedList();
        
        while(stage1Queue.size() > 0) {
          if(checkForStop(failed))            
            return;
          
          Job current = (Job)stage1Queue.removeFirst();
          updateStage1Device(current, failed);
        }
        
        LinkedList newFailed;
        // Each step replaces failed with newFailed, so the next retry pass works only on the jobs
        // that failed in the previous pass.
        for(int i = 0; i < 2 && failed.size() > 0; failed = newFailed, i++) {
          newFailed = new LinkedList();
          while(failed.size() > 0) {
            if(checkForStop(failed))            
              return;              

            Job current = (Job)failed.removeFirst();
            updateStage1Device(current, newFailed);
          }
        }
        
        sender.fireEvent(91, ctrl, null);
        currentStage = 2;
      }
      
      if(currentStage == 2) {
        setControllerState(0);
        
        sender.fireEvent(92, ctrl, null);
        
        LinkedList failed = new LinkedList();
        while(stage2Queue.size() > 0) {
          if(checkForStop(failed))
            return;
          
          Job current = (Job)stage2Queue.removeFirst();
          updateStage2Device(current, failed);
        }
        
        LinkedList newFailed;
        for(int i = 0; i < 2 && failed.size() > 0; failed = newFailed, i++) {
          newFailed = new LinkedList();
          while(failed.size() > 0) {
            if(checkForStop(failed))
              return;
            
            Job current = (Job)failed.removeFirst();
            updateStage2Device(current, newFailed);          
          }
        }

        sender.fireEvent(96, ctrl, null);
        currentStage = 3;
      }
      
      if(currentStage == 3) {
        setControllerState(0);

        sender.fireEvent(97, ctrl, null);
        
        // With no sleeping devices queued, the pass ends at once; otherwise stage 3 stays active
        // until wakeUpForDevice empties the map.
        if(stage3Queue.size() == 0) {
          currentStage = 0;
          
          sender.fireEvent(121, ctrl, null);
        }
        
      }
      
    }
    
    
  }
  
  
  /**
   * Unlike the direct call in updateNetwork, this routes the state change through
   * ctrl.exclusiveExec.
   */
  private void setControllerState(final int state) {
    ctrl.exclusiveExec(new Runnable() {
      public void run() {
        ctrl.setControllerState(state);
      }
    });
  }
  
  /**
   * Called with lock held before every job. lock.wait(1) releases the lock for about a millisecond
   * so stop() can take it and set stopped. On a stop, the jobs still in failed go back on the
   * current stage's queue so the saved state keeps them. State is saved on every call, and a save
   * failure is only logged.
   */
  private boolean checkForStop(LinkedList failed) {
    try {
      lock.wait(1);
    } catch (InterruptedException e) {
    }
    if(stopped) {
      if(currentStage == 1)
        stage1Queue.addAll(failed);
      else if(currentStage == 2)
        stage2Queue.addAll(failed);
    }
    try {
      DataSource.writeMaintainerState(ctrl.homeId, this);
    } catch (IOException e) {
      if(logger.enabled)
        logger.trace_debug("Unable to save the network maintainer state", e);
      
    }
    return stopped;
  }

  /**
   * A null device slot drops the job without any event. On success the job is queued for stage 2;
   * an IOException adds it to failed instead.
   */
  private void updateStage1Device(final Job job, final LinkedList failed) {
    synchronized (ctrl.devices) {
      ZWaveDev dev = ctrl.devices[job.nodeId];
      if(dev == null)
        return;
            
      sender.fireEvent(88, ctrl, dev);
      
        try {
          ctrl.requestNodeNeighborUpdate(dev.nodeId);
          stage2Queue.add(job);
          sender.fireEvent(89, ctrl, dev);
        } catch (IOException e) {
          sender.fireEvent(90, ctrl, dev);
          failed.add(job);        
          if(logger.enabled)
            logger.trace_debug("Stage 1 update for node id: %d failed. Retries: %d", dev.nodeId, job.retry);
        } 
      }
  }
  
  /**
   * Collects into endPoints, whose keys act as a set, every node id found in association groups 1
   * through getCachedGroupings for both the association and multi-channel association classes. It
   * then deletes the node's routes under ctrl.exclusiveExec and assigns a return route to each
   * collected id. An IOException from the queries or from the route assignment adds the job to
   * failed.
   */
  private void updateStage2Device(final Job job, final LinkedList failed) {
    synchronized (ctrl.devices) {
      final ZWaveDev dev = ctrl.devices[job.nodeId];
      if(dev == null)
        return;
      
      sender.fireEvent(93, ctrl, dev);
      final HashMap endPoints = new HashMap();
      try {
        CCAssociation a = (CCAssociation)dev.zwdev.getZWaveCommandClass(CCAssociation.COMMAND_CLASS_ASSOCIATION, 0);
        if(a != null) {
          int groups = a.getCachedGroupings();
          if(groups > 0) {
            for(int i = 1; i <= groups; i++) {
              CCAssociation.AssociationReport ar = getAssociation(dev.zwdev, (AssociationInfo)a, i);
              if(ar != null && ar.nodeIds != null && ar.nodeIds.length > 0) {
                for(int j = 0; j < ar.nodeIds.length; j++) {
                  endPoints.put(new Integer(ar.nodeIds[j]), "");
                }
              }
            }
          }
        }
        
        CCMultiChannelAssociation mca = (CCMultiChannelAssociation)dev.zwdev.getZWaveCommandClass(CCMultiChannelAssociation.COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION, 0);
        if(mca != null) {
          int groups = mca.getCachedGroupings();
          if(groups > 0) {
            for(int i = 1; i <= groups; i++) {
              CCMultiChannelAssociation.AssociationReport ar = getMultichannelAssociation(dev.zwdev, (MultiChannelAssociationInfo)mca, i);
              if(ar != null) {
                if(ar.nodeIds != null && ar.nodeIds.length > 0) {
                  for(int j = 0; j < ar.nodeIds.length; j++) {
                    endPoints.put(new Integer(ar.nodeIds[j]), "");
                  }
                }
                if(ar.mc_nodeIds != null && ar.mc_nodeIds.length > 0) {
                  for(int j = 0; j < ar.mc_nodeIds.length; j++) {
                    endPoints.put(new Integer(ar.mc_nodeIds[j]), "");
                  }
                }
                
              }
            }
          }
        }
        
        // 132: wake up command class
        CCWakeUp w = (CCWakeUp) dev.zwdev.getZWaveCommandClass(132, 0);
        // Devices that have the wake-up class also get a return route to the controller's own
        // node.
        if(w != null)
          endPoints.put(new Integer(ctrl.myNodeId), "");
        
        ctrl.exclusiveExec(new Runnable() {
          public void run() {
            try {
              ctrl._deleteRoute(job.nodeId);
              
              for(Iterator it = endPoints.keySet().iterator(); it.hasNext();) {
                ctrl.serialAPI.assignReturnRoute(job.nodeId, ((Integer)it.next()).intValue());
              }
                
              sender.fireEvent(94, ctrl, dev);
              
            } catch (IOException e) {
              failed.add(job);
              sender.fireEvent(95, ctrl, dev);
              if(logger.enabled)
                logger.trace_debug("Failed to assign routes for node with id: %d", job.nodeId);
            }
          }
        });
        
      } catch (IOException e) {
        failed.add(job);
        sender.fireEvent(95, ctrl, dev);
        if(logger.enabled)
          logger.trace_debug("Stage 2 update for node id: %d failed. Retries: %d", e, dev.nodeId, job.retry);
      }
      
    }
  }
  
  /**
   * Acts only in stage 3 and only for a node still in stage3Queue; the job is removed before the
   * work starts. It runs stage 1 for the device and, only if that succeeds, stage 2. A failure
   * increments retry and requeues the job while retry is below 3, so a node gets three attempts
   * across wake-ups, with retry going 1, 2, 3, before it is dropped.
   */
  public void wakeUpForDevice(ZWaveDev dev) {
    
    if(currentStage == 3) {
      Job j = (Job) stage3Queue.remove(new Job(dev.nodeId));
      if(j != null) {
        final LinkedList failed = new LinkedList();
        synchronized (ctrl.devices) {
          // A device slot that is now null leaves the job removed, so that node is dropped.
          if(ctrl.devices[j.nodeId] != null) {
          
            sender.fireEvent(98, ctrl, dev);
            
            updateStage1Device(j, failed);
            if(failed.size() > 0) {
              sender.fireEvent(100, ctrl, dev);
              j.retry++;
              if(j.retry < 3) stage3Queue.put(j, j);              
            } else {
              updateStage2Device(j, failed);
              if(failed.size() > 0) {
                sender.fireEvent(100, ctrl, dev);
                j.retry++;
                if(j.retry < 3) stage3Queue.put(j, j);
              } else {
                sender.fireEvent(99, ctrl, dev);
              }
            }
          }
        }
      }

      // Once the last sleeping node is done or dropped, the pass ends and the stage returns to 0.
      if(stage3Queue.size() == 0) {
        synchronized(lock) {
          currentStage = 0;
          sender.fireEvent(121, ctrl, null);
        }
      }
    }
  }

  /**
   * The running loop sees the flag at its next checkForStop, where its 1 ms wait lets this method
   * take the lock.
   */
  public void stop() {
    synchronized (lock) {
      stopped = true;
      try {
        lock.wait(1);
      } catch (InterruptedException e) {
      }    
    }
    
  }
  
  /**
   * Sends a singlecast request for group gr, using only its low byte, and waits up to 65000 ms. It
   * returns the report the listener collected, or null if none arrived.
   */
  private CCAssociation.AssociationReport getAssociation(ZWaveDevice dev, AssociationInfo asso, int gr) throws IOException {
    AssociationInfo.Res2FollowListener r2f = asso.new Res2FollowListener();
    ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(dev, 133, 0x02, 37, new byte[] {(byte) (gr & 0xFF)});
    ZWaveDataFrame zwFrame = ctrl.createZWaveDataFrame(msg);
    ctrl.serial.writeWithResponseAndACK(zwFrame, new ZWaveDataFrame[1], r2f, 65000L);
    return r2f.assoReports;
  } 
  
  /**
   * Works like getAssociation, but wraps any report in AssociationReportEx2 and returns null when
   * none arrived.
   */
  private CCMultiChannelAssociation.AssociationReport getMultichannelAssociation(ZWaveDevice dev, MultiChannelAssociationInfo asso, int gr) throws IOException {
    MultiChannelAssociationInfo.Res2FollowListener r2f = asso.new Res2FollowListener();
    ZWaveMessage msg = ZWaveMessage.createSinglecastMessage(dev, 142, 0x02, 37, new byte[] {(byte) (gr & 0xFF)});
    ZWaveDataFrame zwFrame = ctrl.createZWaveDataFrame(msg);
    ctrl.serial.writeWithResponseAndACK(zwFrame, new ZWaveDataFrame[1], r2f, 65000L);
    return r2f.assoReports != null ? 
        new MultiChannelAssociationInfo.AssociationReportEx2((MultiAssociationBase.AssociationReportEx) r2f.assoReports) : null;
  } 

}
