// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in SNAP server: rankings. Keeps each user's last reported value per game class and stat,
 * and ranks users by value, highest first (equal values share a rank, ties listed by name).
 *
 * <pre>
 * 0x13B report: p1 game class id, then pairs stat name, value in p2/p3, p4/p5 ... p20/p21, for
 *               the calling user.
 * 0x138 top:    p1 game class id, p2 stat, p3 count -> rankingList [userName, rank, value].
 * 0x139 around: p1 game class id, p2 stat, p3 user, p4 rows above, p5 rows below -> rankingList;
 *               empty when the user has no value for the stat.
 * </pre>
 */
final class Rankings {
    /** One row of a ranking. */
    private static final class Row {
        final String userName;
        final int value;
        int rank;

        Row(String userName, int value) {
            this.userName = userName;
            this.value = value;
        }
    }

    /** "gcid stat" to user to value. */
    private final Map<String, Map<String, Integer>> stats = new HashMap<>();

    private Rankings() {
    }

    static void install(SnapServer server) {
        Rankings rankings = new Rankings();
        server.register(0x13B, rankings::report);
        server.register(0x138, rankings::top);
        server.register(0x139, rankings::around);
    }

    private void report(Request request, Reply reply) {
        UserSession user = request.user();
        if (user == null) {
            reply.error(810, "IMPSNotinitalized");
            return;
        }
        synchronized (stats) {
            for (int n = 2; request.has(n); n += 2) {
                if (request.has(n + 1)) {
                    stat(request.param(1), request.param(n)).put(user.userName(), request.intParam(n + 1, 0));
                }
            }
        }
    }

    private void top(Request request, Reply reply) {
        List<Row> rows = ranked(request.param(1), request.param(2));
        list(reply, rows, 0, Math.min(rows.size(), request.intParam(3, rows.size())));
    }

    private void around(Request request, Reply reply) {
        List<Row> rows = ranked(request.param(1), request.param(2));
        int at = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).userName.equals(request.param(3))) {
                at = i;
            }
        }
        if (at < 0) {
            list(reply, rows, 0, 0);
            return;
        }
        list(reply, rows, Math.max(0, at - request.intParam(4, 0)), Math.min(rows.size(), at + request.intParam(5, 0) + 1));
    }

    private Map<String, Integer> stat(String gameClass, String stat) {
        return stats.computeIfAbsent(gameClass + " " + stat, key -> new HashMap<>());
    }

    /** The stat's rows, best first. */
    private List<Row> ranked(String gameClass, String stat) {
        List<Row> rows = new ArrayList<>();
        synchronized (stats) {
            for (Map.Entry<String, Integer> entry : stat(gameClass, stat).entrySet()) {
                rows.add(new Row(entry.getKey(), entry.getValue()));
            }
        }
        rows.sort((a, b) -> a.value != b.value ? Integer.compare(b.value, a.value) : a.userName.compareTo(b.userName));
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            row.rank = i > 0 && row.value == rows.get(i - 1).value ? rows.get(i - 1).rank : i + 1;
        }
        return rows;
    }

    private static void list(Reply reply, List<Row> rows, int from, int to) {
        reply.list("rankingList");
        for (int i = from; i < to; i++) {
            Row row = rows.get(i);
            reply.add("rankingList", new Reply().set("userName", row.userName).set("rank", row.rank).set("value", row.value));
        }
    }
}
