/*
 * Declares an activity with nothing beyond what AppCompatActivity provides.
 */
package com.cynorix.iptvsmarterstvbox.view.activity;

import android.support.v7.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
}
