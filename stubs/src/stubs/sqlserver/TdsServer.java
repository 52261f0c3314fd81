// Stand-in for the company's SQL Server, for tests and the README's start command: a small TDS
// server on 127.0.0.1 that the app's jTDS driver connects to, with H2 doing the real work.
package stubs.sqlserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The company server as the app sees it: jTDS connects with
 * {@code jdbc:jtds:sqlserver://127.0.0.1:<port>;databaseName=..;user=..;password=..;} (any non-empty
 * database, user and password), and every statement runs on one in-memory H2 database
 * (MODE=MSSQLServer) holding the tables of /stubs/sqlserver/schema.sql, empty at start.
 * {@link #h2()} is a direct connection to that database, for seeding and checking data.
 */
public class TdsServer {

    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final int port;
    private final String url;
    private final List<Socket> clients = new ArrayList<Socket>();
    private ServerSocket listener;
    private Connection h2;

    /** A server for 127.0.0.1:port; port 0 picks a free one. */
    public TdsServer(int port) {
        this.port = port;
        this.url = "jdbc:h2:mem:sqlserver" + INSTANCES.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    }

    /** Creates the database with its tables and starts listening. */
    public void start() throws IOException, SQLException {
        h2 = DriverManager.getConnection(url);
        Statement st = h2.createStatement();
        st.execute("RUNSCRIPT FROM 'classpath:/stubs/sqlserver/schema.sql'");
        st.close();
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "tds-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                Thread t = new Thread(new TdsSession(s, DriverManager.getConnection(url)), "tds-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException | SQLException e) {
                // listener closed by stop(), or the database is gone
            }
        }
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** A direct H2 connection to the server's database (auto-commit). */
    public Connection h2() {
        return h2;
    }

    /** Closes the listener and every client connection, and drops the database. */
    public void stop() throws IOException, SQLException {
        listener.close();
        synchronized (clients) {
            for (Socket s : clients) s.close();
            clients.clear();
        }
        Statement st = h2.createStatement();
        st.execute("SHUTDOWN");
        st.close();
        h2.close();
    }

    /** Starts a server on the port given (default 14330) and runs until killed. */
    public static void main(String[] args) throws Exception {
        TdsServer server = new TdsServer(args.length > 0 ? Integer.parseInt(args[0]) : 14330);
        server.start();
        System.out.println("SQL Server stand-in listening on 127.0.0.1:" + server.getPort()
                + " (any database, user and password)");
        Thread.currentThread().join();
    }
}
