/*
 * Holds an int buffer of the given length, a position and a gain.
 */
package com.soltalio.mp.synthesizer;

class Alpas {
    int[] aux;
    int buf_cur;
    int gain;

    Alpas(int length) {
        aux = new int[length];
    }
}
