/*
 * Contract for objects that report their type name as a string.
 */
package com.calvofen.sdk.json;

public interface InterfaceEvent {
    String getType();
}
