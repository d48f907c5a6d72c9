/*
 * Shows a list of book types as square icon cells built in code, and keeps the types, the selected
 * index and the highlight colour as adapter state. setData fills the list without redrawing, so
 * callers follow it with refresh(), while setSelectedIndex and setColor redraw at once. Each bind
 * looks up the icon by name among the app's drawables and picks the selected or normal look by
 * comparing the position with selectedIndex. Taps go to an AdapterView.OnItemClickListener with
 * the holder's current position.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.lormevio.accounting.db.BooksType;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the books-type icons to pick from when adding or editing a book. The selected icon is
 * drawn white on a circle of the chosen colour, the others grey.
 */
public class BookIconAdapter extends RecyclerView.Adapter<BookIconAdapter.IconViewHolder> {

    /**
     * Grey tint of the unselected icons, parsed once and shared by all instances.
     */
    private static final int NORMAL_COLOR = Color.parseColor("#bbbbbb");

    private Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    private List<BooksType> types = new ArrayList<>();
    /**
     * -1 means no selection. setSelectedIndex accepts any int, so an out-of-range index marks no
     * cell and getSelectedType returns null.
     */
    private int selectedIndex = -1;
    /**
     * Fill of the selected icon's circle until setColor is called.
     */
    private int color = Color.GRAY;

    public BookIconAdapter(Context context, AdapterView.OnItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies into the adapter's own list; call refresh() to redraw.
     */
    public void setData(List<BooksType> types) {
        this.types.clear();
        if (types != null) {
            this.types.addAll(types);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    /**
     * @return the selected type, null when nothing valid is selected
     */
    public BooksType getSelectedType() {
        if (selectedIndex >= 0 && selectedIndex < types.size()) {
            return types.get(selectedIndex);
        }
        return null;
    }

    public void setColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Cells are fixed 48dp squares with 10dp padding on every side, so the icon itself is
        // drawn in about 28dp (48 - 2 × 10).
        int size = LoanOwedChargeAdapter.dp(context, 48);
        int padding = LoanOwedChargeAdapter.dp(context, 10);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final IconViewHolder holder = new IconViewHolder(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it follows moves made since binding. During
                // a pending update it can be RecyclerView.NO_POSITION, and the listener receives
                // that value unchanged.
                if (itemClickListener != null) {
                    // No AdapterView here, so the parent is null.
                    itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        BooksType type = types.get(position);
        ImageView imageView = holder.imageView;
        // The icon field, turned into a string, is the drawable's name. When no drawable has that
        // name the id is 0, and the image is cleared.
        imageView.setImageResource(getDrawableId(context, String.valueOf(type.getIcon())));
        // Both branches set the background and the tint, because a recycled view still carries the
        // look of the cell it showed before.
        if (position == selectedIndex) {
            // A new circle is made on each bind, so a later setColor only takes effect through the
            // redraw it triggers.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            imageView.setBackgroundDrawable(circle);
            // SRC_IN keeps the icon's shape and replaces its colours with the tint.
            imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else {
            imageView.setBackgroundDrawable(null);
            imageView.setColorFilter(NORMAL_COLOR, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * @return the id of the app's drawable of that name, 0 when there is none
     */
    static int getDrawableId(Context context, String name) {
        // getIdentifier also returns 0 when no resource matches, so callers treat a null name and
        // an unknown name the same way.
        if (name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        IconViewHolder(ImageView itemView) {
            super(itemView);
            this.imageView = itemView;
        }
    }
}
