/*
 * The host's part of the start command: starts the stand-in server, points the app at it,
 * gives the device what Robolectric leaves empty (the Android keystore, ANDROID_ID), then
 * starts the app's launcher activity as found through the manifest, under Robolectric,
 * and prints what each screen holds. Like a device, it starts every activity the app
 * asks for. -Dapp.steps lets a person act on the screen, e.g.
 *   -Dapp.steps="type:username=demo;type:password=demo123;click:btn_login"
 * It is not part of the app. Run: mvn -B test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.melmeno.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    private Activity current;

    @Test
    public void run() throws Exception {
        FakeAndroidKeyStore.install();
        StubServer server = StubServer.shared();
        server.useAsAppHosts();
        System.out.println("Stand-in at " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a7e21d04b68");

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.split(";")) {
            if (step.isBlank()) continue;
            String[] kv = step.split(":", 2);
            String[] target = kv[1].split("=", 2);
            View view = current.findViewById(current.getResources().getIdentifier(target[0], "id", app.getPackageName()));
            if (view == null) throw new IllegalStateException("No view " + target[0] + " on " + current.getClass().getSimpleName());
            if (kv[0].equals("type")) ((EditText) view).setText(target[1]);
            else view.performClick();
            System.out.println("> " + step);
            settle();
        }
    }

    private void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        current = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
    }

    /** Lets the app's work finish, follows the activity it starts, and shows the screen. */
    private void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                return;
            }
        }
        show();
    }

    private void show() {
        String name = current.getClass().getSimpleName();
        System.out.println("== " + name);
        View root = current.getWindow().getDecorView();
        print(root, "  ");
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/screen-" + name + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  (screenshot " + file + ")");
        } catch (Exception | LinkageError e) {
            System.out.println("  (no screenshot: " + e + ")");
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText edit) {
            System.out.println(indent + "[" + (edit.getText().length() > 0 ? edit.getText() : edit.getHint()) + "]");
        } else if (v instanceof TextView text && text.getText().length() > 0) {
            System.out.println(indent + text.getText());
        }
        if (v instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
