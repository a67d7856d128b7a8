/*
 * Sends a backup to, or fetches one from, an HTTP or HTTPS URL. doBackup normalises the caller's
 * parameters and copies the non-option entries into request headers. It then streams the backup
 * with chunked encoding, either as a raw PUT or as a single-part multipart/form-data POST, and
 * reads the status only after the body is written. doRestore sends a plain request, checks the
 * status first and then hands the response body to doRestore0. Keys beginning with '@' are handler
 * options, not headers, and any error body from the server is logged before a BackupException is
 * raised.
 */
package com.zalnoren.mbs.impl.services.fim.items.backup;

import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.fim.backup.BackupException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.osgi.framework.Bundle;

final class HttpUrlHandler implements UrlHandler
{
    private static final String CONTENT_TYPE                = "Content-Type";
    private static final String CONTENT_LENGTH              = "Content-Length";
    private static final String CONTENT_DISPOSITION         = "Content-Disposition";
    private static final String CONTENT_TRANSFER_ENCODING   = "Content-Transfer-Encoding";
    private static final String TRANSFER_ENCODING           = "Transfer-Encoding";
    private static final String BINARY                      = "binary";
    private static final String BYTE_STREAM                 = "application/octet-stream";
    private static final String NL                          = "\r\n";

	private static final char   PARAM_PREFIX      = '@';
	private static final String UPLOAD_METHOD = PARAM_PREFIX+"method";
	private static final String NAME          = PARAM_PREFIX+"name";
	private static final String FILENAME      = PARAM_PREFIX+"filename";

    /**
     * Alphabet for multipart boundaries: 62 letters and digits, none of which need quoting in a
     * Content-Type parameter.
     */
    private static final String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final BackupAdmin backupAdmin;

    public HttpUrlHandler(BackupAdmin backupAdmin) {
        this.backupAdmin = backupAdmin;
    }
    
    @Override
    public Set<String> doBackup(
        List<Bundle> bList, URL url, Map<String, String> params
    )
        throws BackupException
    {
        // Null becomes an empty map and key lookups become case-insensitive, so a caller passing
        // "@Method" or "@METHOD" is still found by get("@method").
        params = formatArgs( params );

        HttpURLConnection conn = null;
        try{
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // 4096-byte chunks send the body as it is produced instead of buffering the whole
            // backup to compute Content-Length; this has to be set before the output stream is
            // opened.
            conn.setChunkedStreamingMode( 4096 );
			
            // Only the keys are case-insensitive; the value is compared exactly, so "post" or a
            // missing @method falls back to PUT.
            String method = params.get( UPLOAD_METHOD );
			// the value of this parameter can be PUT or POST
            if( !"PUT".equals(method) && !"POST".equals(method) )
				method = "PUT";
			
            // Caller headers go on first; sendPut and sendPost then set Content-Type themselves, a
            // header setupRequestHeaders never copies.
            setupRequestHeaders( conn, params );
			
        	return "PUT".equals( method )
        	    ? sendPut( conn, bList )
        	    : sendPost( conn, bList, params );

        } catch( IOException e ) {
            // log error stream result if any
            logHttpErrorResponse( conn );
            throw new BackupException( e );
        } finally {
            if(conn != null) {
                drainInputStream( conn ); // read the response fully before disconnecting
                conn.disconnect();
            }
        }
    }

    @Override
    public Set<String> doRestore(
        List<Bundle> bList, URL url, Map<String, String> params
    )
        throws BackupException
    {
        // Unlike doBackup, params are used as given: a null map sends no extra headers, and '@'
        // options are ignored here.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput( true );
            setupRequestHeaders( conn, params );
            // The status is checked right after connecting, so an error reply raises
            // BackupException before any of its body reaches doRestore0.
            conn.connect();

            checkResponseCode( "restore", conn );
            
            try( InputStream inputStream = conn.getInputStream() ) {
                return doRestore0(backupAdmin, bList, inputStream);
            }
        } catch( IOException e ) {
            // log error stream result if any
            logHttpErrorResponse(conn);
            throw new BackupException( e );
        } finally {
        	if(conn != null) {
        	    conn.disconnect();
        	}
        }
    }

	/**
	 * Raw PUT: the request body is exactly the bytes doBakup0 writes, typed
	 * application/octet-stream, and the status is read only after they are written, so a server
	 * rejection surfaces as BackupException.
	 */
	private Set<String> sendPut(HttpURLConnection conn, List<Bundle> bList) throws BackupException, IOException
	{
		conn.setRequestMethod( "PUT" );
		conn.setRequestProperty( CONTENT_TYPE, BYTE_STREAM );
        Set<String> processedBundles = Collections.emptySet();
        try( OutputStream output = conn.getOutputStream() ) {
            processedBundles = doBakup0(backupAdmin, bList, output);
            checkResponseCode( "backup", conn );
		}
		return processedBundles;
	}

    private Set<String> sendPost(
        HttpURLConnection conn, List<Bundle> bList, Map<String, String> params
    )
        throws IOException, BackupException
    {
		conn.setRequestMethod( "POST" );

        // Random boundary
        String boundary = "backup-" + generateBoundary();
        // The boundary is "backup-" plus 22 random characters, 29 characters in all.
        conn.setRequestProperty( CONTENT_TYPE,
            "multipart/form-data; boundary="+boundary);

        // With neither @name nor @filename the part is named "backup" with file "backup.zip";
        // @name "db" alone gives file "db.zip".
        String name = params.get( NAME );
        if( name == null ) {
            name = "backup";
        }
        String fileName = params.get( FILENAME );
		if( fileName == null ) {
			fileName = name+".zip";
		}
        StringBuilder contentDisp = new StringBuilder( );
        contentDisp.append("form-data; ");
        contentDisp.append("name=\"").append( MimeEncoder.rfc2047( name ) )
            .append("\"; ");
        contentDisp.append("filename=\"");
        String encodedFileName = MimeEncoder.rfc5987( fileName );
        // If RFC 5987 encoding leaves the name unchanged it is written quoted as is; otherwise
        // filename carries the RFC 2047 form and filename* the RFC 5987 form.
        if( fileName.equals( encodedFileName ) ) {
            contentDisp.append( fileName ).append( "\"" );
        } else {
            contentDisp.append(MimeEncoder.rfc2047(fileName)).append("\"; ")
                .append("filename*=").append(encodedFileName);
        }

        Set<String> processedBundles = Collections.emptySet();
        try(OutputStream output = conn.getOutputStream()) {
            // Part headers go through a UTF-8 writer while the backup bytes go straight to output;
            // autoflush is off, so each switch between the two needs an explicit flush.
            try(PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(output, "UTF-8"), false))
            {
                writer.append("--" + boundary);
                writer.append(NL);
                writer.append(CONTENT_DISPOSITION + ": " + contentDisp
                    .toString() );
                writer.append(NL);
                writer.append(CONTENT_TYPE + ": " + BYTE_STREAM);
                writer.append(NL);
                writer.append(CONTENT_TRANSFER_ENCODING + ": " + BINARY);
                writer.append(NL); writer.append(NL);
                // Without this flush the buffered part headers would reach the stream after the
                // binary data.
                writer.flush();

                processedBundles = doBakup0(backupAdmin, bList, output);
                
                output.flush();

                // Multipart framing: a CRLF ends the part body, then the boundary followed by "--"
                // closes the whole body.
                writer.append(NL);
                writer.append("--" + boundary + "--");
                writer.append(NL);
                writer.flush();
                output.flush();

                // The status is read only after the closing boundary has been written and flushed.
                checkResponseCode("backup", conn);
            }
        }
        return processedBundles;
    }
    
	private static Map<String, String> formatArgs( Map<String, String> params )
	{
		if( params == null )
			return Collections.emptyMap();
			
		// Keys that differ only in case collapse into one entry; the one put last, in the source
		// map's iteration order, wins.
		Map<String,String>   args = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
		args.putAll( params );
		
		return args;
	}

    private static void setupRequestHeaders(
        HttpURLConnection conn, Map<String, String> params
    )
    {
        if( params == null )
			return;
			
		for (Map.Entry<String, String> e : params.entrySet()) {
			String headerName = e.getKey();
			// Content-Type, Content-Length and Transfer-Encoding are left to the handler, and
			// these names are compared case-sensitively; an empty key makes charAt(0) throw
			// StringIndexOutOfBoundsException.
			if( headerName.charAt( 0 ) != PARAM_PREFIX   &&
                !CONTENT_TYPE.equals( headerName )       &&
                !CONTENT_LENGTH.equals( headerName )     &&
				!TRANSFER_ENCODING.equals( headerName ) )
			{
				conn.setRequestProperty( headerName, e.getValue() );
			}
		}
	}

    

    /**
     * Checks the {@link HttpURLConnection response code} for server error
     * messages (code >= 400) and throws {@link BackupException} if any is
     * detected.
     * 
     * @param operationName
     *            the operation that is performed by the provided connection
     * 
     * @param conn
     *            the connection to be used
     * 
     * @throws BackupException
     *             if any HTTP error was returned by the server
     */
    private static void checkResponseCode(
        String operationName,
        HttpURLConnection conn)
        throws BackupException
    {
        
        // If reading the code fails, the error is raised as a BackupException.
        int responseCode = HttpURLConnection.HTTP_OK;
        try {
            responseCode = conn.getResponseCode();
        }catch (IOException e) {
            // the request may already be complete, so the error is reported here
            throw new BackupException( e );
        }
        
        // if response code is error then generate BackupException
        int category = responseCode / 100;
        // Integer division groups codes by their first digit: 404 gives 4 and 503 gives 5, both
        // errors, while 302 gives 3 and passes.
        if (category >= 4){
            StringBuilder errorMsg = new StringBuilder();
            
            errorMsg.append("The server returned: ").append(responseCode)
                    .append(" code ");
            
            // extract HTTP server response message for 4xx and 5xx codes
            if (category == 4 || category == 5) {
                
                // Only 4xx and 5xx codes add the reason phrase and log the error body; a code of
                // 600 or more still throws, with just the number.
                String responseMsg = null;
                try {
                    responseMsg = conn.getResponseMessage();
                } catch (IOException e) {
                    // can be ignored
                }
                if (responseMsg != null) {
                    errorMsg.append("\"").append(responseMsg).append("\" ");
                }
                // extract error stream if any
                logHttpErrorResponse(conn);
            }
            
            errorMsg.append("for ").append(operationName)
            .append(" operation");
            // A 404 with phrase "Not Found" during backup yields: The server returned: 404 code
            // "Not Found" for backup operation.
            throw new BackupException(errorMsg.toString());
        }
    }

    private static void logHttpErrorResponse(HttpURLConnection conn)
    {
        // conn is null when openConnection itself failed.
        if (conn == null) {
            return;
        }
        // No error body means a null stream and nothing is logged.
        String errorText = readErrorStream( conn.getErrorStream() );
        if( errorText != null ) {
            StringBuilder errorBody = new StringBuilder( 256 );
            errorBody.append("HTTP url ").append(conn.getURL()).append(" returned error ");
            errorBody.append("\"").append(errorText).append("\" ");
            // no exception instance is passed
            Log.errorItems(errorBody.toString(), null);
        }
    }

    private static String readErrorStream(InputStream es)
    {
        if( es == null )
            return null;

        StringBuilder out = new StringBuilder();
        // Lines are decoded as UTF-8 and rejoined with '\n', so CRLF bodies are normalised; a read
        // failure discards partial text and returns null.
        try( BufferedReader reader = new BufferedReader(
            new InputStreamReader( es, "UTF-8" ) ) )
        {
            String line;
            while( (line = reader.readLine()) != null ) {
                out.append( line ).append('\n');
            }
        } catch( IOException e ) {
            return null;
        }
        
        return out.toString();
    }

    private static String generateBoundary()
    {
        StringBuilder boundary = new StringBuilder();
        ThreadLocalRandom rand = ThreadLocalRandom.current();
        
        for( int i = 0; i < 22; i++ ) // 22 randomly chosen characters
        {
            // Each index is drawn uniformly from 0 to 61.
            int n = rand.nextInt( ALPHA.length() );
            boundary.append( ALPHA.charAt( n ) );
        }
        return boundary.toString();
    }

    private static void drainInputStream(final HttpURLConnection conn)
    {
        // Reads the rest of the response in 512-byte blocks and discards it; any IOException,
        // including one getInputStream throws for an error status, is swallowed so cleanup never
        // replaces the result or exception already produced.
        byte[] buf = new byte[512];
        try (InputStream input = conn.getInputStream()) {
            while (input.read(buf) != -1);
        }
        catch (IOException e) {
            // ignore exception
        }
    }
}
