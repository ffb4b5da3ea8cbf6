/*
 * Recycler adapter that shows AboutText items, one TextView per row. Row 0 is styled as a bold
 * heading using the text_size_crazy dimension, and the other rows use normal style with
 * text_size_ultra. Items that carry spanned text show it instead of their plain text.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;
import com.good.gd.R;

public class AboutListAdapter extends AbstractRecyclerAdapter<AboutText, AboutListAdapter.ViewHolder> {


    /**
     * Color applied to each row's text when its holder is created; the constructor always
     * overwrites the black default.
     */
    private int mAboutTextColor = Color.BLACK;

    public AboutListAdapter(RecyclerView recyclerView, int layoutResource, int aboutTextColor) {
        super(recyclerView, layoutResource);
        mAboutTextColor = aboutTextColor;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new ViewHolder(itemView);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder viewHolder, int position) {
        viewHolder.textView.setTextColor(mAboutTextColor);
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        // Both branches set the typeface and size, so a recycled holder never keeps row 0's
        // heading style.
        if (position == 0) {
            holder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.get().getResources().getDimension(R.dimen.text_size_crazy));
        } else {
            holder.textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.get().getResources().getDimension(R.dimen.text_size_ultra));
        }

        // Rows without spanned text get plain text and a disabled view, and rows with it are
        // enabled. The enabled state therefore follows the item and is reset on every bind.
        if ((mDataProvider.getItemAt(position).spanned == null)) {
            holder.textView.setText(mDataProvider.getItemAt(position).text);
            holder.textView.setEnabled(false);
        } else {
            holder.textView.setEnabled(true);
            holder.textView.setText(mDataProvider.getItemAt(position).spanned);
        }

    }


    public static class ViewHolder extends AbstractViewHolder {

        public TextView textView;

        protected ViewHolder(View main) {
            super(main);
            textView = (TextView) main.findViewById(R.id.about_item_id);
            // The row root and its first child are both made transparent. The root must be a
            // ViewGroup with at least one child, or the cast or the call below fails.
            main.setBackgroundColor(Color.TRANSPARENT);
            ((ViewGroup) main).getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
        }

    }
}
