/*
 * Robolectric tests that drive SearchPixabayActivity against the server that StandIn.start sets as
 * changer.server, through the activity's fields and widgets. Each test opens the activity and uses
 * StandIn.waitFor to run the main looper until the categories have loaded and the search button is
 * enabled. It then fills the form, clicks search and waits for searchLoading to drop. The checks
 * read back items, the RecyclerView's adapter and layout manager, started intents, dialogs, toasts
 * and the saved file. Together they cover search filters, paging, empty results, offline and
 * failing-server starts, and downloads.
 */
package it.galremex.changer.act;

import static it.galremex.changer.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import it.galremex.changer.R;
import it.galremex.changer.StandIn;
import it.galremex.changer.myClass.ItemPixabay;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchPixabayActivityTest {

    /**
     * Position of "blue" in ServerTools.PixabayColors, which follows the colour spinner's order.
     */
    static final int BLUE = 6;

    /**
     * Runs before every test, so a changer.server that a failure test pointed elsewhere is reset
     * to the working server for the next one.
     */
    @Before
    public void startServer() throws Exception {
        StandIn.start();
    }

    /**
     * The search button is treated as ready only once it is enabled, the sign that the category
     * list has arrived.
     */
    SearchPixabayActivity open() throws Exception {
        SearchPixabayActivity activity = Robolectric.buildActivity(SearchPixabayActivity.class).setup().get();
        waitFor(() -> activity.searchButton.isEnabled());
        return activity;
    }

    /**
     * Sets every form field before clicking, so no choice carries over from an earlier search, and
     * returns only once searchLoading is false again.
     */
    void search(SearchPixabayActivity activity, int color, int orientation, int order, boolean editors) throws Exception {
        activity.colorSpinner.setSelection(color);
        activity.orientationGroup.check(orientation);
        activity.orderGroup.check(order);
        activity.editorsCheck.setChecked(editors);
        activity.searchButton.performClick();
        waitFor(() -> !activity.searchLoading);
    }

    /**
     * Keeps the result order, so popular and latest can be compared as lists for order and as sets
     * for content.
     */
    List<String> hashes(SearchPixabayActivity activity) {
        List<String> hashes = new ArrayList<>();
        for (ItemPixabay item : activity.items) hashes.add(item.id_hash);
        return hashes;
    }

    @Test
    public void searchShowsOnlyPhotosOfTheChosenColourOrientationAndOrder() throws Exception {
        SearchPixabayActivity activity = open();
        // Nine entries with "Any" first; open() has already waited for them.
        assertEquals(9, activity.categorySpinner.getCount());
        assertEquals("Any", activity.categorySpinner.getItemAtPosition(0));

        search(activity, BLUE, R.id.vertical, R.id.popular, false);
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        assertEquals(activity.items.size(), activity.recyclerView.getAdapter().getItemCount());
        // More than one result, so the per-item checks and the order comparison below mean
        // something.
        assertTrue(activity.items.size() > 1);
        for (ItemPixabay item : activity.items) {
            // Every blue result is expected to have this exact pixel value in its top-left corner.
            assertEquals(0xFF1E88E5, item.preview.getPixel(0, 0));
            // Vertical orientation means every preview is taller than wide.
            assertTrue(item.preview.getHeight() > item.preview.getWidth());
        }
        List<String> popular = hashes(activity);

        search(activity, BLUE, R.id.vertical, R.id.latest, false);
        // Same filters in latest order: the order must differ while the set of photos stays the
        // same.
        assertNotEquals(popular, hashes(activity));
        assertEquals(new HashSet<>(popular), new HashSet<>(hashes(activity)));

        // The form slides away behind the results; the edit bar brings it back.
        activity.backButton.performClick();
        // idleFor moves the looper's clock a second ahead, so the slide animation ends before the
        // translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Slid up by exactly heightContent, so the form sits fully above the results.
        assertEquals(-activity.heightContent, activity.searchContent.getTranslationY(), 0);
        activity.editSearch.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, activity.searchContent.getTranslationY(), 0);
    }

    @Test
    public void scrollingDownAddsTheNextTwentyInCards() throws Exception {
        // commit() writes at once, so the activity sees card mode when open() builds its layout.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cardViewStore", true).commit();
        SearchPixabayActivity activity = open();
        // The adapter reads the list on the main thread, so only that thread may change it.
        AtomicBoolean changedInBackground = new AtomicBoolean();
        // Swapped in before the first search, so every later fill goes through these overrides and
        // any add, addAll or clear on another thread sets the flag checked at the end.
        activity.items = new ArrayList<ItemPixabay>() {
            void check() {
                if (Looper.myLooper() != Looper.getMainLooper()) changedInBackground.set(true);
            }
            @Override public boolean add(ItemPixabay item) { check(); return super.add(item); }
            @Override public boolean addAll(Collection<? extends ItemPixabay> items) { check(); return super.addAll(items); }
            @Override public void clear() { check(); super.clear(); }
        };
        // Colour 0 is "any" and R.id.all sets no orientation, giving the widest result set.
        search(activity, 0, R.id.all, R.id.popular, false);
        assertTrue(activity.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager);
        // The first page holds 20 results.
        assertEquals(20, activity.recyclerView.getAdapter().getItemCount());
        // Idling lets the RecyclerView lay out its children, so child 0 exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.recyclerView.getChildAt(0).findViewById(R.id.store_card).getVisibility());

        // Each 2000 px scroll past the end loads the next page: 40, then 60, and the third scroll
        // is expected to stay at 60 because the results end there.
        for (int shown : new int[]{40, 60, 60}) {
            activity.recyclerView.scrollBy(0, 2000);
            waitFor(() -> !activity.searchLoading);
            assertEquals(shown, activity.recyclerView.getAdapter().getItemCount());
        }
        assertFalse(changedInBackground.get());
    }

    @Test
    public void aSearchWithNoResultShowsTheNoResultText() throws Exception {
        SearchPixabayActivity activity = open();
        // Blue with editors' choice on is expected to match nothing on this server.
        search(activity, BLUE, R.id.all, R.id.popular, true);
        assertEquals(View.VISIBLE, activity.noSearchResult.getVisibility());
        assertEquals(0, activity.items.size());
    }

    @Test
    public void offlineShowsADialogWhoseRetryLoadsTheCategories() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the retry can restore the same connection.
        android.net.NetworkInfo mobile = cm.getActiveNetworkInfo();
        // A null active network makes ServerTools.isOnline false, so the activity shows its dialog
        // during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchPixabayActivity activity = Robolectric.buildActivity(SearchPixabayActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        shadowOf(cm).setActiveNetworkInfo(mobile);
        // Retrying once the network is back loads the categories as a normal start would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.searchButton.isEnabled());
        assertEquals(9, activity.categorySpinner.getCount());
    }

    @Test
    public void aCategoryFailureShowsADialogWhoseCloseFinishesTheScreen() throws Exception {
        // Nothing answers at this address, so the category request fails; the @Before of the next
        // test restores the server.
        System.setProperty("changer.server", "http://127.0.0.1:1");
        SearchPixabayActivity activity = Robolectric.buildActivity(SearchPixabayActivity.class).setup().get();
        // The dialog appears only after the failed background request, so the test waits for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** The first result of a search for blue photos. */
    View firstResult(SearchPixabayActivity activity) throws Exception {
        // Blue, any orientation, popular order.
        search(activity, BLUE, R.id.all, R.id.popular, false);
        // Lays out the grid so that child 0 exists.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.recyclerView.getChildAt(0);
    }

    @Test
    public void tappingAResultOpensItsPage() throws Exception {
        SearchPixabayActivity activity = open();
        // store_relative is the tappable body of a result card.
        firstResult(activity).findViewById(R.id.store_relative).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.items.get(0).pageURL, opened.getDataString());
    }

    @Test
    public void theDownloadButtonSavesTheImageInPictures() throws Exception {
        SearchPixabayActivity activity = open();
        // store_download is the card's download button.
        firstResult(activity).findViewById(R.id.store_download).performClick();
        // The download runs on the thread pool and toasts from onPostExecute, so the test waits
        // for the toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Image saved in Pictures", ShadowToast.getTextOfLatestToast());
        // ServerTools.downloadImage saves under name + ".jpg"; the activity is expected to name it
        // "Pixabay_" plus the hash.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pixabay_" + activity.items.get(0).id_hash + ".jpg");
        android.graphics.Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        // The saved image's longer side is expected to be 1280 px, whatever its orientation.
        assertEquals(1280, Math.max(image.getWidth(), image.getHeight()));
    }
}
