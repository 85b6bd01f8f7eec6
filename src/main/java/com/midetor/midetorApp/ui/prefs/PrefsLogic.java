package com.midetor.midetorApp.ui.prefs;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.api.GlobalClass;
import com.midetor.midetorApp.ui.view.java.option.Codecs;
import com.midetor.midetorApp.ui.view.java.option.PrefsLoaderFragment;
import com.midetor.midetorApp.ui.view.java.option.Recording;
import com.midetor.midetorApp.ui.view.kotlin.payment.CallRate_List;

/**
 * Stores logic describing the preference screens to show
 */
public class PrefsLogic {
	
	/** key identifying the preference to show */
	public static final String EXTRA_PREFERENCE_TYPE = "preference_type";
	private static final String BALANCE_TRANSFER = "balance_transfer";
	private static final String CALL_RATE_LIST = "callrate_list";
	private static final String MEDIA_CODEC_LIST_KEY = "codecs_list";
	private static final String RECORDING_LIST = "recording_list";

	/** media prefs type */
	public static final int TYPE_MEDIA = 0;	
	
	/** recording */
	public static final int TYPE_RECORDING = 200;

	/** balance transfer */
	public static final int TYPE_BALANCE_TRANSFER = 400;
	/** ratelist*/
	public static final int TYPE_RATE_LIST = 600;



	/**
	* Get the PreferenceScreen XML for the requested type
	* @param type
	* @return - the xml, or 0 if the type has none
	*/
	public static int getXmlResourceForType(int type) {
		// Only the media and recording types have XML; the balance transfer and rate list types
		// return 0.
		int xmlRes = 0;
		switch (type) {
		case TYPE_MEDIA:
			xmlRes = R.xml.pref_media;
			break;
		case PrefsLogic.TYPE_RECORDING:
			xmlRes = R.xml.pref_recording;
			break;
		}	
		return xmlRes;
	}	

	
	/**
	* Get the title resource ID to use for the preference screen type
	* @param type
	* @return - the title resource, or 0 if the type has none
	*/
	public static int getTitleResourceForType(int type) {
		// Same coverage as the XML lookup: types other than media and recording get 0.
		int titleRes = 0;
		switch (type) {
		
		case PrefsLogic.TYPE_MEDIA:
			titleRes = R.string.prefs_media;
			break;
		case PrefsLogic.TYPE_RECORDING:
			titleRes = R.string.recording_title;
			break;
		
		}	
		return titleRes;
	}
	
	/**
	* When the user drills down into a PreferenceScreen, setup its state
	* @param context - context to use for this
	* @param fragment - the target fragment
	* @param type - the type to look up
	*/
	public static void afterBuildPrefsForType(Context context, IPreferenceHelper fragment, int type) {
		GlobalClass gc = GlobalClass.getInstance();
		// TYPE_BALANCE_TRANSFER has no case here, so it sets nothing up.
		switch (type) {
		
		case PrefsLogic.TYPE_MEDIA:
		{     System.out.print("Type Media");
			// The fragment instance is created and then discarded, so this line has no effect on
			// the screen being set up.
			new PrefsLoaderFragment();
			if(!gc.isTablet(context))
			{
				Intent it = new Intent(context,Codecs.class);
				context.startActivity(it);
			}
			else
			{
			// findPreference returns null when the loaded screen has no preference with this key;
			// setIntent below would then throw.
			Preference pf = fragment.findPreference(MEDIA_CODEC_LIST_KEY);
			Intent it = new Intent(context,Codecs.class);
			context.startActivity(it);
			// The codec screen is started at once and the same intent is also stored on the
			// preference, so a later tap on it starts the activity again.
			pf.setIntent(it);
			}
		}
		break;
		case PrefsLogic.TYPE_RECORDING:
		{  
			new PrefsLoaderFragment();
			if(!gc.isTablet(context))
			{
				Intent intent = new Intent(context,Recording.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Each setFlags call replaces the previous flags, so only FLAG_ACTIVITY_CLEAR_TASK
				// remains on this intent after these three lines.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
			else
			{
				Preference pf = fragment.findPreference(RECORDING_LIST);
				Intent it = new Intent(context,Recording.class);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// As above, setFlags overwrites rather than adds, leaving only
				// FLAG_ACTIVITY_CLEAR_TASK set when the intent is attached.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				pf.setIntent(it);
			}
		
		}
		break;

		case PrefsLogic.TYPE_RATE_LIST:
		{     System.out.print("Type ratelist");
			new PrefsLoaderFragment();
			if(!gc.isTablet(context))
			{
				Intent it = new Intent(context,CallRate_List.class);
				context.startActivity(it);
			}
			else
			{
			// Needs a preference keyed "callrate_list" on the current screen, otherwise pf is
			// null.
			Preference pf = fragment.findPreference(CALL_RATE_LIST);
			Intent it = new Intent(context,CallRate_List.class);
			context.startActivity(it);
			pf.setIntent(it);
			}
		}
		break;
		
		
		}
	
	
	}


	
}
