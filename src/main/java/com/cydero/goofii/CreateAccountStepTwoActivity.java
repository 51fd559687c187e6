/*
 * Runs the second step of account creation. It takes a chosen Wi-Fi network's MAC, name, password,
 * security type and location from the launching intent, and gets either an e-mail and password or
 * a Facebook identity. Facebook session changes arrive through callback and onSessionStateChange,
 * which toggle isFacebookUser and swap the form between Facebook and manual entry.
 * registerButtonClick validates the form and opens the terms screen; only an agreeing result in
 * onActivityResult starts CreateUser. On server success, CreateUser chains into LoginUser, which
 * stores session values in shared preferences, saves the Wi-Fi locally and opens TabActivity. Both
 * tasks share pDialog and read isFacebookUser to pick the server call.
 */
package com.cydero.goofii;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.goofii.Entities.Wifi;
import com.cydero.goofii.HelperClasses.DatabaseHelper;
import com.cydero.goofii.HelperClasses.EncryptionHelper;
import com.cydero.goofii.Sqlite.WifiDAO;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

public class CreateAccountStepTwoActivity extends Activity {
	
	TextView orLabel;

	EditText email;
	EditText accountPassword;
	EditText accountPasswordRepeated;
	
	Button registerButton;
	Button cancelButton;
	
	Typeface font;
	Typeface fontBold;
	
	/**
	 * Filled from the "latitude" and "longitude" extras, defaulting to 0 when absent, and later
	 * sent to the server and stored as Double.toString text.
	 */
	Double latitude;
	Double longitude;
	
	/**
	 * Each of these is null if its extra is missing; registerButtonClick replaces a null
	 * selectedWifiPass with "" before the account is created.
	 */
	String selectedWifiMac;
	String selectedWifiName;
	String selectedWifiPass;
	String selectedWifiSecurity;
	
	/**
	 * Set true when a Facebook session opens and false when it closes; this skips the password
	 * checks and switches both tasks to the Facebook create and login calls.
	 */
	boolean isFacebookUser = false;
	
	private UiLifecycleHelper uiHelper;

	ProgressDialog pDialog;
	/**
	 * Parsed from the Graph user id in the me-request callback, so it only holds a real value
	 * after that request has completed.
	 */
	long facebookId;
	/**
	 * Checked before applying Facebook user data and reset to false on logout.
	 */
	boolean doItOnce = false;
	/**
	 * Request code for the terms screen, matched in onActivityResult to decide whether to create
	 * the account.
	 */
	static final int TERMS_REQUEST = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account_steptwo);
		
		font = Typeface.createFromAsset(getAssets(), "fonts/arvo_regular.ttf");
		fontBold = Typeface.createFromAsset(getAssets(), "fonts/arvobold.ttf");
		
		Intent i = getIntent();
		latitude =  i.getDoubleExtra("latitude", 0);
		longitude = i.getDoubleExtra("longitude", 0);
		selectedWifiMac = i.getStringExtra("wifiMac");
		selectedWifiPass = i.getStringExtra("wifiPass");
		selectedWifiSecurity = i.getStringExtra("wifiSecurity");
		selectedWifiName = i.getStringExtra("wifiName");
		
		orLabel = (TextView) findViewById(R.id.create_account_or_label);
		
		email = (EditText) findViewById(R.id.create_account_email_field);
		accountPassword = (EditText) findViewById(R.id.create_account_password_field);
		accountPasswordRepeated = (EditText) findViewById(R.id.create_account_repeat_password_field);
		
		registerButton = (Button) findViewById(R.id.create_account_register_button);
		cancelButton = (Button) findViewById(R.id.create_account_cancel_button);
		
		// The callback field is initialised before onCreate runs, so it is non-null here; every
		// later lifecycle method forwards to uiHelper, so it must be created in onCreate.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
		
	    orLabel.setTypeface(font);
	    email.setTypeface(font);
	    accountPassword.setTypeface(font);
	    accountPasswordRepeated.setTypeface(font);
	    registerButton.setTypeface(fontBold);
	    cancelButton.setTypeface(fontBold);
	    
	    pDialog = new ProgressDialog(this);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		
		LoginButton authButton = (LoginButton) findViewById(R.id.create_account_fb_button);

		// Asks for the e-mail read permission so that the Graph user map can carry the "email"
		// value used to fill the e-mail field.
		authButton.setReadPermissions(Arrays.asList("email"));
		
		// Hides the parent of the home view; any exception, such as a null view when that id is
		// absent, is swallowed so that onCreate still finishes.
		try {
			@SuppressWarnings("deprecation")
			View v = findViewById(android.R.id.home);
			
			((View) v.getParent()).setVisibility(View.GONE);
		} catch (Exception e) { }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_account_step_two, menu);
		return true;
	}
	
	/**
	 * Routes every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // An opened session fetches the user's profile asynchronously; its callback then fills and
	    // locks the e-mail, hides the password fields and records facebookId.
	    if (state.isOpened()) {
	        Log.e("FB", "Logged in...");
	        pDialog.setMessage("Fetching data from Facebook...");
			pDialog.show();
			
	        isFacebookUser = true;
	        pDialog.dismiss();
	    	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					if(!doItOnce) {
						try {
							Log.w("Userdata", user.getId() + " " + user.getName() + " " + user.asMap().get("email"));
							// If the map has no "email", the toString call throws; the catch below
							// logs it and dismisses the dialog, leaving the form otherwise
							// unchanged.
							email.setText(user.asMap().get("email").toString());
							email.setEnabled(false);
							accountPassword.setVisibility(View.INVISIBLE);
							accountPasswordRepeated.setVisibility(View.INVISIBLE);
							facebookId = Long.parseLong(user.getId());
							isFacebookUser = true;
							orLabel.setVisibility(View.INVISIBLE);
							pDialog.dismiss();
						} catch(Exception e) {
							Log.e("ASD", e.toString());
							pDialog.dismiss();
						}
					}
				}
			});
	    } else if (state.isClosed()) {
	        Log.e("FB", "Logged out...");
	        email.setText("");
	        email.setEnabled(true);
	        accountPassword.setVisibility(View.VISIBLE);
	        accountPasswordRepeated.setVisibility(View.VISIBLE);
	        isFacebookUser = false;
	        doItOnce = false;
	        orLabel.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    Session session = Session.getActiveSession();
	    // Replays the active session's current state so the form matches an already opened or
	    // closed session whenever the activity resumes.
	    if (session != null && (session.isOpened() || session.isClosed()) ) {
	        onSessionStateChange(session, session.getState(), null);
	    }
	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // uiHelper gets every result first so Facebook login can finish; the account is created
	    // only when the terms screen returns data with didAgree set to true.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == TERMS_REQUEST && data != null && data.getBooleanExtra("didAgree", false)) {
	    	new CreateUser().execute("");
	    }
	}

	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Checks run in order, and the first failure shows a centred toast and returns. For example,
	 * the 4-character password "abcd" passes the empty check and then stops at "Password is too
	 * short!".
	 */
	public void registerButtonClick(View v) {
		if(email.getText().toString().equals("")) {
			Toast toast = Toast.makeText(this, "No e-mail entered!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		if(!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
			Toast toast = Toast.makeText(this, "E-mail address is not valid!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		if(accountPassword.getText().toString().equals("") && !isFacebookUser) {
			Toast toast = Toast.makeText(this, "No password entered!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		if(accountPassword.getText().length() < 5 && !isFacebookUser) {
			Toast toast = Toast.makeText(this, "Password is too short!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		// This check also runs for Facebook users, whose hidden fields normally both hold "" and
		// therefore match.
		if(!accountPassword.getText().toString().equals(accountPasswordRepeated.getText().toString())) {
			Toast toast = Toast.makeText(this, "Passwords do not match!", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		
		// Gives the later encryption and the server call a string instead of null when the network
		// had no password extra.
		if(selectedWifiPass == null)
			selectedWifiPass = "";
		
		// The account is created only once the user agrees to the terms.
		startActivityForResult(new Intent(this, TermsActivity.class), TERMS_REQUEST);
	}
	
	public void cancelButtonClicked(View v) {
		Intent i = new Intent(this, LoginOrCreateActivity.class);
		startActivity(i);
		this.finish();
	}
	
	/**
	 * Ignores its parameter and returns the raw server response as a string; onPostExecute parses
	 * it as JSON and decides whether to log in.
	 */
	private class CreateUser extends AsyncTask<String, Integer, String>
	{
		DatabaseHelper databaseHelper;
		
		@Override
		protected String doInBackground(String... variables)
		{
			databaseHelper = new DatabaseHelper(getBaseContext());
			String response = "";
			
			if(isFacebookUser)
			{
				response = DatabaseHelper.createFacebookAccount(email.getText().toString(), Long.toString(facebookId), selectedWifiMac, selectedWifiPass, selectedWifiSecurity, Double.toString(latitude), Double.toString(longitude), selectedWifiName);
			}
			else
			{
				response = DatabaseHelper.createAccount(email.getText().toString(), accountPassword.getText().toString(), selectedWifiMac, selectedWifiPass, selectedWifiSecurity, Double.toString(latitude), Double.toString(longitude), selectedWifiName);
			}

			return response;
		}
		
		@Override
    	protected void onPostExecute(String result)
    	{
    		super.onPostExecute(result);
    		JSONObject resultObject;
    		
    		try
    		{
    			// Only the user_exists and wifi_exists errors get a toast, and other errors only
    			// dismiss the dialog. A result that is not JSON throws and is silently ignored.
    			resultObject = new JSONObject(result);
    			
    			if(resultObject.has("error"))
    			{
    				String error = resultObject.getString("error");
    				
    				if(error.equals("user_exists"))
    				{
    					Toast toast = Toast.makeText(getBaseContext(), "User with this e-mail already exists!", Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER, 0, 0);
    					toast.show();
    				}
    				else if(error.equals("wifi_exists"))
    				{
    					Toast toast = Toast.makeText(getBaseContext(), "This wifi is already registered by another user!", Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER, 0, 0);
    					toast.show();
    				}
    				
    				pDialog.dismiss();
    			}
    			else if(resultObject.has("message"))
    			{
    				// On success, logging in immediately reuses the typed e-mail and password; for
    				// Facebook users LoginUser ignores the password and uses facebookId instead.
    				if(resultObject.getString("message").equals("success"))
    					new LoginUser().execute(email.getText().toString(), accountPassword.getText().toString());
    			}
    		}
    		catch(Exception e)
    		{
    				
    		}
    	}
	}
	
	/**
	 * Logs in right after account creation, then records the session and the registered Wi-Fi
	 * locally before opening the main screen.
	 */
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
			// nextInt(999999) yields a value from 0 to 999998, which is sent with the login and
			// saved as "token" on success.
			token = new SecureRandom().nextInt(999999);
    		databaseHelper = new DatabaseHelper(getBaseContext());
    		
    		String response;
    		if(isFacebookUser)
    			response = DatabaseHelper.loginFacebookUser(variables[0], facebookId, token);
    		else
    			response = DatabaseHelper.loginUser(variables[0], variables[1], token);
    		
			return response;
		}
    	
    	@Override
    	protected void onPostExecute(String result)
    	{
    		super.onPostExecute(result);
    		Log.e("Login result: ", result);
    		JSONObject resultObject;

    		try
    		{
    			resultObject = new JSONObject(result);
    			// A no_user_found error gets a toast, and the dialog is dismissed for any error.
    			if(resultObject.has("error"))
    			{
    				if(resultObject.getString("error").equals("no_user_found")) {
    					Toast toast = Toast.makeText(getBaseContext(), "E-mail or password incorrect!", Toast.LENGTH_LONG);
    					toast.setGravity(Gravity.CENTER, 0, 0);
    					toast.show();
    					
    				}
    				pDialog.dismiss();
    			}
    			else
    			{
    				pDialog.dismiss();
    				// Stores the server's email and id, turns the 1/0 premium and is_fb_user ints
    				// into booleans, and adds the token, loggedIn and the current time as
    				// lastSync; commit writes them synchronously before navigation.
    				SharedPreferences prefs = getBaseContext().getSharedPreferences("preferences", MODE_PRIVATE);
    				SharedPreferences.Editor prefEdit = prefs.edit();
    				prefEdit.putString("email", resultObject.getString("email"));
    				prefEdit.putInt("userId", resultObject.getInt("id"));
    				if(resultObject.getInt("premium") == 1)
    					prefEdit.putBoolean("isPremium", true);
    				else
    					prefEdit.putBoolean("isPremium", false);
    				
    				if(resultObject.getInt("is_fb_user") == 1)
    					prefEdit.putBoolean("isFbUser", true);
    				else
    					prefEdit.putBoolean("isFbUser", false);
    				
    				prefEdit.putInt("token", token);
    				prefEdit.putBoolean("loggedIn", true);
    				prefEdit.putLong("lastSync", System.currentTimeMillis());
    				prefEdit.commit();
    				
    				// Builds the local record for the network just registered, starting at 1
    				// successful and 0 failed connections, with its password passed through
    				// EncryptionHelper.encrypt.
    				Wifi wifi = new Wifi();
    				wifi.setMac(selectedWifiMac);
    				wifi.setUser_id(resultObject.getString("id"));
    				wifi.setSuccessful_connections("1");
    				wifi.setFailed_connections("0");
    				wifi.setName(selectedWifiName);
    				wifi.setPassword(EncryptionHelper.encrypt(selectedWifiPass));
    				wifi.setPassword_type(selectedWifiSecurity);
    				wifi.setLatitude(Double.toString(latitude));
    				wifi.setLongitude(Double.toString(longitude));
    				wifi.setLast_connect(Long.toString(System.currentTimeMillis()));
    				
    				WifiDAO wifiDAO = new WifiDAO(getBaseContext());
    				wifiDAO.open();
    				// The record is inserted only when no row with this MAC exists, so a repeat
    				// registration of the same network adds no duplicate.
    				if(wifiDAO.getSpecificWifi(wifi.getMac()) == null)
    					wifiDAO.createWifi(wifi);
    				wifiDAO.close();
    				
    				// Finishing this activity keeps it off the back stack once TabActivity is
    				// shown.
    				Intent i = new Intent(getBaseContext(), TabActivity.class);
    				startActivity(i);
    				finish();
    			}
    		}
    		catch(Exception e)
    		{
    			// A missing key or an unparsable result ends up here and is only logged.
    			Log.e("Login exception", e.toString());
    		}
    	}
    }
}
