/*
 * Feeds a list of MessageInterval choices into a single-choice list where each row shows the
 * interval, its description and a radio button. getView reuses or inflates a row, keeps a holder
 * in the row's tag, binds the texts and checks the radio only on the row whose position equals
 * RADIO_BUTTON_CHECKED_POSITION. Tapping a row vibrates, moves the selection through
 * updateSelectedPostion, which redraws the list, and then tells the sound-settings listener, if
 * one was given, that a setting changed. The chosen index is kept in a public field that callers
 * can read after a tap.
 */
package com.fenranex.aconyx.mc.view.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCStaticClasses;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.SoundFragment;
import com.fenranex.aconyx.mcf.userprofile.MessageInterval;

import java.util.List;

public class MCMessageIntervalAdapter extends ArrayAdapter<MessageInterval> {

    private final List<MessageInterval> mData;
    /**
     * Index of the row whose radio button is checked. It starts as selectedIndex and is replaced
     * on each row tap. A value outside 0..getCount()-1 leaves every radio unchecked.
     */
    public int RADIO_BUTTON_CHECKED_POSITION;
    private final Context context;
    /**
     * Holds the holder of the row bound most recently; it is overwritten on each getView call, so
     * it only refers to the current row during that call.
     */
    private MCStaticClasses.MessageIntervalListHolder listRowHolder;
    private SoundFragment.OnSoundSettingChangedListener mSoundChanged;
    private LayoutInflater inflater = null;

    public MCMessageIntervalAdapter(final Context context, final int textViewResourceId,
                                    final List<MessageInterval> objects, SoundFragment.OnSoundSettingChangedListener soundChanged, int selectedIndex) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.mData = objects;
        this.mSoundChanged = soundChanged;
        RADIO_BUTTON_CHECKED_POSITION = selectedIndex;


    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public MessageInterval getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are simply positions, so a row's id changes if the list order changes.
        return position;
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View view = convertView;
        View vi = view;
        if (convertView == null) {

            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.message_interval_list_row, null);
        }

        // A recycled row already carries its holder in its tag, so the findViewById lookups in
        // initializeView run only once per inflated row.
        listRowHolder = (MCStaticClasses.MessageIntervalListHolder) vi.getTag();
        if (listRowHolder == null) {
            listRowHolder = new MCStaticClasses.MessageIntervalListHolder();
            initializeView(listRowHolder, vi);

        }
        bindView(listRowHolder, mData.get(position), position);

        // Both branches are needed because a recycled row keeps its old checked state; setting
        // only the true case would leave stale checks on other rows.
        if (position == RADIO_BUTTON_CHECKED_POSITION) {
            listRowHolder.rad.setChecked(true);
        } else {
            listRowHolder.rad.setChecked(false);
        }

        return vi;

    }

    /**
     * Populate data from bean object to UI holder object
     *
     * @param listRowHolder2
     * @param msgInterval
     */
    private void bindView(final MCStaticClasses.MessageIntervalListHolder listRowHolder2,
                          final MessageInterval msgInterval, final int position) {


        listRowHolder2.notificationType.setText(msgInterval.getInterval());
        listRowHolder2.notificationDetails.setText(msgInterval.getIntervalDescription());
        // The listener is replaced on every bind so that the captured position matches the row
        // currently shown rather than the row the view was first used for.
        listRowHolder2.msgIntervalParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MCUtil.performClickVibrate();
                // The selection is updated before the listener is told, so the redraw and the
                // saved index already reflect the new choice when the callback runs.
                updateSelectedPostion(position);

                if (mSoundChanged != null)
                    mSoundChanged.onSoundSettingChangedListener(true);

            }
        });


    }


    /**
     * Initialize UI component handler
     *
     * @param listRowHolder
     * @param view
     */
    private void initializeView(final MCStaticClasses.MessageIntervalListHolder listRowHolder, final View view) {
        listRowHolder.rad = (RadioButton) view.findViewById(R.id.rad_btn);
        listRowHolder.notificationType = (TextView) view.findViewById(R.id.notification_type);
        listRowHolder.notificationDetails = (TextView) view.findViewById(R.id.notification_details);
        listRowHolder.msgIntervalParent = (RelativeLayout) view.findViewById(R.id.msg_interval_parent);
        // Storing the holder as the tag is what lets getView skip initializeView when the row is
        // reused.
        view.setTag(listRowHolder);

    }

    public void updateSelectedPostion(int position) {
        RADIO_BUTTON_CHECKED_POSITION = position;
        // Redrawing the visible rows is what unchecks the old row, since each getView call
        // recomputes the checked state from the stored index.
        notifyDataSetChanged();

    }

}
