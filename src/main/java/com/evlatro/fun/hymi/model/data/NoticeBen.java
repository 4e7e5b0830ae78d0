/*
 * Empty type passed to IBankCardView.handleNoticeData; it carries no fields.
 */
package com.evlatro.fun.hymi.model.data;

public class NoticeBen {
}
