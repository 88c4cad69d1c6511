/*
 * ShoutcastStandIn: a small stand-in for a Shoutcast server and a plain HTTP file host, for tests and
 * runs. It listens on 127.0.0.1 only and serves one folder:
 *   GET /<name>   the file <folder>/<name> (Content-Length, Content-Type by extension), 404 when missing;
 *   GET /         the live stream: the first .ogg of the folder, in a loop, until the client goes;
 *   GET /7.html   the Shoutcast v1 stats line
 *                 <html><body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *                 from its own state (listeners of its stream) and settings (max, bitrate, title).
 * Settings: setters, or the system properties shoutcast.maxListeners, shoutcast.bitrate, shoutcast.title;
 * main() takes the port from shoutcast.port (default 8765) and the folder from its argument.
 */
package clar.hindimusic.luna;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

public class ShoutcastStandIn {
    private final File folder;
    private final int requestedPort;
    private ServerSocket serverSocket;
    private int maxListeners = Integer.getInteger("shoutcast.maxListeners", 32);
    private int bitrate = Integer.getInteger("shoutcast.bitrate", 128);
    private String title = System.getProperty("shoutcast.title", "Stand-in stream");
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public ShoutcastStandIn(File folder, int port) {
        this.folder = folder;
        this.requestedPort = port;
    }

    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket server = serverSocket;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }, "ShoutcastStandIn-conn");
                        worker.setDaemon(true);
                        worker.start();
                    }
                    catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "ShoutcastStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            String line;
            // Request headers are read and dropped here, so a client asking with Icy-MetaData: 1
            // gets no icy-metaint header or in-stream titles. A Shoutcast server interleaves that
            // metadata for such clients.
            do {
                line = readLine(in);
            } while (line != null && line.length() > 0);
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                head(out, "405 Method Not Allowed", "text/plain", 0);
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            if ("/".equals(path)) {
                stream(socket, out);
            }
            else if ("/7.html".equals(path)) {
                byte[] body = stats().getBytes("UTF-8");
                head(out, "200 OK", "text/html", body.length);
                out.write(body);
            }
            else {
                File file = new File(folder, URLDecoder.decode(path.substring(1), "UTF-8"));
                if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    head(out, "200 OK", contentType(file.getName()), file.length());
                    copy(file, out);
                }
                else {
                    head(out, "404 Not Found", "text/plain", 0);
                }
            }
            out.flush();
        }
        catch (IOException e) {
            // the client went away
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private synchronized String stats() {
        // STATUS is always 1 in this stub, even when nothing is streaming. A Shoutcast server
        // reports 0 when no source feeds its stream.
        return "<html><body>" + currentListeners + "," + 1 + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        File audio = null;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".ogg") && (audio == null || f.getName().compareTo(audio.getName()) < 0)) {
                    audio = f;
                }
            }
        }
        if (audio == null) {
            head(out, "404 Not Found", "text/plain", 0);
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(socket.getInetAddress().getHostAddress());
        }
        try {
            // The stream reply starts with an HTTP/1.0 status line, whereas a Shoutcast v1 server
            // answers stream requests with ICY 200 OK.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/ogg\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            while (!serverSocket.isClosed()) {
                copy(audio, out);
                out.flush();
            }
        }
        finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "application/octet-stream";
    }

    private static void head(OutputStream out, String status, String type, long length) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
    }

    private static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c < 0 && sb.length() == 0 ? null : sb.toString();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        ShoutcastStandIn server = new ShoutcastStandIn(new File(args.length > 0 ? args[0] : "."),
                Integer.getInteger("shoutcast.port", 8765));
        server.start();
        System.out.println("ShoutcastStandIn serving " + server.folder + " on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
