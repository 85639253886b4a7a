/*
 * Integration tests that run statements against a live database with the agent attached and check
 * the SQL steps it records. A new trace context is bound to the test thread before each test and
 * removed after it, so every test reads only its own steps from ctx. All tests except
 * serverPreparedStatement share the one client-side connection c. URL and DBC are computed here
 * the same way the recorded connection is expected to appear, so a step's dbc and the registry in
 * DataTextAgent.dbcs can be compared against them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.miku.r2dbc.mysql.client.Client;
import dev.miku.r2dbc.mysql.client.MyClientAccess;
import io.r2dbc.spi.Connection;
import io.r2dbc.spi.R2dbcBadGrammarException;
import io.r2dbc.spi.Result;
import io.r2dbc.spi.Statement;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;

public class TraceTest {
    static final Connection c = Example.connect(false);
    static final String URL = "r2dbcs:mysql://" + new InetSocketAddress(Example.HOST, Example.PORT).getAddress().getHostAddress() + ":" + Example.PORT;
    static final int DBC = HashUtil.hash(URL);
    TraceContext ctx;

    @Before
    public void begin() {
        ctx = TraceContextManager.start();
    }

    @After
    public void end() {
        TraceContextManager.end();
    }

    /**
     * block() waits for the first Result and rethrows a database error, which failingQuery relies
     * on; the rows are then reduced to their first column.
     */
    static List<Object> query(Statement s) {
        Result r = Mono.from(s.execute()).block();
        return Flux.from(r.map((row, meta) -> row.get(0))).collectList().block();
    }

    /**
     * This asserts that exactly one step was recorded, so calling it twice in a test just reads
     * the same step again.
     */
    SqlStepX only() {
        assertEquals(1, ctx.steps.size());
        return ctx.steps.get(0);
    }

    @Test
    public void plainQuery() {
        Flux.from(c.createStatement("DO 1").execute()).blockLast();
        SqlStepX step = only();
        assertEquals("DO 1", step.sql);
        assertNull(step.param);
        assertEquals(DBC, step.dbc);
    }

    @Test
    public void clientSideStatement() {
        Statement s = c.createStatement("SELECT ?, ?").bind(0, 70000).bind(1, "pear").add();
        Flux.from(s.bind(0, 70001).bind(1, "plum").execute()).blockLast();
        assertEquals("SELECT ?, ?", only().sql);
        // Both binding sets are joined with commas in bind order, the set closed by add() first.
        assertEquals("70000,pear,70001,plum", only().param);
    }

    @Test
    public void serverPreparedStatement() {
        Flux.from(Example.connect(true).createStatement("SELECT ?, ?").bind(0, 70000).bind(1, "pear").execute()).blockLast();
        assertEquals("SELECT ?, ?", only().sql);
        // A server-side prepared statement records its single binding set in the same text form.
        assertEquals("70000,pear", only().param);
    }

    @Test
    public void failingQuery() {
        assertThrows(R2dbcBadGrammarException.class, () -> query(c.createStatement("SELECT * FROM missing")));
        assertTrue(ctx.steps.get(ctx.steps.size() - 1).error instanceof R2dbcBadGrammarException);
        // After the failure, no SQL is left pending on the context.
        assertNull(ctx.rs_async_sql);
    }

    @Test
    public void fetchedRows() throws InterruptedException {
        assertEquals(3, query(c.createStatement("SELECT 1 UNION SELECT 2 UNION SELECT 3")).size());
        // The fetch record arrives after the rows are read, so this polls for a second step up to
        // 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && ctx.steps.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, ctx.steps.get(1).fetch);
        // The fetch record carries the same hash as the query it read from.
        assertEquals(ctx.steps.get(0).hash, ctx.steps.get(1).hash);
    }

    @Test
    public void connectionUrl() {
        Flux.from(c.createStatement("DO 1").execute()).blockLast();
        // remove returns the URL that the first statement registered; the second statement does
        // not register it again, so it is registered only once until DataTextAgent.reset() runs
        // its hooks and the third statement registers it anew.
        assertEquals(URL, DataTextAgent.dbcs.remove(DBC));
        Flux.from(c.createStatement("DO 1").execute()).blockLast();
        assertNull(DataTextAgent.dbcs.get(DBC));
        DataTextAgent.reset();
        Flux.from(c.createStatement("DO 1").execute()).blockLast();
        // Index 2 is the third statement's step.
        assertEquals(DBC, ctx.steps.get(2).dbc);
        assertTrue(DataTextAgent.dbcs.containsKey(DBC));
    }

    @Test
    public void boundValuesAsText() {
        Statement s = c.createStatement("SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?").bind(0, 70000).bind(1, 5000000000L).bind(2, (short) 300)
            .bind(3, 1.5f).bind(4, 2.5).bind(5, "pear").bind(6, LocalDate.now()).bind(7, 7).bindNull(8, Integer.class);
        Flux.from(s.execute()).blockLast();
        // Numbers and strings appear as their text, but the LocalDate appears as DATE and the int
        // 7 as TINYINT, while 70000 and the short 300 appear as numbers; bindNull gives null.
        assertEquals("70000,5000000000,300,1.5,2.5,pear,DATE,TINYINT,null", only().param);
    }

    @Test
    public void noTraceContext() {
        // With the thread's context removed, the query still returns its row but records nothing
        // into ctx.
        TraceContextManager.end();
        assertEquals("[1]", query(c.createStatement("SELECT 1")).toString());
        assertTrue(ctx.steps.isEmpty());
    }

    @Test
    public void otherClient() {
        Client other = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[] {Client.class}, (p, m, a) -> null);
        int dbc = HashUtil.hash("r2dbcs:mysql://dev.miku");
        assertEquals(dbc, MyClientAccess.getDBC(other));
        assertEquals("r2dbcs:mysql://dev.miku", DataTextAgent.dbcs.get(dbc));
    }
}
