/*
 * StaggeredGridLayoutManager whose span count and orientation pass unchanged to the superclass,
 * adding no behaviour.
 */
package it.galremex.changer.myClass;

import android.support.v7.widget.StaggeredGridLayoutManager;

public class MyStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public MyStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
