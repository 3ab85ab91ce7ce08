/*
 * Feeds a list of surahs into list rows, building each row from a recycled or newly inflated
 * layout. The constructor keeps the caller's list itself, and getCount, getItem and getView all
 * read that same list. getView picks the surah name, number digits and fonts from the stored
 * language and Arabic-font setting. It also wires each row's audio button to the listener set
 * through setOnAudioButtonClickListener, which receives the tapped button and the row position.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.handler.QuranSurah;
import com.ralmeto.holy.quran.utils.Utils;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SurahListAdapter extends ArrayAdapter<QuranSurah> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<QuranSurah> mSurahList;
    private OnAudioButtonClickListener mOnAudioButtonClickListener;

    /**
     * Callback for taps on a row's audio button; position is the index into the adapter's list.
     */
    public interface OnAudioButtonClickListener {
        public void onAudioButtonClick(View v, int position);
    }

    /**
     * Set the on audio button click listener.
     */
    public void setOnAudioButtonClickListener(
            OnAudioButtonClickListener listener) {
        // Only one listener is kept, so a later call replaces it; null turns the callbacks off
        // because the click handler checks for null.
        mOnAudioButtonClickListener = listener;
    }

    public SurahListAdapter(Context context, ArrayList<QuranSurah> data) {
        super(context, 0, data);
        mContext = context;
        mSurahList = data;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return mSurahList.size();
    }

    public QuranSurah getItem(int position) {
        return mSurahList.get(position);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        final QuranSurah aSurah = mSurahList.get(position);
        boolean arabicFontEnabled = Utils.getArabicFontEnabled(mContext);
        // Views are looked up and fonts loaded only when a row is inflated. A recycled row reuses
        // the holder stored in its tag, so it keeps the typefaces chosen when it was first built.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quran_sura_list_item, null);
            holder.mSurahName = (TextView) convertView.findViewById(R.id.surah_name);
            holder.mSurahNumber = (TextView) convertView.findViewById(R.id.surah_number);

            // The custom fonts come from the assets folder and are applied only when the language
            // is Arabic and the Arabic font setting is on.
            if(Utils.getLanguage(mContext).equals("ar") && arabicFontEnabled){
            	Typeface arabicTypeFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/surah_font.ttf");
            	holder.mSurahName.setTypeface(arabicTypeFace);
            	Typeface arabicTypeFaceNumber = Typeface.createFromAsset(mContext.getAssets(), "fonts/arabic.ttf");
            	holder.mSurahNumber.setTypeface(arabicTypeFaceNumber);
            }
            holder.mAudio = (ImageButton) convertView.findViewById(R.id.audio);
            // Keeping the button unfocusable lets the list row itself still take taps and
            // selection, which a focusable child in a list row would otherwise take away.
            holder.mAudio.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (aSurah != null) {
            // The name depends on two settings. Arabic with the custom font shows the display
            // name, Arabic without it shows the plain Arabic name, and any other language shows
            // the English name.
            if(Utils.getLanguage(mContext).equals("ar") && arabicFontEnabled){
            	holder.mSurahName.setText("" + aSurah.mQuranSurahDisplayName);
            }
            else if(Utils.getLanguage(mContext).equals("ar")){
            	holder.mSurahName.setText("" + aSurah.mQuranSurahName);
            }
            else{
            	holder.mSurahName.setText("" + aSurah.mQuranSurahEnglishName);
            }

            // The stored surah number is zero-based, so 0 is shown as 1. In Arabic the same value
            // is formatted with the Arabic (Egypt) locale's number format instead.
            String surahNumber = "" + (aSurah.mQuranSurahNumber + 1);
            if(Utils.getLanguage(mContext).equals("ar")){
                surahNumber = NumberFormat.getInstance(new Locale("ar", "EG")).format(aSurah.mQuranSurahNumber + 1);
            }
            holder.mSurahNumber.setText(surahNumber);
            
            // Rows alternate backgrounds by position: even positions such as 0 and 2 get the list
            // colour, and odd ones are transparent. Both branches set a background, so a recycled
            // row never keeps the other row's shade.
            if(position % 2 == 0)
            	convertView.setBackgroundResource(R.color.surah_list_bg_color);
            else
            	convertView.setBackgroundResource(R.color.transparent_bg_color);
            // A new listener is set on every bind so that a recycled button reports the row's
            // current position, not the one it was first built for.
            holder.mAudio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnAudioButtonClickListener != null)
                        mOnAudioButtonClickListener.
                            onAudioButtonClick(v, position);
                }

            });
            // The button is disabled once that surah's audio is marked downloaded. It is enabled
            // again otherwise, because a recycled row still carries the previous row's state.
            if(aSurah.mIsQuranSurahAudioDownloaded)
                holder.mAudio.setEnabled(false);
            else
                holder.mAudio.setEnabled(true);
        }
        return convertView;
    }


    /**
     * ViewHolder for surah item.
     */
    static class ViewHolder {
        TextView mSurahName;
        TextView mSurahNumber;
        ImageButton mAudio;
        BadgeView mBadge;
    }
}
