/*
 * Gathers app-wide constants: a debug switch, a NOT_SET sentinel, a SoundType enum and string keys
 * named for sound, playlist, language, introduction, statistics and privacy values.
 */
package com.gallatia.tinnitus;

public class Constants {
	/**
	 * This flag is separate from BuildConfig.DEBUG and is fixed at false here.
	 */
	public static final boolean DEBUG = false;
	/**
	 * NOT_SET is -1000 boxed as an Integer. Callers cast it to long to mark an id as unset, so
	 * comparing it with a long value unboxes it and widens it to -1000L.
	 */
	public static final Integer NOT_SET = -1000;

	public static final String KEY_LAST_USED_PLAYLIST = "Key_Last_used_Playlist";
	public static final String KEY_FROM_SETTINGS = "Key_From_Settings";
	
	public enum SoundType{
		 SOOTHING, BACKGROUND, INTERESSTING
	}
	
	
	public static final String KEY_SOUND_PATH ="KEY_SoundPath";
	public static final String KEY_SOUND_ID ="KEY_SoundID";
	public static final String KEY_SOUND_NAME ="KEY_SoundName";
	public static final String KEY_SOUND_TYPE_NAME ="KEY_SoundTypeName";
	public static final String KEY_SOUND_TYPE_ID ="KEY_SoundTypeID";
	public static final String KEY_PLAYLIST_ID ="KEY_PlaylistID";
	public static final String KEY_PLAYLIST_TYPE = "KEY_PlaylistType";
	public static final String KEY_SOUND_TYPES = "KEY_SoundTypes";
	public static final String KEY_SITUATIONS = "KEY_Situations";
	public static final String KEY_FRAGMENT_TITLE = "KEY_FragmentTitle";
	public static final String KEY_IS_GALLATIA = "KEY_isGallatia";
	public static final String KEY_LANGUAGE_CODE = "KEY_Language_Code";
	public static final String KEY_HIDDEN_ACTIONBAR = "KEY_Hidden_ActionBar";
	public static final String KEY_SHOW_INSTRODUCTION = "KEY_ShowIntroduction";
	public static final String KEY_STATISTICS_STARTTIME = "Key_Statistics_Starttime";
	public static final String KEY_ACCEPT_PRIVACY = "KEY_Accept_Privacy";


	public static final String KEY_SOUND_TYPE_SOOTHING = "KEY_Soothing";

}
