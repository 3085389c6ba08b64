/*
 * Runs the app's two-player link over Wi-Fi and the Android dialogs around it. The device either
 * hosts through a ServerThread or joins through a ClientThread, and the public checks here keep it
 * from doing both at once. To join, scan_ip starts one probing ClientThread for each address in
 * the local /24 range. Their results come back through add_ip or no_ip, each of which posts one
 * message to mProgressHandler. When the count is reached, finish_scan_ip turns the collected hosts
 * into a pick list. sync_command then sends game commands over whichever link is active.
 */
package com.soltalio.mp.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.soltalio.mp.R;
import com.soltalio.mp.activity.MainActivity;

import java.util.ArrayList;

public class NetworkManager {
    private static final String TAG = "MP.util.NetworkManager";

    /**
     * The link objects are public, and at most one is meant to be active at a time: to_host
     * returns early while joining, and to_join returns early while hosting.
     */
    public ServerThread server = null;
    public ClientThread client = null;

    private MainActivity main;
    /**
     * During a scan, ip_alist collects the responding hosts. finish_scan_ip then copies them into
     * ip_list, the array that the Join dialog shows and that its click handler indexes.
     */
    private ArrayList<String> ip_alist = null;
    private String[] ip_list = null;
    private AlertDialog join_dialog = null;

    /**
     * Counts the addresses that have reported during the current scan. It is reset by scan_ip and
     * is only written to the log.
     */
    private int ip_cnt;
    private ProgressDialog mProgressDialog;
    private int mProgress;
    private int maxProgress = 100;
    /**
     * The Handler is built without an explicit Looper, so it is bound to the thread that creates
     * this object, and handleMessage runs there even when add_ip or no_ip is called from probe
     * threads. Each message advances the bar by one. The message that arrives once mProgress
     * equals maxProgress closes the dialog instead. For a scan, openProgressDialog posts 1 message
     * and the 256 addresses post 1 each: after 256 messages mProgress reaches 256, and the 257th
     * ends the scan.
     */
    private Handler mProgressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mProgress >= maxProgress) {
                mProgressDialog.dismiss();
                finish_scan_ip();
            } else {
                mProgress++;
                //设置进度条每次自增的数值
                mProgressDialog.incrementProgressBy(1);
            }
        }
    };

    public void setup(MainActivity main) {
        this.main = main;
    }

    public void stop() {
        if (server != null)
            server.stop();
        if (client != null)
            client.stop();
    }

    public void disconnect() {
        if (server != null)
            server.disconnect();
        if (client != null)
            client.disconnect();
    }

    public boolean is_hosting() {
        if (server != null) {
            if (server.is_active()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when not hosting, which tells that case apart from hosting with 0 clients.
     */
    public int get_n_client() {
        if (!is_hosting())
            return -1;
        return server.n_clients();
    }

    public boolean is_joining() {
        if (client != null) {
            if (client.is_active()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses a server that is already active instead of starting a second one. Either way it shows
     * the host dialog, so a repeat call just shows the status again.
     */
    public void to_host() {
        if (is_joining())
            return;
        if (!is_hosting()) {
            server = new ServerThread();
            server.setup(main);
            Thread st = new Thread(server);
            st.start();
        }
        show_host_info();
    }

    public void show_host_info() {
        // Reads server without a null check, so this must only run after to_host has created it.
        // With 2 clients the title becomes "Current: 2 active clients."; with 1 client there is no
        // "s".
        String msg = "IP address: " + server.get_host_ip_address();
        String title;
        if (server.n_clients() == 0) {
            title = "Listening...";
        }
        else {
            title = "Current: " + server.n_clients() + " active client";
            if (server.n_clients() > 1) {
                title += "s";
            }
            title += ".";
        }
        new AlertDialog.Builder(main)
        .setTitle("Host")  //设置对话框标题
        .setMessage("\n" + msg + "\n\n" + title + "\n")  //设置显示的内容
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {//添加确定按钮
            @Override
            public void onClick(final DialogInterface dialog, int which) {//确定按钮的响应事件
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        })
        .setNegativeButton("Disconnect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // Disconnect calls stop() on the server, the same call that NetworkManager.stop
                // makes, not disconnect().
                server.stop();
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        })
        .show();
    }

    /**
     * Does nothing while hosting. While joining it only shows the connection status; otherwise it
     * starts a scan, and the Join list appears once the scan finishes.
     */
    public void to_join() {
        if (is_hosting())
            return;
        if (is_joining()) {
            show_post_join_info();
        }
        else {
            show_pre_join_info(true);
        }
    }

    private void scan_ip() {
        ip_alist = new ArrayList<>();
        ip_list = null;
        ip_cnt = 0;
        String ip = get_host_ip_address();
        String str = ip.substring(0, ip.lastIndexOf(".") + 1);
        openProgressDialog(256);
        for (int i=0; i<256; i++) {
            // The device's own address is counted as done without being probed, so that the
            // progress count still reaches 256.
            if (ip.equals(str + i)) {
                ip_cnt ++;
                mProgressHandler.sendEmptyMessage(0);
                continue;
            }
            ClientThread ci = new ClientThread(true, str + i);
            ci.setup(main);
            Thread st = new Thread(ci);
            st.start();
        }
    }

    /**
     * Each responding address adds one to the count and one progress message, and its address is
     * added to ip_alist.
     */
    public void add_ip(String ip) {
        Log.v(TAG, "cnt: " + ip_cnt + ", add ip: " + ip);
        ip_cnt ++;
        mProgressHandler.sendEmptyMessage(0);
        ip_alist.add(ip);
    }

    /**
     * An address that did not respond only moves the progress on.
     */
    public void no_ip(String ip) {
        ip_cnt ++;
        mProgressHandler.sendEmptyMessage(0);
    }

    /**
     * Runs on the Handler's thread once every address has reported, then reopens the Join dialog
     * on the non-scanning path.
     */
    private void finish_scan_ip() {
        Log.v(TAG, "finish_scan_ip");
        String ip[] = new String[ip_alist.size()];
        for (int i=0; i<ip_alist.size(); i++)
            ip[i] = ip_alist.get(i);
        ip_list = ip;
        show_pre_join_info(false);
    }

    /**
     * With scan true this only starts the scan, and the dialog is built later when finish_scan_ip
     * calls back with false. With scan false it lists whatever the last scan found.
     */
    public void show_pre_join_info(boolean scan) {
        if (scan) {
            scan_ip();
        }
        else {
            AlertDialog.Builder build = new AlertDialog.Builder(main);
            build.setTitle("Join");
            build.setItems(ip_list, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Log.v(TAG, "to_join()");
                    // Picking a host replaces the client field with a new, non-probing
                    // ClientThread and starts it.
                    client = new ClientThread(false, ip_list[which]);
                    client.setup(main);
                    Thread st = new Thread(client);
                    st.start();
                    main.canvasView.hide_menu();
                    main.hideSystemUI();
                }
            });
            build.setPositiveButton("Input IP",new DialogInterface.OnClickListener() {//添加确定按钮
                @Override
                public void onClick(final DialogInterface dialog, int which) {//确定按钮的响应事件
                    input_ip();
                }
            });
            build.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {//添加返回按钮

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    main.canvasView.hide_menu();
                    main.hideSystemUI();
                }
            });
            build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    main.canvasView.hide_menu();
                    main.hideSystemUI();
                }
            });
            join_dialog = build.create();
            join_dialog.show();
        }
    }

    /**
     * Pre-fills the field with this device's subnet prefix and puts the cursor at the end, so that
     * only the last part of the address needs typing.
     */
    private void input_ip() {
        final EditText input;
        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle("Input IP address");
        //    Set up the input
        input = new EditText(main);
        input.setHint("IP address");
        String ip = get_host_ip_address();
        String str = ip.substring(0, ip.lastIndexOf(".") + 1);
        input.setText(str);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSelection(input.getText().length());
        builder.setView(input);
        //    Set up the buttons
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry cancels the dialog, which also fires the cancel listener. The
                // menu is hidden either way.
                if (input.getText().length() == 0) {
                    dialog.cancel();
                }
                else {
                    client = new ClientThread(false, input.getText().toString());
                    client.setup(main);
                    Thread st = new Thread(client);
                    st.start();
                }
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                main.canvasView.hide_menu();
                main.hideSystemUI();
            }
        });
        builder.show();
    }

    public void show_post_join_info() {
        // Assumes client is set, which to_join guarantees by calling this only when is_joining is
        // true.
        String msg = "Connecting to " + client.server_ip;
        new AlertDialog.Builder(main)
                .setTitle("Join")  //设置对话框标题
                .setMessage("\n" + msg + "\n")  //设置显示的内容
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {//添加确定按钮
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {//确定按钮的响应事件
                        main.canvasView.hide_menu();
                        main.hideSystemUI();
                    }
                })
                .setNegativeButton("Disconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        client.stop();
                        main.canvasView.hide_menu();
                        main.hideSystemUI();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        main.canvasView.hide_menu();
                        main.hideSystemUI();
                    }
                })
                .show();
    }

    /**
     * The server takes priority. If neither link is active, the command is dropped silently.
     */
    public void sync_command(String command) {
        if (server != null && server.is_active()) {
            server.send(command);
        }
        else if (client != null && client.is_active()) {
            client.send(command);
        }
    }

    /**
     * Uses the Wi-Fi connection's IPv4 address, so the scan prefix and the host display come from
     * the Wi-Fi interface.
     */
    public String get_host_ip_address() {
        WifiManager wifiManager = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
        return intToIP(mWifiInfo.getIpAddress());
    }

    private String intToIP(int ipaddr) {
        return ( ipaddr & 0xFF)+ "." + ((ipaddr >> 8 ) & 0xFF) + "." + ((ipaddr >> 16 ) & 0XFF) + "." + (ipaddr >> 24 & 0xff) ;
    }

    /**
     * Resets mProgress and posts the first handler message. That message is counted in the
     * handler's arithmetic, together with one message per scanned address.
     */
    private void openProgressDialog(final int max) {
        maxProgress = max;
        mProgressDialog = new ProgressDialog(main);
        mProgressDialog.setTitle("Scanning for hosts");
        //设置进度条当前值
        mProgressDialog.setProgress(0);
        //设置进度条为数字进度条格式
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        //设置进度条最大值
        mProgressDialog.setMax(max);
        mProgress = 0;
        mProgressHandler.sendEmptyMessage(0);
        mProgressDialog.show();
    }
}
