/*
 * Ties a camera to a preview surface across the activity lifecycle. onCreate builds the
 * SurfaceView and asks for camera permission when it is missing, onResume opens the camera once
 * permission is held, and onPause stops and releases it. The camera and the surface can arrive in
 * either order, so both openCamera and surfaceCreated call startPreview, which acts only once both
 * _camera and _surfaceHolder are set. Each preview frame goes to onPreviewFrame, which decodes it
 * with one shared zxing reader. Every failure path ends in cancelWithError.
 */
package com.bririria.mobileservicerequest;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bririria.mobileservicerequest.utilities.ZBarConstants;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.List;

/**
 * Barcode scanner. It shows the back camera's preview and decodes the preview frames until a
 * barcode reads, then finishes with its text in SCAN_RESULT and its format in SCAN_RESULT_TYPE. A
 * camera that can't be opened finishes it with RESULT_CANCELED and ERROR_INFO.
 */
public class ZBarScannerActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	
	//region "Properties"
	
	private Camera _camera = null;
	
	/**
	 * Read from the camera parameters in openCamera. The preview callback is registered only after
	 * it is set, so onPreviewFrame never sees it null.
	 */
	private Camera.Size _previewSize = null;
	
	/** Set while the preview surface exists, which may be before or after the camera opens. */
	private SurfaceHolder _surfaceHolder = null;
	
	/**
	 * One reader serves every frame; the finally block in onPreviewFrame resets it after each
	 * attempt, so no decode state carries over to the next frame.
	 */
	private final MultiFormatReader _reader = new MultiFormatReader();
	
	//endregion
	
	//region "Overrides"
	
		/** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        SurfaceView preview = new SurfaceView(this);
	        preview.getHolder().addCallback(this);
	        setContentView(preview);
	        
	        // hasCameraPermission is always true below Android M, so requestPermissions, which
	        // exists only from API 23, is reached only on M and later.
	        if (!hasCameraPermission())
	        {
	        	requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
	        }
	    }
	    
	    /**
	     * The requestCode is not examined: the permission is checked again instead, so any denial
	     * finishes the scan with RESULT_CANCELED.
	     */
	    @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	    {
	    	// When granted, onResume follows and opens the camera.
	    	if (!hasCameraPermission())
	    	{
	    		cancelWithError("Permission to use the camera was denied.");
	    	}
	    }
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	
	    	// Without permission nothing opens here; the activity waits for
	    	// onRequestPermissionsResult.
	    	if (hasCameraPermission())
	    	{
	    		openCamera();
	    	}
	    }
	    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	
	    	// The callback is cleared first so no frame reaches onPreviewFrame after release.
	    	// Nulling _camera keeps startPreview off the released camera and lets the next
	    	// onResume open a fresh one.
	    	if (_camera != null)
	    	{
	    		_camera.setPreviewCallback(null);
	    		_camera.stopPreview();
	    		_camera.release();
	    		_camera = null;
	    	}
	    }
	    
	//endregion
	
	//region "Events"
	
	    public void surfaceCreated(SurfaceHolder holder)
	    {
	    	_surfaceHolder = holder;
	    	// While permission is still pending, the camera may not exist yet; startPreview then
	    	// does nothing, and openCamera starts the preview later.
	    	startPreview();
	    }
	    
	    /**
	     * Size changes are ignored: frames keep the preview size read in openCamera, which
	     * onPreviewFrame relies on.
	     */
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	    {
	    }
	    
	    public void surfaceDestroyed(SurfaceHolder holder)
	    {
	    	// Without this, a camera opened later would call setPreviewDisplay on a surface that
	    	// is gone.
	    	_surfaceHolder = null;
	    }
	    
	    /**
	     * Frames come in the camera's default NV21 format, whose first plane is the luminance that
	     * the decoder reads. A frame with no barcode in it is dropped and the next one is tried.
	     */
	    public void onPreviewFrame(byte[] data, Camera camera)
	    {
	    	// The crop is the whole frame at 0,0 with no horizontal flip. For 640x480 it reads the
	    	// first 640*480 = 307200 bytes, the Y plane of the 460800-byte buffer.
	    	PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, _previewSize.width, _previewSize.height,
	    			0, 0, _previewSize.width, _previewSize.height, false);
	    	
	    	try
	    	{
	    		// When no code is found this throws NotFoundException, a ReaderException, and the
	    		// empty catch turns that into waiting for the next frame.
	    		Result result = _reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
	    		
	    		Intent dataIntent = new Intent();
	    		dataIntent.putExtra(ZBarConstants.SCAN_RESULT, result.getText());
	    		dataIntent.putExtra(ZBarConstants.SCAN_RESULT_TYPE, result.getBarcodeFormat().toString());
	    		// The extras are set before finish so the caller's onActivityResult gets them with
	    		// RESULT_OK.
	    		setResult(RESULT_OK, dataIntent);
	    		finish();
	    	}
	    	catch (ReaderException ex)
	    	{
	    	}
	    	finally
	    	{
	    		_reader.reset();
	    	}
	    }
	    
	//endregion
	
	//region "Methods"
	
		private boolean hasCameraPermission()
		{
			// Below Android M, camera permission is granted at install. The short-circuit means
			// checkSelfPermission runs only on M and later.
			return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		}
		
		private void openCamera()
		{
			try
			{
				// A camera that is in use or can't be connected makes Camera.open throw; its text
				// goes back in ERROR_INFO.
				_camera = Camera.open();
			}
			catch (RuntimeException ex)
			{
				cancelWithError(ex.toString());
				return;
			}
			
			// Camera.open returns null on a device with no back-facing camera.
			if (_camera == null)
			{
				cancelWithError("No back-facing camera.");
				return;
			}
			
			Camera.Parameters parameters = _camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			
			// If the list is null or lacks continuous-picture, the camera keeps its current focus
			// mode and no parameters are written.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				_camera.setParameters(parameters);
			}
			
			_previewSize = parameters.getPreviewSize();
			_camera.setPreviewCallback(this);
			startPreview();
		}
		
		private void startPreview()
		{
			// This is called from both openCamera and surfaceCreated, and only the second of the
			// two calls passes this check.
			if (_camera != null && _surfaceHolder != null)
			{
				try
				{
					_camera.setPreviewDisplay(_surfaceHolder);
					_camera.startPreview();
				}
				catch (IOException ex)
				{
					cancelWithError(ex.toString());
				}
			}
		}
		
		/**
		 * Every failure comes back as RESULT_CANCELED with the message in ERROR_INFO, so the
		 * caller can tell an error from a back press, which returns no intent.
		 */
		private void cancelWithError(String errorInfo)
		{
			Intent dataIntent = new Intent();
			dataIntent.putExtra(ZBarConstants.ERROR_INFO, errorInfo);
			setResult(RESULT_CANCELED, dataIntent);
			finish();
		}
		
	//endregion
}
