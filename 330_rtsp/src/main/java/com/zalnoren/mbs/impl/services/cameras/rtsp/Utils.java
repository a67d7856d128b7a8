/*
 * Reads RTSP traffic from a stream, parses RTSP request and header values, and builds replies. The
 * read methods take the first byte of each message themselves and pass it to the
 * interleaved-frame, request or response parser, which must then go on from the second byte. The
 * helpers below read fixed-length bodies and CR LF lines, parse camera paths, query strings and
 * the Transport header, build reply headers, format bytes as hex and extract big-endian numbers.
 * Nothing holds state between calls, so every method is static and can be called in any order.
 */
package com.zalnoren.mbs.impl.services.cameras.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Utils implements RTSPConstants {

    /**
     * Option prefixes found with startsWith; the part after each prefix must have the form
     * number-number, which parsePorts splits.
     */
    private static final String INTERLEAVED = "interleaved=";
    private static final String CLIENT_PORT = "client_port=";
    private static final String SERVER_PORT = "server_port=";
    /**
     * Delivery words match only as a whole token, with exact case.
     */
    private static final String UNICAST = "unicast";
    private static final String MULTICAST = "multicast";

    /**
     * Returns null only when the stream ends before the first byte; a '$' starts an interleaved
     * binary frame, and any other byte is handed to the request parser as the start of its text.
     */
    public static Object readRequestMessage(InputStream inStream)
            throws Exception {
        int first = inStream.read();
        if (first == -1) {
            return null;
        }
        Object request = null;
        if (first == '$') {
            request = TCPInterleavedMessage.read(inStream, false);
        } else {
            request = RTSPMessageRequest.read(inStream, first);
        }
        return request;
    }

    public static Object readResponseMessage(InputStream inStream)
            throws Exception {
        int first = inStream.read();
        if (first == -1) {
            return null;
        }
        // The byte already taken is passed on because the stream cannot give it back.
        return readResponseMessage0(inStream, first);
    }

    /**
     * Returns null if EOS is reached.
     * 
     * @param inStream
     * @param first
     *            the first byte of the message, already read
     * @return the read message
     * @throws Exception
     */
    public static Object readResponseMessage0(InputStream inStream, int first)
            throws Exception {
        Object response = null;
        // The sub-parsers return null when the stream ends, and that null is passed up. A bad
        // frame or response becomes an RTSPUnknownMessage, so the caller can skip it and keep
        // reading.
        if (first == '$') { // Interleaved TCP message
            response = TCPInterleavedMessage.read(inStream, false);
            if (response == null) {
                return null;
            }
            if (((TCPInterleavedMessage) response).isBadMessage()) {
                Logger.warning("SKIP wrong TCPInterleavedMessage");
                return new RTSPUnknownMessage();
            }
        } else if (first == 'R') { // RTSP response
            // Status lines begin with "RTSP/", so 'R' is the only first byte treated as a
            // response.
            response = RTSPMessageResponse.read(inStream, first);
            if (response == null) {
                return null;
            }
            if (((RTSPMessageResponse) response).isBadMessage()) {
                Logger.warning("SKIP wrong RTSPMessageResponse");
                return new RTSPUnknownMessage();
            }
        } else {
            // The unexpected byte is already used up; it is logged only in debug mode, and the
            // caller gets an unknown message either way.
            if (Logger.isDebugOn()) {
                Logger.warning("Unexpected start of message: " + first);
            }
            return new RTSPUnknownMessage();
        }
        return response;
    }

    /**
     * Reads dataLenght bytes from the stream.
     * TODO memory saving version
     * 
     * @param in
     * @param dataLenght
     * @return the read bytes
     * @throws IOException
     */
    public static byte[] readData(InputStream in, int dataLenght)
            throws IOException {
        if (dataLenght < 0) {
            throw new IOException("Invalid data length: " + dataLenght);
        }
        if (dataLenght == 0) {
            return new byte[0];
        }
        // Reads at most 512 bytes per call and loops because read may return fewer; for 1300 bytes
        // the calls ask for 512, 512 and 276.
        int buffSize = 512;
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                Math.min(dataLenght, buffSize));
        byte[] buffer = new byte[buffSize];
        int total = 0;
        while (total < dataLenght) {
            int read = in.read(buffer, 0,
                    Math.min(buffSize, dataLenght - total));
            // A short stream is an error rather than a partial result, so callers always get
            // exactly dataLenght bytes.
            if (read == -1) {
                throw new EOFException("End of stream after " + total
                        + " of " + dataLenght + " bytes");
            }
            out.write(buffer, 0, read);
            total += read;
        }
        return out.toByteArray();
    }

    /**
     * Reads dataLenght bytes and decodes them with the given encoding.
     * 
     * @param in
     * @param dataLenght
     * @param encoding
     * @return the decoded content
     * @throws IOException
     */
    public static String readContent(InputStream in, int dataLenght,
            String encoding) throws IOException {
        // An unknown encoding name throws UnsupportedEncodingException, which is an IOException,
        // after the bytes have already been used up.
        byte[] data = readData(in, dataLenght);
        return new String(data, encoding);
    }

    /**
     * Reads a line terminated by LF, CR LF or the end of the stream.
     * 
     * @param in
     * @return the read line
     * @throws IOException
     */
    public static String readLine(InputStream in) throws IOException {
        StringBuilder currentLine = new StringBuilder();
        int byteRead;
        while ((byteRead = in.read()) != -1) {
            switch (byteRead) {
                // An empty line and the end of the stream both return an empty string.
                case '\n':
                    return currentLine.toString();
                case '\r':
                    int next = in.read();
                    if (next == '\n') {
                        return currentLine.toString();
                    }
            }
            currentLine.append((char) byteRead);
        }
        return currentLine.toString();
    }

    /**
     * parse camera id from path. Path has to be in form "/" &lt;camera id&gt;
     * "/" or "/" &lt;camera id&gt;. Example: /405100001
     * 
     * @param cameraPath
     *            not null path
     * @return parsed camera id, -1 if nothing found
     */
    public static long parseCameraID(String cameraPath) {
        // "/" alone is rejected here; "//" passes but leaves an empty id, which fails to parse and
        // also returns -1.
        if (cameraPath == null || cameraPath.length() < 2) {
            return -1;
        }
        if (cameraPath.charAt(0) != '/') {
            return -1;
        }
        int eindex = cameraPath.length();
        // Only one trailing slash is removed: "/405100001/" parses to 405100001, but "/4/5" fails
        // the parse and gives -1.
        if (cameraPath.charAt(eindex - 1) == '/') {
            eindex = eindex - 1;
        }
        String cid = cameraPath.substring(1, eindex);
        try {
            return Long.parseLong(cid);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Parse query string parameters. Query string has format
     * param1=value1&param2=value2
     * 
     * @param queryString
     * @return map of parameter names to parameter values, or null if the
     *         query string is null or empty
     */
    public static Map parseQueryParameters(String queryString) {
        if (queryString == null || queryString.length() == 0) {
            return null;
        }
        Map map = new HashMap();
        // StringTokenizer never returns empty tokens, so "a=1&&b=2" gives two entries. A parameter
        // without '=' is dropped and a repeated key keeps its last value.
        StringTokenizer st = new StringTokenizer(queryString, "&");
        while (st.hasMoreTokens()) {
            String param = st.nextToken();
            if (param.length() == 0) {
                continue;
            }
            int index = param.indexOf("=");
            if (index == -1) {
                continue;
            }
            String key = param.substring(0, index);
            // Since index lies inside param, this takes the text after '='; "name=" gives an empty
            // string.
            String valueStr = index < param.length() ? param.substring(
                    index + 1, param.length()) : "";
            map.put(key, generateParameterObject(key, valueStr));
        }
        return map;
    }

    public static Object generateParameterObject(String key, String valueStr) {
        // These keys become Integers, so "width=640" maps to 640 and "width=abc" throws
        // NumberFormatException out of parseQueryParameters.
        if (key.equals("width")
                || key.equals("height")
                || key.equals("fps")
                || key.equals("bitrate")
                || key.equals("quality")) {
            return new Integer(valueStr);
        }
        return valueStr;
    }

    public static RTSPMessageResponse creatRTSPMessageResponse(int code,
            String reason, RTSPMessageRequest request) {
        // request must be non-null. Its CSeq is copied so the client can match the reply to its
        // request; without a CSeq the reply carries none.
        RTSPMessageResponse response = new RTSPMessageResponse();
        response.setCode(code);
        response.setReason(reason);
        String seq = request.getHeaderValue("CSeq");
        if (seq != null) {
            response.addHeader("CSeq", seq);
        }
        response.addHeader("User-Agent", "Sample-Vendor-RTSP-proxy 2.0");
        return response;
    }

    public static RTSPTransportInfo parseTransport(String transportHeader)
            throws RTSPException {
        if (transportHeader == null) {
            throw new RTSPException(461, "Missing transport header", null);
        }

        // Supported format:
        // TRANSPORT-SPEC ";" "unicast" ";" "mode" "=" <"> PORT-SPEC "-"
        // PORT-SPEC <">
        // Examples:
        // Transport: RTP/AVP;multicast;destination=192.168.110.110;port=1210-1211;interleaved=0-1;ttl=127;mode="PLAY"
        // Transport:
        // RTP/AVP;multicast;destination=225.0.0.1;source=10.0.0.191;port=13898-13899;ttl=255
        // Transport: RTP/AVP;unicast;destination=172.21.84.73;client_port=57316-57317
        StringTokenizer st = new StringTokenizer(transportHeader, ";");
        // At least two ';' parts are needed, so a bare "RTP/AVP" is rejected with status 461.
        if (st.countTokens() < 2) {
            throw new RTSPException(461, "Invalid transport header: "
                    + transportHeader, null);
        }
        try {
            // TODO support multiple transport specs
            RTSPTransportInfo info = new RTSPTransportInfo();
            // First token - RTP/AVP[/TCP|/UDP]
            String transportSpec = st.nextToken();
            // "RTP/AVP/TCP" sets protocol RTP, profile AVP and lower transport TCP; missing parts
            // stay unset.
            StringTokenizer tpSt = new StringTokenizer(transportSpec, "/");
            int tpStTokens = tpSt.countTokens();
            if (tpStTokens > 0) {
                info.setTransportProtocol(tpSt.nextToken().trim());
            }
            if (tpStTokens > 1) {
                info.setProfile(tpSt.nextToken().trim());
            }
            if (tpStTokens > 2) {
                info.setLowerTransport(tpSt.nextToken().trim());
            }
            // next parts of spec
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                if (token.startsWith(INTERLEAVED)) {
                    // "interleaved=0-1" puts RTP on channel 0 and RTCP on channel 1 of the RTSP
                    // connection.
                    info.setTCPInterleaved();
                    int[] channels = parsePorts(token, INTERLEAVED);
                    // channelRTP -channelRTCP
                    info.setInterleavedRTPChannel(channels[0]);
                    info.setInterleavedRTCPChannel(channels[1]);
                } else if (token.startsWith(CLIENT_PORT)) {
                    int[] ports = parsePorts(token, CLIENT_PORT);
                    // portRTP - portRTCP
                    info.setClientRTPPort(ports[0]);
                    info.setClientRTCPPort(ports[1]);

                } else if (token.startsWith(SERVER_PORT)) {
                    int[] ports = parsePorts(token, SERVER_PORT);
                    // portRTP - portRTCP
                    info.setServerRTPPort(ports[0]);
                    info.setServerRTCPPort(ports[1]);

                } else if (token.equals(UNICAST)) {
                    info.setDelivery(UNICAST);
                } else if (token.equals(MULTICAST)) {
                    info.setDelivery(MULTICAST);
                } else {
                    info.addOther(token);
                }
            }
            return info;
        } catch (Exception e) {
            throw new RTSPException(461,
                    "Invalid transport header: " + transportHeader, e);
        }
    }

    private static int[] parsePorts(String token, String prefix) {
        // Without a '-' the index is -1 and the substring call throws; parseTransport turns that
        // into status 461.
        String s = token.substring(prefix.length(), token.length());
        int index = s.indexOf("-");
        int p1 = Integer.parseInt(s.substring(0, index));
        int p2 = Integer.parseInt(s.substring(index + 1, s.length()));
        return new int[] { p1, p2 };
    }

    public static String toHex(byte[] data) {
        // A null array gives "[]"; otherwise all bytes are shown.
        return toHex(data, data == null ? 0 : data.length);
    }

    public static String toHex(byte[] data, int maxLength) {
        if (data == null) {
            return "[]";
        }
        if (maxLength > data.length) {
            maxLength = data.length;
        }
        StringBuilder sb = new StringBuilder();
        // The prefix shows the full array length even when maxLength cuts the output; {0x0A,
        // (byte) 0xFF} gives "[2] 0AFF".
        sb.append("[").append(data.length).append("] ");
        for (int i = 0; i < maxLength; i++) {
            // Masking with 0xFF stops negative bytes from turning into eight-digit hex, and the
            // zero padding keeps each byte to two digits.
            String s = Integer.toHexString(data[i] & 0xFF).toUpperCase();
            if (s.length() < 2) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static String toHex(byte[] data, int offset, int length) {
        return toHex(data, offset, length, length);
    }

    public static String toHex(byte[] data, int offset, int length,
            int maxLength) {
        if (data == null) {
            return "[]";
        }
        if (maxLength > data.length) {
            maxLength = data.length;
        }
        StringBuilder sb = new StringBuilder();
        // The prefix shows length. The loop runs from offset up to maxLength used as an exclusive
        // index, capped at the array length.
        sb.append("[").append(length).append("] ");
        for (int i = offset; i < maxLength; i++) {
            String s = Integer.toHexString(data[i] & 0xFF).toUpperCase();
            if (s.length() < 2) {
                s = "0" + s;
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * right shift number by offset then take the lowest count bits
     */
    public static long getBits(byte number, int offset, int count) {
        // A shift on a negative byte fills with sign bits, but the mask keeps only the low count
        // bits.
        long n1 = (number) >> offset;
        // 2 << (count - 1) equals 2 to the count, so mask - 1 has count low bits set. For number
        // 52, offset 2 and count 3: 52 >> 2 = 13 (1101), the mask is 7, and the result is 5.
        int mask = 2 << (count - 1);
        return n1 & (mask - 1);
    }

    public static int getInt(byte[] b, int offset, int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            // After the shift the low byte is zero, so XOR acts as OR. Bytes are read big-endian:
            // {0x01, 0x02} with count 2 gives 258. With count over 4 only the last four bytes
            // remain.
            result <<= 8;
            result ^= ((int) b[offset + i]) & 0xFF;
        }
        return result;
    }

    public static long getLong(byte[] b, int offset, int count) {
        long result = 0;
        for (int i = 0; i < count; i++) {
            result <<= 8;
            // Same big-endian build as getInt, but in a long, so up to eight bytes fit.
            result ^= ((long) b[offset + i]) & 0xFF;
        }
        return result;
    }

    public static void main(String[] args) {
        String header = null;
        header = "RTP/AVP;multicast;ttl=127;mode=\"PLAY\",";
        // This assignment replaces the one before it, so only the multicast port header is parsed.
        // Its port option goes to the other tokens, and generateHeader is printed under the input
        // so the two can be compared.
        header = "RTP/AVP;multicast;port=1000-1001";
        try {
            RTSPTransportInfo info = Utils.parseTransport(header);
            System.out.println(info);
            System.out.println("");
            System.out.println(header);
            System.out.println(info.generateHeader());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
