// Stand-in for the valvadex agent's SQL step; a fetch record has no sql and holds rows and time.
package valvadex.lang.step;

public class SqlStepX {
    public int dbc;
    public int hash;
    public String sql;
    public String param;
    public int elapsed;
    public Throwable error;
    public int fetch;
    public int fetchTime;
}
