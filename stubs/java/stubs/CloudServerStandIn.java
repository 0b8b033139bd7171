package stubs;

import com.bridera.wifi.BaseMessage;
import com.bridera.wifi.JceInputStream;
import com.bridera.wifi.NetworkSender;
import com.bridera.wifi.PasswordEntry;
import com.bridera.wifi.ReportItem;
import com.bridera.wifi.ReportRequest;
import com.bridera.wifi.ServerWifiItem;
import com.bridera.wifi.SharkRequest;
import com.bridera.wifi.SharkResponse;
import com.bridera.wifi.SharkWifiInfo;
import com.bridera.wifi.SsidUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the cloud server that NetworkSender talks to (tcp_server_address), on loopback.
 * Command 1202 (SharkRequest): answers a ServerWifiItem (customerType 1, the passwords, retryCount,
 * score) for each sent Wi-Fi whose bssid is in the data file stubs/cloud-hotspots.txt (bssid, ssid,
 * passwords; tab-separated), none for the rest. Command 3651 (ReportRequest): keeps the items,
 * prints what arrived and answers 0. Any other command is answered with code 1, an unreadable body
 * with code 2. Frames are NetworkSender's: request cmd, seq, flag, length, body; answer cmd, seq,
 * code, length, body.
 */
public class CloudServerStandIn {

    public static final String DATA_FILE = "stubs/cloud-hotspots.txt";
    static final int RETRY_COUNT = 3;
    static final int SCORE = 90;

    private final ServerSocket serverSocket;
    private final Map<String, String[]> hotspots = new HashMap<String, String[]>();
    private final List<ReportItem> reports = Collections.synchronizedList(new ArrayList<ReportItem>());
    private volatile long answerDelayMs = 0;

    private CloudServerStandIn(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] columns = line.split("\t");
            hotspots.put(columns[0].toLowerCase(), columns);
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::acceptLoop, "CloudServerStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts on NetworkSender's default port, where tcp_server_address without a port points. */
    public static CloudServerStandIn start() throws IOException {
        return start(NetworkSender.DEFAULT_PORT);
    }

    /** Starts on the given port; 0 takes a free one (see getPort). */
    public static CloudServerStandIn start(int port) throws IOException {
        return new CloudServerStandIn(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The report items received with command 3651 so far. */
    public List<ReportItem> receivedReports() {
        synchronized (reports) {
            return new ArrayList<ReportItem>(reports);
        }
    }

    /** Holds every answer back this long, to let a sender's timeout pass. */
    public void setAnswerDelayMs(long delayMs) {
        answerDelayMs = delayMs;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "CloudServerStandIn-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            int cmd = in.readInt();
            int seq = in.readInt();
            in.readInt();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);

            int code = 0;
            byte[] answer = new byte[0];
            try {
                if (cmd == 1202) {
                    answer = answerShark(body).toByteArray();
                } else if (cmd == 3651) {
                    keepReports(body);
                } else {
                    code = 1;
                }
            } catch (RuntimeException e) {
                code = 2;
            }

            if (answerDelayMs > 0) {
                Thread.sleep(answerDelayMs);
            }
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(cmd);
            out.writeInt(seq);
            out.writeInt(code);
            out.writeInt(answer.length);
            out.write(answer);
            out.flush();
        } catch (IOException | InterruptedException e) {
            // the sender went away
        }
    }

    private BaseMessage answerShark(byte[] body) {
        SharkRequest request = new SharkRequest();
        request.readFrom(new JceInputStream(body));
        SharkResponse response = new SharkResponse();
        for (SharkWifiInfo info : request.wifis) {
            String[] hotspot = hotspots.get(SsidUtil.encodeBssid(info.bssid).toLowerCase());
            if (hotspot == null) {
                continue;
            }
            ServerWifiItem item = new ServerWifiItem();
            item.bssid = info.bssid;
            item.ssid = hotspot[1];
            item.customerType = 1;
            item.score = SCORE;
            item.retryCount = RETRY_COUNT;
            for (String password : Arrays.copyOfRange(hotspot, 2, hotspot.length)) {
                PasswordEntry entry = new PasswordEntry();
                entry.password = password;
                entry.source = 1;
                item.passwords.add(entry);
            }
            response.wifis.add(item);
        }
        System.out.println("[cloud stand-in] 1202: " + request.wifis.size() + " Wi-Fi asked, "
                + response.wifis.size() + " known");
        return response;
    }

    private void keepReports(byte[] body) {
        ReportRequest request = new ReportRequest();
        request.readFrom(new JceInputStream(body));
        reports.addAll(request.items);
        for (ReportItem item : request.items) {
            System.out.println("[cloud stand-in] 3651: report " + item.reportId + " count " + item.count
                    + " time " + item.time + " params " + item.params);
        }
    }
}
