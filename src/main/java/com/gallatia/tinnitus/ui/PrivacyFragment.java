/*
 * Shows the bundled privacy policy page in a transparent WebView, with a checkbox that must be
 * ticked before the accept button does anything. The checkbox listener recolours the accept
 * button: green while ticked, gray while not. Accept logs an analytics event, stores
 * KEY_Accept_Privacy as true and asks the host activity to show the introduction or main page.
 * Cancel stores KEY_ShowIntroduction as true, logs a refusal and takes the same route. Both
 * handlers cast getActivity() to TinnitusActivity, so the fragment must be hosted by that
 * activity.
 */
package com.gallatia.tinnitus.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gallatia.tinnitus.R;
import com.gallatia.tinnitus.TinnitusGoogleAnalytics;

public class PrivacyFragment extends GoogleAnalyticsFragment 
{

	private View mView = null;
	private WebView privacyWebview = null;
	private CheckBox checkBox = null;
	private Button privacyScreenAcceptButton = null;
	private Button privacyScreenCancelButton = null;
	private static PrivacyFragment privacyFragment = null; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
			mView =	inflater.inflate(R.layout.privacyscreen, container, false);
			
			privacyWebview = (WebView)mView.findViewById(R.id.privacy_webview);
			checkBox = (CheckBox) mView.findViewById(R.id.privacy_checkBox);
			privacyScreenAcceptButton = (Button) mView.findViewById(R.id.privacyScreenAcceptButton);
			privacyScreenCancelButton = (Button) mView.findViewById(R.id.privacyScreenCancelButton);
			
			privacyScreenAcceptButton
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					privacyScreenAccept(v);
				}
			});
	
			privacyScreenCancelButton
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							privacyScreenCancel(v);
						}
					});
			
			// Keeps the accept button's colour in step with the checkbox on every change of its
			// state.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	checkCheckBox();
		        }
		    });
	
			privacyWebview.loadUrl("file:///android_asset/privacy_policy.htm");
			privacyWebview.setBackgroundColor(Color.TRANSPARENT);
			
			return mView;
		
		}
	
	
	public void checkCheckBox()
	{
		if(checkBox.isChecked())
			privacyScreenAcceptButton.setBackgroundColor(getResources().getColor(R.color.tinitus_green));
		else
			privacyScreenAcceptButton.setBackgroundColor(getResources().getColor(R.color.tinitus_gray));
	}
	
	

	@Override
	public void onResume()
	{
	
		super.onResume();
		// Unticks the box each time the fragment resumes, so the user must tick it again. If it
		// was ticked, this change fires the listener above and the accept button turns gray again.
		checkBox.setChecked(false);
		checkBox.setText(R.string.privacy_checkbox);		
	}
	
	
	public void privacyScreenAccept(View view)
	{
		// A tap while unticked does nothing; the button colour is only a visual hint.
		if(checkBox.isChecked())
		{
			TinnitusGoogleAnalytics.getInstance().eventTracking(getActivity(), "privacy", "accepted", "");
			((TinnitusActivity)getActivity()).preferences.edit().putBoolean("KEY_Accept_Privacy", true).commit();
			((TinnitusActivity)getActivity()).showIntroductionOrMainPage();
		}
	}
	
	/**
	 * Writes no KEY_Accept_Privacy value; it only sets KEY_ShowIntroduction before handing control
	 * back to the activity.
	 */
	public void privacyScreenCancel(View view)
	{
			((TinnitusActivity)getActivity()).preferences.edit().putBoolean("KEY_ShowIntroduction", true).commit();
			TinnitusGoogleAnalytics.getInstance().eventTracking(getActivity(), "privacy", "refused", "");
			((TinnitusActivity)getActivity()).showIntroductionOrMainPage();
	}
	
	/**
	 * Creates the fragment on the first call and returns that same object on every later call.
	 */
	public static PrivacyFragment getInstance() 
	{
		if(privacyFragment==null)
			privacyFragment = new PrivacyFragment();

		return privacyFragment;
	}

}
