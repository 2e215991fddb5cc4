// The start: plays Corona's and Android's part under Robolectric. It starts the stand-in services,
// creates the CoronaActivity stand-in (which runs the Lua main file), prints what Lua prints and
// what the code logs, runs the main looper and background work until all is quiet, opens each
// activity that the code starts (handing its result back to the one that asked) and writes a PNG
// of each screen it opens to target/screens/. It asserts nothing.
// Before the CoronaActivity it plays the app's install and start (startApp: permissions, providers).
// Settings (system properties): corona.main, the Lua file; sim.qualifiers, Android resource
// qualifiers such as "sw720dp-land" for a tablet; sim.quietMillis, how long nothing may happen
// before the run ends; sim.grantedPermissions, the permissions (comma-separated) that the device's
// user grants when asked (android.permission.RECORD_AUDIO); the user denies the others.
package simulator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Simulator {
    /** The open screens, the top one last. */
    private final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Who started each open screen, to hand its result back. */
    private final HashMap<Activity, Activity> callers = new HashMap<>();
    private int screenshots;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Simulator.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        CoronaActivity corona = start().get();
        runUntilQuiet(Long.getLong("sim.quietMillis", 2000));
        for (ActivityController<? extends Activity> screen : screens) {
            screenshot(screen.get());
        }
        corona.finish();
    }

    /**
     * Starts the stand-in services, the content providers that the manifest declares (as Android
     * does when the app starts) and the CoronaActivity, which runs the Lua main file.
     */
    public ActivityController<CoronaActivity> start() throws IOException {
        RegionService.start();
        String qualifiers = System.getProperty("sim.qualifiers");
        if (qualifiers != null) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        startApp();
        ActivityController<CoronaActivity> corona = Robolectric.buildActivity(CoronaActivity.class).setup();
        screens.add(corona);
        return corona;
    }

    /**
     * Plays the app's install and start: grants the INTERNET permission when the manifest asks for
     * it (a normal permission, granted at install), lets no one bind the advertising-id service of
     * the Play services app (not installed here), and creates each content provider it declares.
     */
    @SuppressWarnings("unchecked")
    private void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET)) {
                shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
            }
            shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top. */
    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Runs the main looper (its clock moving with real time), opens started activities and closes
     * finished ones, until nothing has happened for quietMillis.
     */
    public void runUntilQuiet(long quietMillis) throws Exception {
        long last = System.currentTimeMillis();
        long quietSince = last;
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            long now = System.currentTimeMillis();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            busy |= openStartedActivities();
            busy |= closeFinishedActivities();
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            busy |= background.getActiveCount() > 0 || !background.getQueue().isEmpty();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
    }

    private boolean openStartedActivities() throws IOException {
        return openStartedBy(top());
    }

    /**
     * Opens the activities started since the last look, as started by the caller: the top one, or
     * for those started while an activity opens, that activity.
     */
    private boolean openStartedBy(Activity caller) throws IOException {
        ArrayList<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(caller).getNextStartedActivity()) != null) {
            started.add(intent);
        }
        for (Intent next : started) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                answerPermissionRequest(caller);
                continue;
            }
            if (GoogleSignInService.isSignIn(next)) {
                GoogleSignInService.answer(caller, next);
                continue;
            }
            Class<? extends Activity> target = activityClass(next);
            if (target == null) {
                System.out.println("Simulator: no activity for " + next);
                continue;
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(target, next).setup();
            screens.add(screen);
            callers.put(screen.get(), caller);
            openStartedBy(screen.get());
            ShadowLooper.idleMainLooper();
            screenshot(screen.get());
        }
        return !started.isEmpty();
    }

    /**
     * Answers the activity's permission request as the device's user: grants the permissions that
     * sim.grantedPermissions lists and denies the others, for which Android then advises a
     * rationale.
     */
    private void answerPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> granted = Arrays.asList(System.getProperty("sim.grantedPermissions", "android.permission.RECORD_AUDIO").split(","));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (granted.contains(permission)) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        System.out.println("Simulator: permissions " + Arrays.toString(request.requestedPermissions) + " answered " + Arrays.toString(results));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private boolean closeFinishedActivities() {
        boolean closed = false;
        for (int i = screens.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (screen.get().isFinishing()) {
                closed = true;
                screens.remove(i);
                ShadowActivity finished = shadowOf(screen.get());
                Activity caller = callers.remove(screen.get());
                screen.pause().stop().destroy();
                shadowOf(caller).receiveResult(screen.getIntent(), finished.getResultCode(), finished.getResultIntent());
            }
        }
        return closed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Writes a PNG of the activity's screen to target/screens/. */
    public void screenshot(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screenshots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Simulator: screen " + file);
    }
}
