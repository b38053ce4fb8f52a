/*
 * Declares an empty public class with no fields or methods.
 */
package com.mivatra.mediaplayer;

public class CommonUtils {
}
