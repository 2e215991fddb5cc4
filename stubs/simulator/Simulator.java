// The start: plays Corona's and Android's part under Robolectric. It starts the stand-in services,
// creates the CoronaActivity stand-in (which runs the Lua main file), prints what Lua prints and
// what the code logs, runs the main looper and background work until all is quiet, opens each
// activity that the code starts (handing its result back to the one that asked) and writes a PNG
// of each screen it opens to target/screens/. It asserts nothing.
// Before the CoronaActivity it plays the app's install and start (startApp: permissions, providers).
// Settings (system properties): corona.main, the Lua file; sim.qualifiers, Android resource
// qualifiers such as "sw720dp-land" for a tablet; sim.quietMillis, how long nothing may happen
// before the run ends; sim.grantedPermissions, the permissions (comma-separated) that the device's
// user grants when asked (android.permission.RECORD_AUDIO); the user denies the others;
// sim.actions, a file of actions done one by one on the screens once the run is quiet, each
// followed by a run until quiet and a screenshot (see act).
package simulator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
    /** The request code that each open screen was started with, under which its result goes back. */
    private final HashMap<Activity, Integer> requestCodes = new HashMap<>();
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
        // this run's screens only
        File[] screenFiles = new File("target/screens").listFiles();
        for (File file : screenFiles == null ? new File[0] : screenFiles) {
            file.delete();
        }
        CoronaActivity corona = start().get();
        runUntilQuiet(Long.getLong("sim.quietMillis", 2000));
        String actions = System.getProperty("sim.actions");
        if (actions != null) {
            for (String line : Files.readAllLines(Paths.get(actions), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    act(line);
                    runUntilQuiet(Long.getLong("sim.quietMillis", 2000));
                    screenshot(top());
                }
            }
        }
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
        // Robolectric hands the started intents back newest first: they open oldest first.
        ArrayList<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            started.add(0, forResult);
        }
        for (ShadowActivity.IntentForResult startedForResult : started) {
            Intent next = startedForResult.intent;
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                answerPermissionRequest(caller);
                continue;
            }
            if (GoogleSignInService.isSignIn(next)) {
                GoogleSignInService.answer(caller, next, startedForResult.requestCode);
                continue;
            }
            Class<? extends Activity> target = activityClass(next);
            if (target == null) {
                System.out.println("Simulator: no activity for " + next);
                continue;
            }
            ActivityController<? extends Activity> open = screen(target);
            if (open != null) {
                // As a singleTask activity (Corona's is one): the one open comes back to the top
                // and the screens above it close.
                while (screens.get(screens.size() - 1) != open) {
                    ActivityController<? extends Activity> above = screens.remove(screens.size() - 1);
                    above.get().finish();
                    above.pause().stop().destroy();
                }
                open.newIntent(next);
                continue;
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(target, next).setup();
            screens.add(screen);
            callers.put(screen.get(), caller);
            requestCodes.put(screen.get(), startedForResult.requestCode);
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
                int requestCode = requestCodes.remove(screen.get());
                screen.pause().stop().destroy();
                // as on Android, a screen started without a request code gives no result
                if (requestCode >= 0) {
                    shadowOf(caller).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
                }
            }
        }
        return closed;
    }

    /** The open screen of the CoronaActivity class, which comes back rather than opening twice. */
    private ActivityController<? extends Activity> screen(Class<? extends Activity> target) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().getClass() == target && target == CoronaActivity.class) {
                return screen;
            }
        }
        return null;
    }

    /**
     * Does one action on the top screen, or on the dialog that shows over it, as a user would:
     * "click id [n]" touches the n-th shown view with that id (0 by default), which goes to the
     * first clickable view at or above it; "type id text" types text into it (none: clears it); "select id n item"
     * picks item in the n-th spinner with that id, or swipes the n-th pager to that page; "back"
     * presses back. Ids are resource id
     * names, the app's or android's ("button1" is a dialog's positive button).
     */
    public void act(String line) {
        System.out.println("Simulator: " + line);
        String[] words = line.trim().split(" ", 3);
        if (words[0].equals("back")) {
            top().onBackPressed();
            return;
        }
        int index = words.length > 2 && words[0].equals("click") ? Integer.parseInt(words[2]) : 0;
        if (words[0].equals("select")) {
            index = Integer.parseInt(words[2].split(" ")[0]);
        }
        View view = find(words[1], index);
        if (view == null) {
            throw new IllegalStateException("no view " + words[1] + " " + index + " on " + top().getClass().getSimpleName());
        }
        switch (words[0]) {
            case "click":
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                break;
            case "type":
                view.requestFocus();
                ((TextView) view).setText(words.length > 2 ? words[2] : "");
                break;
            case "select":
                int item = Integer.parseInt(words[2].split(" ")[1]);
                if (view instanceof ViewPager) {
                    ((ViewPager) view).setCurrentItem(item, false);
                } else {
                    ((AdapterView<?>) view).setSelection(item);
                }
                break;
            default:
                throw new IllegalArgumentException(line);
        }
    }

    private View find(String idName, int index) {
        Activity activity = top();
        // An id name can stand in both the app's resources and android's: either matches.
        int[] ids = {activity.getResources().getIdentifier(idName, "id", activity.getPackageName()),
                activity.getResources().getIdentifier(idName, "id", "android")};
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), ids, found);
        }
        if (found.isEmpty()) {
            collect(activity.getWindow().getDecorView(), ids, found);
        }
        return index < found.size() ? found.get(index) : null;
    }

    /** The views with that id that show on the screen, in layout order. */
    private void collect(View view, int[] ids, ArrayList<View> found) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view.getId() != 0 && (view.getId() == ids[0] || view.getId() == ids[1])) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), ids, found);
            }
        }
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
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog showing over the screen is drawn on it, in the middle.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++screenshots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Simulator: screen " + file);
    }
}
