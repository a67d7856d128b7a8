/*
 * Reads a captured RTSP byte dump from disk and prints each message in it to standard output, as a
 * diagnostic tool started from main. decode opens the file and pulls one message at a time through
 * Utils.readResponseMessage or Utils.readRequestMessage, depending on the direction flag. It
 * prints either the full message or just its type name. Interleaved messages on channels 0 and 2
 * are parsed again as RTP packets before printing, and the number of messages read is printed at
 * the end.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Decodes raw RTSP dump file.
 */
public class RTSPFileDecoder {

	public static void decode(File file, boolean input, boolean shortDump) {
		if (!file.exists()) {
			System.out.println("File not exist: " + file.getAbsolutePath());
			return;
		}

		System.out.println("START DECODING: " + file.getAbsolutePath() + " input: " + input
				+ " short: " + shortDump);
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			Object obj = null;
			int counter = 0;
			// The loop ends only when a reader returns null or throws; an exception is printed by
			// the catch below and ends decoding without the final count line.
			while (true) {
				if (input) {
					obj = Utils.readResponseMessage(in);
				} else {
					obj = Utils.readRequestMessage(in);
				}
				if (obj == null) {
					// end of file
					break;
				}
				counter++;

				if (obj instanceof RTSPMessageRequest) {
					if (!shortDump) {
						System.out.println("\r\n==================\r\n" + obj);
					} else {
						System.out.println("\r\n==================\r\n" + "RTSPMessageRequest");
					}
				} else if (obj instanceof RTSPMessageResponse) {
					if (!shortDump) {
						System.out.println("\r\n==================\r\n" + obj);
					} else {
						System.out.println("\r\n==================\r\n" + "RTSPMessageResponse");
					}
				} else if (obj instanceof TCPInterleavedMessage) {
					TCPInterleavedMessage message = (TCPInterleavedMessage) obj;
					if (!shortDump) {
						int channel = message.getChannel();
						// Only channels 0 and 2 are decoded as RTP; data on any other channel is
						// printed through the interleaved message's own toString.
						if (channel == 0 || channel == 2) {
							// rtp message
							RTPMessage rtp = RTPMessageFull.read(message.getData());
							System.out.println("\r\n==================\r\n" + ("channel:" + channel)
									+ "\r\n" + rtp);
						} else {
							System.out.println("\r\n==================\r\n" + obj);
						}

					} else {
						System.out.println("\r\n==================\r\n" + "TCPInterleavedMessage");
					}
				} else {
					// Any other object type from the readers is printed under an ERROR banner and
					// counted like a normal message.
					System.out.println("\r\n=======ERROR======\r\n" + obj);
				}
			}
			System.out.println("FINISHED. Frames size: " + counter);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Errors from closing are swallowed so they cannot replace an exception already being
			// handled.
			try {
				in.close();
			} catch (Exception e) {
			}
			in = null;
		}
	}

	public static void main(String[] args) {
		boolean input = true;
		boolean shortDebug = false;
		String file = null;
		// Both a file path and a direction are required; a third argument is optional.
		if (args == null || args.length < 2) {
			System.out.println("Missing arguments < file> <input|output>");
			return;
		}
		file = args[0];
		// Only the exact word "input" selects response parsing; any other second argument, such as
		// "output", reads requests.
		input = "input".equals(args[1]);
		if (args.length > 2) {
			// Only the exact word "short" turns on type-only printing; anything else keeps the
			// full dump.
			shortDebug = "short".equals(args[2]);
		}
		decode(new File(file), input, shortDebug);

	}

}
