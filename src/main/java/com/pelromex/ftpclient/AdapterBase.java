/*
 * Declares an empty abstract class with no fields or methods to inherit.
 */
package com.pelromex.ftpclient;

public abstract class AdapterBase {
}
