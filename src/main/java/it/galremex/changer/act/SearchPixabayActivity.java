/*
 * Lets the user pick Pixabay search filters (category, colour, orientation, order, editors'
 * choice), fetches a JSON array of results from the app's server and shows it in a grid that grows
 * as the user scrolls. onCreate starts a background category load that fills the category spinner.
 * The search button calls performSearch(true) to run SearchInServer, and scrolling down calls
 * loadMoreImages, which runs it again with false to append a page. The downloaded JSON is cached
 * in jsonDownloaded and cut into pages of 20, while the flags searchLoading, isLoading and
 * eraseSearch decide whether and how a task runs. The filter form (searchContent) and the
 * collapsed search bar (editSearch) slide in and out opposite each other.
 */
package it.galremex.changer.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import it.galremex.changer.R;
import it.galremex.changer.adapters.PixabayAdapter;
import it.galremex.changer.myClass.ItemCategory;
import it.galremex.changer.myClass.ItemPixabay;
import it.galremex.changer.myClass.MyGridLayoutManager;
import it.galremex.changer.myClass.MyStaggeredGridLayoutManager;
import it.galremex.changer.tools.ServerTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPixabayActivity extends AppCompatActivity {

    Spinner categorySpinner, colorSpinner;
    Button searchButton;
    RadioGroup orientationGroup, orderGroup;
    CheckBox editorsCheck;
    RecyclerView recyclerView;

    /**
     * searchLoading blocks overlapping tasks. isLoading starts true, so scrolling requests no page
     * until a first search has succeeded. eraseSearch carries the erase flag from performSearch to
     * onPreExecute. cardView picks staggered cards over a plain grid.
     */
    Boolean cardView, categoryLoaded = false, searchLoading = false, eraseSearch = false, allLoaded = false,
    isLoading = true;
    DisplayMetrics displayMetrics;
    LinearLayout progress, editSearch;
    TextView noSearchResult;
    /**
     * Whole response of the last fresh search; paging reads from it instead of the network, and
     * onPreExecute clears it when a new search starts.
     */
    String jsonDownloaded;
    /**
     * heightEdit is measured after layout; heightContent is the screen height, used to slide the
     * form fully off screen.
     */
    int heightEdit, heightContent;
    ArrayList<ItemPixabay> items = new ArrayList<>();
    ArrayList<ItemCategory> categories = new ArrayList<>();
    PixabayAdapter pixabayAdapter;
    ScrollView searchContent;
    Button backButton;

    @Override
    public Intent getSupportParentActivityIntent() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pixabay_search);

        categorySpinner = findViewById(R.id.search_category_spinner);
        colorSpinner = findViewById(R.id.search_color_spinner);

        orientationGroup = findViewById(R.id.search_orientation);
        orderGroup = findViewById(R.id.search_order);

        editorsCheck = findViewById(R.id.search_editors_choice);

        // Disabled until LoadCategoryFromServer replaces this single loading entry with the real
        // list.
        categorySpinner.setEnabled(false);

        ArrayAdapter<String> categorySpinnerLoading = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, new String[]{getString(R.string.loading)});
        categorySpinnerLoading.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categorySpinnerLoading);

        orientationGroup.check(R.id.all);
        orderGroup.check(R.id.popular);

        progress = findViewById(R.id.progress);
        editSearch = findViewById(R.id.search_edit);
        recyclerView = findViewById(R.id.recycler);
        noSearchResult = findViewById(R.id.search_no_result);
        searchContent = findViewById(R.id.search_content);

        // The category request starts before the listeners are wired; its onPostExecute enables
        // the spinner and the search button.
        tryToConnectCategories();

        searchButton = findViewById(R.id.search_button);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performSearch(true);

                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) searchButton.setTextColor(Color.WHITE);

        cardView = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cardViewStore", false);

        displayMetrics = getResources().getDisplayMetrics();
        heightContent = displayMetrics.heightPixels;

        // Column count is screen width divided by masonry_interval, plus one: for example 1080 px
        // / 300 px = 3, giving 4 columns.
        if (cardView) {
            recyclerView.setLayoutManager(new MyStaggeredGridLayoutManager(displayMetrics.widthPixels / (int) getResources().getDimension(R.dimen.masonry_interval) + 1, MyStaggeredGridLayoutManager.VERTICAL));
        } else {
            recyclerView.setLayoutManager(new MyGridLayoutManager(SearchPixabayActivity.this, displayMetrics.widthPixels / (int) getResources().getDimension(R.dimen.masonry_interval) + 1));
        }

        // This adapter is not attached here; the first successful search builds a new one over
        // items and swaps it in.
        pixabayAdapter = new PixabayAdapter(SearchPixabayActivity.this, items, cardView);

        // Height is known only after layout, so it is read in a posted runnable; the bar is moved
        // up by its own height to hide it, and the grid gets top padding of that height minus 20
        // px so its first row starts below the bar.
        editSearch.post(new Runnable() {
            @Override
            public void run() {
                heightEdit = editSearch.getHeight();
                editSearch.setTranslationY(-heightEdit);
                recyclerView.setPadding(0, heightEdit-20, 0,0);
            }
        });

        // Tapping the collapsed bar brings the filter form back down and hides the bar; the back
        // button does the reverse.
        editSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchContent.animate().translationY(0);
                editSearch.animate().translationY(-heightEdit);

            }
        });

        backButton = findViewById(R.id.search_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchContent.animate().translationY(-heightContent);
                editSearch.animate().translationY(0);

            }
        });

        // Every downward scroll asks for another page; loadMoreImages and performSearch turn
        // repeated calls into at most one request at a time.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy>0) loadMoreImages();
            }
        });
    }

    void tryToConnectCategories() {
        // When offline, Retry calls this method again, while Cancel leaves the spinner in its
        // loading state.
        if (ServerTools.isOnline(this)) {
            new LoadCategoryFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.you_are_offline).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tryToConnectCategories();
                }
            }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * Starts a search task unless one is running, in which case the call is only logged and
     * dropped. erase true means a new search that discards the cache and the list; false appends
     * the next page. The flag goes both into eraseSearch, read by onPreExecute, and into the task
     * parameter, read by doInBackground. Offline, Retry repeats the call with the same flag.
     */
    public void performSearch(final boolean erase) {

        if (searchLoading) Log.d("SEARCH", "Be patient");
        else if (ServerTools.isOnline(this)) {
            eraseSearch = erase;
            new SearchInServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, erase);
        }
        else {
            new AlertDialog.Builder(this).setTitle(R.string.attention).setMessage(R.string.you_are_offline).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performSearch(erase);
                }
            }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * isLoading is set before the request and cleared only by a successful onPostExecute, so
     * scroll events in between start nothing.
     */
    void loadMoreImages() {
        if (!isLoading) {
            isLoading = true;
            performSearch(false);

        }
    }

    /**
     * Runs one search step: onPreExecute reads the filters on the UI thread, doInBackground fills
     * found with up to 20 results, and onPostExecute moves them into items. The result array
     * signals the outcome: null for failure or nothing to add, an empty array for a fresh first
     * page, and {from, to} for an appended page.
     */
    class SearchInServer extends AsyncTask<Boolean, Void, Integer[]> {

        int category, orientation;
        String order, color;
        Boolean editorsChoice;
        // Parsed in the background and handed to items in onPostExecute, on the UI thread that the
        // adapter reads items from.
        ArrayList<ItemPixabay> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Only a fresh search hides the grid, shows the progress view and drops the cached
            // JSON so doInBackground downloads again.
            if (eraseSearch) {
                allLoaded = false;
                jsonDownloaded = null;
                recyclerView.setVisibility(View.GONE);
                noSearchResult.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                eraseSearch = false;
            }
            searchLoading = true;
            // Spinner positions match categories indices because the spinner was filled from that
            // list in order, with the any entry (id -1) first.
            category = categories.get(categorySpinner.getSelectedItemPosition()).id;
            // Radio choices become the codes sent to the server: all 0, horizontal 1, vertical 2.
            switch (orientationGroup.getCheckedRadioButtonId()) {
                case R.id.all: orientation = 0; break;
                case R.id.horizontal: orientation = 1; break;
                case R.id.vertical: orientation = 2; break;
            }
            switch (orderGroup.getCheckedRadioButtonId()) {
                case R.id.popular: order = "popular"; break;
                case R.id.latest: order = "latest"; break;
            }

            // The colour spinner position indexes ServerTools.PixabayColors, and the value is sent
            // as the term parameter.
            color= ServerTools.PixabayColors[colorSpinner.getSelectedItemPosition()];

            editorsChoice = editorsCheck.isChecked();

            // The form slides up by the full screen height while the task runs.
            searchContent.animate().translationY(-heightContent);
        }

        @Override
        protected Integer[] doInBackground(Boolean... params) {

            // range holds the first and one-past-last positions of the appended items.
            Integer[] range = {0,0};

            // Url
            String queryURL = ServerTools.server() + "/changer/appserver/pixabay/search.php?order=" + order + "&cat=" + category + "&orientation=" + orientation + "&editors="+ editorsChoice + "&term=" + color;

            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(queryURL);
                urlConnection = (HttpURLConnection) url.openConnection();

                    // The network is read only when no JSON is cached. Paging reuses the cached
                    // string, and items is cleared only after a fresh search succeeds.
                    if (jsonDownloaded == null) {

                        Log.d("QUERY SEARCH", "url: " + queryURL);

                        InputStream in = urlConnection.getInputStream();
                        InputStreamReader isw = new InputStreamReader(in);

                        StringBuilder inputStringBuilder = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(isw);
                        String line = bufferedReader.readLine();
                        while (line != null) {
                            inputStringBuilder.append(line);
                            line = bufferedReader.readLine();
                        }

                        jsonDownloaded = inputStringBuilder.toString();

                    }

                // Results are added in pages of 20 from the downloaded JSON
                int count = 20;

                // For a later page the window starts at the current item count: with 40 items,
                // count becomes 60 and the loop reads indices 40 to 59, leaving range at {40, 40
                // plus the rows read}.
                if (!params[0]) {
                    if (items.size() == jsonDownloaded.length()) {
                        allLoaded = true;
                        return null;
                    }
                    else {
                        range[0] = range[1] = items.size();
                        count+=items.size();
                    }
                }

                JSONArray json = new JSONArray(jsonDownloaded);
                // The loop also stops at the end of the array, so the last page may be shorter
                // than 20 or empty.
                for (int i = (count-20); i<json.length() && i<count; i++) {
                    found.add(new ItemPixabay((JSONObject) json.get(i), true));
                    range[1]++;
                }

                // A fresh search returns an empty array instead of range, so onPostExecute knows
                // to clear items and install a new adapter.
                if (params[0]) return new Integer[0];

            } catch (Exception e) {
                e.printStackTrace();
                // Any network or JSON error returns null, which onPostExecute treats as no result.
                return null;
            } finally {
                try {
                    assert urlConnection != null;
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            return range;
        }

        @Override
        protected void onPostExecute(Integer[] result) {

            // items is changed only here, on the UI thread, where the adapter reads it.
            if (result != null) {
                if (result.length == 0) items.clear();
                items.addAll(found);
            }

            // A failure, or a search with nothing to show, reveals the no-result text and the bar.
            // isLoading is not reset here, so after a failed page scrolling stops asking for more.
            if (result == null || items.size() == 0) {
                noSearchResult.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                searchLoading = false;
                editSearch.animate().translationY(0);
                backButton.setVisibility(View.VISIBLE);
            }
            else {
                editSearch.animate().translationY(0);

                // A fresh search swaps a new adapter over the rebuilt list; an appended page only
                // notifies the inserted range, so {40, 60} inserts 20 rows at position 40.
                if (result.length == 0) {
                    pixabayAdapter = new PixabayAdapter(SearchPixabayActivity.this, items, cardView);
                    recyclerView.swapAdapter(pixabayAdapter, false);
                    progress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                else pixabayAdapter.notifyItemRangeInserted(result[0], result[1] - result[0]);

                backButton.setVisibility(View.VISIBLE);

                searchLoading = false;
                // Clearing isLoading here is what lets the next scroll fetch a page.
                isLoading = false;
            }
        }
    }

    /**
     * Fetches the category list off the UI thread, then fills and enables the spinner and search
     * button.
     */
    class LoadCategoryFromServer extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ArrayList<ItemCategory> temp = ServerTools.loadCategoryFromPixabay();
                // The any entry with id -1 goes first; it is added only after the fetch succeeded,
                // so a failure leaves categories empty.
                ItemCategory item = new ItemCategory();
                item.name = getString(R.string.pixabay_search_category_any);
                item.id = -1;
                categories.add(item);
                categories.addAll(temp);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

           // A failed load shows a non-cancelable dialog whose only button closes the activity;
           // the spinner below is still filled meanwhile.
           if (!result) new AlertDialog.Builder(SearchPixabayActivity.this).setTitle(R.string.attention).setMessage(R.string.pixabay_server_problem).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   finish();
               }
           }).setCancelable(false).show();

            String[] cat;
            // The assignment stores in categoryLoaded whether any category arrived; with none, the
            // spinner shows the offline text as its only entry.
            if (categoryLoaded = categories.size() > 0) {
                cat = new String[categories.size()];
                for (int i = 0; i < categories.size(); i++) cat[i] = categories.get(i).name;
            }
            else cat = new String[] {SearchPixabayActivity.this.getString(R.string.you_are_offline)};
            ArrayAdapter<String> categorySpinnerLoading = new ArrayAdapter<>(SearchPixabayActivity.this,
                    android.R.layout.simple_spinner_item, cat);

            categorySpinnerLoading.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(categorySpinnerLoading);

            categorySpinner.setEnabled(true);

            searchButton.setEnabled(true);
        }
    }

}
