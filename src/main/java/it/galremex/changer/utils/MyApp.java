package it.galremex.changer.utils;

import android.app.Application;

import it.galremex.changer.myClass.ItemScreen;

/**
 * The application: state shared by every screen and by the wallpaper service for one app run.
 */
public class MyApp extends Application {

    /** Set while PixabayTools.getWallpaper runs, so only one wallpaper load runs at a time. */
    public boolean wallpaperLoading = false;
    /** Set once an ad has loaded in this run, so later screens skip the server check. */
    public boolean loadingAds = false;
    /** The profile that manages each screen, and its Pixabay settings. */
    public ItemScreen homeScreen = new ItemScreen();
    public ItemScreen lockScreen = new ItemScreen();
}
