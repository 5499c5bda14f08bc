// Stand-in for CWAC-Pager's ArrayPagerAdapter, not the real library: a page per descriptor, the
// fragment work handed on to androidx.legacy's FragmentPagerAdapter.
package com.commonsware.cwac.pager;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayPagerAdapter<T extends Fragment> extends FragmentPagerAdapter {
    private final List<PageDescriptor> descriptors;

    public ArrayPagerAdapter(FragmentManager fragmentManager, List<PageDescriptor> descriptors) {
        super(fragmentManager);
        this.descriptors = new ArrayList<>(descriptors);
    }

    protected abstract T createFragment(PageDescriptor desc);

    @Override
    public Fragment getItem(int position) {
        return createFragment(descriptors.get(position));
    }

    @Override
    public int getCount() {
        return descriptors.size();
    }
}
