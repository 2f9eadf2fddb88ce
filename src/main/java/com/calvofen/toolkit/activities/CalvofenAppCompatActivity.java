package com.calvofen.toolkit.activities;

/**
 * DO NOT USE ANYMORE, use the com.calvofen.uxkit equivalent instead.
 */
@Deprecated
public class CalvofenAppCompatActivity extends com.calvofen.uxkit.activities.CalvofenAppCompatActivity {

}
