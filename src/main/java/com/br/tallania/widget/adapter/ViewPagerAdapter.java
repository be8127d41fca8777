/*
 * Backs a ViewPager with fragments and their tab titles, kept in insertion order.
 */
package com.br.tallania.widget.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages over fragments added in order, each with the tab title TabLayout shows.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * addFrag appends to both lists together, so index i in each list belongs to the same page.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<String> titles = new ArrayList<String>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * Nothing here calls notifyDataSetChanged, so pages should be added before the adapter is
     * attached.
     */
    public void addFrag(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
