/*
 * Options drawer of the on-call screen. It inflates two entries, for switch requests received and
 * sent, and reports the tapped view's id to whatever OnOnCallMenuSelectListener was set.
 */
package com.fenranex.aconyx.mc.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.menu.OnOnCallMenuSelectListener;

/**
 * Right-hand options drawer of the phone on-call screen: the switch requests received and those
 * sent. The tapped entry's id goes to the listener.
 */
public class MCOnCallOptions extends Fragment implements View.OnClickListener {

    private OnOnCallMenuSelectListener mOnCallOptionSelectListener;

    /**
     * The listener can be set before or after the view exists, because clicks read this field at
     * tap time; with no listener set, a tap only vibrates.
     */
    public void setOnCallOptionSetListener(OnOnCallMenuSelectListener listener) {
        mOnCallOptionSelectListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.oncall_options, container, false);
        view.findViewById(R.id.oncall_receive_switch).setOnClickListener(this);
        view.findViewById(R.id.oncall_send_switch).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        MCUtil.performClickVibrate();
        if (mOnCallOptionSelectListener != null) {
            // The receiver tells the entries apart by R.id.oncall_receive_switch and
            // R.id.oncall_send_switch.
            mOnCallOptionSelectListener.OnOnCallMenuSelected(v.getId());
        }
    }
}
