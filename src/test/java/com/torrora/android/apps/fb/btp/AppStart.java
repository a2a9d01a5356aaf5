package com.torrora.android.apps.fb.btp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the launcher activity is resolved from the manifest, started
 * and left to settle; then the screen's visible text is printed and a screenshot is written to
 * target/start-screen.png. The stand-in server is started first where none runs.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(BTPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(context, info.activityInfo.name);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);

        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        Screen.settle(Long.getLong("settle.millis", 3000));

        System.out.println("=== " + info.activityInfo.name + " ===");
        System.out.print(Screen.visibleText(activity.getWindow().getDecorView()));
        System.out.println("=== screenshot: " + Screen.save(activity, "start-screen").getAbsolutePath() + " ===");
    }
}
