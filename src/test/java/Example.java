// The host's part, with the stand-in agent attached: begins a trace on this thread, runs a few
// statements on MariaDB and prints each recorded step.
import dev.miku.r2dbc.mysql.MySqlConnectionConfiguration;
import dev.miku.r2dbc.mysql.MySqlConnectionFactory;
import io.r2dbc.spi.Connection;
import io.r2dbc.spi.Result;
import io.r2dbc.spi.Statement;
import java.time.LocalDate;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

public class Example {
    static final String INSERT = "INSERT INTO example VALUES (?, ?, ?, ?)";
    /**
     * Read once when the class initializes, and TraceTest uses the same values; a DB_PORT that is
     * not a number makes parseInt throw during class initialization.
     */
    static final String HOST = setting("DB_HOST", "127.0.0.1");
    static final int PORT = Integer.parseInt(setting("DB_PORT", "3306"));

    static String setting(String name, String value) {
        return System.getenv().getOrDefault(name, value);
    }

    /**
     * Each call opens a new connection and blocks until it is ready; serverPrepare switches bound
     * statements to server-side prepared ones.
     */
    static Connection connect(boolean serverPrepare) {
        MySqlConnectionConfiguration.Builder b = MySqlConnectionConfiguration.builder()
            .host(HOST).port(PORT)
            .username(setting("DB_USER", "valvadex")).password(setting("DB_PASSWORD", "valvadex"))
            .database(setting("DB_NAME", "valvadex"));
        if (serverPrepare) {
            b.useServerPrepareStatement();
        }
        return MySqlConnectionFactory.from(b.build()).create().block();
    }

    static void insert(Connection c) {
        // add() closes the first binding set, and execute() also sends the second one, so a single
        // execute inserts rows 70000 and 70001.
        Statement s = c.createStatement(INSERT).bind(0, 70000).bind(1, "pear").bind(2, 2.5).bind(3, LocalDate.now()).add();
        s.bind(0, 70001).bind(1, "plum").bind(2, 3.5).bind(3, LocalDate.now());
        // Reading every update count drains all results before the method returns.
        Flux.from(s.execute()).flatMap(Result::getRowsUpdated).blockLast();
    }

    public static void main(String[] args) {
        TraceContext ctx = TraceContextManager.start();
        Connection c = connect(false);
        // CREATE OR REPLACE drops any earlier table, so each run starts empty and ends with four
        // rows, two from each insert.
        Flux.from(c.createStatement("CREATE OR REPLACE TABLE example (id INT, name VARCHAR(20), price DOUBLE, day DATE)").execute()).blockLast();
        insert(c);
        insert(connect(true));
        Result r = Mono.from(c.createStatement("SELECT name FROM example").execute()).block();
        Flux.from(r.map((row, meta) -> row.get(0))).blockLast();
        try {
            // The query on a missing table fails; the exception is swallowed so that the failed
            // step, with its error, still gets printed below.
            Mono.from(c.createStatement("SELECT * FROM missing").execute()).block();
        } catch (RuntimeException e) {
        }
        for (SqlStepX s : ctx.steps) {
            String url = DataTextAgent.dbcs.get(s.dbc);
            // A step with no SQL is a fetch record; the URL is looked up by the step's dbc hash
            // and prints null if nothing is registered under it.
            System.out.println(s.sql == null ? "fetch " + s.fetch + " rows in " + s.fetchTime + " ms from " + url
                : s.sql + " [" + s.param + "] on " + url + " in " + s.elapsed + " ms" + (s.error == null ? "" : ": " + s.error));
        }
    }
}
