/*
 * Serves the media store's audio and album addresses from an in-memory SQLite database with an
 * audio table and an albums table. The URI matcher turns each address into a table index, and
 * where() adds an _id condition for single-row addresses, so query, update and delete share one
 * filtering path. The nested Scanner replaces MediaScannerConnection.scanFile and writes through
 * the content resolver, so a scanned file becomes an audio row that later queries and uriOf
 * lookups find.
 */
package com.tellavel.tools.mp3cutter;

import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's media store: audio rows and albums in an in-memory SQLite database, worked on by the
 * caller's selection; an audio/media/ID address narrows it to that row.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * The host's media scanner, which Robolectric's own only records: each scanned file gets its
     * audio row (added when missing) and the callback hears the row's address.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener done) {
            // Each path is handled on its own, and a path that already has a row keeps it, so
            // scanning the same file twice adds no second row.
            for (String path : paths) {
                Uri uri = uriOf(context, path);
                if (uri == null) {
                    ContentValues row = new ContentValues();
                    row.put("_data", path);
                    // The title is the bare file name with its extension; every other column keeps
                    // its default or stays null.
                    row.put("title", new File(path).getName());
                    uri = context.getContentResolver().insert(EXTERNAL_CONTENT_URI, row);
                }
                // A null listener is allowed, and the row is still added.
                if (done != null)
                    done.onScanCompleted(path, uri);
            }
        }
    }

    /** The address of the audio row of that file, or null. */
    static Uri uriOf(Context context, String path) {
        try (Cursor c = context.getContentResolver().query(EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{path}, null)) {
            // With a null projection the columns follow the table definition, so column 0 is _id;
            // a row with _id 4 gives the audio address ending in /4.
            return c.moveToFirst() ? ContentUris.withAppendedId(EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
        }
    }

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Indexed by the matcher's codes: 0 (all audio) and 1 (one audio row) both use the audio
     * table, and 2 uses the albums table.
     */
    private static final String[] TABLES = {"audio", "audio", "albums"};
    private SQLiteDatabase db;
    /** Every cursor handed out, so a test can see that the app closed them. */
    final List<Cursor> cursors = new ArrayList<>();

    static {
        MATCHER.addURI("media", "external/audio/media", 0);
        MATCHER.addURI("media", "external/audio/media/#", 1);
        MATCHER.addURI("media", "external/audio/albums", 2);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " album TEXT, album_id INTEGER, mime_type TEXT, duration INTEGER, is_ringtone INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) != 1)
            return selection;
        // For media/7 with selection title=? this gives _id=7 AND (title=?); the parentheses stop
        // an OR in the caller's selection from escaping the id filter.
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Cursor c = db.query(TABLES[MATCHER.match(uri)], projection, where(uri, selection), args, null, null, order);
        cursors.add(c);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite's new row id is appended to the caller's address, so an insert into audio/media
        // returns audio/media/ID.
        return ContentUris.withAppendedId(uri, db.insert(TABLES[MATCHER.match(uri)], null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(TABLES[MATCHER.match(uri)], values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(TABLES[MATCHER.match(uri)], where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
