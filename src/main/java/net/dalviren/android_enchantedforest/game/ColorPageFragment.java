/*
 * Each page reads its pallette index from the arguments set by its factory and fills a row of
 * rounded swatches, one for each non-zero colour of that pallette, each tagged with its slot
 * index. A tap makes that colour current in PalletteManager, notifies the listener, and has
 * GameActivity hide and then show its selection marker. mark rebuilds every swatch's background
 * and outlines only the swatch whose tag matches. showSeleted takes that slot from the manager's
 * page and index.
 */
package net.dalviren.android_enchantedforest.game;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import java.util.List;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.activity.GameActivity;
import net.dalviren.android_enchantedforest.manager.PalletteManager;

/**
 * One palette page of the colouring screen: a row of the pallette's colours; a tap chooses one.
 */
public class ColorPageFragment extends Fragment implements View.OnClickListener {
    protected int mPage;
    /**
     * This is null until onCreateView runs, which is why mark and the subclass methods check it.
     */
    protected LinearLayout mLayout;
    private OnClickColorViewListener mListener;

    public interface OnClickColorViewListener {
        void OnClickColorView(int page, int colorIndex);
    }

    public static ColorPageFragment newInstance(int page) {
        return withPage(new ColorPageFragment(), page);
    }

    /**
     * Storing the page in the arguments lets it survive the fragment being recreated. The generic
     * type lets subclass factories return their own type.
     */
    protected static <T extends ColorPageFragment> T withPage(T fragment, int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnColorClickListener(OnClickColorViewListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPage = getArguments().getInt("page");
        mLayout = new LinearLayout(getContext());
        mLayout.setGravity(Gravity.CENTER_VERTICAL);
        fill();
        return mLayout;
    }

    /** Rebuilds the row: one swatch a filled slot (an empty slot is 0). */
    protected void fill() {
        List<Integer> colors = PalletteManager.getInstance().palletteList.get(mPage).colors;
        int size = getResources().getDimensionPixelOffset(R.dimen.x40) * 2;
        int gap = getResources().getDimensionPixelOffset(R.dimen.x3) * 2;
        mLayout.removeAllViews();
        // The weight sum counts empty slots too, so each filled swatch keeps a fixed share. With
        // 10 slots and 3 of them filled, the 3 swatches each take a tenth of the row.
        mLayout.setWeightSum(colors.size());
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i) != 0) {
                View swatch = new View(getContext());
                // The tag is the slot index, not the child position, because empty slots are
                // skipped. For colours [red, 0, blue], the children carry tags 0 and 2.
                swatch.setTag(i);
                swatch.setOnClickListener(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, size, 1);
                params.setMargins(gap, 0, gap, 0);
                mLayout.addView(swatch, params);
            }
        }
        showSeleted();
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        // setCurrentColor takes the first pallette holding this colour, so page and index may
        // point to an earlier page than this one.
        PalletteManager.getInstance().setCurrentColor(PalletteManager.getInstance().palletteList.get(mPage).colors.get(index));
        if (mListener != null) {
            mListener.OnClickColorView(mPage, index);
        }
        GameActivity activity = (GameActivity) getActivity();
        // Hiding and then showing lets GameActivity move the marker to the new choice.
        activity.hideColorSelected();
        activity.showColorSelected();
    }

    public void hideSelected() {
        mark(-1);
    }

    /** Marks the manager's current colour when it is on this page. */
    public void showSeleted() {
        PalletteManager manager = PalletteManager.getInstance();
        // When the current colour lies on another page, or curColor is -1, no swatch here is
        // marked.
        mark(manager.page == mPage && manager.curColor != -1 ? manager.index : -1);
    }

    private void mark(int index) {
        if (mLayout == null) {
            return;
        }
        for (int i = 0; i < mLayout.getChildCount(); i++) {
            View swatch = mLayout.getChildAt(i);
            GradientDrawable shape = new GradientDrawable();
            // The corners are rounded to a quarter of the swatch height.
            shape.setCornerRadius(swatch.getLayoutParams().height / 4f);
            shape.setColor(PalletteManager.getInstance().palletteList.get(mPage).colors.get((Integer) swatch.getTag()));
            // The tag is an Integer compared with the boxed index. -1 matches no tag, so
            // hideSelected clears every outline.
            if (swatch.getTag().equals(index)) {
                shape.setStroke(6, Color.DKGRAY);
            }
            swatch.setBackground(shape);
        }
    }

    /** A short fade-in, when the page is chosen from the colour bar. */
    public void showThisAnimation() {
        // getView is null before onCreateView and after the view is destroyed, so the fade is
        // skipped then.
        if (getView() != null) {
            getView().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in));
        }
    }
}
