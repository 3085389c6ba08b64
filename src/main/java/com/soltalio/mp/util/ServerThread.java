package com.soltalio.mp.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.soltalio.mp.activity.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serves one client at a time over TCP on Global.server_port. run() blocks until stop() ends the
 * accept loop, so it needs a thread of its own.
 */
public class ServerThread implements Runnable {

	private final static String TAG = "MP.util.ServerThread";
	
	private MainActivity main;
	
	private Handler handler = new Handler();
	
	public static String server_ip = ""; // IP Address of the Server
    public String client_ip; // IP Address of the Client
    private String server_status;
    
    // Signals
    private volatile boolean host = false; // keeps the server loop running
    
    // Client Connection
    private volatile int is_connected = 0; // 0: not connected, 1: connection is established, -1: disconnected
    
    // Socket things
    private ServerSocket server_socket = null;
    private Socket client_socket = null;
    private PrintWriter outbound = null;
    private BufferedReader inbound = null;
    
    // Messages
    public Queue<String> inc_message = new ConcurrentLinkedQueue<String>();
    
	public void setup(MainActivity _main) {
		main = _main;
	}
    
	public boolean is_active() {
		return host;
	}
	
	public int n_clients() {
		// At most one client is held, counted while its socket is set.
		return (client_socket != null)? 1: 0;
	}
	
	@Override
	public void run() {
		host = true;
		prepare();
	}
	
	/* Drop the current client
	 * 
	 * The server stays active
	 */ 
	public void disconnect() {
		// Ends only the inner read loop; while host stays true the outer loop goes back to
		// accept() for the next client.
		is_connected = -1;
		wake();
	}
	
	/* Complete shutdown
	 * 
	 */
	public void stop() {
		// Sent before is_connected changes, since send() drops anything once is_connected is not
		// 1.
		if(host && client_socket != null) send("DISCONNECT");
		host = false;
		is_connected = -1;
		wake();
		try {
			if(server_socket != null) server_socket.close(); // frees the port: accept() stops waiting
		} catch(IOException e) {
			Log.v(TAG,"IOException at closing server");
		}
	}
	
	/* Ends the loop's blocking readLine: it reads the end of the stream
	 */
	private void wake() {
		try {
			// Read once into a local, so the loop setting client_socket to null between the check
			// and the call cannot throw here.
			Socket socket = client_socket;
			if(socket != null) socket.shutdownInput();
		} catch(IOException e) {}
	}
	
	private void set_status(String status) {
		server_status = status;
		
		Log.v(TAG,status);
	}
	
	/* Send a message to the client
	 * 
	 * Only sent while a client is connected
	 */
	public void send(String msg) {
		if(is_connected == 1) {
			outbound.println(msg);
			outbound.flush();
			
			Log.v(TAG,"outbound msg from server: "+msg);
		}
	}
	
	/* Send a score to the client. A new song is
	 * announced with the SCORENEXT prefix
	 */
	public void send_score(String score, boolean _new_song) {
		String msg = _new_song? "SCORENEXT:" + score : "SCORE:" + score;
		send(msg);
	}
	
	private void prepare() {
    	try {
    		server_ip = get_host_ip_address();
    		set_status("Listening on IP: "+server_ip);
			
			server_socket = new ServerSocket(Global.server_port); 
    	} catch(IOException e) {
			Log.v(TAG,"Could not use port 8101");
    		e.printStackTrace();
    		return;
    	}
    	
		while(host) {
			try {
				// Blocks until a client connects; stop() closing server_socket makes this throw,
				// which leaves the loop.
				client_socket = server_socket.accept();
				set_status("Connected.");
				
				client_ip = client_socket.getInetAddress().toString();
				outbound = new PrintWriter(client_socket.getOutputStream(), true);
				inbound = new BufferedReader(new InputStreamReader(client_socket.getInputStream()));
				
				// Set only after both streams exist, so send() never reaches a null outbound.
				is_connected = 1;
			} catch(IOException e) {
				Log.v(TAG,"Error in establishing streams");
				e.printStackTrace();
				break;
			}
			
			send_score(main.file_manager.get_json_from_current_score(),false);
			
			while(is_connected == 1) {
				try {
					String line = inbound.readLine(); // blocks until a line comes; null: the client closed its connection
					if(line != null && !line.equals("DISCONNECT")) {
						// Adding this to the message queue
						inc_message.add(line);
						
						// The Handler is bound to the Looper of the thread that built this object,
						// so the queue is processed there, never on this socket thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								main.canvasView.process_network_queue();
							}
						});
					}
					else is_connected = -1; // DISCONNECT or the end of the stream: ended here, as the UI, later, could drop the next client
				} catch(IOException e) {
					Log.v("ServerService","Connection with remote lost while waiting for input or closing sockets");
					e.printStackTrace();
					is_connected = -1;
				}
			}
			
			try {
			    Log.d(TAG, "Closing ports and streams of client");
				outbound.close();
				inbound.close();
			    client_socket.close();
			    client_socket = null; // n_clients relies on this
			} catch(IOException e) {
				Log.v(TAG,"IOException at closing client");
				e.printStackTrace();
			}
		}
		
		try {
			Log.d(TAG, "Closing ports and streams of server");
			server_socket.close();
			server_socket = null;
	    } catch(IOException e) {
			Log.v(TAG,"IOException at closing server");
			e.printStackTrace();
	    }
	}
	
	public String get_host_ip_address() {
		WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = wifi.getConnectionInfo();
		
		
		return intToIP(mWifiInfo.getIpAddress());
	}
	
	/**
	 * The Wi-Fi address comes lowest byte first: 0x0101A8C0 gives 192.168.1.1.
	 */
	private String intToIP(int i) {

	       return  ( i & 0xFF)+ "." +
	       (( i >> 8 ) & 0xFF) + "." +
	       ((i >> 16 ) & 0xFF) + "." +
	       ( i >> 24 & 0xFF ) ;
	}
	
}
