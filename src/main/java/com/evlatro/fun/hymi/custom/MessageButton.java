/*
 * Text button for requesting a code: start marks it selected and counts down for 60 seconds,
 * showing the seconds left on each one-second tick. When the count ends it restores the text it
 * had when start was called and clears the selection.
 */
package com.evlatro.fun.hymi.custom;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 功能：获取验证码按钮，倒计时期间处于选中状态
 **/
public class MessageButton extends TextView {

    private static final long COUNT_DOWN = 60000;

    public MessageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        final CharSequence text = getText();
        setSelected(true);
        new CountDownTimer(COUNT_DOWN, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                setText(text);
                setSelected(false);
            }
        }.start();
    }
}
