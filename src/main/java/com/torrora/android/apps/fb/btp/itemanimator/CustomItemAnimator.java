package com.torrora.android.apps.fb.btp.itemanimator;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the posts list: cards fade in when added, fade out when removed and slide when
 * moved.
 */
public class CustomItemAnimator extends DefaultItemAnimator {
}
