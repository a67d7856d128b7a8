/*
 * Keeps a TCP connection to a JSON server on localhost and exchanges framed packets over it.
 * startIt opens the socket and its buffered streams, then starts a thread that executes run().
 * That thread reads frames made of a zero marker byte, a four-byte little-endian length and a
 * payload, decodes the payload as UTF-8 and passes it to the JSONRPCProcessor. sendRequest writes
 * frames in the same format, and the streams stay null until startIt has run. The reader thread
 * and callers share the running flag; stopIt clears it and closes the streams and socket.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.json.processor;

import com.zalnoren.mbs.impl.services.bluetooth.le.driver.tinyb.BtleDriverConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketClient implements Runnable {
	
	private static final Logger LOG = LoggerFactory.getLogger(SocketClient.class);
	
	static final String UTF_8 = "utf-8";
	
	/**
	 * Volatile because the reader thread writes it while other threads read it in sendRequest and
	 * stopIt.
	 */
	private volatile boolean running = true;
	
	private JSONRPCProcessor jsonProcessor;
	
    private Socket socket;
    
    private BufferedInputStream bis;
    
    private BufferedOutputStream bos;

	/**
	 * Constructor for instantiating the processor.
	 * 
	 * @param jsonProcessor
	 *            json processor which will be responsible for sending requests
	 *            and receiving the corresponding responses.
	 */
	public SocketClient(JSONRPCProcessor jsonProcessor, BtleDriverConfiguration bc) {
		this.jsonProcessor = jsonProcessor;
	}
	
	/**
	 * Connect to the JSON server and start the reader thread.
	 * @throws IOException
	 */
	public void startIt(int jsonSocketPort) throws IOException {
        this.running = true;
        this.socket = new Socket("localhost", jsonSocketPort);
        this.bis = new BufferedInputStream(socket.getInputStream());
        this.bos = new BufferedOutputStream(socket.getOutputStream());
        LOG.info("Connection to JSON server established!");
        Thread th = new Thread(this, "[BLE] JSON Socket Client");
        th.start();
	}
	
	/**
	 * Send JSON encoded packet to the remote JSON server.
	 * @throws IOException in case the socket client is not running
	 * @param data
	 */
	public void sendRequest(byte[] data) throws IOException {
		if (!running) {
			throw new IOException("Socket client not running at the moment!");
		} else {
			// Every frame starts with the 0 marker, because run() only reads a length after it
			// sees a 0 byte.
			bos.write(0);
	        writeLength(data.length, bos);
	        bos.write(data, 0, data.length);
	        bos.flush();
			LOG.debug("[SocketClient] Packet sent {} at time {}", new String(data), System.currentTimeMillis());
		}
	}
	
	/**
	 * Process data correctly and delegate to the JSON processing component.
	 * @param aJsonData
	 */
	public void processRemoteData(byte[] aJsonData) {
		String jsonDataStr = null;
		try {
			// Packets are decoded as UTF-8 before they reach the processor.
			jsonDataStr = new String(aJsonData, UTF_8);
			LOG.debug("[SocketClient] remote jsonData received {} at time {}", jsonDataStr, System.currentTimeMillis());
			jsonProcessor.receiveServerPacket(jsonDataStr);
		} catch (UnsupportedEncodingException e) {
			// log it - really cannot proceed without that charset.
			LOG.error("Necessary charset {} is not supported! Can not convert received data!", UTF_8, e);
		}
	}

	@Override
	public void run() {
		LOG.debug("[SocketClient] running!");
		while (running) {
			try
			{
				int magic = bis.read();						
				if (magic == -1)
				{
		            throw new EOFException();
				}
				// Any byte other than 0 is skipped, and the loop reads the next byte in its search
				// for a frame marker.
				if (magic == 0)
				{
					int len = readLength(bis); 
					// The configured maximum stops a large length from allocating an equally large
					// array before any payload bytes arrive.
					if (len > JSONRPCServerHandler.getDriverConfig().jsonMaxBufferSize())
					{
						throw new IOException("Read packet length " + len + "exceeded max buffer size: " + JSONRPCServerHandler.getDriverConfig().jsonMaxBufferSize());
					}
					long startTime = System.currentTimeMillis();
					byte[] dataPacket = readFully(bis, len);
					// Catching Throwable here means a packet that fails to process is only logged
					// and does not end the reader loop.
					try {
						processRemoteData(dataPacket);
					} catch (Throwable t) {
						LOG.error("Unexpected error while processing remote data {}", dataPacket, t);
					}
					LOG.debug("[Measure][SocketClient] Time to read and process packet {}", (System.currentTimeMillis() - startTime));
				}
			}
			catch (EOFException eofe)
			{
				// The client is marked not running, so later sendRequest calls throw IOException
				// instead of writing to a dead connection.
				LOG.warn("Read -1 while waiting for json messages! Exitting current SocketClient Thread.", eofe);
				running = false;
				return;
			}
			catch (IOException ioe)
			{
				LOG.error("Server is closed! Exiting the SocketClient Thread!", ioe);
				running = false;
				return;
			}
		}		
	}
	
	/**
	 * Stop the socket client and close all of its sources.
	 */
	public void stopIt() {
		LOG.debug("[SocketClient] JSON RPC Client stopIt called.");
		running = false;
		// If startIt never ran, the socket and streams are all null, so there is nothing to close.
		if (socket == null)
		{
			return;
		}
		try
		{
			bis.close();
		}
		catch (IOException ioe)
		{
			LOG.error("Error while stopping SocketClient!", ioe);
		}
		try
		{
			bos.close();
		}
		catch (IOException ioe)
		{
			LOG.error("Error while stopping SocketClient!", ioe);
		}
		try
		{
			socket.close();
		}
		catch (IOException ioe)
		{
			LOG.error("Error while stopping SocketClient!", ioe);
		}
	}
	
	/**
	 * Writes the least significant byte first; for example 300 (0x12C) goes out as 0x2C, 0x01,
	 * 0x00, 0x00.
	 */
	public static void writeLength(int length, OutputStream out) throws IOException 
    {
        if (length < 0)
        {
        	throw new IllegalArgumentException("Only posisitve integer parameters are expected! Received: " + length);
        }
        // little-endian, 4 bytes
        out.write((length)     & 0xFF);
        out.write((length>>>8) & 0xFF);
        out.write((length>>>16) & 0xFF);
        out.write((length>>>24) & 0xFF);
    }
	
	/**
	 * Rebuilds the value that writeLength wrote, so the bytes 0x2C, 0x01, 0x00, 0x00 give 300.
	 * Only the last byte is checked for -1, because once the stream has ended, every later read
	 * also returns -1.
	 */
	public static int readLength(InputStream in) throws IOException 
    {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if (ch4 == -1) {
        	throw new EOFException("Socket closed!");
        }
        return  (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1);
    }
	
    /**
     * A single read may return fewer bytes than requested, so this loops and moves the offset
     * forward after each partial read until the array is full. A length of zero returns an empty
     * array without reading.
     */
    public static byte[] readFully(InputStream in, int length) throws IOException 
    {
        byte[] data = new byte[length];
        int totalRead = 0;
        int bufferOffs = 0;
        while (totalRead < length) {
        	int lastRead = in.read(data, bufferOffs, length - totalRead);
        	if (lastRead == -1) {
        		throw new EOFException();
        	}
        	if (lastRead > 0)
        	{
	            totalRead += lastRead;
	            bufferOffs += lastRead;
        	}
        }
        return data;
    }

}
