/*
 * Picks a random photo from a server-side Pixabay search for one profile, records it in that
 * profile's used list, then downloads, processes and applies it as the home and/or lock wallpaper,
 * reporting the outcome as one of the status codes below. getWallpaper drives the flow: it checks
 * the MyApp.wallpaperLoading guard and connectivity, fetches candidates with getPhotosByServer,
 * filters them with getPhotosUsed, and prepends the chosen id_hash to the profile's used_photos
 * column. That "|"-separated used_photos column is read by three methods here; deletePreviewImage
 * uses it to decide which previews, cached by getPreviewImage in the private temp_pixabay
 * directory, survive.
 */
package it.galremex.changer.tools;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import it.galremex.changer.myClass.ItemPixabay;
import it.galremex.changer.utils.MyApp;
import it.galremex.changer.utils.MyDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PixabayTools {

    /**
     * Status codes returned by getWallpaper: okay after the apply step, noInternet for the
     * connectivity checks, noPhotos for an empty search, genericError for an exception while
     * downloading or applying, errLoading when another load is already running.
     */
    public static final int okay = 0;
    public static final int noInternet = 1;
    public static final int noPhotos = 2;
    public static final int genericError = 3;
    public static final int errLoading = 4;
    /**
     * Removed from the default shared preferences after a wallpaper is applied.
     */
    public static final String preferenceKey = "pixabayProfileError";

    /**
     * Returns whatever was parsed before any exception, possibly an empty list. color is evaluated
     * before the try, so a non-numeric value or an index outside ServerTools.PixabayColors throws
     * out of this method. An editorsChoice of "0" sends editors=false, and any other value sends true.
     */
    private static ArrayList<ItemPixabay> getPhotosByServer(String category, String color, String orientation, String editorsChoice) {
        ArrayList<ItemPixabay> photosList = new ArrayList<>();
        String queryURL = ServerTools.server() + "/changer/appserver/pixabay/search.php?" +
                "cat=" + category +
                "&orientation=" + orientation +
                "&editors=" + (editorsChoice.equals("0")?"false":"true") +
                "&term=" + ServerTools.PixabayColors[Integer.parseInt(color)];
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(queryURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Lines are joined without separators; JSON treats line breaks between tokens as
            // whitespace, so parsing is unaffected.
            InputStream in = urlConnection.getInputStream();
            InputStreamReader isw = new InputStreamReader(in);
            StringBuilder inputStringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(isw);
            String line = bufferedReader.readLine();
            while (line != null) {
                inputStringBuilder.append(line);
                line = bufferedReader.readLine();
            }
            // The response must be a top-level JSON array; each element becomes one ItemPixabay,
            // in server order.
            JSONArray jsonArray = new JSONArray(inputStringBuilder.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject) jsonArray.get(i);
                photosList.add(new ItemPixabay(json, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the request succeeded; any exception here is logged and
            // swallowed so the list gathered so far is still returned.
            try {
                assert urlConnection != null;
                urlConnection.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return photosList;
    }

    /**
     * Splits the profile's used_photos value on a literal "|" (escaped because split takes a
     * regex), e.g. "c|b|a" gives [c, b, a]; an empty list comes back when the row is missing or
     * the column is null.
     */
    private static ArrayList<String> getPhotosUsed(Context c, int profileChosen) {
        ArrayList<String> photosUsed = new ArrayList<>();
        MyDatabase databaseHandler = new MyDatabase(c);
        SQLiteDatabase dbWrite = databaseHandler.getWritableDatabase();

        Cursor cursor = dbWrite.rawQuery("SELECT used_photos FROM profile WHERE id="+profileChosen, null);
        if(cursor.moveToFirst()) {
            if(!cursor.isNull(0)) {
                photosUsed = new ArrayList<>(Arrays.asList(cursor.getString(0).split("\\|")));
            }
        }
        cursor.close();
        dbWrite.close();

        return photosUsed;
    }

    /**
     * which is a WallpaperManager flag value, settings holds category, color, orientation and
     * editorsChoice in that order, and inBackground relaxes the mobile-data rule for foreground
     * calls.
     */
    public static int getWallpaper(Context c, int profileChosen, MyApp app, boolean fullscreen, int which, String[] settings, boolean inBackground) {
        Log.d("check-service", "Pixabay started | loading: "+app.wallpaperLoading);
        // The flag lives on the shared MyApp instance, so a concurrent call returns errLoading
        // without clearing it; each later early return resets it.
        if(app.wallpaperLoading) {
            return errLoading;
        }
        app.wallpaperLoading = true;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);

        //I has I internet?
        if(!ServerTools.isOnline(c)) {
            app.wallpaperLoading = false;
            return noInternet;
        }

        boolean setMobileData = sharedPref.getBoolean("pixabayProfileMobileNetwork", false);

        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Trace: no active network always gives noInternet; a mobile network with
        // pixabayProfileMobileNetwork off gives noInternet only when inBackground is true, so a
        // foreground call still proceeds on mobile data; Wi-Fi or allowed mobile continues.
        if ((activeNetwork == null || (activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE && !setMobileData)) && !(activeNetwork!=null && !inBackground)) {
            app.wallpaperLoading = false;
            return noInternet;
        }

        //get the photos list from server!
        ArrayList<ItemPixabay> photos = getPhotosByServer(settings[0], settings[1], settings[2], settings[3]);

        //get already used photos
        ArrayList<ItemPixabay> notUsedPhotos = new ArrayList<>();
        // getPhotosByServer returns an empty list when the request or parse fails, so this also
        // covers server errors.
        if(photos==null || photos.size()==0) {
            app.wallpaperLoading = false;
            return noPhotos;
        }

        ArrayList<String> photosUsed = getPhotosUsed(c, profileChosen);
        // Example: results [x, y, z] with used [y] leave candidates [x, z]; if every result was
        // already used, the full list is reused so a photo is still chosen.
        if(photosUsed.size()>0) {
            int i;
            for(i=0;i<photos.size(); i++) {
                if(!photosUsed.contains(photos.get(i).id_hash))
                    notUsedPhotos.add(photos.get(i));
            }
            if(notUsedPhotos.size()==0)
                notUsedPhotos = photos;
        } else {
            //no photos used, let's use all
            notUsedPhotos = photos;
        }

        Random random = new Random();
        // The list is non-empty here, so nextInt gets a positive bound.
        ItemPixabay photoFetched = notUsedPhotos.get(random.nextInt(notUsedPhotos.size()));

        MyDatabase databaseHandler = new MyDatabase(c);
        SQLiteDatabase dbWrite = databaseHandler.getWritableDatabase();
        // The column is read again so the new id goes in front of the stored string: stored "b|a"
        // plus fetched c becomes "c|b|a". A stored value of five characters or fewer is replaced
        // by the new id alone.
        Cursor cursor = dbWrite.rawQuery("SELECT used_photos FROM profile WHERE id="+profileChosen, null);
        String newUsedPhoto;
        if(cursor.moveToFirst()) {
            if (!cursor.isNull(0)) {
                if(cursor.getString(0).length()>5)
                    newUsedPhoto = photoFetched.id_hash + "|" + cursor.getString(0);
                else
                    newUsedPhoto = photoFetched.id_hash;
            } else
                newUsedPhoto = photoFetched.id_hash;
        } else
            newUsedPhoto = photoFetched.id_hash;
        cursor.close();
        ContentValues valuesUsedP = new ContentValues();
        valuesUsedP.put("used_photos", newUsedPhoto);
        // Written before the download, so a photo whose download later fails is still marked as
        // used; if no row has this id, nothing is stored.
        dbWrite.update("profile", valuesUsedP, "id=" + profileChosen, null);
        dbWrite.close();

        //execute the downloading
        try {

            Bitmap b = ServerTools.getBitmapFromAbsoluteUrl(photoFetched.hdURL);
            if (sharedPref.getBoolean("lowerQuality", false))
                b = BitmapTools.scaling(b, c);
            else
                b = BitmapTools.bitmapCheckHeight(b, c);

            if (fullscreen)
                b = BitmapTools.cropForScreen(b, c);

            // The home screen only. The combined home and lock value is handled separately below.
            if(which==WallpaperManager.FLAG_SYSTEM && sharedPref.getBoolean("blurEffectActive", false)) {
                // A non-numeric blurEffectSize throws here and ends in genericError through the
                // catch below.
                b = BitmapTools.setBlurEffect(b, 1, Integer.parseInt(sharedPref.getString("blurEffectSize", "50")));
            }

            WallpaperManager WM = WallpaperManager.getInstance(c);

            // Only when both are available is the wallpaper set, lastTimeWallpaper recorded and
            // the error key cleared.
            if (b != null && WM != null) {
                // Before API level 24 the flag-taking setBitmap is unavailable, so the single call
                // sets the system wallpaper and ignores which and the lock-screen blur.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    // home and lock screen together
                    if(which==(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK)) {
                        // home is taken from b before b is reassigned to the lock-screen blur, so
                        // the lock blur is not applied to the home image.
                        Bitmap home = b;
                        if(sharedPref.getBoolean("blurEffectActive", false)) {
                            home = BitmapTools.setBlurEffect(b, 1, Integer.parseInt(sharedPref.getString("blurEffectSize", "50")));
                        } if(sharedPref.getBoolean("lockScreenBlurEffectActive", false)) {
                            b = BitmapTools.setBlurEffect(b, 1, Integer.parseInt(sharedPref.getString("lockScreenBlurEffectSize", "50")));
                        }
                        // Arguments are the bitmap, no visible crop hint, backup allowed, and the
                        // target flag.
                        WM.setBitmap(home, null, true, WallpaperManager.FLAG_SYSTEM);
                        WM.setBitmap(b, null, true, WallpaperManager.FLAG_LOCK);
                    } else {
                        // For the home-only flag the blur was already applied before this branch,
                        // so only the lock flag needs its own blur here.
                        if(which==WallpaperManager.FLAG_LOCK && sharedPref.getBoolean("lockScreenBlurEffectActive", false)) {
                            b = BitmapTools.setBlurEffect(b, 1, Integer.parseInt(sharedPref.getString("lockScreenBlurEffectSize", "50")));
                        }
                        WM.setBitmap(b, null, true, which);
                    }
                } else
                    WM.setBitmap(b);

                // Dimensions are suggested only for bitmaps at least as tall as the display.
                if(b.getHeight()>=c.getResources().getDisplayMetrics().heightPixels)
                    WM.suggestDesiredDimensions(b.getWidth(), b.getHeight());
                sharedPref.edit().putLong("lastTimeWallpaper", new Date().getTime()).apply();

                if(sharedPref.contains(preferenceKey))
                    sharedPref.edit().remove(preferenceKey).apply();
            }
            app.wallpaperLoading = false;
            Log.d("check-service", "Pixabay finished");
            return okay;
        } catch (Exception e) {
            e.printStackTrace();
            app.wallpaperLoading = false;
            return genericError;
        }
    }

    /**
     * Returns the cached id_hash.jpg preview when it exists and can be opened; otherwise downloads
     * previewURL, stores it as JPEG when allowed, and returns it, or null when the download fails
     * or yields nothing.
     */
    public static Bitmap getPreviewImage(Context c, String id_hash, String previewURL) {
        ContextWrapper cw = new ContextWrapper(c);
        File directory = cw.getDir("temp_pixabay", Context.MODE_PRIVATE);
        if(!directory.exists())
            directory.mkdirs();
        File myPath = new File(directory, id_hash+".jpg");
        // id_hash becomes part of a path, so a value such as "../x" resolves outside temp_pixabay;
        // such files are neither read nor written, though the preview is still downloaded.
        boolean cacheable = isInsideDirectory(directory, myPath);

        //the photo already exists
        if(cacheable && myPath.exists()) {
            // An IOException while opening the cached file falls through to a fresh download.
            try (FileInputStream cached = new FileInputStream(myPath)) {
                return BitmapFactory.decodeStream(cached);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Bitmap b;
        try {
            b = ServerTools.getBitmapFromAbsoluteUrl(previewURL);
            if(b==null)
                return null;
        } catch (Exception e) {
            //something went wrong, no preview
            e.printStackTrace();
            return null;
        }
        if(cacheable) {
            try {
                FileOutputStream fos = new FileOutputStream(myPath);
                // Quality 90; a failed write is only logged and the downloaded bitmap is still
                // returned.
                b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator stops a sibling
     * directory whose name merely begins with the same characters from matching. Failure to
     * resolve counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gathers the id_hash values from every profile's used list and deletes each cached preview
     * whose name, with ".jpg" removed, is not among them; any exception is logged and ends the
     * cleanup.
     */
    public static void deletePreviewImage(Context context) {
        try {
            ArrayList<String> photosUsed = new ArrayList<>();
            MyDatabase databaseHandler = new MyDatabase(context);
            SQLiteDatabase dbWrite = databaseHandler.getWritableDatabase();
            Cursor cursor = dbWrite.rawQuery("SELECT used_photos FROM profile", null);
            if(cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(0)) {
                        String[] photos = cursor.getString(0).split("\\|");
                        if(photos.length>0) {
                            photosUsed.addAll(Arrays.asList(photos));
                        }
                    }
                } while (cursor.moveToNext());
            }
            dbWrite.close();
            cursor.close();

            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("temp_pixabay", Context.MODE_PRIVATE);
            if(directory.exists()) {
                for (File f : directory.listFiles()) {
                    String fileName = f.getName().replace(".jpg", "");

                    if(!photosUsed.contains(fileName))
                        f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
