/*
 * Holds the outcome of one StreamController read: a success flag, a state naming the kind of
 * failure, and the body or error text.
 */
package com.miterio.nas.stream;

//-----------------------------------------------------------
//StreamMessage
//class StreamMessage save the data which from HttpURLConnection 
//-----------------------------------------------------------
public class StreamMessage {

	public static String STATE_HTTP_ERROR     = "STATE_HTTP_ERROR"; 
	public static String STATE_IO_ERROR     = "STATE_IO_ERROR"; 

	private boolean mSuccess = false;
	private String mState = "";
	private String mMessage = "";
	
	/**
	 * mState is not reset, so it keeps whatever an earlier setFail stored, or "" on a new
	 * instance.
	 */
	public void setSuccess(String msg)
	{
		mSuccess = true;
		mMessage = msg;
	}
	public void setFail(String state,String msg)
	{
		mSuccess = false;
		mState = state;
		mMessage = msg;
	}
	public String getState(){
		return mState;
	}
	public boolean getSuccess(){
		return mSuccess;
	}
	public String getMessage(){
		return mMessage;
	}
}
