/*
 * Holds one playlist: its id, stored name, type, repeat mode, auto shut-off choice and alias id.
 * Setting the repeat mode, auto shut-off or alias writes the change to the database at once
 * through the DBHelper singleton, while id, name and type change only in memory. getName treats
 * the stored name as a string resource name, so it can return localized text, and falls back to
 * the stored name.
 */
package com.gallatia.tinnitus;

import android.content.Context;
import android.content.res.Resources;

public class Playlist {
	
	// ==========================================================================
	// Fields
	// ==========================================================================
	private Long id;
	private String name;
	private PlaylistType type;
	private RepeatMode repeatMode = RepeatMode.NOT_SET;
	private AutoShutOff autoShutOff = AutoShutOff.NOT_SET;
	/**
	 * The alias defaults to -1000 (NOT_SET) as a long, marking it as unset.
	 */
	private Long aliasID = (long) Constants.NOT_SET;
	
	// ==========================================================================
	// Nested Types
	// ==========================================================================
	public enum PlaylistType{
		SOUND_TYPE, SITUATION
	}
	
	public enum RepeatMode{
		NOT_SET, NO_REPEAT, SINGLE_REPEAT, LIST_REPEAT
	}
	
	public enum AutoShutOff{
		NOT_SET, OFF, STOP_TIME_15, STOP_TIME_30,STOP_TIME_45, STOP_TIME_60
	}
	
	// ==========================================================================
	// Constructors
	// ==========================================================================
	
	public Playlist(Long id, String name, Playlist.PlaylistType playlistType, Playlist.RepeatMode repeatMode, Playlist.AutoShutOff autoShutOff, Long alias) {
		this.id = id;
		this.name = name;
		this.type = playlistType;
		this.repeatMode = repeatMode;
		this.autoShutOff = autoShutOff;
		aliasID = alias;
	}
	
	public Playlist(Long id, String name, PlaylistType playlistType) {
		// The shorter constructors fill every unset option with NOT_SET, and the name-only
		// constructor also sets the id to -1000.
		this(id, name, playlistType, RepeatMode.NOT_SET, Playlist.AutoShutOff.NOT_SET, (long)Constants.NOT_SET);
	}
	
	public Playlist(String name, PlaylistType playlistType) {
		this((long)Constants.NOT_SET, name, playlistType);
	}
	
	// ==========================================================================
	// Methods
	// ==========================================================================
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getBaseName() {
		return name;
	}
	public String getName() {
		Context ctx = DBHelper.getInstance(null).getContext().getApplicationContext();
		if(ctx == null) {
			return name;
		}
		String packageName = ctx.getPackageName();
		if(packageName == null) {
			return name;
		}
		try	{
	      	// getIdentifier returns 0 when no string resource has this name, and getString(0) then
	      	// throws NotFoundException, so the raw name comes back. A name with a matching string
	      	// resource returns that resource's text in the current locale.
	      	return ctx.getString(ctx.getResources().getIdentifier(name, "string", packageName));
		  } catch (Resources.NotFoundException e) {
			  return name;
		  } catch (Exception e) {
			  return name;
		  }
	}
	public void setName(String name) {
		this.name = name;
	}
	public PlaylistType getType() {
		return type;
	}
	public void setType(PlaylistType type) {
		this.type = type;
	}
	
	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		// The update passes all three stored options, the new value plus the current other two,
		// keyed by this playlist's id.
		DBHelper.getInstance(null).updatePlayList(getId(), repeatMode, getAutoShutOff(), getAlias());  // update new value in database
	}

	public AutoShutOff getAutoShutOff() {
		return autoShutOff;
	}

	public void setAutoShutOff(AutoShutOff autoShutOff) {
		this.autoShutOff = autoShutOff;
		DBHelper.getInstance(null).updatePlayList(getId(), getRepeatMode(), autoShutOff, getAlias());  // update new value in database
	}
	
	public Long getAlias() {
		return aliasID;
	}
	
	public void setAlias(Long alias) {
		aliasID = alias;
		DBHelper.getInstance(null).updatePlayList(getId(), getRepeatMode(), getAutoShutOff(), alias);  // update new value in database
	}
}
