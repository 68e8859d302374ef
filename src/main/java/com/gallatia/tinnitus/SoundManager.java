/*
 * Scans three fixed storage roots recursively for audio files by extension: the music app's data
 * folder, the primary external storage, and /mnt/extSdCard. Each match becomes a file Sound with
 * id 0. A folder that contains a .nomedia file is skipped together with everything below it. Each
 * scan clears and refills one shared list and records each root's last modified time, and both
 * public getters rescan before returning that same list.
 */
package com.gallatia.tinnitus;

import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SoundManager {

    final String TAG = SoundManager.class.getSimpleName();

    final String INTERNAL_MUSIC_PATH = Environment.getDataDirectory().getPath() +"/data/com.google.android.music";
    final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
    final String MUSIC_PATH = Environment.DIRECTORY_MUSIC;

    private static SoundManager soundManager = null;
    private static File internalMusicFolder = null;
    private static File sdCardMountPoint = null;
    private static File externalSdCardFolder = null;

    private List<Sound> sounds = new ArrayList<Sound>();

    private Time timeLastSDCardChanged = null;
    private Time timeLastMusicLibChanged = null;
    private Time timeLastExtSDCardChanged = null;

    /**
     * The roots are held in static fields, so creating another instance reassigns them for all
     * instances.
     */
    public SoundManager() {
        SoundManager.internalMusicFolder = new File(INTERNAL_MUSIC_PATH);
        SoundManager.sdCardMountPoint = new File(SDCARD_PATH);
        SoundManager.externalSdCardFolder = new File("/mnt/extSdCard/");
    }

    /**
     * Creates the shared instance lazily, on the first call.
     */
    public static SoundManager getInstance() {
        if (soundManager == null) {
            soundManager = new SoundManager ();
        }
        return soundManager;
    }

    /**
     * Each call rescans all roots; the returned list belongs to the manager and is cleared and
     * refilled on the next scan.
     */
    public List<Sound> getSoundsFromStorage() {
        readSounds();
        return sounds;
    }

    /**
     * A path that does not exist is not a directory either, so the method returns at once without
     * adding anything.
     */
    private void recursiveFindSounds(File fileOrDirectory) {

        if ((fileOrDirectory.isFile()) || !fileOrDirectory.isDirectory()) return;
        File[] files = fileOrDirectory.listFiles();
        boolean hasNomedia = false;
        if (files != null) {
            int i = 0;
            // The .nomedia check ignores case and stops at the first match.
            while ((!hasNomedia) && (i < files.length)) {
                if (files[i++].getName().toLowerCase(Locale.getDefault()).equals(".nomedia")) hasNomedia = true;
            }
        }

        // add the sound files of this directory to the sounds
        if (!hasNomedia) {
            files = fileOrDirectory.listFiles(new FileExtensionFilter());
            if (files != null) {
                for (File file : files) {
                    // Every accepted extension is a dot plus three letters, so dropping the last 4
                    // characters removes it: "rain.mp3" becomes "rain".
                    String name = file.getName().substring(0, file.getName().length()-4);
                    String path = file.getPath();
                    Log.d(TAG,"sound from sdcard "+name+" "+path);
                    // Every scanned sound gets id 0; no ids are assigned here.
                    Sound sound = new Sound(0l, name, path);
                    sounds.add(sound);
                }
            }

            // then recurse into the subdirectories
            files = fileOrDirectory.listFiles();
            if (files != null) {
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            recursiveFindSounds(file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Roots are scanned in a fixed order, so the list holds internal music first, then primary
     * storage, then the external card.
     */
    private void readSounds() {
        sounds.clear();

        Log.d(TAG,"Sounds from path=="+INTERNAL_MUSIC_PATH);
        recursiveFindSounds(internalMusicFolder);
        // get last changed date from folder
        timeLastMusicLibChanged = getLastChangeDateFromFolder(internalMusicFolder);

        Log.d(TAG,"Sounds from path=="+SDCARD_PATH);
        recursiveFindSounds(sdCardMountPoint);
        // get last changed date from folder
        timeLastSDCardChanged = getLastChangeDateFromFolder(sdCardMountPoint);

        recursiveFindSounds(externalSdCardFolder);
        // get last changed date from folder
        timeLastExtSDCardChanged = getLastChangeDateFromFolder(externalSdCardFolder);
    }

    private Time getLastChangeDateFromFolder(File mountPoint) {
        Time readTime = new Time();
        // File.lastModified returns 0 for a folder that does not exist, which gives the epoch
        // time.
        readTime.set(mountPoint.lastModified());
        Log.d(TAG,"getLastChangeDateFromFolder folder=="+mountPoint.getAbsolutePath()+" time=="+readTime);
        return readTime;
    }

    /**
     * Reports a change when any root has never been timestamped, or when its folder is now newer
     * than the recorded time; a negative Time.compare means the stored time is earlier.
     */
    private boolean changedStorages() {
        if ((timeLastSDCardChanged == null) || (timeLastMusicLibChanged == null) || (timeLastExtSDCardChanged == null)) return true;
        if (Time.compare(timeLastMusicLibChanged, getLastChangeDateFromFolder(internalMusicFolder)) < 0) return true;
        if (Time.compare(timeLastSDCardChanged, getLastChangeDateFromFolder(sdCardMountPoint)) < 0) return true;
        if (Time.compare(timeLastExtSDCardChanged, getLastChangeDateFromFolder(externalSdCardFolder)) < 0) return true;
        return false;
    }

    /**
     * Performs a full rescan, the same as getSoundsFromStorage.
     */
    public List<Sound> getSoundsCached() {
        getSoundsFromStorage();
        return sounds;
    }

    // accepts audio and ringtone file types
    private class FileExtensionFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Matches only all-lowercase or all-uppercase extensions, so "song.Mp3" is rejected.
            return (name.endsWith(".3gp") || name.endsWith(".3GP")
                    || name.endsWith(".mp4") || name.endsWith(".MP4")
                    || name.endsWith(".m4a") || name.endsWith(".M4A")
                    || name.endsWith(".mp3") || name.endsWith(".MP3")
                    || name.endsWith(".ota") || name.endsWith(".OTA")
                    || name.endsWith(".imy") || name.endsWith(".IMY")
                    || name.endsWith(".ogg") || name.endsWith(".OGG")
            );
        }
    }


    /**
     * True only when the path exists and the process may read it.
     */
    static public boolean canReadFile(String soundPath) {
        File sound = new File(soundPath);
        return (sound.exists()&&sound.canRead());
    }
}
