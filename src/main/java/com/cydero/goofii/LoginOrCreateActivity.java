/*
 * Entry screen that routes the user: it shows the tutorial on first launch, jumps to TabActivity
 * when the stored preferences say the user is logged in, and otherwise offers email sign-in,
 * sign-up or Facebook login. Facebook session changes come through the UiLifecycleHelper callback
 * into onSessionStateChange, which fetches the Graph user and starts LoginUser. LoginUser asks the
 * server through DatabaseHelper; when no user is found it opens TermsActivity, and agreeing there
 * runs CreateUser, which on success runs LoginUser again. A successful login writes the account
 * fields to the "preferences" file and opens TabActivity. The doItOnce flag, shared by the
 * callbacks and both tasks, stops repeated session callbacks from starting another login until a
 * failure or logout clears it.
 */
package com.cydero.goofii;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.goofii.HelperClasses.DatabaseHelper;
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

public class LoginOrCreateActivity extends ActionBarActivity {

	Button signIn, signUp;
	Context context;
	/**
	 * One non-cancelable dialog is shared by the session callback and both tasks, so every path
	 * that shows it must also dismiss it.
	 */
	ProgressDialog pDialog;
	TextView title;
	private UiLifecycleHelper uiHelper;

	/**
	 * Filled from the Graph user before LoginUser or CreateUser runs; an empty fbUserEmail makes
	 * CreateUser pick the account call without an email.
	 */
	String fbUserEmail = "", userName = "";
	long facebookId;
	boolean isFacebookUser = false;
	/**
	 * Set just before LoginUser starts and cleared on logout and on the failure paths of both
	 * tasks; while it is true, further Graph callbacks do nothing.
	 */
	Boolean doItOnce = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_or_create);
		
		SharedPreferences prefs = getBaseContext().getSharedPreferences("preferences", MODE_PRIVATE);
		
		boolean showTutorial = prefs.getBoolean("showTutorial", true);
		
		// The flag is written as false right after the tutorial starts, so it appears only on the
		// first launch.
		if (showTutorial) {
			Intent intent = new Intent(LoginOrCreateActivity.this, TutorialActivity.class);
			startActivity(intent);
			prefs.edit().putBoolean("showTutorial", false).commit();
		}
		
		boolean loggedIn = prefs.getBoolean("loggedIn", false);
		
		// finish() does not end onCreate, so the setup below still runs before this activity
		// closes.
		if (loggedIn) {
			Intent intent = new Intent(getBaseContext(), TabActivity.class);
			startActivity(intent);
			finish();
		}
		
		context = this;
		// callback is a field initializer, so it is already set when onCreate reads it even though
		// it is declared further down.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		pDialog = new ProgressDialog(LoginOrCreateActivity.this);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		
		signIn = (Button) findViewById(R.id.start_singin);
		signUp = (Button) findViewById(R.id.start_signup);
		
		Typeface fontBold = Typeface.createFromAsset(getAssets(), "fonts/arvobold.ttf");
		
		title = (TextView) findViewById(R.id.create_title);
		title.setTypeface(fontBold);
		signIn.setTypeface(fontBold);
		signUp.setTypeface(fontBold);
		
		LoginButton authButton = (LoginButton) findViewById(R.id.fb_login_button);
        // Asking for the email permission is what lets the Graph user carry an "email" field; the
        // user may still refuse it.
        authButton.setReadPermissions(Arrays.asList("email"));
        
        try {
			getSupportActionBar().hide();
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} catch (Exception e) {
		}
	}

	/**
	 * Forwards every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	/**
	 * Called both by the session callback and by onResume, so an already open session starts the
	 * Graph request again each time the screen resumes.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    if (state.isOpened()) {
	    	Log.e("FB", "Logged in...");
	    	
	    	pDialog.setMessage("Fetching data from Facebook...");
			pDialog.show();
			
			isFacebookUser = true;
			
			pDialog.dismiss();
			
	    	Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
	            @Override
	            public void onCompleted(GraphUser user, Response response) {
	            	
	            	// Several callbacks can arrive for one open session; only the first one that
	            	// reaches this point while doItOnce is false starts a login.
	            	if (!doItOnce) {
	            		try {
							
	            			// If the request failed, user is null and this call throws a
	            			// NullPointerException, which the catch below turns into the error
	            			// toast.
	            			Log.e("Userdata", user.getId() +" "+ user.getName());
	            			
	            			// The email is only present when the user granted that permission, so
	            			// without it fbUserEmail stays empty.
	            			if (user.asMap().get("email") != null) {
	            				fbUserEmail = user.asMap().get("email").toString();
							}
		                	userName = user.getName();
		                	// A Graph id that is not a number throws NumberFormatException and
		                	// ends in the same catch block.
		                	facebookId = Long.parseLong(user.getId());
		            			
		            		isFacebookUser = true;
		                	doItOnce = true;
		            		
		                	new LoginUser().execute();
	                	
	                	
						} catch (Exception e) {
							Toast.makeText(context, "Error fetching data from Facebook, make sure you have an internet connection.", Toast.LENGTH_SHORT).show();
							Log.e("ASD", e.toString());
							pDialog.dismiss();
						}
	                	
	            	}
	            }
	          });
	    	
	    } else if (state.isClosed()) {
	    	// Clearing doItOnce here lets the next Facebook login start a fresh request.
	    	Log.e("FB", "Logged out...");
	    	isFacebookUser = false;
	    	doItOnce = false;
	    }
	}
	
	static final int TERMS_REQUEST = 1;

	// The account is created only once the user agrees to the terms.
	public void createUserCall() {
		// The result comes back in onActivityResult, which runs CreateUser only when the returned
		// intent has didAgree set to true.
		startActivityForResult(new Intent(this, TermsActivity.class), TERMS_REQUEST);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_or_create, menu);
		return true;
	}
	
	public void signInPressed(View v) {
		Intent intent = new Intent(LoginOrCreateActivity.this, LoginActivity.class);
		startActivity(intent);
		// finish() closes this screen, so Back from the next screen does not come back here.
		finish();
	}
	
	public void signUpPressed(View v) {
		Intent intent = new Intent(LoginOrCreateActivity.this, CreateAccountActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    Session session = Session.getActiveSession();
	    
	    // Only open or closed sessions are passed on; a session still opening is left to the
	    // callback.
	    if (session != null &&
	           (session.isOpened() || session.isClosed()) ) {
	        onSessionStateChange(session, session.getState(), null);
	    }

	    uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The Facebook helper must see every result so it can finish a login started from the
	    // login button.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    // A back press from TermsActivity returns no intent, and disagreeing returns didAgree
	    // false; in both cases no account is created.
	    if (requestCode == TERMS_REQUEST && data != null && data.getBooleanExtra("didAgree", false)) {
	    	new CreateUser().execute();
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
	public void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);
	    uiHelper.onSaveInstanceState(savedState);
	}
	
	
	/**
	 * Creates the server account for the current facebookId, then logs in through LoginUser if the
	 * server answers with message "success".
	 */
	private class CreateUser extends AsyncTask<String, Integer, String> {
		
		DatabaseHelper dbh;
		
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Logging in...");
			pDialog.show();

		}	
		
		protected String doInBackground(String... params) {
			
			dbh = new DatabaseHelper(getBaseContext());
			
			String result = "";
			
			if (!fbUserEmail.equals("")) {
				// With an email the account is created with it; when fbUserEmail is empty the
				// id-only call is used.
				result = dbh.createFacebookAccountNoWifiNewWithEmail(facebookId, fbUserEmail);
			}
			else {
				result = dbh.createFacebookAccountNoWifiNew(facebookId);
			}
			
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			Log.e("Response", result);
			
			try {
				JSONObject jobj = new JSONObject(result);
				
				// An "error" answer falls through to the shared failure handling below.
				if (jobj.has("error")) {
					pDialog.dismiss();
				}
				else if (jobj.has("message")) {
					if (jobj.getString("message").equals("success")) {
						new LoginUser().execute();
						// The return skips the failure handling; the dialog stays up and LoginUser
						// shows it again with its own message.
						return;
					}
				}
				
			} catch (Exception e) {
				pDialog.dismiss();
			}
			// Any other answer: the user is told, and the next session change may try again.
			pDialog.dismiss();
			doItOnce = false;
			Toast.makeText(getBaseContext(), "Something went wrong, try again!", Toast.LENGTH_LONG).show();
		}
	}
	
	private class LoginUser extends AsyncTask<String, Integer, String> {
		
		DatabaseHelper dbh;
		/**
		 * Kept on the task so the same value the server received is saved to the preferences on
		 * success.
		 */
		int token;
		
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Logging in...");
			pDialog.show();

		}	
		
		protected String doInBackground(String... params) {
			
			// nextInt(999999) gives a value from 0 to 999998.
			token = new SecureRandom().nextInt(999999);
			
			dbh = new DatabaseHelper(getBaseContext());
			
			return dbh.loginFacebookUserNew(facebookId, token);
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			pDialog.dismiss();
			
			Log.e("Login result: ", result);
			
			// These two strings are checked before JSON parsing; any other text that is not valid
			// JSON ends in the catch block.
			if (result.equals("failed_to_connect") || result.equals("connection_error")) {
				Toast.makeText(getBaseContext(), "Failed to connect to server, check your internet connection and try again.", Toast.LENGTH_LONG).show();
				doItOnce = false;
				return;
			}
			
			try {
				JSONObject jobj = new JSONObject(result);
				
				if (jobj.has("error")) {
					// Only "no_user_found" leads to the terms screen; any other error value does
					// nothing and leaves doItOnce set.
					if (jobj.getString("error").equals("no_user_found")) {
						createUserCall();
					}
				}
				else {
					SharedPreferences prefs = getBaseContext().getSharedPreferences("preferences", MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("email", userName);
					edit.putInt("userId", jobj.getInt("id"));
					edit.putBoolean("isPremium", true);
					
					// Any value other than 1 is saved as false; the same rule holds for super_user
					// below.
					if (jobj.getInt("is_fb_user") == 1) {
						edit.putBoolean("isFbUser", true);
					}
					else {
						edit.putBoolean("isFbUser", false);
					}
					
					edit.putInt("token", token);
					// onCreate reads this flag on the next launch to skip straight to TabActivity.
					edit.putBoolean("loggedIn", true);
					edit.putLong("lastSync", System.currentTimeMillis());
					
					if (jobj.getInt("super_user") == 1) {
						edit.putBoolean("isSuperUser", true);
					}
					else {
						edit.putBoolean("isSuperUser", false);
					}
					
					edit.commit();
					
					Intent intent = new Intent(getBaseContext(), TabActivity.class);
					intent.putExtra("justLoggedIn", true);
					startActivity(intent);
					finish();
				}
				
			} catch (Exception e) {
				// Raised when a field such as "id" is missing or the text is not JSON; clearing
				// doItOnce lets a later session callback retry.
				doItOnce = false;
				Toast.makeText(getBaseContext(), "Something went wrong, try again!", Toast.LENGTH_LONG).show();
			}
		}
	}
}
