/*
 * Accepts telnet connections and runs one TelnetProtocol session per client, keeping all sessions
 * in the shared users vector. open binds the server socket, trying the primary port first and then
 * the secondary one, and starts the accept thread only once. run admits clients while fewer than
 * maxUsers sessions exist and sends others a refusal. Sessions call back into broadcast,
 * printListOfUsers and removeUser. close, terminate and reset close the socket and disconnect
 * every session, and reset reopens on the same accept thread.
 */
package com.zalnoren.mbs.impl.services.util.telnet;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

final class TelnetServer implements Runnable
{
	/**
	 * Set only when the configured binding address resolved.
	 */
	boolean bindingAddressEnabled = false;
	/**
	 * Records which port was bound; it is used in the thread name.
	 */
	boolean openedOnPrimary;
	TelnetConfiguration tconf;
	private volatile ServerSocket telnetServerSocket;
	/**
	 * Sessions are added by the accept thread and removed by TelnetProtocol.close through
	 * removeUser; loops over it lock the vector.
	 */
	final Vector users = new Vector(5);
	private Thread thread;
	private volatile boolean terminated;
	/**
	 * When set, accept wakes every 3000 ms, which lets the loop notice termination.
	 */
	private boolean setTimeout;

	TelnetServer(TelnetConfiguration tconf)
	{
		this.tconf = tconf;
		setTimeout = PropertyUtils.getBoolean(TelnetActivator.bc, "mbs.so.timeout");
	}
	
	final void open() throws IOException
	{
		InetAddress ia = null;
		// An empty or missing binding address means all interfaces; a name that fails to resolve
		// is logged and also falls back to all interfaces.
		if (tconf.bindingAddress != null && !tconf.bindingAddress.equals(""))
		{		
			try
			{
				bindingAddressEnabled = false;
				ia = InetAddress.getByName(tconf.bindingAddress);
				bindingAddressEnabled = true;
			}
			catch (UnknownHostException uhe)
			{
				TelnetActivator.log.error(NLS.fmt("[Telnet][Server] Could not resolve {0}",tconf.bindingAddress),uhe);
			}
			catch (Exception e)
			{
				TelnetActivator.log.error("[Telnet][Server] Error while trying to open server socket.",e);
			}
		
			if(ia == null)
				TelnetActivator.log.info("[Telnet][Server] Will open on any local interfaces...");
		}
		
		try
		{
			telnetServerSocket = ia != null ?
					new ServerSocket(tconf.primaryPort, 0, ia) : new ServerSocket(tconf.primaryPort);
			openedOnPrimary = true;
		}
		catch (Throwable ioe0)
		{
			// Any failure on the primary port leads to the secondary port; if that fails too, the
			// IOException goes to the caller.
			telnetServerSocket = ia != null ?
					new ServerSocket(tconf.secondaryPort, 0, ia) : new ServerSocket(tconf.secondaryPort);
			openedOnPrimary = false;
		}
		// Only reserves room; the limit itself is enforced in run.
		users.ensureCapacity(tconf.maxUsers);
		TelnetActivator.log.info(
				NLS.fmt("[Telnet][Server] The server is started with initial parameters:[PORT={0}, MAX_USERS={1}, USER_SOCKET_TIMEOUT={2},  MAX_LENGTH_OF_COMMAND= {3}]"
				,new Object[]{
						Integer.toString(telnetServerSocket.getLocalPort())
						,Integer.toString(tconf.maxUsers)
						,Integer.toString(tconf.userTimeOut)
						,Integer.toString(tconf.bufferLength)}
				));

		if(setTimeout)
		{
			telnetServerSocket.setSoTimeout(3000);
		}

		// The accept thread is started the first time only; on reset the running thread simply
		// picks up the new socket.
		if(thread == null)
		{
			thread = ThreadUtils.createThread(null,this,"Gateway Runtime Telnet Server Thread");
			thread.setName(NLS.fmt("TelnetServer - Port:{0}/MaxUsers:{1}", Integer
					.toString(openedOnPrimary ? tconf.primaryPort : tconf.secondaryPort), Integer.toString(tconf.maxUsers)));
			terminated = false;
			thread.start();
		}
	}
	
	public final void run()
	{
		while(true)
		{
			if(terminated)
				break;
			// Waits while the socket is null, as between close and open during reset.
			while(telnetServerSocket == null && !terminated)
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
				}
			}
			if(terminated)
			{
				close();
				break;
			}
			try
			{
				Socket telnetUserSocket = null;
				try
				{
					// A local copy is used because close may null the field from another thread.
					ServerSocket serverSocket = telnetServerSocket;
					if(serverSocket == null)
						continue;
					telnetUserSocket = serverSocket.accept();
				}
				catch(SecurityException se)
				{
					continue;
				}
				if(telnetUserSocket != null)
				{
					int numberOfUsers = users.size();
					// Sessions count as soon as they are added, even before login. Example: with
					// maxUsers 5 and five sessions, the sixth client gets only the refusal text.
					if(numberOfUsers < tconf.maxUsers)
					{
						String mess = NLS.fmt("[Telnet][Server] New connection from {0}",telnetUserSocket);
						TelnetActivator.log.info(mess);
						try
						{
							TelnetProtocol tp = new TelnetProtocol(telnetUserSocket,this,
								NLS.fmt("TelnetUser#{0} from: {1}",
									Integer.toString(numberOfUsers),
									telnetUserSocket.getInetAddress().getHostAddress()));
							// Added before start, so the count is current at once and the
							// session's own close can remove it.
							users.addElement(tp);
							tp.start();
							// With the new session as sender, only other logged-in sessions with
							// spy on see the message.
							broadcast(mess, tp);
							tp = null;
						}
						catch(IOException ioe0)
						{
							try
							{
								telnetUserSocket.close();
							}
							catch(IOException e)
							{
							}
							TelnetActivator.log.error("[Telnet][Server] Unable to open I/O streams for the client", ioe0);
						}
					}
					else
					{
						// The refusal is written as raw bytes and both stream and socket are
						// closed. A write error just moves on to the next client; any other
						// throwable closes them and is rethrown.
						OutputStream dos = telnetUserSocket.getOutputStream();
						try
						{
							dos.write("No available slot to connect!".getBytes());
						}
						catch (IOException e)
						{
							try
							{
								dos.close();
								telnetUserSocket.close();
							}
							catch (IOException e1)
							{
							}
							continue;
						}
						catch (Throwable e)
						{
							try
							{
								dos.close();
								telnetUserSocket.close();
							}
							catch (IOException e1)
							{
							}
							throw e;
						}
						try
						{
							dos.close();
							telnetUserSocket.close();
						}
						catch(IOException e)
						{
						}
					}
				}
			}
			catch(InterruptedIOException e)
			{
				//normal
			}
			catch(IOException e)
			{
			}
		}
		if(TelnetActivator.LOG_DEBUG)
			TelnetActivator.log.debug("[Telnet][Server] Exitting the TelnetServer thread!",null);
	}
	
	/**
	 * Numbers sessions from 1. The location is the socket text between the twelfth character and
	 * the first comma, which leaves only the address part of the socket's string form.
	 */
	final void printListOfUsers(TelnetProtocol sender)
	{
		int id = 1;
		TelnetProtocol current;
		sender.writeln(NLS.fmt("\n\rList of users (MAX={0}):",Integer.toString(tconf.maxUsers)));
		sender.writeln("\n\r ID#\t NAME \t\t LOCATION");
		synchronized(users)
		{
			for(Enumeration usersEnum = users.elements(); usersEnum.hasMoreElements(); id++)
			{
				current = (TelnetProtocol)usersEnum.nextElement();
				String mess = current.getUserSock();
				mess = mess.substring(12,mess.indexOf(','));
				sender.writeln(NLS.fmt("  {0}\t{1}\t{2}",Integer.toString(id),current.getNameOfUser(),mess));
			}
		}
	}
		
	/**
	 * With a null sender, every session receives the message, logged in or not; otherwise only
	 * other logged-in sessions with spy on receive it.
	 */
	final void broadcast(String mess, TelnetProtocol sender)
	{
		synchronized(users)
		{
			for(Enumeration usersEnum = users.elements(); usersEnum.hasMoreElements();)
			{
				TelnetProtocol current = (TelnetProtocol)usersEnum.nextElement();
				if(sender == null)
				{
					current.writeln("\n\r" + mess);
				}
				else
				{
					if(current != sender && current.isLogged() && current.isListen())
					{
						current.writeln("\n\r" + mess);
					}
				}
			}
		}
	}
	
	private final Object closeLock = new Object();
	/**
	 * closeLock keeps concurrent closes apart. Sessions are told and closed before the socket
	 * closes, and the field is nulled so run waits or exits.
	 */
	private final void close()
	{
		synchronized(closeLock)
		{
			if(telnetServerSocket != null)
			{
				disconnectUsers("The server is stopped");
				try
				{
					if(TelnetActivator.LOG_DEBUG)
						TelnetActivator.log.debug("[Telnet][Server] Closing the server's socket...",null);
					if(telnetServerSocket != null)
						telnetServerSocket.close();
					TelnetActivator.log.info("[Telnet][Server] Server's socket closed!");
				}
				catch(Throwable ioe)
				{
					TelnetActivator.log.error("[Telnet][Server] Error closing the server's socket!",ioe);
				}
				telnetServerSocket = null;
			}
		}
	}

	/**
	 * The flag is set first so run leaves its loop; the thread gets one second to finish before it
	 * is interrupted.
	 */
	final void terminate()
	{
		terminated = true;
		close();
		if(thread != null)
		{
			try
			{
				thread.join(1000);
			}
			catch(InterruptedException e)
			{
			}
			if(thread.isAlive())
				thread.interrupt();
		}
	}

	/**
	 * Reuses the running accept thread, because open does not start a new one while thread is set.
	 */
	final void reset()
	{
		TelnetActivator.log.info("[Telnet][Server] Restart ...");
		try
		{
			close();
			open();
			thread.setName("TelnetServer - Port:"+(openedOnPrimary ? tconf.primaryPort : tconf.secondaryPort) + "/MaxUsers:" + tconf.maxUsers);
		}
		catch(IOException ioe)
		{
			TelnetActivator.log.error("[Telnet][Server] Unable to open after reset",ioe);
		}
	}
	
	/**
	 * Walks backward because each close removes that session from users, which would shift later
	 * indices.
	 */
	private final void disconnectUsers(String mess)
	{
		int disconnectedUsers = 0;
		if(TelnetActivator.LOG_DEBUG)
			TelnetActivator.log.debug("[Telnet][Server] Disconnecting the clients...",null);
		synchronized(users)
		{
			for(int i = users.size() - 1; i>=0; i--)
			{
				TelnetProtocol current = (TelnetProtocol)users.elementAt(i);
				current.worked = false;
				current.close(mess);
				disconnectedUsers++;
			}
		}
		if(disconnectedUsers == 0)
		{
			if(TelnetActivator.LOG_DEBUG)
				TelnetActivator.log.debug("[Telnet][Server] No clients on the server to disconnect.",null);
		}
		else
			TelnetActivator.log.info(NLS.fmt("[Telnet][Server] All: {0} clients disconnected!",
				Integer.toString(disconnectedUsers)));
	}

	/**
	 * Logs only when the session was still listed, so a second call for the same session does
	 * nothing.
	 */
	final void removeUser(TelnetProtocol userToRemove)
	{
		if(users.removeElement(userToRemove))
			TelnetActivator.log.info(NLS.fmt(" User: {0} from {1} leave the server",userToRemove.getNameOfUser(),userToRemove.getUserSock()));
 	}
	
}
