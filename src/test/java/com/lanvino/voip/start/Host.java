package com.lanvino.voip.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.good.gd.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Android host's part, for the start runner and the start tests: it installs the native
 * stand-ins where the app looks for them, creates the services that the app starts or binds (and
 * hands their binder to the connection), follows the activities that the app starts, answers
 * system screens and permission requests as a user would, and tells and draws what is on screen.
 * Tests that use it name {@link Binding} among their shadows.
 */
public class Host {

    private static Host sHost;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, Service> mServices = new LinkedHashMap<String, Service>();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
    private Intent mSystemScreen;
    private Activity mSystemScreenCaller;
    private ShadowActivity.PermissionsRequest mAnswered;
    private int mStartId;
    private Integer mExitStatus;

    /** What System.exit throws while a host runs the app: the host ends the app's process instead of the JVM. */
    static final class Exit extends SecurityException {
        final int status;
        Exit(int status) { super("exit(" + status + ")"); this.status = status; }
    }

    private static final class ExitTrap extends SecurityManager {
        @Override public void checkPermission(java.security.Permission perm) {}
        @Override public void checkPermission(java.security.Permission perm, Object context) {}
        @Override public void checkExit(int status) {
            if (sHost == null)
                return;
            for (StackTraceElement frame : new Throwable().getStackTrace())
                if (frame.getClassName().startsWith("com.lanvino."))
                    throw new Exit(status);
        }
    }

    /** bindService creates the service, when it doesn't run yet, and hands its binder to the connection. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
            final Service service = sHost.service(intent);
            if (service == null)
                return false;
            final IBinder binder = service.onBind(intent);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { conn.onServiceConnected(new ComponentName(service, service.getClass()), binder); }
            });
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection conn) {
        }
    }

    /** A host with the app installed: its native libraries are in the lib folder beside its files. */
    public Host() throws IOException {
        sHost = this;
        System.setSecurityManager(new ExitTrap());
        File lib = new File(mApp.getFilesDir().getParentFile(), "lib");
        if (!lib.exists()) {
            for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
                if (new File(dir, "libcpcapi2.so").exists()) {
                    Files.createSymbolicLink(lib.toPath(), new File(dir).getAbsoluteFile().toPath());
                    break;
                }
            }
        }
    }

    /** Ends the host: System.exit ends the JVM again. */
    public void close() {
        sHost = null;
        System.setSecurityManager(null);
    }

    /** A host for a test: the app as in a new process, where Utils no longer holds the application of an earlier test. */
    public static Host newProcess() throws IOException {
        Host host = new Host();
        UtilsController.init(host.mApp, true);
        return host;
    }

    /** Ends the app, as its process would be, then the host. */
    public void end() {
        try {
            if (mExitStatus == null && BriaVoipService.Instance() != null) {
                BriaVoipService.Instance().killService();
                settle();
            }
        } finally {
            close();
        }
    }

    /** Runs the app until the condition holds, for 10 s at the most; false when it never does. */
    public boolean settleUntil(Callable<Boolean> until) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            settle();
            if (until.call())
                return true;
        }
        return false;
    }

    /**
     * Goes through the first start's prompts as a user: accepts the EULA, allows the phone
     * permissions, then declines the call heads (overlay) prompt. False when no EULA was shown.
     */
    public boolean passFirstStart() {
        boolean eula = press(mApp.getString(R.string.tAccept));
        press("Allow");
        press(mApp.getString(android.R.string.cancel));
        return eula;
    }

    /** Creates a SIP account of this name on example.test and waits until it is registered. */
    public Account registerSipAccount(String name) throws Exception {
        AccTemplate template = new AccTemplate(name, EAccountType.Sip, EAccTemplateType.Generic);
        template.set(EAccSetting.AccountName, name);
        template.set(EAccSetting.UserName, name);
        template.set(EAccSetting.Domain, "example.test");
        Assert.assertEquals(EAccountResult.Success, Controllers.get().accounts.createAccount(template));
        final Account account = Controllers.get().accounts.getAccount((String) EAccountResult.Success.getResultDetails());
        Assert.assertTrue(settleUntil(new Callable<Boolean>() {
            public Boolean call() { return account.isRegistered(); }
        }));
        return account;
    }

    /**
     * Sends a broadcast as the system does: each receiver whose manifest filter matches it,
     * data included, gets it (Robolectric's own delivery matches the actions alone).
     */
    public void broadcast(Intent intent) throws Exception {
        for (ResolveInfo info : mApp.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(mApp, intent);
        settle();
    }

    /** The status the app's process ended with, or null while it runs. */
    public Integer exitStatus() {
        return mExitStatus;
    }

    /** Starts the launcher activity that the manifest names, as a tap on its icon does, and follows the app. */
    public Activity launch() {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        startActivity(intent);
        return settle();
    }

    /** Runs the app until nothing more happens: started services and activities are created, finished activities destroyed. */
    public Activity settle() {
        int quiet = 0;
        while (quiet < 30 && mExitStatus == null) {
            try {
                quiet = step() ? 0 : quiet + 1;
            } catch (Exit e) {
                // the process ends: its activities and services go with it
                mExitStatus = e.status;
                mActivities.clear();
                mServices.clear();
            }
        }
        return top();
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        boolean moved = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            Service service = service(intent);
            if (service != null)
                service.onStartCommand(intent, 0, ++mStartId);
            moved = true;
        }
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            startActivity(intent);
            moved = true;
        }
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(mActivities)) {
            if (c.get().isFinishing()) {
                mActivities.remove(c);
                c.pause().stop().destroy();
                moved = true;
            }
        }
        for (Map.Entry<String, Service> e : new ArrayList<Map.Entry<String, Service>>(mServices.entrySet())) {
            if (shadowOf(e.getValue()).isStoppedBySelf()) {
                mServices.remove(e.getKey());
                reportRunning();
                e.getValue().onDestroy();
                moved = true;
            }
        }
        return moved;
    }

    /** The activity on top, or null when none is left. */
    public Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** The running service of the given class, or null. */
    public Service running(Class<? extends Service> cls) {
        return mServices.get(cls.getName());
    }

    Service service(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(mApp.getPackageName()))
            return null;
        Service service = mServices.get(cn.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mServices.put(cn.getClassName(), service);
            reportRunning();
        }
        return service;
    }

    /** What the activity manager tells of the running services. */
    private void reportRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (Service s : mServices.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(s, s.getClass());
            info.pid = android.os.Process.myPid();
            info.started = true;
            running.add(info);
        }
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private void startActivity(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return; // the permission request, answered by press("Allow"/"Deny")
        ResolveInfo info = mApp.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(mApp.getPackageName())) {
            // a screen of the system (settings, permissions): shown until the user goes back
            mSystemScreen = intent;
            mSystemScreenCaller = top();
            return;
        }
        ActivityInfo ai = info.activityInfo;
        String name = ai.targetActivity != null ? ai.targetActivity : ai.name;
        Activity previous = top();
        for (ActivityController<? extends Activity> c : mActivities) {
            if (c.get().getClass().getName().equals(name) && ai.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                mActivities.remove(c);
                mActivities.add(c);
                if (previous != null && previous != c.get())
                    controller(previous).pause();
                c.newIntent(intent).resume();
                return;
            }
        }
        try {
            if (previous != null)
                controller(previous).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
            // as Android, an activity that finishes in onCreate is destroyed without being started, and the one below goes on
            if (c.create().get().isFinishing()) {
                c.destroy();
                if (previous != null)
                    controller(previous).resume();
            } else {
                mActivities.add(c);
                c.start().postCreate(null).resume().visible();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : mActivities)
            if (c.get() == activity)
                return c;
        return null;
    }

    /** The dialogs on screen, the latest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && !shown.contains(d))
                shown.add(d);
        return shown;
    }

    private ShadowActivity.PermissionsRequest permissionRequest() {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        return request == mAnswered ? null : request;
    }

    /**
     * Does what a user does: taps the button or text shown with this label (the latest dialog first,
     * then the options menu), "Back", or "Allow"/"Deny" on a permission request. Returns false when nothing on screen answers.
     */
    public boolean press(String label) {
        try {
            return answer(label);
        } catch (Exit e) {
            mExitStatus = e.status;
            mActivities.clear();
            mServices.clear();
            return true;
        }
    }

    private boolean answer(String label) {
        ShadowActivity.PermissionsRequest request = permissionRequest();
        if (request != null && ("Allow".equals(label) || "Deny".equals(label))) {
            mAnswered = request;
            int[] results = new int[request.requestedPermissions.length];
            if ("Allow".equals(label))
                shadowOf(mApp).grantPermissions(request.requestedPermissions);
            else
                java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            settle();
            return true;
        }
        if ("Back".equals(label)) {
            if (mSystemScreen != null) {
                Intent screen = mSystemScreen;
                mSystemScreen = null;
                shadowOf(mSystemScreenCaller).receiveResult(screen, Activity.RESULT_CANCELED, null);
            } else if (top() != null) {
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            settle();
            return true;
        }
        int typed = label.indexOf('=');
        if (typed > 0 && top() != null) {
            View field = find(top().getWindow().getDecorView(), label.substring(0, typed));
            if (field instanceof EditText) {
                ((EditText) field).setText(label.substring(typed + 1));
                settle();
                return true;
            }
        }
        List<Dialog> shown = dialogs();
        for (int i = shown.size() - 1; i >= -1; i--) {
            View root = i >= 0 ? shown.get(i).getWindow().getDecorView() : top() != null ? top().getWindow().getDecorView() : null;
            View view = root == null ? null : label.startsWith("#")
                    ? root.findViewById(mApp.getResources().getIdentifier(label.substring(1), "id", mApp.getPackageName()))
                    : find(root, label);
            if (view != null) {
                click(view);
                settle();
                return true;
            }
        }
        // the options menu of the top activity
        Menu menu = top() == null ? null : shadowOf(top()).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && label.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                top().onOptionsItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    /** A tap on the view: it lands on the nearest clickable view, or on the row of a list. */
    private static void click(View view) {
        for (View tapped = view; tapped.getParent() instanceof View; tapped = (View) tapped.getParent()) {
            if (tapped.isClickable() || tapped.hasOnClickListeners()) {
                tapped.performClick();
                return;
            }
            if (tapped.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) tapped.getParent();
                int position = list.getPositionForView(tapped);
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        view.performClick();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        CharSequence shown = view instanceof EditText ? ((TextView) view).getHint() : view instanceof TextView ? ((TextView) view).getText() : null;
        if (shown != null && label.equalsIgnoreCase(shown.toString().trim()) && view.isEnabled())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The texts on screen: the top activity's, then each dialog's. */
    public List<String> texts() {
        List<String> out = new ArrayList<String>();
        if (top() != null)
            texts(top().getWindow().getDecorView(), out);
        for (Dialog d : dialogs())
            texts(d.getWindow().getDecorView(), out);
        return out;
    }

    /** What is on screen, in words. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (mExitStatus != null)
            sb.append("The app's process ended: exit(").append(mExitStatus).append(")\n");
        sb.append("Activity: ").append(top() == null ? "none" : top().getClass().getName()).append('\n');
        if (mSystemScreen != null)
            sb.append("System screen on top: ").append(mSystemScreen.getAction()).append('\n');
        ShadowActivity.PermissionsRequest request = permissionRequest();
        if (request != null)
            sb.append("Permission request: ").append(java.util.Arrays.toString(request.requestedPermissions)).append('\n');
        for (Service s : mServices.values())
            sb.append("Service: ").append(s.getClass().getName()).append('\n');
        for (String t : texts())
            sb.append("  | ").append(t.replace('\n', ' ')).append('\n');
        return sb.toString();
    }

    /** Draws the top activity and its dialogs (dimmed behind them) into a PNG. */
    public void screenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            canvas.drawColor(0x99000000);
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
