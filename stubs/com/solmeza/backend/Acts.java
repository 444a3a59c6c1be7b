/*
 * Part of the backend stand-in (see BackendServer): the generic actions the route table is
 * built from. list/detail select rows of a table (filtered by the request's fields that name
 * columns, paged by "page"/"size"); add/update/del change rows; member flips a membership row
 * (praise, collect, join) and answers the new state and count; obj builds an object from
 * other actions. Rows are answered as copies, with per-user fields computed on the way out.
 */
package com.solmeza.backend;

import com.solmeza.backend.BackendServer.Action;
import com.solmeza.backend.BackendServer.Fail;
import com.solmeza.backend.BackendServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.solmeza.backend.BackendServer.str;

public final class Acts {
    /** Request fields that never filter a list or get stored. */
    static final Set<String> SKIP = new HashSet<>(Arrays.asList("sess_id", "page", "size", "client_id", "agent", "way"));
    static final int PAGE_SIZE = 10;

    private Acts() {
    }

    /** A computed value from the request and a row. */
    public interface Fn {
        Object of(Req q, Map<String, Object> row);
    }

    /** A row test. */
    public interface Test {
        boolean ok(Req q, Map<String, Object> row);
    }

    // ------------------------------------------------------------------ selection

    public static Sel list(String table) {
        return new Sel(table);
    }

    /** The row whose id column equals the request field (default: the id column's name). */
    public static Sel detail(String table, String param) {
        return new Sel(table).noAuto().by(param, null).one();
    }

    /** The table's first row (settings-like tables). */
    public static Sel first(String table) {
        return new Sel(table).noAuto().one();
    }

    public static final class Sel implements Action {
        final String table;
        private final Map<String, String[]> by = new LinkedHashMap<>();
        private final Set<String> ignore = new HashSet<>();
        private final List<Test> tests = new ArrayList<>();
        private final List<Object[]> with = new ArrayList<>();
        private boolean auto = true, desc, one, optional;
        private int limit = -1;
        private String pageKey;

        Sel(String table) {
            this.table = table;
        }

        /** Request field param filters column col (null = the id column); values in any mean "all". */
        public Sel by(String param, String col, String... any) {
            String[] v = new String[any.length + 1];
            v[0] = col;
            System.arraycopy(any, 0, v, 1, any.length);
            by.put(param, v);
            return this;
        }

        public Sel ignore(String... params) {
            ignore.addAll(Arrays.asList(params));
            return this;
        }

        /** No filtering by the request's other fields. */
        public Sel noAuto() {
            auto = false;
            return this;
        }

        public Sel where(final String col, final Object value) {
            return test((q, r) -> str(r.get(col)).equals(str(value)));
        }

        /** Only the current user's rows. */
        public Sel mine(final String col) {
            return test((q, r) -> str(r.get(col)).equals(q.myId()));
        }

        public Sel test(Test t) {
            tests.add(t);
            return this;
        }

        public Sel desc() {
            desc = true;
            return this;
        }

        public Sel limit(int n) {
            limit = n;
            return this;
        }

        /** Answers {page, total, list-key: rows} for the request's page (from 1). */
        public Sel page(String listKey) {
            pageKey = listKey;
            return this;
        }

        /** Answers the first row; 500 when there is none. */
        public Sel one() {
            one = true;
            return this;
        }

        /** With one(): answers "" instead of failing when there is no row. */
        public Sel optional() {
            optional = true;
            return this;
        }

        /** Adds a computed field to each answered row. */
        public Sel with(String key, Fn fn) {
            with.add(new Object[]{key, fn});
            return this;
        }

        /** Copies fields from another table's row whose id equals this row's col. */
        public Sel join(final String other, final String col, final String... fields) {
            return with(null, (q, r) -> {
                Map<String, Object> o = q.srv.byId(other, r.get(col));
                if (o != null) for (String f : fields) {
                    String[] ab = f.split("=");
                    r.put(ab[0], o.get(ab[ab.length - 1]));
                }
                return null;
            });
        }

        /** key = 1 when members has a row {col: row.col, userid: me}, else 0 (JSON numbers). */
        public Sel flag(String key, final String members, final String col) {
            return with(key, (q, r) -> isMember(q, members, col, r.get(col)) ? 1 : 0);
        }

        /** key = 1 when the row's col is the current user, else 0. */
        public Sel byMe(String key, final String col) {
            return with(key, (q, r) -> q.user != null && str(r.get(col)).equals(q.myId()) ? 1 : 0);
        }

        /** key = number of rows of other whose col equals this row's col. */
        public Sel count(String key, final String other, final String col) {
            return with(key, (q, r) -> countOf(q, other, col, r.get(col)));
        }

        @Override
        public Object run(Req q) {
            List<Map<String, Object>> rows = rows(q);
            if (one) {
                if (rows.isEmpty()) {
                    if (optional) return "";
                    throw new Fail("记录不存在");
                }
                return rows.get(0);
            }
            if (pageKey != null) {
                int page = Math.max(1, toInt(q.p("page"), 1));
                int size = Math.max(1, toInt(q.p("size"), PAGE_SIZE));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("page", page);
                m.put("total", rows.size());
                int from = Math.min(rows.size(), (page - 1) * size);
                m.put(pageKey, new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size))));
                return m;
            }
            return rows;
        }

        /** The selected rows, as decorated copies. */
        public List<Map<String, Object>> rows(Req q) {
            List<Map<String, Object>> src = q.srv.table(table);
            Set<String> cols = new HashSet<>();
            for (Map<String, Object> r : src) cols.addAll(r.keySet());
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> r : src) if (matches(q, r, cols)) out.add(decorate(q, r));
            if (desc) Collections.reverse(out);
            if (limit >= 0 && out.size() > limit) out = new ArrayList<>(out.subList(0, limit));
            return out;
        }

        private boolean matches(Req q, Map<String, Object> r, Set<String> cols) {
            for (Map.Entry<String, String[]> b : by.entrySet()) {
                String v = q.p(b.getKey());
                if (v.isEmpty() || Arrays.asList(b.getValue()).subList(1, b.getValue().length).contains(v)) continue;
                String col = b.getValue()[0] == null ? q.srv.idCol(table) : b.getValue()[0];
                if (!str(r.get(col)).equals(v)) return false;
            }
            if (auto) {
                for (Map.Entry<String, String> e : q.p.entrySet()) {
                    String k = e.getKey();
                    if (SKIP.contains(k) || ignore.contains(k) || by.containsKey(k) || e.getValue().isEmpty()) continue;
                    if (cols.contains(k) && r.containsKey(k) && !str(r.get(k)).equals(e.getValue())) return false;
                }
            }
            for (Test t : tests) if (!t.ok(q, r)) return false;
            return true;
        }

        Map<String, Object> decorate(Req q, Map<String, Object> r) {
            Map<String, Object> c = copy(r);
            for (Object[] w : with) {
                Object v = ((Fn) w[1]).of(q, c);
                if (w[0] != null) c.put((String) w[0], v);
            }
            return c;
        }
    }

    // ------------------------------------------------------------------ changes

    /** Stores the request's fields as a new row of table (id, create_time, owner stamped). */
    public static Put add(String table) {
        return new Put(table, null);
    }

    /** Changes the row whose id equals the request field param with the request's fields. */
    public static Put update(String table, String param) {
        return new Put(table, param);
    }

    public static final class Put implements Action {
        final String table, param;
        private final List<Object[]> sets = new ArrayList<>();
        private final Set<String> drop = new HashSet<>();
        private String owner = "userid";
        private String[] who = {};
        private String msg;
        private Fn answer;
        private boolean raw = true;

        Put(String table, String param) {
            this.table = table;
            this.param = param;
        }

        /** Sets col from fn (after the request's fields are copied); a null value is skipped. */
        public Put set(String col, Fn fn) {
            sets.add(new Object[]{col, fn});
            return this;
        }

        /** Stores the URLs of all uploaded files as a list in col. */
        public Put files(String col) {
            return set(col, (q, r) -> q.files.isEmpty() ? (param == null ? new ArrayList<>() : null) : q.allFiles());
        }

        /** Stores the URL of the first uploaded file in col. */
        public Put file(String col) {
            return set(col, (q, r) -> q.files.isEmpty() ? null : q.allFiles().get(0));
        }

        /** The user id column stamped on add (null = none). */
        public Put owner(String col) {
            owner = col;
            return this;
        }

        /** Copies these fields of the current user into the new row ("a=b": row a from user b). */
        public Put who(String... fields) {
            who = fields;
            return this;
        }

        /** Request fields not stored. */
        public Put drop(String... params) {
            drop.addAll(Arrays.asList(params));
            return this;
        }

        /** Stores only the fields set(), not the request's own. */
        public Put noRaw() {
            raw = false;
            return this;
        }

        public Put msg(String m) {
            msg = m;
            return this;
        }

        /** What to answer, from the stored row (default: the row). */
        public Put answer(Fn fn) {
            answer = fn;
            return this;
        }

        @Override
        public Object run(Req q) {
            BackendServer s = q.srv;
            Map<String, Object> row;
            if (param == null) {
                row = new LinkedHashMap<>();
            } else {
                row = s.byId(table, q.p(param));
                if (row == null) throw new Fail("记录不存在");
            }
            if (raw) for (Map.Entry<String, String> e : q.p.entrySet()) {
                String k = e.getKey();
                if (SKIP.contains(k) || drop.contains(k) || k.equals(param)) continue;
                row.put(k, e.getValue());
            }
            if (param == null) {
                if (owner != null) row.put(owner, q.myId());
                for (String f : who) {
                    String[] ab = f.split("=");
                    row.put(ab[0], q.me().get(ab[ab.length - 1]));
                }
                if (!row.containsKey("create_time")) row.put("create_time", BackendServer.now());
            } else {
                row.put("update_time", BackendServer.now());
            }
            for (Object[] st : sets) {
                Object v = ((Fn) st[1]).of(q, row);
                if (v != null) row.put((String) st[0], v);
            }
            if (param == null) s.insert(table, row);
            if (msg != null) q.message = msg;
            return answer == null ? copy(row) : answer.of(q, row);
        }
    }

    /** Removes the row whose id equals the request field param. */
    public static Action del(final String table, final String param) {
        return q -> {
            Map<String, Object> r = q.srv.byId(table, q.p(param));
            if (r == null) throw new Fail("记录不存在");
            q.srv.table(table).remove(r);
            return "";
        };
    }

    /**
     * Joins (on) or leaves (off) a membership: a row {col: request field param, userid: me} of
     * members. Answers {flagKey: 1/0, countKey: members now}; with a target table, its row's
     * countKey column is kept equal to the count.
     */
    public static Action member(final String members, final String param, final String col, final boolean on,
                                final String flagKey, final String target, final String countKey) {
        return q -> {
            String key = q.p(param);
            if (key.isEmpty()) throw new Fail("参数错误");
            if (target != null && q.srv.byId(target, key) == null) throw new Fail("记录不存在");
            boolean was = isMember(q, members, col, key);
            if (on && !was) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put(col, key);
                r.put("userid", q.myId());
                r.put("create_time", BackendServer.now());
                q.srv.insert(members, r);
            } else if (!on && was) {
                Iterator<Map<String, Object>> it = q.srv.table(members).iterator();
                while (it.hasNext()) {
                    Map<String, Object> r = it.next();
                    if (str(r.get(col)).equals(key) && str(r.get("userid")).equals(q.myId())) it.remove();
                }
            }
            int n = countOf(q, members, col, key);
            if (target != null && countKey != null) q.srv.byId(target, key).put(countKey, n);
            Map<String, Object> m = new LinkedHashMap<>();
            if (flagKey != null) m.put(flagKey, on ? 1 : 0);
            if (countKey != null) m.put(countKey, n);
            return m;
        };
    }

    // ------------------------------------------------------------------ composition

    /** An object from pairs key, value; a value that is an Action is run. */
    public static Action obj(final Object... kv) {
        return q -> {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < kv.length; i += 2) {
                Object v = kv[i + 1];
                m.put((String) kv[i], v instanceof Action ? ((Action) v).run(q) : v);
            }
            return m;
        };
    }

    /** Runs the actions in order and answers the last one's result. */
    public static Action seq(final Action... as) {
        return q -> {
            Object v = null;
            for (Action a : as) v = a.run(q);
            return v;
        };
    }

    /** Fails with 500 and message unless the test holds. */
    public static Action check(final Test t, final String message) {
        return q -> {
            if (!t.ok(q, null)) throw new Fail(message);
            return "";
        };
    }

    /** The field of a selected row's answer, e.g. a detail's "text" object. */
    public static Action field(final Sel sel, final String key) {
        return q -> {
            Object r = sel.run(q);
            return r instanceof Map ? ((Map<?, ?>) r).get(key) : "";
        };
    }

    // ------------------------------------------------------------------ helpers

    static boolean isMember(Req q, String members, String col, Object key) {
        if (q.user == null) return false;
        String me = q.myId(), k = str(key);
        for (Map<String, Object> r : q.srv.table(members))
            if (str(r.get(col)).equals(k) && str(r.get("userid")).equals(me)) return true;
        return false;
    }

    static int countOf(Req q, String table, String col, Object key) {
        int n = 0;
        String k = str(key);
        for (Map<String, Object> r : q.srv.table(table)) if (str(r.get(col)).equals(k)) n++;
        return n;
    }

    /** A deep copy of a row (nested maps and lists copied too). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> r) {
        return (Map<String, Object>) deep(r);
    }

    @SuppressWarnings("unchecked")
    static Object deep(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) m.put(e.getKey(), deep(e.getValue()));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<Object>) o) l.add(deep(x));
            return l;
        }
        return o;
    }

    static int toInt(Object o, int def) {
        try {
            return (int) Double.parseDouble(str(o));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double toNum(Object o) {
        try {
            return Double.parseDouble(str(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A money amount as the app shows it, e.g. "12.50". */
    static String money(double d) {
        return String.format(java.util.Locale.US, "%.2f", d);
    }
}
