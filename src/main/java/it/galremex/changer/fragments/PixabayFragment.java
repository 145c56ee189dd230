/*
 * Loads and shows the photos named by a "hash|hash|..." string, which newRecentPhotos stores as
 * the USED argument. onCreateView picks a staggered or plain grid from the cardViewStore
 * preference and sizes its columns from the screen width. It then starts LoadPhotos on the shared
 * thread pool. The background step asks the app server's photos.php for those hashes and builds
 * one ItemPixabay per JSON entry, taking each preview from PixabayTools.getPreviewImage. The items
 * list is filled only off the main thread and is handed to a new PixabayAdapter in onPostExecute,
 * after filling ends.
 */
package it.galremex.changer.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.galremex.changer.R;
import it.galremex.changer.adapters.PixabayAdapter;
import it.galremex.changer.myClass.ItemPixabay;
import it.galremex.changer.myClass.MyGridLayoutManager;
import it.galremex.changer.myClass.MyStaggeredGridLayoutManager;
import it.galremex.changer.tools.PixabayTools;
import it.galremex.changer.tools.ServerTools;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A grid of the photos whose hashes it is given, "|"-separated, each preview from the cache.
 */
public class PixabayFragment extends Fragment {

    /**
     * The inflated root view; LoadPhotos sets its adapter once the photos are loaded.
     */
    RecyclerView recyclerView;
    /**
     * The hosting activity, also used from the background thread to fetch previews.
     */
    Context context;
    /**
     * Read once per view creation; it chooses both the layout manager and the adapter's card mode.
     */
    Boolean cardView;
    /**
     * Kept across view recreations; LoadPhotos clears and refills this same instance.
     */
    ArrayList<ItemPixabay> items = new ArrayList<>();

    /**
     * onCreateView reads USED from the arguments, so a fragment built without this factory has no
     * arguments for it to read.
     */
    public static PixabayFragment newRecentPhotos(String used) {
        PixabayFragment fragment = new PixabayFragment();
        Bundle args = new Bundle();
        args.putString("USED", used);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_pixabay, container, false);
        context = getActivity();

        // The same grid as the search
        cardView = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cardViewStore", false);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Integer division plus one gives at least one column: a width of 1080 px with a 300 px
        // interval gives 1080 / 300 + 1 = 4 columns.
        int columns = displayMetrics.widthPixels / (int) getResources().getDimension(R.dimen.masonry_interval) + 1;
        if (cardView) recyclerView.setLayoutManager(new MyStaggeredGridLayoutManager(columns, MyStaggeredGridLayoutManager.VERTICAL));
        else recyclerView.setLayoutManager(new MyGridLayoutManager(context, columns));

        // The thread-pool executor lets this load run alongside other AsyncTasks instead of
        // queueing behind them; USED arrives as used[0].
        new LoadPhotos().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getArguments().getString("USED"));
        return recyclerView;
    }

    private class LoadPhotos extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... used) {
            try {
                // Encoding turns each "|" into %7C, so the whole hash list travels as the single
                // id_hash value.
                JSONArray json = new JSONArray(ServerTools.readFromServer("/changer/appserver/pixabay/photos.php?id_hash=" + URLEncoder.encode(used[0], "UTF-8")));
                // A recreated view loads again into the same list.
                items.clear();
                for (int i = 0; i < json.length(); i++) {
                    // Passing false skips the constructor's download; the preview comes from
                    // PixabayTools.getPreviewImage instead.
                    ItemPixabay item = new ItemPixabay(json.getJSONObject(i), false);
                    item.preview = PixabayTools.getPreviewImage(context, item.id_hash, item.previewURL);
                    items.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The adapter is created on the main thread after the background writes are done, so
            // it never reads the list while it is changing.
            recyclerView.setAdapter(new PixabayAdapter(context, items, cardView));
        }
    }
}
