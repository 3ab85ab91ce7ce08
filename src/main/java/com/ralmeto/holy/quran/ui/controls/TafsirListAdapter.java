/*
 * Binds each TafsirDetails to a recycled row, showing its title and whether it is ticked.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.ui.activities.QuranTafsirManagerActivity;

import java.util.ArrayList;

/**
 * One row per tafsir file on disk: its title and its tick.
 */
public class TafsirListAdapter extends ArrayAdapter<QuranTafsirManagerActivity.TafsirDetails> {
    private LayoutInflater mInflater;

    public TafsirListAdapter(Context context, ArrayList<QuranTafsirManagerActivity.TafsirDetails> tafsirList) {
        // Resource 0 is passed because getView inflates its own rows and never uses the
        // ArrayAdapter's.
        super(context, 0, tafsirList);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and both of its views are set again, so it never keeps an old
        // item's tick.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.quran_tafsir_manager_list_item, null);
        QuranTafsirManagerActivity.TafsirDetails tafsir = getItem(position);
        ((TextView) convertView.findViewById(R.id.tafsir_name)).setText(tafsir.mTafsirTitle);
        ((CheckBox) convertView.findViewById(R.id.tafsir_check)).setChecked(tafsir.mIsChecked);
        return convertView;
    }
}
