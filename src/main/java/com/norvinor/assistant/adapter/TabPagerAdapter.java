package com.norvinor.assistant.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.j;
import android.support.v4.app.m;
import android.view.ViewGroup;

import java.util.List;

/**
 * fragments and titles are read by the same position, so titles must be at least as long as
 * fragments.
 */
public class TabPagerAdapter extends m {

    private List<Fragment> fragments;
    private List<String> titles;
    private final j fragmentManager;

    public TabPagerAdapter(j fm,List<Fragment> fragments,List<String> titles) {
        super(fm);
        this.fragmentManager = fm;
        this.fragments =fragments;
        this.titles=titles;
    }

    @Override
    public Fragment a(int position) {
        return fragments.get(position);
    }

    @Override
    public int b() {
        // The row count comes from fragments alone.
        return fragments.size();
    }

    @Override
    public CharSequence b(int position) {
        return titles.get(position);
    }

    @Override
    public Object a(ViewGroup container, int position) {
        // Goes through instantiateFragment, so the extra step on fragmentManager runs for every
        // page created.
        return instantiateFragment(container,position);
    }

    public Fragment instantiateFragment(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.a(container, position);
        fragmentManager.a().c(fragment).d();
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Looks the fragment up by position and ignores the object passed in.
        Fragment fragment = fragments.get(position);
        fragmentManager.a().b(fragment).d();
    }
}
