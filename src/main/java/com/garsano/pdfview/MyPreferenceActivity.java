/*
 * Hosts SettingsFragment as the whole screen by replacing android.R.id.content in a single
 * fragment transaction during onCreate; the activity has no layout of its own.
 */
package com.garsano.pdfview;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.pdf.SettingsFragment;

public class MyPreferenceActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(android.R.id.content, new SettingsFragment());
        ft.commit();
    }
}
