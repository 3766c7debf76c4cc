/*
 * Adapts a list of StationClass items for a ListView, showing each as a single text row holding
 * its song name and reusing recycled rows when given one.
 */
package com.lannelin.jimmycliff;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one StationClass a row, as its song title.
 */
public class WordAdapter extends ArrayAdapter<StationClass> {

    public WordAdapter(Context context, ArrayList<StationClass> stations){
        super(context, 0, stations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because every row this adapter hands out is inflated from
        // simple_list_item_1, whose root is a TextView.
        TextView row=(TextView) convertView;
        if(row == null){
            row=(TextView) LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        row.setText(getItem(position).getmSongName());
        return row;
    }
}
