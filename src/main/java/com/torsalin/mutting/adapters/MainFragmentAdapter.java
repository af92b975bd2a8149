/*
 * Feeds the tab pager: getCount is the length of TITULOS, getItem builds a new fragment for a
 * position and getPageTitle resolves that position's title through the stored context. TITULOS and
 * the switch in getItem must keep the same order.
 */
package com.torsalin.mutting.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torsalin.mutting.R;
import com.torsalin.mutting.activities.CallHistoryFragment;
import com.torsalin.mutting.activities.ContactosFragment;
import com.torsalin.mutting.activities.FavoritosFragment;

/**
 * The three tabs of MainActivity: 0 favourites, 1 call history, 2 contacts. MainActivity shows
 * the "add contact" button on page 2.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Titles by position; reordering this array without the getItem cases puts a tab under the
     * wrong title.
     */
    private static final int[] TITULOS = {R.string.tab_favoritos, R.string.tab_historial, R.string.tab_contactos};

    private Context mContext;

    public MainFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FavoritosFragment();
            case 1:
                return new CallHistoryFragment();
            // Default covers position 2 and any other value, whereas getPageTitle has no fallback
            // and would throw ArrayIndexOutOfBoundsException outside 0 to 2.
            default:
                return new ContactosFragment();
        }
    }

    @Override
    public int getCount() {
        return TITULOS.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(TITULOS[position]);
    }
}
