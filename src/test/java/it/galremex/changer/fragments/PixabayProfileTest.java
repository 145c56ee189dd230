/*
 * Robolectric tests for the profile screen, PixabayProfileActivity hosting PixabayProfileFragment,
 * and for the used-photos grid it leads to, run against the server set by StandIn.start. Rows go
 * straight into MyDatabase through Profiles, and each test opens the screen with that row's ID and
 * waits until the category spinner is enabled. The checks cover how the "extra" settings are
 * shown, saved and copied into MyApp's screen state. They also cover recreated views, failing and
 * offline category loads, the ad that depends on the pro product, the used-photos grid with its
 * preview cache, and clearing that list.
 */
package it.galremex.changer.fragments;

import static it.galremex.changer.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import it.galremex.changer.Profiles;
import it.galremex.changer.R;
import it.galremex.changer.StandIn;
import it.galremex.changer.act.PixabayProfileActivity;
import it.galremex.changer.act.ViewPixabayPhotos;
import it.galremex.changer.buy.ProTools;
import it.galremex.changer.tools.ServerTools;
import it.galremex.changer.utils.MyApp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import playstore.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class PixabayProfileTest {

    /**
     * The application cast to MyApp, so tests can set and read homeScreen and lockScreen and reach
     * the app's private folders.
     */
    MyApp app;

    @Before
    public void startServer() throws Exception {
        StandIn.start();
        app = (MyApp) RuntimeEnvironment.getApplication();
    }

    /**
     * An enabled category spinner is the sign that the stored settings are shown and ready to
     * change.
     */
    PixabayProfileFragment open(int id) throws Exception {
        PixabayProfileActivity activity = Robolectric.buildActivity(PixabayProfileActivity.class, new Intent().putExtra("ID", id)).setup().get();
        PixabayProfileFragment fragment = (PixabayProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        waitFor(() -> fragment.categorySpinner.isEnabled());
        return fragment;
    }

    @Test
    public void theStoredSettingsShowAndEachChangeIsSavedAndHandedToItsScreen() throws Exception {
        // Extra "2|3|2|0" in MyDatabase's order: category 2, colour 3, orientation 2, editors off,
        // which the asserts below read back.
        Profiles.insert(app, 1, "2|3|2|0", null);
        // The lock screen manages profile 1, so each change is expected to be copied into
        // app.lockScreen.extra too.
        app.lockScreen.manage = true;
        app.lockScreen.idProfile = 1;
        PixabayProfileFragment fragment = open(1);
        assertEquals(2, fragment.categorySpinner.getSelectedItemPosition());
        assertEquals(3, fragment.colorSpinner.getSelectedItemPosition());
        assertEquals(R.id.vertical, fragment.orientationGroup.getCheckedRadioButtonId());
        assertFalse(fragment.editorsCheck.isChecked());

        fragment.colorSpinner.setSelection(5);
        // Spinner selection callbacks are delivered through the main looper, so the test idles
        // before the next change.
        shadowOf(Looper.getMainLooper()).idle();
        fragment.orientationGroup.check(R.id.horizontal);
        // The click toggles editors from off to on.
        fragment.editorsCheck.performClick();
        // Colour 5, horizontal stored as 1 and editors as 1, while the category stays 2.
        assertEquals("2|5|1|1", Profiles.read(app, 1, "extra"));
        assertArrayEquals(new String[]{"2", "5", "1", "1"}, app.lockScreen.extra);
        // A freshly opened screen reads the saved row back.
        assertEquals(5, open(1).colorSpinner.getSelectedItemPosition());
    }

    @Test
    public void aRecreatedViewListsEachCategoryOnceAndKeepsTheStoredOneWhileOffline() throws Exception {
        Profiles.insert(app, 8, "2|3|2|0", null);
        PixabayProfileFragment fragment = open(8);
        FragmentManager manager = fragment.getFragmentManager();
        // Detaching and attaching keep the fragment but destroy and rebuild its view, so
        // onCreateView runs again.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        waitFor(() -> fragment.categorySpinner.isEnabled());
        // Still nine after the reload, so categories are not appended twice.
        assertEquals(9, fragment.categorySpinner.getCount());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the network gone the recreated view cannot load categories; the test checks that
        // this writes nothing new to extra.
        shadowOf(cm).setActiveNetworkInfo(null);
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2|3|2|0", Profiles.read(app, 8, "extra"));
    }

    @Test
    public void failedCategoriesShowTheServerProblemAndOfflineARetryDialog() throws Exception {
        // An unreachable server makes the category load fail, and the screen shows errorText.
        System.setProperty("changer.server", "http://127.0.0.1:1");
        assertEquals(View.VISIBLE, open(2).errorText.getVisibility());

        // Restores the working server for the second half.
        StandIn.start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built offline and without an ID extra, so the retry dialog appears during setup.
        PixabayProfileActivity activity = Robolectric.buildActivity(PixabayProfileActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(cm).setActiveNetworkInfo(mobile);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PixabayProfileFragment fragment = (PixabayProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // categoryLoaded turns true once the retried load completes.
        waitFor(() -> fragment.categoryLoaded);
        assertEquals(9, fragment.categorySpinner.getCount());
    }

    @Test
    public void theServerLoadsAnAdUnlessProIsBought() throws Exception {
        PixabayProfileFragment fragment = open(3);
        // A non-empty mAdView text is taken as the ad having loaded.
        waitFor(() -> fragment.mAdView.getText().length() > 0);

        // Reaches PlayStore's private static owned set and adds PRO to it, which the test expects
        // to make ProTools.proBought true.
        Field owned = PlayStore.class.getDeclaredField("owned");
        owned.setAccessible(true);
        @SuppressWarnings("unchecked") Set<String> products = (Set<String>) owned.get(null);
        products.add(ProTools.PRO);
        try {
            PixabayProfileFragment pro = open(3);
            // Waits until no AsyncTask runs on the shared pool, so any ad work this screen started
            // has finished before the check that mAdView stayed empty.
            waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, pro.mAdView.getText().length());
        } finally {
            // Empties the set whether or not the checks pass, so the product does not stay owned
            // for later tests.
            products.clear();
        }
    }

    @Test
    public void theUsedPhotosButtonShowsThemWithCachedPreviewsOrSaysThereAreNone() throws Exception {
        // Asks the server for a red search directly, to get two hashes it knows.
        JSONArray red = new JSONArray(ServerTools.readFromServer("/changer/appserver/pixabay/search.php?cat=-1&orientation=0&editors=false&term=red"));
        // Joined with "|", the used_photos format.
        String used = red.getJSONObject(0).getString("id_hash") + "|" + red.getJSONObject(1).getString("id_hash");
        Profiles.insert(app, 4, null, used);
        PixabayProfileFragment fragment = open(4);
        fragment.getView().findViewById(R.id.view_recent_photos).performClick();
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // The button is expected to start an activity carrying the profile's ID.
        assertEquals(4, intent.getIntExtra("ID", -1));

        // Runs that intent as the system would.
        ViewPixabayPhotos photos = Robolectric.buildActivity(ViewPixabayPhotos.class, intent).setup().get();
        PixabayFragment grid = (PixabayFragment) photos.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The adapter is set only in LoadPhotos.onPostExecute, so its presence marks the load as
        // done.
        waitFor(() -> grid.recyclerView.getAdapter() != null);
        assertEquals(2, grid.recyclerView.getAdapter().getItemCount());
        // Results come back in the order of the used list.
        assertEquals(red.getJSONObject(1).getString("id_hash"), grid.items.get(1).id_hash);
        assertNotNull(grid.items.get(1).preview);
        // The preview is expected to be cached as the hash plus ".jpg" in the app's temp_pixabay
        // folder.
        assertTrue(new File(app.getDir("temp_pixabay", Context.MODE_PRIVATE), grid.items.get(1).id_hash + ".jpg").exists());
        // Recreating the view reloads into the same items list, which LoadPhotos clears first, so
        // the count stays at 2 rather than 4.
        photos.getSupportFragmentManager().beginTransaction().detach(grid).commitNow();
        photos.getSupportFragmentManager().beginTransaction().attach(grid).commitNow();
        waitFor(() -> grid.recyclerView.getAdapter() != null);
        assertEquals(2, grid.recyclerView.getAdapter().getItemCount());

        // A used list that the test expects to give the "No photo used yet" toast instead of
        // opening the grid.
        Profiles.insert(app, 5, null, "abc");
        open(5).getView().findViewById(R.id.view_recent_photos).performClick();
        assertEquals("No photo used yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingTheUsedPhotosEmptiesTheListAndClosesTheScreen() {
        Profiles.insert(app, 6, null, "aaaaaaaa|bbbbbbbb");
        // ViewPixabayPhotos receives both the profile ID and its used string.
        ViewPixabayPhotos photos = Robolectric.buildActivity(ViewPixabayPhotos.class,
                new Intent().putExtra("ID", 6).putExtra("USED", "aaaaaaaa|bbbbbbbb")).setup().get();
        // The remove button asks first; the dialog's positive button confirms.
        photos.findViewById(R.id.remove_recent_photos).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared to an empty string, not NULL.
        assertEquals("", Profiles.read(app, 6, "used_photos"));
        assertTrue(photos.isFinishing());
    }

    @Test
    public void openingTheProfileScreenDeletesCachedPreviewsThatNoProfileUses() throws Exception {
        Profiles.insert(app, 7, null, "aaaaaaaa|bbbbbbbb");
        // The same private folder that holds the cached previews.
        File cache = app.getDir("temp_pixabay", Context.MODE_PRIVATE);
        // bbbbbbbb is in profile 7's used list, while cccccccc appears in none of the rows this
        // test writes.
        File used = new File(cache, "bbbbbbbb.jpg"), unused = new File(cache, "cccccccc.jpg");
        assertTrue(used.createNewFile() && unused.createNewFile());
        // Opening the screen starts the cleanup, which runs in the background, hence the wait.
        open(7);
        waitFor(() -> !unused.exists());
        // A preview that a profile still lists is kept.
        assertTrue(used.exists());
    }
}
