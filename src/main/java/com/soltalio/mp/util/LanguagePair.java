/*
 * Holds a string value paired with its translation, both package-private.
 */
package com.soltalio.mp.util;

public class LanguagePair {
    String value;
    String translation;
}
