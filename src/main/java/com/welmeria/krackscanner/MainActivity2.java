/*
 * Does nothing beyond showing a layout: onCreate lets the superclass restore saved state first,
 * then inflates activity_main2, whose textoayuda view holds the help text.
 */
package com.welmeria.krackscanner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Help screen opened from the "ayuda" menu item: explains what the check does and what each
 * verdict means.
 */
public class MainActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
    }

}
