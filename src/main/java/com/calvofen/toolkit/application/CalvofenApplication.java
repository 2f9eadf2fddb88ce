package com.calvofen.toolkit.application;

/**
 * DO NOT USE ANYMORE, use the com.calvofen.uxkit equivalent instead.
 */
@Deprecated
public abstract class CalvofenApplication extends com.calvofen.uxkit.application.CalvofenApplication {

}
