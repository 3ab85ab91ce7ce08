/*
 * Shows search hits as an expandable list, with one group per surah and one child row per matching
 * ayah. Each child row shows the ayah text and an ayah-number badge. Children are found by looking
 * up the group's mSurahName in the map, so the header list and the map must match. Views are
 * recycled through holders stored in each row's tag.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.ui.activities.SearchResultActivity;
import com.ralmeto.holy.quran.utils.DatabaseAyah;
import com.ralmeto.holy.quran.utils.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultAdapter extends BaseExpandableListAdapter {
    private ArrayList<SearchResultActivity.SearchSurahDetails> mListSurahHeader;
    /**
     * Keyed by SearchSurahDetails.mSurahName; each header's name must be present, or the lookups
     * in getChild and getChildrenCount call a method on null.
     */
    private HashMap<String, ArrayList<DatabaseAyah>> mSurahToAyahMapList;
    private LayoutInflater mInflater;
    private Context mContext;

    public SearchResultAdapter(
            Context context,
            ArrayList<SearchResultActivity.SearchSurahDetails> listSurahHeader,
            HashMap<String, ArrayList<DatabaseAyah>> surahToAyahMapList) {

        this.mContext = context;
        this.mSurahToAyahMapList = surahToAyahMapList;
        this.mListSurahHeader = listSurahHeader;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // The group position picks the header, its mSurahName picks the ayah list, and
        // childPosititon indexes into that list.
        return this.mSurahToAyahMapList.get(this.mListSurahHeader.get(groupPosition).mSurahName).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Positions double as ids; with hasStableIds false, ids are not expected to survive data
        // changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Used only for a freshly inflated row; recycled rows take the holder stored in their tag
        // instead.
        AyahViewHolder viewHolder = new AyahViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quran_search_result_list_item, null);
            viewHolder.mAyahText = convertView.findViewById(R.id.ayah_text);
            viewHolder.mAyahAnchor = convertView.findViewById(R.id.ayah_anchor);
            // One badge per inflated row, anchored to the ayah_anchor view and reused whenever the
            // row is recycled.
            viewHolder.mBadge = new BadgeView(mContext, viewHolder.mAyahAnchor);
            viewHolder.mBadge.setBackgroundResource(R.drawable.ic_ayah_mark);
            viewHolder.mBadge.setTextColor(Color.WHITE);
            viewHolder.mBadge.setBadgePosition(5);
            viewHolder.mBadge.setGravity(Gravity.CENTER);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AyahViewHolder) convertView.getTag();
        }

        DatabaseAyah ayah = (DatabaseAyah) getChild(groupPosition, childPosition);
        // A null ayah leaves the row unbound, so a recycled view still shows the earlier result.
        if (ayah != null) {
            viewHolder.mAyahText.setText(ayah.mAyahText);
            // The number is shown as decimal text, for example ayah 7 gives "7", and show() makes
            // the badge visible on each bind.
            viewHolder.mBadge.setText(String.valueOf(ayah.mAyahNumber));
            viewHolder.mBadge.show();
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.mSurahToAyahMapList.get(this.mListSurahHeader.get(groupPosition).mSurahName).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mListSurahHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mListSurahHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        SurahViewHolder viewHolder = new SurahViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quran_search_result_list_group, null);
            viewHolder.mSurahName = convertView.findViewById(R.id.surah_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SurahViewHolder) convertView.getTag();
        }

        SearchResultActivity.SearchSurahDetails surah = (SearchResultActivity.SearchSurahDetails) getGroup(groupPosition);
        // Bold is set on every bind; the label follows the current language, showing the Arabic
        // name for "ar" and the English name otherwise.
        viewHolder.mSurahName.setTypeface(null, Typeface.BOLD);
        if (Utils.getLanguage(mContext).equals("ar")) {
            viewHolder.mSurahName.setText(surah.mSurahName);
        }
        else {
            viewHolder.mSurahName.setText(surah.mSurahEnglishName);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are clickable, so a result can be opened from the list.
        return true;
    }

    class SurahViewHolder {
        TextView mSurahName;
    }
    class AyahViewHolder {
        TextView mAyahText;
        View mAyahAnchor;
        BadgeView mBadge;

    }
}
