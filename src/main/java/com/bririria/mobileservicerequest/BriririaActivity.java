/*
 * Main screen of the app: it takes a machine ID either from the ZBarScannerActivity scan result or
 * from a text field, checks its shape with ValidateBarcode, and, when the device has a network
 * connection, asks WebServiceClient.getMachineData for the machine's data. The reply arrives in
 * getMachineDataCallback, which opens ProblemEntry with the MachineData as an intent extra on
 * success or shows a numbered dialog otherwise. Errors are reported through showDialog, and
 * onCreateDialog builds the matching alert. Flurry sessions open in onStart and close in onStop.
 */
package com.bririria.mobileservicerequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bririria.mobileservicerequest.dal.objects.MachineData;
import com.bririria.mobileservicerequest.dal.web.WebServiceClient;
import com.bririria.mobileservicerequest.utilities.Network;
import com.flurry.android.FlurryAgent;

public class BriririaActivity extends Activity {
		
	//region "Properties"
		
		//region "Dialog Identifiers"
		
		static final int DIALOG_INVALID_MANUAL_BARCODE = 0;

		/**
		 * These dialog IDs, with the one above, are passed to showDialog and matched in
		 * onCreateDialog; they only need to differ from each other within this activity.
		 */
		static final int DIALOG_INVALID_SCAN_BARCODE = 1;
				
		static final int DIALOG_ERROR_RETRIEVING_DATA = 2;
				
		static final int DIALOG_CUSTOM_ERROR = 3;
		
		static final int DIALOG_NO_CONNECTION = 4;
		
		static final int DIALOG_NO_CAMERA = 5;
		
		//endregion
		
	//endregion
	
	//region "Overrides"

		/** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main);
	    }
	    
	    /**
	     * Each onStart opens a Flurry session that the matching onStop closes, so a session
	     * follows the activity's visible lifetime; location reporting is switched off before the
	     * session starts.
	     */
	    @Override
	    public void onStart(){
	    	super.onStart();
	    	
	    	// Flurry Analytics start
	        FlurryAgent.setReportLocation(false);
	    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");	    	
	    }
	    
	    @Override
		public void onStop(){
			super.onStop();
			
			// Flurry Analytics end
			FlurryAgent.onEndSession(this);			
		}
		    
	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	      // Request code 0 is the one onScanBarcodeClick passes to startActivityForResult; a
	      // cancelled scan or any other request code is ignored without a message.
	      if (requestCode == 0) {
	        if (resultCode == RESULT_OK) {
	          // Scanned text goes through the same ValidateBarcode check as typed input, so a scan
	          // of "123-456" is looked up while "12-3456" shows the scan-specific error.
	          String contents = intent.getStringExtra("SCAN_RESULT").trim();
	        
	          if(ValidateBarcode(contents))
	          {
	        	  GetMachineData(contents);
	          }
	          else
	    	  {
	    	  	showDialog(DIALOG_INVALID_SCAN_BARCODE);
	    	  }
	        }
	      }
		}
		
		/**
		 * The Activity builds each dialog once per ID and reuses it on later showDialog calls, so
		 * only DIALOG_CUSTOM_ERROR, whose text depends on args, has to be removed before being
		 * shown again; an unknown ID returns null.
		 */
		@Override
		protected Dialog onCreateDialog(int id, Bundle args)
		{
			Dialog dialog = null;
			AlertDialog.Builder builder;
			
		    if (id == DIALOG_INVALID_MANUAL_BARCODE)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("Please enter a valid Machine ID (example: 123456 or 123-456).\n\nYou may also call Acme Laundry at 800-555-0199 to report a problem.")
		               .setCancelable(false)
		               .setTitle("Invalid Machine ID")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        dialog = builder.create();
		    }
		    else if(id == DIALOG_INVALID_SCAN_BARCODE)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("The barcode you scanned is not valid.\n\nPlease scan the barcode on the machine in the format 123-456 or manually enter the barcode.\nYou may also call Acme Laundry at 800-555-0199 to report a problem.")
		               .setCancelable(false)
		               .setTitle("Invalid Machine ID")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        dialog = builder.create();
		    }
		    else if(id == DIALOG_ERROR_RETRIEVING_DATA)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("There was an error retrieving information about the machine.  Please try again.\n\nIf the problem persists, please call Acme Laundry at 800-555-0199.")
		               .setCancelable(false)
		               .setTitle("Error")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        dialog = builder.create();
		    }
		    else if(id == DIALOG_CUSTOM_ERROR)
		    {
		    	// getMachineDataCallback is the only place that shows this ID, and it always
		    	// passes a bundle holding ErrorMessage.
		    	String errMessage = args.getString("ErrorMessage");
		    	
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage(errMessage + "\n\nPlease verify the Machine ID located on the top front of the machine, and re-enter if applicable.\n\nIf the problem persists, please call Acme Laundry at 800-555-0199.")
		               .setCancelable(false)
		               .setTitle("Error")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        dialog = builder.create();
		    }
		    else if(id == DIALOG_NO_CONNECTION)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("You must have an active internet connection to use the app.  Please turn on a network connection and try again.")
		               .setCancelable(false)
		               .setTitle("Error")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        dialog = builder.create();
		    }
		    else if(id == DIALOG_NO_CAMERA)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("The device you are using does not have a rear-facing camera with auto-focus.  This is required to scan the barcode.\n\nPlease manually enter the barcode.")
		               .setCancelable(false)
		               .setTitle("Error")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        dialog = builder.create();
		    }
			
			return dialog;
		}
		
	//endregion

	//region "Events"
	
		public void onScanBarcodeClick(View view)
		{		
			// Scanning needs a camera with auto-focus; without it the user is told to type the ID
			// instead. The empty bundle sent with that dialog is not read for this ID.
			if(isCameraAvailable())
			{
				Intent intent = new Intent(this, ZBarScannerActivity.class);
				startActivityForResult(intent, 0);
			}
			else
			{
				Bundle bundle = new Bundle();
				showDialog(DIALOG_NO_CAMERA, bundle);
			}
		}
		
		private boolean isCameraAvailable() {
			PackageManager pm = getPackageManager();
			// Both features must be reported, so a device with a camera but no auto-focus counts
			// as having no usable camera.
			return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		}

		/**
		 * Reads the manual entry field, trimmed, and sends it through the same lookup as a scan;
		 * both an invalid shape and any exception thrown while starting the lookup show the
		 * manual-entry error dialog.
		 */
		public void onSubmitClick(View view)
		{	        
			EditText txt = (EditText)findViewById(R.id.enter_manually_edittext);    	
	    	String barcode = txt.getText().toString().trim();
	    	
	    	if(ValidateBarcode(barcode))
	    	{
	    		try{
	    			GetMachineData(barcode);
	    		}
	    		catch(Exception ex)
	    		{	    		
	    			showDialog(DIALOG_INVALID_MANUAL_BARCODE);
	    		}
	    	}
	    	else
	    	{	    		
	    		showDialog(DIALOG_INVALID_MANUAL_BARCODE);
	    	}
		}
		
		public void onAboutClick(View view)
		{
			Intent iAbout = new Intent(this, About.class);
			startActivity(iAbout);
		}
		
	//endregion
		
	//region "Methods"
	
		private void NavigateToProblemEntry(MachineData md)
		{
			// The extra key comes from a string resource that ProblemEntry reads back with
			// getSerializableExtra, so MachineData travels as a Serializable under that same key.
			Intent iProblemEntry = new Intent(this, ProblemEntry.class);
			iProblemEntry.putExtra(getString(R.string.global_param_machine_data), md);
			startActivity(iProblemEntry);
		}
		
		private void GetMachineData(String barcode)
		{
			// Without a connection no request is made and only the no-connection dialog appears.
			if(Network.hasNetworkConnection(this))
			{				
				// The second argument names getMachineDataCallback, which is declared public
				// below; keep the string and the method name in step if either is renamed.
				WebServiceClient.getMachineData(
						this, 
				        "getMachineDataCallback", 
				        true, 
				        this,
				        "", 
				        "Retrieving Machine Data", 
				        true, 
				        barcode);
			}
			else
			{
				showDialog(DIALOG_NO_CONNECTION);
			}
		}
		
		/**
		 * Reply handler for getMachineData: an exception shows a fixed retry message, while a
		 * reply with Success false carries its own ErrorMessage into the custom dialog; only a
		 * successful reply moves on to ProblemEntry.
		 */
		public void getMachineDataCallback(MachineData result, Exception ex)
		{
			if(ex != null)
			{			
				showDialog(DIALOG_ERROR_RETRIEVING_DATA);
				ex.printStackTrace();
			}			
			else
			{	
				if(result.Success)
				{					
					NavigateToProblemEntry(result);
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putString("ErrorMessage", result.ErrorMessage);
					// Built anew each time, so that it shows this reply's message.
					removeDialog(DIALOG_CUSTOM_ERROR);
					showDialog(DIALOG_CUSTOM_ERROR, bundle);
				}
			}
		}
		
		/**
		 * Accepts three letters or digits, an optional hyphen, then three more. matches()
		 * requires the whole string to fit. For example, 123456 and 123-456 pass, while 12345 and
		 * 1234567 fail. Empty input returns false.
		 */
		private boolean ValidateBarcode(String barcode)
		{
			// The value is trimmed again here even though both callers already trim it, so the
			// check does not depend on the caller doing so.
			boolean validate = false;
			
			barcode = barcode.trim();
			
			if(!barcode.isEmpty())
			{
				// The class [\w&&[^_]] is word characters minus the underscore, i.e. ASCII letters
				// and digits; for example "AB1C23" passes while "AB_123" fails.
				if(barcode.matches("[\\w&&[^_]]{3}-?[\\w&&[^_]]{3}"))
				{
					validate = true;
				}				
			}
						
			return validate;
		}
		
	//endregion
}
