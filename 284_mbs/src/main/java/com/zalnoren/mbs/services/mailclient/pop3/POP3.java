package com.zalnoren.mbs.services.mailclient.pop3;

import com.zalnoren.mbs.services.iconnection.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.List;

/**
 * Most operations need TRANSACTION state. Message numbers come from pop3ListAll or pop3UIDLOrdered
 * and refer to the current listing. Marked messages drop out of listings but are removed only by
 * pop3Quit, and pop3UnDelete clears every mark. After messages are deleted, the remaining ones can
 * get other numbers, so UIDLObject pairs each number with its UIDL. pop3SimReadTopOfMessage reads
 * the whole message and trims it, so it is meant only for servers lacking TOP.
 */
public interface POP3 extends Session {

      public static final String USE_STARTTLS = "starttls";

    /**
     * Marks for deleting a message by its number.<br>
     * Session should be in TRANSACTION state.<br>
     * Message is deleted on session quit.
     *
     * @param msgNum
     *            the number of the message (You might get the number of the messages from pop3List).
     * @exception POP3Exception
     */
	public void pop3Delete(int msgNum) throws POP3Exception;


    /**
     * No operation. Used to keep the connection alive.
     *
     * @exception POP3Exception
     */
	public void pop3Noop() throws POP3Exception;


    /**
     * Returns the very message as a String based on its number.
     * Session should be in TRANSACTION state.
     *
     * @param msgNum the number of the message (You might get the number of the messages from
     *            pop3List).
     * @exception POP3Exception
     * @return   Returns the same message but as a String.
     *              null - If there isn't message with the passed message number.
     */
	public String pop3ReadMsg(int msgNum) throws POP3Exception;

	/**
	 * Writes directly the message to the passed stream. (Optimized method of
	 * pop3ReadMsg for higher performance.) Session should be in TRANSACTION state.
	 * If a message with such number exists, the message is written
	 * in the passed stream, otherwise the stream is not changed.
	 *
	 * @param msgNum the number of the message (You might get the number of the messages
	 *            from pop3List).
	 * @param stream the OutputStream for writing the msg in.
	 * @exception POP3Exception
	 */
	public void pop3ReadMsg(int msgNum, OutputStream stream) throws POP3Exception;

	/**
	 * Returns the very message as a InputStream based on its number. The
	 * InputStream.close() method should be called when there is no need of this
	 * InputStream more.
	 * Session should be in TRANSACTION state.
	 *
	 * @param msgNum the number of the message (You might get the number of the messages
	 *            from pop3List).
	 * @exception POP3Exception
	 * @return   An InputStream of the same message.
	 */
	public InputStream pop3StreamMsg(int msgNum) throws IOException, POP3Exception;

    /**
     * Unmarks all messages marked for that session. Useful, for example, if
     * a user changed his mind and do not want to delete the messages.
     * Session should be in TRANSACTION state.
     *
     * @exception POP3Exception
     */
	public void pop3UnDelete() throws POP3Exception;


    /**
     * Retrieves statistic about messages.
     * Session should be in TRANSACTION state.
     *
     * @exception POP3Exception
     * @return   int[0] = total number of new messages on the server;
     *         int[1] = total "size" of the messages on the server.
     */
	public int[] pop3Statistic() throws POP3Exception;

    /**
     * Lists all the messages that are on the server. This listing contains
     * message number and size in octets for any message that is still left.
     * Marked messages are not shown.
     * Session should be in TRANSACTION state.
     *
     * @exception POP3Exception
     * @return  The array of integers represents numbers and sizes of messages on the
     *            server. These numbers could be asked later for any
     *            particular message.
     */
	public int[] pop3ListAll() throws POP3Exception;


    /**
     * Lists a particular message (specified by its number) that is still left
     * on the server. (Together with number of octets of that message.)
     * Session should be in TRANSACTION state.
     *
     * @param msgNum the number of the message (You might get the number of the messages
     *            from pop3List).
     * @exception POP3Exception
     * @return   Size of the message(in octets). That means the method
     *               returns not the message itself, but only some info about
     *               its size.
     *               -1 If such a message couldn't be found.
     */
	public int pop3List(int msgNum) throws POP3Exception;


    /**
     * Retrieves the top *nLines of the *Number message in the POP3 Inbox.
     * Session should be in TRANSACTION state.
     *
     * @param msgNum the number of the message (You might get the number of the messages
     *            from pop3List).
     * @param nLines the count of the lines to be retrieved.
     * @exception POP3Exception
     * @return   Retrieves the header and nextLines (the "top") number of
     *          lines of the message.
     */
	public String pop3ReadTopOfMessage(int msgNum, int nLines) throws POP3Exception;

    /**
     * Retrieves the top *nLines (using pop3ReadMsg) of the *Number message
     * in the POP3 Inbox.
     * This should be used only if the optional TOP command is not supported
     * by the current server (you might recieve TOP not implemented!)
     * Session should be in TRANSACTION state.
     *
     * @param msgNum
     *            the number of the message (You might get the number of the messages from pop3List).
     * @param nLines
     *           the count of the lines to be retrieved.
     * @exception POP3Exception
     * @return   Retrieves the header and nextLines (the "top") number of
     *             lines of the message.
     */
	public String pop3SimReadTopOfMessage(int msgNum, int nLines) throws POP3Exception;


    /**
     * Exit TRANSACTION state and Update changes. (POP3Exception.getMessage() contains POP3's message.)
     *
     * @exception POP3Exception
     */
    public void pop3Quit() throws POP3Exception;


    /**
     * Use to obtain the Unique Identification Key of all the messages.
     * Session should be in TRANSACTION state.
     * 
     * @return the UIDL of all the messages.
     * @exception POP3Exception
     */
    public Dictionary pop3UIDL() throws POP3Exception;
    
    /**
     * Returns a list with simple UIDLObjects, which has the message number (key) and uidl (value).
     * You might use its method getMsgNum() or getUidl().
     * Useful for deleting and UIDL command - then you won't delete the wrong message if some of them has alreay been deleted.
     * 
     * @return List with objects, each has the message number and uidl.
     * @exception POP3Exception
     */
    public List pop3UIDLOrdered() throws POP3Exception;
    
    /**
     * @return a boolean which means that time is passed
     *         after sending NOOP command.
     */
    boolean hasExpired();
}
