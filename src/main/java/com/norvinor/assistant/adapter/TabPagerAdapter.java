/*
 * Supplies a fixed list of fragments and matching tab titles to a view pager, and shows or hides
 * fragments in the FragmentManager instead of letting the base adapter detach them. The titles
 * list needs at least as many entries as fragments, since getPageTitle indexes it by page
 * position.
 */
package com.norvinor.assistant.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<String> titles;
    private final FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm,List<Fragment> fragments,List<String> titles) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments =fragments;
        this.titles=titles;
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

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateFragment(container,position);
    }

    /**
     * Lets the base class find or create the fragment for this page, then shows it in a separate
     * committed transaction, undoing any hide from destroyItem.
     */
    public Fragment instantiateFragment(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentManager.beginTransaction().show(fragment).commit();
        return fragment;
    }

    /**
     * Hides the page's fragment instead of calling the base destroyItem, so it stays added, with
     * its view, while off screen.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = fragments.get(position);
        fragmentManager.beginTransaction().hide(fragment).commit();
    }
}
