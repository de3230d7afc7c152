// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in SNAP server: the content it serves as assets (System version notices, globalNews items,
 * the Problem index and problems), read at start from a data file and stored through Assets, so
 * that the asset requests list, filter and fetch it like any other asset.
 *
 * The file is -Dsnapstub.content=<path> (SnapServer.main: stubs/snapstub/content.txt by default;
 * a server made in a test serves none until it calls load). A record starts with a line "[type]", then "tag = value" lines (the client-data), then after
 * a line "data:" the asset's bytes as text (UTF-8) up to the next record; '#' lines are comments.
 */
public final class Content {
    /** The owner (description) of the served records. */
    public static final String OWNER = "snap";

    private Content() {
    }

    static void install(SnapServer server) {
        String path = System.getProperty("snapstub.content");
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.isFile()) {
            server.log("no content file " + file);
            return;
        }
        try {
            server.log("content: " + load(server, file) + " records from " + file);
        } catch (IOException e) {
            throw new IllegalStateException("content file " + file + ": " + e, e);
        }
    }

    /** Stores the file's records in the server's assets; returns how many. */
    public static int load(SnapServer server, File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Assets assets = Assets.of(server);
        int count = 0;
        String type = null;
        Map<String, String> tags = null;
        StringBuilder data = null;
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? lines.get(i) : "[";
            String trimmed = line.trim();
            if (trimmed.startsWith("[")) {
                if (type != null) {
                    assets.add(type, OWNER, tags, data == null ? null : text(data).getBytes(StandardCharsets.UTF_8));
                    count++;
                }
                type = trimmed.substring(1, Math.max(1, trimmed.indexOf(']'))).trim();
                tags = new LinkedHashMap<>();
                data = null;
            } else if (data != null) {
                data.append(line).append('\n');
            } else if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            } else if (type == null) {
                throw new IOException("line " + (i + 1) + ": no [type] before it");
            } else if (trimmed.equals("data:")) {
                data = new StringBuilder();
            } else {
                int eq = trimmed.indexOf('=');
                if (eq <= 0) {
                    throw new IOException("line " + (i + 1) + ": neither tag = value nor data:");
                }
                tags.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
            }
        }
        return count;
    }

    /** The data lines without the blank lines that end them. */
    private static String text(StringBuilder data) {
        int end = data.length();
        while (end > 0 && Character.isWhitespace(data.charAt(end - 1))) {
            end--;
        }
        return data.substring(0, end);
    }
}
