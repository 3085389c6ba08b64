package com.soltalio.mp.util;

/**
 * server_port is used by ClientThread for both the probe and the game connection.
 */
public class Global {

    // Global Enumeration
    public enum TapState {
                        Off,  // Not touching the screen
                        Wait, // Touching but can't decide whether it's a tap or a move
                        Move, // It's determined to be a move, not a tap.
                    Timeout   // TapState.Wait times out and goes directly into Move mode.
    }

    // Constants
    public static final int server_port = 8101;

}
