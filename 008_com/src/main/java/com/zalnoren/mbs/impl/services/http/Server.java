/*
 * Runs the accept loop for one plain or secure HTTP endpoint on its own thread. startIt supplies
 * the server sockets and either starts the thread or wakes it. Each accepted socket becomes a
 * Request and a ThreadProcess, which is tracked in processes and run on ServerManager.thpool.
 * close asks the processes to stop, waits for them, forces the rest shut and then closes the
 * server sockets so that accept fails; the loop counts those failures in closed and parks once all
 * are counted. synch guards closed and serverSocket, while processes serves as its own monitor.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.ServiceReference;

class Server extends Thread {

  ServerManager    sman;

  String pid;
  
  int maxUsers = -1;
  
  int requestTimeout;
  
  int responseTimeout;
  
  boolean persistentConnection;
  
  int primPort;
  
  int secondaryPort;
  
  String [] addr;
  
  String trustManagerFactoryAlgorithm;
  
  String secureSocketProvider;
  
  String keyManagerFactoryAlgorithm;
  
  String keyManagerFactoryProvider;
  
  String trustManagerFactoryProvider;
  
  String filter;
  
  List<ThreadProcess> processes = new ArrayList<ThreadProcess>();
  
  ServerSocket[] serverSocket;
  
  int port;

  boolean running = false;
  
  Object synch = new Object();
  
  private boolean toClose;
  
  private int closed = 0;
  
  boolean isSecure = false;
  
  ServiceReference sslRef;
  
  boolean secureStopped = false;

  public Server(String name, String pid, boolean isSecure, ServerManager m) {
    super(name);
    this.pid = pid;
    this.isSecure = isSecure;
    sman = m;
  }

  /**
   *  Accept loop: waits until a process slot is free and a socket is open,
   *  then accepts connections on each server socket in turn.
   */
  public void run() {
    while (running) {
      synchronized (synch) {
        // wait(100) makes the loop recheck the process count even when no notification arrives.
        while (processes.size() >= maxUsers && running) {
          try {
            synch.wait(100);
          } catch (InterruptedException ie) {};
        }
        // Every server socket has been counted as closed, so the loop parks until startIt or
        // stopIt notifies.
        while (running && closed == serverSocket.length) {
          try {
            synch.wait();
          } catch (InterruptedException ie) {};
        }
      }
      boolean ignoreExc = false;
      // accept blocks, so the next socket is polled only after the current one yields a connection
      // or fails.
      for(int i = 0; i < serverSocket.length; i++) {
        if(closed >= serverSocket.length) break;
        try {
          // ignoreExc marks stretches in which an IOException must not stop the secure server; an
          // SSL error stops it only while ignoreExc is false.
          ignoreExc = true;
          Socket s = serverSocket[i].accept();
          ignoreExc = false;
          ThreadProcess pr = null;
          // A connection that arrives during closing is dropped at once.
          if (toClose) {
            try {
              s.close();
            } catch (IOException ioe) {};    
          } else {
            ignoreExc = true;
            String conn = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            Request r = Request.getInstance(this, s, conn);
            pr = new ThreadProcess(s, this, r, conn);
            synchronized (processes) {
              processes.add(pr);
              ignoreExc = false;
            }
          }
          if (pr != null) {
            try{
              // If the pool call throws a NullPointerException, the process runs on a plain thread
              // instead.
              ServerManager.thpool.executeNoDelay(pr, 5,"HTTP Thread Process");
            } catch (NullPointerException npe) {
              (new Thread(pr, "HTTP Thread Process") ).start();
            }
          }
        } catch (IOException ioe) {
          if (isSecure && !ignoreExc && SSLUtil.checkExc(ioe)) {
            // stop secure server
                HttpActivator.log.error("SSL Error, Stopping Secure Server", ioe);
                stopIt();
                return;
          }
          synchronized(synch) {
            // Failures before close are skipped; after close each failure counts one socket as
            // closed, and the last one wakes close() waiting on synch.
            if (!toClose) continue;
            closed++;
            if (closed != serverSocket.length) continue;
            // it is closed and can notify all
            synch.notifyAll();
          }
          HttpActivator.log.info(NLS.fmt( isSecure ? "[HTTP] Secure {0} stopped!" : "[HTTP] Plain {0} stopped!", getName()));
        }
      }
    }
  }

  /**
   * The first call sets running and starts the thread; later calls reset closed and replace the
   * sockets, which wakes the parked loop.
   */
  protected void startIt(ServerSocket[] serverS) {
    toClose = false;
    if (!running) {
      running = true;
      serverSocket = serverS;
      start();
    } else {
      synchronized(synch) {
        closed = 0;
        serverSocket = serverS;
        synch.notify();
      }
    }
    HttpActivator.log.info(NLS.fmt("[HTTP] Server {0} started", getName()));
  }

  protected void stopIt() {
    running = false;    
    close();
    synchronized (synch) {
      synch.notify();    
    }
    try {
      // Waits up to 2000 ms for the accept thread to end.
      join(2000);
    } catch (InterruptedException ie) {}
  }
  
  /**
   * toClose makes a second call return at once. The order matters: processes get a stop signal and
   * up to HttpConstants.stopTimeout ms to finish, their sockets are closed only after that, and
   * the server sockets are closed last.
   */
  protected void close() {
    if (toClose) return;
    toClose = true;
    stopProcesses();
    waitForGracefullShutdown(HttpConstants.stopTimeout);
    closeProcesses(); 
    int i = 0;
    synchronized(synch) {
      if (serverSocket != null) {
        for(i = 0; i < serverSocket.length; i++) {
          try {
            serverSocket[i].close();
          } catch (IOException ioe) {
            HttpActivator.log.error("Error occurred while trying to close socket!", ioe);    
          }
        }
        i = 0;
        // Waits at most 2000 ms per server socket; with two sockets, that is up to two waits until
        // the loop has counted both as closed.
        while(closed < serverSocket.length && i < serverSocket.length) { // just to give it some chance to exit
          try {
            synch.wait(2000);
            i++;
          } catch (InterruptedException ie) {};
        }
      }
    }
    sslRef = null;
  }
  
  /**
   * Subtracts the time each wait took from the budget; a notify on processes rechecks the list, so
   * a 5000 ms budget ends early once the list is empty.
   */
  private void waitForGracefullShutdown(long time) {
    for(long remaining = time; remaining > 0;) {
      long start = System.currentTimeMillis();
      synchronized(processes) {
        if (processes.isEmpty()) {
          return;
        }
        try {
          processes.wait(remaining);
        } catch (InterruptedException ie) {}
      }
      remaining -= System.currentTimeMillis() - start;
    }
  }

  public void closeProcesses() {
    ThreadProcess to_close = null;
    while(true) {
      synchronized (processes) {
        if(!processes.isEmpty()) {
          // Removes the entry under the lock but closes its socket outside it, so the list lock is
          // not held during the socket close.
          to_close = processes.remove(0);
          processes.notifyAll();
        } else return; 
      }
      to_close.closeSocket();
      to_close = null;
    }
  }
  
  private void stopProcesses() {
    synchronized(processes) {
      Iterator<ThreadProcess> iter = processes.iterator();
      while(iter.hasNext()) iter.next().stop();
    }
  }

}
