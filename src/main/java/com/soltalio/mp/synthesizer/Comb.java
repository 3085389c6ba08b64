/*
 * Holds an int buffer of the given length, a position, a gain and the int fields g and z.
 */
package com.soltalio.mp.synthesizer;

class Comb {
    int[] aux;
    int buf_cur;
    int gain;
    int g;
    int z;

    Comb(int length) {
        aux = new int[length];
    }
}
