/*
 * Sends account and network commands to a remote HTTP API as form-encoded POST requests and
 * returns the raw response body as a string. Each public static method builds name-value pairs for
 * one command and passes them to commandWithParams. That method appends the stored user id and,
 * except for login commands, the stored token, then posts to the base URL plus the command name.
 * The id and token live in static fields that the constructor loads from shared preferences, so an
 * instance must be created first; until then both are 0. Each call blocks until the response
 * arrives.
 */
package com.cydero.goofii.HelperClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class DatabaseHelper
{
	/**
	 * Every static call shares this field; only the constructor writes it, and it defaults to 0
	 * when the preference is absent.
	 */
	private static int userId;
	private static int token;



	/**
	 * Reloads the static id and token from the private preferences file; if new values are stored
	 * later, commands only carry them after another construction.
	 */
	public DatabaseHelper(Context context)
	{	
		SharedPreferences settings;
		settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		DatabaseHelper.userId = settings.getInt("userId", 0);
		DatabaseHelper.token = settings.getInt("token", 0);		
	}

	/**
	 * Appends user_id (and token) to the caller's list, so that list is changed. The result is the
	 * response body. On a protocol error it is the empty string, and on other I/O errors it is the
	 * literal connection_error, so callers can tell a failed connection from a server reply.
	 */
	public static String commandWithParams(String command, List<NameValuePair> params)
	{
	params.add(new BasicNameValuePair("user_id", Integer.toString(userId)));
	// Login commands send their own token
	if ((!command.equals("login_user")) && (!command.equals("login_fb_user"))&& (!command.equals("login_fb_user_new")))
	{
	params.add(new BasicNameValuePair("token", Integer.toString(token)));
	}
	
	HttpClient httpclient = new DefaultHttpClient();
	// The goofii.api system property points the app at another server, such as a local one.
	HttpPost httppost = new HttpPost(System.getProperty("goofii.api", "https://api.backend.example/api/") + command);
	Log.e("Reached dbHelper", command);
	String result = "";
	try {

		// UnsupportedEncodingException from the form entity is an IOException, so an encoding
		// failure also yields connection_error.
		httppost.setEntity(new UrlEncodedFormEntity(params));

		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		result = EntityUtils.toString(entity); 
		
		Log.e("JSON STRING", "SHIT:" + result);
	} catch (ClientProtocolException e1) {
		Log.e("ClientProtocolException", e1.toString());
		
	} catch (IOException e2) {
		Log.e("IOException", e2.toString());
		result = "connection_error";
	}
	return result;
	}

	/**
	 * Encrypts the network password before sending. If encryption throws, no request is made and
	 * null is returned, a third outcome besides a body or connection_error.
	 */
	public static String createAccount(String email, String password, String mac,String wifiPassword, String wifiPasswordType, String latitude,String longitude, String wifiName)
	{
	try {
		wifiPassword = EncryptionHelper.encrypt(wifiPassword);
	} catch (Exception e) {
		Log.e("Encryption error", e.toString());
		return null;
	}
	
	// The capacity of 2 is only the starting size; the list grows to hold all eight fields plus
	// the ones commandWithParams adds.
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	nameValuePairs.add(new BasicNameValuePair("password", password));
	nameValuePairs.add(new BasicNameValuePair("mac", mac));
	nameValuePairs.add(new BasicNameValuePair("wifiPassword", wifiPassword));
	nameValuePairs.add(new BasicNameValuePair("wifiPasswordType", wifiPasswordType));
	nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
	nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
	nameValuePairs.add(new BasicNameValuePair("name", wifiName));

	return commandWithParams("create_user", nameValuePairs);
	}

	/**
	 * An account without a network sends only email and password, under its own command.
	 */
	public static String createAccountNoWifi(String email, String password)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	nameValuePairs.add(new BasicNameValuePair("password", password));
	return commandWithParams("create_user_nowifi", nameValuePairs);
	}

	public static String createFacebookAccount(String email, String facebookId, String mac,String wifiPassword, String wifiPasswordType, String latitude,String longitude, String wifiName)
	{
	try {
		wifiPassword = EncryptionHelper.encrypt(wifiPassword);
	} catch (Exception e) {
		Log.e("Encryption error", e.toString());
		return null;
	}
	
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	nameValuePairs.add(new BasicNameValuePair("fb_id", facebookId));
	nameValuePairs.add(new BasicNameValuePair("mac", mac));
	nameValuePairs.add(new BasicNameValuePair("wifiPassword", wifiPassword));
	nameValuePairs.add(new BasicNameValuePair("wifiPasswordType", wifiPasswordType));
	nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
	nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
	nameValuePairs.add(new BasicNameValuePair("name", wifiName));

	return commandWithParams("create_fb_user", nameValuePairs);
	}

	/**
	 * Uses the same create_fb_user command as createFacebookAccount but leaves out every network
	 * field.
	 */
	public static String createFacebookAccountNoWifi(String email, String facebookId)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	nameValuePairs.add(new BasicNameValuePair("fb_id", facebookId));
	return commandWithParams("create_fb_user", nameValuePairs);
	}
	
	/**
	 * The long id is sent as its decimal string; no email goes with it.
	 */
	public static String createFacebookAccountNoWifiNew(long facebookId)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("fb_id", Long.toString(facebookId)));
		return commandWithParams("create_fb_user_nowifi_new", nameValuePairs);
	}
	
	public static String createFacebookAccountNoWifiNewWithEmail(long facebookId, String email)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("fb_id", Long.toString(facebookId)));
		nameValuePairs.add(new BasicNameValuePair("email", email));

		return commandWithParams("create_fb_user_nowifi_new_email", nameValuePairs);
	}
	
	/**
	 * Encryption runs before the Open check, so an encryption failure returns null even for an
	 * open network. For type Open, the encrypted value is then replaced by the literal open. The
	 * type must match exactly, as WifiHelper.getSecurityType produces it.
	 */
	public static String addWifi(String mac, String wifiPassword, String wifiPasswordType, String latitude, String longitude, String wifiName)
	{	
	try {
		 wifiPassword = EncryptionHelper.encrypt(wifiPassword);
		 } catch (Exception e) {
		 Log.e("Encryption error", e.toString());
		 return null;
		 }
	if (wifiPasswordType.equals("Open"))
	{
	wifiPassword = "open";
	}

	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("mac", mac));
	nameValuePairs.add(new BasicNameValuePair("wifiPassword", wifiPassword));
	nameValuePairs.add(new BasicNameValuePair("wifiPasswordType", wifiPasswordType));
	nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
	nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
	nameValuePairs.add(new BasicNameValuePair("name", wifiName));

	return commandWithParams("add_wifi", nameValuePairs);
	}

	/**
	 * The token argument goes out as the login token; commandWithParams adds user_id but not the
	 * stored token for this command.
	 */
	public static String loginUser(String email, String password, int token)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	nameValuePairs.add(new BasicNameValuePair("password", password));
	nameValuePairs.add(new BasicNameValuePair("token", Integer.toString(token)));

	return commandWithParams("login_user", nameValuePairs);
	}

	public static String loginFacebookUser(String email, long facebookId, int token)

	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	nameValuePairs.add(new BasicNameValuePair("fb_id", Long.toString(facebookId)));
	nameValuePairs.add(new BasicNameValuePair("token", Integer.toString(token)));

	return commandWithParams("login_fb_user", nameValuePairs);
	}

	public static String loginFacebookUserNew(long facebookId, int token)

	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("fb_id", Long.toString(facebookId)));
	nameValuePairs.add(new BasicNameValuePair("token", Integer.toString(token)));

	return commandWithParams("login_fb_user_new", nameValuePairs);
	}
	
	/**
	 * Pages by lowest_id and amount. A null lowest_id is unboxed for Integer.toString and throws
	 * NullPointerException before any request.
	 */
	public static String getWifis(Integer lowest_id, int amount)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("lowest_id", Integer.toString(lowest_id)));
	nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(amount)));
	return commandWithParams("get_wifis", nameValuePairs);
	}

	/**
	 * Adds no fields of its own, so the request carries only the user_id and token that
	 * commandWithParams appends.
	 */
	public static String compareUserToken()
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	return commandWithParams("compare_token", nameValuePairs);
	}

	/**
	 * The whole array is serialised into a single json_data form field.
	 */
	public static String updateWifiData(JSONArray wifiData)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("json_data", wifiData.toString()));
	return commandWithParams("update_wifi_data", nameValuePairs);
	}

	public static String forgotPassword(String email)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	return commandWithParams("forgot_password", nameValuePairs);
	}

	/**
	 * The email identifies the account alongside the old password.
	 */
	public static String changePassword(String oldPassword, String newPassword, String email)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("email", email));
	nameValuePairs.add(new BasicNameValuePair("old_password", oldPassword));
	nameValuePairs.add(new BasicNameValuePair("new_password", newPassword));
	return commandWithParams("change_account_password", nameValuePairs);
	}
	
	public static String changeEmail(String oldEmail, String newEmail, String password)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("old_email", oldEmail));
		nameValuePairs.add(new BasicNameValuePair("new_email", newEmail));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		return commandWithParams("change_account_email", nameValuePairs);
		}

	/**
	 * Follows the same encrypt-then-Open rule as addWifi, but the fields are named password and
	 * password_type.
	 */
	public static String changeWifiPassword(String mac, String name, String password, String passwordType)
	{
	try {
		 password = EncryptionHelper.encrypt(password);
		 } catch (Exception e) {
		 Log.e("Encryption error", e.toString());
		 return null;
		 }
	if (passwordType.equals("Open"))
	{
	password = "open";
	}
	
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	nameValuePairs.add(new BasicNameValuePair("mac", mac));
	nameValuePairs.add(new BasicNameValuePair("name", name));
	nameValuePairs.add(new BasicNameValuePair("password", password));
	nameValuePairs.add(new BasicNameValuePair("password_type", passwordType));
	return commandWithParams("change_wifi_password", nameValuePairs);
	}

	public static String deleteWifi(String mac)
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	// The command also travels as a query field in the body, besides being the path suffix.
	nameValuePairs.add(new BasicNameValuePair("query", "delete_wifi"));
	nameValuePairs.add(new BasicNameValuePair("mac", mac));
	return commandWithParams("delete_wifi", nameValuePairs);
	}
	
	/**
	 * Like compareUserToken, this sends only the id and token.
	 */
	public static String countWifis()
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	return commandWithParams("count_wifis", nameValuePairs);
	}
	
	public static String upgradeToPremium()
	{
	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	return commandWithParams("upgrade_user_to_premium", nameValuePairs);
	}
	

}
