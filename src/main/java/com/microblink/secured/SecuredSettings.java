package com.microblink.secured;

/**
 * Marks recognizer settings whose recognizer is available only under a licence.
 */
public interface SecuredSettings {
}
