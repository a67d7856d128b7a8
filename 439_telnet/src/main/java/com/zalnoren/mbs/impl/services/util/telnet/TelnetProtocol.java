/*
 * Runs one telnet client session on its own thread. It writes a banner and sends negotiation
 * bytes, then asks for a login until a user with the administration role succeeds or the tries or
 * time run out. After that it reads edited command lines and hands them to the parser service.
 * read turns the raw byte stream into lines: it answers negotiation sequences and keeps a line
 * buffer with a cursor, echo and history, while readByte supplies bytes and enforces the login
 * timeout. All output goes through write, which ends the session once the stream reports an error.
 * TelnetServer creates, lists, broadcasts to and removes these sessions, and close tears
 * everything down once, guarded by the closing flag.
 */
package com.zalnoren.mbs.impl.services.util.telnet;

import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import org.osgi.framework.ServiceReference;

/**
 * This class is count telnet protocol for the communication between telnet and
 * MBS . It support some of advanced negotiations between telnet server and
 * telnet client like turn on/off the local echo, VT100 like
 * sequencies for arrows etc. All write's operations are redirected to
 * the {@link PPrintStream} class,which is PrintStream wraper. The idea of
 * this class is to override the newLine('\n') of standard PrintStream and set
 * "\r\n" instead, because are needed for telnet clients. <br>
 * 
 */

final class TelnetProtocol implements Runnable, TelnetCommands
{
	/**
	 * Prefix for log messages; the constructor replaces it with the thread name, and it is
	 * replaced again with the user name and host after login.
	 */
	String prefix = "[Telnet][Protocol] ";

	/**
	 * Socket between server and user.
	 */
	private Socket userSock = null;

	/**
	 * Name of connected user;
	 */
	private String nameOfUser = "NOT_LOGGED";

	/**
	 * Output stream to current user;
	 */
	private PPrintStream dos = null;

	/**
	 * Input stream from current user;
	 */
	private InputStream dis = null;

	/**
	 * true while the session is active; cleared on closing.
	 */
	boolean worked = false;

	/**
	 * true if user logged in, false otherwise.
	 */
	private boolean logged = false;

	/**
	 * Flag to turn off/on local echo.<br>
	 */
	private boolean echoFlag = true;

	/**
	 * Is "TRUE" if the ListeningMode is ON. If ListeningMode is ON all
	 * messages will go to session's by stream. Default state is OFF.
	 */
	private boolean listen = false;

	/**
	 * The Telnet server for all users.
	 */
	private TelnetServer owner = null;

	/**
	 * Keeps track of executed commands.
	 */
	private CommandsHistory history = null;

	/**
	 * User's buffer.
	 */
	private ByteArray buffer;
	/**
	 * Role a user must hold for the login loop to accept them.
	 */
	private String administration = "administration";
	/**
	 * Set only by a successful SimpleLogin; stays null for anonymous sessions, which then skip the
	 * policy identity update and the logout in close.
	 */
	private Authorization autho = null;
	/**
	 * Start of the login window; readByte compares the current tick against it and loginTimeOut
	 * until logged is set.
	 */
	private long startTimeLogin = 0;

	/**
	 * The streams are taken before any field is set, so if getInputStream or getOutputStream
	 * throws, the server closes the socket and no session exists. The socket timeout makes blocked
	 * reads wake periodically so readByte can check the login timeout and the worked flag; if it
	 * cannot be set, this is only logged. The thread is created here but runs only after start().
	 */
	TelnetProtocol(Socket USR, TelnetServer own, String threadName) throws IOException
	{
		thread = ThreadUtils.createThread(null,this,threadName);
		prefix = '[' + threadName + ']' + ' ';
		
		dis = USR.getInputStream();
		dos = new PPrintStream(USR.getOutputStream(),this);
		owner = own;
		try
		{
			USR.setSoTimeout(owner.tconf.userTimeOut);
		}
		catch (SocketException se)
		{
			TelnetActivator.log.error(prefix + "Error in setting the user's socket timeout", se);
		}
		userSock = USR;
		buffer = new ByteArray(owner.tconf.bufferLength);
		worked = true;
	}

	/**
	 * Parser instance private to this session; parser holds the service it came from, so
	 * parseCommand can detect when the service object changes.
	 */
	ParserService instance;
	ParserService parser;
	Thread thread = null;

	/**
	 * mBedded functionality
	 */
	void start()
	{
		thread.start();
	}

	/**
	 * Work thread for the telnet service.
	 * 
	 */
	public void run()
	{
		String temp, command = "", userName = "", password = "";

		// Leaving this block with break login means the user is accepted, whether by login or
		// anonymously; every failure leaves through the IOException handler.
		login:
		try
		{
			writeln(NLS.fmt("mBedded Server\nVendor: {0}\nFramework Version: {1}\nOS Name: {2}\nOS Version: {3}\nProcessor: {4}\n", new Object[]{
					TelnetConfiguration.frameworkVendor, TelnetConfiguration.frameworkVersion, TelnetConfiguration.osName, TelnetConfiguration.osVersion, TelnetConfiguration.osArch}));
			writeln();
			int countTries = 0;
			startTimeLogin = Time.getTick();
			do{
				// The same negotiation bytes are sent again before each login attempt.
				byte []init = {(byte)255, (byte)0xfb, (byte)1, (byte)255, (byte)0xfc, (byte)34 };
				
				if(dos == null)
				{
					throw new IOException();
				}
				dos.write(init);
				SimpleLogin sl = TelnetActivator.getSL();
				// With anonymous connect enabled, no credentials are asked for and autho stays
				// null.
				if (PropertyUtils.getBoolean(TelnetActivator.bc, "mbs.useradmin.anonymousConnect"))
				{
					writeln("Using anonymous connection.");
					userName = "anonymous";
					break login;
				}
				if (sl == null)
				{
					close("SimpleLogin Service is not available!.");
					return;
				}
	
				write("\nLogin: ");
				userName = read(false);
				write("Password: ");
				password = read(true);
				try
				{
					countTries++;
					if (sl != null)
					{
						autho = sl.login(userName, password);
						// A rejected login is expected to throw; the handler below reports it, and
						// the attempt still counts toward maxLoginTries.
						boolean res = autho.hasRole(administration);
						if (res)
							break login;
						writeln(NLS.fmt("User {0} has no admin permission", userName));
					}
					else
					{
						throw new Exception("SimpleLogin Service is not available!.");
					}
				}
				catch (Exception exc)
				{
					writeln(NLS.fmt("Invalid login: {0}", exc.getMessage()));
				}
			}
			while (owner.tconf.maxLoginTries <= 0 || countTries < owner.tconf.maxLoginTries);
			throw new IOException(NLS.fmt("{0} unseccessfuls tries for login", Integer.toString(owner.tconf.maxLoginTries)));
		}
		catch (IOException ioe)
		{
			// Every IOException during login ends up here, including a closed connection, a login
			// timeout and too many tries. Other sessions are told, and this one is closed.
			String mess = NLS.fmt("User: {0} leave from the server! Reason: {1}", userSock, ioe.getMessage()); 
			owner.broadcast(mess,this);
			close(ioe.getMessage());
			return;
		}
		// The slot limit is checked again after login; when it is reached, the session is closed
		// before it is marked as logged in.
		if(owner.users.size() >= owner.tconf.maxUsers)
		{
			close("No available slot to connect!");
			return;
		}
		logged = true;
		// The logged-in user's commands run on this thread as that user: its identities in the policy admin
		ServiceReference<PolicyAdmin> paRef = TelnetActivator.bc.getServiceReference(PolicyAdmin.class);
		// The policy service is looked up only when a real login produced autho, so anonymous
		// sessions never change identities.
		PolicyAdmin pa = paRef == null || autho == null ? null : TelnetActivator.bc.getService(paRef);
		try
		{
			if (pa != null)
				pa.updateCurrentIdentities(pa.findIdentities(userName, "useradmin", null));
		}
		catch (Exception e)
		{
			TelnetActivator.log.error(prefix + NLS.fmt("No identity for user {0}", userName), e);
		}
		// With historyLength 0, history stays null, which turns off both line recording and the up
		// and down arrows in read.
		if(owner.tconf.historyLength > 0)
		{
			history = new CommandsHistory(owner.tconf.historyLength);
		}
		nameOfUser = userName;
		try
		{
			String newName = NLS.fmt("TelnetUser: {0} from: {1}", nameOfUser, userSock.getInetAddress().getHostAddress());
			thread.setName(newName);
			prefix = '[' + newName + ']' + ' ';
		}
		catch (SecurityException ex)
		{
			TelnetActivator.log.error(prefix + NLS.fmt("Unable to set name {0} of the thread {1} ", nameOfUser, this), ex);
		}
		owner.broadcast(NLS.fmt("Login: {0} from {1}",nameOfUser,userSock),this);

		// Before the first line is read, the parser receives an empty command.
		parseCommand("");
		while(worked)
		{
			try
			{
				command = read(false);
				String lowerCommand = command.toLowerCase().trim();
				// Built-in commands are matched trimmed and in lower case; any other text goes
				// unchanged to the parser.
				if(lowerCommand.equals("finger"))
				{
					owner.printListOfUsers(this);
					parseCommand("");
				}
				else if(lowerCommand.equals("spy"))
				{
					listen = !listen;
					writeln(listen ? "Spy option is set ON" : "Spy option is set OFF");
					parseCommand("");
				}
				else if(lowerCommand.equals("help") || lowerCommand.equals("?"))
				{
					temp = "Telnet Commands\n" + "Command        Description\n" + "---------------------------------------------------\n"
							+ "help           Print this message\n" + "spy            Set online messages ON/OFF\n" + "finger         Print list of all users currently connected\n"
							+ "logout         Logout from the Telnet server\n";
					writeln(temp);
					// After the local help table, the original text is also passed to the parser.
					parseCommand(command);
				}
				else if(lowerCommand.equals("logout") || lowerCommand.equals("lo"))
				{
					break;
				}
				else if(lowerCommand.equals("exit") || lowerCommand.equals("e"))
				{
					
					write("!!! Exit: (s)erver, (t)elnet, (a)bort");
					// A single raw byte decides the choice; it gets no line editing and no echo
					// handling.
					byte ch = readByte();
					switch(ch)
					{
						case 's':
						{
							// 's' hands the exit command to the parser and then ends this session;
							// 't' only ends the session; any other byte cancels.
							parseCommand(command);
							throw new IOException();
						}
						case 't':
						{
							throw new IOException();
						}
						default:
						{
							writeln();
							parseCommand("");
						}
					}
				}
				else
				{
					parseCommand(command);
				}
			}
			catch(IOException e)
			{
				// Any IOException ends the command loop, whether it comes from a disconnect, a
				// timeout after close, or the exit choices above.
				break;
			}
		}
		// Identities set at login are cleared before the session is announced as gone and closed.
		if (pa != null)
			pa.updateCurrentIdentities(null);
		String mess = NLS.fmt("User: {0} left the server", nameOfUser); 
		owner.broadcast(mess,this);
		close();
	}
	
	/**
	 * Every output path ends here. When the stream reports an error after a write, the session
	 * closes itself, so a dead client stops its own loop through worked.
	 */
	final void write(byte[] mess, int off, int count)
	{
		if(dos != null)
		{
			dos.write(mess, off, count);
			if(dos.checkError())
				close();
		}
	}
	
	final void write(String mess)
	{
		// Converts the text with the platform default charset.
		byte[] messb = mess.getBytes();
		write(messb,0,messb.length);
	}

	final void writeln(String mess)
	{
		write(mess + '\n');
	}
	
	final void writeln()
	{
		write("\n");
	}

	/**
	 * Метод за четене на стринг, от телнета. Успешно прием се приема, ако имаме прочетено
	 * до само RETURN или LINE FEED. Само тогава метода завършва връщайки прочетения стринг от
	 * потребителя през телнета.
	 * Чита от входящия поток същия който е изпратен от потребителя.
	 * @param enterPassword - true - парола, false в противен случай
	 * @return high level value of user\'s command
	 * @throws IOException
	 */
	public String read(boolean enterPassword) throws IOException
	{
		int pos = 0;
		/**
		 * Hold the vlaue for the read current byte;
		 */
		byte tempByte = 0;
		while (true)
		{
			tempByte = readByte();
			// A received 255 reads as -1 because Java bytes are signed; it starts a command
			// sequence, and the next byte selects the handling below.
			if (tempByte == -1)
			{
				tempByte = readByte();
				switch (tempByte)
				{
					case (byte)0xf9:
					{
						continue;
					}
					// With option 1, this turns echo on without a reply; any other option is
					// answered with the three bytes 255, 254 and that option.
					case (byte)0xfb:
					{
						tempByte = readByte();
						switch (tempByte)
						{
							case 1:
							{
								echoFlag = true;
								continue;
							}
						}
						byte[] send = {(byte)255, (byte)254, tempByte};
						write(send, 0, send.length);
						continue;
					}
					// With option 1, this turns echo off; any other option is ignored without a
					// reply.
					case (byte)0xfc:
					{
						tempByte = readByte();
						switch (tempByte)
						{
							case 1:
							{
								echoFlag = false;
								tempByte = 0;
								continue;
							}
						}
						continue;
					}
					// With option 1, this replies 255, 0xfb, 1 and turns echo on; other options
					// get no reply.
					case (byte)0xfd:
					{
						tempByte = readByte();
						switch (tempByte)
						{
							case 1:
							{
								byte[] send = {(byte)255, (byte)0xfb, tempByte};
								write(send, 0, send.length);
								echoFlag = true;
								continue;
							}
						}
						continue;
					}
					// With option 1, this replies 255, 0xfc, 1 and turns echo off; other options
					// get no reply.
					case (byte)0xfe:
					{
						tempByte = readByte();
						switch (tempByte)
						{
							case 1:
							{
								byte[] send = {(byte)255, (byte)0xfc, tempByte};
								write(send, 0, send.length);
								echoFlag = false;
								tempByte = 0;
								continue;
							}
						}
						continue;
					}
					default:
					{
						// For any other command byte, exactly one more byte is read and dropped.
						readByte();
						continue;
					}
				}
			}
			switch (tempByte)
			{
				case 13:
				case 10:
				{

					String result = null;
					// History keeps a copy of every non-password line, empty lines included.
					if (history != null && !enterPassword)
					{
						byte[] temp = new byte[buffer.size()];
						buffer.copyInto(temp);
						history.addNewCommand(temp);
					}
					result =  buffer.toString();
					buffer.clear();
					// Reads and drops the byte that follows the line terminator.
					readByte();
					if (echoFlag)
					{
						echo((byte)13);
						echo((byte)10);
					}
					return result;

				}
				case 8:
				case 127:
				{
					// Backspace and delete do nothing in password mode, at the start of the line,
					// or on an empty buffer.
					if (!enterPassword && pos != 0 && buffer.size() > 0)
					{
						backSpace();
						// When the cursor is inside the line, the tail from pos is redrawn, a
						// blank covers the old last column, and len+1 backspaces bring the cursor
						// back. Example: with four characters and pos 2, len is 2 and three
						// backspaces are sent.
						if (pos < buffer.count)
						{
							int len = buffer.count - pos;
							write(buffer.buffer, pos, len);
							echo((byte)' ');
							len++;
							for (int i = 0; i < len; i++)
							{
								echo((byte)8);
							}
							buffer.delete(pos);
						}
						else if (pos == buffer.count)
						{
							buffer.delete(pos);
						}
						pos--;
					}
					continue;
				}
				case 27:
				{
					// Handles an escape, an optional '[' or 'O', then a final byte; in password
					// mode the whole sequence is dropped.
					tempByte = readByte();
					if (tempByte == '[' || tempByte == 'O')
					{
						tempByte = readByte();
					}
					if (enterPassword)
					{
						continue;
					}
					switch (tempByte)
					{
						// Up arrow ('A'): the shown line is erased one column at a time, the
						// buffer is replaced with the previous history entry, and the cursor goes
						// to its end; down arrow ('B') does the same with the next entry.
						case 65:
						{
							if (history != null)
							{
								byte[] temp = history.getPrevCommand();
								if (temp != null)
								{
									for (int s = buffer.size(); s > 0; s--)
									{
										backSpace();
									}
									buffer.replaceAll(temp);
									write(temp, 0, temp.length);
									pos = buffer.count;
								}
							}
							break;
						}
						case 66:
						{
							if (history != null)
							{
								byte[] temp = history.getNextCommand();
								if (temp != null)
								{
									for (int s = buffer.size(); s > 0; s--)
									{
										backSpace();
									}
									buffer.replaceAll(temp);
									write(temp, 0, temp.length);
									pos = buffer.count;
								}
							}
							break;
						}
						// Right and left arrows only move the cursor within 0 to the buffer size,
						// and send the matching arrow sequence to the terminal.
						case 67:
						{
							if (pos < buffer.size())
							{
								write(RIGHT_ARROW, 0, RIGHT_ARROW.length);
								pos++;
							}
							break;
						}
						case 68:
						{
							if (pos > 0)
							{
								write(LEFT_ARROW, 0, LEFT_ARROW.length);
								pos--;
							}
							break;
						}
					}
					tempByte = 0;
					continue;
				}
				default:
				{
					// Only printable bytes from 32 to 126 are accepted, and only while the buffer
					// is below bufferLength; anything else is dropped without a sound.
					if (tempByte > 31 && tempByte < 127 && buffer.size() < owner.tconf.bufferLength)
					{
						if (enterPassword)
						{
							// Password characters are appended with no echo and no cursor
							// movement.
							buffer.add(tempByte);
							continue;
						}
						else if(echoFlag)
						{
							echo(tempByte);
						}
						// Typing inside the line echoes the byte, rewrites the tail and steps back
						// over it. Example: with "abd" and pos 2, typing 'c' echoes 'c', writes
						// "d", sends one backspace, then insert gets pos 2 and pos becomes 3.
						if (pos < buffer.count)
						{
							int len = buffer.count - pos;
							write(buffer.buffer, pos, len);
							for (int i = 0; i < len; i++)
							{
								echo((byte)8);
							}
						}
						buffer.insert(tempByte,pos);
						pos++;
					}
				}
				continue;
			}
		}
	}

	/**
	 * Loops over socket timeouts until a byte arrives. The login timeout is checked both after a
	 * byte and after each timeout, so a silent client is dropped during login. End of stream turns
	 * into an IOException.
	 */
	private byte readByte() throws IOException
	{
		byte tempByte = 0;
		while (true)
		{
			try
			{
				if(dis != null)
				{
					int readed =  dis.read();
					if(readed==-1)
						throw new IOException("Connection reset by peer");
					tempByte = (byte)readed;
				}
				if(!logged && owner.tconf.loginTimeOut > 0 && Time.getTick() - startTimeLogin >= owner.tconf.loginTimeOut)
				{
					throw new IOException("Login timed out!");
				}
				return tempByte;
			}
			catch (InterruptedIOException iioe)
			{
				// After close has cleared worked, the next timeout ends the read, which is how
				// close stops a blocked session thread.
				if (worked == false)
				{
					throw new IOException("Reading of data interrupted!");
				}
				if(!logged && owner.tconf.loginTimeOut > 0 && Time.getTick() - startTimeLogin >= owner.tconf.loginTimeOut)
				{
					throw new IOException("Login timed out!");
				}
			}
		}
	}

	/**
	 * Writes straight to the stream, without the error check that write performs.
	 */
	private final void echo(byte in) throws IOException
	{
		if(dos != null)
			dos.write(in);
	}

	private final void backSpace() throws IOException
	{
		// Moves the cursor left, blanks that column and moves left again.
		echo((byte)8);
		echo((byte)' ');
		echo((byte)8);
	}

	/**
	 * The service is fetched on every call. A fresh instance is bound to this session's output
	 * only when the service object changes, so one instance serves the session until then.
	 */
	private final void parseCommand(String command)
	{
		ParserService parser = TelnetActivator.getParser();
		if (parser == null)
			writeln("Parser Service not available");
		else
		{
			if (parser != this.parser)
			{
				this.parser = parser;
				instance = parser.getInstance();
				instance.setOutputStream(dos);
			}
			instance.parseCommand(command);
		}
	}
	
	/**
	 * The message is written before close clears dos, and nothing is written if closing has
	 * already begun.
	 */
	final void close(String mess)
	{
		if(closing)
			return;
		worked = false;
		writeln('\n' + mess);
		close();
	}
	
	/**
	 * Once set, both close methods return at once, so teardown runs only once even when the server
	 * and the session thread both call it.
	 */
	boolean closing = false;

	/**
	 * Makes the connection between user and server for garbage collecting.
	 */
	void close()
	{
		if(closing)
			return;
		worked = false;
		closing = true;
		try
		{
			if(dos != null)
				dos.close();
		}
		catch(Exception e)
		{
			TelnetActivator.log.warning(prefix + "Failed to close socket output stream", e);
		}
		
		try
		{
			if(userSock != null)
			{
				try
				{
					// A short timeout makes a read blocked on the session thread wake soon, and
					// readByte then throws because worked is false.
					userSock.setSoTimeout(10);
				}
				catch(Throwable t)
				{
				}
				try
				{
					// With linger on, closing the socket may wait up to 100 seconds for unsent
					// output.
					userSock.setSoLinger(true,100);
				}
				catch(Throwable t)
				{
				}
				userSock.close();
			}
		}
		catch(Exception e)
		{
			TelnetActivator.log.warning(prefix + "Failed to close socket", e);
		}
		 
		try
		{
			if(dis != null)
				dis.close();
		}
		catch(Exception e)
		{
			TelnetActivator.log.warning(prefix + "Failed to close socket input stream", e);
		}
		
		owner.removeUser(this);
		logged = false;
		if(autho != null)
			try
			{
				autho.logout();
			}
			catch(Exception e)
			{
			}
		if(instance != null)
			instance.release();
		parser = null;
		instance = null;
		dis = null;
		dos = null;
		userSock = null;
	}

	final boolean isLogged()
	{
		return logged;
	}

	final boolean isListen()
	{
		return listen;
	}

	/**
	 * The socket's string form; printListOfUsers cuts the address out of it.
	 */
	final String getUserSock()
	{
		return userSock.toString();
	}

	final String getNameOfUser()
	{
		return nameOfUser;
	}

}
