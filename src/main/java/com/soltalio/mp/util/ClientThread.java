/*
 * Runs a line-based TCP client on a worker thread, either as a short probe that checks whether a
 * server accepts connections on Global.server_port, or as a long-lived session. The session
 * connects, announces itself with NEW, then blocks on readLine, queuing each received line in
 * inc_message and posting a call to main.canvasView.process_network_queue on the handler's thread.
 * The shared is_connected flag drives the loop: stop() and disconnect() set a negative value and
 * unblock the read, so the loop ends and the socket is closed. setup() supplies the activity that
 * every callback uses, so it must come before run().
 */
package com.soltalio.mp.util;

import android.os.Handler;
import android.util.Log;

import com.soltalio.mp.activity.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ClientThread implements Runnable {
    private static final String TAG = "MP.util.ClientThread";
    private MainActivity main;

    // Multi-threading related
    public String  server_ip = "";  // Must have a default value.
    /**
     * Connection state: 0 before connecting or after a failed connect, 1 while connected, -1 after
     * stop(), end of stream or a read error, and -2 after disconnect(). The close step treats -1
     * and -2 differently.
     */
    private volatile int is_connected = 0;
    /**
     * Created on the thread that constructs this object, so posted runnables run on that thread's
     * Looper and not on the socket thread.
     */
    private Handler handler = new Handler();

    private Socket    socket = null;
    private PrintWriter outbound = null;
    private BufferedReader inbound = null;

    private boolean is_testing = false;
    /**
     * A concurrent queue, since the socket thread adds to it while other threads may read it.
     */
    public  Queue<String> inc_message = new ConcurrentLinkedQueue<String>();


    public ClientThread() {}
    public ClientThread(boolean is_testing, String target_ip) {
        this.is_testing = is_testing;
        this.server_ip = target_ip;
    }
    public void setup(MainActivity main) {
        this.main = main;
    }
    public boolean is_active() { return is_connected == 1; }

    public void run() {
        if(is_testing) { test(); }
        else { prepare(); }
    }
    /**
     * Ends the session from this side, so the close step still sends DISCONNECT.
     */
    public void stop() { is_connected = -1; wake(); }
    public void send(String message) {
        // Drops the message unless connected, so calls made before the connection is up or after
        // it ends do nothing.
        if(is_connected == 1) {
            outbound.println(message);
            outbound.flush();
        }
    }
    /**
     * The value -2 makes the close step skip sending DISCONNECT.
     */
    public void disconnect() { is_connected = -2; wake(); }
    // Ends the loop's blocking readLine: it reads the end of the stream.
    private void wake() {
        try {
            // Reads the field once, so the null check and the call use the same socket.
            Socket s = socket;
            if (s != null) s.shutdownInput();
        } catch (IOException e) {}
    }

    private void test() {
        try {
            InetAddress serverAddr = InetAddress.getByName(server_ip);
            socket = new Socket();
            // Waits at most 450 ms to connect; a timeout raises an IOException, and the address is
            // then reported through no_ip.
            socket.connect(new InetSocketAddress(serverAddr, Global.server_port), 450);
            outbound = new PrintWriter(socket.getOutputStream(), true);
            // If the server didn't reject because of time out, we're good, then break the connection.
            outbound.println("DISCONNECT");
            outbound.close();
            socket.close();
            // Notify the main thread.
            handler.post(new Runnable() {
                public void run() { main.network_manager.add_ip(server_ip); }
            });
        } catch(UnknownHostException e) {
            handler.post(new Runnable() {
                public void run() { main.network_manager.no_ip(server_ip); }
            });
        } catch(IOException e){
            // Catch the time out.
            handler.post(new Runnable() {
                public void run() { main.network_manager.no_ip(server_ip); }
            });
        }
    }

    private void prepare() {
        // An empty address means no server was chosen, so the thread ends without connecting or
        // notifying anyone.
        if(server_ip.equals("")) { return; }

        try {
            InetAddress serverAddr = InetAddress.getByName(server_ip);
            Log.v(TAG, "C: Connecting...");
            socket = new Socket(serverAddr, Global.server_port);
            outbound = new PrintWriter(socket.getOutputStream(), true);
            inbound = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Set only after the socket and both streams exist, so send() and the loop never see a
            // half-built connection.
            is_connected = 1;
        } catch (UnknownHostException e) {
            Log.v(TAG, "Unable to find: " + server_ip);
        } catch (IOException e) {
            Log.v(TAG, "Couldn't get I/O for the connection to: " + server_ip);
        }
        // Notify MP server.
        send("NEW");
        // Notify the main thread.
        if(is_connected == 1) handler.post(new Runnable() {
            public void run() { main.canvasView.notify_successful_join(); }
        });

        // Loop to receive messages.
        while( is_connected==1 ) {
            // Each pass blocks in readLine; the loop exits once is_connected leaves 1, whether
            // from end of stream, an I/O error, or stop() or disconnect() on another thread.
            try {
                if (socket != null) {
                    String line = inbound.readLine();  // blocks until a line comes; null: the connection is closed
                    // A null line with the state already negative came from wake(); the state is
                    // left as it is, so -2 still suppresses DISCONNECT.
                    if (line != null) {
                        inc_message.add(line);
                        // One callback is posted per line, and the line is queued first, so it is
                        // already in inc_message when the callback runs.
                        handler.post(new Runnable() {
                            public void run() {
                                main.canvasView.process_network_queue();
                            }
                        });
                    }
                    else if (is_connected == 1) { is_connected = -1; }
                }
            } catch (IOException e) {
                Log.v(TAG, "Inbound socket closed before response received");
                // This path still goes through the close step and sends DISCONNECT, because -1 is
                // not -2.
                is_connected = -1;
                e.printStackTrace();
            }
        }

        // Close the connection
        try {
            // The close step is skipped when the connection never came up (state 0), so the
            // streams, which are still null, are not touched.
            if (is_connected <= -1) {
                if(is_connected != -2)
                    outbound.println("DISCONNECT");
                inbound.close();
                outbound.close();
                socket.close();
                Log.v(TAG, "Client socket disconnected.");
            }
        } catch (IOException e) {}
    }
}
