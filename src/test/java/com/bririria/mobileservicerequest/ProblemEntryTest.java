/*
 * Robolectric tests of ProblemEntry, the screen opened with a MachineData extra. start builds it
 * for a fixed machine of a chosen type, using machine and intentFor; the tests then read its text
 * views and problem spinner, or fill the email and comment fields and submit. Submissions go to
 * the WebServiceStub server from setUp, whose requests list shows what the service accepted.
 * submitAndWaitForReply waits until a dialog other than the progress dialog appears, and tearDown
 * stops the server after each test.
 */
package com.bririria.mobileservicerequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririria.mobileservicerequest.dal.objects.MachineData;
import com.bririria.mobileservicerequest.resources.MachineType;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ProblemEntryTest
{
	private WebServiceStub stub;
	
	@Before
	public void setUp() throws Exception
	{
		stub = TestSupport.startWebService();
	}
	
	@After
	public void tearDown()
	{
		stub.stop();
	}
	
	@Test
	public void showsTheMachineAndTheProblemsOfItsType()
	{
		ProblemEntry screen = start(MachineType.Dryer);
		
		assertEquals("Dryer", text(screen, R.id.machine_type_textview));
		assertEquals("123-456", text(screen, R.id.machine_id_textview));
		// The site text joins name, street and "city, state zip" on three lines, all from the
		// MachineData fields.
		assertEquals("Maple Court Apartments\n120 Maple Ct\nSpringfield, IL 62701", text(screen, R.id.site_name_textview));
		assertProblems(screen, R.array.dryer_problems);
		
		// Card readers get their own list, while Unknown falls back to the washer problems.
		assertProblems(start(MachineType.CardReader), R.array.card_reader_problems);
		assertProblems(start(MachineType.Unknown), R.array.washer_problems);
		
		// The About handler is reachable from this screen too, and it starts the About activity.
		screen.onAboutClick(null);
		assertEquals(About.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void badEmailShowsItsDialogAndSendsNothing()
	{
		ProblemEntry screen = start(MachineType.Washer);
		((EditText)screen.findViewById(R.id.email_edittext)).setText("not an email");
		// The email check runs before any request: the Invalid Entry alert shows, and the server's
		// requests list stays empty.
		screen.findViewById(R.id.submit_button).performClick();
		
		assertEquals("Invalid Entry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(stub.requests.isEmpty());
	}
	
	@Test
	public void requestReachesTheServiceAndCompletedReturnsToMain() throws Exception
	{
		ProblemEntry screen = start(MachineType.Washer);
		((Spinner)screen.findViewById(R.id.problem_spinner)).setSelection(2);
		((EditText)screen.findViewById(R.id.email_edittext)).setText(" me@example.com ");
		((EditText)screen.findViewById(R.id.comment_edittext)).setText("Door is stuck shut – water on the floor");
		// The padding and the non-ASCII dash test the request body: the email must arrive trimmed
		// and the comment unchanged, which needs the body decoded as UTF-8 on both ends.
		submitAndWaitForReply(screen);
		
		// The server keeps the Submit object, so its members are named exactly as the app sends
		// them.
		JsonObject request = stub.requests.get(0);
		assertEquals("123-456", request.get("LicensePlate").getAsString());
		// Spinner index 2 is sent as the text of the third washer problem, not as a number.
		assertEquals(screen.getResources().getStringArray(R.array.washer_problems)[2], request.get("ProblemCode").getAsString());
		assertEquals("me@example.com", request.get("Email").getAsString());
		assertEquals("Door is stuck shut – water on the floor", request.get("Note").getAsString());
		
		AlertDialog completed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Completed", shadowOf(completed).getTitle());
		completed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the OK click run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(BriririaActivity.class.getName(), main.getComponent().getClassName());
		// The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, so activities above the main screen
		// in the task are cleared when it is started.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
		
		// A fresh screen for another machine starts with the address already filled in, trimmed,
		// so a successful submit keeps the email for later requests.
		assertEquals("me@example.com", ((EditText)start(MachineType.Dryer).findViewById(R.id.email_edittext)).getText().toString());
	}
	
	@Test
	public void refusedRequestShowsTheErrorDialog() throws Exception
	{
		MachineData md = machine(MachineType.Washer);
		// The server doesn't know this plate, so SubmitJson answers Success false, the Error alert
		// shows, and nothing is stored.
		md.LicensePlate = "999-999";
		ProblemEntry screen = Robolectric.buildActivity(ProblemEntry.class, intentFor(md)).setup().get();
		((EditText)screen.findViewById(R.id.email_edittext)).setText("me@example.com");
		submitAndWaitForReply(screen);
		
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(stub.requests.isEmpty());
	}
	
	/** The progress dialog shows first; the reply's dialog follows it. */
	private static void submitAndWaitForReply(ProblemEntry screen) throws InterruptedException
	{
		screen.findViewById(R.id.submit_button).performClick();
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The wait compares by identity with the progress alert, so any later alert, success or
		// error, ends it.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
	}
	
	private static MachineData machine(MachineType type)
	{
		// Every test shares this name, address and 123-456 plate; only the type changes, and the
		// last three arguments stay null.
		return new MachineData("1001", "Maple Court Apartments", "120 Maple Ct", "Springfield", "IL", "62701", "123-456", type, null, null, null);
	}
	
	private static Intent intentFor(MachineData md)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProblemEntry.class);
		// The key comes from the same string resource that the screens use to read the extra.
		return intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.global_param_machine_data), md);
	}
	
	private static ProblemEntry start(MachineType type)
	{
		return Robolectric.buildActivity(ProblemEntry.class, intentFor(machine(type))).setup().get();
	}
	
	private static String text(ProblemEntry screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}
	
	/**
	 * The count is checked first, so a list of the wrong length fails on the count before any item
	 * is compared.
	 */
	private static void assertProblems(ProblemEntry screen, int problems)
	{
		Spinner spinner = (Spinner)screen.findViewById(R.id.problem_spinner);
		String[] expected = screen.getResources().getStringArray(problems);
		assertEquals(expected.length, spinner.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], spinner.getAdapter().getItem(i).toString());
	}
}
