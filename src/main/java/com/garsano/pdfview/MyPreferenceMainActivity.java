package com.garsano.pdfview;

import android.os.Bundle;

import b.b.c.l;
import b.n.b.c0;
import b.n.b.k0;

import app.pdf.MainPreferenceFragment;

/**
 * Uses android.R.id.content as the container for MainPreferenceFragment; no layout is set.
 */
public class MyPreferenceMainActivity extends l {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c0 fm = q();
        k0 ft = new b.n.b.a_2(fm);
        ft.e(android.R.id.content, new MainPreferenceFragment());
        ft.c();
    }

}
