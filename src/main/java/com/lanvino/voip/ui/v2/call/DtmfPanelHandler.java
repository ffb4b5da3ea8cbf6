/*
 * Shows a DTMF keypad in place of the call controls and sends each pressed key as a tone to the
 * active call. showDtmfKeypad runs refresh, flips the panels and wires the key listeners, and
 * hideDtmfKeypad reverses all three and restores the saved caption text. onClick shows the symbol
 * and queues a Dtmf holding that symbol and the call id. A worker thread drains the queue in press
 * order, so the UI thread never makes the sendDtmf call. The queue and the worker-thread reference
 * are shared state, guarded by the queue's lock.
 */
package com.lanvino.voip.ui.v2.call;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.phone.call.CallScreenWrapper;
import com.lanvino.voip.ui.phone.helpers.DtmfFlipAnimation;
import com.good.gd.R;

import java.util.LinkedList;
import java.util.Queue;

public class DtmfPanelHandler implements View.OnClickListener {
    private CallActivity mActivity;

    private TextView mTypingTextView;
    private View mCallControlPanel;
    private View mDtmfKeypadPanel;
    /**
     * Caption text saved before the keypad is shown and put back on hide, so typed digits do not
     * stay in the name/number view.
     */
    private String mOldText;
    private String mNoCallMessage;
    /**
     * Guards show and hide so the animation and listener changes run once per real state change.
     */
    private boolean mIsShown;

    /**
     * Written by onClick on the UI thread and read by the sender thread; every access locks on the
     * queue, and that lock also guards mDtmfSendThread.
     */
    Queue<Dtmf> mDtmfQueue = new LinkedList<Dtmf>();
    private Thread mDtmfSendThread = null;
    Runnable runnable = new Runnable() {
        public void run() {
            Log.d("DTMF runable", "DTMF started");
            // Loops until the queue is empty, sending tones in FIFO order, so they go out in the
            // order they were pressed.
            while (true) {
                Dtmf dtmf;
                synchronized (mDtmfQueue) {
                    dtmf = mDtmfQueue.poll();
                    // The reference is cleared under the same lock as the empty poll. A later
                    // onClick then sees no live thread and starts a new one. A tone queued before
                    // this poll is picked up by this loop, so no tone is left unsent.
                    if (dtmf == null) mDtmfSendThread = null;
                }
                if (dtmf == null) {
                    break;
                } else {
                    Log.d("DTMF runable", "DTMF get element = " + dtmf.dtmf_value);
                    // Uses the call id captured when the key was pressed, so a tone goes to the
                    // call that was active at that moment.
                    Controllers.get().phone.sendDtmf(dtmf.active_call, dtmf.dtmf_value);
                }
            }
            Log.d("DTMF runable", "DTMF finished");
        }
    };

    /**
     * One queued tone: the key symbol and the id of the call it belongs to.
     */
    class Dtmf {
        String dtmf_value;
        int active_call;

        Dtmf(String tag, int call) {
            dtmf_value = tag;
            active_call = call;
        }
    }

    public DtmfPanelHandler(CallActivity a) {
        mActivity = a;
        mTypingTextView = mActivity.getCallScreen().callNameNumber;
        mCallControlPanel = mActivity.getCallScreen().callPanel.container;
        mDtmfKeypadPanel = mActivity.getCallScreen().dtmfPanel.container;
        // Initial snapshot only; refresh takes it again each time the keypad is shown.
        mOldText = mTypingTextView.getText().toString();
    }

    /**
     * Each tag holds the symbol that onClick both appends to the caption and sends, for example
     * "*" for astx and "#" for hash.
     */
    private void assignClickListeners() {
        CallScreenWrapper.DtmfPanelWrapper dtmfPanelWrapper = mActivity.getCallScreen().dtmfPanel;
        dtmfPanelWrapper.b1.setTag("1");
        dtmfPanelWrapper.b1.setOnClickListener(this);
        dtmfPanelWrapper.b2.setTag("2");
        dtmfPanelWrapper.b2.setOnClickListener(this);
        dtmfPanelWrapper.b3.setTag("3");
        dtmfPanelWrapper.b3.setOnClickListener(this);
        dtmfPanelWrapper.b4.setTag("4");
        dtmfPanelWrapper.b4.setOnClickListener(this);
        dtmfPanelWrapper.b5.setTag("5");
        dtmfPanelWrapper.b5.setOnClickListener(this);
        dtmfPanelWrapper.b6.setTag("6");
        dtmfPanelWrapper.b6.setOnClickListener(this);
        dtmfPanelWrapper.b7.setTag("7");
        dtmfPanelWrapper.b7.setOnClickListener(this);
        dtmfPanelWrapper.b8.setTag("8");
        dtmfPanelWrapper.b8.setOnClickListener(this);
        dtmfPanelWrapper.b9.setTag("9");
        dtmfPanelWrapper.b9.setOnClickListener(this);
        dtmfPanelWrapper.b0.setTag("0");
        dtmfPanelWrapper.b0.setOnClickListener(this);
        dtmfPanelWrapper.astx.setTag("*");
        dtmfPanelWrapper.astx.setOnClickListener(this);
        dtmfPanelWrapper.hash.setTag("#");
        dtmfPanelWrapper.hash.setOnClickListener(this);
    }

    /**
     * Removes the handler while the keypad is hidden, so hidden keys neither show nor send
     * anything.
     */
    private void disableClickListeners() {
        CallScreenWrapper.DtmfPanelWrapper dtmfPanelWrapper = mActivity.getCallScreen().dtmfPanel;
        dtmfPanelWrapper.b1.setOnClickListener(null);
        dtmfPanelWrapper.b2.setOnClickListener(null);
        dtmfPanelWrapper.b3.setOnClickListener(null);
        dtmfPanelWrapper.b4.setOnClickListener(null);
        dtmfPanelWrapper.b5.setOnClickListener(null);
        dtmfPanelWrapper.b6.setOnClickListener(null);
        dtmfPanelWrapper.b7.setOnClickListener(null);
        dtmfPanelWrapper.b8.setOnClickListener(null);
        dtmfPanelWrapper.b9.setOnClickListener(null);
        dtmfPanelWrapper.b0.setOnClickListener(null);
        dtmfPanelWrapper.astx.setOnClickListener(null);
        dtmfPanelWrapper.hash.setOnClickListener(null);
    }

    /**
     * Called by showDtmfKeypad before the listeners are assigned, which is why mNoCallMessage is
     * always set before onClick can use it.
     */
    @SuppressLint("NewApi")
    public void refresh() {
        if (Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad)) {
            // setTextIsSelectable exists only from API 11, hence the version split and the NewApi
            // suppression.
            if (Build.VERSION.SDK_INT >= 11) {
                mTypingTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
                mTypingTextView.setTextIsSelectable(true);
            } else {
                mTypingTextView.setRawInputType(InputType.TYPE_NULL);
                mTypingTextView.setFocusable(true);
            }
        }
        // Returning true consumes the long press, so no edit menu appears on the caption.
        if (Controllers.get().settings.getBool(ESetting.DisableEditMenuOnDialpad)) mTypingTextView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mNoCallMessage = mActivity.getString(R.string.tPhoneTabCallInActiveState);
        if (mActivity.getActiveCall() == null) CustomToast.makeCustText(mActivity, mNoCallMessage, Toast.LENGTH_LONG).show();
        // Saves the caption, then clears it so the field shows only the tones typed in this
        // session.
        mOldText = mTypingTextView.getText().toString();
        mTypingTextView.setText("");
        mTypingTextView.clearFocus();
    }

    @Override
    public void onClick(View v) {
        // With no active call, a press shows the toast and nothing is displayed or queued.
        if (mActivity.getActiveCall() == null) {
            CustomToast.makeCustText(mActivity, mNoCallMessage, Toast.LENGTH_LONG).show();
        } else {
            mTypingTextView.append((String) v.getTag());

            String toneToSend = (String) v.getTag();
            int callId = mActivity.getActiveCall().getCallId();

            // Enqueueing and the thread check share one lock. If 1, 2 and 3 are pressed quickly,
            // the first press starts the thread and the next two only join the queue it is already
            // draining.
            synchronized (mDtmfQueue) {
            mDtmfQueue.add(new Dtmf(toneToSend, callId));

            if (mDtmfSendThread != null && mDtmfSendThread.isAlive()) {
                Log.d("DTMFPanel", "DTMF sending, no need create thread");
            } else {
                mDtmfSendThread = new Thread(runnable, "DtmfSendThread");
                mDtmfSendThread.start();
            }
            }

            mTypingTextView.setSelected(true);

        }
    }

    public boolean isDtmfShown() {
        return mIsShown;
    }

    /**
     * Returns true only if the keypad was shown. The reversed flip brings back the call controls,
     * and the caption is restored from mOldText.
     */
    public boolean hideDtmfKeypad() {
        boolean isChanged = false;
        if (mIsShown) {
            DtmfFlipAnimation dtmfFlipAnimation = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
            dtmfFlipAnimation.reverse();
            mActivity.getCallScreen().panelWrapper.startAnimation(dtmfFlipAnimation);
            if (mTypingTextView != null) mTypingTextView.setText(mOldText);
            disableClickListeners();
            mIsShown = false;
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Returns true only if the keypad was hidden; refresh runs first so the caption is cleared and
     * the no-call message loaded before keys can be pressed.
     */
    public boolean showDtmfKeypad() {
        boolean isChanged = false;
        if (!mIsShown) {
            refresh();
            DtmfFlipAnimation dtmfFlipAnimation = new DtmfFlipAnimation(mCallControlPanel, mDtmfKeypadPanel);
            mActivity.getCallScreen().panelWrapper.startAnimation(dtmfFlipAnimation);
            assignClickListeners();
            mIsShown = true;
            isChanged = true;
        }
        return isChanged;
    }

}
