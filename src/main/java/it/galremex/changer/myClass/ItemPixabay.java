package it.galremex.changer.myClass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import it.galremex.changer.tools.ServerTools;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One photo as the app server lists it.
 */
public class ItemPixabay {

    public String id_hash, pageURL, previewURL, hdURL, imageURL;
    public Bitmap preview;

    /**
     * With loadPreview the preview image is downloaded here, so call it off the main thread.
     */
    public ItemPixabay(JSONObject json, boolean loadPreview) throws JSONException, IOException {
        id_hash = json.getString("id_hash");
        pageURL = json.getString("pageURL");
        previewURL = json.getString("previewURL");
        hdURL = json.getString("fullHDURL");
        imageURL = json.getString("imageURL");
        if (loadPreview) preview = ServerTools.getBitmapFromAbsoluteUrl(previewURL);
    }

    // Opens the photo's page
    public void openView(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageURL)));
    }
}
