/*
 * Checks the verdicts end to end: a ServidorFechas child process serves model dates for the whole
 * class, and each case sets model, build time, patch, API level and server URL, builds
 * MainActivity and presses its button through Lanzador.pulsarYEsperar. veredicto then checks the
 * verdict text, its colour, the description and the single analytics event the Firebase stub
 * logged. Other cases cover the interstitial, the About toast and the help screen.
 */
package com.welmeria.krackscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Build times: 2017-12-01 and 2017-10-01, in epoch seconds as ro.build.date.utc holds them.
    static final String DICIEMBRE = "1512086400", OCTUBRE = "1506816000";
    /**
     * One server process for the whole class, started before the first test and killed after the
     * last.
     */
    static Process servidor;
    static String url;

    @BeforeClass
    public static void arrancarServidor() throws Exception {
        // Runs the server's source file with the java launcher; the working directory must be the
        // project root, as this path and the server's modelos.txt path are relative, and port 0
        // lets the OS pick a free port.
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/servidor/ServidorFechas.java", "0").redirectErrorStream(true).start();
        // Blocks until the server prints its address, which it does only after start(), so it
        // listens before any test; if startup fails, the line holds no http, indexOf gives -1 and
        // substring throws.
        String linea = new BufferedReader(new InputStreamReader(servidor.getInputStream())).readLine();
        url = linea.substring(linea.indexOf("http"));
    }

    @AfterClass
    public static void pararServidor() {
        servidor.destroy();
    }

    /** Presses the button as a user would and lets the answer, then the delayed check, run. */
    MainActivity comprobar(String modelo, String fecha, String parche, int sdk, String servidor) throws Exception {
        ShadowBuild.setModel(modelo);
        ShadowSystemProperties.override("ro.build.date.utc", fecha);
        ShadowBuild.setVersionSecurityPatch(parche);
        RuntimeEnvironment.getApplication().getSharedPreferences("ajustes", 0).edit().putString("servidor", servidor).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The real level comes back after the press because one test calls comprobar several
        // times, and each next activity must again be built under it.
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Cleared so that veredicto's count of exactly one FirebaseAnalytics event sees only this
        // press.
        ShadowLog.clear();
        Lanzador.pulsarYEsperar(a);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        return a;
    }

    void veredicto(MainActivity a, int texto, int descripcion, int color, String tipo) {
        TextView comprobar = a.findViewById(R.id.comprobar);
        assertEquals(a.getString(texto), comprobar.getText().toString());
        assertEquals(color, comprobar.getCurrentTextColor());
        assertEquals(a.getString(descripcion), ((TextView) a.findViewById(R.id.texto)).getText().toString());
        List<ShadowLog.LogItem> eventos = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, eventos.size());
        String evento = eventos.get(0).msg;
        // The stub logs keys in the bundle's order, so each is matched with contains; the padding
        // spaces make the type exact, so Vulnerable doesn't match No Vulnerable, nor No Vulnerable
        // match DBNo Vulnerable.
        assertTrue(evento, evento.startsWith("select_content ") && (evento + " ").contains(" content_type=" + tipo + " "));
        assertTrue(evento, evento.contains("item_name=" + Build.MODEL) && evento.contains("item_id=" + Build.VERSION.SECURITY_PATCH));
    }

    @Test
    public void servidorConoceElModeloYLaCompilacionEsPosterior() throws Exception {
        // The data file holds SMG950F: only the stripped model finds its date, and the patch level
        // alone would say vulnerable.
        MainActivity a = comprobar("SM-G950F", DICIEMBRE, "2017-09-01", 35, url);
        assertEquals("2017-11-01", a.fvalido);
        // The DB prefix is the type logged when the server date decided; the patch-level cases log
        // plain names.
        veredicto(a, R.string.novuln, R.string.descnovuln, Color.GREEN, "DBNo Vulnerable");
    }

    @Test
    public void sinFechaDelServidorDecideElNivelDeParche() throws Exception {
        String cerrado;
        // Binding port 0 and closing the socket when the try ends leaves a port with nothing
        // listening, so requests to cerrado are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            cerrado = "http://127.0.0.1:" + s.getLocalPort() + "/krack.php";
        }
        // Server date newer than the build
        veredicto(comprobar("SM-G950F", OCTUBRE, "2017-10-05", 35, url), R.string.vuln, R.string.descvuln, Color.RED, "Vulnerable");
        veredicto(comprobar("SM-G950F", OCTUBRE, "2017-10-06", 35, url), R.string.novuln, R.string.descnovuln, Color.GREEN, "No Vulnerable");
        veredicto(comprobar("SM-G950F", OCTUBRE, "2017-10-06", 22, url), R.string.desc, R.string.descvulni, Color.RED, "Antiguo");
        // Model unknown to the server: [null]
        MainActivity a = comprobar("Nokia 3", DICIEMBRE, "2017-10-06", 35, url);
        // [null] leaves fvalido empty, so the patch level decides.
        assertEquals("", a.fvalido);
        veredicto(a, R.string.novuln, R.string.descnovuln, Color.GREEN, "No Vulnerable");
        veredicto(comprobar("Nokia 3", DICIEMBRE, "2017-10-06", 22, url), R.string.desc, R.string.descvulni, Color.RED, "Antiguo");
        // First element too short to hold the date slice: ["2017-11-01"]
        HttpServer corto = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] respuesta = "[\"2017-11-01\"]".getBytes();
        // Serves a one-element array whose element is a bare string, not the object the date
        // server sends.
        corto.createContext("/krack.php", x -> {
            x.sendResponseHeaders(200, respuesta.length);
            x.getResponseBody().write(respuesta);
            x.close();
        });
        corto.start();
        a = comprobar("SM-G950F", DICIEMBRE, "2017-10-05", 35, "http://127.0.0.1:" + corto.getAddress().getPort() + "/krack.php");
        corto.stop(0);
        // With no date taken, the December build doesn't help: patch 2017-10-05 still gives
        // vulnerable.
        assertEquals("", a.fvalido);
        veredicto(a, R.string.vuln, R.string.descvuln, Color.RED, "Vulnerable");
        // Server unreachable
        a = comprobar("SM-G950F", DICIEMBRE, "2017-10-05", 35, cerrado);
        // A refused connection leaves devuelto starting with ERROR, and the patch level decides.
        assertTrue(a.devuelto.startsWith("ERROR"));
        veredicto(a, R.string.vuln, R.string.descvuln, Color.RED, "Vulnerable");
    }

    @Test
    public void elInterstitialSeMuestraUnaVezTrasComprobar() throws Exception {
        MainActivity a = comprobar("Nokia 3", DICIEMBRE, "2017-10-06", 35, url);
        // The ad stub logs a show only while loaded and then clears that state, so exactly one
        // line means one showing.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals(1, a.publi);
    }

    /** Picks an item of the options menu as the app inflates it. */
    MainActivity elegir(int item) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(a);
        // Passing a RoboMenu lets the app inflate its own menu into it, so findItem finds the ids;
        // true means the item was handled.
        a.onCreateOptionsMenu(menu);
        assertTrue(a.onOptionsItemSelected(menu.findItem(item)));
        return a;
    }

    @Test
    public void acercaDeMuestraCreado() {
        MainActivity a = elegir(R.id.about);
        assertEquals(a.getString(R.string.creado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ayudaAbreLaPantallaDeAyuda() {
        MainActivity a = elegir(R.id.ayuda);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), intent.getComponent().getClassName());
        MainActivity2 ayuda = Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
        assertEquals(a.getString(R.string.textoayuda), ((TextView) ayuda.findViewById(R.id.textoayuda)).getText().toString());
    }
}
