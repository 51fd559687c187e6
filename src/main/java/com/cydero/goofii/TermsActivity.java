/*
 * Shows the terms and conditions as formatted text and returns the user's choice to the activity
 * that started it. The Agree and Disagree buttons both finish with RESULT_OK and put the decision
 * in the boolean extra "didAgree", which LoginOrCreateActivity checks before it creates an
 * account.
 */
package com.cydero.goofii;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TermsActivity extends ActionBarActivity {

	TextView text;
	Button agreeButton, disagreeButton;
	/**
	 * Loaded from the app assets on each onCreate and applied to both buttons only; the terms text
	 * keeps the default font.
	 */
	Typeface fontBold;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		fontBold = Typeface.createFromAsset(getAssets(), "fonts/arvobold.ttf");
		
		text = (TextView) findViewById(R.id.termview);
		agreeButton = (Button) findViewById(R.id.agree_button);
		disagreeButton = (Button) findViewById(R.id.disagree_button);
		
		agreeButton.setTypeface(fontBold);
		disagreeButton.setTypeface(fontBold);
		
		text.setText(Html.fromHtml("<b><u>Terms\u00a0and Conditions</u></b><br>" +
				"<br><b>General</b><br>" +
				"We, [Northwind Apps Ltd], a Swedish registered company, provide you with the possibility of sharing other person\u2019s WiFi by downloading our Goofii\u00adapp to your Android device (\u201cthe Service\u201d). " +
				"The Service provides you with the possibility of accessing WiFi at all places world-wide where other persons have " +
				"registered for the Service. At the same time, you agree to share one or more of your own WiFi networks, or networks " +
				"owned by others, with any and all other users of the Service." +
				"<br><br>" +
				"By using our Service you agree to these terms and conditions. Please read them carefully. We reserve the right to modify " +
				"these terms and conditions at any time including, but not limited to, introducing different levels of use of the Service and/or charge the use of " +
				"the Service. We will post notice of modifications to these terms on this page. If you do not agree to the modified terms for the Service, you should " +
				"discontinue your use of the Service." +
				"<br><br>" +
				"You may only use the Service in accordance with these terms and conditions." +
				"<br><br>" +
				"<b>Registering\u00a0of\u00a0account\u00a0details</b>" +
				"<br><br>" +
				"To initiate the use of the Service, you need to register an account by submitting a username and your email address. ord. " +
				"Your account details will be used to identify you when you are using the Service." +
				"<br><br>" +
				"By registering your account details, you give your consent to sharing your WiFi network(s) with other users of the Service. We " +
				"may introduce the possibility of blocking other users of the Service from using your WiFi for a certain period of time." +
				"<br><br>" +
				"You need to download the Goofii-app to your device in order to use the Service. The Goofii-app may be updated automatically on " +
				"your device once a new version or feature is available. " +
				"You must keep your account details confidential. You are responsible for the activity that happens on or through the Service " +
				"using your password. If you suspect any unauthorized use of your password or the Service, please contact our customer service " +
				"immediately on help@support.example." +
				"<br><br>" +
				"<b>Personal data</b>" +
				"<br><br>" +
				"All personal data you provide us, including the personal data you register before commencing using the Service, is handled in " +
				"accordance with the Swedish Personal Data Act (the \u201cAct\u201d). By using the Service, you accept that your personal data is handled in " +
				"accordance with the provisions of the Act." +
				"<br><br>" +
				"You consent to allow us to use, store and/or process your personal data, e.g. your email-address, so that we are able to provide the Service to " +
				"you." +
				"<br><br>" +
				"You consent that we may pass on your personal data to consultants and other third parties in order for us to be able to manage, maintain, " +
				"develop and operate the Service or if we are required to provide such information by law." +
				"<br><br>" +
				"You consent that we may use your personal data for marketing purposes e.g. to provide you with commercial offers or adds as well as offer third " +
				"parties to use your personal data for the same purposes." +
				"<br><br>" +
				"You have the right to request a copy of the personal data that we store about you and to request that any errors in the data are corrected. " +
				"If you would like to make such a request, please contact our customer service." +
				"<br><br>" +
				"You are aware of and consent to that your personal data may be processed and handled in countries within as well as outside the European Union, " +
				"including countries that, according to the European Union, do not have an adequate level of personal data protection." +
				"<br><br>" +
				"<b>Using the service</b>" +
				"<br><br>" +
				"You may only register/add other person\u2019s WiFi to the Service if you have the consent of that person. Adding other person\u2019s WiFi without that " +
				"person\u2019s consent is strictly prohibited and any such misuse may result in the suspension or termination of the Service. Further, you will be " +
				"liable to pay to us any damages we may pay to that person or cost incurred by us due to you adding that other person\u2019s WiFi without consent. " +
				"Person includes physical persons as well as legal entities." +
				"<br><br>" +
				"It is prohibited to use the Service for illegal or immoral purposes."  +
				"<br><br>" +
				"It is prohibited to interfere with the Service or try to access it using a method other than the interface and the instructions that we " +
				"provide. You may use the Service only as permitted by these terms and conditions and law." +
				"<br><br>" +
				"Any and all intellectual property and ownership rights in and to the Service vest and will remain vested in and with us. Using the Service does not give you ownership of or to any " +
				"intellectual property rights in the Service. You may not use content from the Service unless you obtain permission from its owner or are otherwise permitted by law." +
				"<br><br>" +
				"You are granted a personal, worldwide, free of charge (except to the extent we decide to introduce a charge for using the Service), non\u00adassignable and non\u00adexclusive limited license to use " +
				"the Goofii\u00adapp in accordance with and on these terms and conditions. The license is for the sole purpose of enabling you to use the Service as provided by us and in the manner " +
				"permitted by these terms and conditions. You may not copy, modify, distribute, sell or lease any part of the Service or the Goofii\u00adapp nor may you reverse engineer or attempt to extract " +
				"the source code of the Goofii\u00adapp unless and only to the extent permitted by law or you have received our written permission." +
				"<br><br>" +
				"The Service allows you to transfer content. As between you and us, you retain ownership of any intellectual property rights in the content your transfer. When you upload or otherwise transfer content, " +
				"you give us a worldwide license to use, host, store, reproduce, modify, create derivative works, communicate, publish, publicly display and distribute such content. " +
				"The rights you grant in this license are for the limited purpose of operating, promoting and improving the Service and to develop new ones. This license continues even if you stop using the Service. Make " +
				"sure you have the necessary rights to grant us this license for any content that you transfer using the Service." +
				"<br><br>" +
				"The Service collects and stores various technical and geographical data about the WiFi networks you register to identify it to allow other " +
				"users of the Service to access it." +
				"<br><br>" +
				"We reserve the right to suspend or terminate your use of the Service without notice if we suspect that you use the Service in violation of these " +
				"terms and conditions or applicable law. Should you have paid us to use the Service then you are not allowed to have any part of the payment refunded." +
				"<br><br>" +
				"<b>Disclaimer\u00a0and\u00a0no\u00a0warranty</b>" +
				"<br><br>" +
				"Other than as expressly set out in these terms and conditions, neither we nor our sub\u00adcontractors or partners make any specific promises " +
				"about the Service. We provide the Service \u201cas is\u201d and do not make any commitments regarding the reliability and availability of the Service, " +
				"or regarding the specific functions of the Service or about possible content within the Service." +
				"<br><br>" +
				"We do not provide any warranty of any kind whatsoever, whether express, implied or statutory, including, but not limited to, any warranty " +
				"of merchantability or fitness for a particular purpose or any warranty that possible content of the Services is correct or up to date. " +
				"Neither do we warrant that the Service will work uninterrupted or be free from errors." +
				"<br><br>" +
				"<b>Liability</b>" +
				"<br><br>" +
				"To the fullest extent permitted by applicable law, we and our sub\u00adcontractors and partners waive any responsibility for lost profits, revenues or " +
				"data, financial losses or any other indirect, consequential or punitive damages. To the extent permitted by law, our total liability for any claims " +
				"under these terms and conditions are limited to the amount you have paid us to use the Service during the previous month. In all cases, we and " +
				"our sub\u00adcontractors and partners will not be liable for any loss or damage that is not reasonably foreseeable." +
				"<br><br>" +
				"<b>Dispute\u00a0resolution</b>" +
				"<br><br>" +
				"The substantive laws of Sweden will apply to any disputes or controversy arising out of or relating to the use of the Service and/or these " +
				"terms and conditions. " +
				"All claims arising out of or relating to these terms and conditions or the Service will be litigated exclusively in the district court " +
				"of Stockholm, Sweden."));
		
		// findViewById may return null for the home view; the NullPointerException from getParent
		// is swallowed, and the screen simply keeps the icon.
		try {
			 View homeIcon = findViewById(android.R.id.home);
			 ((View) homeIcon.getParent()).setVisibility(View.GONE);
		} catch (Exception e) {
		}
		
		// getSupportActionBar can return null, and any exception here is ignored so the terms
		// still show.
		try {
			getSupportActionBar().hide();
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} catch (Exception e) {
		}
		
	}

	/**
	 * The caller reads only the didAgree extra, not the result code, so this true value is what
	 * leads to account creation.
	 */
	public void agreePressed (View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("didAgree", true);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	/**
	 * The result code is still RESULT_OK; the false extra is what stops the caller from creating
	 * the account.
	 */
	public void disagreePressed (View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("didAgree", false);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
