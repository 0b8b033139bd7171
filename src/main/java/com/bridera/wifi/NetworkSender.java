package com.bridera.wifi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends messages to the cloud server named by ConfigStore's tcp_server_address ("host[:port]",
 * DEFAULT_PORT when no port is given), one TCP connection per request, on a thread of its own.
 * A request frame is cmd, seq, flag, body length and body; the answer frame is cmd, seq, the
 * server's code, body length and body (all ints big-endian). The callback runs once with retCode
 * 0, or -1 when the server cannot be reached, -2 when the timeout passes, -3 when the exchange
 * fails otherwise, -4 when the server answers a non-zero code (given as dataRetCode).
 */
public class NetworkSender {

    public static final int DEFAULT_PORT = 20120;

    static final long DEFAULT_TIMEOUT_MS = 15000;

    private final AtomicInteger nextSeq = new AtomicInteger(1);

    public NetworkSender() {
    }

    /** sendRequest with the default timeout. */
    public void sendShark(int cmd, BaseMessage request, BaseMessage responseTemplate, int flag,
            ResponseCallback callback) {
        sendRequest(cmd, request, responseTemplate, flag, callback, DEFAULT_TIMEOUT_MS);
    }

    public void sendRequest(final int cmd, final BaseMessage request, final BaseMessage responseTemplate,
            final int flag, final ResponseCallback callback, final long timeoutMs) {
        final int seq = nextSeq.getAndIncrement();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                exchange(cmd, seq, request, responseTemplate, flag, callback, timeoutMs);
            }
        }, "NetworkSender-" + cmd + "-" + seq);
        thread.setDaemon(true);
        thread.start();
    }

    private void exchange(int cmd, int seq, BaseMessage request, BaseMessage responseTemplate, int flag,
            ResponseCallback callback, long timeoutMs) {
        int retCode;
        int dataRetCode = 0;
        BaseMessage response = null;
        long deadline = System.currentTimeMillis() + timeoutMs;
        Socket socket = new Socket();
        try {
            String address = pelmelix.common.ConfigStore.get("tcp_server_address");
            int colon = address.lastIndexOf(':');
            String host = colon < 0 ? address : address.substring(0, colon);
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));

            socket.connect(new InetSocketAddress(host, port), (int) timeoutMs);
            socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));

            byte[] body = request.toByteArray();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(cmd);
            out.writeInt(seq);
            out.writeInt(flag);
            out.writeInt(body.length);
            out.write(body);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readInt();
            in.readInt();
            dataRetCode = in.readInt();
            byte[] answer = new byte[in.readInt()];
            in.readFully(answer);

            if (dataRetCode != 0) {
                retCode = -4;
            } else {
                if (responseTemplate != null) {
                    responseTemplate.readFrom(new JceInputStream(answer));
                    response = responseTemplate;
                }
                retCode = 0;
            }
        } catch (ConnectException | UnknownHostException e) {
            WifiLog.warn("NetworkSender", "cmd " + cmd + " unreachable: " + e);
            retCode = -1;
        } catch (SocketTimeoutException e) {
            WifiLog.warn("NetworkSender", "cmd " + cmd + " timeout");
            retCode = -2;
        } catch (IOException | RuntimeException e) {
            WifiLog.warn("NetworkSender", "cmd " + cmd + " failed: " + e);
            retCode = -3;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        callback.onFinish(cmd, seq, retCode, dataRetCode, response);
    }
}
