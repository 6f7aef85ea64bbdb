package com.l4digital.fastscroll;

/**
 * Stand-in for FastScroll for Android (com.l4digital.fastscroll), which is not served: only the
 * section indexer the app's adapters implement. It names a row's section, which a fast scroller
 * shows in its bubble.
 */
public class FastScroller {

    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
