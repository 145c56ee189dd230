/*
 * Starts AppServer on a free loopback port and points the app at it through the changer.server
 * system property. It then runs the SearchPixabayActivity launcher screen under Robolectric and
 * prints its view tree as plain text, both before and after tapping Search. Each wait goes through
 * StandIn.waitFor with a condition on the screen, so a tree is only printed once the screen has
 * reached that state.
 */
package it.galremex.changer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import appserver.AppServer;
import it.galremex.changer.act.SearchPixabayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start here: the app server stand-in, and the launcher screen under Robolectric pointed at it.
 * Prints what the screen shows, taps Search and prints it again.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which address() then reports; "1" is the body
        // served for active_ads.php.
        AppServer server = new AppServer(0, "1");
        // The property is set before the activity is built and started.
        System.setProperty("changer.server", server.address());
        System.out.println("App server stand-in at " + server.address());
        SearchPixabayActivity activity = Robolectric.buildActivity(SearchPixabayActivity.class).setup().get();
        Button search = activity.findViewById(R.id.search_button);
        StandIn.waitFor(search::isEnabled);
        show(activity, "search form");
        search.performClick();
        RecyclerView results = activity.findViewById(R.id.recycler);
        // Either outcome ends the wait: a shown result list or the no-result view.
        StandIn.waitFor(() -> results.isShown() || activity.findViewById(R.id.search_no_result).isShown());
        show(activity, "after Search");
        server.stop();
    }

    /**
     * Prints a header with the screen's title, then the tree under the content root.
     */
    static void show(SearchPixabayActivity activity, String name) {
        System.out.println("\n== SearchPixabayActivity, " + name + " (" + activity.getTitle() + ")");
        print(activity.findViewById(android.R.id.content));
    }

    /**
     * Walks the tree depth-first and skips any view that is not visible or sits entirely above the
     * top edge, along with all of its children. For example, a bottom of 100 with a translationY
     * of -120 gives -20, so that view is skipped.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE || view.getTranslationY() + view.getBottom() <= 0) return;
        // Only views with an id get a name prefix; views without one print bare.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
        String shown = null;
        // The order of the checks matters: CompoundButton extends Button, which extends TextView,
        // so a checkbox prints as (x) or ( ) rather than [text].
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder entries = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) entries.append(i > 0 ? ", " : "").append(spinner.getItemAtPosition(i));
            shown = "[" + spinner.getSelectedItem() + " v] of " + entries;
        } else if (view instanceof CompoundButton) {
            shown = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText();
        } else if (view instanceof Button) {
            shown = "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown = ((TextView) view).getText().toString();
        } else if (view instanceof RecyclerView) {
            shown = ((RecyclerView) view).getAdapter().getItemCount() + " photos";
        }
        if (shown != null) System.out.println(id + shown);
        // Spinners and RecyclerViews are already summed up on one line, so their children are not
        // walked.
        if (view instanceof ViewGroup && !(view instanceof Spinner) && !(view instanceof RecyclerView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
