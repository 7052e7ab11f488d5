/*
 * Shows on a button press whether the device is reported vulnerable, with ads and analytics around
 * the verdict. The click handler reads the build time through getSystemProperty, then getDatos
 * sends the cleaned model name to a server, and llamada cuts the reply down to a date kept in
 * fvalido. After a random delay the handler reads fvalido: if it holds a date, compruebad compares
 * it with the build time; otherwise, or when that test fails, the Android version and security
 * patch level decide. Every verdict is logged to Firebase Analytics through the shared bundle, and
 * publi records whether the interstitial ad was shown.
 */
package com.welmeria.krackscanner;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    /**
     * Set to the error text when the server request fails.
     */
    String devuelto="0";
    Button miboton;
    TextView texto,comprobar;
    ProgressBar progreso;
    JSONArray ja;
    LinearLayout layout;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Shared analytics parameters: model and patch level are set once in onCreate, and
     * CONTENT_TYPE is overwritten with each verdict before it is logged.
     */
    Bundle bundle;
    private InterstitialAd mInterstitialAd;
    /**
     * Starts at 0 and becomes 1 once the interstitial has been shown, so the retries after the
     * verdict are only scheduled while it is still 0.
     */
    int publi=0;

    boolean estado=false;
    String mimodelo="";
    /**
     * Empty until the server response arrives and llamada stores its ten-character date slice
     * here.
     */
    String fvalido="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = new Bundle();
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Obtain the FirebaseAnalytics instance.

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Build.MODEL);
        // Build.VERSION.SECURITY_PATCH exists only from API 23 (M), so older devices get a
        // placeholder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, Build.VERSION.SECURITY_PATCH);

        }
        else{

            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "DESCONOCIDO");

        }
        // The ad is requested at start-up so it has time to load before the verdict is shown.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        miboton=findViewById(R.id.boton);
        comprobar=findViewById(R.id.comprobar);
        texto=findViewById(R.id.texto);
        progreso=findViewById(R.id.indeterminateBar);
        layout=findViewById(R.id.wad);

        progreso.setVisibility(View.INVISIBLE);

        miboton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The property holds the build time in epoch seconds as text; it is parsed to a
                // long only when a server date is compared.
                String fechaCompilacion=getSystemProperty("ro.build.date.utc");
                mimodelo=Build.MODEL;
                // Procesando..
                miboton.setEnabled(false);
                miboton.setVisibility(View.INVISIBLE);
                // An invisible view still takes layout space, so its height is also shrunk to one
                // pixel.
                miboton.setHeight(1);
                progreso.setVisibility(View.VISIBLE);
                // The request runs asynchronously; its result reaches fvalido only through the
                // response callback.
                getDatos();

                // The verdict is read after 1250 to 1750 ms, so it uses the server date only if
                // the response arrived within that delay; otherwise fvalido is still empty and the
                // patch-level test decides.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            publi=1;
                        }
                        progreso.setVisibility(View.INVISIBLE);
                        // An empty fvalido fails this test; a ten-character slice such as
                        // "2017-10-16" passes.
                        if (fvalido.length()>6){

                            // For fvalido "2017-10-16" and a build time of 1510000000 (November
                            // 2017), the server date is earlier than the build, so the device is
                            // reported not vulnerable.
                            if (compruebad(fvalido,Long.parseLong(fechaCompilacion))){
                                comprobar.setTextColor(Color.GREEN);
                                comprobar.setTypeface(Typeface.DEFAULT_BOLD);
                                comprobar.setText(getString(R.string.novuln));
                                texto.setText(getString(R.string.descnovuln));
                                texto.setVisibility(View.VISIBLE);
                                texto.setMovementMethod(new ScrollingMovementMethod());
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "DBNo Vulnerable");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            }
                            else{
                                // Below API 23 there is no patch level to read, so the
                                // older-version message is shown.
                                if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M){
                                    miboton.setEnabled(false);
                                    miboton.setVisibility(View.INVISIBLE);
                                    comprobar.setTextColor(Color.RED);
                                    comprobar.setTypeface(Typeface.DEFAULT_BOLD);
                                    comprobar.setText(getString(R.string.desc));
                                    texto.setText(getString(R.string.descvulni));
                                    texto.setVisibility(View.VISIBLE);
                                    texto.setMovementMethod(new ScrollingMovementMethod());
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Antiguo");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


                                }
                                else{
                                    String parche=Build.VERSION.SECURITY_PATCH;
                                    // The patch string is "YYYY-MM-DD"; "2017-11-05" becomes
                                    // 20171105, which is above 20171005 and so is reported not
                                    // vulnerable.
                                    String parcheNumero=parche.substring(0,4)+parche.substring(5,7)+parche.substring(8,10);
                                    if (Integer.parseInt(parcheNumero)<=20171005){
                                        comprobar.setTextColor(Color.RED);
                                        comprobar.setTypeface(Typeface.DEFAULT_BOLD);
                                        comprobar.setText(getString(R.string.vuln));
                                        texto.setText(getString(R.string.descvuln));
                                        texto.setVisibility(View.VISIBLE);
                                        texto.setMovementMethod(new ScrollingMovementMethod());
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Vulnerable");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                    }
                                    else{
                                        comprobar.setTextColor(Color.GREEN);
                                        comprobar.setTypeface(Typeface.DEFAULT_BOLD);
                                        comprobar.setText(getString(R.string.novuln));
                                        texto.setText(getString(R.string.descnovuln));
                                        texto.setVisibility(View.VISIBLE);
                                        texto.setMovementMethod(new ScrollingMovementMethod());
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "No Vulnerable");
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                    }

                                }
                            }

                        }
                        else{
                            // The same version and patch decision as above, used when no server
                            // date arrived in time.
                            if (Build.VERSION.SDK_INT <Build.VERSION_CODES.M){
                                miboton.setEnabled(false);
                                miboton.setVisibility(View.INVISIBLE);
                                comprobar.setTextColor(Color.RED);
                                comprobar.setTypeface(Typeface.DEFAULT_BOLD);
                                comprobar.setText(getString(R.string.desc));
                                texto.setText(getString(R.string.descvulni));
                                texto.setVisibility(View.VISIBLE);
                                texto.setMovementMethod(new ScrollingMovementMethod());
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Antiguo");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


                            }
                            else{
                                String parche=Build.VERSION.SECURITY_PATCH;
                                String parcheNumero=parche.substring(0,4)+parche.substring(5,7)+parche.substring(8,10);
                                if (Integer.parseInt(parcheNumero)<=20171005){
                                    comprobar.setTextColor(Color.RED);
                                    comprobar.setTypeface(Typeface.DEFAULT_BOLD);
                                    comprobar.setText(getString(R.string.vuln));
                                    texto.setText(getString(R.string.descvuln));
                                    texto.setVisibility(View.VISIBLE);
                                    texto.setMovementMethod(new ScrollingMovementMethod());
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Vulnerable");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                }
                                else{
                                    comprobar.setTextColor(Color.GREEN);
                                    comprobar.setTypeface(Typeface.DEFAULT_BOLD);
                                    comprobar.setText(getString(R.string.novuln));
                                    texto.setText(getString(R.string.descnovuln));
                                    texto.setVisibility(View.VISIBLE);
                                    texto.setMovementMethod(new ScrollingMovementMethod());
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "No Vulnerable");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                }

                            }

                        }


                        // With the extra increment inside the body, i takes the values 0 and 2, so
                        // the body runs twice and schedules up to two retries one second later
                        // while publi is 0.
                        for (int i=0;i<=3;i++){

                            if (publi==0){
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (mInterstitialAd.isLoaded()) {
                                            mInterstitialAd.show();

                                            publi=1;
                                        }
                                    }
                                }, 1000);
                            }
                            i++;
                        }
                    }
                }, (long) (1250+Math.random()*500));

            }
        });




    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that offers the about and help entries handled below.
        getMenuInflater().inflate(R.menu.game_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean devuelto = true;
        // The about entry shows a toast, the help entry opens MainActivity2, and any other item is
        // left to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.about:
                Toast.makeText(MainActivity.this,getString(R.string.creado),Toast.LENGTH_SHORT).show();
                break;
            case R.id.ayuda:
                startActivity(new Intent(getApplicationContext(), MainActivity2.class));

                break;
            default:
                devuelto = super.onOptionsItemSelected(item);
                break;
        }
        return devuelto;
    }

    /**
     * Calls the static get(String) of the hidden android.os.SystemProperties class by reflection,
     * with a null receiver because it is static; any failure is printed and null is returned.
     */
    public String getSystemProperty(String name){
        String value=null;
        try {
            Class myClass = Class.forName("android.os.SystemProperties");
            Method get= myClass.getMethod("get", String.class);
            value=(String) get.invoke(null,name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Keeps characters 10 to 19 of the first array element, the ten-character slice that
     * compruebad parses as "yyyy-MM-dd". Elements of fewer than 20 characters leave fvalido
     * unchanged.
     */
    public void llamada() {

        try {
            if (ja.getString(0).length()>=20){
                fvalido=ja.getString(0).substring(10,20);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void getDatos() {

        // Each of these characters is removed from the model name before it goes into the query
        // string.
        String remove="-_ ";

            // For each character to remove, the whole model name is scanned and every occurrence
            // is deleted, so "SM-G930F" becomes "SMG930F" and "Pixel 2" becomes "Pixel2".
            for (int i=0;i<remove.length();i++){

                for (int n=0;n<mimodelo.length();n++){
                    if (mimodelo.charAt(n)==remove.charAt(i)){

                    mimodelo=mimodelo.substring(0,n)+mimodelo.substring(n+1);
                    // Stepping back re-checks the position that the next character has just
                    // shifted into, so two removable characters in a row are both deleted.
                    n--;

                    }

                }

            }

        // The server address comes from the "servidor" setting in the "ajustes" preferences, with
        // a default address when it is unset, and the cleaned model is appended as the model
        // parameter.
        String URL = getSharedPreferences("ajustes", MODE_PRIVATE).getString("servidor", "https://scanner.example/krack.php")+"?model="+mimodelo;

        RequestQueue queue = Volley.newRequestQueue(this);

        // A GET request whose reply must be a JSON array; its first element carries the date that
        // llamada extracts.
        JsonArrayRequest peticion = new JsonArrayRequest(Request.Method.GET,
                URL, null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // The array is kept in ja because llamada reads its first element from
                        // that field.
                        ja = response;
                        llamada();

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure fvalido is left unchanged, so the verdict falls back to the
                        // version and patch test.
                        devuelto = "ERROR " + error;

                    }

                });

        // Adding to the queue starts the request; the listeners run later on the main thread.
        queue.add(peticion);

    }

    /**
     * Returns true when the server date, taken as midnight in the device's default time zone, is
     * not later than the build time given in epoch seconds.
     */
    public boolean compruebad(String server, long fechaCompilacion) {

        long serverdate;
        SimpleDateFormat df;
        // The pattern matches the ten-character slice stored by llamada, such as "2017-10-16".
        df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = df.parse(server);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Server date in epoch seconds, compared with the build date
        serverdate = date.getTime() / 1000;

        // A server date equal to the build time also counts as true.
        if (serverdate<=fechaCompilacion){
            return true;
        }
        else{
            return false;
        }

    }

}
