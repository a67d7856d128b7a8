/*
 * Holds summary fields for one mail message, filled either from parsed headers by the protected
 * constructor or from a stream by readObject, and written back by writeObject in the same field
 * order. Header parsing sets sender, recipients, subject, dates, priority and a local message ID
 * that falls back through several sources. The filename and downloaded fields decide whether the
 * message counts as persisted or stored. persistentDownloaded keeps the downloaded flag as last
 * written or read.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.mailclient.ShortMessageInfo;
import com.zalnoren.mbs.services.mime.Headers;
import com.zalnoren.mbs.services.mime.utils.HeaderUtils;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ShortMessageInfoImpl implements ShortMessageInfo, Externalizable{

	/**
	 * Written as the first byte of each record.
	 */
	private static final byte SERIALIZATION_VERSION = 2; 
	private boolean hasAttachments = false; 
	private boolean read = false; 
	private boolean flagged = false; 
	private long sentDate; 
	private long receivedDate; 
	private long size; 
	/**
	 * Kept when X-Priority is missing, empty or not a number.
	 */
	private int priority = 3; 
	private String from; 
	private String to; 
	private String cc; 
	/**
	 * Never set from headers, so it stays empty unless setBCC is called or a record is read.
	 */
	private String bcc = ""; 
	private String subject; 
	private int msgNum; 
	/**
	 * A non-null filename marks the message as persisted; neither this nor location is serialized.
	 */
	protected String location = null; 
	protected String filename = null; 
	private String msgID; 
	private String uidl; 
	private boolean downloaded = false; 
	/**
	 * Copy of downloaded taken at the last writeObject or readObject, and reported by
	 * isSavedAsDownloaded.
	 */
	private boolean persistentDownloaded = false; 

	/**
	 * uidl is assigned before loadHeaders because it is one of the message ID fallbacks.
	 */
	protected ShortMessageInfoImpl(Headers headers, long size, int msgNum, String uidl){
		this.size = size;
		this.msgNum = msgNum;
		this.uidl = uidl;
		loadHeaders(headers);
		String ctype = headers.getHeader("Content-Type");
		// Only multipart/mixed counts as having attachments; alternative or related messages do
		// not.
		setHasAttachments((ctype != null && headers.
				getHeader("Content-Type").startsWith("multipart/mixed")));
	}

	protected ShortMessageInfoImpl(){

	}
	/**
	 * Defaults to true and is not serialized, so an object filled by readObject keeps whatever
	 * value it already holds.
	 */
	private boolean isReadOnly = true; 
	private void loadHeaders(Headers headers){
		from = headers.getHeader("From");
		to = headers.getHeader("To");
		cc = headers.getHeader("Cc");
		subject = headers.getHeader("Subject");

		sentDate = headers.getDateHeader("Date");

		receivedDate = headers.getDateHeader("Received");

		String sPriority = headers.getHeader("X-Priority");
		if(sPriority != null){
			try{
				// Comments are removed and whitespace trimmed before parsing; any exception is
				// swallowed, leaving the earlier value (3 by default).
				sPriority = HeaderUtils.removeComments(sPriority).trim();
				if(!sPriority.equals(""))
					priority = (new Integer(sPriority)).intValue();
			}catch (Exception e){}    
		}

		msgID = headers.getHeader("Message-ID");
		// Fallback order is Message-ID, x-qmail-scanner-message-id, resent-message-id, the UIDL,
		// then a generated ID; generateID relies on sentDate, which is set earlier in this method.
		if(msgID == null){
			msgID = headers.getHeader("x-qmail-scanner-message-id");
			if(msgID == null){
				msgID = headers.getHeader("resent-message-id");
			}
			if(msgID == null){
				if(uidl != null){
					msgID = uidl;
				}
				else{
					msgID = generateID(getSentDate()/1000, getFrom()); 
				}
			}
		}
	}
	
	/**
	 * Builds <seconds.sender>; for example, a sentDate of 5000 ms with from set to sender gives
	 * <5.sender>, and a null from appears as the text null.
	 */
	private String generateID(long date, String from){
		StringBuffer res = new StringBuffer();
		res.append("<");
		res.append(date);
		res.append(".");
		res.append(from);
		res.append(">");
		return res.toString();
	}

	public void setHasAttachments(boolean hasAttachments){
		this.hasAttachments = hasAttachments;
	}

	public boolean hasAttachments(){
		return hasAttachments;
	}

	public void setReadState(boolean read){
		this.read = read;
	}

	public boolean getReadState(){
		return read;
	}
	public void setSentDate(long sentDate){
		this.sentDate = sentDate;
	}

	public long getSentDate(){
		return sentDate;
	}
	public void setReceivedDate(long receivedDate){
		this.receivedDate = receivedDate;
	}
	public long getReceivedDate(){
		return receivedDate;
	}
	public void setFrom(String from){
		this.from = from;
	}
	public String getFrom(){
		return from;
	}
	public void setTo(String to){
		this.to = to;
	}
	public String getTo(){
		return to;
	}

	public String getCC(){
		return cc;
	}
	public void setCC(String cc){
		this.cc = cc;
	}

	protected String getBCC() {
		return bcc;
	}
	protected void setBCC(String bcc) {
		this.bcc = bcc;
	}
	public void setSubject(String subject){
		this.subject = subject;
	}
	public String getSubject(){
		return subject;
	}
	public void setPriority(int priority){
		this.priority = priority;
	}
	public int getPriority(){
		return priority;
	}

	public String getLocalMessageID(){
		return msgID;
	}
	public boolean isFlagged(){
		return flagged;
	}
	public void setFlagged(boolean flagged){
		this.flagged = flagged;
	}
	public void setSize(long size){
		this.size = size;
	}
	public long getSize(){
		return size;
	}

	/**
	 * Stored needs both a filename and the downloaded flag, while isPersistent needs only the
	 * filename.
	 */
	public boolean isStored(){
		return filename != null && isDownloaded();
	}

	protected String getLocation(){
		return location;
	}
	protected void setLocation(String location){
		this.location = location;
	}

	protected String getFilename(){
		return filename;
	}

	protected void setFilename(String name){
		filename = name;
	}

	protected int getMessageNumber(){
		return msgNum;
	}

	protected void setMessageNumber(int msgNumber){
		msgNum = msgNumber;
	}

	protected void setLocalMessageID(String ID){
		msgID = ID;
	}

	protected void setUIDL(String newUIDL){
		uidl = newUIDL;
	}

	/**
	 * The stream has no field tags, so this order must match readObject exactly; location,
	 * filename and isReadOnly are not written.
	 */
	public synchronized void writeObject(OutputStream out) throws Exception{
		PDataStream.writeByte(SERIALIZATION_VERSION, out);
		PDataStream.writeBoolean(hasAttachments, out);
		PDataStream.writeBoolean(read, out);
		PDataStream.writeBoolean(flagged, out);
		PDataStream.writeLong(sentDate, out);
		PDataStream.writeLong(receivedDate, out);    
		PDataStream.writeLong(size, out);
		PDataStream.writeInt(priority, out);
		PDataStream.writeString(from, out);
		PDataStream.writeString(to, out);
		PDataStream.writeString(cc, out);
		PDataStream.writeString(bcc, out);
		PDataStream.writeString(subject, out);
		PDataStream.writeString(msgID, out);
		PDataStream.writeInt(msgNum, out);
		PDataStream.writeString(uidl, out);

		PDataStream.writeBoolean(downloaded, out);
		// After the write, the remembered saved state matches the in-memory flag.
		persistentDownloaded = isDownloaded();
	}

	public synchronized void readObject(InputStream is) throws Exception{
		// The version byte is consumed so the fields after it line up.
		PDataStream.readByte(is);
		hasAttachments = PDataStream.readBoolean(is);
		read = PDataStream.readBoolean(is);
		flagged = PDataStream.readBoolean(is);    
		sentDate = PDataStream.readLong(is);
		receivedDate = PDataStream.readLong(is);
		size = PDataStream.readLong(is);
		priority = PDataStream.readInt(is);
		from = PDataStream.readString(is);
		to = PDataStream.readString(is);
		cc = PDataStream.readString(is);
		bcc = PDataStream.readString(is);
		subject = PDataStream.readString(is);
		msgID = PDataStream.readString(is);
		msgNum = PDataStream.readInt(is);
		uidl = PDataStream.readString(is);
		downloaded = PDataStream.readBoolean(is);
		persistentDownloaded = isDownloaded();
	}

	/**
	 * Matches on local message ID; UIDLs are compared only when both sides have one. A null ID on
	 * either side is never equal. hashCode uses the local message ID only, to match.
	 */
	public boolean equals(Object o){
		if(o != null && o instanceof ShortMessageInfoImpl){
			ShortMessageInfoImpl smi = (ShortMessageInfoImpl)o;
			if(smi.getLocalMessageID() != null && msgID != null){
				if(!smi.getLocalMessageID().equals(msgID))
					return false;
				if(smi.getUIDL() != null && uidl != null)
					return smi.getUIDL().equals(uidl);
				return true;
			}
		}
		return false;
	}

	public int hashCode(){
		return msgID == null ? 0 : msgID.hashCode();
	}

	public String toString(){
		StringBuffer buff = new StringBuffer("[SMI] ");
		buff.append("From: ").append(from).append(
		"; Subject: ").append(subject).append(
		"; Received: ").append(receivedDate);
		return buff.toString();
	}
	public boolean isReadOnly(){
		return isReadOnly;
	}

	public void setReadOnly(boolean readOnly){
		this.isReadOnly = readOnly;
	}

	public String getUIDL(){
		return uidl;
	}

	public boolean isPersistent(){
		return filename != null;
	}

	protected void setDownloaded(boolean downloaded){
		this.downloaded = downloaded;
	}

	private boolean isDownloaded(){
		return downloaded;
	}

	/**
	 * When not persisted, this prints a stack trace without throwing and still returns the
	 * remembered flag.
	 */
	protected boolean isSavedAsDownloaded(){
		if(!isPersistent()){
			new  Exception(
					"Asked for persistent downloaded status without " + 
			"being persisted").printStackTrace();
		}
		return persistentDownloaded;
	}
}
