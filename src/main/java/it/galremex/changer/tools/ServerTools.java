package it.galremex.changer.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import it.galremex.changer.R;
import it.galremex.changer.myClass.ItemCategory;
import it.galremex.changer.utils.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerTools {

    /**
     * The color values sent as term, in the order of the colour spinners' string-array "colors".
     * The first, "any", sends an empty term.
     */
    public static final String[] PixabayColors = {"", "red", "orange", "yellow", "green", "turquoise", "blue",
            "lilac", "pink", "white", "gray", "black", "brown"};

    /**
     * The app server's address: the system property "changer.server", else the real server.
     */
    public static String server() {
        return System.getProperty("changer.server", "https://www.wallpaper-server.example");
    }

    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The text that the app server answers at path.
     */
    public static String readFromServer(String path) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(server() + path).openConnection();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder inputStringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) inputStringBuilder.append(line);
            return inputStringBuilder.toString();
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Throws when the server can't be asked or its answer can't be read.
     */
    public static ArrayList<ItemCategory> loadCategoryFromPixabay() throws Exception {
        ArrayList<ItemCategory> categories = new ArrayList<>();
        JSONArray json = new JSONArray(readFromServer("/changer/appserver/pixabay/categories.php"));
        for (int i = 0; i < json.length(); i++) {
            JSONObject category = json.getJSONObject(i);
            ItemCategory item = new ItemCategory();
            item.id = category.getInt("id");
            item.name = category.getString("name");
            categories.add(item);
        }
        return categories;
    }

    /**
     * "1" when the server shows ads, "0" when it doesn't or can't be asked.
     */
    public static String getActiveAds() {
        try {
            return readFromServer("/changer/appserver/active_ads.php").trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Null when the answer is no image.
     */
    public static Bitmap getBitmapFromAbsoluteUrl(String url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = urlConnection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Saves the image at url as name.jpg in the public Pictures folder, off the main thread, and
     * says in a Toast whether it worked.
     */
    public static void downloadImage(MyApp app, final Context context, final String url, final String name) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                try {
                    Bitmap b = getBitmapFromAbsoluteUrl(url);
                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    directory.mkdirs();
                    FileOutputStream fos = new FileOutputStream(new File(directory, name + ".jpg"));
                    b.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.close();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                Toast.makeText(context, saved ? R.string.download_done : R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
