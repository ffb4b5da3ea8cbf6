package com.lanvino.common.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One application that can crop a picture: its label and icon as offered to the user, and the
 * intent that starts it.
 */
public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
