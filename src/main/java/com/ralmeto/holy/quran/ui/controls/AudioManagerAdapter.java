/*
 * Displays an expandable list with one group per reciter and, under each, that reciter's audio
 * entries, each with a checkbox. Children are found by looking up the group's mReaderName in the
 * child map, so the header list and the map must describe the same reciters. Each row's label and
 * checkbox are filled from the model objects on every bind. When the app language is "ar", the
 * Arabic names are shown; otherwise the English names are shown.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.ui.activities.QuranAudioManagerActivity;
import com.ralmeto.holy.quran.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AudioManagerAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<QuranAudioManagerActivity.ReaderDetails> mListDataHeader;
    /**
     * Keyed by ReaderDetails.mReaderName, not by position. Every header's name must be a key, or
     * getChild and getChildrenCount call a method on the null lookup result.
     */
    private HashMap<String, ArrayList<QuranAudioManagerActivity.SurahDetails>> mListDataChild;
    private LayoutInflater mInflater;

    public AudioManagerAdapter(
            Context context,
            List<QuranAudioManagerActivity.ReaderDetails> listDataHeader,
            HashMap<String, ArrayList<QuranAudioManagerActivity.SurahDetails>> listChildData) {

        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Takes two steps: the group position selects the header, the header's mReaderName selects
        // the child list, and childPosititon indexes into it.
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition).mReaderName).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds returns false, so an id does not follow an item
        // if the lists change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // This holder is only used when a new row is inflated; for a recycled row it is replaced
        // by the one stored in the view's tag.
        SurahViewHolder viewHolder = new SurahViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quran_audio_manager_list_item, null);
            viewHolder.mSurahName = convertView.findViewById(R.id.surah_name);
            viewHolder.mSurahCheck = convertView.findViewById(R.id.surah_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SurahViewHolder) convertView.getTag();
        }

        QuranAudioManagerActivity.SurahDetails surah = (QuranAudioManagerActivity.SurahDetails) getChild(groupPosition, childPosition);
        // Continuous entries are labelled by page rather than by surah name. For example,
        // mPageNumber 12 gives "page 12" in English.
        if (surah.mIsContinuous == true) {
            if (Utils.getLanguage(mContext).equals("ar")) {
                viewHolder.mSurahName.setText(String.format("صفحة %d", surah.mPageNumber));
            }
            else {
                viewHolder.mSurahName.setText(String.format("page %d", surah.mPageNumber));
            }
        }
        else {
            if (Utils.getLanguage(mContext).equals("ar")) {
                viewHolder.mSurahName.setText(surah.mSurahName);
            }
            else {
                viewHolder.mSurahName.setText(surah.mSurahEnglishName);
            }
        }
        // Set on every bind so a recycled row never keeps the previous item's checked state; the
        // model's mIsChecked is the source of truth.
        viewHolder.mSurahCheck.setChecked(surah.mIsChecked);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.mListDataChild.get(this.mListDataHeader.get(groupPosition).mReaderName).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.mListDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mListDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        ReaderViewHolder viewHolder = new ReaderViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quran_audio_manager_list_group, null);
            viewHolder.mReaderName = convertView.findViewById(R.id.reader_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ReaderViewHolder) convertView.getTag();
        }

        QuranAudioManagerActivity.ReaderDetails reader = (QuranAudioManagerActivity.ReaderDetails) getGroup(groupPosition);
        // Bold is reapplied on each bind, while the name follows the current language.
        viewHolder.mReaderName.setTypeface(null, Typeface.BOLD);
        if (Utils.getLanguage(mContext).equals("ar")) {
            viewHolder.mReaderName.setText(reader.mReaderName);
        }
        else {
            viewHolder.mReaderName.setText(reader.mReaderEnglishName);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child rows receive click events, which is how their checkboxes are
        // toggled.
        return true;
    }

    class SurahViewHolder {
        TextView mSurahName;
        CheckBox mSurahCheck;
    }
    class ReaderViewHolder {
        TextView mReaderName;
    }
}
