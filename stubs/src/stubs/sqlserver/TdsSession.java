// Stand-in for the company's SQL Server (tests and the README's start command): one client
// connection, speaking the TDS 7.1 wire protocol as the jTDS 1.3.1 driver uses it.
package stubs.sqlserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one jTDS connection: LOGIN7 (no PRELOGIN), SQL batches, and the RPCs sp_prepare,
 * sp_execute and sp_executesql with their parameters. Each request's statements run through
 * {@link TSql} on this connection's own H2 session before the reply is written.
 */
class TdsSession implements Runnable {

    private static final Charset UCS2 = Charset.forName("UTF-16LE");
    /** Modern_Spanish_CI_AS: LCID 0x0C0A, case-insensitive, code page 1252. */
    private static final byte[] COLLATION = {0x0A, 0x0C, (byte) 0xD0, 0x00, 0x00};
    private static final int PACKET_SIZE = 4096;
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final LocalDate EPOCH = LocalDate.of(1900, 1, 1);

    private final Socket socket;
    private final Connection h2;
    private final TSql tsql;
    private final Map<Integer, String> prepared = new HashMap<Integer, String>();
    private int type;

    TdsSession(Socket socket, Connection h2) {
        this.socket = socket;
        this.h2 = h2;
        this.tsql = new TSql(h2);
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            byte[] request;
            while ((request = readMessage(in)) != null) {
                Reply r = new Reply();
                if (type == 0x10) {
                    boolean ok = login(request, r);
                    send(r, out);
                    if (!ok) break;
                } else if (type == 0x01) {
                    write(tsql.execute(new String(request, UCS2), Collections.<String, Object>emptyMap()), r, DONE, false);
                    send(r, out);
                } else if (type == 0x03) {
                    rpc(request, r);
                    send(r, out);
                } else if (type == 0x06) { // attention: the reply is already complete
                    r.done(DONE, 0x20, 0, 0);
                    send(r, out);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            // client gone
        } finally {
            try {
                socket.close();
                h2.close();
            } catch (IOException | SQLException ignored) {
                // already closed
            }
        }
    }

    /** One request, joined from its packets; null at end of stream. */
    private byte[] readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] header = new byte[8];
        while (true) {
            try {
                in.readFully(header);
            } catch (EOFException e) {
                return null;
            }
            type = header[0] & 0xFF;
            byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
            in.readFully(data);
            body.write(data);
            if ((header[1] & 1) != 0) return body.toByteArray();
        }
    }

    /** Writes the reply as type-4 packets; status 1 marks the last one. */
    private static void send(Reply r, OutputStream out) throws IOException {
        byte[] b = r.toByteArray();
        int off = 0, id = 1;
        do {
            int n = Math.min(PACKET_SIZE - 8, b.length - off);
            boolean last = off + n == b.length;
            out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) id++, 0});
            out.write(b, off, n);
            off += n;
        } while (off < b.length);
        out.flush();
    }

    /** Any non-empty user, password and database is accepted. */
    private boolean login(byte[] p, Reply r) {
        String user = loginText(p, 40), database = loginText(p, 68);
        int passwordLength = (p[46] & 0xFF) | ((p[47] & 0xFF) << 8);
        if (user.isEmpty() || passwordLength == 0 || database.isEmpty()) {
            r.error(18456, 14, "Login failed for user '" + user + "'.", 1);
            r.done(DONE, 0x02, 0, 0);
            return false;
        }
        r.envchange(1, database, "master");
        r.u8(0xE3); // collation
        r.u16(3 + COLLATION.length);
        r.u8(7);
        r.u8(COLLATION.length);
        r.write(COLLATION, 0, COLLATION.length);
        r.u8(0);
        r.envchange(4, String.valueOf(PACKET_SIZE), String.valueOf(PACKET_SIZE));
        String product = "Microsoft SQL Server";
        r.u8(0xAD); // LOGINACK: SQL interface, TDS 7.1, product name, version 8.0.2039
        r.u16(1 + 4 + 1 + 2 * product.length() + 4);
        r.u8(1);
        r.write(new byte[] {7, 1, 0, 0}, 0, 4);
        r.bvarchar(product);
        r.write(new byte[] {8, 0, 0x07, (byte) 0xF7}, 0, 4);
        r.done(DONE, 0, 0, 0);
        return true;
    }

    private static String loginText(byte[] p, int at) {
        int offset = (p[at] & 0xFF) | ((p[at + 1] & 0xFF) << 8);
        int chars = (p[at + 2] & 0xFF) | ((p[at + 3] & 0xFF) << 8);
        return new String(p, offset, chars * 2, UCS2);
    }

    /** sp_prepare (11) keeps the SQL under a handle; sp_execute (12) and sp_executesql (10) run it. */
    private void rpc(byte[] p, Reply r) {
        Reader in = new Reader(p);
        int proc;
        int nameLength = in.u16();
        if (nameLength == 0xFFFF) {
            proc = in.u16();
        } else {
            String name = in.text(nameLength * 2, UCS2).toLowerCase();
            proc = name.endsWith("sp_prepare") ? 11 : name.endsWith("sp_execute") ? 12 : name.endsWith("sp_executesql") ? 10 : 0;
        }
        in.u16(); // option flags
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        try {
            while (in.pos < p.length) {
                names.add(in.text(in.u8() * 2, UCS2).toUpperCase());
                in.u8(); // status
                values.add(in.value());
            }
        } catch (IllegalArgumentException e) {
            r.error(8009, 16, e.getMessage(), 1);
            r.done(DONEPROC, 0x02, 0, 0);
            return;
        }
        if (proc == 11) {
            int handle = prepared.size() + 1;
            prepared.put(handle, (String) values.get(2));
            r.u8(0x79); // RETURNSTATUS
            r.u32(0);
            r.u8(0xAC); // RETURNVALUE: the handle as an int output parameter
            r.u16(0);
            r.bvarchar(names.get(0));
            r.u8(1);
            r.u16(0);
            r.u16(0);
            r.u8(TSql.INTN);
            r.u8(4);
            r.u8(4);
            r.u32(handle);
            r.done(DONEPROC, 0, 0, 0);
        } else if (proc == 12 || proc == 10) {
            String sql = proc == 10 ? (String) values.get(0) : prepared.get(((Number) values.get(0)).intValue());
            int first = proc == 10 ? 2 : 1;
            Map<String, Object> params = new HashMap<String, Object>();
            for (int i = first; i < values.size(); i++) {
                params.put(names.get(i).isEmpty() ? "@P" + (i - first) : names.get(i), values.get(i));
            }
            if (sql == null) {
                r.error(8179, 16, "Could not find prepared statement with handle " + values.get(0) + ".", 1);
                r.done(DONEINPROC, 0x03, 0, 0);
            } else {
                write(tsql.execute(sql, params), r, DONEINPROC, true);
            }
            r.u8(0x79);
            r.u32(0);
            r.done(DONEPROC, 0, 0, 0);
        } else {
            // Every other procedure, such as sp_prepexec (13) or sp_unprepare (15), gets error
            // 2812 here even though SQL Server runs them. The message also leaves out the
            // procedure's name, which SQL Server puts in it.
            r.error(2812, 16, "Could not find stored procedure.", 1);
            r.done(DONEPROC, 0x02, 0, 0);
        }
    }

    /** Result sets, counts and errors, each closed by a DONE-type token; DONE_MORE on all but the last. */
    private static void write(List<TSql.Outcome> outcomes, Reply r, int doneToken, boolean moreAfter) {
        for (int i = 0; i < outcomes.size(); i++) {
            TSql.Outcome o = outcomes.get(i);
            int more = i < outcomes.size() - 1 || moreAfter ? 1 : 0;
            if (o.error != null) {
                // Errors from a batch always go out with severity 16 and state 1, where SQL Server
                // sends each error's own level, e.g. 15 for syntax error 102 and 14 for duplicate
                // key 2627.
                r.error(o.error.number, 16, o.error.getMessage(), o.error.line);
                r.done(doneToken, 0x02 | more, 0, 0);
            } else if (o.names != null) {
                r.columns(o);
                for (Object[] row : o.rows) r.row(o, row);
                r.done(doneToken, 0x10 | more, 0xC1, o.rows.size());
            } else {
                r.done(doneToken, 0x10 | more, o.command, o.count);
            }
        }
        if (outcomes.isEmpty() && !moreAfter) r.done(doneToken, 0, 0, 0);
    }

    /** Little-endian reader of a request. */
    private static class Reader {
        final byte[] p;
        int pos;

        Reader(byte[] p) {
            this.p = p;
        }

        int u8() {
            return p[pos++] & 0xFF;
        }

        int u16() {
            return u8() | (u8() << 8);
        }

        long le(int n) {
            long v = 0;
            for (int i = 0; i < n; i++) v |= (long) u8() << (8 * i);
            return n < 8 ? (v << (64 - 8 * n)) >> (64 - 8 * n) : v;
        }

        String text(int bytes, Charset cs) {
            String s = new String(p, pos, bytes, cs);
            pos += bytes;
            return s;
        }

        /** A parameter's TYPE_INFO and value: the integer and character types jTDS sends. */
        Object value() {
            int t = u8();
            switch (t) {
                case 0x26: { // intN
                    u8();
                    int n = u8();
                    return n == 0 ? null : (Object) le(n);
                }
                case 0x30: return (long) u8();
                case 0x34: return le(2);
                case 0x38: return le(4);
                case 0x7F: return le(8);
                case 0xE7: case 0xEF: case 0xA7: case 0xAF: { // n/var/char
                    u16();
                    pos += 5;
                    int n = u16();
                    return n == 0xFFFF ? null : text(n, t == 0xE7 || t == 0xEF ? UCS2 : Charset.forName("windows-1252"));
                }
                case 0x63: case 0x23: { // ntext, text
                    pos += 4 + 5;
                    int n = (int) le(4);
                    return n == -1 ? null : text(n, t == 0x63 ? UCS2 : Charset.forName("windows-1252"));
                }
                default:
                    // Parameter types other than the integer and character ones, for example
                    // float, bit, datetime or decimal, are refused with error 8009 here, whereas
                    // SQL Server accepts them.
                    throw new IllegalArgumentException("Parameter type 0x" + Integer.toHexString(t) + " is not supported.");
            }
        }
    }

    /** A reply being built: little-endian writes and the tokens the app's statements need. */
    private static class Reply extends ByteArrayOutputStream {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void u32(long v) {
            u16((int) v);
            u16((int) (v >> 16));
        }

        void ucs2(String s) {
            byte[] b = s.getBytes(UCS2);
            write(b, 0, b.length);
        }

        void bvarchar(String s) {
            u8(s.length());
            ucs2(s);
        }

        void done(int token, int status, int command, long count) {
            u8(token);
            u16(status);
            u16(command);
            u32(count);
        }

        void envchange(int kind, String now, String before) {
            u8(0xE3);
            u16(3 + 2 * (now.length() + before.length()));
            u8(kind);
            bvarchar(now);
            bvarchar(before);
        }

        void error(int number, int severity, String message, int line) {
            String server = "AJERURE";
            u8(0xAA);
            u16(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 2 * server.length() + 1 + 2);
            u32(number);
            u8(1); // state
            u8(severity);
            u16(message.length());
            ucs2(message);
            bvarchar(server);
            bvarchar("");
            u16(line);
        }

        void columns(TSql.Outcome o) {
            u8(0x81);
            u16(o.names.length);
            for (int c = 0; c < o.names.length; c++) {
                u16(0); // user type
                u16(1); // nullable
                u8(o.kinds[c]);
                switch (o.kinds[c]) {
                    case TSql.NVARCHAR:
                        // Every text column is described as nvarchar of 8000 bytes whatever its
                        // declared size, where SQL Server sends the column's real maximum length.
                        u16(8000);
                        write(COLLATION, 0, COLLATION.length);
                        break;
                    case TSql.INTN: u8(o.precision[c]); break;
                    case TSql.NUMERIC:
                        u8(numericLength(o.precision[c]));
                        u8(o.precision[c]);
                        u8(o.scale[c]);
                        break;
                    case TSql.BIT: u8(1); break;
                    default: u8(8); // floatN, datetime
                }
                bvarchar(o.names[c]);
            }
        }

        void row(TSql.Outcome o, Object[] row) {
            u8(0xD1);
            for (int c = 0; c < row.length; c++) {
                Object v = row[c];
                if (v == null) {
                    if (o.kinds[c] == TSql.NVARCHAR) u16(0xFFFF);
                    else u8(0);
                    continue;
                }
                switch (o.kinds[c]) {
                    case TSql.NVARCHAR: {
                        String s = (String) v;
                        u16(2 * s.length());
                        ucs2(s);
                        break;
                    }
                    case TSql.INTN:
                        u8(o.precision[c]);
                        u32((Long) v);
                        if (o.precision[c] == 8) u32((Long) v >> 32);
                        break;
                    case TSql.FLOATN: {
                        long bits = Double.doubleToLongBits((Double) v);
                        u8(8);
                        u32(bits);
                        u32(bits >> 32);
                        break;
                    }
                    case TSql.NUMERIC: {
                        int n = numericLength(o.precision[c]);
                        BigDecimal d = ((BigDecimal) v).setScale(o.scale[c], RoundingMode.HALF_UP);
                        byte[] be = d.unscaledValue().abs().toByteArray();
                        u8(n);
                        u8(d.signum() < 0 ? 0 : 1);
                        for (int i = 0; i < n - 1; i++) u8(i < be.length ? be[be.length - 1 - i] : 0);
                        break;
                    }
                    case TSql.DATETIME: {
                        LocalDateTime t = (LocalDateTime) v;
                        long days = ChronoUnit.DAYS.between(EPOCH, t.toLocalDate());
                        long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 300.0 / 1e9);
                        if (ticks == 300L * 86400) {
                            days++;
                            ticks = 0;
                        }
                        u8(8);
                        u32(days);
                        u32(ticks);
                        break;
                    }
                    default: // bit
                        u8(1);
                        u8((Boolean) v ? 1 : 0);
                }
            }
        }

        private static int numericLength(int precision) {
            return precision <= 9 ? 5 : precision <= 19 ? 9 : precision <= 28 ? 13 : 17;
        }
    }
}
