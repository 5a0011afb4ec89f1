/*
 * The Robolectric tests use these two together. startWebService runs a WebServiceStub on a free
 * port and puts its URL in the webservice.url system property. waitFor pumps the main looper so
 * replies posted from background threads get to run.
 */
package com.bririria.mobileservicerequest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import webservice.WebServiceStub;

/** Starts the web service stand-in for a test and waits for replies that come back on the UI thread. */
public final class TestSupport
{
	public static WebServiceStub startWebService() throws IOException
	{
		WebServiceStub stub = new WebServiceStub(0, "stubs/machines.json");
		System.setProperty("webservice.url", stub.getUrl());
		return stub;
	}
	
	/** Idles the main looper until done, for ten seconds at most. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
