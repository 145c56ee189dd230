/*
 * Robolectric tests that run ChangeWallpaperService's onHandleIntent directly on the test thread
 * for profiles stored with Profiles. They then check the bitmaps recorded by the shadow
 * WallpaperManager, the profile's used_photos list, the failure code kept under
 * PixabayTools.preferenceKey and the BitmapTools steps the service relies on. The @Before method
 * gives every test a fresh application, its default preferences and a connected Wi-Fi network.
 * Each test then calls change once or more, and later calls see the profile state the earlier ones
 * wrote.
 */
package it.galremex.changer.services;

import static android.app.WallpaperManager.FLAG_LOCK;
import static android.app.WallpaperManager.FLAG_SYSTEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import it.galremex.changer.Profiles;
import it.galremex.changer.StandIn;
import it.galremex.changer.tools.BitmapTools;
import it.galremex.changer.tools.PixabayTools;
import it.galremex.changer.tools.ServerTools;
import it.galremex.changer.utils.MyApp;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ChangeWallpaperServiceTest {

    /** Blue, any category and orientation, editors' choice or not. */
    static final String BLUE = "0|6|0|0";

    /**
     * Reassigned before every test by startServer, so no test sees another's objects.
     */
    MyApp app;
    SharedPreferences preferences;
    WallpaperManager wallpaperManager;
    ConnectivityManager cm;

    @Before
    public void startServer() throws Exception {
        StandIn.start();
        app = (MyApp) RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        wallpaperManager = WallpaperManager.getInstance(app);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi is the default so that network checks pass; the failure test swaps in a
        // mobile network to reach the noInternet case.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Create() runs the service's onCreate, and onHandleIntent is then called synchronously, so
     * the wallpaper and preferences are final when change returns. A which of 0 leaves WHICH out,
     * and the first test shows that this sets the home (FLAG_SYSTEM) wallpaper.
     */
    void change(int id, int which) {
        Intent intent = new Intent(app, ChangeWallpaperService.class).putExtra("ID", id);
        if (which != 0) intent.putExtra("WHICH", which);
        Robolectric.buildService(ChangeWallpaperService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Gives null for a screen that no call has set, which is how the lock-only case proves the
     * home screen was left alone.
     */
    Bitmap wallpaper(int which) {
        return shadowOf(wallpaperManager).getBitmap(which);
    }

    @Test
    public void aProfileSetsAHomeWallpaperOfItsColourAndRecordsEachPhoto() {
        // A null used list makes the profile start with no photo recorded.
        Profiles.insert(app, 1, BLUE, null);
        change(1, 0);
        // The expected pixel is AppServer's blue RGB entry, 0x1E88E5, with full alpha.
        assertEquals(0xFF1E88E5, wallpaper(FLAG_SYSTEM).getPixel(0, 0));
        String first = Profiles.read(app, 1, "used_photos");
        // Eight characters is exactly one hash, since AppServer formats hashes as %08x.
        assertEquals(8, first.length());
        assertTrue(app.homeScreen.manage);

        change(1, 0);
        // Split takes a regex, so the pipe is escaped; the asserts below show the newest hash goes
        // first and the earlier one moves to index 1.
        String[] used = Profiles.read(app, 1, "used_photos").split("\\|");
        assertEquals(2, used.length);
        assertEquals(first, used[1]);
        assertFalse(first.equals(used[0]));
        // A successful change leaves no failure code behind.
        assertFalse(preferences.contains(PixabayTools.preferenceKey));
    }

    @Test
    public void lockAndBothSetTheirScreensEachWithItsOwnBlurAndFullscreenCrops() {
        Profiles.insert(app, 2, BLUE, null);
        // The blur size is stored as a string, "3", and fullscreen asks for a crop matching the
        // screen's proportions.
        preferences.edit().putBoolean("lockScreenBlurEffectActive", true).putString("lockScreenBlurEffectSize", "3")
                .putBoolean("fullscreen", true).commit();
        change(2, FLAG_LOCK);
        assertNull(wallpaper(FLAG_SYSTEM));
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // The ratios are compared in whole hundredths, so rounding in the crop is tolerated; for
        // example a 1080x1920 screen and a 540x960 bitmap both give 56.
        assertEquals(screen.widthPixels * 100 / screen.heightPixels, wallpaper(FLAG_LOCK).getWidth() * 100 / wallpaper(FLAG_LOCK).getHeight());
        assertTrue(app.lockScreen.manage);
        assertFalse(app.homeScreen.manage);

        change(2, FLAG_SYSTEM | FLAG_LOCK);
        // With both flags set, each screen receives its own bitmap object rather than one shared
        // bitmap.
        assertNotSame(wallpaper(FLAG_SYSTEM), wallpaper(FLAG_LOCK));
        assertEquals(2, app.homeScreen.idProfile);
        assertSame(app.homeScreen.extra, app.lockScreen.extra);
    }

    @Test
    public void aUsedPhotoIsSkippedUntilAllAreUsed() throws Exception {
        JSONArray blue = new JSONArray(ServerTools.readFromServer("/changer/appserver/pixabay/search.php?cat=0&orientation=0&editors=false&term=blue"));
        // The used list holds every hash but index 1, leaving photo 1 as the only unused one. With
        // AppServer's catalogue, five blue photos give a list of four here.
        StringBuilder used = new StringBuilder(blue.getJSONObject(0).getString("id_hash"));
        for (int i = 2; i < blue.length(); i++) used.append("|").append(blue.getJSONObject(i).getString("id_hash"));
        Profiles.insert(app, 3, BLUE, used.toString());
        change(3, 0);
        // The one unused photo is picked and prepended to the list.
        assertEquals(blue.getJSONObject(1).getString("id_hash") + "|" + used, Profiles.read(app, 3, "used_photos"));

        change(3, 0);
        // Once every photo is used, a change still adds an entry instead of failing. With five
        // blue photos the list goes from 5 entries to 6.
        assertEquals(blue.length() + 1, Profiles.read(app, 3, "used_photos").split("\\|").length);
    }

    @Test
    public void failuresAreStoredAndASuccessClearsThem() {
        // This profile's search returns no photos, which the assertion below expects to be stored
        // as noPhotos.
        Profiles.insert(app, 4, "0|6|0|1", null);
        change(4, 0);
        // A default of -1 makes an absent key fail the check instead of matching.
        assertEquals(PixabayTools.noPhotos, preferences.getInt(PixabayTools.preferenceKey, -1));

        Profiles.insert(app, 5, BLUE, null);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On mobile data without permission, noInternet is stored and no wallpaper is set.
        change(5, 0);
        assertEquals(PixabayTools.noInternet, preferences.getInt(PixabayTools.preferenceKey, -1));
        assertNull(wallpaper(FLAG_SYSTEM));

        // Allowing mobile data lets the same profile succeed, and the success removes the stored
        // code.
        preferences.edit().putBoolean("pixabayProfileMobileNetwork", true).commit();
        change(5, 0);
        assertFalse(preferences.contains(PixabayTools.preferenceKey));
    }

    @Test
    public void bitmapToolsScaleToTheScreenCropItsCentreAndBlur() {
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Scaling matches the screen height and keeps the aspect ratio; a 200x100 bitmap on an
        // 800-pixel-high screen becomes 1600x800.
        assertEquals(height, BitmapTools.scaling(wide, app).getHeight());
        assertEquals(200 * height / 100, BitmapTools.scaling(wide, app).getWidth());
        assertEquals(height, BitmapTools.bitmapCheckHeight(wide, app).getHeight());
        Bitmap tall = Bitmap.createBitmap(100, height + 1, Bitmap.Config.ARGB_8888);
        // A bitmap taller than the screen comes back as the same object, unscaled.
        assertSame(tall, BitmapTools.bitmapCheckHeight(tall, app));

        Bitmap square = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        square.setPixel(500, 500, Color.BLUE);
        Bitmap cropped = BitmapTools.cropForScreen(square, app);
        assertEquals(1000, cropped.getHeight());
        // The crop keeps the full height and narrows the width around the centre, so the single
        // blue pixel at 500,500 ends up in the middle column.
        assertEquals(Color.BLUE, cropped.getPixel(cropped.getWidth() / 2, 500));

        Bitmap halves = Bitmap.createBitmap(20, 5, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLACK);
        for (int x = 10; x < 20; x++) for (int y = 0; y < 5; y++) halves.setPixel(x, y, Color.WHITE);
        Bitmap blurred = BitmapTools.setBlurEffect(halves, 1, 3);
        assertEquals(Color.BLACK, blurred.getPixel(0, 2));
        assertEquals(Color.WHITE, blurred.getPixel(19, 2));
        // The far edges of each half stay pure, while pixel 9, next to the boundary, is mixed to
        // 109 gray.
        assertEquals(Color.rgb(109, 109, 109), blurred.getPixel(9, 2));
    }
}
