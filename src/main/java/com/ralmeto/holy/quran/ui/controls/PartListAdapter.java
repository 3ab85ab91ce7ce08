/*
 * Shows one row per entry of a list of Characters, which are labelled as part numbers. With an
 * Arabic UI and the Arabic font enabled, the row shows the stored Character in a font loaded from
 * assets. With an Arabic UI and the font off, it shows position + 1 formatted for the Arabic
 * (Egypt) locale. Otherwise it shows position + 1 as plain digits. Rows alternate between two
 * background colors by position.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartListAdapter extends ArrayAdapter<Character> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<Character> mPartsList;

    public PartListAdapter(Context context, ArrayList<Character> aParts) {
        super(context, 0, aParts);
        mContext = context;
        mPartsList = aParts;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mPartsList.size();
    }

    @Override
    public Character getItem(int i) {
        return mPartsList.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = new ViewHolder();
        // The Character is only used directly in the custom-font case; the other cases label the
        // row from its position.
        Character partNumber = mPartsList.get(position);
        boolean arabicFontEnabled = Utils.getArabicFontEnabled(mContext);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quran_part_list_item, null);
            viewHolder.mPartNumber = convertView.findViewById(R.id.part_number);
            // The asset typeface is applied only when a row is inflated, so a recycled row keeps
            // whatever typeface it was created with.
            if (Utils.getLanguage(mContext).equals("ar") && arabicFontEnabled) {
                Typeface t = Typeface.createFromAsset(mContext.getAssets(), "fonts/surah_font.ttf");
                viewHolder.mPartNumber.setTypeface(t);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null entry skips all binding, leaving a recycled row with its previous text and
        // background.
        if (partNumber != null) {
            if (Utils.getLanguage(mContext).equals("ar") && arabicFontEnabled) {
                viewHolder.mPartNumber.setText(partNumber + "");
            }
            else if (Utils.getLanguage(mContext).equals("ar")) {
                // For example, position 0 is formatted as the number 1 using Arabic (Egypt) number
                // formatting.
                NumberFormat nf = NumberFormat.getInstance(new Locale("ar", "EG"));
                viewHolder.mPartNumber.setText(nf.format(position + 1));
            }
            else {
                // Position 4 gives "5"; numbering is 1-based.
                viewHolder.mPartNumber.setText("" + (position + 1));
            }
            // Even positions (0, 2, 4, …) get the part-list color and odd positions are
            // transparent, giving striped rows.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.color.part_list_bg_color);
            }
            else {
                convertView.setBackgroundResource(R.color.transparent_bg_color);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView mPartNumber;
    }
}
