package com.calvofen.uxkit.application;

import android.app.Application;

/**
 * Parent of the apps' application class, kept for the deprecated toolkit one.
 */
public abstract class CalvofenApplication extends Application {
}
