package net.dalviren.android_enchantedforest.game;

/**
 * The last palette page: the recently painted colours, newest first.
 */
public class ColorLastPageFragment extends ColorPageFragment {
    public static ColorLastPageFragment newInstance(int page) {
        return withPage(new ColorLastPageFragment(), page);
    }

    /** Redraws the row after a colour joined the recent pallette. */
    public void initView() {
        if (mLayout != null) {
            fill();
        }
    }

    public void resetScrollPosition() {
        if (mLayout != null) {
            mLayout.scrollTo(0, 0);
        }
    }
}
