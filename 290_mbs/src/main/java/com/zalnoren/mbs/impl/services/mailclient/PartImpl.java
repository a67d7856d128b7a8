/*
 * Parses one MIME part, and through recursion its subparts, from a MessageReader, recording the
 * starting offset, raw and decoded byte counts and a type code. Each leaf part is then filed with
 * the MailMessageImpl as an alternative body, a related part or an attachment. A multipart part
 * builds one child per sub-reader, links it back through parent, and passes its own type down so
 * the child can classify itself. Headers come from the inherited HeadersImpl, which getHeaders
 * returns as the Dictionary.
 */
package com.zalnoren.mbs.impl.services.mailclient;

import com.zalnoren.mbs.services.mime.HeadersImpl;
import com.zalnoren.mbs.services.mime.MessageReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Vector;

public class PartImpl extends HeadersImpl implements Part{

	/**
	 * Type codes: a multipart stores MIX, ALT or REL from its subtype, and a leaf stores the role
	 * it was filed under.
	 */
	private static final int SIM = 0; 
	private static final int MIX = 1; 
	private static final int ALT = 2; 
	private static final int REL = 4; 
	private static final int ATT = 8; 
	private static final int INL = 16; 
	/**
	 * Taken before readHeaders, so it is the reader offset at the start of the part's headers.
	 */
	protected int offset; 
	/**
	 * Raw bytes the reader consumed for the content (for a multipart, all its children); size
	 * holds the decoded byte count.
	 */
	protected int encsize; 
	protected int size; 
	protected int type; 
	protected boolean multipart; 
	protected PartImpl[] children; 
	protected byte[] boundary; 
	protected PartImpl parent; 
	/**
	 * One-based index among siblings, used to build fallback filenames.
	 */
	private int position; 
	protected PartImpl(){

	}

	protected void load(MessageReader reader, int parentType, int partPos, 
			MailMessageImpl mm, boolean skipAttachments) throws IOException{
		if(MailClientActivator.LOG_DEBUG)
			MailClientActivator.log.debug("Load part from the given message reader.", null);
		position = partPos + 1;
		offset = reader.getMessageOffset();
		reader.readHeaders(this, true);
		boundary = reader.getParentBoundary();
		boolean contentRead = false;
		String cType = getHeader("Content-Type");
		multipart = (cType != null && cType.startsWith("multipart")) ? true : 
			false;
		if(multipart){
			if(MailClientActivator.LOG_DEBUG){
				MailClientActivator.log.debug("Load multiparts for the given part.", null);
			}
			Vector parts = new Vector(4);
			int partNum = 0;
			int start = reader.getAllBytesRead();
			while(reader.hasMoreParts()){
				MessageReader newReader = reader.readNextPart();
				if(newReader == null)
					break;
				// Depends only on cType, and is passed to each child as parentType; a multipart
				// with no readable children keeps type 0 (SIM).
				type = MIX;
				if(cType.startsWith("multipart/alternative")){
					type = ALT;
				}else if(cType.startsWith("multipart/related")){
					type = REL; 
				}
				PartImpl p = new PartImpl();
				p.parent = this;
				p.load(newReader, type, partNum,  mm, skipAttachments);
				parts.addElement(p);
				partNum++;
			}
			children = new PartImpl[parts.size()];
			parts.copyInto(children);
			encsize = reader.getAllBytesRead() - start;
			contentRead = true;
			return;
		}		
		String disp = null;
		// Under alternative every part is an alternative; under related the first part is the
		// alternative and later ones are related; otherwise an attachment disposition wins, then a
		// first part is the simple body and later parts are filed as inline attachments.
		switch(parentType){
		case ALT:
			type = ALT;
			if(MailClientActivator.LOG_DEBUG)
				MailClientActivator.log.debug("Load alternative part.", null);
			mm.addAlternative(this);
			break;
		case REL:
			if(partPos == 0){
				type = ALT;
				if(MailClientActivator.LOG_DEBUG)
					MailClientActivator.log.debug("Load related alternative part.", null);
				mm.addAlternative(this);
				break;
			}
			type = REL;
			if(MailClientActivator.LOG_DEBUG)
				MailClientActivator.log.debug("Load related part.", null);
			readContents(reader);
			contentRead = true;
			mm.addRelated(this);
			break;
		default:
			disp = getHeader("Content-Disposition");
			if(disp != null && disp.startsWith("attachment")){ 
				type = ATT;
				if(MailClientActivator.LOG_DEBUG)
					MailClientActivator.log.debug("Load attachments.", null);	
				if(skipAttachments)
					reader.skipContents();
				readContents(reader);
				contentRead = true;
				mm.addAttachment(this);
				break;
			}
			if(partPos == 0){
				type = SIM;
				if(MailClientActivator.LOG_DEBUG)
					MailClientActivator.log.debug("Load simple body.", null);
				mm.addAlternative(this);
				break;
			}
			type = INL;
			if(MailClientActivator.LOG_DEBUG)
				MailClientActivator.log.debug("Load inline body.", null);
			if(skipAttachments)
				reader.skipContents();
			readContents(reader);
			contentRead = true;
			mm.addAttachment(this);
			break;
		}
		// Alternative and simple-body parts reach here unread, so they are measured now.
		if(!contentRead)
			readContents(reader);
		reader.close();
	}

	/**
	 * Drains the decoded body only to count it; if the reader consumes 4000 raw bytes that decode
	 * to 3000, encsize is 4000 and size 3000.
	 */
	private void readContents(MessageReader reader) throws IOException{
		int start = reader.getAllBytesRead();
		int decryptedSize = 0;
		InputStream input = reader.getBody();
		byte[] buf = new byte[4096];
		int read = 0;
		while((read = input.read(buf)) != -1)
			decryptedSize += read;
		encsize = reader.getAllBytesRead() - start;
		size = decryptedSize;
		
	}

	public int  getBodyOffset(){
		return offset;
	}

	public String  getContentType(){
		return getHeader("Content-Type");
	}

	/**
	 * A missing header, or any value not starting with inline, is reported as attachment.
	 */
	public String getDisposition(){
		String disp = getHeader("Content-Disposition");
		if(disp != null && disp.startsWith("inline"))
			return "inline";
		return "attachment";    
	}

	/**
	 * With no filename or name parameter, builds a path of positions from the outermost ancestor
	 * down: the second child of a part at position 1, whose parent is also at 1, gives Part 1.1.2.
	 */
	public String getAttachmentFilename(){
		String filename = 
		getParameterValue("Content-Disposition", "filename");
		if(filename == null)
			filename = 
			getParameterValue("Content-Type", "name");
		if(filename == null){
			StringBuffer buf = new StringBuffer();
			buf.append(position);
			for(PartImpl current = parent; current != null; 
				current = current.parent){
				buf.insert(0, '.');
				buf.insert(0, current.position);
			}
			buf.insert(0, "Part ");
			filename = buf.toString();
		}
		return filename;
	}

	public Dictionary getHeaders(){
		return this;
	}

	public Part[] getInnerParts(){
		return children;
	}

	public boolean isMultipart(){
		return multipart;
	}

	protected int getEncryptedSize(){
		return encsize;
	}

	protected int getSize(){
		return size;
	}
}
