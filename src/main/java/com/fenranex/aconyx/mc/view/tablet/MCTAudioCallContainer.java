/*
 * Hosts the audio call fragment and passes call events to it through the
 * MCCallScreen.ICallModifiable interface. Each event arrives as an extra on an intent delivered to
 * onNewIntent. Contact selections are re-sent as the local broadcast
 * "FILTER_ANYDOC_CONTACT_RECEIVER". Back presses and screen-share taps both go to the fragment's
 * container layout. The PIN lock is overridden while the activity is in the foreground.
 */
package com.fenranex.aconyx.mc.view.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.MCCallScreen;
import com.fenranex.aconyx.mc.view.fragments.AnyDocContactList;
import com.fenranex.aconyx.mc.view.fragments.AudioCallScreenFragment;
import com.fenranex.aconyx.mc.view.fragments.LiveScreenShareFragment;
import com.fenranex.aconyx.mcf.addressbook.Address;
import com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter;

public class MCTAudioCallContainer extends AppCompatActivity implements AnyDocContactList.OnAnyDocSelectListener, LiveScreenShareFragment.ScreenShareActions {

    /**
     * The same object as audioScreenFrag, held through the callback interface that onNewIntent
     * uses.
     */
    private MCCallScreen.ICallModifiable callModifiableCallback;


    private AudioCallScreenFragment audioScreenFrag;

    @Override
    public void onBackPressed() {
        // Back acts only while screen share is active, by showing the fragment's container;
        // otherwise the press has no effect.
        if (MCController.getInstance().isScreenShareActive()) {
            audioScreenFrag.showContainerLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MCController.getInstance().setSecureScreenShots(this);
        setContentView(R.layout.menu_frame);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        audioScreenFrag = new AudioCallScreenFragment();

        callModifiableCallback = audioScreenFrag;

        // Uses add rather than replace, putting the call fragment into the empty frame.
        fragmentTransaction.add(R.id.menu_frame, audioScreenFrag);

        fragmentTransaction.commit();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each extra is checked on its own, so one intent can trigger several callbacks in this
        // order: error, established, incoming, conference, transfer, outgoing, video. A missing
        // "callErrorCode" is passed as 0.
        if (intent.hasExtra("callErrorMessage")) {
            callModifiableCallback.onCallError(intent.getIntExtra("callErrorCode", 0), intent.getStringExtra("callErrorMessage"));
        }
        if (intent.hasExtra("isCallEstablished")) {
            callModifiableCallback.onCallEstablished(intent.getBooleanExtra("isCallEstablished", false));
        }
        // WITH_REPLACES is read for every intent but is used only by onCallIncoming.
        boolean isWithReplaces = intent.getBooleanExtra("WITH_REPLACES", false);
        if (intent.hasExtra("isIncomingCall")) {
            callModifiableCallback.onCallIncoming(intent.getBooleanExtra("isIncomingCall", false), intent, isWithReplaces);
        }

        if (intent.getBooleanExtra("addConferenceParticipants", false)) {
            callModifiableCallback.onCallConference();
        }
        if (intent.getBooleanExtra("transferCall", false)) {
            String callId = intent.getStringExtra("transferCallTo");
            callModifiableCallback.onCallTransfer(callId);
        }
        if (intent.getBooleanExtra("isOutgoingCall", false)) {
            callModifiableCallback.onCallOutgoing(intent);
        }

        if (intent.getBooleanExtra("isVideoCall", false)) {
            callModifiableCallback.onCallVideo(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key events are given to the fragment first; its handling does not change the result,
        // which always comes from the default activity handling.
        if (audioScreenFrag != null) {
            audioScreenFrag.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The PIN lock override is on while the activity is resumed and is turned off again in
        // onPause.
        PINSecurityAdapter.getInstance(MobileCare.app).overrideLock(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PINSecurityAdapter.getInstance(MobileCare.app).overrideLock(false);
    }

    @Override
    public void onAnyDocSelectCallBack(Address userDetails, String nativeContactId, String nativeContactName, boolean isSimContact, String nativeContactNo, String nativeContactNoType, int resultCode) {
        // Packs the selection into an in-process broadcast for receivers registered on this
        // action; no fragment is called directly.
        Intent intent = new Intent("FILTER_ANYDOC_CONTACT_RECEIVER");
        intent.putExtra("userDetails", userDetails);
        intent.putExtra("contactId", nativeContactId);
        intent.putExtra("contactName", nativeContactName);
        intent.putExtra("isSimContact", isSimContact);
        intent.putExtra("phoneNumber", nativeContactNo);
        intent.putExtra("phoneNumberType", nativeContactNoType);
        intent.putExtra("resultCode", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onScreenShareClick() {
        // A screen-share tap shows the same container layout that back shows.
        audioScreenFrag.showContainerLayout();
    }
}
