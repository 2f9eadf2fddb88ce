package com.calvofen.uxkit.activities;

import android.app.Activity;

/**
 * Parent of the apps' conference activities, kept for the deprecated toolkit one.
 */
public class CalvofenAppCompatActivity extends Activity {
}
