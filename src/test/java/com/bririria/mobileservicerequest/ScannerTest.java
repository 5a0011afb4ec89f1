/*
 * Robolectric tests of the path from the main screen's scan button, through ZBarScannerActivity,
 * and back. setUp grants the camera permission, declares camera features with setCamera, and
 * builds the main screen. The first test builds the scanner from the intent the button started,
 * feeds it frames through ShadowCamera, and hands its result back with receiveResult, as
 * onActivityResult would receive it. frameWithBarcode draws a Code 128 barcode into the luminance
 * plane of an NV21 buffer, so the real zxing decoder reads it.
 */
package com.bririria.mobileservicerequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.bririria.mobileservicerequest.utilities.ZBarConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
	private WebServiceStub stub;
	
	private BriririaActivity main;
	
	@Before
	public void setUp() throws Exception
	{
		stub = TestSupport.startWebService();
		// The permission is granted before anything is built, so the scanner asks for nothing and
		// opens the camera in onResume.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		setCamera(true, true);
		main = Robolectric.buildActivity(BriririaActivity.class).setup().get();
	}
	
	@After
	public void tearDown()
	{
		stub.stop();
	}
	
	@Test
	public void scannedBarcodeComesBackAndIsLookedUp() throws Exception
	{
		main.findViewById(R.id.scan_barcode_button).performClick();
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ZBarScannerActivity.class.getName(), scan.getComponent().getClassName());
		// Clearing the queue leaves only the ProblemEntry start from the later lookup for the
		// final check.
		shadowOf(main).clearNextStartedActivities();
		
		ActivityController<ZBarScannerActivity> controller = Robolectric.buildActivity(ZBarScannerActivity.class, scan).setup();
		ZBarScannerActivity scanner = controller.get();
		// The camera field is private, so it is read by name; renaming _camera breaks this line.
		ShadowCamera camera = shadowOf((Camera)ReflectionHelpers.getField(scanner, "_camera"));
		// An all-zero frame of the right size, 640*480*3/2 = 460800 bytes, holds no barcode, so
		// the scanner drops it and keeps running.
		camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertFalse(scanner.isFinishing());
		camera.invokePreviewCallback(frameWithBarcode("123-456"));
		
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		Intent result = shadowOf(scanner).getResultIntent();
		assertEquals("123-456", result.getStringExtra(ZBarConstants.SCAN_RESULT));
		assertEquals("CODE_128", result.getStringExtra(ZBarConstants.SCAN_RESULT_TYPE));
		// Pausing must run onPause's release of the camera.
		controller.pause();
		assertTrue(camera.isReleased());
		
		// The scanner's own result goes back to the main screen, which looks the plate up and then
		// opens ProblemEntry.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(ProblemEntry.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void invalidScanOrNoAutofocusShowsItsDialog()
	{
		main.findViewById(R.id.scan_barcode_button).performClick();
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		// 12-3456 has its hyphen in the wrong place, so the scan is rejected before any lookup.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ZBarConstants.SCAN_RESULT, "12-3456"));
		assertEquals(BriririaActivity.DIALOG_INVALID_SCAN_BARCODE, (int)shadowOf(main).getLastShownDialogId());
		
		// A camera without autofocus is treated like no camera: the dialog shows, and no scanner
		// starts.
		setCamera(true, false);
		main.findViewById(R.id.scan_barcode_button).performClick();
		assertEquals(BriririaActivity.DIALOG_NO_CAMERA, (int)shadowOf(main).getLastShownDialogId());
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}
	
	private static void setCamera(boolean camera, boolean autofocus)
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, autofocus);
	}
	
	/** An NV21 frame of the camera's default 640x480 preview with the barcode drawn on white. */
	private static byte[] frameWithBarcode(String text)
	{
		int width = 640, height = 480;
		byte[] frame = new byte[width * height * 3 / 2];
		// Only the Y plane, the first 640*480 = 307200 bytes, is made white; the chroma half stays
		// zero.
		Arrays.fill(frame, 0, width * height, (byte)255);
		// The barcode requested is 400x160. Offsets 120 and 160 centre it in 640x480, since
		// (640-400)/2 = 120 and (480-160)/2 = 160.
		BitMatrix barcode = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 400, 160);
		for (int y = 0; y < barcode.getHeight(); y++)
			for (int x = 0; x < barcode.getWidth(); x++)
				if (barcode.get(x, y))
					frame[(y + 160) * width + x + 120] = 0;
		return frame;
	}
}
