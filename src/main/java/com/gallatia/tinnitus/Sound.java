/*
 * Value object for a playable sound, built with either a bundled resource id or a file path, and
 * that choice also fixes its type. The adapter marks file sounds as deleted when their file is
 * gone. getName turns the stored name into a localized label, while getBaseName returns it
 * unchanged.
 */
package com.gallatia.tinnitus;

import android.content.Context;
import android.content.res.Resources;

/**
 * A sound is either a bundled resource (GALLATIA_SOUND, path null) or a file (SDCARD_SOUND,
 * resourceID NOT_SET).
 */
public class Sound {

    static public enum SoundType{
        GALLATIA_SOUND, SDCARD_SOUND
    };

    private Long id;
    private String name;
    private Integer resourceID;
    private String path;
    private SoundType type;
    /**
     * Starts false for both kinds of sound and changes only through setDeleted.
     */
    private boolean deleted;

    public Sound(Long id, String name, Integer resourceID) {
        this.id = id;
        this.name = name;
        setType(SoundType.GALLATIA_SOUND);
        this.resourceID = resourceID;
        this.path = null;
        this.deleted = false;
    }

    public Sound(Long id, String name, String path) {
        this.id = id;
        this.setType(SoundType.SDCARD_SOUND);
        this.name = name;
        this.resourceID = Constants.NOT_SET;
        this.path = path;
        this.deleted = false;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // the stored name is looked up as a string resource; falls back to the raw name
    public String getName() {
        // The Context comes from the DBHelper instance rather than from a parameter.
        Context ctx = DBHelper.getInstance(null).getContext().getApplicationContext();
        if (ctx == null) {
            return this.name;
        } else {
            String packageName = ctx.getPackageName();

            if (packageName == null) {
                return this.name;
            } else {
                try {
                    // getIdentifier returns 0 when no string resource has this name, and
                    // getString(0) then throws Resources.NotFoundException. So a name such as
                    // "rain" with no matching string comes back as "rain".
                    int soundNameId = ctx.getResources().getIdentifier(this.name,"string", packageName);
                    return ctx.getString(soundNameId);
                } catch (Resources.NotFoundException e) {
                    return this.name;
                } catch (Exception e) {
                    return this.name;
                }
            }
        }
    }
    /**
     * Unlocalized stored name, as used for the analytics sound labels.
     */
    public String getBaseName(){
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getResourceID() {
        return resourceID;
    }

    public void setResourceID(Integer resourceID) {
        this.resourceID = resourceID;
    }

    public String getPath() {return path;}

    public void setPath(String path) {this.path = path;}

    public SoundType getType() {
        return type;
    }

    public void setType(SoundType type) {
        this.type = type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
