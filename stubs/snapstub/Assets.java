// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in SNAP server: assets, the records clients keep on the server (rank and points records,
 * open games, mail, served content). Kept in memory per asset type, with decimal ids given in
 * ascending order, the owner (the user who first stored it), the metaData's client-data and its
 * tag values, and the bytes.
 *
 * <pre>
 * 0xFA list:   p1 game class id, p2 type, p3 owner (optional), p4 comparisons eq/ne/gt/lt, p5 tags,
 *              p6 values (each value percent-encoded), all three comma-separated, one condition
 *              per position; every condition must hold (a missing tag holds none).
 *              -> assetList [assetID, metaData "&lt;asset&gt;&lt;client-data&gt;..&lt;/client-data&gt;&lt;/asset&gt;",
 *              description = owner], ascending ids; nothing: error 991 WebServiceAssetNoMatch.
 * 0xFD upload: p1 game class id, p2 type, p3 description, p4 metaData, p5 bytes -> assetID.
 *              "&lt;replace_asset id='X'/&gt;" in the metaData replaces asset X of that type, by a
 *              new id (a missing X is no error; the upload is then stored anew); a metaData
 *              without client-data stores nothing, so with replace_asset it deletes X.
 * 0xFB fetch:  p1 game class id, p2 type, p3 owner, p4 assetID -> assetLength, assetData,
 *              transactionID; no such asset: error 991.
 * 0xFE ack:    p1 game class id, p2 transactionID; closes the fetch's transaction.
 * </pre>
 * Other areas (served content) store assets with add(...) on Assets.of(server).
 */
public final class Assets {
    public static final int NO_MATCH = 991;
    public static final String NO_MATCH_TEXT = "WebServiceAssetNoMatch";

    private static final Map<SnapServer, Assets> STORES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Pattern CLIENT_DATA = Pattern.compile("<client-data>(.*)</client-data>", Pattern.DOTALL);
    private static final Pattern REPLACE = Pattern.compile("<replace_asset\\s+id\\s*=\\s*['\"]([^'\"]*)['\"]");
    private static final Pattern TAG = Pattern.compile("<([^\\s/>]+)>(.*?)</\\1>", Pattern.DOTALL);

    /** One stored asset. */
    public static final class Asset {
        public final int id;
        public final String type;
        public final String owner;
        /** The inner text of the client-data element, as uploaded. */
        public final String clientData;
        /** The client-data's tags and their (unescaped) values, in order. */
        public final Map<String, String> tags;
        public final byte[] data;

        Asset(int id, String type, String owner, String clientData, byte[] data) {
            this.id = id;
            this.type = type;
            this.owner = owner;
            this.clientData = clientData;
            this.data = data == null ? new byte[0] : data;
            Map<String, String> found = new LinkedHashMap<>();
            Matcher tag = TAG.matcher(clientData);
            while (tag.find()) {
                found.put(tag.group(1), unescape(tag.group(2)));
            }
            this.tags = Collections.unmodifiableMap(found);
        }

        public String metaData() {
            return "<asset><client-data>" + clientData + "</client-data></asset>";
        }
    }

    /** Type to its assets by id. */
    private final Map<String, TreeMap<Integer, Asset>> types = new HashMap<>();
    /** Open fetch transactions to the asset fetched. */
    private final Map<String, Integer> transactions = new HashMap<>();
    private int lastId;
    private int lastTransaction;

    private Assets() {
    }

    static void install(SnapServer server) {
        Assets assets = new Assets();
        STORES.put(server, assets);
        server.register(0xFA, assets::list);
        server.register(0xFD, assets::upload);
        server.register(0xFB, assets::fetch);
        server.register(0xFE, assets::ack);
    }

    /** The asset store of a server. */
    public static Assets of(SnapServer server) {
        return STORES.get(server);
    }

    /**
     * Stores a new asset whose client-data holds the tags in order (values escaped), and returns
     * its id.
     */
    public int add(String type, String owner, Map<String, String> tags, byte[] data) {
        StringBuilder clientData = new StringBuilder();
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            clientData.append('<').append(tag.getKey()).append('>').append(escape(tag.getValue()))
                    .append("</").append(tag.getKey()).append('>');
        }
        return store(type, owner, -1, clientData.toString(), data);
    }

    /** The asset of this type and id, or null. */
    public synchronized Asset get(String type, int id) {
        TreeMap<Integer, Asset> assets = types.get(type);
        return assets == null ? null : assets.get(id);
    }

    /**
     * The assets of a type in ascending ids whose owner is the given one (any when null or empty)
     * and for which every condition holds: comparisons[i] ("eq", "ne", "gt", "lt") of tag tags[i]
     * with values[i]; gt and lt compare numbers when both sides are numbers, else texts.
     */
    public synchronized List<Asset> find(String type, String owner, String[] comparisons, String[] tags, String[] values) {
        List<Asset> found = new ArrayList<>();
        TreeMap<Integer, Asset> assets = types.get(type);
        if (assets == null) {
            return found;
        }
        for (Asset asset : assets.values()) {
            if (owner != null && !owner.isEmpty() && !owner.equals(asset.owner)) {
                continue;
            }
            boolean all = true;
            for (int i = 0; i < comparisons.length && all; i++) {
                all = holds(comparisons[i], asset.tags.get(i < tags.length ? tags[i] : ""),
                        i < values.length ? values[i] : "");
            }
            if (all) {
                found.add(asset);
            }
        }
        return found;
    }

    private static boolean holds(String comparison, String actual, String wanted) {
        if (actual == null) {
            return false;
        }
        switch (comparison) {
            case "eq":
                return actual.equals(wanted);
            case "ne":
                return !actual.equals(wanted);
            case "gt":
                return compare(actual, wanted) > 0;
            case "lt":
                return compare(actual, wanted) < 0;
            default:
                throw new IllegalArgumentException("unknown comparison " + comparison);
        }
    }

    private static int compare(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * Stores client-data as a new asset, or in place of asset replaceId of the type when it
     * exists (under a new id, keeping its owner: a game's two end records both replace the same
     * id, and the pool's claim check orders claims by id); empty clientData (null) stores nothing
     * and deletes replaceId. Returns the id given, or replaceId for a delete.
     */
    private synchronized int store(String type, String owner, int replaceId, String clientData, byte[] data) {
        TreeMap<Integer, Asset> assets = types.computeIfAbsent(type, t -> new TreeMap<>());
        Asset replaced = replaceId < 0 ? null : assets.remove(replaceId);
        if (clientData == null) {
            return replaceId >= 0 ? replaceId : ++lastId;
        }
        int id = ++lastId;
        assets.put(id, new Asset(id, type, replaced != null ? replaced.owner : owner, clientData, data));
        return id;
    }

    // ---- handlers

    private void list(Request request, Reply reply) {
        String[] comparisons = csv(request.param(4));
        String[] tags = csv(request.param(5));
        String[] values = csv(request.param(6));
        for (int i = 0; i < values.length; i++) {
            values[i] = Wire.decode(values[i]);
        }
        List<Asset> found = find(request.param(2), request.param(3), comparisons, tags, values);
        if (found.isEmpty()) {
            reply.error(NO_MATCH, NO_MATCH_TEXT);
            return;
        }
        for (Asset asset : found) {
            reply.add("assetList", new Reply().set("assetID", String.valueOf(asset.id))
                    .set("metaData", asset.metaData()).set("description", asset.owner));
        }
    }

    private void upload(Request request, Reply reply) {
        String metaData = request.param(4) == null ? "" : request.param(4);
        UserSession user = request.user();
        String owner = user != null ? user.userName() : request.param(3);
        Matcher replace = REPLACE.matcher(metaData);
        int replaceId = replace.find() ? parseId(replace.group(1)) : -1;
        Matcher clientData = CLIENT_DATA.matcher(metaData);
        int id = store(request.param(2), owner, replaceId, clientData.find() ? clientData.group(1) : null, request.bytes(5));
        reply.set("assetID", String.valueOf(id));
    }

    private void fetch(Request request, Reply reply) {
        Asset asset = get(request.param(2), parseId(request.param(4)));
        String owner = request.param(3);
        if (asset == null || owner != null && !owner.isEmpty() && !owner.equals(asset.owner)) {
            reply.error(NO_MATCH, NO_MATCH_TEXT);
            return;
        }
        String transaction;
        synchronized (this) {
            transaction = "t" + (++lastTransaction);
            transactions.put(transaction, asset.id);
        }
        reply.set("assetLength", asset.data.length).set("assetData", asset.data).set("transactionID", transaction);
    }

    private void ack(Request request, Reply reply) {
        synchronized (this) {
            transactions.remove(request.param(2));
        }
    }

    // ---- text

    private static int parseId(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Comma-separated values; an empty or missing text has none. */
    private static String[] csv(String text) {
        return text == null || text.isEmpty() ? new String[0] : text.split(",", -1);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
