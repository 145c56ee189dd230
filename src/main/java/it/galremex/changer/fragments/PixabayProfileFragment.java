/*
 * Edits the Pixabay search settings of one stored profile, whose id comes in the "ID" argument.
 * onCreateView reads the profile's extra column, a pipe-separated string of category position,
 * color position, orientation code and editors'-choice flag. It restores the color spinner,
 * checkbox and orientation buttons from that string, then loads the category list in the
 * background and selects the saved category once it arrives. Each control's listener writes its
 * field into profileExtra and calls saveInDb, which writes the joined string back and shares the
 * array with the home or lock screen config that manages this profile. The view also loads an ad
 * unless pro was bought, opens the profile's used photos and clears preview images on a thread.
 */
package it.galremex.changer.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.galremex.changer.R;
import it.galremex.changer.act.ViewPixabayPhotos;
import it.galremex.changer.buy.ProTools;
import it.galremex.changer.myClass.ItemCategory;
import it.galremex.changer.tools.PixabayTools;
import it.galremex.changer.tools.ServerTools;
import it.galremex.changer.utils.MyApp;
import it.galremex.changer.utils.MyDatabase;

import java.util.ArrayList;

public class PixabayProfileFragment extends Fragment {

    TextView errorText;
    RadioGroup orientationGroup;
    Spinner categorySpinner;
    Spinner colorSpinner;
    AdView mAdView;
    CheckBox editorsCheck;

    /**
     * Gates saveInDb; it turns true only when onPostExecute finds a non-empty category list.
     */
    Boolean categoryLoaded = false;
    ArrayList<ItemCategory> categories = new ArrayList<>();

    Context context;
    MyDatabase dbHelper;
    MyApp myApp;
    SharedPreferences sharedPreferences;
    int profileId = -1;
    /**
     * Defaults used when the profile row or its extra is missing: category position 0 (Any), color
     * position 0, orientation all, editors' choice on.
     */
    String[] profileExtra = {"0", "0", "0", "1"};
    /**
     * The saved category position is kept apart because the spinner's selection callback may
     * overwrite profileExtra[0] while only the loading entry is shown; it is applied after the
     * real list is set.
     */
    String categoryBackup = "0";

    public static PixabayProfileFragment newInstance(int id) {
        PixabayProfileFragment fragment = new PixabayProfileFragment();
        Bundle args = new Bundle();
        args.putInt("ID", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pixabay_profile, container, false);
        context = getActivity();
        dbHelper = new MyDatabase(context);
        myApp = (MyApp) context.getApplicationContext();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        mAdView = view.findViewById(R.id.adView);
        errorText = view.findViewById(R.id.server_problem);
        categorySpinner = view.findViewById(R.id.search_category_spinner);
        colorSpinner = view.findViewById(R.id.search_color_spinner);
        orientationGroup = view.findViewById(R.id.search_orientation);
        editorsCheck = view.findViewById(R.id.search_editors_choice);


        // The spinner stays disabled with a single "loading" entry, so the user cannot pick from
        // the placeholder list, and nothing is saved until this view's categories have loaded.
        categorySpinner.setEnabled(false);
        categoryLoaded = false;
        ArrayAdapter<String> categorySpinnerLoading = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, new String[]{getString(R.string.loading)});
        categorySpinnerLoading.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categorySpinnerLoading);


        // Read parameter
        Bundle bundle = getArguments();
        // Without arguments profileId stays -1.
        if (bundle != null) profileId = bundle.getInt("ID");
        // Read profile
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT extra FROM profile WHERE id=" + profileId, null);
        if (cursor.moveToFirst()) {
            if (!cursor.isNull(0)) {
                // The pipe is escaped because split takes a regex; "3|2|1|0" gives category 3,
                // color 2, horizontal and editors off. The string must hold four fields, or the
                // indexing below throws.
                profileExtra = cursor.getString(0).split("\\|");
                categoryBackup = profileExtra[0];
                colorSpinner.setSelection(Integer.parseInt(profileExtra[1]));
                // Only "0" is acted on; any other value leaves the checkbox as the layout sets it.
                if (profileExtra[3].equals("0"))
                    editorsCheck.setChecked(false);
            }
        }
        cursor.close();
        sqLiteDatabase.close();
        // Codes 0, 1 and 2 map to all, horizontal and vertical; any other value leaves the group
        // unchanged.
        switch (profileExtra[2]) {
            case "0":
                orientationGroup.check(R.id.all);
                break;
            case "1":
                orientationGroup.check(R.id.horizontal);
                break;
            case "2":
                orientationGroup.check(R.id.vertical);
                break;
        }

        // Get categories
        tryToConnectCategories();


        // Add listener
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The position counts the leading Any entry, so 0 means no category filter.
                profileExtra[0] = "" + position;
                saveInDb();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                profileExtra[1] = "" + position;
                saveInDb();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        // This is attached after the stored orientation was checked, so restoring it does not
        // trigger a save.
        orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                switch (checkedId) {
                    case R.id.all:
                        profileExtra[2] = "0";
                        break;
                    case R.id.horizontal:
                        profileExtra[2] = "1";
                        break;
                    case R.id.vertical:
                        profileExtra[2] = "2";
                        break;
                }
                saveInDb();
            }
        });
        editorsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The click has already toggled the box, so its current state is the new value.
                profileExtra[3] = editorsCheck.isChecked() ? "1" : "0";
                saveInDb();
            }
        });

        // Ads
        new LoadAds().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // View recently used photos
        view.findViewById(R.id.view_recent_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // used_photos is read again on each click, so it reflects the latest database
                // contents.
                SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                Cursor cursor = sqLiteDatabase.rawQuery("SELECT used_photos FROM profile WHERE id=" + profileId, null);
                String profileUsedPhotos = "";
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0))
                        profileUsedPhotos = cursor.getString(0);
                }
                cursor.close();
                sqLiteDatabase.close();
                // Strings of three characters or fewer are treated as having no used photos and
                // only show a toast.
                if (profileUsedPhotos.length() > 3) {
                    Intent intent = new Intent(PixabayProfileFragment.this.context, ViewPixabayPhotos.class);
                    intent.putExtra("USED", profileUsedPhotos);
                    intent.putExtra("ID", profileId);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.pixabay_profile_no_used_photos, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The preview cleanup runs on a plain thread each time the view is created, apart from the
        // UI thread.
        new Thread() {
            @Override
            public void run() {
                Log.d("delete", "START");
                PixabayTools.deletePreviewImage(context);
                Log.d("delete", "END");
            }
        }.start();

        return view;
    }

    // SAVE ///////////////////////////////////////
    void saveInDb() {
        // Before the categories load, changes stay only in profileExtra, so the placeholder
        // spinner position can never overwrite the stored category.
        if (categoryLoaded) {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The fields are joined in the order they were split, e.g. {"3","2","1","0"} becomes
            // "3|2|1|0".
            values.put("extra", profileExtra[0] + "|" + profileExtra[1] + "|" + profileExtra[2] + "|" + profileExtra[3]);
            sqLiteDatabase.update("profile", values, "id=" + profileId, null);
            sqLiteDatabase.close();

            // Each active screen config managing this profile receives the same array instance,
            // so later in-place edits to profileExtra reach it too.
            if (myApp.homeScreen.manage && profileId == myApp.homeScreen.idProfile)
                myApp.homeScreen.extra = profileExtra;
            if (myApp.lockScreen.manage && profileId == myApp.lockScreen.idProfile)
                myApp.lockScreen.extra = profileExtra;
        }
    }

    /**
     * When offline, the Retry button calls this method again. Cancel leaves the spinner disabled
     * on its loading entry with categoryLoaded false, so no settings are saved.
     */
    void tryToConnectCategories() {
        if (ServerTools.isOnline(context))
            new LoadCategoryFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.attention)
                    .setMessage(R.string.you_are_offline)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            tryToConnectCategories();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    // Load ad in background
    private class LoadAds extends AsyncTask<Void, Void, AdRequest> {
        @Override
        protected AdRequest doInBackground(Void... v) {
            // Pro users get no request. The first ad load in the process waits 2 seconds and shows
            // only if the server flag parses to 1. Once myApp.loadingAds is set, later screens
            // skip the server check.
            boolean display = false;
            if (ProTools.proBought(context))
                return null;
            else if (!myApp.loadingAds) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Integer.parseInt(ServerTools.getActiveAds()) == 1)
                    display = true;
            } else display = true;

            AdRequest adRequest = null;
            if (display)
                adRequest = new AdRequest.Builder().build();
            return adRequest;
        }

        @Override
        protected void onPostExecute(AdRequest adRequest) {
            if (adRequest != null) {
                // The flag is set on the main thread after a request was built, so later fragments
                // skip the delay and the server check.
                myApp.loadingAds = true;
                mAdView.loadAd(adRequest);
            }
        }
    }

    // Load category from server
    private class LoadCategoryFromServer extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... v) {
            try {
                // Any exception from the network call returns false and leaves categories as it
                // was.
                ArrayList<ItemCategory> temp = ServerTools.loadCategoryFromPixabay();
                // An "Any" entry with id -1 is put first, so spinner position 0 always means no
                // category filter, and stored positions include this entry. It is only added if
                // the server call returned without throwing, and replaces an earlier view's list.
                ItemCategory item = new ItemCategory();
                item.name = context.getString(R.string.pixabay_search_category_any);
                item.id = -1;
                categories.clear();
                categories.add(item);
                categories.addAll(temp);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure the error text is shown, but the spinner is still refilled from
            // categories, which keeps any list an earlier load of this fragment instance filled.
            if (!success)
                errorText.setVisibility(View.VISIBLE);

            String[] cat;
            // The assignment inside the condition sets categoryLoaded; an empty list shows a
            // single offline entry and keeps saving off.
            if (categoryLoaded = categories.size() > 0) {
                cat = new String[categories.size()];
                for (int i = 0; i < categories.size(); i++) {
                    cat[i] = categories.get(i).name;
                }
            } else
                cat = new String[]{context.getString(R.string.you_are_offline)};

            ArrayAdapter<String> categorySpinnerLoading = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, cat);
            categorySpinnerLoading.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(categorySpinnerLoading);

            // The spinner is enabled in both cases, including the offline placeholder.
            categorySpinner.setEnabled(true);
            // For example, "3" selects the fourth entry, the third server category after Any.
            // Because categoryLoaded is already set, any selection callback this causes is saved.
            categorySpinner.setSelection(Integer.parseInt(categoryBackup));
        }
    }
}
