/*
 * Static helpers that request Android runtime permissions, show one shared rationale dialog, and
 * send results back to the callbacks that asked. A request first stores its callback per
 * permission, then either shows the dialog or calls the system directly. The activity's
 * onRequestPermissionsResult must forward to permissionResultCallback, which consumes the stored
 * callbacks. All state is static and shared by every caller.
 */
package com.lanvino.common.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PermissionHandler {
    /**
     * Holds one callback per permission name, so a later request for the same permission replaces
     * the earlier callback; an entry lives until its result arrives.
     */
    private static HashMap<String, IPermissionCallback> sPermCallbacks = new HashMap<>();
    /**
     * The only rationale dialog. It is cleared when one of its buttons is pressed or when its
     * owner dismisses it.
     */
    private static ExplanationDialog mExplanationDialog;
    private static SyncObservableDelegate<IPermissionObserver> observers = new SyncObservableDelegate<>();

    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> checkMultiplePermissions(Activity act, String[] perms) {
        List<String> permList= new ArrayList<>();
        for(String p : perms) {
            if (!checkPermission(act, p)) {
                permList.add(p);
            }
        }
        return permList;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestMultiplePermissions(Activity inst, String[] perms, int reqCode, String explanation, IPermissionCallback callback) {
        List<String> permList= checkMultiplePermissions(inst, perms);
        if (!permList.isEmpty()){
            List<String> permExplList = new ArrayList<>();
            for (String perm : permList){
                addCallback(callback, perm);
                // True when the user denied the permission before without choosing never to be
                // asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(inst, perm)) {
                    permExplList.add(perm);
                }
            }
            if (!permExplList.isEmpty()){
                showExplanation(inst, permExplList.toArray(new String[permExplList.size()]), reqCode, explanation, callback);
            } else {
                ActivityCompat.requestPermissions(inst, permList.toArray(new String[permList.size()]), reqCode);
            }
        }
    }

    public static void requestPermission(final Activity inst, final String perm, final int reqCode, final String explanation, final IPermissionCallback callback) {
        Log.d("LOG_TAG","instance: "+inst);
        // No callback is stored or called when the activity is finishing or the permission is
        // already granted.
        if (inst.isFinishing() || checkPermission(inst, perm)){
            return;
        }
        addCallback(callback, perm);
        if (ActivityCompat.shouldShowRequestPermissionRationale(inst, perm)) {
            String[] arr= {perm};
            showExplanation(inst, arr, reqCode, explanation, callback);
        } else {
            ActivityCompat.requestPermissions(inst, new String[]{perm}, reqCode);
        }
    }

    public static boolean checkPermission(Activity act, String perm) {
        return (ContextCompat.checkSelfPermission(act, perm) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkPermission(Context ctx, String perm) {
        return (ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED);
    }

    private static void showExplanation(final Activity act,
            final String[] perms, final int reqCode, final String explanation, final IPermissionCallback callback) {

    // Each name adds a trailing ", ", and the substring strips the last one, e.g. camera and
    // microphone give "<app> <wants to> <camera>, <microphone>". Both callers always pass at least
    // one permission.
    String title= Utils.getResourceString("app_name") + " " + Utils.getResourceString("tWantsTo");
    for (String perm : perms)
        title += " " + getFromDictionary(perm) + ", ";
    title = title.substring(0,title.length()-2);

    // A dialog that is already showing for the same request code is left alone, so repeated calls
    // do not stack duplicates.
    if (!PermissionHandler.isExplanationShown() || mExplanationDialog.getCode()!=reqCode) {
            mExplanationDialog = new ExplanationDialog(act);
            mExplanationDialog.setTitle(title);
            mExplanationDialog.setMessage(explanation + " " + Utils.getResourceString("tReconsiderPermission") + " " + Utils.getResourceString("tShowNever"));
            mExplanationDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getResourceString("tOk"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The field is cleared only if it still points at this dialog, so a
                            // newer dialog stored since then is not lost.
                            if (mExplanationDialog == dialog) mExplanationDialog = null;
                            ActivityCompat.requestPermissions(act, perms, reqCode);
                        }
                    });

            mExplanationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getResourceString("tCancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mExplanationDialog == dialog) mExplanationDialog = null;
                            // Cancel makes no system request; the callback only learns that the
                            // user declined.
                            callback.onExplanationDialogResult(reqCode, false);
                        }
                    });
            // Back and outside taps are ignored, so one of the two buttons always decides the
            // outcome.
            mExplanationDialog.setCancelable(false);
            mExplanationDialog.setCode(reqCode);
            // The owner is recorded so dismissExplanation can compare it with the calling
            // activity.
            mExplanationDialog.setOwnerActivity(act);
            mExplanationDialog.show();
        }
    }

    public static boolean isExplanationShown() {
        return (mExplanationDialog!=null && mExplanationDialog.isShowing());
    }

    public static void dismissExplanation(Activity act){
        // Only the activity that owns the dialog can dismiss it, including while that activity is
        // finishing.
        if (isExplanationShown() && mExplanationDialog.getOwnerActivity()==act){
            mExplanationDialog.dismiss();
            mExplanationDialog=null;
        }
    }

    /**
     * Removes the stored callbacks for each permission in the result and calls each distinct
     * callback once with the full arrays. Permissions with no stored callback are skipped.
     */
    public static void permissionResultCallback(int reqCode, String[] perms, int[] grantResults){

        ArrayList<IPermissionCallback> clbks = getPermCallbacks(perms);
        for (IPermissionCallback clb : clbks){
            clb.onRequestPermissionsResult(reqCode, perms, grantResults);
        }
    }

    public static void attachObserver(IPermissionObserver observer) {
        observers.attachObserver(observer);
    }

    public static void detachObserver(IPermissionObserver observer) {
        observers.detachObserver(observer);
    }

    static public void notify(final String perm, final int code, final String explanation, final boolean required) {
        // Hands the arguments unchanged to onPermissionRequest of the observers the delegate
        // selects.
        observers.notifyObserverUniqueClass(new INotificationAction<IPermissionObserver>() {
            @Override
            public void execute(IPermissionObserver aObserver) {
                aObserver.onPermissionRequest(perm, code, explanation, required);
            }
        });
    }

    /**
     * Shows a non-cancelable alert whose message gets the settings hint appended; its only button
     * just closes the alert.
     */
    public static void showMissingPermissionAlert(Activity activity, String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message + " " + LocalString.getBrandedString(Utils.getResourceString("tPermissionSettings")));
        alertBuilder.setPositiveButton(Utils.getResourceString("tOk"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.setCancelable(false);

        alertBuilder.create().show();
    }

    private static void addCallback(IPermissionCallback callback, String perm) {
        sPermCallbacks.put(perm, callback);
    }

    private static ArrayList<IPermissionCallback> getPermCallbacks(String[] perms) {
        // One callback registered for several permissions is collected once; the set gives the
        // returned list no fixed order.
        HashSet<IPermissionCallback> clbksWithoutDups = new HashSet<>();
        for (String perm : perms) {
            // remove, not get, consumes the registration, so a second result for the same
            // permission finds no callback.
            IPermissionCallback c = sPermCallbacks.remove(perm);
            if(c != null){
                clbksWithoutDups.add(c);
            }
        }

        ArrayList<IPermissionCallback> clbks = new ArrayList<>();
        for(IPermissionCallback c : clbksWithoutDups){
            clbks.add(c);
        }
        return clbks;
    }

    /**
     * Known permissions map to localized resource strings; any other name has its
     * "android.permission." prefix stripped, and a name without that prefix gives "".
     */
    private static String getFromDictionary(String permission) {
        String str="";
		switch(permission) {
            case Manifest.permission.WRITE_CONTACTS:
                str = Utils.getResourceString("tPermWriteContact");
                break;
            case Manifest.permission.READ_CONTACTS:
                str = Utils.getResourceString("tPermReadContact");
                break;
            case Manifest.permission.CAMERA:
                str = Utils.getResourceString("tPermCamera");
                break;
            case Manifest.permission.RECORD_AUDIO:
                str = Utils.getResourceString("tPermMicrophone");
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                str = Utils.getResourceString("tPermUseExternal");
                break;
            case Manifest.permission.READ_PHONE_STATE:
                str = Utils.getResourceString("tPermReadPhoneState");
                break;
            case Manifest.permission.PROCESS_OUTGOING_CALLS:
                str = Utils.getResourceString("tPermProcessOutgoing");
                break;
            default:
                // For example, "android.permission.READ_SMS" becomes "READ_SMS".
                if (permission.contains("android.permission.")) str = permission.replace("android.permission.", "");
                break;
        }

        return str;
    }
}
