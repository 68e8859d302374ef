/*
 * Inflates the survey layout and loads a page packaged in the app's assets into its web view.
 */
package com.gallatia.tinnitus.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gallatia.tinnitus.R;

/**
 * Shows the bundled survey page.
 */
public class SurveyFragment extends GoogleAnalyticsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.survey, container, false);
		WebView surveyWebview = (WebView) mView.findViewById(R.id.survey_webview);
		surveyWebview.loadUrl("file:///android_asset/survey.htm");
		return mView;
	}
}
