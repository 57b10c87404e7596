/*
 * Stand-in for a device (a service processor, a chassis's management module, a PDU), not the
 * device itself: it answers a CLI over SSH (shell and exec channels) and Telnet on loopback, with
 * the reply texts of a plain profile file, and keeps one power state.
 *
 * Profile: "banner=" and "prompt=" lines (the rest of the line, spaces included), "prompt.CMD="
 * lines (the prompt after command CMD, which switches the command set), then one section a reply:
 * a "[command]" line and the reply's lines. A command given several sections returns them one per
 * call in turn, then an empty reply.
 */
package devicestub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class DeviceStandIn {

    private String banner = "";
    private String prompt = "> ";
    private final Map<String, List<String>> replies = new HashMap<>();
    private final Map<String, String> prompts = new HashMap<>();
    private final String user;
    private final String password;
    private boolean powerOn = false;
    private SshServer sshd;
    private ServerSocket telnetServer;

    public DeviceStandIn(Path profile, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        String command = null;
        StringBuilder reply = new StringBuilder();
        for (String line : Files.readAllLines(profile, StandardCharsets.UTF_8)) {
            if (line.startsWith("[") && line.endsWith("]")) {
                addReply(command, reply);
                command = line.substring(1, line.length() - 1);
                reply = new StringBuilder();
            } else if (command != null) {
                reply.append(line).append("\r\n");
            } else if (line.startsWith("banner=")) {
                banner = line.substring(7);
            } else if (line.startsWith("prompt=")) {
                prompt = line.substring(7);
            } else if (line.startsWith("prompt.")) {
                prompts.put(line.substring(7, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        addReply(command, reply);
    }

    private void addReply(String command, StringBuilder reply) {
        if (command != null) {
            replies.computeIfAbsent(command, c -> new ArrayList<>()).add(reply.toString());
        }
    }

    /** Starts SSH and Telnet on loopback; port 0 takes a free port. */
    public void start(int sshPort, int telnetPort) throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(sshPort);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setShellFactory(channel -> new Cli(null));
        sshd.setCommandFactory((channel, command) -> new Cli(command));
        sshd.start();
        telnetServer = new ServerSocket(telnetPort, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket socket = telnetServer.accept();
                daemon(() -> telnet(socket));
            }
        });
    }

    public int getSshPort() {
        return sshd.getPort();
    }

    public int getTelnetPort() {
        return telnetServer.getLocalPort();
    }

    public void stop() throws IOException {
        sshd.stop(true);
        telnetServer.close();
    }

    /** The reply to one command line. turns counts the calls of each command in this session. */
    synchronized String answer(String command, Map<String, Integer> turns) {
        switch (command) {
        case "power on":
        case "poweron server all":
        case "reset cycle":
            powerOn = true;
            return "ok\r\n";
        case "power off":
        case "poweroff server all":
            powerOn = false;
            return "ok\r\n";
        case "power state":
            return powerOn ? "Power On\r\n" : "Power Off\r\n";
        }
        List<String> list = replies.get(command);
        if (list == null) {
            return "Unknown command\r\n";
        }
        int turn = turns.merge(command, 1, Integer::sum) - 1;
        if (list.size() == 1) {
            return list.get(0);
        }
        return turn < list.size() ? list.get(turn) : "";
    }

    /** The CLI: the banner and the prompt, then each line echoed, answered and prompted. */
    void shell(LineReader in, OutputStream out) throws IOException {
        Map<String, Integer> turns = new HashMap<>();
        String current = prompt;
        send(out, banner + "\r\n" + current);
        String line;
        while ((line = in.readLine()) != null) {
            if (line.equals("exit")) {
                send(out, line + "\r\n");
                return;
            }
            String reply = line.isEmpty() ? "" : answer(line, turns);
            current = prompts.getOrDefault(line, current);
            send(out, line + "\r\n" + reply + current);
        }
    }

    private void telnet(Socket socket) throws IOException {
        try (Socket s = socket) {
            LineReader in = new LineReader(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                send(out, "login: ");
                String u = in.readLine();
                if (u == null) {
                    return;
                }
                send(out, u + "\r\n");
                if (u.isEmpty()) {
                    continue;
                }
                send(out, "Password: ");
                String p = in.readLine();
                if (p == null) {
                    return;
                }
                send(out, "\r\n");
                if (u.equals(user) && p.equals(password)) {
                    break;
                }
                send(out, "Login incorrect\r\n");
            }
            shell(in, out);
        }
    }

    static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    interface Job {
        void run() throws Exception;
    }

    static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the connection or the server is closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Lines ended by \r, \n or \r\n; NUL bytes (Telnet's CR NUL) are dropped. */
    static class LineReader {
        private final InputStream in;
        private boolean lastCR = false;

        LineReader(InputStream in) {
            this.in = in;
        }

        String readLine() throws IOException {
            StringBuilder line = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                boolean afterCR = lastCR;
                lastCR = b == '\r';
                if (b == '\r' || (b == '\n' && !afterCR)) {
                    return line.toString();
                }
                if (b != '\n' && b != 0) {
                    line.append((char) b);
                }
            }
            return null;
        }
    }

    /** One SSH channel: the shell when command is null, else the exec command's answer. */
    class Cli implements Command {
        private final String command;
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        Cli(String command) {
            this.command = command;
        }

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        public void start(ChannelSession channel, Environment env) {
            daemon(() -> {
                try {
                    if (command == null) {
                        shell(new LineReader(in), out);
                    } else {
                        send(out, answer(command.replaceAll("[\r\n]+$", ""), new HashMap<>()));
                    }
                } finally {
                    exit.onExit(0);
                }
            });
        }

        public void destroy(ChannelSession channel) {
        }
    }

    /** Arguments: profile, SSH port, Telnet port, user name, password. */
    public static void main(String[] args) throws Exception {
        DeviceStandIn device = new DeviceStandIn(Paths.get(args[0]), args[3], args[4]);
        device.start(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("device stand-in: SSH on 127.0.0.1:" + device.getSshPort()
                + ", Telnet on 127.0.0.1:" + device.getTelnetPort());
        Thread.currentThread().join();
    }
}
