// Stand-in for com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder of UltimateRecyclerView 0.7.x
// (served only by jcenter): the base holder of the framework's ItemViewHolder.
package com.marshalchen.ultimaterecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class UltimateRecyclerviewViewHolder extends RecyclerView.ViewHolder {

    public UltimateRecyclerviewViewHolder(View itemView) {
        super(itemView);
    }
}
