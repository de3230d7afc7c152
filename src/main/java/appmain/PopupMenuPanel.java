/*
 * Shows a popup menu over the lower part of the screen and answers the menu's item callbacks. init
 * must run first, because it sets the shared static geometry and parses the menu XML that the
 * constructor reads. show opens the popup when bit 0x20 is set, handlePress drives it through the
 * ScrollableMenu, and hide restores the soft keys. paint renders the items into an offscreen
 * buffer and copies it under the title bar. load and close set item marks and the application's
 * popup fields, and the other callbacks forward to the application.
 */
package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PopupMenuPanel implements ItemRenderer, ImageRegions {

    static AppMain app;
    static BitmapFont font;
    static int popupWidth;
    static int popupHeight;
    static int screenWidth;
    static int screenHeight;
    static int rowHeight;
    static int contentWidth;
    static int contentHeight;
    static int savedScreen;
    /**
     * Parsed once by init and opened by each constructed panel.
     */
    static XmlNode menuDefinition;
    String title;
    ScrollableMenu menu;
    ScrollableMenu sourceMenu;
    Graphics bufferGraphics;
    Image buffer;
    boolean visible;
    // Static captured state
    static String savedLabel;
    /**
     * Read from the menu root's "softkey" attribute; it is static, so the panel built last
     * supplies it for every instance.
     */
    static String softkeyLabel;

    PopupMenuPanel() throws Exception {
        // Widened by viewX and heightened by viewY because paint clips and fills from (viewX,
        // viewY) inside the buffer, then draws the image shifted back by those amounts.
        buffer = Image.createImage(contentWidth - 2 + app.viewX, contentHeight + app.viewY);
        bufferGraphics = buffer.getGraphics();
        visible = false;
        // Two pixels narrower and one shorter than the content area, matching the border inset
        // used when paint copies the buffer.
        menu = new ScrollableMenu(this, contentWidth - 2, contentHeight - 1);
        menu.highlightColor = 0x9900;
        menu.open(menuDefinition);
        title = menu.title;
        sourceMenu = null;
        softkeyLabel = menu.node.getAttribute("softkey");
    }

    static void init(AppMain parent, BitmapFont font, int width, int height) throws Exception {
        app = parent;
        PopupMenuPanel.font = font;
        screenWidth = width;
        screenHeight = height;
        // Example: a 240x320 screen gives a 192x160 popup; with charHeight 10 the title row is 16
        // high and contentHeight is 144.
        popupWidth = width * 4 / 5;
        popupHeight = height * 1 / 2;
        contentWidth = popupWidth;
        rowHeight = font.charHeight + 6;
        contentHeight = popupHeight - rowHeight;
        menuDefinition = new XmlNode(app.getClass(), AppMain.localizePath("popupMenu.xml"));
    }

    boolean show(int switchValue, ScrollableMenu source) throws Exception {
        // Without bit 0x20 the source menu is dropped and visibility is left unchanged.
        if ((switchValue & 0x20) != 0) {
            // Friends and rankings never overwrite savedScreen, so it keeps the screen that was
            // active before them.
            if (app.currentScreen != AppMain.SCREEN_FRIENDS && app.currentScreen != AppMain.SCREEN_RANKS) {
                savedScreen = app.currentScreen;
            }
            // Saved before the popup's label is set, so hide can put the old labels back.
            savedLabel = app.softKeyLabels;
            app.setSoftKey(softkeyLabel);
            app.resetState();
            visible = true;
            sourceMenu = source;
            // Each opening starts at the top level of the menu.
            menu.goToRoot();
            return true;
        } else {
            sourceMenu = null;
            return false;
        }
    }

    void handlePress(int keyCode, int action) throws Exception {
        if (!visible) {
            return;
        }
        int result = menu.handleKey(keyCode, action);
        // Result 2 returns before the reset, so popup fields set while the key was handled stay
        // for the application; result 0 and every other result clear them, and only 0 and 2 close
        // the popup.
        if (result == 0) {
            hide();
        }
        if (result == 2) {
            hide();
            return;
        }
        app.popupFlags = 0;
        app.popupCommand = 0;
        app.popupArg = 0;
    }

    void hide() throws Exception {
        // A second hide does nothing, so savedLabel is restored only once.
        if (!visible) {
            return;
        }
        app.setSoftKey(savedLabel);
        visible = false;
    }

    void paint(Graphics g, boolean active) throws Exception {
        if (!visible) {
            return;
        }
        int x = 0;
        // Bottom of the popup sits 13 pixels above the screen bottom; with a 320 high screen and
        // 160 high popup, y is 147.
        int y = screenHeight - popupHeight - 13;
        app.drawBackground(g);
        g.setColor(0);
        g.fillRect(x, y, popupWidth, rowHeight);
        g.setColor(0x6600);
        g.fillRect(x, y + rowHeight, popupWidth, contentHeight);
        g.setColor(0);
        g.drawRect(x, y, popupWidth - 1, popupHeight - 1);
        font.drawText(g, title, x + popupWidth / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        // Returns the buffer's graphics to the origin so the clip and fill below use absolute
        // buffer coordinates whatever translation was left from earlier painting.
        bufferGraphics.translate(-bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
        bufferGraphics.setClip(app.viewX, app.viewY, contentWidth, contentHeight);
        bufferGraphics.setColor(0x6600);
        bufferGraphics.fillRect(app.viewX, app.viewY, contentWidth, contentHeight);
        menu.paintItems(bufferGraphics, 0, 0);
        if (app.clipTo(g, x + 1, y + rowHeight, contentWidth - 2, contentHeight - 1)) {
            // The offset makes buffer point (viewX, viewY) land at (x + 1, y + rowHeight), inside
            // the border.
            g.drawImage(buffer, x + 1 - app.viewX, y + rowHeight - app.viewY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the state of a popup menu item from the current screen, the selection
     * and the session, then passes the item on to the application.
     */
    public void load(LayoutItem item) throws Exception {
        // Each popupcmd derives mark from the screen, the pending selection or the session.
        // Cases that match nothing leave mark unchanged.
        if (item.tag.hasAttribute("popupcmd")) {
            switch (item.tag.getIntAttribute("popupcmd")) {
                // With no source menu, mark is 0 on the local and online game screens and 1
                // elsewhere; with one, mark is 0 only when the selected item's kind is 0xe or 0xf.
                case 1:
                    if (sourceMenu == null) {
                        if (app.currentScreen != AppMain.SCREEN_LOCAL_GAME && app.currentScreen != AppMain.SCREEN_ONLINE_GAME) {
                            item.mark = 1;
                        } else {
                            item.mark = 0;
                        }
                    } else if (sourceMenu.getSelected() == null) {
                        item.mark = 1;
                    } else {
                        switch (sourceMenu.getSelected().kind) {
                            case 0xe:
                            case 0xf:
                                item.mark = 0;
                                break;
                            default:
                                item.mark = 1;
                                break;
                        }
                    }
                    break;
                // Only on the main screen: 2 at the menu root, 0 in a submenu.
                case 3:
                    if (app.currentScreen == AppMain.SCREEN_MAIN) {
                        if (app.mainMenu.node.parent == null) {
                            item.mark = 2;
                        } else {
                            item.mark = 0;
                        }
                    }
                    break;
                // On its own screen mark is 2; on the main screen the root gives 0 and a submenu
                // 2; any other screen gives 0.
                case 0x10001:
                    if (app.currentScreen == AppMain.SCREEN_FRIENDS) {
                        item.mark = 2;
                    } else if (app.currentScreen == AppMain.SCREEN_MAIN) {
                        if (app.mainMenu.node.parent == null) {
                            item.mark = 0;
                        } else {
                            item.mark = 2;
                        }
                    } else {
                        item.mark = 0;
                    }
                    break;
                case 0x10002:
                    if (app.currentScreen == AppMain.SCREEN_RANKS) {
                        item.mark = 2;
                    } else if (app.currentScreen == AppMain.SCREEN_MAIN) {
                        if (app.mainMenu.node.parent == null) {
                            item.mark = 0;
                        } else {
                            item.mark = 2;
                        }
                    } else {
                        item.mark = 0;
                    }
                    break;
                // Mark is 2 only in a main-screen submenu.
                case 0x10003:
                    if (app.currentScreen == AppMain.SCREEN_MAIN) {
                        if (app.mainMenu.node.parent == null) {
                            item.mark = 0;
                        } else {
                            item.mark = 2;
                        }
                    } else {
                        item.mark = 0;
                    }
                    break;
                // A logged-in session gives 2; otherwise the main screen root gives 2, a submenu
                // 0, and other screens leave mark unchanged.
                case 0x10010:
                    if (app.session != null) {
                        if (app.session == null) {
                            item.mark = 2;
                            break;
                        }
                        if (app.session.isLoggedIn()) {
                            item.mark = 2;
                            break;
                        }
                    }
                    if (app.currentScreen == AppMain.SCREEN_MAIN) {
                        if (app.mainMenu.node.parent == null) {
                            item.mark = 2;
                        } else {
                            item.mark = 0;
                        }
                    }
                    break;
                // Without a logged-in session mark is 2; with one, only the main screen decides,
                // root 2 and submenu 0.
                case 0x10011:
                case 0x10012:
                    if (app.session != null && (app.session == null || app.session.isLoggedIn())) {
                        if (app.currentScreen == AppMain.SCREEN_MAIN) {
                            if (app.mainMenu.node.parent == null) {
                                item.mark = 2;
                            } else {
                                item.mark = 0;
                            }
                        }
                        break;
                    }
                    item.mark = 2;
                    break;
                default:
                    break;
            }
        }
        // Runs after the popupcmd cases, so a popupcls attribute overrides their mark: 2 unless
        // its screen is the current one.
        if (item.tag.hasAttribute("popupcls")) {
            item.mark = 2;
            // High byte: screen id; low 24 bits: class index
            int classSpec = item.tag.getIntAttribute("popupcls");
            // Example: 0x05000003 expects screen 5.
            int expectedClass = classSpec >> 0x18 & 0xff;
            int classIndex = classSpec & 0xffffff;
            if (expectedClass == app.currentScreen) {
                item.mark = 0;
                switch (app.currentScreen) {
                    case AppMain.SCREEN_GAMES:
                        // The mask keeps only the top and second-lowest bytes, so elementId
                        // 0x04120456 matches and the item stays at 0 only when such a game is
                        // selected.
                        if (app.gameListMenu.getSelected() != null && (app.gameListMenu.getSelected().elementId & ~0xff00ff) == 0x4000400) {
                            item.mark = 0;
                        } else {
                            item.mark = 2;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        app.load(item);
    }

    public void close(LayoutItem item) throws Exception {
        // Popup fields are cleared before the switch, so commands other than 1 and 3 leave
        // popupFlags at 0 unless app.close sets it.
        if (item.tag.hasAttribute("popupcmd")) {
            app.popupFlags = 0;
            app.popupCommand = 0;
            app.popupArg = 0;
            switch (item.tag.getIntAttribute("popupcmd")) {
                case 0x1:
                    app.popupFlags = 1;
                    break;
                case 0x3:
                    app.popupFlags = 0x40;
                    break;
                case 0x10001:
                // These keep whatever popup fields app.close leaves, unlike the session commands
                // below, which clear them again.
                case 0x10002:
                    app.close(item);
                    break;
                case 0x10010:
                case 0x10011:
                case 0x10012:
                    app.close(item);
                    app.popupFlags = 0;
                    app.popupCommand = 0;
                    app.popupArg = 0;
                    break;
                default:
                    break;
            }
        } else {
            app.close(item);
            app.popupFlags = 0;
            app.popupCommand = 0;
            app.popupArg = 0;
        }
    }

    /**
     * The remaining callbacks forward unchanged to the application.
     */
    public void setState(LayoutItem item, int state) {
        app.setState(item, state);
    }

    public String getLabel(LayoutItem item, int position) {
        return app.getLabel(item, position);
    }

    public void draw(Graphics g, int x, int y, LayoutItem item, boolean state) {
        app.draw(g, x, y, item, state);
    }

    public String getDetail(LayoutItem item, int index, int unused) {
        return app.getDetail(item, index, unused);
    }

    public void drawDetail(Graphics g, int index, int state, LayoutItem item) throws Exception {
        app.drawDetail(g, index, state, item);
    }

    public void open(LayoutItem item) throws Exception {
        app.open(item);
    }

    public void bind(LayoutItem item, XmlNode node) throws Exception {
        app.bind(item, node);
    }
}
