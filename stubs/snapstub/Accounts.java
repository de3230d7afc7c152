// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in SNAP server: user accounts, kept in memory per server. Create user (0xCA: p1 name,
 * p2 password, p4 date of birth "M/D/YYYY", p6 e-mail, p10 operator id), login (0x01: p1 name,
 * p2 password), logout (0x02) and the event poll (0x03: p1 least events, p2 seconds to hold).
 *
 * Other areas find an account with Accounts.of(server).find(name); an Account's attributes()
 * outlive its sessions. At login the reply's buddyList and messageList are the List&lt;Reply&gt;
 * kept under the attributes "buddyList" and "messageList" (the messages are handed over once).
 *
 * The youngest age allowed is -Dsnapstub.minAge=<years> (13 when not set) or setMinAge(years).
 */
public final class Accounts {
    /** One user account. */
    public static final class Account {
        private final String name;
        private final String password;
        private final String email;
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();

        Account(String name, String password, String email) {
            this.name = name;
            this.password = password;
            this.email = email;
        }

        public String name() {
            return name;
        }

        public String email() {
            return email;
        }

        /** Data other areas keep for the user (e.g. buddies, waiting messages). */
        public Map<String, Object> attributes() {
            return attributes;
        }
    }

    /** Longest hold of an event poll, well inside the client's 40 s request timeout. */
    static final long MAX_POLL_MILLIS = 20000;

    private static final Map<SnapServer, Accounts> REGISTRY = new ConcurrentHashMap<>();

    private final SnapServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private volatile int minAge = Integer.getInteger("snapstub.minAge", 13);

    private Accounts(SnapServer server) {
        this.server = server;
    }

    /** The accounts of a server. */
    public static Accounts of(SnapServer server) {
        return REGISTRY.computeIfAbsent(server, Accounts::new);
    }

    static void install(SnapServer server) {
        Accounts accounts = of(server);
        server.register(0xCA, accounts::createUser);
        server.register(0x01, accounts::login);
        server.register(0x02, accounts::logout);
        server.register(0x03, accounts::events);
    }

    /** The account of this name (any case), or null. */
    public Account find(String name) {
        return name == null ? null : accounts.get(name.toLowerCase());
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int years) {
        minAge = years;
    }

    private void createUser(Request request, Reply reply) {
        String name = request.param(1);
        String password = request.param(2);
        String email = request.param(6);
        int[] birth = parseDate(request.param(4));
        if (isBlank(name) || isBlank(password) || isBlank(email) || birth == null) {
            reply.error(973, "WebServiceInvalidParameter");
            return;
        }
        name = name.toLowerCase();
        synchronized (accounts) {
            if (accounts.containsKey(name)) {
                reply.error(962, "WebServiceDupUser");
                return;
            }
            for (Account account : accounts.values()) {
                if (account.email.equalsIgnoreCase(email)) {
                    reply.error(972, "WebServiceDupEmail");
                    return;
                }
            }
            if (age(birth) < minAge) {
                reply.error(974, "WebServiceAgeViolation");
                return;
            }
            accounts.put(name, new Account(name, password, email));
        }
        server.log("account " + name + " created");
        reply.set("userName", name);
    }

    /** Full years from the birth date {year, month, day} to the server's today (UTC). */
    private int age(int[] birth) {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        today.setTimeInMillis(server.now());
        int month = today.get(Calendar.MONTH) + 1;
        int day = today.get(Calendar.DAY_OF_MONTH);
        int years = today.get(Calendar.YEAR) - birth[0];
        if (month < birth[1] || month == birth[1] && day < birth[2]) {
            years--;
        }
        return years;
    }

    /** "M/D/YYYY" as {year, month, day}, or null when it is no such date. */
    private static int[] parseDate(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("/");
        if (parts.length != 3) {
            return null;
        }
        try {
            int month = Integer.parseInt(parts[0]);
            int day = Integer.parseInt(parts[1]);
            int year = Integer.parseInt(parts[2]);
            Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            date.setLenient(false);
            date.clear();
            date.set(year, month - 1, day);
            date.getTimeInMillis();
            return new int[] {year, month, day};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    private void login(Request request, Reply reply) {
        Account account = find(request.param(1));
        if (account == null) {
            reply.error(715, "WebServiceUnknownUser");
            return;
        }
        if (!account.password.equals(request.param(2))) {
            reply.error(719, "WebServiceWrongPassword");
            return;
        }
        UserSession session = server.openSession(account.name);
        request.client().setUser(session);
        Buddies.loggedIn(request, session);
        reply.set("webSessionID", session.webSessionId());
        reply.set("impsSessionID", session.impsSessionId());
        reply.set("snapSessionID", session.snapSessionId());
        reply.set("snapUserID", String.valueOf(session.userId()));
        reply.list("buddyList").addAll(listOf(account, "buddyList"));
        synchronized (account) {
            reply.list("messageList").addAll(listOf(account, "messageList"));
            account.attributes.remove("messageList");
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Reply> listOf(Account account, String name) {
        Object list = account.attributes.get(name);
        return list == null ? new ArrayList<Reply>() : new ArrayList<>((List<Reply>) list);
    }

    private void logout(Request request, Reply reply) {
        UserSession session = request.user();
        if (session != null) {
            server.closeSession(session);
            if (request.client().user() == session) {
                request.client().setUser(null);
            }
            Buddies.loggedOut(server, session.userName());
        }
    }

    /** Holds until an event comes or the wait ends; the events go back as callbacks. */
    private void events(Request request, Reply reply) throws InterruptedException {
        UserSession session = request.user();
        if (session == null) {
            reply.error(734, "WebServiceSessionNotFound");
            return;
        }
        int seconds = request.intParam(2, -1);
        long hold = seconds > 0 ? Math.min(seconds * 1000L, MAX_POLL_MILLIS) : MAX_POLL_MILLIS;
        List<Reply> events = session.takeEvents(request.intParam(1, 1), hold);
        if (events.isEmpty()) {
            reply.set("errorCode", 200);
        }
        reply.list("callbacks").addAll(events);
    }
}
