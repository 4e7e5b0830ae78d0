/*
 * Forwards every broadcast it receives to the AfterPayListener set through setListener, ignoring
 * the intent's action and extras. setListener must therefore be called before the receiver is
 * registered.
 */
package com.evlatro.fun.hymi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlatro.fun.hymi.listeners.AfterPayListener;

/**
 * 功能：支付或申请之后的广播
 **/
public class AfterPayReceiver extends BroadcastReceiver {

    private AfterPayListener listener;

    public void setListener(AfterPayListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onReceive();
    }
}
