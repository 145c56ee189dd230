package it.galremex.changer.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. Each profile's Pixabay settings are in "extra" ("category|color|orientation|
 * editors"), and the hashes of the photos it has used in "used_photos" ("hash|hash|...").
 */
public class MyDatabase extends SQLiteOpenHelper {

    public MyDatabase(Context context) {
        super(context, "changer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY, extra TEXT, used_photos TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
