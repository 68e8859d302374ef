/*
 * Lists the app's languages, highlights the one saved in the default shared preferences under
 * KEY_Language_Code, and switches the app locale when a row is tapped. Android calls onAttach
 * first, which requires the host activity to be an OnLanguageSelectedListener. onCreateView then
 * inflates the layout and fills languageList from parallel string arrays, and onActivityCreated
 * binds that list through LanguageAdapter. A tap applies the locale, clears the
 * IntroductionFragment cache, saves the code and then notifies the activity, so the preference is
 * already written when the listener runs.
 */
package com.gallatia.tinnitus.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatia.tinnitus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectLanguageFragment extends GoogleAnalyticsFragment {
	private final String TAG = SelectLanguageFragment.class.getSimpleName();
	
	private View                                mView               = null;
	
	// data
	private OnLanguageSelectedListener          listener            = null;
	private TypedArray                          tArrayLanguages     = null;
	private TypedArray                          tArrayLanguagesNative = null;
	private TypedArray                          tArrayLanguageCodes = null; 
	/**
	 * Each pair holds the R.array.languages entry as first and the R.array.languages_native entry
	 * as second, at the same index as its code in R.array.language_codes.
	 */
	private List<Pair<String, String>>          languageList        = new ArrayList<Pair<String,String>>();
	private SharedPreferences                   preferences         = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		 
		mView = inflater.inflate(R.layout.languages_list, container, false);
		// The adapter reads these same preferences to mark the saved code and writes to them when
		// a row is selected.
		preferences = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		
		// get the languages
		Resources res = getResources();
		// The three arrays are parallel by index and are recycled as soon as their strings are
		// copied, so the adapter obtains its own copy of the codes.
		tArrayLanguages = res.obtainTypedArray(R.array.languages);
		tArrayLanguagesNative = res.obtainTypedArray(R.array.languages_native);
		tArrayLanguageCodes = res.obtainTypedArray(R.array.language_codes);
		
		// check
		if(tArrayLanguages.length()!=tArrayLanguagesNative.length() && tArrayLanguages.length()!=tArrayLanguageCodes.length()) {
			throw new ArrayIndexOutOfBoundsException("Array languages and languages should fit together.");
		}
		
		// build list, anew when the view is created again
		languageList.clear();
		for(int i=0;i<tArrayLanguages.length();i++) {
			this.languageList.add(new Pair<String, String>(tArrayLanguages.getString(i),tArrayLanguagesNative.getString(i)));
		}
		
		// clean up the TypedArray
		tArrayLanguages.recycle();
		tArrayLanguagesNative.recycle();
		tArrayLanguageCodes.recycle();
	
		return mView;
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mView and languageList are already set.
        displayListView();
    }	
	
	/* 
	 * Called when the fragment attaches to the activity
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);       
        
        // check if the activity implements the event listener
        if (!(activity instanceof OnLanguageSelectedListener)) {
            throw new ClassCastException(activity.toString()
            + " must implement OnLanguageSelectedListener");
        }
        
        // Kept for row clicks; the check above turns a host of the wrong type into an exception at
        // attach time.
        listener = (OnLanguageSelectedListener)activity;
    }
	
	
	/* --------------------------------------------------------------------------------------------------------
	 * Private methods
	 * ------------------------------------------------------------------------------------------------------ */
	
	private void displayListView() {		
		// create the adapter from the language list
		LanguageAdapter itemAdapter = new LanguageAdapter(getSherlockActivity(),R.layout.language_item, R.id.textViewLanguage, languageList);
		 
	    // Assign adapter to List
		ListView listView = (ListView) mView.findViewById(R.id.listViewLanguages);
	    // The adapter wraps languageList directly, so the rows follow the list built in
	    // onCreateView.
	    listView.setAdapter(itemAdapter);
	}
	
	/**
	 * Sets the language defined by the locale acronym.
	 * @param applicationContext
	 * @param locale_acronyme
	 */
	public static void setLanguage(Context applicationContext, String locale_acronyme)
	{
	   //Set Language
	   Locale locale = new Locale( locale_acronyme );
	   // Changes the process default Locale as well as the resources, so later Locale-dependent
	   // formatting follows the choice too.
	   Locale.setDefault(locale);
	   Configuration config = new Configuration();
	   config.locale = locale;
	   // Only the locale is set on a fresh Configuration before it is applied to the application's
	   // resources; resources loaded after this use the new language.
	   applicationContext.getResources().updateConfiguration(config, null);
	}
		
	
	/* --------------------------------------------------------------------------------------------------------
	 * Inner Classes
	 * ------------------------------------------------------------------------------------------------------ */
	
	/**
	 * On selected listener
	 */
	public interface OnLanguageSelectedListener {
		public void onLanguageSelected(String language, String languageCode);
	}
	
	/**
	 * Language Adapter
	 */
	private class LanguageAdapter extends ArrayAdapter<Pair<String, String>> {
		TypedArray tArrayLanguageCodes = null;
		
		public LanguageAdapter(Context context, int resource, int textViewResourceId, List<Pair<String, String>> objects) {
			super(context, resource, textViewResourceId, objects);
			
			this.setNotifyOnChange(true);
			// Holds its own TypedArray of codes, indexed by the same position as the list items.
			this.tArrayLanguageCodes = getResources().obtainTypedArray(R.array.language_codes);
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reused rows skip inflation; every view below is set again, so a recycled row shows
			// no stale text, check mark or background.
			if(convertView == null) {
		        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = vi.inflate(R.layout.language_item, null);
		    }
		 
			// texts
			TextView textViewLanguage = (TextView) convertView.findViewById(R.id.textViewLanguage);
			textViewLanguage.setText(getItem(position).first);
			TextView textViewLanguageNative = (TextView) convertView.findViewById(R.id.textViewLanguageNative);
			textViewLanguageNative.setText(getItem(position).second);
			
			// set the check mark
			ImageView imgViewCheckMark = (ImageView) convertView.findViewById(R.id.imgViewCheckMark);
			
			// The row's code is compared with the saved one ignoring case; the matching row gets
			// the check mark and the green background.
			if(this.tArrayLanguageCodes.getString(position).equalsIgnoreCase(preferences.getString("KEY_Language_Code",""))) {
				imgViewCheckMark.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(getResources().getColor(R.color.tinitus_green));
			} else {
				// not selected
				imgViewCheckMark.setVisibility(View.INVISIBLE);
				convertView.setBackgroundResource(R.drawable.row_selector);
			}
			
			// set on click listener
			convertView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// The native name, the second value of the pair, is reported as the language,
					// together with its code.
					String language = getItem(position).second;
					String languageCode = tArrayLanguageCodes.getString(position);
					
					// apply the new language and save it in shared pref
					SelectLanguageFragment.setLanguage(getSherlockActivity().getApplicationContext(), languageCode);
					// This runs between applying the locale and notifying the listener; the code
					// is then stored with a synchronous commit, so the listener runs with the new
					// setting already in place.
					IntroductionFragment.getInstance(getSherlockActivity()).clearCache(); 
					preferences.edit().putString("KEY_Language_Code", languageCode).commit();
					
					// trigger the listener
					listener.onLanguageSelected(language,tArrayLanguageCodes.getString(position));
				}
			});
			
		    return convertView;
		}		 		
	}
}
