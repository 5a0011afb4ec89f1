/*
 * Robolectric tests of the WebService REST client, checked from outside. Each call names a
 * Receiver method, which gets the parsed reply or the exception, and the tests read Receiver's
 * fields afterwards. Sync calls have already called back when they return; async ones are waited
 * for with TestSupport.waitFor. Local HttpServer instances on a free port give replies the
 * WebServiceStub doesn't: a JSON array, a Basic auth challenge, or no reply at all.
 */
package com.mivanex.android.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import com.bririria.mobileservicerequest.BriririaActivity;
import com.bririria.mobileservicerequest.TestSupport;
import com.bririria.mobileservicerequest.dal.objects.MachineData;
import com.bririria.mobileservicerequest.dal.objects.SearchRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest
{
	/** Takes the callbacks, which the client finds by name. */
	public static class Receiver
	{
		public Object result;
		
		public Exception error;
		
		/**
		 * Counting calls tells "never called" apart from "called with null".
		 */
		public int calls;
		
		/**
		 * This gets either the parsed object with a null exception or a null result with the
		 * exception.
		 */
		public void onMachine(MachineData result, Exception ex)
		{
			this.result = result;
			error = ex;
			calls++;
		}
		
		/**
		 * An array reply type comes back as an ArrayList, so this callback takes one.
		 */
		public void onList(ArrayList<?> result, Exception ex)
		{
			this.result = result;
			error = ex;
			calls++;
		}
	}
	
	@Test
	public void syncCallParsesTheReplyAndAnErrorStatusReachesTheCallbackAsException() throws Exception
	{
		WebServiceStub stub = TestSupport.startWebService();
		Receiver receiver = new Receiver();
		
		// The ID without a hyphen still finds the washer.
		WebService.PostSync(receiver, "onMachine", false, null, null, stub.getUrl() + "SearchJson", new SearchRequest("123456"), MachineData.class);
		assertEquals("Washer", ((MachineData)receiver.result).MachineType_2);
		assertNull(receiver.error);
		
		// The server answers anything but POST with 405. The client turns that status into an
		// exception and calls back with a null result.
		WebService.GetSync(receiver, "onMachine", false, null, null, stub.getUrl() + "SearchJson", null, MachineData.class);
		assertNull(receiver.result);
		assertEquals("Unexpected result code: 405", receiver.error.getMessage());
		stub.stop();
	}
	
	@Test
	public void arrayReplyComesBackAsArrayList() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "[{\"LicensePlate\":\"123-456\"},{\"LicensePlate\":\"234-567\"}]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Receiver receiver = new Receiver();
		
		// An array class is asked for, yet the result is an ArrayList of MachineData.
		WebService.GetSync(receiver, "onList", false, null, null, "http://127.0.0.1:" + server.getAddress().getPort() + "/", null, MachineData[].class);
		server.stop(0);
		
		ArrayList<?> list = (ArrayList<?>)receiver.result;
		assertEquals(2, list.size());
		assertEquals("234-567", ((MachineData)list.get(1)).LicensePlate);
	}
	
	@Test
	public void postSendsTheCredentialsWhenChallengedAndLabelsXml() throws Exception
	{
		ArrayList<String> headers = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The body is read before answering, so even the 401 reply comes after the whole POST
			// has been taken.
			exchange.getRequestBody().readAllBytes();
			// The first attempt has no Authorization header and gets a 401 with a Basic challenge.
			// Only the retry is recorded, so headers holds its Authorization and Content-Type.
			if (exchange.getRequestHeaders().getFirst("Authorization") == null)
			{
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"service\"");
				exchange.sendResponseHeaders(401, -1);
			}
			else
			{
				headers.add(exchange.getRequestHeaders().getFirst("Authorization"));
				headers.add(exchange.getRequestHeaders().getFirst("Content-Type"));
				byte[] body = "{\"LicensePlate\":\"123-456\"}".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		Receiver receiver = new Receiver();
		// The credentials are static and shared by all calls, so the finally block clears them for
		// the other tests.
		WebService.username = "operator";
		WebService.password = "secret";
		try
		{
			WebService.PostAsync(receiver, "onMachine", false, null, null, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "<SearchRequest/>", MachineData.class, WebService.ContentType.XML);
			TestSupport.waitFor(() -> receiver.calls > 0);
		}
		finally
		{
			WebService.username = null;
			WebService.password = null;
			server.stop(0);
		}
		
		assertNull(receiver.error);
		// The expected header is "Basic " followed by the base64 of "operator:secret" in UTF-8.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("operator:secret".getBytes(StandardCharsets.UTF_8)), headers.get(0));
		// With ContentType.XML, a plain string body is sent as application/xml.
		assertEquals("application/xml", headers.get(1));
	}
	
	@Test
	public void cancellingTheProgressDialogStopsTheRequest() throws Exception
	{
		BriririaActivity activity = Robolectric.buildActivity(BriririaActivity.class).setup().get();
		// The dialog is cancelable, so cancelling it reaches the client, which must stop the
		// request.
		ProgressDialog dialog = ProgressDialog.show(activity, "", "Waiting", true, true);
		Receiver receiver = new Receiver();
		
		// A bare ServerSocket accepts the connection but never answers, so the request stays open
		// until it is cancelled.
		try (ServerSocket silent = new ServerSocket(0))
		{
			WebService.PostAsync(receiver, "onMachine", false, null, dialog, "http://127.0.0.1:" + silent.getLocalPort() + "/", "x", MachineData.class);
			Socket connection = silent.accept();
			dialog.cancel();
			// Idling runs the cancel handling, which the dialog posts to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			// The client closes its connection; a request still waiting for the reply would hold it open.
			connection.setSoTimeout(2000);
			// This returns once the client closes the connection; otherwise the 2-second timeout
			// throws and fails the test.
			connection.getInputStream().readAllBytes();
		}
		// The server is gone now, so a request still running would call back with its error.
		Thread.sleep(500);
		// A cancelled request gets no callback, neither a result nor an error.
		assertEquals(0, receiver.calls);
	}
}
