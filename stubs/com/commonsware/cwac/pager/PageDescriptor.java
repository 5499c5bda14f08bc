// Stand-in for CWAC-Pager's PageDescriptor (com.commonsware.cwac.pager), not the real library.
package com.commonsware.cwac.pager;

public interface PageDescriptor {
    String getFragmentTag();
}
