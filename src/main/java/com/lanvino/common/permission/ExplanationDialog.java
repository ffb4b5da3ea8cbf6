/*
 * AlertDialog that carries a request code, which lets PermissionHandler tell whether an open
 * dialog belongs to the same request.
 */
package com.lanvino.common.permission;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class ExplanationDialog  extends AlertDialog{

    private int mCode;

    protected ExplanationDialog(Context context) {
        super(context);
    }

    void setCode(int code) {
        mCode = code;
    }

    int getCode() {
        return mCode;
    }
}
