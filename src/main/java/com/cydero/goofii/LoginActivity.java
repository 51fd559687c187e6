/*
 * Runs the e-mail and password login screen plus a forgot-password dialog. loginUser starts
 * LoginUser, which makes a random token and calls DatabaseHelper.loginUser off the UI thread. On
 * success it saves the account values in shared preferences and opens TabActivity flagged as just
 * logged in. forgotPassClick collects an e-mail in a dialog and starts ForgotPassword, which shows
 * a success alert built on the activity context saved in onCreate. Both tasks share pDialog,
 * showing it in onPreExecute and dismissing it before they parse their results.
 */
package com.cydero.goofii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cydero.goofii.HelperClasses.DatabaseHelper;
import com.facebook.Session;
import com.facebook.SessionState;

import java.security.SecureRandom;

import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	Typeface font;
	Typeface fontBold;
	
	EditText email;
	EditText password;
	
	Button loginButton;
	Button cancelButton;
	Button forgotButton;
	
	Boolean doItOnce = false;
	
	/**
	 * Set to this activity in onCreate so that ForgotPassword can build its AlertDialog on an
	 * activity context rather than the base context.
	 */
	Context context;
	
	ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	    
		font = Typeface.createFromAsset(getAssets(), "fonts/arvo_regular.ttf");
		fontBold = Typeface.createFromAsset(getAssets(), "fonts/arvobold.ttf");
		
		email = (EditText) findViewById(R.id.login_email);
		password = (EditText) findViewById(R.id.login_password);
		
		loginButton = (Button) findViewById(R.id.loginscreen_login_button);
		cancelButton = (Button) findViewById(R.id.loginscreen_cancel_button);
		forgotButton = (Button) findViewById(R.id.loginscreen_forgotbutton);
		
		email.setTypeface(font);
	    password.setTypeface(font);
	    loginButton.setTypeface(fontBold);
	    cancelButton.setTypeface(fontBold);
	    forgotButton.setTypeface(fontBold);
	    
		pDialog = new ProgressDialog(this);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		
		// Hides the parent of the home view; any exception, such as a null view, is swallowed so
		// that onCreate still completes.
		try {
			@SuppressWarnings("deprecation")
			View v = findViewById(android.R.id.home);
			
			((View) v.getParent()).setVisibility(View.GONE);
		} catch (Exception e) { }
		
		context = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	/**
	 * No local validation is done: empty or malformed fields go to the server as they are, and its
	 * reply decides the outcome.
	 */
	public void loginUser(View v) {
		new LoginUser().execute(email.getText().toString(), password.getText().toString());
	}
	
	public void forgotPassClick(View v) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_forgot_password);
		dialog.setTitle("Enter account e-mail");
 
		// This local field shadows the activity's email field, so the listeners below read the
		// dialog's input.
		final EditText email = (EditText) dialog.findViewById(R.id.forgot_pass_email);
		email.setTypeface(font);
		Button saveButton = (Button) dialog.findViewById(R.id.reset_pass_button);
		saveButton.setTypeface(fontBold);
		Button cancelButton = (Button) dialog.findViewById(R.id.forgot_cancel_button);
		cancelButton.setTypeface(fontBold);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty e-mail shows a toast and keeps the dialog open; otherwise the request
				// starts and the dialog closes.
				if(email.getText().toString().equals(""))
				{
					Toast.makeText(getBaseContext(), "Enter e-mail for the account of which you forgot your password!", Toast.LENGTH_LONG).show();
				}
				else
				{
					new ForgotPassword().execute(email.getText().toString());
					dialog.dismiss();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns to LoginOrCreateActivity and finishes so this screen is not left on the back stack.
	 */
	public void cancelLogin(View v) {
		Intent i = new Intent(this, LoginOrCreateActivity.class);
		startActivity(i);
		this.finish();
	}
	
	private class LoginUser extends AsyncTask<String, Integer, String>
    {
    	int token;
    	DatabaseHelper databaseHelper;
    	
    	@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pDialog.setMessage("Logging in...");
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... variables)
		{
			// nextInt(999999) gives a value from 0 to 999998, sent with the credentials and saved
			// as "token" only on a successful login.
			token = new SecureRandom().nextInt(999999);
    		databaseHelper = new DatabaseHelper(getBaseContext());

			return DatabaseHelper.loginUser(variables[0], variables[1], token);
		}
    	
    	@Override
    	protected void onPostExecute(String result)
    	{
    		super.onPostExecute(result);
    		JSONObject resultObject;
    		
    		// Dismissed before any parsing, so the dialog closes whatever the server returned.
    		pDialog.dismiss();
    		
    		Log.e("Login result: ", result);
    		
    		// These plain-text connection markers get a toast, and then the JSON parse below
    		// throws on them and the catch swallows it, so no second message appears.
    		if(result.equals("failed_to_connect") || result.equals("connection_error"))
    			Toast.makeText(getBaseContext(), "Failed to connect to server, check your internet connection and try again.", Toast.LENGTH_LONG).show();

    		try
    		{
    			resultObject = new JSONObject(result);
    			// Only no_user_found produces a message, and any other error returns silently to
    			// the form.
    			if(resultObject.has("error"))
    			{
    				if(resultObject.getString("error").equals("no_user_found"))
    					Toast.makeText(getBaseContext(), "E-mail or password incorrect!", Toast.LENGTH_SHORT).show();
    			}
    			else
    			{
    				// Saves the login state. isFbUser is always false on this path, and the
    				// premium and super_user 1/0 ints become booleans before commit writes
    				// everything synchronously.
    				SharedPreferences prefs = getBaseContext().getSharedPreferences("preferences", MODE_PRIVATE);
    				SharedPreferences.Editor prefEdit = prefs.edit();
    				prefEdit.putString("email", resultObject.getString("email"));
    				prefEdit.putInt("userId", resultObject.getInt("id"));
    				if(resultObject.getInt("premium") == 1)
    					prefEdit.putBoolean("isPremium", true);
    				else
    					prefEdit.putBoolean("isPremium", false);
    				prefEdit.putBoolean("isFbUser", false);
    				prefEdit.putInt("token", token);
    				prefEdit.putBoolean("loggedIn", true);
    				prefEdit.putLong("lastSync", System.currentTimeMillis());
    				
    				if(resultObject.getInt("super_user") == 1)
    					prefEdit.putBoolean("isSuperUser", true);
    				else
    					prefEdit.putBoolean("isSuperUser", false);
    				
    				prefEdit.commit();
    				
    				Intent i = new Intent(getBaseContext(), TabActivity.class);
    				// Marks the launch so TabActivity can tell it came straight from a login.
    				i.putExtra("justLoggedIn", true);
    				startActivity(i);
    				finish();
    			}
    		}
    		catch(Exception e)
    		{
    			
    		}
    	}
    }
	
	private class ForgotPassword extends AsyncTask<String, Integer, String>
    {
    	DatabaseHelper databaseHelper;
    	
    	@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pDialog.setMessage("Processing...");
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... variables)
		{
    		databaseHelper = new DatabaseHelper(getBaseContext());

			// Returns the server response as a string for onPostExecute to parse.
			return DatabaseHelper.forgotPassword(variables[0]);
		}
    	
    	@Override
    	protected void onPostExecute(String result)
    	{
    		super.onPostExecute(result);
    		JSONObject resultObject;
    		
    		pDialog.dismiss();
    		
    		Log.e("RESPONSE", result);

    		try
    		{
    			resultObject = new JSONObject(result);
    			// The error and message keys are checked separately; a no_such_email error gets a
    			// toast, and other errors are silent.
    			if(resultObject.has("error"))
    			{
    				if(resultObject.getString("error").equals("no_such_email")) {
    					Toast.makeText(getBaseContext(), "No account with this e-mail found, make sure you entered the e-mail correctly!", Toast.LENGTH_LONG).show();
    				}
    			}

    			if(resultObject.has("message")) {
    				if(resultObject.getString("message").equals("success")) {
    					// Uses the saved activity context, since an AlertDialog needs an activity
    					// window to show.
    					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					 
    					// set title
    					alertDialogBuilder.setTitle("Success!");
					 
    					// set dialog message
    					alertDialogBuilder
    						.setMessage("An e-mail has been sent to the specified address for further instructions! Note that some e-mail services might filter the e-mail as spam, so check your spam folder if you don't recieve an e-mail.")
    						.setCancelable(true)
    						.setNegativeButton("OK",new DialogInterface.OnClickListener() {
    							// Left empty because the negative button already dismisses the
    							// alert when tapped.
    							@Override
    							public void onClick(DialogInterface dialog,int id) {
    								
    							}
    						});
					 
    					AlertDialog alertDialog = alertDialogBuilder.create();
					 
    					// show alert
    					alertDialog.show();
    				}
    			}
    		}
    		catch(Exception e)
    		{
    			
    		}
    	}
    }
}
