/*
 * Builds the fixed settings menu from four static arrays and one per-instance array, all indexed
 * by row position. The static arrays hold the label, icon, whether a switch is shown, and the row
 * id; each has 11 entries in the same order. Rows with a switch show a stored preference state. A
 * single shared listener forwards toggles to the callback registered for that row's id. Callbacks
 * are registered by id through setOnSwitchChecked and held in mOnSwitchCheckedList, which uses the
 * same positions.
 */
package com.ralmeto.holy.quran.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralmeto.holy.quran.R;
import com.ralmeto.holy.quran.utils.Reminder;
import com.ralmeto.holy.quran.utils.Utils;

public class SettingsListAdapter extends ArrayAdapter<Integer> {
    /**
     * Passed to the ArrayAdapter constructor, so its length sets the row count; the other arrays
     * are indexed by the same position and must stay aligned with it.
     */
    static private Integer[] mSettingsList =
            {
                    R.string.action_label_language,
                    R.string.action_label_arabic_font,
                    R.string.action_label_kahf_reminder,
                    R.string.action_label_daily_reminder,
                    R.string.action_label_night_mode,
                    R.string.action_label_pages_type,
                    R.string.action_label_audio_manager,
                    R.string.action_label_tafsir_files,
                    R.string.action_label_tell_friend,
                    R.string.action_label_contact_us,
                    R.string.action_label_about_app
            };

    static private int mSettingsIcon[] =
            {
                    R.drawable.ic_settings_language,
                    R.drawable.ic_settings_language,
                    R.drawable.ic_settings_kahf_reminder,
                    R.drawable.ic_settings_daily_reminder,
                    R.drawable.ic_settings_night_mode,
                    R.drawable.ic_settings_mushaf_type,
                    R.drawable.ic_settings_audio_manager,
                    R.drawable.ic_settings_tafsir_manager,
                    R.drawable.ic_settings_tell_friend,
                    R.drawable.ic_settings_contact_us,
                    R.drawable.ic_settings_about_app
            };

    /**
     * Only the first five rows show a switch; the rest are plain entries.
     */
    static private boolean mSettingsSwitch[] =
            {
                    true,
                    true,
                    true,
                    true,
                    true,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false
            };

    /**
     * Also returned by getItemId, so a click handler receives the row's resource id rather than
     * its position.
     */
    static private int[] mIds =
            {
                    R.id.settings_language,
                    R.id.arabic_font_settings_language,
                    R.id.settings_kahf_reminder,
                    R.id.settings_daily_reminder,
                    R.id.settings_night_mode,
                    R.id.settings_pages_type,
                    R.id.settings_audio_manager,
                    R.id.settings_tafsir_manager,
                    R.id.settings_tell_friend,
                    R.id.settings_contact_us,
                    R.id.settings_about_app
            };

    private Context mContext;
    private LayoutInflater mInflater;

    public interface OnSwitchChecked {
        public void onSwitchCheckedChanged(boolean checked, int resId);
    }

    // One slot per entry of mIds
    private OnSwitchChecked[] mOnSwitchCheckedList = {
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
    };

    public SettingsListAdapter(Context context) {
        super(context, 0, mSettingsList);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Scans mIds for the given id and stores the callback in the matching slot. An unknown id is
     * ignored, registering again replaces the earlier callback, and passing null clears it.
     */
    public void setOnSwitchChecked(OnSwitchChecked onSwitchChecked, int id) {
        for (int i = 0; i < mIds.length; ++i) {
            if (mIds[i] == id) {
                mOnSwitchCheckedList[i] = onSwitchChecked;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns a resource id from mIds, for example row 2 gives R.id.settings_kahf_reminder, so
        // callers can identify rows without depending on their order.
        return mIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.settings_list_item, null);
            viewHolder.mItemName = convertView.findViewById(R.id.setting_item_name);
            viewHolder.mSwitch = convertView.findViewById(R.id.setting_item_switch);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mItemName.setText(mSettingsList[position]);
        viewHolder.mItemName.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                mSettingsIcon[position],
                0);


        // Tags the switch with its row position so the single shared listener can tell which row
        // fired.
        viewHolder.mSwitch.setTag(position);
        if (mSettingsSwitch[position]) {
            viewHolder.mSwitch.setVisibility(View.VISIBLE);
            // Detached while the stored state is set, so binding a recycled row runs no callback.
            viewHolder.mSwitch.setOnCheckedChangeListener(null);
            viewHolder.mSwitch.setChecked(isChecked(mIds[position]));
            viewHolder.mSwitch.setOnCheckedChangeListener(checkedListener);
        }
        else {
            viewHolder.mSwitch.setVisibility(View.GONE);
            // Hidden switches also lose their listener, so a recycled row that previously had a
            // switch cannot forward toggles for this row.
            viewHolder.mSwitch.setOnCheckedChangeListener(null);
        }

        return convertView;
    }

    private boolean isChecked(int id) {
        // Reads the stored state for the five switch rows; any other id returns false.
        if (id == R.id.settings_kahf_reminder) {
            return Reminder.getKahfReadEnabled(mContext);
        }
        else if (id == R.id.settings_daily_reminder) {
            return Reminder.getDailyReadEnabled(mContext);
        }
        else if (id == R.id.settings_night_mode) {
            return Utils.getNightModeEnabled(mContext);
        }
        else if (id == R.id.settings_language) {
            return Utils.getLanguageEnabled(mContext);
        }
        else if (id == R.id.arabic_font_settings_language) {
            return Utils.getArabicFontEnabled(mContext);
        }
        return false;
    }

    static class ViewHolder {
        TextView mItemName;
        CheckBox mSwitch;
    }

    /**
     * Shared by every row. It reads the position from the switch's tag and passes the new state
     * and that row's id to the registered callback, and does nothing when no callback is
     * registered for the row.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The tag was stored as a boxed Integer in getView and is unboxed here back to the row
            // position.
            int position = (int) compoundButton.getTag();
            if (mOnSwitchCheckedList[position] != null) {
                mOnSwitchCheckedList[position].onSwitchCheckedChanged(isChecked, mIds[position]);
            }
        }
    };
}
