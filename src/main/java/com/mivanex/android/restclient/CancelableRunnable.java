/*
 * Runs one HTTP request on a worker thread and reports the outcome by reflection. sendRequest
 * builds and executes a GET or POST, handleResponse parses the body with Gson into the requested
 * type, and callBackToOwner dismisses the dialog and invokes the owner's named method with a
 * result and an Exception, at least one of them null. cancel may be called from another thread. It
 * clears the owner fields and aborts the stored request, so a later callback finds no owner and is
 * dropped with a log line.
 */
package com.mivanex.android.restclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mivanex.android.restclient.WebService.ContentType;
import com.mivanex.android.restclient.WebService.HTTPType;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * T is the reply type; when it is an array class, the parsed elements are delivered as an
 * ArrayList instead.
 */
public class CancelableRunnable<T> implements Runnable
{
	Object mContext;
	String mMethod;
	boolean mRunOnUiThread;
	Activity mUiActivity;
	/**
	 * Public so that CancelableThread can attach its cancel listener; once cancel nulls it, a late
	 * callback skips the dismiss.
	 */
	public ProgressDialog mDialog;
	HTTPType mType;
	String mRequestUrl;
	Object mObject;
	Class<T> mRetType;
	String mUsername;
	String mPassword;
	ContentType mContentType;
	
	private static Gson gson = new Gson();
	URLConnection mConn;
	BufferedReader mBufReader;
	/**
	 * Set just before execute so that cancel, called from another thread, can abort the request in
	 * flight.
	 */
	HttpUriRequest mRequest;
	
	public CancelableRunnable(Object _context,
		String _method,
		boolean _runOnUIThread,
		Activity _uiActivity,
		ProgressDialog _dialog,
		HTTPType _type,
		String _request,
		Object _obj,
		Class<T> _retType,
		String _username,
		String _password,
		ContentType _contentType)
	{
		mContext = _context;
		mMethod = _method;
		mRunOnUiThread = _runOnUIThread;
		mUiActivity = _uiActivity;
		mDialog = _dialog;		
		mType = _type;
		mRequestUrl = _request;
		mObject = _obj;
		mRetType = _retType;		
		mUsername = _username;
		mPassword = _password;
		mContentType = _contentType;
	}

	@Override
	public void run() 
	{
		sendRequest();
	}
	 
    /**
     * Closes mBufReader if there is one, then nulls the owner, method, activity and dialog and
     * clears the UI flag. After that, callBackToOwner runs inline, and doCallbackInvoke fails on
     * the null owner and only logs.
     */
    public void cancel()
    {
    	if (mBufReader != null)
    	{
    		try 
    		{
				mBufReader.close();
				mBufReader = null;
			} catch (IOException ignore) { }
    	}
    	
    	try
    	{
    		//Clear the references held by this runnable
    		mContext = null;
    		mMethod = null;
    		mRunOnUiThread = false;
    		mUiActivity = null;
    		mDialog = null;
    	}
    	catch (Exception ignore) { }
    	
    	// Aborted only once the owner is cleared, so that the aborted request can't call back.
    	if (mRequest != null)
    		mRequest.abort();
    }
    
    /**
     * Uses a fresh DefaultHttpClient for each call; the finally block shuts its connection manager
     * down on every path, after any inline callback has already run.
     */
    private void sendRequest()
    {        	        	
    	DefaultHttpClient client = new DefaultHttpClient();
    	
    	try
    	{ 		
    		HttpUriRequest request = null;
    		
    		// Credentials are added only when a username is set, and AuthScope.ANY offers them to
    		// any host or realm that asks.
    		if (mUsername != null)
    			client.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(mUsername, mPassword));
  
    		if (mType == HTTPType.Post)
    		{
    			String data;
    			
    			// JSON bodies come from Gson; any other content type sends mObject.toString(), so
    			// a non-JSON POST needs a non-null mObject.
    			if (mContentType == ContentType.JSON)
    				data = gson.toJson(mObject);
    			else
    				data = mObject.toString();
    			
    			System.out.println("Adding post data: " + data + " for request " + mRequestUrl);    			
    			HttpPost post = new HttpPost(mRequestUrl);
    			StringEntity e = new StringEntity(data, "UTF-8");
    			post.setEntity(e);
    			request = post;
    		}
    		else
    			request = new HttpGet(mRequestUrl);  		
    		    		    		
    		Log.i("Amadeus", "Hitting: " + mRequestUrl);
    		    		
    		// Only XML selects application/xml, and JSON gets application/json; the header is set
    		// on GET requests too.
    		request.setHeader("content-type", mContentType == ContentType.XML ? "application/xml" : "application/json");
    		
    		mRequest = request;
    		HttpResponse resp = client.execute(request);

    		// A null response or status line is passed to the owner as an Exception rather than
    		// thrown, so the owner is still called back.
    		if (resp == null)
    		{
    			System.out.println("Response from request was null.  Throwing exception.");
    			callBackToOwner(null, new Exception("Response was null"));
    		}
    		else
    		{
    			if (resp.getStatusLine() == null)
    			{
    				System.out.println("Status line was null.  Throwing exception");
    				callBackToOwner(null, new Exception("No Status line provided"));
    			}
    			else
    			{
	    			// Any code of 400 or above fails without reading the body: a 404 reaches the
	    			// owner as Exception("Unexpected result code: 404"). Codes below 400 go on to
	    			// parsing.
	    			if (resp.getStatusLine().getStatusCode() >= 400)
	    			{
	    				System.out.println("Unexpected result code.  Got code of: " + resp.getStatusLine().getStatusCode()); 
	    				callBackToOwner(null, new Exception("Unexpected result code: " + Integer.toString(resp.getStatusLine().getStatusCode())));
	    			}
	    			else
	    			{
	    				HttpEntity e = resp.getEntity();    				
	    		    	
	    		    	// A reply with no entity counts as success with null data, the same as
	    		    	// handleResponse with null text.
	    		    	if (e == null)
	    		    	{
	    		    		System.out.println("No data in response, returning null data with NO EXCEPTION... in case no data is the proper result");
	    		    		callBackToOwner(null, null);
	    		    	}
	    		    	else
	    		    	{
	    		    		String retVal = EntityUtils.toString(e, "UTF-8");
	    		    		
	    		    		System.out.println("Received: " + retVal);	    		    		
	    		    		
	    		    		try
	    		    		{
	    		    			handleResponse(retVal);
	    		    		}
	    		    		catch (Exception ex)
	    		    		{
	    		    			ex.printStackTrace();
	    		    		}
	    		    	}
	    			}
    			}
    		}
    	}
    	catch (IllegalStateException e)
    	{
    		e.printStackTrace();
    		callBackToOwner(null, e);
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    		callBackToOwner(null, e);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		callBackToOwner(null, e);
    	}
    	finally
    	{
    		client.getConnectionManager().shutdown();
    	}
    }
    
	/**
	 * Parses the text into mRetType and passes it on. For an array type such as Foo[].class, the
	 * elements are first copied into an ArrayList. A parse failure becomes the callback's
	 * Exception argument.
	 */
	public void handleResponse(String json)
    {
        if (json != null)
        {
        	try
        	{
        		T parsedObj = ParseJson(json, mRetType);
	        	
	        	if (mRetType.isArray())
	        	{
	        		ArrayList<T> list = new ArrayList<T>();
	        		
	        		for (T obj : (T[])parsedObj)
	        			list.add(obj);
	        		
	        		callBackToOwner(list, null);
	        	}
	        	else
	        		callBackToOwner(parsedObj, null);
        	}
        	catch (Exception ex)
        	{
        		//Let the handler know something went wrong
        		callBackToOwner(null, ex);
        	}
        }
        else //No response data
        	callBackToOwner(null, null);
    }
	
	/**
	 * Makes a new Gson per call; malformed text throws JsonSyntaxException, which handleResponse
	 * turns into the callback's error.
	 */
	public T ParseJson(String json, Class<T> retType) throws JsonSyntaxException, InstantiationException, IllegalAccessException
	{
		Gson gson = new Gson();		
		return gson.fromJson(json, retType);
	}
	
	/**
	 * Looks up a public method named mMethod whose parameter types are exactly (ArrayList,
	 * Exception) for array types, or (mRetType, Exception) otherwise. A missing or differently
	 * typed method, or one that throws, is only logged and does not reach the worker.
	 */
	private void doCallbackInvoke(final Object _callbackOwner, final Object _resultContent, final Exception _ex)
	{
		try
		{
	    	if (mRetType.isArray())
	    	{
	    		_callbackOwner.getClass().getMethod(mMethod, ArrayList.class, Exception.class).invoke(_callbackOwner, _resultContent, _ex);
	    	}
    		else
    			_callbackOwner.getClass().getMethod(mMethod, mRetType, Exception.class).invoke(_callbackOwner, _resultContent, _ex);
		}
		catch (InvocationTargetException e)
		{
			// InvocationTargetException wraps what the owner's method threw, so its target is
			// logged.
			Log.i("Amadeus", "There was an invoke error calling back to owner: " + e.getTargetException().toString());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			Log.i("Amadeus", "There was an error calling back to owner: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Dismisses the dialog first, then invokes the owner either inline on the worker thread or
	 * posted to mUiActivity's UI thread. mUiActivity must be non-null when mRunOnUiThread is true;
	 * otherwise the callback is lost and only logged.
	 */
	private void callBackToOwner(final Object _resultContent, final Exception _ex)
	{
    	try
    	{   
    		if (mDialog != null)
    			mDialog.dismiss();
    		
        	if (mRunOnUiThread)
        	{
        		mUiActivity.runOnUiThread(new Runnable() 
        		{
                    @Override
                    public void run()
                    {
                    	// mContext is read when the posted task runs, not when it is posted, so a
                    	// cancel in between still drops the callback.
                    	doCallbackInvoke(mContext, _resultContent, _ex);
                    }
                });
        	}
        	else
        		doCallbackInvoke(mContext, _resultContent, _ex);
    	}
    	catch (Exception e)
    	{    		
    		Log.i("Amadeus", "There was an error running on UI thread: " + e.toString());
    	}
	}
}
