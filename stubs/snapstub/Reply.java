// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in SNAP server: the items of one reply, a list element or an event, written as the
 * reply text of Wire.
 */
public final class Reply {
    /** Item name to its encoded "T:value". */
    private final Map<String, String> items = new LinkedHashMap<>();
    private final Map<String, List<Reply>> lists = new LinkedHashMap<>();

    public Reply set(String name, String text) {
        return put(name, "s:" + Wire.encode(text));
    }

    public Reply set(String name, int number) {
        return put(name, "i:" + number);
    }

    public Reply set(String name, boolean flag) {
        return put(name, "b:" + flag);
    }

    public Reply set(String name, Date time) {
        return put(name, "d:" + time.getTime());
    }

    public Reply set(String name, byte[] data) {
        return put(name, "y:" + Wire.encode(data));
    }

    /** Makes the list item present (empty until elements are added). */
    public List<Reply> list(String name) {
        List<Reply> list = lists.get(name);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(name, list);
            items.put(name, null);
        }
        return list;
    }

    /** Appends an element to a list item. */
    public Reply add(String name, Reply element) {
        list(name).add(element);
        return this;
    }

    /** A failed request: errorCode and errorMessage. */
    public Reply error(int code, String message) {
        set("errorCode", code);
        return set("errorMessage", message);
    }

    public boolean has(String name) {
        return items.containsKey(name);
    }

    private Reply put(String name, String encoded) {
        lists.remove(name);
        items.put(name, encoded);
        return this;
    }

    public String encode() {
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> item : items.entrySet()) {
            if (buf.length() > 0) {
                buf.append('&');
            }
            buf.append(Wire.encode(item.getKey())).append('=');
            List<Reply> list = lists.get(item.getKey());
            if (list == null) {
                buf.append(item.getValue());
            } else {
                buf.append("l:");
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        buf.append(',');
                    }
                    buf.append(Wire.encode(list.get(i).encode()));
                }
            }
        }
        return buf.toString();
    }

    public String toString() {
        return encode();
    }
}
