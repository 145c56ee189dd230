/*
 * Test helper that writes and reads rows of MyDatabase's profile table directly, with each call
 * opening and closing its own connection.
 */
package it.galremex.changer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galremex.changer.utils.MyDatabase;

/**
 * Profile rows, which the rest of the app creates.
 */
public class Profiles {

    public static void insert(Context c, int id, String extra, String used) {
        SQLiteDatabase db = new MyDatabase(c).getWritableDatabase();
        // A null extra or used value stores SQL NULL; ChangeWallpaperService.readExtra answers a
        // NULL extra with the default settings.
        db.execSQL("INSERT INTO profile (id, extra, used_photos) VALUES (?, ?, ?)", new Object[]{id, extra, used});
        db.close();
    }

    /** One column of a profile's row. */
    public static String read(Context c, int id, String column) {
        SQLiteDatabase db = new MyDatabase(c).getReadableDatabase();
        // The column name goes into the SQL text itself, so callers pass a real column such as
        // "extra" or "used_photos".
        Cursor cursor = db.rawQuery("SELECT " + column + " FROM profile WHERE id=?", new String[]{String.valueOf(id)});
        // Expects the row to exist; the test only reads ids it inserted.
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        db.close();
        return value;
    }
}
