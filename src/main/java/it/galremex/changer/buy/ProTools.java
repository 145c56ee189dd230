package it.galremex.changer.buy;

import android.content.Context;

import playstore.PlayStore;

public class ProTools {

    /** The product that removes the ads. */
    public static final String PRO = "pro_version";

    public static boolean proBought(Context c) {
        return PlayStore.owns(c, PRO);
    }
}
