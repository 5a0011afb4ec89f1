/*
 * Robolectric tests of BriririaActivity, driven through its views. setUp starts a WebServiceStub
 * server and builds the activity. Each test types a Machine ID through submit, clicks submit, and
 * checks the last dialog id shown or the next activity started. Lookup replies arrive on the UI
 * thread after the HTTP call, so those tests poll with TestSupport.waitFor. tearDown stops the
 * server so the next test gets a fresh one.
 */
package com.bririria.mobileservicerequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.bririria.mobileservicerequest.dal.objects.MachineData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	private WebServiceStub stub;
	
	private BriririaActivity activity;
	
	@Before
	public void setUp() throws Exception
	{
		stub = TestSupport.startWebService();
		activity = Robolectric.buildActivity(BriririaActivity.class).setup().get();
	}
	
	@After
	public void tearDown()
	{
		stub.stop();
	}
	
	@Test
	public void startsFromLauncherWithAnalyticsSessionAndButtonsReachTheirHandlers() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Resolving a launcher intent proves the manifest makes BriririaActivity the entry point
		// before the activity is built from that intent.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		assertEquals(BriririaActivity.class.getName(), info.activityInfo.name);
		
		// setUp already built one activity, so the log is cleared to make the count below see only
		// this build's session.
		ShadowLog.clear();
		ActivityController<BriririaActivity> controller = Robolectric.buildActivity(BriririaActivity.class, launcher).setup();
		// Exactly one start line: FlurryAgent logs each call under its tag, so a duplicate session
		// start would fail here.
		assertEquals(1, ShadowLog.getLogsForTag("FlurryAgent").stream().filter(log -> log.msg.startsWith("onStartSession")).count());
		
		BriririaActivity main = controller.get();
		main.findViewById(R.id.about_imagebutton).performClick();
		assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The manual field is still empty, so submitting shows the invalid-ID dialog instead of
		// starting a lookup.
		main.findViewById(R.id.submit_button).performClick();
		assertEquals(BriririaActivity.DIALOG_INVALID_MANUAL_BARCODE, (int)shadowOf(main).getLastShownDialogId());
		// This test sets no camera feature, so scanning shows the no-camera dialog instead of
		// starting the scanner.
		main.findViewById(R.id.scan_barcode_button).performClick();
		assertEquals(BriririaActivity.DIALOG_NO_CAMERA, (int)shadowOf(main).getLastShownDialogId());
		
		controller.stop();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.startsWith("onEndSession")));
	}
	
	@Test
	public void aboutShowsAboutHtml()
	{
		activity.onAboutClick(null);
		// getNextStartedActivity removes the intent from the queue; the About screen is then built
		// from it, as the app would start it.
		Intent about = shadowOf(activity).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(About.class, about).setup().get();
		
		ShadowWebView webView = shadowOf((WebView)screen.findViewById(R.id.about_webview));
		// ShadowWebView records the string given to loadData, so this proves the resource is
		// loaded unchanged.
		assertEquals(screen.getString(R.string.about_html), webView.getLastLoadData().data);
	}
	
	@Test
	public void typedIdOpensProblemEntryWithThatMachine() throws Exception
	{
		// The padded ID without a hyphen still finds the machine, and the returned record carries
		// the hyphenated plate 234-567.
		submit("  234567 ");
		// peek leaves the intent queued for the next line; polling is needed because the reply
		// arrives only after the HTTP call completes.
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProblemEntry.class.getName(), next.getComponent().getClassName());
		MachineData md = (MachineData)next.getSerializableExtra(activity.getString(R.string.global_param_machine_data));
		assertEquals("234-567", md.LicensePlate);
		assertEquals("Dryer", md.MachineType_2);
		assertTrue(md.Success);
	}
	
	@Test
	public void unknownIdShowsTheServiceMessage() throws Exception
	{
		// The service doesn't know 999-999, so it answers with Success false and an ErrorMessage,
		// which shows the custom error dialog.
		submit("999-999");
		TestSupport.waitFor(() -> shadowOf(activity).getLastShownDialogId() != null);
		
		assertEquals(BriririaActivity.DIALOG_CUSTOM_ERROR, (int)shadowOf(activity).getLastShownDialogId());
		// A failed lookup must not open ProblemEntry.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void malformedOrEmptyIdShowsInvalidIdAndSendsNothing() throws Exception
	{
		// Each case breaks the format in a different way: empty, five digits, seven digits, a
		// misplaced hyphen with five digits, and letters with an underscore. The id is the
		// assertion message, so a failure names the case.
		for (String id : new String[] { "", "12345", "1234567", "12-456", "ab_def" })
		{
			submit(id);
			assertEquals(id, BriririaActivity.DIALOG_INVALID_MANUAL_BARCODE, (int)shadowOf(activity).getLastShownDialogId());
		}
		// A lookup shows its progress dialog, so none shown means none sent.
		assertNull(ShadowDialog.getLatestDialog());
	}
	
	@Test
	public void noNetworkShowsItsDialog()
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes Network.hasNetworkConnection return false. The dialog is
		// asserted with no waiting, so no request is made.
		shadowOf(cm).setActiveNetworkInfo(null);
		
		submit("123-456");
		assertEquals(BriririaActivity.DIALOG_NO_CONNECTION, (int)shadowOf(activity).getLastShownDialogId());
	}
	
	@Test
	public void serviceDownShowsTheErrorDialog() throws Exception
	{
		// With the server stopped, the HTTP call itself fails, which gives the retrieval-error
		// dialog instead of a service message.
		stub.stop();
		submit("123-456");
		TestSupport.waitFor(() -> shadowOf(activity).getLastShownDialogId() != null);
		
		assertEquals(BriririaActivity.DIALOG_ERROR_RETRIEVING_DATA, (int)shadowOf(activity).getLastShownDialogId());
	}
	
	/**
	 * This only sets the field and clicks; any lookup reply still needs the main looper idled.
	 */
	private void submit(String id)
	{
		((EditText)activity.findViewById(R.id.enter_manually_edittext)).setText(id);
		activity.findViewById(R.id.submit_button).performClick();
	}
}
