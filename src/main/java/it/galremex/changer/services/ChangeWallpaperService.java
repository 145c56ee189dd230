package it.galremex.changer.services;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import it.galremex.changer.myClass.ItemScreen;
import it.galremex.changer.tools.PixabayTools;
import it.galremex.changer.utils.MyApp;
import it.galremex.changer.utils.MyDatabase;

/**
 * Sets a new wallpaper from the profile given as the extra ID on the screens given as WHICH
 * (WallpaperManager.FLAG_SYSTEM, FLAG_LOCK or both; FLAG_SYSTEM when absent). A result other than
 * okay is stored under PixabayTools.preferenceKey.
 */
public class ChangeWallpaperService extends IntentService {

    public ChangeWallpaperService() {
        super("ChangeWallpaperService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MyApp app = (MyApp) getApplication();
        int profileId = intent.getIntExtra("ID", -1);
        int which = intent.getIntExtra("WHICH", WallpaperManager.FLAG_SYSTEM);

        ItemScreen screen = which == WallpaperManager.FLAG_LOCK ? app.lockScreen : app.homeScreen;
        // A screen that already manages this profile keeps its settings: the profile screen edits
        // them there.
        if (!screen.manage || screen.idProfile != profileId || screen.extra == null)
            screen.extra = readExtra(profileId);
        screen.manage = true;
        screen.idProfile = profileId;
        if (which == (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK)) {
            app.lockScreen.manage = true;
            app.lockScreen.idProfile = profileId;
            app.lockScreen.extra = screen.extra;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int result = PixabayTools.getWallpaper(this, profileId, app, sharedPref.getBoolean("fullscreen", false), which, screen.extra, true);
        if (result != PixabayTools.okay)
            sharedPref.edit().putInt(PixabayTools.preferenceKey, result).apply();
    }

    /**
     * The profile's stored settings, or PixabayProfileFragment's defaults when it has none.
     */
    private String[] readExtra(int profileId) {
        String[] extra = {"0", "0", "0", "1"};
        SQLiteDatabase db = new MyDatabase(this).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT extra FROM profile WHERE id=?", new String[]{String.valueOf(profileId)});
        if (cursor.moveToFirst() && !cursor.isNull(0))
            extra = cursor.getString(0).split("\\|");
        cursor.close();
        db.close();
        return extra;
    }
}
