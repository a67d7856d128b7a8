package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.mailclient.Attachment;
import com.zalnoren.mbs.services.mailclient.MailException;
import com.zalnoren.mbs.services.mailclient.MailMessage;
import com.zalnoren.mbs.services.mime.Headers;
import com.zalnoren.mbs.services.mime.HeadersImpl;
import com.zalnoren.mbs.services.mime.MessageReader;
import com.zalnoren.mbs.services.mime.utils.HeaderUtils;
import com.zalnoren.mbs.services.mime.utils.MIMETypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents an implementation of the MailMessage interface
 */
public class MailMessageImpl extends PartImpl implements MailMessage {

    private static final String DEFAULT_CONTENT_TYPE = "text/plain";
    
    private final String FORWARDED_MSG = "This is a forwarded message!\r\n\r\n";
    private final String STARTLINE_ORIGINAL_MSG = "-------------------- Original message --------------------";
    private final String ENDLINE_ORIGINAL_MSG = "--------------- End of the original message ---------------";

    private static final String FW = "Fw: ";
    private static final String RE = "Re: ";

    private Vector attachments = new Vector(2);
    private Vector alternatives = new Vector(3);
    private Hashtable related = new Hashtable(1);

    private StorageImpl storage;    //the storage holding the message files

    private boolean isReceived = false;

    private String message; //the text of the message - not applicable to received messages
    private ShortMessageInfoImpl info;
    private boolean readOnly = false;
    private boolean isReadOnlySet = false;

    /**
     * used to be called from MailMessageImpl and subclasses exclusively
     *
     * @param from the sender for this message
     */
    protected MailMessageImpl(String from) {
        initDefaults();

        setHeader("From", from);
    }

    /**
     * used to create Forward messages
     *
     * @param from the sender of the forward message
     * @param mm the message being forwarded
     * @param asAttachment whether to copy the source message as attachment (or inline)
     * @param _storage the storage to be used by the message
     *
     * @throws MailException for any errors during the specified mail message processing
     */
    protected MailMessageImpl(String from, MailMessage[] mm, boolean asAttachment, StorageImpl _storage) throws MailException {
        this(from);
        storage = _storage;
        // Inline forwarding only happens for a single message. With two or more, asAttachment is
        // ignored and every one is attached from its storage file.
        if (mm.length == 1) {
            setSubject(FW + (mm[0].getSubject() != null ? mm[0].getSubject() : ""));
            if (!asAttachment) { //we forward inline only if it's only 1 message forwarded
                createForwardedMessageText((MailMessageImpl) mm[0]);
                addInlined((MailMessageImpl) mm[0]);
                return;
            }
        }
        for (int i = 0; i < mm.length; i++) {
            MailMessageImpl inner = (MailMessageImpl) mm[i];
            // Each forwarded message needs its ShortMessageInfo and this storage to be set, else
            // this fails with NullPointerException.
            String fileName = storage.getRoot() + File.separator + inner.getSMInfo().getLocation() + File.separator + inner.getSMInfo().getFilename();
            addAttachment(fileName, "attachment");
        }
    }

    /**
     * used to create Reply messages
     *
     * @param from the sender of the reply message
     * @param mm the message being replied to
     * @param all whether to reply to all receivers
     * @throws MailException for any errors during the specified mail message processing
     */
    protected MailMessageImpl(String from, MailMessage mm, boolean all) throws MailException {
        this(from);
	
        setSubject(RE + (mm.getSubject() != null ? mm.getSubject() : ""));
        createReplyMessageText((MailMessageImpl)mm);            

	// Reply-all puts the original sender first in To, then the original To receivers without
	// duplicates. Cc is copied as is, and Bcc is never carried over.
	if (all) {
            setReceivers("To", getReplyReceivers(mm.getSender(), mm.getReceivers("To")));
            setReceivers("Cc", mm.getReceivers("Cc"));        
	} else {
	    setReceivers("To", mm.getSender());
	}
    }

    /**
     * Creates a draft message
     * 
     * @param from the sender of the draft message
     * @param mm the source message
     * @throws MailException for any errors during the specified mail message processing
     */
    protected MailMessageImpl(String from, MailMessage mm) throws MailException {
        this(from);

        setMessage(mm.getMessage());
	
	//setting other headers as in the source message
	setReceivers("To", mm.getReceivers("To"));
	setReceivers("Cc", mm.getReceivers("Cc"));
        setReceivers("Bcc", ((MailMessageImpl)mm).getSMInfo().getBCC());
	addInlined((MailMessageImpl)mm);
	
	// Headers are copied last and overwrite any header set above with the same name, including
	// Content-Type and boundary from addInlined.
	Enumeration keys = ((Headers)mm).getHeaderKeys();
	while(keys.hasMoreElements()) {
	    String name = (String)keys.nextElement();
	    String value = ((Headers)mm).getHeader(name);
	    setHeader(name, value);
	}	    
    }
    
    /**
     * used to load mail messages from file
     *
     * @param in the stream the message is read from
     * @param _storage the storage of the message
     * @param charset the character set used for reading
     * @param output stream passed to the message reader
     * @param skipAttachments whether attachments are skipped while loading
     * @throws IOException if reading fails
     */
    protected MailMessageImpl(InputStream in, StorageImpl _storage, String charset, OutputStream output, boolean skipAttachments) throws IOException {
        // Set before load so that the parsing callbacks and the getters treat this message as
        // received. Body text then comes from alternatives, not from message.
        isReceived = true;

        load(new MessageReader(in, charset, output), 0, 0, this, skipAttachments);

        storage = _storage;

        // Set last, since the loading steps before it go through setters that call checkReadOnly.
        readOnly = true;
    }

    private String getReplyReceivers(String sender, String receivers) {
        String reply = "";        
        String senderTmp = sender.trim();
        // Angle brackets are stripped only when something is left between them; "<>" and a
        // one-character "<a>" keep their brackets. Receivers get the same treatment so both sides
        // compare alike.
        if (senderTmp.startsWith("<") && senderTmp.endsWith(">") && senderTmp.length() > 3) {
            senderTmp = senderTmp.substring(1, senderTmp.length() - 1);
        }
        reply = senderTmp;

        // Splitting on ',' alone ignores quoting, so a display name with a comma yields two
        // tokens.
        StringTokenizer token = new StringTokenizer(receivers, ",");
        while (token.hasMoreTokens()) {
            String tmp = token.nextToken().trim();
            
            if (tmp.startsWith("<") && tmp.endsWith(">") && tmp.length() > 3) {
                tmp = tmp.substring(1, tmp.length() - 1);
            }
            if (!tmp.equals(senderTmp)) {
                // The duplicate check is a plain substring search on the joined reply string, so
                // an address that is a substring of one already present is also caught.
                int index = reply.indexOf(tmp);
                
                boolean addToken = true;
                if (index != -1)  {
                    if (reply.length() == (index + tmp.length())) {
                        addToken = false;
                    } else {
                        char c = reply.charAt(index + tmp.length());
                        if (c == ',') {
                            addToken = false;
                        }
                    }
                }
                
                if (addToken) {
                    if (!reply.equals("")) {
                        reply += ",";
                    }
                    reply += tmp;
                }                
            }
        }

        return reply;
    }

    /**
     * initialize default header values for this mail part
     */
    private void initDefaults() {
        //set the default header values
        setHeader("MIME-Version", "1.0");
        setHeader("Content-Type", DEFAULT_CONTENT_TYPE);
        // null makes setCharset use the default ISO-8859-1 parameter. Content-Type must already be
        // set so the parameter has a header to attach to.
        setCharset(null);
    }

    /**
     * copies the attachments of the given message into this one
     *
     * @param mm the source message
     */
    private void addInlined(MailMessageImpl mm) {
        Attachment[] props = mm.getAttachmentInfos();
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                addAttachment(mm, props[i], i);
            }
        }
    }

    /**
     * create message text for forward messages
     */
    private void createForwardedMessageText(MailMessageImpl inner) throws MailException {

        String text = inner.getMessage();

        StringBuffer newText = new StringBuffer();
        newText.append(FORWARDED_MSG);
        newText.append(STARTLINE_ORIGINAL_MSG);
        newText.append("\r\n");
        newText.append("\r\n");
        newText.append(text);
        newText.append("\r\n");
        newText.append("\r\n");
        newText.append(ENDLINE_ORIGINAL_MSG);
        newText.append("\r\n");
        newText.append("\r\n");

        setMessage(newText.toString());
    }

    /**
     * create message text for reply messages
     */
    private void createReplyMessageText(MailMessageImpl inner) throws MailException {

        String text = inner.getMessage();

        StringBuffer newText = new StringBuffer();

        // Each original line is prefixed by "> " and preceded by CRLF, so line endings become CRLF
        // whatever the source used. A null original text throws NullPointerException here.
        BufferedReader messageReader = new BufferedReader(new StringReader(text));
        newText.append(STARTLINE_ORIGINAL_MSG);
        newText.append("\r\n");
        try {
            String line;
            while ( (line = messageReader.readLine()) != null) {
                newText.append("\r\n");
                newText.append("> ").append(line);
            }
        }
        catch (IOException ioex) {
            newText.append(">Unable to read original message.");
        }

        newText.append("\r\n");
        newText.append("\r\n");
        newText.append(ENDLINE_ORIGINAL_MSG);

        setMessage(newText.toString());
    }

    /**
     * setting header methods
     * <p/>
     *
     * @param type the receivers header
     * @param addressList the receivers; null or blank removes the header
     */
    public void setReceivers(String type, String addressList) {
        checkReadOnly();

        // An empty or blank list removes the header, but the ShortMessageInfo still gets the raw
        // value, null or blank.
        if (addressList == null || addressList.trim().equals("")) {
            if (getHeader(type) != null) {
                removeHeader(type);
            }
        } else {
            setHeader(type, addressList);
        }
        if (info != null) {
            if (type.equals("To")) {
                info.setTo(addressList);
            } else if (type.equals("Cc")) {
                info.setCC(addressList);
            } else if (type.equals("Bcc")) {
                info.setBCC(addressList);
            }
        }
    }

    /**
     * setting header methods
     * <p/>
     *
     * @param mailbox the sender
     */
    public void setSender(String mailbox) {
        checkReadOnly();
        setHeader("From", mailbox);
        if (info != null) {
            info.setFrom(mailbox);
        }
    }

    /**
     * setting header methods
     * <p/>
     *
     * @param subject the subject
     */
    public void setSubject(String subject) {
        checkReadOnly();
        setHeader("Subject", subject);
        if (info != null) {
            info.setSubject(subject);
        }
    }

    /**
     * setting header methods
     * <p/>
     *
     * @param priority a value between 1 and 5
     */
    public void setPriority(int priority) {
        // The range is checked before checkReadOnly, so a bad value on a read-only message throws
        // IllegalArgumentException.
        if (priority < 1 || priority > 5) {
            throw new IllegalArgumentException("Priority must be a value between 1 and 5");
        }
        checkReadOnly();
        setHeader("X-Priority", priority + "");
        if (info != null) {
            info.setPriority(priority);
        }
    }

    /**
     * setting header methods
     * <p/>
     *
     * @param charset the character set; null sets ISO-8859-1
     */
    public void setCharset(String charset) {
        checkReadOnly();
        if (charset == null) {
            // The default is stored with its quotes as a header parameter value.
            charset = "\"ISO-8859-1\"";
        }
        setParameter("Content-Type", "charset", charset);
    }

    /**
     * main message text
     * <p/>
     *
     * @param text the message text
     */
    public void setMessage(String text) {
        checkReadOnly();
        this.message = text;
    }

    public void setMessage(byte[] message) {
        checkReadOnly();
        // Uses the platform default charset. Use the charset overload to keep the bytes' encoding.
        String text = new String(message);
        setMessage(text);
    }

    /**
     * sets the message text and its character set
     *
     * @param message the message bytes
     * @param charset the character set of the bytes
     */
    public void setMessage(byte[] message, String charset) throws UnsupportedEncodingException {
        checkReadOnly();
        String text = new String(message, charset);
        setMessage(text);
        setCharset(charset);
    }

    /**
     * change the content type of the message (rare)
     *
     * @param contentType
     */
    public void setMessageContentType(String contentType) {
        // No read-only check here, unlike the other setters.
        setHeader("Content-Type", contentType);
    }

    /**
     * get the content type of the message body (usually only text/plain)
     */
    public String getMessageContentType() {
        // A received message reports its first alternative, because the top-level Content-Type is
        // usually multipart.
        if (isReceived) {
            return alternatives.size() > 0 ? ((PartImpl) alternatives.elementAt(0)).getContentType() : null;
        }
        return getContentType();
    }

    /**
     * additional checks to determine the MailMessage type (receive/send)
     */
    private void checkReadOnly() {
        if (isReadOnly()) {
            throw new RuntimeException("The message is readonly!");
        }
    }

    /**
     * Attach a new file to the object.
     *
     * @param name the path and the name to the attached file
     * @param disposition the disposition type (ATTACHMENT|INLINE)
     * @return a Attachment instance
     */
    public Attachment addAttachment(String name, String disposition) {
        // Both '\' and '/' count as separators, whatever the platform.
        int last = Math.max(name.lastIndexOf("\\"), name.lastIndexOf("/"));

        String filename = name.substring((last >= 0 ? last + 1 : 0));

        return addAttachment(name, filename, disposition);
    }

    public Attachment addAttachment(String path, String filename, String disposition) {

        Hashtable aprops = new Hashtable(8);

        int dot = filename.lastIndexOf(".");
        String ext = dot > -1 ? filename.substring(dot + 1) : null;
        aprops.put("ATTACHMENT TYPE", "file");
        aprops.put("ATTACHMENT NAME", filename);
        aprops.put("ATTACHMENT LOCATION", path);
        aprops.put("ATTACHMENT DISPOSITION", disposition);
        aprops.put("Content-Type", MIMETypeMap.getMimeType(ext));

        // Only the first read, up to 1024 bytes, is used to pick the transfer encoding. If the
        // file cannot be opened, the encoding is guessed from the name instead.
        byte[] buff = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(path);
            fis.read(buff);
            fis.close();
            aprops.put("Content-Transfer-Encoding", MIMETypeMap.getEncoding(buff));
        }
        catch (IOException ioex) {
            aprops.put("Content-Transfer-Encoding", MIMETypeMap.getEncoding(filename));
        }

        AttachmentImpl att = new AttachmentImpl(aprops);
        attachments.addElement(att);
        if (info != null) {
            info.setHasAttachments(attachments.size() > 0);
        }
        return att;
    }

    /**
     * @param mail the message holding the attachment
     * @param props the attachment of that message
     * @param index the index of the attachment in that message
     */
    protected void addAttachment(MailMessage mail, Attachment props, int index) {

        //modify the Content-Type header of this MailMessage
        if (attachments.size() == 0) {
            setHeader("Content-Type", "multipart/mixed");
            addParameter("Content-Type", "boundary", HeaderUtils.buildBoundary());
        }

        Hashtable aprops = new Hashtable(9);
        aprops.put("ATTACHMENT TYPE", "stream");
        aprops.put("ATTACHMENT NAME", props.getName());
        aprops.put("ATTACHMENT LOCATION", mail);
        aprops.put("ATTACHMENT INDEX", new Integer(index));
        aprops.put("ATTACHMENT DISPOSITION", props.getDisposition());
        aprops.put("Content-Type", props.getContentType());
        aprops.put("Content-Transfer-Encoding", ((AttachmentImpl) props).get("Content-Transfer-Encoding"));

        AttachmentImpl att = new AttachmentImpl(aprops);
        attachments.addElement(att);
        if (info != null) {
            info.setHasAttachments(attachments.size() > 0);
        }
    }

    /**
     * Headers get methods
     * <p/>
     *
     * @param type the receivers header
     * @return the receivers
     */
    public String getReceivers(String type) {
        // Bcc is not kept as a header once ShortMessageInfo is set; the info holds it.
        if (type.equals("Bcc") && info != null) {
            return info.getBCC();
        }
        return (String) get(type);
    }

    /**
     * Headers get methods
     * <p/>
     */
    public String getSender() {
        return (String) get("From");
    }

    /**
     * Headers get methods
     * <p/>
     */
    public String getSubject() {
        return (String) get("Subject");
    }

    /**
     * Headers get methods
     * <p/>
     *
     * @return the priority, 3 if missing or unparsable
     */
    public int getPriority() {
        String pr = getHeader("X-Priority");
        
        if (pr == null)
            return 3;
        
        try {
          // Strips RFC 822 comments such as "3 (Normal)". Failures here are ignored and the raw
          // value is parsed.
          pr = HeaderUtils.removeComments(pr);  
        } catch (Exception ex) {}
        
        try  {            
            return Integer.parseInt(pr);
        } catch (Exception e) {
            MailClientActivator.log.error("Error parsing the priority value. The priority value is " + pr, e);
        }
        return 3;
    }

    /**
     * get the character set of the message
     *
     * @return the character set
     */
    public String getCharset() {
        if (isReceived) {
            return alternatives.size() > 0 ? ((PartImpl) alternatives.elementAt(0)).getParameterValue("Content-Type", "charset") : null;
        }
        return getParameterValue("Content-Type", "charset");
    }

    /**
     * get the character set of a specific alternative encoding (received messages only)
     *
     * @param type the content type of the alternative content
     */
    public String getAlternativeCharset(String type) {

        //find the matching content type among all the message alternatives
        PartImpl alt = findAlternative(type);
        if (alt == null) {
            return null;
        }

        //get the character set for the alternative
        return alt.getParameterValue("Content-Type", "charset");
    }

    /**
     * get message text for a specific alternative encoding (received messages only)
     *
     * @param type the content type of the alternative content
     *
     * @throws MailException
     */
    public String getAlternativeMessage(String type) throws MailException {

        //find the matching content type among all the message alternatives
        PartImpl alt = findAlternative(type);
        return getMessage(alt);
    }

    private String getMessage(PartImpl alt) throws MailException {
        byte[] messageContent = getMessageBytes(alt);
        if (messageContent == null) {
            return null;
        }

        // Without a charset parameter the platform default charset decodes the body.
        String charset = alt.getParameterValue("Content-Type", "charset");
        if (charset != null) {
            try {
                return new String(messageContent, charset);
            }
            catch (UnsupportedEncodingException e) {
                throw new MailException("System doesn't support the requested encoding. Use getMessageBytes() instead.", e);
            }
        }
        return new String(messageContent);
    }

    private byte[] getMessageBytes(PartImpl alt) throws MailException {
        if (alt == null) {
            return null;
        }

        InputStream is = null;
        try {
            is = getBody(info.location, info.filename, alt.getBodyOffset(), alt.boundary);

            ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            byte[] buf = new byte[2048];
            int read;
            while ( (read = is.read(buf)) != -1) {
                bos.write(buf, 0, read);
            }

            return bos.toByteArray();

        }
        catch (Exception e) {
            throw new MailException("Error reading message.", e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException io) {
                }
            }
        }
    }

    private PartImpl findAlternative(String type) {
        for (int i = 0; i < alternatives.size(); i++) {
            PartImpl alt = (PartImpl) alternatives.elementAt(i);
            String contentType = alt.getContentType();
            // A part without Content-Type counts as text/plain, the MIME default.
            if (contentType == null)
                contentType = "text/plain";
            if (contentType.equals(type)) {
                return alt;
            }
        }
        return null;
    }

    public byte[] getAlternativeMessageBytes(String type) throws MailException {
        //find the matching content type among all the message alternatives
        PartImpl alt = findAlternative(type);
        return getMessageBytes(alt);
    }

    /**
     * get message text
     * <p/>
     * for received messages returns the first message alternative !!!!
     *
     * @throws MailException
     */
    public String getMessage() throws MailException {
        if (isReceived) {
            PartImpl alt = (alternatives.size() > 0) ? (PartImpl) alternatives.elementAt(0) : null;
            return (alt != null) ? getMessage(alt) : null;
        }
        return message;
    }

    /**
     * get message bytes
     * <p/>
     * for received messages returns the first message alternative !!!!
     *
     * @throws MailException
     */
    public byte[] getMessageBytes() throws MailException {
        if (isReceived) {
            PartImpl alt = (alternatives.size() > 0) ? (PartImpl) alternatives.elementAt(0) : null;
            return (alt != null) ? getMessageBytes(alt) : null;
        }

        try {
            String charset = getParameterValue("Content-Type", "charset");
            if (charset != null && !charset.trim().equals("")) {
                // A non-received message with no text set throws NullPointerException here.
                return message.getBytes(charset);
            }

            return message.getBytes();
        }
        catch (UnsupportedEncodingException e) {
            throw new MailException(e);
        }
    }

    /**
     * get all the alternative content types of received messages
     */
    public String[] getAlternativeTypes() {
        String[] res = new String[alternatives.size()];
        for (int i = 0; i < alternatives.size(); i++) {
            String contentType = ((PartImpl) alternatives.elementAt(i)).getContentType();
            if (contentType == null)
                contentType = "text/plain";
            res[i] = contentType;
        }
        return res;
    }

    /**
     * get all the attachment props
     */
    public Attachment[] getAttachmentInfos() {
        if (attachments == null) {
            return null;
        }

        Attachment[] res = new Attachment[attachments.size()];
        attachments.copyInto(res);
        return res;
    }

     /**
     * @param index the index of the attachment
     * @return the attachment content
     */
    public InputStream getAttachment(int index) throws MailException {
        Attachment att = (Attachment) attachments.elementAt(index);
        return getAttachment(att);
    }

    /**
     * @param att the attachment
     * @return the attachment content
     */
    public InputStream getAttachment(Attachment att) throws MailException {
        AttachmentImpl attImpl = (AttachmentImpl) att;
        String attType = (String) attImpl.get("ATTACHMENT TYPE");

        InputStream is = null;
        try {
            // The type is compared by reference. This works for the literals put in the maps here,
            // but not for an equal string built elsewhere. A null stream is returned for unknown
            // types.
            if (attType == "stream") {
                int i = ((Integer) attImpl.get("ATTACHMENT INDEX")).intValue();
                is = ((MailMessage) attImpl.get("ATTACHMENT LOCATION")).getAttachment(i);
            } else if (attType == "file") {
                is = new FileInputStream((String) attImpl.get("ATTACHMENT LOCATION"));
            } else if (attType == "part") {
                is = getBody(info.location, info.filename, ((Integer) attImpl.get("ATTACHMENT OFFSET")).intValue(), (byte[]) attImpl.get("ATTACHMENT BOUNDARY"));
            }
            return is;
        }
        catch (IOException ioex) {
            throw new MailException("IOException while retreiving attachment.", ioex);
        }
    }

    public String[] getRelatedCids() {
        String[] res = new String[related.size()];
        Enumeration en = related.keys();
        int i = 0;
        while (en.hasMoreElements()) {
            res[i++] = (String) en.nextElement();
        }
        return res;
    }

    public InputStream getRelated(String cid) throws MailException {
        PartImpl att = (PartImpl) related.get(cid);
        try {
            // A message with a stored location needs a storage to resolve it.
            if (storage == null && info.location != null) {
                throw new MailException("Improper method called");
            }
            return getBody(info.location, info.filename, att.getBodyOffset(), att.boundary);
        }
        catch (IOException ioex) {
            throw new MailException("IOException while retreiving attachment.", ioex);
        }
    }

    public String getRelatedType(String cid) throws MailException {
        return ((PartImpl) related.get(cid)).getContentType();
    }

    protected InputStream getBody(String location, String filename, int offset, byte[] boundary)
            throws FileNotFoundException, IOException {
        File f = null;
        if (location != null) {
            // location is relative to the storage root. Without a location, filename is opened as
            // given.
            f = new File(storage.root + File.separator + location, filename);
        } else {
            f = new File(filename);
        }
        MessageReader reader = new MessageReader(new FileInputStream(f), offset, boundary);
        return reader.getBody();
    }

    public void removeAttachment(int index) {
        attachments.removeElementAt(index);
        if (info != null) {
            info.setHasAttachments(attachments.size() > 0);
        }
    }

    public void removeAttachment(Attachment properties) {
        attachments.removeElement(properties);
        if (info != null) {
            info.setHasAttachments(attachments.size() > 0);
        }
    }

    /**
     * get the date of message sending
     *
     * @return the sending date
     */
    public long getSentDate() {
        return getDateHeader("Date");
    }

    /**
     * get the date of message reception (only applied to received messages)
     *
     * @return the reception date
     */
    public long getReceivedDate() {
        return getDateHeader("Received");
    }

    /**
     * @param storage the storage of the message
     */
    public void setStorage(StorageImpl storage) {
        this.storage = storage;
    }

    /**
     * used when loading mail messages(protected)
     */
    protected void addAlternative(PartImpl alt) {
        alternatives.addElement(alt);
    }

    /**
     * used when loading mail messages(protected)
     */
    protected void addAttachment(PartImpl att) {
        Hashtable aprops = new Hashtable(15);
        aprops.put("ATTACHMENT TYPE", "part");
        aprops.put("ATTACHMENT NAME", att.getAttachmentFilename());
        aprops.put("ATTACHMENT DISPOSITION", att.getDisposition());
        aprops.put("ATTACHMENT SIZE", new Integer(att.getSize()));
        aprops.put("ATTACHMENT OFFSET", new Integer(att.getBodyOffset()));
        aprops.put("Content-Type", att.getContentType());
        if (att.boundary != null) {
            aprops.put("ATTACHMENT BOUNDARY", att.boundary);
        }
        String encoding = ((HeadersImpl) att).getHeader("Content-Transfer-Encoding");
        if (encoding != null) {
            aprops.put("Content-Transfer-Encoding", encoding);
        }

        AttachmentImpl impl = new AttachmentImpl(aprops);
        attachments.addElement(impl);
        // The flag is set to true directly, as this only ever adds.
        if (info != null) {
            info.setHasAttachments(true);
        }
    }

    /**
     * used when loading mail messages (restricted)
     */
    protected void addRelated(PartImpl att) {
        String tmp = ((HeadersImpl) att).getHeader("Content-ID");
        if (tmp != null) {
            // The Content-ID's first and last chars, usually angle brackets, are dropped to form
            // the key. An ID shorter than 2 chars throws.
            related.put(tmp.substring(1, tmp.length() - 1), att);
        } else {
            // parts without a Content-ID are kept as attachments
            addAttachment(att);
        }
    }

    /**
     * protected
     * <p/>
     *
     * @param info the short info of the message
     */
    protected void setSMInfo(ShortMessageInfoImpl info) {
        this.info = info;
        // Syncs the attachment flag with what was added before the info existed. A pending
        // setReadOnly call is passed on once.
        info.setHasAttachments(attachments.size() > 0);
        // synch the readonly
        if (isReadOnlySet) {
           info.setReadOnly(readOnly);
           isReadOnlySet = false;
        }
    }

    /**
     * protected
     * <p/>
     *
     * @return the short info of the message
     */
    protected ShortMessageInfoImpl getSMInfo() {
        return info;
    }

    protected Vector getAllReceivers() {
        Vector res = new Vector();
        fillReceivers(getReceivers("To"), res);
        fillReceivers(getReceivers("Cc"), res);
        fillReceivers(getReceivers("Bcc"), res);
        return res;
    }

    //fills the vector with the addresses from the rec string
    private static void fillReceivers(String rec, Vector to) {
        int current = 0;
        boolean escaped = false;
        boolean quoted = false;
        boolean added = false;

        if (rec == null || rec.trim().equals("")) {
            return;
        }

        StringBuffer mail = new StringBuffer();
        while (current < rec.length()) {
            // The char after a backslash is skipped entirely, in or out of quotes.
            if (escaped) {
                current++;
                escaped = false;
                continue;
            }

            char c = rec.charAt(current);
            if (quoted) {
                if (c == '\\') { //escape in a quoted local part
                    escaped = true;
                }
                if (c == '"') {
                    quoted = false;
                }
                current++;
                continue;
            }
            switch (c) {
                case '"':
                    quoted = true;
                    break;
                case ',':
                case '>':
                    // added stops the ',' after a '>' from adding the same address twice, since
                    // the buffer is already cleared by '>'.
                    if (!added && mail.length() > 0) {
                        to.addElement(mail.toString());
                    }
                    mail.setLength(0);
                    added = true;
                    break;
                case '<':
                    mail.setLength(0);
                    break;
                case '\\':
                    escaped = true;
                    break;
                case ' ':
                    break;
                default:
                    mail.append(c);
                    added = false;
            }
            current++;
        }

        // A trailing bare address has no ',' or '>' after it and is added here.
        if (!added && mail.length() > 0) {
            to.addElement(mail.toString());
        }
    }

    /**
     * @see MailMessage#setReadOnly(boolean)
     *
     * The value is kept in sync with the ShortMessageInfo of the message; if no info is set yet,
     * it is passed on when the info is set.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        if (info != null) {
            info.setReadOnly(readOnly);
        } else {
            isReadOnlySet = true;
        }
    }

    /**
     * @see MailMessage#isReadOnly()
     */
    public boolean isReadOnly() {
        // Once an info is set, its read-only flag wins over the local field.
        if (info != null) {
            return info.isReadOnly();
        }
        return readOnly;
    }
}
