/*
 * Turns the response of an already-opened HttpURLConnection into a StreamMessage. getStream reads
 * the error stream first, and reads the normal input stream only when the connection has no error
 * stream. readStream decodes either body as UTF-8 and flattens it into one string. Any IOException
 * during reading becomes an IO-error message with the exception text instead of propagating.
 */
package com.miterio.nas.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

//-----------------------------------------------------------
//StreamController
//class StreamController save the data which from HttpURLConnection 
//-----------------------------------------------------------
public class StreamController {
	
	private static String TAG = "miterio";
	public static String UNKNOWN_ERROR     = "UNKNOWN_ERROR";
	public static String UNSUPPORTED_ENCODING = "UNSUPPORTED_ENCODING";
	public static String IO_ERROR = "IO_ERROR";
	
	private HttpURLConnection mConnection = null;
	
	public StreamController(HttpURLConnection connection){
		mConnection = connection;
	}
	
	// return StreamMessage
	public StreamMessage getStream(){
		StreamMessage streamMsg = new StreamMessage();
		try {
			// The error stream is checked first because HttpURLConnection.getInputStream throws on
			// an HTTP error status instead of returning the body. Any non-null result here, even
			// an empty one, marks the call as failed.
			String msg  = getErrorStream();
			if(msg != null){
				streamMsg.setFail(StreamMessage.STATE_HTTP_ERROR,msg);
			}else{
				String content  = getInputStream();
				if(content == null)
				{
					streamMsg.setFail(StreamMessage.STATE_HTTP_ERROR,"");
				}else{
					streamMsg.setSuccess(content);
				}
			}
			// get error message from HttpURLConnection or get error message 
		} catch (IOException e) {
			// Failures while connecting, reading or decoding all end here, so callers only need to
			// check getSuccess and getState.
			streamMsg.setFail(StreamMessage.STATE_IO_ERROR,e.getMessage());
			e.printStackTrace();
		}
		return streamMsg;
	}

	private String getErrorStream() throws IOException{
		String result = null;
		String res = null;
		InputStream inputStream = mConnection.getErrorStream();
		if(inputStream == null){ //Non Error
			return result;
		}

		res = readStream(inputStream);
		if(res != null ) {
			result = res;
		}
		return result;
	}
	private String getInputStream() throws IOException{
		String result = null;
		InputStream inputStream = mConnection.getInputStream();
        if(inputStream != null) {
			String res = readStream(inputStream);
			if(res != null)
			{
				result = res;
			}
        }
		return result;
	}

	private String readStream(InputStream in) throws IOException {
        String msg = "";
		// Lines are appended with no separator, so a multi-line body comes back as a single line.
		// Closing the reader in finally also closes the connection's stream, even when a read
		// throws.
		BufferedReader r = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		try {
        String str = r.readLine();
        while ((str != null)&&(str != "")) {
            msg = msg + str ;
            str = r.readLine() ;
        }
		} finally {
        r.close() ;
		}
		return msg;
    }

}
