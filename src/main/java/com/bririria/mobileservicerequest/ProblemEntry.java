/*
 * Second screen of the request flow: it reads the MachineData that BriririaActivity put in the
 * intent, shows the machine's type, ID and address, and fills the problem spinner with the list
 * for that machine type. On submit it checks the email and stores it in the activity's private
 * preferences for the next visit. It then copies the chosen problem, email and note into the same
 * MachineData and passes it to WebServiceClient.submitRequest. submitRequestCallback reports the
 * outcome through numbered dialogs, and the success dialog's OK button returns to the main screen.
 */
package com.bririria.mobileservicerequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririria.mobileservicerequest.dal.objects.MachineData;
import com.bririria.mobileservicerequest.dal.objects.SubmitResponse;
import com.bririria.mobileservicerequest.dal.web.WebServiceClient;
import com.bririria.mobileservicerequest.resources.MachineType;
import com.bririria.mobileservicerequest.utilities.Network;
import com.flurry.android.FlurryAgent;

public class ProblemEntry extends Activity {	
	
	//region "Properties"
	
		//region "Dialog Identifiers"		
		
		static final int DIALOG_INVALID_EMAIL = 0;

		/**
		 * These IDs belong to this activity only, so reusing the values 0 to 3 from the main
		 * screen causes no clash.
		 */
		static final int DIALOG_ERROR_SUBMITTING_REQUEST = 1;
			
		static final int DIALOG_NO_CONNECTION = 2;
		
		static final int DIALOG_SUBMIT_SUCCESS = 3;
		
		//endregion
		
	private MachineData _machineData = null;
	
	/**
	 * Set in onCreate from getPreferences, a store private to this activity; here it holds only
	 * the last email that passed validation.
	 */
	private SharedPreferences _preferences = null;
	
	/**
	 * Both edit fields are looked up once in onCreate and read again at submit time.
	 */
	private EditText _emailEditText = null;
	
	private EditText _commentEditText = null;
	
	//endregion
	
	//region "Overrides"

		/** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.problem_entry);
	        
	        TextView machineTypeTextView = (TextView)findViewById(R.id.machine_type_textview);
	        TextView machineIdTextView = (TextView)findViewById(R.id.machine_id_textview);
	        TextView siteAddressTextView = (TextView)findViewById(R.id.site_name_textview);
	        Spinner problemSpinner = (Spinner)findViewById(R.id.problem_spinner);
	        
	        // Read under the same string-resource key BriririaActivity used when starting this
	        // screen; this instance is later filled in by onSubmitClick and sent as the request.
	        _machineData = (MachineData)getIntent().getSerializableExtra(getString(R.string.global_param_machine_data));
	        _preferences = getPreferences(Context.MODE_PRIVATE);
	        _emailEditText = (EditText)findViewById(R.id.email_edittext);
	        _commentEditText = (EditText)findViewById(R.id.comment_edittext);
	        
	        // LoadScreenSavedData uses _preferences and _emailEditText, so it has to run after
	        // both are assigned above.
	        LoadScreenSavedData();
	        
	        machineTypeTextView.setText(_machineData.getMachineTypeEnum().toString());
	        machineIdTextView.setText(_machineData.LicensePlate);
	        siteAddressTextView.setText(_machineData.getAddress());
	        
	        int problemsReference;
	        
	        // Each machine type picks its own string-array of problems; a type matched by none of
	        // these branches falls back to the washer list.
	        if(_machineData.getMachineTypeEnum() == MachineType.Washer)
	        {
	        	problemsReference = R.array.washer_problems;
	        }
	        else if(_machineData.getMachineTypeEnum() == MachineType.Dryer)
	        {
	        	problemsReference = R.array.dryer_problems;
	        }
	        else if(_machineData.getMachineTypeEnum() == MachineType.AirMachine)
	        {
	        	problemsReference = R.array.air_machine_problems;
	        }
	        else if(_machineData.getMachineTypeEnum() == MachineType.CardReader)
	        {
	        	problemsReference = R.array.card_reader_problems;
	        }
	        else if(_machineData.getMachineTypeEnum() == MachineType.Changer)
	        {
	        	problemsReference = R.array.changer_problems;
	        }
	        else
	        {
	        	problemsReference = R.array.washer_problems;
	        }
	        
	        ArrayAdapter<CharSequence> problemAdapter = ArrayAdapter.createFromResource(
	                this, problemsReference, android.R.layout.simple_spinner_item);
	        
	        // The closed spinner uses the platform's simple item layout and the open list its
	        // dropdown layout.
	        problemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        problemSpinner.setAdapter(problemAdapter);
	    }
	    
	    /**
	     * As on the main screen, a Flurry session spans onStart to onStop with location reporting
	     * off.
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
	    
	    public void onAboutClick(View view)
		{
			Intent iAbout = new Intent(this, About.class);
			startActivity(iAbout);
		}
	    
	    /**
	     * Dialogs are built once per ID by the Activity and reused afterwards; none of these
	     * messages vary, so none has to be removed between showings. An unknown ID returns null.
	     */
	    @Override
		protected Dialog onCreateDialog(int id)
		{
			Dialog dialog = null;
			AlertDialog.Builder builder;
			
		    if (id == DIALOG_INVALID_EMAIL)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("Please enter a valid email address.\n\nExample: myname@provider.com")
		               .setCancelable(false)
		               .setTitle("Invalid Entry")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        dialog = builder.create();
		    }
		    else if(id == DIALOG_ERROR_SUBMITTING_REQUEST)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("There was an error submitting the request.\n\nPlease try again.\n\nIf the problem persists, please call Acme Laundry at 800-555-0199.")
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
		    else if(id == DIALOG_SUBMIT_SUCCESS)
		    {
		    	builder = new AlertDialog.Builder(this);
		        builder.setMessage("Your service request has been submitted.  Thank you.\n\nIf this is your first time requesting from an email address, please watch for an email to confirm the service call.")
		               .setCancelable(false)
		               .setTitle("Completed")
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        // Dismiss first, then NavigateToMain, which brings back the main
		                        // screen and closes this one.
		                        dialog.dismiss();
		                        
		                        NavigateToMain();
		                   }
		               });
		        dialog = builder.create();
		    }
			
			return dialog;
		}
	    
	//endregion
	    
	//region "Events"
	
	    public void onSubmitClick(View view)
		{
	    	// Only the email is trimmed; the comment text is sent exactly as typed.
	    	String email = _emailEditText.getText().toString().trim();
	    	boolean validEmail = validateEmail(email);
	    	
	    	if(!validEmail)
	    	{
	    		showDialog(DIALOG_INVALID_EMAIL);
	    	}
	    	else
	    	{	    		
	    		// The email is saved as soon as it passes validation, before the network check, so
	    		// it is kept even when there is no connection or the submission then fails.
	    		SharedPreferences.Editor editor = _preferences.edit();
		    	editor.putString(getString(R.string.preferences_email), email);
		    	editor.commit();
		    	
		    	Spinner problemSpinner = (Spinner)findViewById(R.id.problem_spinner);
		    	// The problem code sent is the spinner's displayed text, so the string-array
		    	// entries themselves are what the request carries.
		    	_machineData.ProblemCode = problemSpinner.getSelectedItem().toString();
		    	_machineData.Email = email;
		    	_machineData.Note = _commentEditText.getText().toString();
		    			    	
		    	SubmitRequest(_machineData);
	    	}
		}
		    
	//endregion
	    
	//region "Methods"
	    
		private void SubmitRequest(MachineData md)
		{
			// Same pattern as the main screen: offline means no request, only the no-connection
			// dialog.
			if(Network.hasNetworkConnection(this))
			{				
				// "submitRequestCallback" names the public method below; keep the string and the
				// method name in step.
				WebServiceClient.submitRequest(
						this, 
				        "submitRequestCallback", 
				        true, 
				        this,
				        "", 
				        "Submitting Service Request", 
				        true, 
				        md);
			}
			else
			{
				showDialog(DIALOG_NO_CONNECTION);
			}
		}
		
		/**
		 * A thrown exception and a reply with Success false both show the same retry dialog; only
		 * a successful reply shows the completion dialog, whose OK leads back to the main screen.
		 */
		public void submitRequestCallback(SubmitResponse result, Exception ex)
		{
			if(ex != null)
			{			
				showDialog(DIALOG_ERROR_SUBMITTING_REQUEST);
				ex.printStackTrace();
			}			
			else
			{	
				if(result.Success)
				{
					showDialog(DIALOG_SUBMIT_SUCCESS);
				}
				else
				{
					showDialog(DIALOG_ERROR_SUBMITTING_REQUEST);
				}
			}
		}
		
		private void NavigateToMain()
		{
			Intent iMain = new Intent(this, BriririaActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if the main screen is already in the task, the
			// activities above it, this one included, are finished rather than a new copy being
			// stacked on top.
			iMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iMain);
		}
	    
		private void LoadScreenSavedData()
		{
			if(_preferences != null)
	    	{
	    		// The empty default means no email has been stored yet, in which case the field
	    		// keeps its layout content.
	    		String email = _preferences.getString(getString(R.string.preferences_email), "");
	    		
	    		if(!email.isEmpty())
	    		{
	    			_emailEditText.setText(email);
	    		}
	    	}
		}
		
		private boolean validateEmail(String email)
		{
			boolean validate = false;
			
			if(email.matches("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"))
			{
				validate = true;
			}
			
			return validate;
		}
		
	//endregion
}
