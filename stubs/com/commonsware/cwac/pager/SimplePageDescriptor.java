// Stand-in for CWAC-Pager's SimplePageDescriptor, not the real library (the title is not kept: nothing
// reads it).
package com.commonsware.cwac.pager;

public class SimplePageDescriptor implements PageDescriptor {
    private final String tag;

    public SimplePageDescriptor(String tag, String title) {
        this.tag = tag;
    }

    @Override
    public String getFragmentTag() {
        return tag;
    }
}
