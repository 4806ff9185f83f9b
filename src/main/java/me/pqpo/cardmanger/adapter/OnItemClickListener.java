/*
 * Row callbacks carrying the position, the row's item and the view touched.
 */
package me.pqpo.cardmanger.adapter;

import android.view.View;

public interface OnItemClickListener<T> {

    void onItemClick(int position, T data, View view);

    void onItemLongClick(int position, T data, View view);
}
