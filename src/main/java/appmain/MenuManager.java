/*
 * Keeps a static list of friend panels, one per buddy in a session's buddy list, and turns it into
 * layout markup made of a template's header and footer with one select element per friend between
 * them. Later layout calls pass an item whose uid attribute names a panel, and each call finds
 * that panel by login to select, draw or update it. Calls need the order loadTemplate,
 * loadEntries, buildMarkup, and selectEntry must find a match before any method that uses the
 * selected panel.
 */
package appmain;

import javax.microedition.lcdui.Graphics;

class MenuManager {
    static FriendPanel[] entries;
    static int count;
    /**
     * Stays null until selectEntry finds a panel, and keeps the previous match when a later lookup
     * fails.
     */
    static FriendPanel selected;
    static String header;
    static String footer;

    /**
     * Resets entries to null, so hasUnread is false until loadEntries runs.
     */
    static void loadTemplate(Class cls, String res) throws Exception {
        entries = null;
        count = 0;
        String content = XmlNode.readResource(cls, res);
        String[] parts = GameCanvas.split(content, "<!-- friend list here -->");
        header = parts[0];
        footer = parts[1];
    }

    /**
     * A buddy counts as in the game when its group id equals the session's game class id; a null
     * group id always means not in the game.
     */
    static void loadEntries(SnapClient session) {
        count = session.buddyList.size();
        entries = new FriendPanel[count];
        for (int i = 0; i < count; i++) {
            Buddy buddy = session.buddyList.get(i);
            // The panel must be stored before setEntryState runs, because that call finds it by
            // login and the search reaches panel i before the still-empty slots after it.
            entries[i] = new FriendPanel(buddy.getLogin());
            setEntryState(buddy.getLogin(), buddy.getStatus(),
                    buddy.getGroupId() != null && buddy.getGroupId().equals(session.getGameClassId()));
        }
    }

    static void setEntryState(String login, int status, boolean isGame) {
        FriendPanel entry = findEntry(login);
        if (entry == null) {
            return;
        }
        entry.setMode(status, isGame);
    }

    static void setEntryText(String login, String msg) {
        FriendPanel entry = findEntry(login);
        if (entry == null) {
            return;
        }
        entry.appendMessage(msg);
    }

    /**
     * With no entries loaded (count 0, as after loadTemplate) the result is just header plus
     * footer. Each select carries the panel title as uid, which selectEntry and drawEntry read
     * back to find the panel.
     */
    static String buildMarkup() throws Exception {
        String markup = "" + header;
        for (int i = 0; i < count; i++) {
            markup += "<select ";
            markup += "id=\"0x03000000\" ";
            markup += "class=\"0x02000000\" ";
            markup += "imgid=\"0x03000000\" ";
            markup += "height=\"18\" ";
            markup += "uid=\"" + entries[i].title + '"' + ' ';
            markup += "/>";
        }
        markup += footer;
        return markup;
    }

    static void selectEntry(LayoutItem item) throws Exception {
        FriendPanel entry = findEntry(item.tag.getAttribute("uid"));
        if (entry == null) {
            return;
        }
        selected = entry;
    }

    /**
     * Needs selectEntry to have set selected first; the same holds for handleSelectedKey,
     * getSelectedUid and drawSelected.
     */
    static void activateSelected() {
        selected.cancelInput();
    }

    static int handleSelectedKey(int key, int action, int x, int y) {
        return selected.handleKey(key, action, x, y);
    }

    static String getLastSent() {
        return FriendPanel.lastSent;
    }

    static String getSelectedUid() {
        return selected.title;
    }

    static FriendPanel findEntry(String name) {
        for (int i = 0; i < entries.length; i++) {
            // Logins match ignoring case, so "Bob" finds a panel titled "bob"; the first match in
            // list order wins.
            if (entries[i].title.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return entries[i];
            }
        }

        return null;
    }

    /**
     * True while any panel holds a message not yet painted. Before loadEntries it is false.
     */
    static boolean hasUnread() {
        if (entries == null) {
            return false;
        } else {
            for (int i = 0; i < entries.length; i++) {
                if (!entries[i].seen) {
                    return true;
                }
            }

            return false;
        }
    }

    static void drawEntry(Graphics graphics, int x, int y, LayoutItem item) {
        FriendPanel entry = findEntry(item.tag.getAttribute("uid"));
        if (entry == null) {
            return;
        }
        entry.paintHeader(graphics, x + 15, y);
    }

    static void drawSelected(Graphics graphics, int x, int y) {
        selected.paint(graphics, x, y);
    }

    /**
     * The icon is drawn only while a panel is unread and bit 2 of frameCounter is set.
     */
    static void drawUnreadIcon(Graphics graphics, int x, int y) {
        if (!hasUnread()) {
            return;
        }
        // For frameCounter values 0 and 1 nothing is drawn, for 2 and 3 it is, repeating every
        // four values.
        if ((GameCanvas.frameCounter & 2) == 0) {
            return;
        }
        // The 12x8 icon sits left of and above (x, y).
        int left = x - 12;
        int top = y - 8;
        if (GameCanvas.clipTo(graphics, left, top, 12, 8)) {
            // Anchor 20 is TOP | LEFT, so drawing the sheet at (left, top - 64) places its 12x8
            // area starting at pixel row 64 over the icon rectangle.
            graphics.drawImage(FriendPanel.icons, left - 0, top - 64, 20);
        }

    }
}
