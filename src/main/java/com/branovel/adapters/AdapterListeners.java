/*
 * Binds a list of TaggedValue to square grid cells, each holding an ImageView loaded by Picasso
 * with a checkbox over its top end corner. checkBoxVisibility also acts as the edit-mode flag:
 * when it is View.VISIBLE, taps toggle selected and long presses go unhandled; otherwise taps go
 * to the OnItemClickListener and long presses to the ItemMenuListener. The selection lives in each
 * entry's selected field, so it survives rebinding and is what getSelectedItems and
 * getSelectedPaths read back.
 */
package com.branovel.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovel.data.TaggedValue;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Listener types shared by the grids, and the grid of saved pictures. Each entry holds the
 * picture's path and whether it is selected. The list is the caller's own list, so
 * adapter positions index it directly. Outside edit mode a tap opens the picture and a long press
 * asks for its actions; in edit mode the checkboxes show and a tap toggles the selection.
 */
public class AdapterListeners extends RecyclerView.Adapter<AdapterListeners.PictureHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemMenuListener {
        void showActionDialog(int position);
    }

    Context context;
    ArrayList<TaggedValue> items;
    OnItemClickListener clickListener;
    ItemMenuListener menuListener;
    /**
     * Starts as GONE, so a new adapter begins outside edit mode.
     */
    int checkBoxVisibility = View.GONE;

    public AdapterListeners(Context context, ArrayList<TaggedValue> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemMenuListener(ItemMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setItems(ArrayList<TaggedValue> items) {
        // Replaces the reference, so later selection changes and removals act on the new list, not
        // the one given to the constructor.
        this.items = items;
        notifyDataSetChanged();
    }

    /** Enters edit mode with the checkboxes shown as visibility; position -1 selects nothing. */
    public void selectItem(int position, int visibility) {
        // Passing View.VISIBLE is what turns on edit mode; any other value only sets how the
        // checkboxes show.
        this.checkBoxVisibility = visibility;
        // Any position outside 0 to size - 1 is ignored like -1; position 10 on a 10-item list
        // selects nothing.
        if (position >= 0 && position < items.size()) {
            items.get(position).selected = true;
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Marks every entry, even while the checkboxes are hidden; the marks stay until
        // exitEditMode clears them.
        for (TaggedValue item : items) {
            item.selected = true;
        }
        notifyDataSetChanged();
    }

    /** Clears the selection and hides the checkboxes. */
    public void exitEditMode() {
        for (TaggedValue item : items) {
            item.selected = false;
        }
        this.checkBoxVisibility = View.GONE;
        notifyDataSetChanged();
    }

    public ArrayList<TaggedValue> getSelectedItems() {
        ArrayList<TaggedValue> selected = new ArrayList<>();
        // Keeps the list order, so getSelectedPaths returns paths in the order they appear in the
        // grid.
        for (TaggedValue item : items) {
            if (item.selected) selected.add(item);
        }
        return selected;
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (TaggedValue item : getSelectedItems()) {
            paths.add(item.path);
        }
        return paths;
    }

    public void removeAt(int position) {
        // A stale or negative position is ignored instead of throwing.
        if (position < 0 || position >= items.size()) return;
        items.remove(position);
        // notifyItemRemoved lets the later cells shift up one place; their positions are read
        // again at tap time by the holder's listeners.
        notifyItemRemoved(position);
    }

    /** Drops the given entries, if still listed, and redraws the grid. */
    public void removeItems(ArrayList<TaggedValue> removed) {
        // removeAll matches entries by equals; entries no longer in the list are skipped.
        items.removeAll(removed);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public PictureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cells are built in code rather than inflated; SquareCell makes each one as tall as its
        // column is wide.
        SquareCell cell = new SquareCell(context);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CheckBox checkBox = cell.addCheckBox();
        return new PictureHolder(cell, image, checkBox);
    }

    @Override
    public void onBindViewHolder(@NonNull PictureHolder holder, int position) {
        TaggedValue item = items.get(position);
        // fit waits for the ImageView's size, which the square cell sets once measured.
        Picasso.with(context).load(new File(item.path)).fit().centerCrop().into(holder.image);
        // Both are set on every bind because holders are reused; otherwise a recycled cell would
        // keep another entry's check state.
        holder.checkBox.setVisibility(checkBoxVisibility);
        holder.checkBox.setChecked(item.selected);
    }

    class PictureHolder extends RecyclerView.ViewHolder {
        ImageView image;
        CheckBox checkBox;

        PictureHolder(View itemView, ImageView image, CheckBox checkBox) {
            super(itemView);
            this.image = image;
            this.checkBox = checkBox;

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than kept from binding, so it stays
                    // right after removals; NO_POSITION means the holder is on its way out.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    if (checkBoxVisibility == View.VISIBLE) {
                        // Flips the entry's own field and rebinds that cell, and onBindViewHolder
                        // then sets the checkbox from it.
                        items.get(pos).selected = !items.get(pos).selected;
                        notifyItemChanged(pos);
                    } else if (clickListener != null) {
                        clickListener.onItemClick(view, pos);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int pos = getAdapterPosition();
                    // Returning false in edit mode, or with no menu listener, leaves the long
                    // press unhandled, so no action dialog opens.
                    if (pos == RecyclerView.NO_POSITION || checkBoxVisibility == View.VISIBLE || menuListener == null)
                        return false;
                    menuListener.showActionDialog(pos);
                    return true;
                }
            });
        }
    }

    /**
     * Grid cell as tall as it is wide, filling its column. The checkbox only shows the state;
     * the cell takes the taps.
     */
    static class SquareCell extends FrameLayout {

        SquareCell(Context context) {
            super(context);
            // The MATCH_PARENT width makes the cell fill its grid column; the height is replaced
            // in onMeasure.
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        CheckBox addCheckBox() {
            CheckBox checkBox = new CheckBox(getContext());
            // Neither clickable nor focusable, so every tap reaches the cell's own listener and
            // the selection is toggled in one place.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            addView(checkBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            return checkBox;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height spec gives the height the same constraint as
            // the width: a 360 px column gives a 360 by 360 cell.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
