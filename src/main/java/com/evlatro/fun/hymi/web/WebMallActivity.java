/*
 * The same web screen with the title bar hidden after setup, leaving only the page.
 */
package com.evlatro.fun.hymi.web;

import android.os.Bundle;

/**
 * 功能：H5 商城，网页自带标题
 **/
public class WebMallActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitle(true);
    }
}
