// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in SNAP server: buddies (friends) of the accounts. Requests: 0x12E the caller's list,
 * 0x12F message (p1 alias, p2 text), 0x132 friend request (p1 alias, p2 text; an unknown alias
 * gets 914 "Not Found"), 0x133 accept, 0x134 decline (p1 the asker), 0x135 remove (p1 alias).
 *
 * Events to the other side: 306 chat (fromName, message), 307 presence (fromName, availability
 * "available"/"unavailable", gameClassID as the user logged in with it (login p5), matchMode 0,
 * inGame false), 308 request (fromUserName, message), 309 answered (fromUserName, accepted 1/0),
 * 310 removed (fromUserName). Names are lower case.
 *
 * Kept per account (Accounts.Account.attributes): "friends" (names), "buddyList" (the list login
 * hands out: name, status "both"), "requests" (asker to message; posted again at each login until
 * answered) and "messageList" (messages sent while the user was not logged in: fromName,
 * message; login hands them over). Accounts calls loggedIn and loggedOut: the user's presence
 * goes to the friends, and the friends' presence to the user.
 */
final class Buddies {
    private Buddies() {
    }

    static void install(SnapServer server) {
        server.register(0x12E, (request, reply) -> list(request, reply));
        server.register(0x12F, (request, reply) -> message(request, reply));
        server.register(0x132, (request, reply) -> ask(request, reply));
        server.register(0x133, (request, reply) -> answer(request, reply, true));
        server.register(0x134, (request, reply) -> answer(request, reply, false));
        server.register(0x135, (request, reply) -> remove(request, reply));
    }

    /** The caller's account, or null after answering 734 (no session). */
    private static Accounts.Account caller(Request request, Reply reply) {
        UserSession session = request.user();
        Accounts.Account account = session == null ? null : Accounts.of(request.server()).find(session.userName());
        if (account == null) {
            reply.error(734, "WebServiceSessionNotFound");
        }
        return account;
    }

    /** The account named by p1, or null after answering 914. */
    private static Accounts.Account other(Request request, Reply reply) {
        Accounts.Account account = Accounts.of(request.server()).find(request.param(1));
        if (account == null) {
            reply.error(914, "Not Found");
        }
        return account;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> friends(Accounts.Account account) {
        return (Set<String>) account.attributes().computeIfAbsent("friends", k -> new LinkedHashSet<String>());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> requests(Accounts.Account account) {
        return (Map<String, String>) account.attributes().computeIfAbsent("requests", k -> new LinkedHashMap<String, String>());
    }

    /** Makes the list login hands out again; a new list, so a login copying the old one is safe. */
    private static void publish(Accounts.Account account) {
        List<Reply> list = new ArrayList<>();
        for (String name : friends(account)) {
            list.add(new Reply().set("name", name).set("status", "both"));
        }
        account.attributes().put("buddyList", list);
    }

    @SuppressWarnings("unchecked")
    private static void list(Request request, Reply reply) {
        Accounts.Account me = caller(request, reply);
        if (me == null) {
            return;
        }
        synchronized (Buddies.class) {
            publish(me);
            reply.list("buddyList").addAll((List<Reply>) me.attributes().get("buddyList"));
        }
    }

    private static void message(Request request, Reply reply) {
        Accounts.Account me = caller(request, reply);
        Accounts.Account to = me == null ? null : other(request, reply);
        if (to == null) {
            return;
        }
        Reply event = new Reply().set("id", 306).set("fromName", me.name()).set("message", text(request.param(2)));
        if (request.server().postEvent(to.name(), event) == 0) {
            synchronized (to) {
                @SuppressWarnings("unchecked")
                List<Reply> waiting = (List<Reply>) to.attributes().computeIfAbsent("messageList", k -> new ArrayList<Reply>());
                waiting.add(new Reply().set("fromName", me.name()).set("message", text(request.param(2))));
            }
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static void ask(Request request, Reply reply) {
        Accounts.Account me = caller(request, reply);
        Accounts.Account to = me == null ? null : other(request, reply);
        if (to == null) {
            return;
        }
        synchronized (Buddies.class) {
            if (friends(to).contains(me.name())) {
                return;
            }
            requests(to).put(me.name(), text(request.param(2)));
        }
        request.server().postEvent(to.name(), requestEvent(me.name(), text(request.param(2))));
    }

    private static Reply requestEvent(String from, String message) {
        return new Reply().set("id", 308).set("fromUserName", from).set("message", message);
    }

    /** Accepts or declines the request of the account named by p1. */
    private static void answer(Request request, Reply reply, boolean accepted) {
        Accounts.Account me = caller(request, reply);
        Accounts.Account asker = me == null ? null : other(request, reply);
        if (asker == null) {
            return;
        }
        synchronized (Buddies.class) {
            if (requests(me).remove(asker.name()) == null) {
                reply.error(914, "Not Found");
                return;
            }
            if (accepted) {
                friends(me).add(asker.name());
                friends(asker).add(me.name());
                publish(me);
                publish(asker);
            }
        }
        SnapServer server = request.server();
        server.postEvent(asker.name(), new Reply().set("id", 309).set("fromUserName", me.name()).set("accepted", accepted ? 1 : 0));
        if (accepted) {
            tellPresence(server, me.name(), asker.name());
            tellPresence(server, asker.name(), me.name());
        }
    }

    private static void remove(Request request, Reply reply) {
        Accounts.Account me = caller(request, reply);
        Accounts.Account other = me == null ? null : other(request, reply);
        if (other == null) {
            return;
        }
        synchronized (Buddies.class) {
            friends(me).remove(other.name());
            friends(other).remove(me.name());
            publish(me);
            publish(other);
        }
        request.server().postEvent(other.name(), new Reply().set("id", 310).set("fromUserName", me.name()));
    }

    /** Sends the presence of user (available while a session of theirs is open) to whom. */
    private static void tellPresence(SnapServer server, String user, String whom) {
        List<UserSession> sessions = server.sessionsOf(user);
        Object gameClass = sessions.isEmpty() ? null : sessions.get(0).attributes().get("gameClassID");
        Reply event = new Reply().set("id", 307).set("fromName", user)
                .set("availability", sessions.isEmpty() ? "unavailable" : "available")
                .set("matchMode", 0).set("inGame", false);
        if (gameClass != null) {
            event.set("gameClassID", (Integer) gameClass);
        }
        server.postEvent(whom, event);
    }

    /**
     * A login (0x01, p5 the game class): the friends learn the user is available, the user learns
     * which friends are, and the requests waiting for the user's answer come again.
     */
    static void loggedIn(Request request, UserSession session) {
        SnapServer server = request.server();
        Accounts.Account me = Accounts.of(server).find(session.userName());
        if (request.has(5)) {
            session.attributes().put("gameClassID", request.intParam(5, 0));
        }
        List<String> friends;
        Map<String, String> asking;
        synchronized (Buddies.class) {
            friends = new ArrayList<>(friends(me));
            asking = new LinkedHashMap<>(requests(me));
        }
        for (String friend : friends) {
            tellPresence(server, me.name(), friend);
            if (!server.sessionsOf(friend).isEmpty()) {
                tellPresence(server, friend, me.name());
            }
        }
        for (Map.Entry<String, String> ask : asking.entrySet()) {
            session.postEvent(requestEvent(ask.getKey(), ask.getValue()));
        }
    }

    /** A logout (0x02): once the user has no session left, the friends learn it. */
    static void loggedOut(SnapServer server, String userName) {
        Accounts.Account me = Accounts.of(server).find(userName);
        if (me == null || !server.sessionsOf(userName).isEmpty()) {
            return;
        }
        List<String> friends;
        synchronized (Buddies.class) {
            friends = new ArrayList<>(friends(me));
        }
        for (String friend : friends) {
            tellPresence(server, userName, friend);
        }
    }
}
