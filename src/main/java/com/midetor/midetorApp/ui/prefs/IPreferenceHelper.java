package com.midetor.midetorApp.ui.prefs;

import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Implemented by the preference fragment that PrefsLogic configures; every lookup here goes
 * through the screen it returns, so keys passed in must match keys declared in the inflated XML.
 */
public interface IPreferenceHelper {
	/**
	*	Get a reference to your application's main PreferenceScreen
	*/
	public PreferenceScreen getPreferenceScreen();
	
	/**
	 * Set the summary of a field that corresponds to a Preference of type StringField
	 * @param fieldName
	 */
	public void setStringFieldSummary(String fieldName);
	
	
	/**
	* hide a preference when certain value chosen
	* @param key
	* @param value
	**/
	public void hidePreference(String key, String value);
	
	/**
	 * Inject a PreferenceScreen into this one
	 * @param fieldName
	 * @param intentClass
	 * @param activityClass
	 * @param prefRes
	 */
	public void setPreferenceScreenSub(String fieldName, Class<?> intentClass, Class<?> activityClass, int prefRes);
	
	/**
	 * Update a PreferenceScreen.
	 * @param fieldName
	 * @param prefRes
	 */
	public void setPreferenceScreenType(String fieldName, int prefRes);
	
	/**
	* Fetch a Preference by key name
	*
	* @param key
	*/
	public Preference findPreference(CharSequence key);

}
