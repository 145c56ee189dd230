/*
 * Stand-in for the app store's billing service, which can't be had here: it answers from the
 * products that this device's account has bought, and that list is empty, so every answer is
 * unpaid.
 */
package playstore;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PlayStore {

    static final Set<String> owned = new HashSet<>();

    public static boolean owns(Context c, String product) {
        return owned.contains(product);
    }
}
