/*
 * Stores sounds, playlists, playlist membership and playback durations in a local SQLite database,
 * and seeds it with the app's raw sound resources and three sound-type playlists. getInstance
 * hands out a shared helper. open() obtains the writable handle that every data method uses, so it
 * must run first, and it then calls initDB to seed an empty database. A playlist content row links
 * a playlist id to a sound id and carries a rating and a removed flag. Removing a sound only sets
 * that flag, so statistics rows, which are keyed by the content row id, keep their durations until
 * cleanUpStatistics deletes flagged rows that have no positive usage.
 */
package com.gallatia.tinnitus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    public static final String TABLE_SOUNDS = "sounds";
    public static final String TABLE_PLAYLISTS = "playlists";
    /**
     * Join table between playlists and sounds; its own id is what the statistics table references,
     * not the playlist or sound id.
     */
    public static final String TABLE_PLAYLISTCONTENT = "playlistcontent";
    /**
     * Holds one duration per playlist content id; addStatistic refuses a second row for the same
     * content id.
     */
    public static final String TABLE_STATISTICS = "statistics";

    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new step
     * must also be added there.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "tinitus.db";

    private static final String COLUMN_SOUND_ID = "sound_id";
    private static final String COLUMN_SOUND_NAME = "sound_name";
    private static final String COLUMN_SOUND_RESOURCE_ID = "sound_resource_id";
    private static final String COLUMN_SOUND_PATH = "sound_path";
    private static final String COLUMN_SOUND_TYPE = "sound_type";

    /**
     * Shared name: used in both the playlists and playlistcontent tables, which is why
     * cleanUpStatistics qualifies it with the table name.
     */
    private static final String COLUMN_PLAYLIST_ID = "playlist_id";
    private static final String COLUMN_PLAYLIST_NAME = "playlist_name";
    private static final String COLUMN_PLAYLIST_TYPE = "playlist_type";
    private static final String COLUMN_PLAYLIST_REPEAT_MODE = "playlist_repeat_mode";
    /**
     * Holds the id of another playlist; getLinkedPlaylists finds every playlist whose value here
     * equals a given id.
     */
    private static final String COLUMN_PLAYLIST_ALIAS_FOR = "playlist_alias_for";
    private static final String COLUMN_PLAYLIST_AUTOSHUTOFF = "playlist_auto_shutoff";

    private static final String COLUMN_PLAYLISTCONTENT_ID = "playlistcontent_id";
    private static final String COLUMN_SOUND_RATE = "sound_rate";
    private static final String COLUMN_SOUND_REMOVED_FROM_PLAYLIST = "sound_removed";//indicate sound were removed from pl, but has usage statistic

    private static final String COLUMN_STATISTIC_ID = "statistic_id";
    private static final String COLUMN_DURATION = "duration";

    /**
     * Column order here does not matter to the readers, because each query passes its own
     * projection and cursorToSound reads by position in that projection.
     */
    private static final String DATABASE_CREATE_SOUNDS =
            "CREATE TABLE IF NOT EXISTS sounds (" +
                    "sound_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "sound_name TEXT, " +
                    "sound_type INTEGER, " +
                    "sound_resource_id INTEGER, " +
                    "sound_path TEXT );";

    private static final String DATABASE_CREATE_PLAYLISTS =
            "CREATE TABLE IF NOT EXISTS playlists (" +
                    "playlist_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "playlist_name TEXT, " +
                    "playlist_type INTEGER, " +
                    "playlist_repeat_mode INTEGER, " +
                    "playlist_auto_shutoff INTEGER, " +
                    "playlist_alias_for INTEGER );";

    /**
     * Fresh installs get sound_removed directly here, while databases from version 1 or 2 get it
     * through updateDatabaseToV3.
     */
    private static final String DATABASE_CREATE_PLAYLISTCONTENT =
            "CREATE TABLE IF NOT EXISTS playlistcontent (" +
                    "playlistcontent_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "playlist_id INTEGER, sound_id INTEGER, sound_rate INTEGER, " +
                    "sound_removed INTEGER" +
                    ");";

    private static final String DATABASE_CREATE_STATISTICS =
            "CREATE TABLE IF NOT EXISTS statistics (" +
                    "statistic_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "playlistcontent_id INTEGER, duration INTEGER " +
                    ");";
    
    /**
     * These English names are what is stored in the database; cursorToPlaylist swaps them for
     * localized strings when reading, and getPlaylist must be called with the stored form.
     */
    static final String PLAYLIST_NAME_SOOTHING = "Soothing";
    static final String PLAYLIST_NAME_BACKGROUND = "Background";
    static final String PLAYLIST_NAME_INTERESTING = "Interesting";

    /**
     * Lazily created shared instance; it keeps the Context of whichever caller created it first.
     */
    private static DBHelper dbHelper = null;
    private Context context = null;

    /**
     * Stays null until open() runs, so every query and update method depends on open() having been
     * called first.
     */
    private SQLiteDatabase dbIntern = null;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * getWritableDatabase triggers onCreate or onUpgrade when needed, so the schema is current
     * before initDB queries it.
     */
    public void open() {
        dbIntern = getWritableDatabase();
        initDB();
    }

    /**
     * Returns the same instance on every call after the first, ignoring later contexts.
     */
    public static DBHelper getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_SOUNDS);
        db.execSQL(DATABASE_CREATE_PLAYLISTS);
        db.execSQL(DATABASE_CREATE_PLAYLISTCONTENT);
        db.execSQL(DATABASE_CREATE_STATISTICS);
    }

    /**
     * The checks are not exclusive: from version 1 to 3 both steps run in order, and from version
     * 2 to 3 only the column is added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1 && newVersion >= 2) {
            updateDatabaseToV2(db);
        }

        if ((oldVersion == 1 || oldVersion == 2) && newVersion >= 3) {
            updateDatabaseToV3(db);
        }
    }

    /**
     * Renames any playlist stored as "Interessting" to the Interesting constant, so that name
     * lookups and the localization in cursorToPlaylist match it.
     */
    private void updateDatabaseToV2(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_PLAYLIST_NAME, PLAYLIST_NAME_INTERESTING);
        db.update(TABLE_PLAYLISTS, cv, COLUMN_PLAYLIST_NAME+"=?", new String[] {"Interessting"});
    }

    /**
     * The DEFAULT 0 marks every existing content row as active, which the "= 0" and LIKE "0"
     * filters elsewhere depend on.
     */
    private void updateDatabaseToV3(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ TABLE_PLAYLISTCONTENT
                +" ADD COLUMN "+ COLUMN_SOUND_REMOVED_FROM_PLAYLIST+" INTEGER DEFAULT 0;");
    }

    /**
     * Closes the helper, deletes the database file and reopens it, so onCreate rebuilds the schema
     * and initDB reseeds the default sounds and playlists.
     */
    public void resetDatabase() {
        this.close();
        boolean isDeleted = this.context.deleteDatabase(DATABASE_NAME);
        Log.d(TAG, " DB is deleted=="+isDeleted);
        this.open();
    }

    public Context getContext() {
        return context;
    }


    /**
     * Returns true only when a new row was inserted. When the name already exists, the passed
     * sound takes the existing id and the method returns false. After an insert, the row is read
     * back by its base name to copy the generated id into the sound.
     */
    public boolean addSound(Sound sound) {
        boolean result = false;
        if (getSound(sound.getName()) != null) {
            Log.d(TAG, "addSound no new sound insert because sound name is in already. ");
            sound.setId(getSound(sound.getName()).getId());
        } else {

            ContentValues values = new ContentValues();
            values.put(COLUMN_SOUND_NAME, sound.getBaseName());
            values.put(COLUMN_SOUND_TYPE, sound.getType().ordinal());
            values.put(COLUMN_SOUND_RESOURCE_ID, sound.getResourceID());
            values.put(COLUMN_SOUND_PATH, sound.getPath());
            result = dbIntern.insert(TABLE_SOUNDS, null, values) != -1;

            Sound soundEntry = getSound(sound.getBaseName());
            if (soundEntry != null)
                sound.setId(soundEntry.getId());
        }
        return result;
    }

    /**
     * Reads by position: 0 id, 1 name, 2 type ordinal, 3 resource id, 4 path, matching the
     * projection in the getSound queries. The stored type ordinal picks the constructor:
     * GALLATIA_SOUND builds from the resource id, any other type builds from the path.
     */
    private Sound cursorToSound(Cursor cursor) {
        Sound sound = null;
        // Returns null instead of indexing values() when the stored ordinal is larger than the
        // enum's length.
        if (cursor.getInt(2) > Sound.SoundType.values().length)
            return sound;
        Sound.SoundType soundType = Sound.SoundType.values()[cursor.getInt(2)];
        if (soundType == Sound.SoundType.GALLATIA_SOUND) {
            sound = new Sound(cursor.getLong(0), cursor.getString(1), cursor.getInt(3));
        } else {
            sound = new Sound(cursor.getLong(0), cursor.getString(1), cursor.getString(4));
        }
        return sound;
    }

    /**
     * Looks up by stored name and converts only the first matching row; returns null when there is
     * no match.
     */
    public Sound getSound(String soundName) {
        Sound sound = null;

        Cursor cursor = dbIntern.query(TABLE_SOUNDS,
                new String[] { COLUMN_SOUND_ID, COLUMN_SOUND_NAME, COLUMN_SOUND_TYPE, COLUMN_SOUND_RESOURCE_ID, COLUMN_SOUND_PATH }, COLUMN_SOUND_NAME + " = ?",
                new String[] { soundName }, null, null, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            sound = cursorToSound(cursor);
        }
        cursor.close();
        return sound;
    }

    /**
     * Same as the name lookup but keyed by the primary key, so at most one row can match.
     */
    public Sound getSound(Long soundID) {
        Sound sound = null;

        Cursor cursor = dbIntern.query(TABLE_SOUNDS,
                new String[] { COLUMN_SOUND_ID, COLUMN_SOUND_NAME, COLUMN_SOUND_TYPE, COLUMN_SOUND_RESOURCE_ID, COLUMN_SOUND_PATH }, COLUMN_SOUND_ID + " = ?",
                new String[] { soundID.toString() }, null, null, null);

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            sound = cursorToSound(cursor);
        }
        cursor.close();
        return sound;
    }

    /**
     * Returns every sound in the query's row order; an entry is null wherever cursorToSound
     * rejects the stored type.
     */
    public List<Sound> getSounds() {
        List<Sound> sounds = new ArrayList<Sound>();

        // select all
        Cursor cursor = dbIntern.query(TABLE_SOUNDS,
                new String[] { COLUMN_SOUND_ID, COLUMN_SOUND_NAME, COLUMN_SOUND_TYPE, COLUMN_SOUND_RESOURCE_ID, COLUMN_SOUND_PATH }, null,
                null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Sound sound = cursorToSound(cursor);
            sounds.add(sound);
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return sounds;
    }

    /**
     * Filters on the stored ordinal of the given type. The first five projected columns are in the
     * order cursorToSound reads.
     */
    public List<Sound> getSounds(Sound.SoundType soundType) {
        List<Sound> sounds = new ArrayList<Sound>();

        // select where type...
        Cursor cursor = dbIntern.query(TABLE_SOUNDS,
                new String[] { COLUMN_SOUND_ID, COLUMN_SOUND_NAME, COLUMN_SOUND_TYPE, COLUMN_SOUND_RESOURCE_ID,
                        COLUMN_SOUND_PATH, COLUMN_SOUND_TYPE, COLUMN_SOUND_RESOURCE_ID, COLUMN_SOUND_PATH },
                COLUMN_SOUND_TYPE + " = ?", new String[] { String.valueOf(soundType.ordinal()) }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Sound sound = cursorToSound(cursor);
            sounds.add(sound);
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return sounds;
    }

    /**
     * Skips the insert and returns false when a playlist with the same base name exists. The enums
     * are stored by ordinal, so reordering their constants would change how existing rows are read
     * back.
     */
    public boolean addPlayList(Playlist playlist) {
        boolean result = false;
        if (getPlaylist(playlist.getBaseName()) != null) {
            Log.d(TAG, "addPlaylist: no new playlist insert - playlist name already exists.");
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PLAYLIST_NAME, playlist.getBaseName());
            values.put(COLUMN_PLAYLIST_TYPE, playlist.getType().ordinal());
            values.put(COLUMN_PLAYLIST_REPEAT_MODE, playlist.getRepeatMode().ordinal());
            values.put(COLUMN_PLAYLIST_AUTOSHUTOFF, playlist.getAutoShutOff().ordinal());
            values.put(COLUMN_PLAYLIST_ALIAS_FOR, playlist.getAlias());
            result = dbIntern.insert(TABLE_PLAYLISTS, null, values) != -1;
        }
        return result;
    }


    /**
     * Reads by position: 0 id, 1 name, 2 type, 3 repeat mode, 4 auto shut-off, 5 alias. Every
     * playlist query projects the columns in this order.
     */
    private Playlist cursorToPlaylist(Cursor cursor) {
        if (cursor.getInt(2) > Playlist.PlaylistType.values().length)
            return null;
        Playlist.PlaylistType playlistType = Playlist.PlaylistType.values()[cursor.getInt(2)];
        Playlist.RepeatMode repeate = Playlist.RepeatMode.values()[cursor.getInt(3)];
        Playlist.AutoShutOff autoShutOff = Playlist.AutoShutOff.values()[cursor.getInt(4)];

        Log.d(TAG, "Playlist("+cursor.getLong(0)+","+cursor.getString(1)+","+playlistType+","+repeate+","+autoShutOff+","+cursor.getLong(5)+")");

        // Stored English names are matched case-insensitively and replaced with the current
        // locale's string. For example, a stored "background" comes back with the
        // R.string.background text.
        String playlistName = cursor.getString(1);
        if(PLAYLIST_NAME_BACKGROUND.equalsIgnoreCase(playlistName)){
            playlistName = context.getResources().getString(R.string.background);
        } else if(PLAYLIST_NAME_INTERESTING.equalsIgnoreCase(playlistName)){
            playlistName = context.getResources().getString(R.string.interesting);
        } else if(PLAYLIST_NAME_SOOTHING.equalsIgnoreCase(playlistName)){
            playlistName = context.getResources().getString(R.string.soothing);
        }

        Playlist playlist = new Playlist(cursor.getLong(0), playlistName, playlistType, repeate, autoShutOff, cursor.getLong(5));
        return playlist;
    }

    /**
     * The name is compared against the stored value, not the localized one that cursorToPlaylist
     * returns.
     */
    public Playlist getPlaylist(String playlistName) {
        Playlist playlist = null;
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTS,
                new String[] { COLUMN_PLAYLIST_ID, COLUMN_PLAYLIST_NAME, COLUMN_PLAYLIST_TYPE,
                COLUMN_PLAYLIST_REPEAT_MODE, COLUMN_PLAYLIST_AUTOSHUTOFF, COLUMN_PLAYLIST_ALIAS_FOR }, COLUMN_PLAYLIST_NAME + " = ?",
                new String[] { playlistName }, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            playlist = cursorToPlaylist(cursor);
        }
        cursor.close();
        return playlist;
    }

    /**
     * Returns all playlists with localized default names; an entry is null wherever the stored
     * type ordinal is rejected.
     */
    public List<Playlist> getPlaylists() {
        List<Playlist> playlists = new ArrayList<Playlist>();

        // select all
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTS,
                new String[] { COLUMN_PLAYLIST_ID, COLUMN_PLAYLIST_NAME, COLUMN_PLAYLIST_TYPE, COLUMN_PLAYLIST_REPEAT_MODE,
                COLUMN_PLAYLIST_AUTOSHUTOFF, COLUMN_PLAYLIST_ALIAS_FOR }, null,
                null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Playlist playlist = cursorToPlaylist(cursor);
            playlists.add(playlist);
            cursor.moveToNext();
        }
        // ensure closing the cursor
        cursor.close();
        return playlists;
    }

    /**
     * The type is compared by its ordinal, passed as a string argument.
     */
    public List<Playlist> getPlaylists(Playlist.PlaylistType playlistType) {
        List<Playlist> playlists = new ArrayList<Playlist>();

        // select where type...
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTS,
                new String[] { COLUMN_PLAYLIST_ID, COLUMN_PLAYLIST_NAME, COLUMN_PLAYLIST_TYPE, COLUMN_PLAYLIST_REPEAT_MODE,
                COLUMN_PLAYLIST_AUTOSHUTOFF, COLUMN_PLAYLIST_ALIAS_FOR }, COLUMN_PLAYLIST_TYPE + " =? ",
                new String[] { playlistType.ordinal()+"" }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Playlist playlist = cursorToPlaylist(cursor);
            playlists.add(playlist);
            cursor.moveToNext();
        }
        // ensure closing the cursor
        cursor.close();
        return playlists;
    }

    public Playlist getPlaylist(Long playlistID) {
        Playlist playlist = null;

        Cursor cursor = dbIntern.query(TABLE_PLAYLISTS,
                new String[] { COLUMN_PLAYLIST_ID, COLUMN_PLAYLIST_NAME, COLUMN_PLAYLIST_TYPE, COLUMN_PLAYLIST_REPEAT_MODE,
                COLUMN_PLAYLIST_AUTOSHUTOFF, COLUMN_PLAYLIST_ALIAS_FOR }, COLUMN_PLAYLIST_ID + " = ?",
                new String[] { playlistID.toString() }, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            playlist = cursorToPlaylist(cursor);
        }
        cursor.close();
        return playlist;
    }

    /**
     * Only repeat mode, auto shut-off and alias are changed. The method returns true only when
     * exactly one row was updated, so an unknown id gives false.
     */
    public boolean updatePlayList(Long playlistID, Playlist.RepeatMode repeateMode, Playlist.AutoShutOff autoShutOff, Long alias) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_PLAYLIST_REPEAT_MODE, repeateMode.ordinal());
        args.put(COLUMN_PLAYLIST_AUTOSHUTOFF, autoShutOff.ordinal());
        args.put(COLUMN_PLAYLIST_ALIAS_FOR, alias);
        Integer numOfChangedRows = dbIntern.update(TABLE_PLAYLISTS, args, COLUMN_PLAYLIST_ID+" = ? " ,
                new String[] { playlistID.toString() });
        return numOfChangedRows == 1;
    }

    /**
     * Deletes only the playlists row and returns the number of rows deleted; its content and
     * statistics rows are not touched here.
     */
    public int deletePlaylist(Long playlistID) {
        return dbIntern.delete(TABLE_PLAYLISTS, COLUMN_PLAYLIST_ID + " = ? ",
                new String[] { playlistID.toString() });
    }

    /**
     * Adds the sound to every playlist that names this one as its alias, not to this playlist
     * itself. Once one add fails, the result stays false, but the remaining playlists are still
     * processed. With no linked playlists the result is true.
     */
    public boolean addSoundToLinkedLists(Long playlistID, Long soundID) {
        boolean toRet = true;

        List<Long> linkedPlaylists = this.getLinkedPlaylists(playlistID);
        for (Long pId : linkedPlaylists) {
            if (toRet)
                toRet = this.addPlaylistcontent(pId, soundID);
            else
                this.addPlaylistcontent(pId, soundID);
        }
        return toRet;
    }

    /**
     * Collects the ids of playlists whose alias column equals the given id. The loop starts from
     * the cursor's position before the first row, so moveToNext visits each row.
     */
    private List<Long> getLinkedPlaylists(Long playlistId){
        List<Long> linkedPlaylists = new ArrayList<Long>();
        String[] columns = new String[] {COLUMN_PLAYLIST_ID};
        String selection = COLUMN_PLAYLIST_ALIAS_FOR+" = ?";
        String[] selectionArgs = new String[] {playlistId.toString()};
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTS, columns, selection, selectionArgs, null, null, null);

        while(cursor.moveToNext()){
            linkedPlaylists.add(cursor.getLong(cursor.getColumnIndex(COLUMN_PLAYLIST_ID)));
        }
        cursor.close();
        return linkedPlaylists;
    }

    /**
     * When a row for the pair exists, active or flagged as removed, it is reset to an unrated,
     * active state instead of being duplicated, which keeps its content id and therefore its
     * statistics. Otherwise a new active row is inserted. The result is false if the update
     * touches a number of rows other than one, or if the insert fails.
     */
    public boolean addPlaylistcontent(Long playlistID, Long soundID) {
        boolean result = true;
        if (isPlaylistcontent(playlistID, soundID, true)) {
            Log.d(TAG, "addPlaylistcontent: Either we have this sound already in this list or this sound was previously in this list and was set as removed.");
            ContentValues values = new ContentValues();
            values.put(COLUMN_SOUND_RATE, Constants.NOT_SET);
            values.put(COLUMN_SOUND_REMOVED_FROM_PLAYLIST, 0);

            String whereClause = COLUMN_PLAYLIST_ID + " = ? AND " + COLUMN_SOUND_ID + " = ?";
            String[] whereArgs = new String[] {playlistID.toString(), soundID.toString()};
            if(dbIntern.update(TABLE_PLAYLISTCONTENT, values, whereClause, whereArgs)!=1)
                result = false;

        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PLAYLIST_ID, playlistID);
            values.put(COLUMN_SOUND_ID, soundID);
            values.put(COLUMN_SOUND_RATE, Constants.NOT_SET);
            values.put(COLUMN_SOUND_REMOVED_FROM_PLAYLIST, 0);

            if(dbIntern.insert(TABLE_PLAYLISTCONTENT, null, values) == -1)
                result = false;

        }
        return result;
    }

    /**
     * Soft delete: the row keeps its id so statistics that reference it survive. The return value
     * is the number of rows flagged.
     */
    public int deletePlaylistcontent(Long playlistID, Long soundID) {
        ContentValues newValues = new ContentValues();
        newValues.put(COLUMN_SOUND_REMOVED_FROM_PLAYLIST, 1);
        String whereClause = COLUMN_PLAYLIST_ID + " = ? and " + COLUMN_SOUND_ID + " = ? ";
        String[] whereArgs = new String[]{playlistID.toString(), soundID.toString()};
        return dbIntern.update(TABLE_PLAYLISTCONTENT, newValues, whereClause, whereArgs);
    }

    /**
     * Cleans up the removed entries without usage for all sounds of the playlist.
     */
    public int cleanUpStatistics(Long playlistId){
        return this.cleanUpStatistics(playlistId, (long)Constants.NOT_SET);
    }

    /**
     * Deletes content rows flagged as removed whose id has no statistics row with a positive
     * duration. Passing NOT_SET as the sound id drops the sound condition and covers the whole
     * playlist. The argument array must match the placeholders: one argument without a sound and
     * two with one. For example, (5, NOT_SET) binds only "5".
     */
    public int cleanUpStatistics(Long playlistId, Long soundId){
        StringBuilder where = new StringBuilder();
        where.append(TABLE_PLAYLISTCONTENT + "." + COLUMN_PLAYLIST_ID + " = ?");
        // Both sides are compared with intValue, so the check looks at the low 32 bits of the
        // sound id.
        if (soundId.intValue() != Constants.NOT_SET.intValue()) {
            where.append(" AND " + TABLE_PLAYLISTCONTENT + "." + COLUMN_SOUND_ID + " = ?");
        }
        where.append(" AND " + TABLE_PLAYLISTCONTENT + "." + COLUMN_PLAYLISTCONTENT_ID + " NOT IN " +
                "(SELECT "+ TABLE_STATISTICS + "." + COLUMN_PLAYLISTCONTENT_ID +
                " FROM " + TABLE_STATISTICS + " WHERE " + TABLE_STATISTICS + "." + COLUMN_DURATION + " > 0)");
        where.append(" AND " + TABLE_PLAYLISTCONTENT + "." + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " = 1");
        String whereClause = where.toString();
        String[] whereArgs = new String[]{playlistId.toString()};
        if (soundId.intValue() != Constants.NOT_SET.intValue())
            whereArgs = new String[]{playlistId.toString(), soundId.toString()};
        return dbIntern.delete(TABLE_PLAYLISTCONTENT, whereClause, whereArgs);
    }

    /**
     * Cleans up statistics for the playlists linked to the given playlist.
     */
    public int cleanUpLinkedPlaylistsStatisctics(Long playlistId, Long soundId) {
        // Each call overwrites the count, so the return value is the number deleted for the last
        // linked playlist, or 0 when there are none.
        int toRet = 0;
        List<Long> linkedPlaylists = this.getLinkedPlaylists(playlistId);
        for (Long pId : linkedPlaylists) {
            toRet = this.cleanUpStatistics(pId, soundId);
        }
        return toRet;
    }

    /**
     * Will check if content is in db.
     */
    public boolean isPlaylistcontent(Long playlistID, Long soundID, boolean withMarkedAsDeleted) {

        // When withMarkedAsDeleted is true, LIKE "%" matches any non-null flag, which also finds
        // removed rows. When it is false, "0" matches only active rows. The same pattern is used
        // by the other content queries that take this flag.
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTCONTENT, new String[] { COLUMN_PLAYLIST_ID, COLUMN_SOUND_ID }, COLUMN_PLAYLIST_ID + " = ? AND "
                        + COLUMN_SOUND_ID + " = ? AND " + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " LIKE ?",
                new String[] { playlistID.toString(), soundID.toString(), withMarkedAsDeleted ? "%" : "0" }, null, null, null);

        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count >= 1;
    }

    public boolean isPlaylistcontent(Long playlistID, Long soundID) {
        return this.isPlaylistcontent(playlistID, soundID, false);
    }

    /**
     * Counts only active content rows for the sound, across all playlists. The id is concatenated
     * into the SQL, not bound.
     */
    public Long countSoundInPlayLists(Long soundID) {
        String sqlStatementCountPlaylistEntriesForSound = "SELECT COUNT(*) FROM " + TABLE_PLAYLISTCONTENT
                +"  WHERE " + COLUMN_SOUND_ID + " = " + soundID +" AND "+ COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " = 0";
        SQLiteStatement s = dbIntern.compileStatement(sqlStatementCountPlaylistEntriesForSound);
        Long count = s.simpleQueryForLong();
        s.close();
        return count;
    }

    /**
     * Counts active rows in playlist ids 1, 2 and 3. On a freshly created database these are the
     * three playlists that initDB inserts, in that order.
     */
    public Long countSoundInSoundTypes(Long soundID) {
        // the three sound type playlists are the first ones created
        String sqlStatementCountPlaylistEntriesForSound = "SELECT COUNT(*) FROM " + TABLE_PLAYLISTCONTENT
                +" WHERE " + COLUMN_SOUND_ID + " = " + soundID
                +" AND ( "+ COLUMN_PLAYLIST_ID + " = 1"
                +" OR "+ COLUMN_PLAYLIST_ID + "= 2"
                +" OR "+ COLUMN_PLAYLIST_ID + " = 3 ) AND "
                + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " = 0";
        SQLiteStatement s = dbIntern.compileStatement(sqlStatementCountPlaylistEntriesForSound);
        Long count = s.simpleQueryForLong();
        s.close();
        return count;
    }

    /**
     * Returns each sound with its stored rating and issues one getSound query per row. The log
     * line dereferences the sound, so a content row whose sound id has no sounds row stops the
     * loop with an exception.
     */
    public List<Pair<Sound, Integer>> getPlaylistcontent(Long playlistID, boolean withMarkedAsDeleted) {
        List<Pair<Sound, Integer>> sounds = new ArrayList<Pair<Sound, Integer>>();

        // select where content...
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTCONTENT, new String[] { COLUMN_SOUND_ID, COLUMN_SOUND_RATE },
                COLUMN_PLAYLIST_ID + " = ? AND " + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " LIKE ?",
                new String[] { playlistID.toString(), withMarkedAsDeleted ? "%" : "0" }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Long soundID = cursor.getLong(0);
            Integer rate = cursor.getInt(1);

            Sound sound = this.getSound(soundID);
            Log.d(TAG, "soundID=="+soundID + " retrieves sound with name=="+sound.getBaseName());
            sounds.add(new Pair<Sound, Integer>(sound, rate));
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return sounds;
    }

    public List<Pair<Sound, Integer>> getPlaylistcontent(Long playlistID) {
        return this.getPlaylistcontent(playlistID, false);
    }

    public List<Long> getPlaylistcontentSoundIDs(Long playlistID) {
        return this.getPlaylistcontentSoundIDs(playlistID, false);
    }

    /**
     * Get the sound IDs for a playlist.
     * @param sortByRating If set to true, the sound IDs will be sorted by their rating.
     */
    public List<Long> getPlaylistcontentSoundIDs(Long playlistID, boolean sortByRating) {
        List<Long> soundIDs = new ArrayList<Long>();

        // select where content...
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTCONTENT, new String[] {COLUMN_SOUND_ID },
                COLUMN_PLAYLIST_ID + " = ? AND " + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " = ?",
                new String[] {playlistID.toString(), Integer.toString(0)}, null, null,
                sortByRating ? (COLUMN_SOUND_RATE + " DESC") : null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Long soundID = cursor.getLong(0);
            soundIDs.add(soundID);
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return soundIDs;
    }

    /**
     * Returns the content row ids themselves, which are the keys for statistics, and not the sound
     * ids.
     */
    public List<Long> getPlaylistcontentIDs(Long playlistID, boolean withMarkedAsDeleted) {
        List<Long> playlistContentIDs = new ArrayList<Long>();

        // select where content...
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTCONTENT, new String[] { COLUMN_PLAYLISTCONTENT_ID },
                COLUMN_PLAYLIST_ID + " = ? AND " + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " LIKE ?",
                new String[] { playlistID.toString(), withMarkedAsDeleted ? "%" : "0" }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Long playlistContentID = cursor.getLong(0);
            playlistContentIDs.add(playlistContentID);
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return playlistContentIDs;
    }

    public List<Long> getPlaylistcontentIDs(Long playlistID) {
        return this.getPlaylistcontentIDs(playlistID, false);
    }

    /**
     * Returns NOT_SET when no row matches. With several matches only the first row's id is used.
     */
    public Long getPlaylistcontentID(Long playlistID, Long soundID, boolean withMarkedAsDeleted) {
        Long index = Long.valueOf(Constants.NOT_SET);

        // select where content...
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTCONTENT,
                new String[] { COLUMN_PLAYLISTCONTENT_ID }, COLUMN_PLAYLIST_ID + " = ? AND "
                        + COLUMN_SOUND_ID + " = ? AND " + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " LIKE ?",
                new String[] { playlistID.toString(), soundID.toString(), withMarkedAsDeleted ? "%" : "0" }, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            index = cursor.getLong(0);
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return index;
    }

    public Long getPlaylistcontentID(Long playlistID, Long soundID) {
        return this.getPlaylistcontentID(playlistID, soundID, false);
    }

    /**
     * Reads only from an active row; NOT_SET means the pair is absent or flagged as removed.
     */
    public Integer getPlaylistcontentRate(Long playlistID, Long soundID) {
        Integer rate = Constants.NOT_SET;

        // select where content...
        Cursor cursor = dbIntern.query(TABLE_PLAYLISTCONTENT,
                new String[] { COLUMN_SOUND_RATE }, COLUMN_PLAYLIST_ID + " = ? AND "
                        + COLUMN_SOUND_ID + " = ? AND " + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " = ?",
                new String[] { playlistID.toString(), soundID.toString(), "0" }, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            rate = cursor.getInt(0);
        }

        // ensure closing the cursor
        cursor.close();
        return rate;
    }

    /**
     * Updates only active rows, so rating a removed pair silently changes nothing.
     */
    public void setPlaylistcontentRate(Long playlistID, Long soundID, Integer rate) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_SOUND_RATE, rate);
        dbIntern.update(TABLE_PLAYLISTCONTENT, args, COLUMN_PLAYLIST_ID + " = ? AND "
                + COLUMN_SOUND_ID + " = ? AND " + COLUMN_SOUND_REMOVED_FROM_PLAYLIST + " = ?",
                new String[] { playlistID.toString(), soundID.toString(), "0" });
    }

    /**
     * Allows at most one statistics row per content id. When one exists, nothing is written and
     * the result is false; callers must use updateStatistic to change it.
     */
    public boolean addStatistic(Long playlistContentID, Long duration) {
        boolean result = false;
        if (isStatistic(playlistContentID)) {
            Log.d(TAG, "addStatistic: no content insert - content (ref) already exists -- update?. ");
        } else {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PLAYLISTCONTENT_ID, playlistContentID);
            values.put(COLUMN_DURATION, duration);
            result = (dbIntern.insert(TABLE_STATISTICS, null, values) != -1);
        }
        return result;
    }

    public boolean isStatistic(Long playlistContentID) {

        Cursor cursor = dbIntern.query(TABLE_STATISTICS, new String[] { COLUMN_PLAYLISTCONTENT_ID }, COLUMN_PLAYLISTCONTENT_ID + " = ? ",
                new String[] { playlistContentID.toString() }, null, null, null);

        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count >= 1;
    }

    /**
     * Replaces the stored duration rather than adding to it. The result is true only when exactly
     * one row changed, so it is false when no statistic exists yet.
     */
    public boolean updateStatistic(Long playlistContentID, Long duration) {
        ContentValues args = new ContentValues();
        args.put(COLUMN_DURATION, duration);
        Integer numOfChangedRows = dbIntern.update(TABLE_STATISTICS, args, COLUMN_PLAYLISTCONTENT_ID+" = ? ",
                new String[] { playlistContentID.toString() });
        return numOfChangedRows == 1;
    }

    /**
     * Returns NOT_SET when the content id has no statistics row.
     */
    public Long getStatisticDuration(Long playlistContentID) {
        Long duration = (long) Constants.NOT_SET;

        // select where content...
        Cursor cursor = dbIntern.query(TABLE_STATISTICS,
                new String[] { COLUMN_DURATION }, COLUMN_PLAYLISTCONTENT_ID+" = ? ",
                new String[] { playlistContentID.toString() }, null, null, null);

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            duration = cursor.getLong(0);
        }

        // ensure closing the cursor
        cursor.close();
        return duration;
    }

    public void clearStatistics() {
        // The where clause "1" is always true, so every statistics row is deleted, while the
        // content rows remain.
        dbIntern.delete(TABLE_STATISTICS, "1",null);
    }

    /**
     * Sums the duration of every statistics row in Java; the result is 0 when the table is empty.
     */
    public Long getTotalUsage() {
        Long duration = 0l;

        // select where content...
        Cursor cursor = dbIntern.query(TABLE_STATISTICS,
                new String[] { COLUMN_DURATION }, null,
                null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            duration += cursor.getLong(0);
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return duration;
    }

    /**
     * The subquery does not filter on the removed flag, so time spent on sounds later removed from
     * the playlist still counts toward its total.
     */
    public Long getTotalUsage(Long playlistID) {
        Long duration = 0l;

        // statistics only reference the playlist content, so select via the content of the playlist
        Cursor cursor = dbIntern.query(TABLE_STATISTICS,
                new String[] { COLUMN_DURATION }, COLUMN_PLAYLISTCONTENT_ID + " IN (SELECT " + COLUMN_PLAYLISTCONTENT_ID
                        + " FROM " + TABLE_PLAYLISTCONTENT + " WHERE " + COLUMN_PLAYLIST_ID + " = ?)",
                new String[] { playlistID.toString() }, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            duration += cursor.getLong(0);
            cursor.moveToNext();
        }

        // ensure closing the cursor
        cursor.close();
        return duration;
    }

    /**
     * Looks up the content id including removed rows, so usage survives a soft delete. Only the
     * first statistics row for that id is added to the zero start value.
     */
    public Long getUsage(Long playlistID, Long soundID) {
        Long duration = 0l;

        Long playlistContentID = this.getPlaylistcontentID(playlistID, soundID, true);
        // The lookup falls back to NOT_SET and never returns null, so this branch always runs.
        if(playlistContentID != null) {
            // select where content...
            Cursor cursor = dbIntern.query(TABLE_STATISTICS,
                    new String[]{COLUMN_DURATION}, COLUMN_PLAYLISTCONTENT_ID + " = ? ",
                    new String[]{playlistContentID.toString()}, null, null, null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                duration += cursor.getLong(0);
            }
            // ensure closing the cursor
            cursor.close();
        }
        return duration;
    }



    public void initDB() {
        // Seeds only when neither the sound "blackbirds" nor the Background playlist exists.
        // Because open() calls this every time, an already seeded database returns here.
        if (!(getSound("blackbirds") == null && getPlaylist(PLAYLIST_NAME_BACKGROUND) == null)) {
            return;
        }

        // Reflects over the generated R.raw class. Each public static field is a raw resource
        // whose name becomes the sound name and whose int value becomes the resource id.
        Field[] fields = R.raw.class.getFields();
        for (Field f : fields) {
            try {

                // Raw resources whose names contain "analytics" are skipped, so they never become
                // sounds.
                if (!(f.getName().contains("analytics"))) {
                    Log.d(TAG, " the fields==" + f.getName() + "  id==" + f.getInt(null));
                    this.addSound(new Sound(0l, f.getName(), f.getInt(null)));
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // These inserts run after the sounds are added. On a fresh database they get playlist ids
        // 1 to 3, which countSoundInSoundTypes relies on.
        addPlayList(new Playlist(PLAYLIST_NAME_SOOTHING, Playlist.PlaylistType.SOUND_TYPE));
        addPlayList(new Playlist(PLAYLIST_NAME_BACKGROUND, Playlist.PlaylistType.SOUND_TYPE));
        addPlayList(new Playlist(PLAYLIST_NAME_INTERESTING, Playlist.PlaylistType.SOUND_TYPE));

    }

    /**
     * Writes sample data and logs the database contents. It adds a path-based sound, then links
     * sounds 1 to 5 to playlist 1, which reactivates those rows if they already exist.
     */
    public void testDB() {
        this.addSound(new Sound(0l, "TestAdd_no_gallatia", "adadgadgdagag"));

        List<Sound> sounds = getSounds();
        for (Sound s : sounds) {
            Log.d(TAG, "sound in db: name==" + s.getName() + " resID==" + s.getResourceID() + " id=="+s.getId());
        }

        List<Sound> pSounds = getSounds(Sound.SoundType.GALLATIA_SOUND);
        for (Sound s : pSounds) {
            Log.d(TAG, "gallatia sound in db: name==" + s.getName() + " resID==" + s.getResourceID());
        }

        List<Playlist> playlists = getPlaylists();
        for (Playlist p : playlists) {
            Log.d(TAG, "playlist in db: name==" + p.getName() + " type==" + p.getType() + " id=="+p.getId());
        }

        this.addPlaylistcontent((long) 1, (long) 1);
        this.addPlaylistcontent((long) 1, (long) 2);
        this.addPlaylistcontent((long) 1, (long) 3);
        this.addPlaylistcontent((long) 1, (long) 4);
        this.addPlaylistcontent((long) 1, (long) 5);

        List<Pair<Sound, Integer>> playItems = getPlaylistcontent((long) 1);
        for (Pair<Sound, Integer> p : playItems) {
            Log.d(TAG, "sound in playlist1: name==" + p.first.getName() + " resID==" + p.first.getResourceID() + " id=="+p.first.getId());
        }
    }
}
