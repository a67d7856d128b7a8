package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Filter;

public class SearchHandler extends Thread implements ObjectCreator {
    private static int debugIndex = Logger.addDebugProperty("mbs.upnp.debug.cp.SearchHandler");

    public Object getInstance() {
        return new DatagramSocketListener();
    }

    private boolean terminated = false,
                    running = true;

    private final Object sync = new Object();

    private final InetAddress[] 
                    ifaces,
                    targets;

    public SearchHandler(InetAddress[] interfaces, InetAddress[] targets) {
        super("[UPnPDriver.ControlPoint] -  SearchHandler");
        ifaces = interfaces;
        this.targets = targets;
    }

    static String mSearch1 = "M-SEARCH * HTTP/1.1\r\nHost:";
    static String mSearch2 = ":1900\r\n" +
                             "ST:upnp:rootdevice\r\n" +
                             "Man:\"ssdp:discover\"\r\n" +
                             "MX:" + SSDPServer.mx + "\r\n" +
                             "\r\n";

    private byte[] getRequest(InetAddress target) {
        return (mSearch1 + Shared.nip.getUrlHostAddress(target) + mSearch2).getBytes();
    }

    public void run() {
        DatagramSocket []socks = new DatagramSocket[ifaces.length];
        DatagramPacket []packets = new DatagramPacket[ifaces.length];
        
        while (!terminated) {
            for (int i = 0; i < ifaces.length; i++)
                try {
                    InetAddress addr = ifaces[i];
                    socks[i] = Shared.nip.createDatagramSocket(addr, 0);
    
                    byte []x = getRequest(targets[i]);
                    DatagramPacket dp;
                    packets[i] = dp = Shared.nip.createDatagramPacket(targets[i], Shared.multicastPort, x);
                    
                    if (Statics.datagramListeners != null) {
                        DatagramSocketListener dsl = (DatagramSocketListener)Statics.datagramListeners.getObject();
                        dsl.setSocket(socks[i], addr, (int)(SSDPServer.mx*1.5), Statics.datagramListeners);
                        Shared.tp.execute(dsl, "Search on: " + addr.getHostAddress());
                    }
                } catch (SocketException se) {
                    if (Logger.DEBUG && Logger.dbgProps[debugIndex])
                        Logger.trace(0, "SearchHandler.java", 82, "SearchHandler", "run", "A search error.", se);
                } catch (Throwable th) {
                    Logger.trace(1, "SearchHandler.java", 84, "SearchHandler", "run", "An error while searching for devices.", th);
                }
            //broadcast requests three times
            for (int iter = 0; !terminated; ) {
                for (int i = 0; i < socks.length && !terminated; i++) 
                    if (socks[i] != null)
                        try {
                            socks[i].send(packets[i]);
                        } catch (SocketException se) {
                            if (Logger.DEBUG && Logger.dbgProps[debugIndex])
                                Logger.trace(0, "SearchHandler.java", 94, "SearchHandler", "run", "Socket exception while sending datagram packet.", se);
                        } catch (Throwable t) {
                            Logger.trace(2, "SearchHandler.java", 96, "SearchHandler", "run", "An error while sending datagram packet.", t);
                        }
                if (++iter >= 3) break;
                try {
                    synchronized(sync) {
                        sync.wait(1000);
                    }
                } catch (Exception x) { };
                if (terminated) {
                    break;//while iter<3
                }
            }
            if (terminated) {
                break;//while !terminated
            }
            
            for (int i = 0; i < socks.length; i++) {
                socks[i] = null;
                packets[i] = null;
            }
            
            //wait for the next search interval or a forced search
            try {
                synchronized(sync) {
                    if (terminated) {
                        break;//while !terminated
                    }
                    sync.wait(60000 * SSDPServer.mSearchInterval);
                    if (terminated) {
                        break;//while !terminated
                    }
                }
            } catch (Throwable t) {
                if (terminated) {
                    break;//while !terminated
                }
            }
        }
        running = false;
    }


    public void terminate() {
        terminated = true;
        synchronized(sync) {
            sync.notifyAll();
        }
    }

    public void forceSearch() {
        synchronized(sync) {
            sync.notifyAll();
        }
    }

    public void waitFor() {
        Object x = new Object();
        while (running) {
            synchronized (x) {
                try {
                    x.wait(100);
                } catch (Exception y) {};
            }
        }
    }

    public static class DatagramSocketListener implements Runnable {
    
        private DatagramSocket socket;
        private InetAddress localAddress;
        private static final int BUFFER_SIZE = 1024;
        private int liveTime;//in seconds
        private ObjectPool pool;
        private final Map<String, String> clientProps = new HashMap<String, String>(1, (float) 1);
        
        public void setSocket(DatagramSocket s, InetAddress localAddress, int liveTimeSeconds, ObjectPool pool) {
            socket = s;
            this.localAddress = localAddress;
            this.pool = pool;
            liveTime = liveTimeSeconds;
        }
        
        public void run() {
            int runTime = 0;//this is the total time for which the socket listens (in seconds)
            int liveTimeSeconds = liveTime;
            
            DatagramSocket f_sock = socket;
            InetAddress f_ifc = localAddress;
            ObjectPool f_pool = pool;
            
            socket = null;
            localAddress = null;
            pool = null;
            liveTime = 0;
        
            if (Logger.DEBUG && Logger.dbgProps[debugIndex])
                Logger.trace(0, "SearchHandler.java", 198, "SearchHandler.DatagramSocketListener", "run", Thread.currentThread() + ": \tI'm in the game \u0001", null);
                
            try {
                f_pool.releaseObject(this);
                
                byte[] buff = new byte [BUFFER_SIZE];
                try {
                    f_sock.setSoTimeout(5000);
                } catch (SocketException se) {
                    Logger.trace(2, "SearchHandler.java", 205, "SearchHandler.DatagramSocketListener", "run", "The socket timeout cannot be set.", se);
                }
                
                DatagramPacket dp = Shared.nip.createDatagramPacket(null, 0, buff);
                while (!Statics.generalStop && runTime <= liveTimeSeconds) {
                    dp.setLength(BUFFER_SIZE);
                    dp.setData(buff);
    
                    try {
                        f_sock.receive(dp);
                    } catch (IOException ioe) {
                        runTime += 5;//this time must be the same as soTimeout - socket.setSoTimeout
                        continue;
                    }
    
                    Filter clientIPFilter = Statics.clientIPFilter;
                    if (clientIPFilter != null) {
                        clientProps.put("ip", dp.getAddress().getHostAddress());
                        if (clientIPFilter.matches(clientProps)) {
                            RequestSinck.parse(new String(dp.getData(), 0, dp.getLength()), f_ifc);
                        }
                    } else {
                        RequestSinck.parse(new String(dp.getData(), 0, dp.getLength()), f_ifc);
                    }
                    
                    for (int i = 0; i < BUFFER_SIZE; i++)
                        buff[i] = 0;
                }//while
            } catch (Throwable t) {
                Logger.trace(1, "SearchHandler.java", 231, "SearchHandler.DatagramSocketListener", "run", "An error while processing datagram!", t);
            } finally {
                f_sock.close();
                if (Logger.DEBUG && Logger.dbgProps[debugIndex])
                    Logger.trace(0, "SearchHandler.java", 234, "SearchHandler.DatagramSocketListener", "run", Thread.currentThread() + ": \tI'm out of the game \u0001", null);
            }
        }
    }
}
