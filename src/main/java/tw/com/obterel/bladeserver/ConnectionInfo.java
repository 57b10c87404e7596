package tw.com.obterel.bladeserver;

/**
 * Where and how to log in to a management processor. The two prompts are used by Telnet only,
 * which waits for them before it sends the user name and the password.
 */
public class ConnectionInfo {

    private String host;
    private int port;
    private String userName;
    private String password;
    private String userPrompt;
    private String passwordPrompt;

    public ConnectionInfo(String host, int port, String userName, String password) {
        this(host, port, userName, password, "", "");
    }

    public ConnectionInfo(String host, int port, String userName, String password,
            String userPrompt, String passwordPrompt) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.userPrompt = userPrompt;
        this.passwordPrompt = passwordPrompt;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getUserPrompt() {
        return userPrompt;
    }

    public String getPasswordPrompt() {
        return passwordPrompt;
    }
}
