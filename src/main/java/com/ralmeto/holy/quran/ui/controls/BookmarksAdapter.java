/*
 * Displays bookmarked ayahs grouped by surah in an expandable list. Each child row shows the ayah
 * text and a badge with the ayah number, plus a checkbox. The checkbox is visible only while edit
 * mode is on. Children are found by looking up the group's mSurahName in the map, so every header
 * must have an entry. setIsEditMode only flips a flag that getChildView reads, so rows already
 * drawn keep their old checkbox visibility until they are bound again.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.ui.activities.QuranBookmarkActivity;
import com.ralmeto.holy.quran.utils.DatabaseAyah;
import com.ralmeto.holy.quran.utils.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarksAdapter extends BaseExpandableListAdapter {
    private ArrayList<QuranBookmarkActivity.BookmarkSurahDetails> mListSurahHeader;
    /**
     * Keyed by BookmarkSurahDetails.mSurahName; a header whose name is missing from the map makes
     * getChild and getChildrenCount call a method on null.
     */
    private HashMap<String, ArrayList<DatabaseAyah>> mSurahToAyahMapList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Read only in getChildView, so changing it has no visible effect until rows are rebound.
     */
    private boolean mIsEditMode = false;

    public BookmarksAdapter(
            Context context,
            ArrayList<QuranBookmarkActivity.BookmarkSurahDetails> listSurahHeader,
            HashMap<String, ArrayList<DatabaseAyah>> surahToAyahMapList) {

        this.mContext = context;
        this.mSurahToAyahMapList = surahToAyahMapList;
        this.mListSurahHeader = listSurahHeader;
        this.mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this.mSurahToAyahMapList.get(this.mListSurahHeader.get(groupPosition).mSurahName).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        AyahViewHolder viewHolder = new AyahViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quran_bookmarks_list_item, null);
            viewHolder.mAyahText = convertView.findViewById(R.id.ayah_text);
            viewHolder.mAyahCheck = convertView.findViewById(R.id.ayah_check);
            viewHolder.mAyahAnchor = convertView.findViewById(R.id.ayah_anchor);
            // The badge is created once per inflated row, attached to the anchor view and kept in
            // the holder, so recycled rows reuse it instead of building a new one.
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
        // If the model holds null at this position, nothing is rebound and a recycled row keeps
        // showing the previous ayah.
        if (ayah != null) {
            viewHolder.mAyahText.setText(ayah.mAyahText);
            if (mIsEditMode) {
                viewHolder.mAyahCheck.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.mAyahCheck.setVisibility(View.GONE);
            }
            // The checked state is applied even when the checkbox is hidden, so turning edit mode
            // on shows the current selection straight away.
            viewHolder.mAyahCheck.setChecked(ayah.mIsChecked);
            // The badge shows the ayah number as decimal text, for example 255 becomes "255".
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
            convertView = mInflater.inflate(R.layout.quran_bookmarks_list_group, null);
            viewHolder.mSurahName = convertView.findViewById(R.id.surah_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SurahViewHolder) convertView.getTag();
        }

        QuranBookmarkActivity.BookmarkSurahDetails surah = (QuranBookmarkActivity.BookmarkSurahDetails) getGroup(groupPosition);
        viewHolder.mSurahName.setTypeface(null, Typeface.BOLD);
        // Arabic UI shows mSurahName, which is also the key into the ayah map; other languages
        // show mSurahEnglishName.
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
        return true;
    }

    /**
     * Only stores the flag; list rows pick it up the next time getChildView runs for them.
     */
    public void setIsEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
    }

    class SurahViewHolder {
        TextView mSurahName;
    }
    class AyahViewHolder {
        TextView mAyahText;
        View mAyahAnchor;
        BadgeView mBadge;
        CheckBox mAyahCheck;
    }
}
