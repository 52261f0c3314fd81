// Stand-in for the company's SQL Server (tests and the README's start command): runs one T-SQL
// batch of the kind the app sends, statement by statement, on H2.
package stubs.sqlserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The T-SQL the app's batches use, interpreted here and handed to H2 one statement at a time:
 * statements separated by white space only; DECLARE @v [AS] type; SET @v = expr; @v and @Pn
 * (parameters) replaced by their values; IF cond stmt [ELSE stmt]; BEGIN..END;
 * BEGIN TRY..END TRY BEGIN CATCH..END CATCH with ERROR_NUMBER(), ERROR_SEVERITY(), ERROR_STATE(),
 * ERROR_PROCEDURE(), ERROR_LINE(), ERROR_MESSAGE(); BEGIN TRAN[SACTION] [name], COMMIT and ROLLBACK
 * [TRAN|TRANSACTION] [name] on the H2 transaction; SET options are ignored. Date texts are read as a
 * Spanish-language server reads them (DATEFORMAT dmy). Everything else is H2's own MSSQLServer mode.
 */
class TSql {

    /** Column kinds of a result set, as TDS type bytes. */
    static final int NVARCHAR = 0xE7, INTN = 0x26, FLOATN = 0x6D, NUMERIC = 0x6C, DATETIME = 0x6F, BIT = 0x68;

    /** One thing the client gets back: a result set, an update count or an error. */
    static class Outcome {
        String[] names;
        int[] kinds, precision, scale;
        List<Object[]> rows;
        int command;
        long count;
        SqlError error;
    }

    /** A server error: its number, message and batch line. */
    static class SqlError extends Exception {
        private static final long serialVersionUID = 1L;
        final int number, line;

        SqlError(int number, String message, int line) {
            super(message);
            this.number = number;
            this.line = line;
        }
    }

    private static final int WORD = 0, QUOTED = 1, STRING = 2, VAR = 3, SYSVAR = 4, OTHER = 5;

    private static class Tok {
        int type, start, end;
        String text, up;
    }

    private static class Stmt {
        String kind, var;
        int from, to;
        Stmt then, otherwise;
        List<Stmt> body, handler;
        List<String[]> decls;
    }

    private static final Set<String> STARTS = new HashSet<String>(Arrays.asList("SELECT", "INSERT", "UPDATE",
            "DELETE", "DECLARE", "SET", "IF", "ELSE", "BEGIN", "END", "COMMIT", "ROLLBACK"));
    private static final Pattern DMY = Pattern.compile(
            "(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{4})(?: (\\d{1,2}):(\\d{2})(?::(\\d{2})(\\.\\d+)?)?)?");
    private static final Pattern YDM = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?: (\\d{1,2}):(\\d{2})(?::(\\d{2})(\\.\\d+)?)?)?");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Connection h2;
    private int trancount;
    private String src;
    private List<Tok> toks;
    private int pos;
    private Map<String, Object> vars;
    private final Map<String, String> types = new HashMap<String, String>();
    private SqlError caught;
    private List<Outcome> out;

    TSql(Connection h2) {
        this.h2 = h2;
    }

    /** Runs a batch; params maps "@P0".. to their values. An error outside TRY ends the batch. */
    List<Outcome> execute(String sql, Map<String, Object> params) {
        out = new ArrayList<Outcome>();
        vars = new HashMap<String, Object>(params);
        types.clear();
        caught = null;
        src = sql;
        lex();
        pos = 0;
        try {
            List<Stmt> list = block();
            if (pos < toks.size()) throw syntax(toks.get(pos));
            run(list);
        } catch (SqlError e) {
            // On any error outside a TRY block, the open transaction is rolled back and the rest
            // of the batch is dropped. SQL Server with XACT_ABORT off ends only the failing
            // statement for errors such as duplicate key (2627) or NULL not allowed (515), carries
            // on with the batch and keeps the transaction open.
            if (trancount > 0) endTransaction(false);
            Outcome o = new Outcome();
            o.error = e;
            out.add(o);
        }
        return out;
    }

    // ---- lexer ----

    private void lex() {
        toks = new ArrayList<Tok>();
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            char d = i + 1 < n ? src.charAt(i + 1) : 0;
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '-' && d == '-') {
                while (i < n && src.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '/' && d == '*') {
                int e = src.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
                continue;
            }
            Tok t = new Tok();
            t.start = i;
            if (c == '\'' || ((c == 'N' || c == 'n') && d == '\'')) {
                t.type = STRING;
                i = src.indexOf('\'', i) + 1;
                while (i < n && !(src.charAt(i) == '\'' && (i + 1 >= n || src.charAt(i + 1) != '\''))) {
                    i += src.charAt(i) == '\'' ? 2 : 1;
                }
                i = Math.min(n, i + 1);
            } else if (c == '[' || c == '"') {
                t.type = QUOTED;
                int e = src.indexOf(c == '[' ? ']' : '"', i + 1);
                i = e < 0 ? n : e + 1;
            } else if (c == '@') {
                t.type = d == '@' ? SYSVAR : VAR;
                i += d == '@' ? 2 : 1;
                while (i < n && isWordChar(src.charAt(i))) i++;
            } else if (isWordChar(c)) {
                t.type = WORD;
                while (i < n && isWordChar(src.charAt(i))) i++;
            } else {
                t.type = OTHER;
                i++;
            }
            t.end = i;
            t.text = src.substring(t.start, t.end);
            t.up = t.text.toUpperCase();
            toks.add(t);
        }
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
    }

    // ---- parser ----

    private boolean is(int i, String word) {
        return i < toks.size() && toks.get(i).up.equals(word) && (toks.get(i).type == WORD || toks.get(i).type == OTHER);
    }

    private SqlError syntax(Tok t) {
        return new SqlError(102, "Incorrect syntax near '" + t.text + "'.", lineAt(t.start));
    }

    private void expect(String word) throws SqlError {
        if (pos >= toks.size()) throw new SqlError(102, "Incorrect syntax near the end of the batch.", lineAt(src.length()));
        if (!is(pos, word)) throw syntax(toks.get(pos));
        pos++;
    }

    private List<Stmt> block() throws SqlError {
        List<Stmt> list = new ArrayList<Stmt>();
        while (pos < toks.size() && !is(pos, "END")) list.add(statement());
        return list;
    }

    private Stmt statement() throws SqlError {
        if (pos >= toks.size()) throw new SqlError(102, "Incorrect syntax near the end of the batch.", lineAt(src.length()));
        Tok t = toks.get(pos);
        String k = t.type == WORD ? t.up : "";
        Stmt s = new Stmt();
        s.kind = k;
        s.from = pos;
        if (k.equals("BEGIN") && is(pos + 1, "TRY")) {
            pos += 2;
            s.kind = "TRY";
            s.body = block();
            expect("END");
            expect("TRY");
            expect("BEGIN");
            expect("CATCH");
            s.handler = block();
            expect("END");
            expect("CATCH");
        } else if (k.equals("BEGIN") && (is(pos + 1, "TRAN") || is(pos + 1, "TRANSACTION"))) {
            pos += 2;
            s.kind = "BEGINTRAN";
            skipName();
        } else if (k.equals("BEGIN")) {
            pos++;
            s.kind = "BLOCK";
            s.body = block();
            expect("END");
        } else if (k.equals("COMMIT") || k.equals("ROLLBACK")) {
            pos++;
            if (is(pos, "TRAN") || is(pos, "TRANSACTION") || is(pos, "WORK")) pos++;
            skipName();
        } else if (k.equals("DECLARE")) {
            pos++;
            s.decls = new ArrayList<String[]>();
            while (true) {
                if (pos >= toks.size() || toks.get(pos).type != VAR) throw syntax(toks.get(Math.min(pos, toks.size() - 1)));
                String name = toks.get(pos++).up;
                if (is(pos, "AS")) pos++;
                int from = pos;
                pos = scanEnd(pos, "DECLARE");
                if (pos == from) throw syntax(toks.get(Math.min(pos, toks.size() - 1)));
                s.decls.add(new String[] {name, src.substring(toks.get(from).start, toks.get(pos - 1).end)});
                if (!is(pos, ",")) break;
                pos++;
            }
        } else if (k.equals("SET") && pos + 2 < toks.size() && toks.get(pos + 1).type == VAR && is(pos + 2, "=")) {
            s.kind = "SETVAR";
            s.var = toks.get(pos + 1).up;
            s.from = pos + 3;
            s.to = pos = scanEnd(pos + 3, "");
        } else if (k.equals("SET")) {
            // Because options are dropped, SET NOCOUNT ON still leaves an update count after each
            // INSERT, UPDATE and DELETE, and SET DATEFORMAT or SET LANGUAGE never changes how date
            // texts are read. SQL Server applies each option to the session.
            s.kind = "NOOP";
            pos = scanEnd(pos + 1, "");
        } else if (k.equals("IF")) {
            s.from = pos + 1;
            s.to = pos = scanEnd(pos + 1, "");
            s.then = statement();
            if (is(pos, "ELSE")) {
                pos++;
                s.otherwise = statement();
            }
        } else if (k.equals("SELECT") || k.equals("INSERT") || k.equals("UPDATE") || k.equals("DELETE")) {
            s.kind = "SQL";
            s.to = pos = scanEnd(pos + 1, k);
        } else {
            throw syntax(t);
        }
        return s;
    }

    /** A transaction name: a word that does not start the next statement. */
    private void skipName() {
        if (pos < toks.size() && toks.get(pos).type == WORD && !STARTS.contains(toks.get(pos).up)) pos++;
    }

    /** Index of the token that starts the next statement (or ends the block), scanning from i. */
    private int scanEnd(int i, String kind) {
        int depth = 0, cases = 0;
        boolean clause = false; // INSERT: its VALUES or SELECT seen; UPDATE: its SET seen
        for (; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.text.equals("(")) depth++;
            if (t.text.equals(")")) depth--;
            if (depth > 0) continue;
            if (kind.equals("DECLARE") && t.text.equals(",")) return i;
            if (t.type != WORD) continue;
            if (t.up.equals("CASE")) cases++;
            if (cases > 0) {
                if (t.up.equals("END")) cases--;
                continue;
            }
            if (t.up.equals("VALUES")) clause = true;
            if (!STARTS.contains(t.up)) continue;
            if (t.up.equals("SELECT") && ((kind.equals("INSERT") && !clause) || is(i - 1, "UNION") || is(i - 1, "ALL"))) {
                clause = true;
                continue;
            }
            if (t.up.equals("SET") && kind.equals("UPDATE") && !clause && !(i + 1 < toks.size() && toks.get(i + 1).type == VAR)) {
                clause = true;
                continue;
            }
            return i;
        }
        return i;
    }

    // ---- execution ----

    private void run(List<Stmt> list) throws SqlError {
        for (Stmt s : list) run(s);
    }

    private void run(Stmt s) throws SqlError {
        if (s.kind.equals("SQL")) {
            sql(render(s.from, s.to), s.from);
        } else if (s.kind.equals("DECLARE")) {
            // Declaring a variable that is already declared just resets it to NULL and replaces
            // its type here, while SQL Server rejects the whole batch with error 134.
            for (String[] d : s.decls) {
                vars.put(d[0], null);
                types.put(d[0], d[1]);
            }
        } else if (s.kind.equals("SETVAR")) {
            if (!vars.containsKey(s.var)) throw undeclared(s.var, s.from);
            String type = types.get(s.var);
            String expr = render(s.from, s.to);
            vars.put(s.var, scalar(type == null ? "SELECT " + expr : "SELECT CAST((" + expr + ") AS " + type + ")", s.from));
        } else if (s.kind.equals("IF")) {
            Object v = scalar("SELECT CASE WHEN " + render(s.from, s.to) + " THEN 1 ELSE 0 END", s.from);
            if (((Number) v).intValue() == 1) run(s.then);
            else if (s.otherwise != null) run(s.otherwise);
        } else if (s.kind.equals("BLOCK")) {
            run(s.body);
        } else if (s.kind.equals("TRY")) {
            try {
                run(s.body);
            } catch (SqlError e) {
                SqlError outer = caught;
                caught = e;
                try {
                    run(s.handler);
                } finally {
                    caught = outer;
                }
            }
        } else if (s.kind.equals("BEGINTRAN")) {
            try {
                h2.setAutoCommit(false);
            } catch (SQLException e) {
                throw error(e, s.from);
            }
            trancount++;
        } else if (s.kind.equals("COMMIT") || s.kind.equals("ROLLBACK")) {
            if (trancount == 0) {
                throw new SqlError(s.kind.equals("COMMIT") ? 3902 : 3903, "The " + s.kind
                        + " TRANSACTION request has no corresponding BEGIN TRANSACTION.", lineAt(toks.get(s.from).start));
            }
            if (s.kind.equals("ROLLBACK") || trancount == 1) endTransaction(s.kind.equals("COMMIT"));
            else trancount--;
        }
        // NOOP: SET options
    }

    private void endTransaction(boolean commit) {
        trancount = 0;
        try {
            if (commit) h2.commit();
            else h2.rollback();
            h2.setAutoCommit(true);
        } catch (SQLException ignored) {
            // the connection is gone; nothing left to undo
        }
    }

    private void sql(String text, int at) throws SqlError {
        Statement st = null;
        try {
            st = h2.createStatement();
            Outcome o = new Outcome();
            if (st.execute(text)) {
                read(st.getResultSet(), o);
            } else {
                String verb = toks.get(at).up;
                o.command = verb.equals("INSERT") ? 0xC3 : verb.equals("DELETE") ? 0xC4 : 0xC5;
                o.count = st.getUpdateCount();
            }
            out.add(o);
        } catch (SQLException e) {
            throw error(e, at);
        } finally {
            close(st);
        }
    }

    private Object scalar(String text, int at) throws SqlError {
        Statement st = null;
        try {
            st = h2.createStatement();
            ResultSet rs = st.executeQuery(text);
            rs.next();
            Object v = rs.getObject(1);
            return v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime() : v;
        } catch (SQLException e) {
            throw error(e, at);
        } finally {
            close(st);
        }
    }

    private static void close(Statement st) {
        try {
            if (st != null) st.close();
        } catch (SQLException ignored) {
            // nothing to free
        }
    }

    /** Reads a whole H2 result set into o, choosing the TDS column kind of each column. */
    private static void read(ResultSet rs, Outcome o) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        o.names = new String[n];
        o.kinds = new int[n];
        o.precision = new int[n];
        o.scale = new int[n];
        o.rows = new ArrayList<Object[]>();
        for (int c = 0; c < n; c++) {
            o.names[c] = md.getColumnLabel(c + 1);
            int t = md.getColumnType(c + 1);
            o.precision[c] = md.getPrecision(c + 1);
            o.scale[c] = md.getScale(c + 1);
            if (t == Types.TINYINT || t == Types.SMALLINT || t == Types.INTEGER || t == Types.BIGINT) {
                o.kinds[c] = INTN;
                // TINYINT and SMALLINT columns go out as 4-byte intN here, where SQL Server
                // describes them as intN of length 1 and 2.
                o.precision[c] = t == Types.BIGINT ? 8 : 4;
            } else if (t == Types.NUMERIC || t == Types.DECIMAL) {
                o.kinds[c] = NUMERIC;
            } else if (t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL) {
                o.kinds[c] = FLOATN;
            } else if (t == Types.TIMESTAMP || t == Types.DATE || t == Types.TIMESTAMP_WITH_TIMEZONE) {
                o.kinds[c] = DATETIME;
            } else if (t == Types.BOOLEAN || t == Types.BIT) {
                o.kinds[c] = BIT;
            } else {
                // Any other H2 type, such as VARBINARY or UUID, is sent as text from getString,
                // where SQL Server would send its binary or uniqueidentifier type.
                o.kinds[c] = NVARCHAR;
            }
        }
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int c = 0; c < n; c++) {
                switch (o.kinds[c]) {
                    case INTN: row[c] = rs.getLong(c + 1); break;
                    case NUMERIC: row[c] = rs.getBigDecimal(c + 1); break;
                    case FLOATN: row[c] = rs.getDouble(c + 1); break;
                    case DATETIME: row[c] = rs.getObject(c + 1, LocalDateTime.class); break;
                    case BIT: row[c] = rs.getBoolean(c + 1); break;
                    default: row[c] = rs.getString(c + 1);
                }
                if (rs.wasNull()) row[c] = null;
            }
            o.rows.add(row);
        }
        for (int c = 0; c < n; c++) {
            if (o.kinds[c] != NUMERIC) continue;
            // H2 may leave computed numerics unbounded (or DECFLOAT); fit them to SQL Server's 38 digits
            int scale = Math.min(o.scale[c], 38), integer = Math.min(o.precision[c], 38) - scale;
            for (Object[] row : o.rows) {
                if (row[c] == null) continue;
                BigDecimal d = (BigDecimal) row[c];
                scale = Math.max(scale, Math.min(d.scale(), 38));
                integer = Math.max(integer, d.precision() - d.scale());
            }
            o.scale[c] = scale;
            o.precision[c] = Math.max(1, Math.min(38, integer + scale));
        }
    }

    /** The statement's text for H2: variables replaced by their values, date texts made ISO. */
    private String render(int from, int to) throws SqlError {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) {
            Tok t = toks.get(i);
            if (i > from) b.append(src, toks.get(i - 1).end, t.start);
            if (t.type == VAR) {
                if (!vars.containsKey(t.up)) throw undeclared(t.text, i);
                b.append(literal(vars.get(t.up)));
            } else if (t.type == SYSVAR && t.up.equals("@@MAX_PRECISION")) {
                b.append("38");
            } else if (t.type == SYSVAR && t.up.equals("@@TRANCOUNT")) {
                b.append(trancount);
            } else if (t.type == STRING) {
                // Every string literal with a date shape is rewritten, not only one that meets a
                // datetime. So SELECT '05/03/2024' returns the text '2024-03-05' here, while SQL
                // Server returns the string as written.
                b.append(dateText(t.text));
            } else if (t.type == WORD && t.up.startsWith("ERROR_") && is(i + 1, "(") && is(i + 2, ")")) {
                b.append(errorFunction(t.up));
                i += 2;
            } else {
                b.append(t.text);
            }
        }
        return b.toString();
    }

    private String errorFunction(String name) {
        if (caught == null || name.equals("ERROR_PROCEDURE")) return "NULL";
        if (name.equals("ERROR_NUMBER")) return String.valueOf(caught.number);
        // Severity and state are fixed at 16 and 1 whatever the caught error was. SQL Server
        // reports the error's own values, for example severity 15 for syntax error 102 and 14 for
        // duplicate key 2627.
        if (name.equals("ERROR_SEVERITY")) return "16";
        if (name.equals("ERROR_STATE")) return "1";
        if (name.equals("ERROR_LINE")) return String.valueOf(caught.line);
        if (name.equals("ERROR_MESSAGE")) return literal(caught.getMessage());
        return name + "()";
    }

    private SqlError undeclared(String name, int at) {
        return new SqlError(137, "Must declare the scalar variable \"" + name + "\".", lineAt(toks.get(at).start));
    }

    private static String literal(Object v) {
        if (v == null) return "NULL";
        if (v instanceof String) return dateText("'" + ((String) v).replace("'", "''") + "'");
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof LocalDateTime) return "'" + ISO.format((LocalDateTime) v) + "'";
        return v.toString();
    }

    /**
     * A string literal as DATEFORMAT dmy reads it when it meets a datetime: 'dd-MM-yyyy [HH:mm[:ss[.f]]]'
     * (also with / or .), and 'yyyy-dd-MM [time]' (year, day, month). Such texts become ISO
     * 'yyyy-MM-dd ...' for H2; any other text is left as it is.
     */
    private static String dateText(String literal) {
        int q = literal.indexOf('\'');
        String body = literal.substring(q + 1, literal.length() - 1);
        Matcher m = DMY.matcher(body);
        String y, mo, d;
        if (m.matches()) {
            y = m.group(3);
            mo = m.group(2);
            d = m.group(1);
        } else if ((m = YDM.matcher(body)).matches()) {
            y = m.group(1);
            mo = m.group(3);
            d = m.group(2);
        } else {
            return literal;
        }
        StringBuilder b = new StringBuilder("'").append(y).append('-').append(pad(mo)).append('-').append(pad(d));
        if (m.group(4) != null) {
            b.append(' ').append(pad(m.group(4))).append(':').append(m.group(5)).append(':')
                    .append(m.group(6) == null ? "00" : m.group(6));
            if (m.group(7) != null) b.append(m.group(7));
        }
        return b.append('\'').toString();
    }

    private static String pad(String s) {
        return s.length() == 1 ? "0" + s : s;
    }

    private int lineAt(int offset) {
        int line = 1;
        for (int i = 0; i < offset && i < src.length(); i++) {
            if (src.charAt(i) == '\n') line++;
        }
        return line;
    }

    /** An H2 error as SQL Server reports it: the usual number and H2's message without the SQL. */
    private SqlError error(SQLException e, int at) {
        int number;
        switch (e.getErrorCode()) {
            case 23502: number = 515; break;     // NULL not allowed
            case 23505: number = 2627; break;    // duplicate key
            case 22018: case 22007: number = 8114; break; // conversion
            case 42102: case 42104: number = 208; break;  // table not found
            case 42122: number = 207; break;     // column not found
            case 90022: number = 195; break;     // function not found
            case 42000: case 42001: number = 102; break;  // syntax
            // H2 errors outside this list are reported as number 50000, the number SQL Server uses
            // for user-raised messages, instead of the specific number SQL Server would give.
            default: number = 50000;
        }
        String msg = e.getMessage();
        int cut = msg.indexOf("; SQL statement:");
        if (cut > 0) msg = msg.substring(0, cut);
        msg = msg.replaceAll(" ?\\[\\d+-\\d+\\]$", "");
        return new SqlError(number, msg, lineAt(toks.get(Math.min(at, toks.size() - 1)).start));
    }
}
