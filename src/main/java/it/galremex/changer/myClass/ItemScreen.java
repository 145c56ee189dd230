package it.galremex.changer.myClass;

/**
 * One screen (home or lock): whether a profile manages it, which one, and that profile's Pixabay
 * settings as split from its "extra" column.
 */
public class ItemScreen {
    public boolean manage = false;
    public int idProfile = -1;
    public String[] extra;
}
