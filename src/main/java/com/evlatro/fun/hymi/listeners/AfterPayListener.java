/*
 * Callback that AfterPayReceiver calls whenever it gets a broadcast.
 */
package com.evlatro.fun.hymi.listeners;

public interface AfterPayListener {
    void onReceive();
}
