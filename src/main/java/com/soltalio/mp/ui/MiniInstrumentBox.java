/*
 * Declares a class with no fields or methods, so it holds no state.
 */
package com.soltalio.mp.ui;

public class MiniInstrumentBox {
}
