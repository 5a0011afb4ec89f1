/*
 * Static entry points for HTTP calls. The Async variants start a CancelableThread and return at
 * once; the Sync variants start one and join it. Every variant passes the static username and
 * password current at call time into the runnable. Results come back through the owner's named
 * method, not as a return value.
 */
package com.mivanex.android.restclient;

import android.app.Activity;
import android.app.ProgressDialog;

public class WebService 
{    
	/**
	 * Sets both the request's content-type header and, for POST, whether the body is Gson JSON or
	 * the object's toString.
	 */
	public enum ContentType
	{
		JSON,
		XML
	}
	
    /**
     * Defaults to JSON; the overload below lets the caller pick XML, which changes the header and
     * sends obj.toString() as the body.
     */
    public static <T> void PostAsync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread, 
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final String request, 
    		final Object obj, 
    		final Class<T> retType)
    {
    	SendAsync(_context, _method, _runOnUIThread, _uiActivity, _dialog, HTTPType.Post, request, obj, retType, ContentType.JSON);
    }
    
    public static <T> void PostAsync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread, 
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final String request, 
    		final Object obj, 
    		final Class<T> retType,
    		final ContentType _contentType)
    {
    	SendAsync(_context, _method, _runOnUIThread, _uiActivity, _dialog, HTTPType.Post, request, obj, retType, _contentType);
    }
    
    /**
     * obj is not sent for GET, so any parameters must be in the request URL; the reply is still
     * parsed into retType.
     */
    public static <T> void GetAsync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread, 
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final String request, 
    		final Object obj, 
    		final Class<T> retType)
    {
    	SendAsync(_context, _method, _runOnUIThread, _uiActivity, _dialog, HTTPType.Get, request, obj, retType, ContentType.JSON);
    }
    
    public static <T> void GetAsync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread, 
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final String request, 
    		final Object obj, 
    		final Class<T> retType,
    		final ContentType contentType)
    {
    	SendAsync(_context, _method, _runOnUIThread, _uiActivity, _dialog, HTTPType.Get, request, obj, retType, contentType);
    }
    
    /**
     * Reads username and password here, so credentials changed after this call do not affect the
     * started request.
     */
    private static <T> void SendAsync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread,
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final HTTPType type, 
    		final String request, 
    		final Object obj, 
    		final Class<T> retType,
    		final ContentType contentType)
    {	    	    
    	CancelableThread cancelableThread = new CancelableThread(new CancelableRunnable<T>(_context, _method, _runOnUIThread, _uiActivity, _dialog, type, request, obj, retType, username, password, contentType));
    	cancelableThread.start();
    }
    
    public static <T> void PostSync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread,
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final String request, 
    		final Object obj, 
    		final Class<T> retType)
    {
    	SendSync(_context, _method, _runOnUIThread, _uiActivity, _dialog, HTTPType.Post, request, obj, retType);
    }
    
    public static <T> void GetSync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread,
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final String request, 
    		final Object obj, 
    		final Class<T> retType)
    {
    	SendSync(_context, _method, _runOnUIThread, _uiActivity, _dialog, HTTPType.Get, request, obj, retType);
    }
    
    /**
     * Always uses JSON. join waits only for the worker: with _runOnUIThread true, the callback is
     * posted and, if the caller is the UI thread, runs only after this method returns.
     */
    private static <T> void SendSync(final Object _context, 
    		final String _method, 
    		final boolean _runOnUIThread, 
    		final Activity _uiActivity,
    		final ProgressDialog _dialog,
    		final HTTPType type, 
    		final String request, 
    		final Object obj, 
    		final Class<T> retType)
    {	    	    
    	CancelableThread cancelableThread = new CancelableThread(new CancelableRunnable<T>(_context, _method, _runOnUIThread, _uiActivity, _dialog, type, request, obj, retType, username, password, ContentType.JSON));
    	cancelableThread.start();
    	try
    	{
			cancelableThread.join();
		}
    	catch (InterruptedException e)
    	{
			// An interrupt ends the wait early but leaves the worker running.
			e.printStackTrace();
		}    	    	
    }
    
    public enum HTTPType
    {
    	Get,
    	Post
    }
    
    /**
     * Shared by every request; a null username sends no credentials.
     */
    public static String username;
    public static String password;
    
}
