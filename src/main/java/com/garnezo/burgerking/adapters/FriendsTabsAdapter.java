/*
 * Pager adapter for the friends screen: page 0 shows a `FriendsFragment` built with "lista", and
 * every other page gets one built with "solicitudes".
 */
package com.garnezo.burgerking.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garnezo.burgerking.fragments.FriendsFragment;

public class FriendsTabsAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    /**
     * Indexed directly by page position, so it must hold at least `count` titles.
     */
    CharSequence Titles[];
    int count;

    public FriendsTabsAdapter(FragmentManager fm, CharSequence[] titles, int count) {
        super(fm);

        this.Titles = titles;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {

        // Every position other than 0 gets the same "solicitudes" fragment, so a count above 2
        // would repeat that page.
        return position == 0 ? FriendsFragment.newInstance("lista") : FriendsFragment.newInstance("solicitudes");
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return count;
    }
}
