/*
 * Supplies the colour bar's items from PalletteManager: position 0 is the header view, the last
 * position is the footer view, and each position between them shows pallette (position − 1) as a
 * strip of its non-empty colours. A tap on a strip passes that pallette's page to the listener.
 */
package net.dalviren.android_enchantedforest.game;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import net.dalviren.android_enchantedforest.R;
import net.dalviren.android_enchantedforest.manager.PalletteManager;
import net.dalviren.android_enchantedforest.util.ScreenUtil;

/**
 * The colour bar's items: a header, one strip of colours a palette page, a footer. The last
 * (recent) pallette has an item only once it holds colours.
 */
public class ColorBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context mContext;
    private View mHeaderView;
    private View mFooterView;
    private OnItemClickeListener mListener;

    public interface OnItemClickeListener {
        void OnClickItem(View view, int pos);
    }

    public ColorBarAdapter(Context context) {
        mContext = context;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
    }

    public void setFooterView(View footerView) {
        mFooterView = footerView;
    }

    public void setOnItemClickeListener(OnItemClickeListener listener) {
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        PalletteManager manager = PalletteManager.getInstance();
        // The recent pallette is last in palletteList, so leaving out one item drops only its
        // strip. For example, 4 loaded pallettes plus recent gives 6 items (strips for pages 0–3)
        // while recent is empty, and 7 items once it holds a colour.
        return manager.palletteList.size() + (manager.lastPageCount() > 0 ? 2 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header, type 1 is the footer, and type 2 is a colour strip.
        return position == 0 ? 0 : position == getItemCount() - 1 ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and footer are the single views set beforehand, so they must be set before
        // the bar is laid out.
        View view = viewType == 0 ? mHeaderView : mFooterView;
        if (viewType == 2) {
            int width = mContext.getResources().getDimensionPixelOffset(ScreenUtil.isTablet(mContext) ? R.dimen.x107 : R.dimen.x164);
            view = new LinearLayout(mContext);
            view.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != 2) {
            return;
        }
        // Position 0 is the header, so position 1 shows pallette 0.
        final int page = position - 1;
        LinearLayout strip = (LinearLayout) holder.itemView;
        strip.removeAllViews();
        List<Integer> colors = PalletteManager.getInstance().palletteList.get(page).colors;
        for (int color : colors) {
            // Empty slots (0) get no stripe, and each stripe has weight 1, so the filled colours
            // share the strip's width equally.
            if (color != 0) {
                View stripe = new View(mContext);
                stripe.setBackgroundColor(color);
                strip.addView(stripe, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
        strip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.OnClickItem(v, page);
            }
        });
    }
}
