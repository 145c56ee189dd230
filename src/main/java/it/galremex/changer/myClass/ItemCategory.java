/*
 * One category from the server's categories list: its id and name.
 */
package it.galremex.changer.myClass;

public class ItemCategory {
    public int id;
    public String name;
}
