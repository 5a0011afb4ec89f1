/*
 * Builds the app's search and submit calls. Each call may show a spinner dialog, appends an
 * endpoint name to the server base, wraps its argument in a request object and hands everything to
 * WebService.PostAsync as JSON. The call returns at once. The result arrives later through the
 * public method named by method on context, which takes the reply type and an Exception.
 */
package com.bririria.mobileservicerequest.dal.web;

import android.app.Activity;
import android.app.ProgressDialog;

import com.bririria.mobileservicerequest.dal.objects.MachineData;
import com.bririria.mobileservicerequest.dal.objects.SearchRequest;
import com.bririria.mobileservicerequest.dal.objects.SubmitRequest;
import com.bririria.mobileservicerequest.dal.objects.SubmitResponse;
import com.mivanex.android.restclient.WebService;

public class WebServiceClient
{
	private static final String ServerUrl = "https://api.example/Service1.svc/rest/";
	
	/** The system property "webservice.url" points the app at another server; ServerUrl is the default. */
	private static String getServerUrl()
	{
		return System.getProperty("webservice.url", ServerUrl);
	}
	
	/**
	 * Stores the credentials in WebService's static fields, which are copied into each request
	 * when it starts, so they must be set before the call.
	 */
	public static void SetCredentials(String _username, String _password)
	{
		WebService.username = _username;
		WebService.password = _password;
	}
	
	/**
	 * Posts the plate to base + "SearchJson" and reports to context.method(MachineData,
	 * Exception).
	 */
	public static void getMachineData(Object context, String method, boolean runOnUIThread, Activity uiActivity, String dialogTitle, String dialogMessage, boolean dialogCancelable, String licensePlate)
	{
		ProgressDialog dialog = null;
		// Shown only when the activity, title and message are all non-null; if the dialog is
		// cancelable, cancelling it aborts the request through CancelableThread.
		if ((uiActivity != null) && (dialogTitle != null) && (dialogMessage != null))
			dialog = ProgressDialog.show(uiActivity, dialogTitle, dialogMessage, true, dialogCancelable);
		
		StringBuilder finalUrl = new StringBuilder();
		finalUrl.append(getServerUrl());
		finalUrl.append("SearchJson");
		
		SearchRequest sr = new SearchRequest(licensePlate);
		
		WebService.PostAsync(context, method, runOnUIThread, uiActivity, dialog, finalUrl.toString(), sr, MachineData.class);
	}
	
	/**
	 * Posts the machine data under "Submit" to base + "SubmitJson" and reports to
	 * context.method(SubmitResponse, Exception).
	 */
	public static void submitRequest(Object context, String method, boolean runOnUIThread, Activity uiActivity, String dialogTitle, String dialogMessage, boolean dialogCancelable, MachineData md)
	{
		ProgressDialog dialog = null;
		if ((uiActivity != null) && (dialogTitle != null) && (dialogMessage != null))
			dialog = ProgressDialog.show(uiActivity, dialogTitle, dialogMessage, true, dialogCancelable);
		
		StringBuilder finalUrl = new StringBuilder();
		finalUrl.append(getServerUrl());
		finalUrl.append("SubmitJson");
		
		SubmitRequest sr = new SubmitRequest(md);
		
		WebService.PostAsync(context, method, runOnUIThread, uiActivity, dialog, finalUrl.toString(), sr, SubmitResponse.class);
	}
}
