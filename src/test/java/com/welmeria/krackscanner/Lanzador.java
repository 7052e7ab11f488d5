/*
 * Sets the device facts the check reads, each from a -D property or a default, then starts the
 * launcher activity, presses the button and prints the verdict, its colour, the description, the
 * About toast and the help text. Model, build time, patch and server are set before the activity
 * is built, while SDK_INT is overwritten only after setup, so creation runs under Robolectric's
 * own level. MainActivityTest drives every press through pulsarYEsperar too.
 */
package com.welmeria.krackscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in Robolectric as a user would and prints what the screen shows. It is not part
 * of the test run: mvn test -Dtest=Lanzador with, where given, -Dmodelo=SM-G950F
 * -Dfecha=(ro.build.date.utc, epoch seconds) -Dparche=2017-11-01 -Dsdk=26
 * -Dservidor=http://127.0.0.1:8099/krack.php
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void lanzar() throws Exception {
        ShadowBuild.setModel(System.getProperty("modelo", Build.MODEL));
        // 2017-12-01, a build time that a phone would have
        String fecha = System.getProperty("fecha", "1512086400");
        // Robolectric's shadow makes every SystemProperties read of ro.build.date.utc in this
        // process return fecha, in epoch seconds.
        ShadowSystemProperties.override("ro.build.date.utc", fecha);
        ShadowBuild.setVersionSecurityPatch(System.getProperty("parche", Build.VERSION.SECURITY_PATCH));
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("servidor") != null) {
            // Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the URL is stored before
            // the activity below is created.
            app.getSharedPreferences("ajustes", 0).edit().putString("servidor", System.getProperty("servidor")).commit();
        }
        Intent inicio = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = (MainActivity) iniciar(inicio);
        // Integer.getInteger reads the sdk property, falling back to the emulated level; only what
        // runs from the click on sees it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("sdk", Build.VERSION.SDK_INT));
        System.out.println("Dispositivo: " + Build.MODEL + ", compilado " + fecha
                + ", parche " + Build.VERSION.SECURITY_PATCH + ", API " + Build.VERSION.SDK_INT);

        pulsarYEsperar(a);
        TextView veredicto = a.findViewById(R.id.comprobar);
        // The colour prints as ARGB hex: Color.RED, 0xFFFF0000, shows as ffff0000.
        System.out.println("Veredicto: " + veredicto.getText() + " (color #" + Integer.toHexString(veredicto.getCurrentTextColor()) + ")");
        System.out.println("Descripción: " + ((TextView) a.findViewById(R.id.texto)).getText());

        shadowOf(a).clickMenuItem(R.id.about);
        System.out.println("Acerca de: " + ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.ayuda);
        // Robolectric only records the started intent instead of launching it, so iniciar builds
        // the help activity from it.
        Activity ayuda = iniciar(shadowOf(a).getNextStartedActivity());
        System.out.println("Ayuda: " + ((TextView) ayuda.findViewById(R.id.textoayuda)).getText());
    }

    /**
     * Presses the button; as on a phone, the server's answer (or its error) lands first, then the
     * delayed check.
     */
    static void pulsarYEsperar(MainActivity a) throws InterruptedException {
        a.findViewById(R.id.boton).performClick();
        // Polls until ja is set, devuelto leaves "0" or 10 seconds pass; each round runs the main
        // looper's due tasks, then sleeps 50 ms so work on other threads can go on, at most about
        // 200 rounds.
        for (long fin = System.currentTimeMillis() + 10000; a.ja == null && a.devuelto.equals("0")
                && System.currentTimeMillis() < fin; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances Robolectric's paused clock 2 seconds, running tasks posted with delays up to
        // that, which idle() alone never reaches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @SuppressWarnings("unchecked")
    private static Activity iniciar(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup().get();
    }
}
