/*
 * A bare RecyclerView holder that only wraps the given item view.
 */
package com.branovel.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class AdHolder extends RecyclerView.ViewHolder {

    public AdHolder(View itemView) {
        super(itemView);
    }
}
