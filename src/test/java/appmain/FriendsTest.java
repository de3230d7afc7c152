/*
 * Exercises the friends and chat features end to end. One phone session logs in once for the whole
 * class, and each other account is a separate ServerComm session that sends requests, messages and
 * removals and reads its own events. Each test starts at the main menu through the @Before method.
 * Its helpers press keys, then poll with Phone.waitFor until the app's buddy list, friend-menu
 * entries or dialog reflect the server's events. The last test bypasses the server and feeds
 * hand-built event lists straight into SnapClient.processEvents. The app and server are static and
 * shared, so friends added in one test remain for the others; each test therefore uses accounts no
 * other test touches.
 */
package appmain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.sm.net.ItemList;
import com.nokia.sm.net.ServerComm;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import snapstub.SnapServer;

/**
 * Friends and chat: the phone logged in as "adgj" (typed 2345) against the stand-in server on the
 * JAD's port; the other users are ServerComm sessions of this test (the game class 44001, as the
 * phone's), each taking its events by hand.
 */
public class FriendsTest {
    /**
     * The phone's account. Requests and messages from the other sessions are addressed to it, and
     * their events are checked to come from it.
     */
    static final String USER = "adgj";
    static SnapServer server;
    static AppMain app;

    @BeforeClass
    public static void start() throws Exception {
        // The server must be running before the accounts below are created, because createUser
        // talks to it.
        server = Phone.startServer();
        // Every account is created up front. The first is the phone's own and gets its own
        // password; the rest get "pass", which logInOther relies on. A null errorCode means the
        // server accepted the account.
        String[] names = {USER, "mptw", "bert", "carl", "dora", "emil", "finn", "gert", "hans", "lisa"};
        for (int i = 0; i < names.length; i++)
            assertNull(new ServerComm().createUser(names[i], i == 0 ? "ptwa" : "pass", null, "1/15/1990", null,
                    names[i] + "@x.jm", null, null, "1").getItem("errorCode"));
        // The phone logs in by typed keys rather than by API, so the login screen itself is
        // exercised before any test runs.
        app = Phone.startInEnglish();
        Phone.logIn("2345", "7892");
        Phone.waitForScreen(AppMain.SCREEN_MAIN);
        assertTrue(app.session.isLoggedIn());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void onTheMainMenu() throws Exception {
        // Presses back at most eight times, until no dialog or popup is open, the main menu sits
        // at its root (no parent node) and the main screen shows. The bound keeps a stuck screen
        // from looping forever; the assert after the loop then reports that case.
        for (int i = 0; i < 8 && (app.currentScreen != AppMain.SCREEN_MAIN || app.dialogShown
                || app.popup.visible || app.mainMenu.node.parent != null); i++)
            Phone.press(Phone.SOFT_RIGHT);
        assertEquals(AppMain.SCREEN_MAIN, app.currentScreen);
    }


    /**
     * Logs in with the same game class as the phone, which is what makes this friend's row marked
     * in the friend list. A missing webSessionID fails the test.
     */
    static ServerComm logInOther(String name) {
        ServerComm other = new ServerComm();
        assertNotNull(other.extendedLogin(name, "pass", 44001, null).getString("webSessionID"));
        return other;
    }

    /** Takes the other side's events until one of this id comes. */
    static ItemList waitForEvent(ServerComm other, int id) {
        // Polls at most five times; events of other ids read along the way are skipped.
        for (int i = 0; i < 5; i++) {
            Vector events = other.retrieveAllEvents().getList("callbacks");
            // A poll with no events can return no callbacks list at all, hence the null guard.
            for (int j = 0; events != null && j < events.size(); j++)
                if (((ItemList) events.elementAt(j)).getInteger("id") == id)
                    return (ItemList) events.elementAt(j);
        }
        // Reached when five polls found no event with this id.
        throw new AssertionError("no event " + id);
    }

    static void waitForFriend(final String name, final boolean there) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                // Compares presence with the expected flag, so the same wait serves both adding
                // and removing a friend.
                return (app.session.buddyList.find(name) != null) == there;
            }
        });
    }

    static String shownDialog() {
        String text = "";
        // Joins the popup's lines with a trailing space each, so a check such as startsWith(name +
        // " ") matches when the name is the first word.
        for (int i = 0; i < PopupBox.lines.length; i++)
            text += PopupBox.lines[i] + " ";
        return text;
    }

    /** The other user asks the phone's user; the request's dialog shows; the key answers it. */
    static ServerComm ask(final String name, int key) throws Exception {
        ServerComm other = logInOther(name);
        // The request goes through the server, so the phone only learns of it from its own event
        // polling; hence the wait below.
        assertNull(other.requestBuddy(USER, "Hi").getItem("errorCode"));
        // Waits for the dialog of this sender, not just any dialog, since another request may
        // still be open.
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return app.dialogShown && name.equals(app.shownDialog.getString("name"));
            }
        });
        assertTrue(shownDialog().startsWith(name + " "));
        Phone.press(key);
        // The key closes the dialog at once; only the server-side effect of the answer is
        // asynchronous.
        assertFalse(app.dialogShown);
        return other;
    }

    /** A friend of the phone's user, logged in. */
    static ServerComm befriend(String name) throws Exception {
        // SELECT accepts the request, and the friend then appears once the phone's buddy list
        // updates.
        ServerComm other = ask(name, Phone.SELECT);
        waitForFriend(name, true);
        return other;
    }

    static void openFriends() throws Exception {
        Phone.chooseRow(AppMain.ROW_FRIENDS);
        assertEquals(AppMain.SCREEN_FRIENDS, app.currentScreen);
    }

    /** Moves the friend list's selection to the friend's row. */
    static void chooseFriend(String name) throws Exception {
        // Steps down at most twenty rows, matching on the row tag's uid attribute, which holds the
        // friend's name.
        for (int i = 0; i < 20 && !name.equals(app.friendMenu.getSelected().tag.getAttribute("uid")); i++)
            Phone.down();
        assertEquals(name, app.friendMenu.getSelected().tag.getAttribute("uid"));
    }

    static void waitForMode(final String name, final int mode) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                // The entry may not exist yet while the list is rebuilt, so its presence is
                // checked before its mode.
                return MenuManager.findEntry(name) != null && MenuManager.findEntry(name).mode == mode;
            }
        });
    }

    static String lastMessage(FriendPanel panel) {
        // panel.lines is a ring of maxMessages entries, and head is the next slot to write. The
        // newest entry is therefore at head - 1, wrapped: with head 0 it is maxMessages - 1.
        String[] lines = panel.lines[(panel.head - 1 + FriendPanel.maxMessages) % FriendPanel.maxMessages];
        String text = "";
        for (int i = 0; i < lines.length; i++)
            text += lines[i];
        return text;
    }

    @Test(timeout = 120000)
    public void addsAFriendByName() throws Exception {
        openFriends();
        // Opens the add-friend form through the popup command of this id; the screen and form
        // asserts follow.
        Phone.choosePopup(0x10012);
        assertEquals(AppMain.SCREEN_ADD_FRIEND, app.currentScreen);
        assertEquals(4, LoginScreen.screen);
        // Types the name, moves to the message field and types it, then moves to the send row and
        // fires.
        Phone.edit("6789");
        Phone.down();
        Phone.edit("8");
        Phone.down();
        Phone.fire();
        Phone.waitForScreen(AppMain.SCREEN_MAIN);

        ServerComm other = logInOther("mptw");
        // The request reaches the other side as event 308, carrying the sender and the typed
        // message.
        ItemList request = waitForEvent(other, 308);
        assertEquals(USER, request.getString("fromUserName"));
        assertEquals("T", request.getString("message"));
        // The other side accepts, so the phone learns of the new friend only through its own
        // events.
        assertNull(other.acceptBuddyRequest(USER).getItem("errorCode"));
        waitForFriend("mptw", true);

        // A name the server does not know shows its error and stays on the form.
        openFriends();
        // The accepted friend also has a row in the friends menu.
        assertNotNull(MenuManager.findEntry("mptw"));
        Phone.choosePopup(0x10012);
        Phone.edit("2929");
        Phone.down();
        // This time only a name is entered: two downs skip the message field.
        Phone.down();
        Phone.fire();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return app.dialogShown;
            }
        });
        // The failure message shows the dialog's full text.
        assertTrue(shownDialog(), shownDialog().startsWith(app.session.getDialogText(2)));
        Phone.press(Phone.SOFT_RIGHT);
        // Dismissing the error returns to the filled form rather than the menu, and no friend is
        // added.
        assertEquals(AppMain.SCREEN_ADD_FRIEND, app.currentScreen);
        assertNull(app.session.buddyList.find("awaw"));
    }

    @Test(timeout = 120000)
    public void answersFriendRequests() throws Exception {
        ServerComm bert = ask("bert", Phone.SELECT);
        // Event 309 tells the requester the answer; 1 means accepted.
        assertEquals(1, waitForEvent(bert, 309).getInteger("accepted"));
        waitForFriend("bert", true);
        // The server's list on the other side now holds the phone's user as its only buddy.
        assertEquals(USER, ((ItemList) bert.getBuddyList().getList("buddyList").elementAt(0)).getString("name"));

        ServerComm carl = ask("carl", Phone.SOFT_RIGHT);
        // A refusal sends 0, and neither side gains a buddy.
        assertEquals(0, waitForEvent(carl, 309).getInteger("accepted"));
        assertNull(app.session.buddyList.find("carl"));
        assertEquals(0, carl.getBuddyList().getList("buddyList").size());
    }

    @Test(timeout = 120000)
    public void theListFollowsTheFriendsPresence() throws Exception {
        ServerComm dora = befriend("dora");
        openFriends();
        chooseFriend("dora");
        // Logging out drops the friend's row to mode 0 and clears its game mark.
        dora.unifiedLogout();
        waitForMode("dora", 0);
        assertFalse(MenuManager.findEntry("dora").marked);

        // A fresh login as the same account brings the row back to mode 1.
        logInOther("dora");
        waitForMode("dora", 1);
        // Logged in with the phone's game class: in this game.
        assertTrue(MenuManager.findEntry("dora").marked);
    }

    @Test(timeout = 120000)
    public void chatsWithAFriend() throws Exception {
        ServerComm emil = befriend("emil");
        openFriends();
        chooseFriend("emil");
        // The first fire opens the chat with the selected friend; the second activates the text
        // input.
        Phone.fire();
        assertTrue(app.chatting);
        Phone.fire();
        assertTrue(FriendPanel.inputActive);
        Phone.press('4');
        Phone.press('3');
        Phone.fire();
        // The two key presses arrive at the other side as one message event 306, sent on fire.
        ItemList message = waitForEvent(emil, 306);
        assertEquals(USER, message.getString("fromName"));
        assertEquals("Gd", message.getString("message"));
        // After a message longer than the input, the next starts at the input's first cell.
        Phone.fire();
        // Forty key presses give a forty-character message, longer than the input field can show.
        String keys = "", text = "G";
        for (int i = 0; i < 20; i++) {
            keys += "43";
            text += i == 0 ? "d" : "gd";
        }
        for (int i = 0; i < keys.length(); i++)
            Phone.press(keys.charAt(i));
        Phone.fire();
        assertEquals(text, waitForEvent(emil, 306).getString("message"));
        // The input's scroll offset returns to 0 once the long message is sent.
        assertEquals(0, TextEntry.scrollOffset);

        // An answer while the list is shown marks the friend's row unread.
        Phone.press(Phone.SOFT_RIGHT);
        // Back leaves the chat, so the next message comes in while the list is shown.
        assertFalse(app.chatting);
        final FriendPanel panel = MenuManager.findEntry("emil");
        // The incoming message clears the panel's seen flag and becomes its newest line.
        emil.sendBuddyMessage(USER, "Hello");
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !panel.seen;
            }
        });
        assertEquals("Hello", lastMessage(panel));
        // Opening the row marks it seen; two frames let the app process the open.
        Phone.fire();
        Phone.frames(2);
        assertTrue(panel.seen);
    }

    @Test(timeout = 120000)
    public void showsTheMessagesThatWaitedForTheLogIn() throws Exception {
        ServerComm lisa = befriend("lisa");
        // Logs out, so the friend's message below waits on the server.
        Phone.chooseRow(AppMain.ROW_LOGOUT);
        assertNull(lisa.sendBuddyMessage(USER, "See you").getItem("errorCode"));
        Phone.logIn("2345", "7892");
        Phone.waitForScreen(AppMain.SCREEN_MAIN);
        // After the new login, the waiting message is shown as a text screen under the messages
        // title.
        assertTrue(app.textShown);
        assertEquals(AppMain.getString(AppMain.TEXT_MESSAGES), ListMenu.titleText);
        assertEquals("See you", ServerTextsTest.shown());
        Phone.fire();
        assertFalse(app.textShown);
    }

    @Test(timeout = 120000)
    public void removesAFriend() throws Exception {
        ServerComm finn = befriend("finn");
        openFriends();
        chooseFriend("finn");
        // Opens the popup on the friend's row and steps to the remove command, at most twenty
        // rows; the second SOFT_LEFT takes it.
        Phone.press(Phone.SOFT_LEFT);
        ScrollableMenu popup = app.popup.menu;
        for (int i = 0; i < 20 && (popup.getSelected() == null
                || popup.getSelected().elementId != AppMain.CMD_REMOVE_FRIEND); i++)
            Phone.down();
        Phone.press(Phone.SOFT_LEFT);
        // The removed friend receives event 310 from the phone's user, and both the phone's list
        // and the server's list lose the entry.
        assertEquals(USER, waitForEvent(finn, 310).getString("fromUserName"));
        waitForFriend("finn", false);
        Phone.frames(2);
        assertNull(MenuManager.findEntry("finn"));
        assertEquals(0, finn.getBuddyList().getList("buddyList").size());

        // Removed by the other side.
        ServerComm gert = befriend("gert");
        // A removal by the other side reaches the phone as an event and drops the friend there
        // too.
        assertNull(gert.removeBuddy(USER).getItem("errorCode"));
        waitForFriend("gert", false);
    }

    /** SnapClient.processEvents and the program's handling of what it keeps, event by event. */
    @Test(timeout = 120000)
    public void handlesTheBuddyEvents() throws Exception {
        // Only the befriending uses the server; every event below is built by hand.
        befriend("hans");
        openFriends();
        SnapClient session = app.session;

        // 307: available, away, in a match, in a game, unavailable; the game class marks the row.
        int[] modes = {1, 2, 2, 2, 0};
        // Parallel to modes. Index 2 sets matchMode and index 3 sets inGame, and both still map to
        // mode 2. Only index 0 carries game class 44001, so only that presence marks the row.
        String[] availability = {"available", "away", "available", "available", "unavailable"};
        for (int i = 0; i < modes.length; i++) {
            // The sender name carries a host part, yet the asserts find the friend by its bare
            // name.
            ItemList presence = event(307, "fromName", "hans@host");
            presence.setItem("availability", availability[i]);
            presence.setItem("gameClassID", new Integer(i == 0 ? 44001 : 1));
            presence.setItem("matchMode", new Integer(i == 2 ? 1 : 0));
            presence.setItem("inGame", new Boolean(i == 3));
            send(presence);
            // processEvents runs on this thread, so the buddy list is checked at once; the menu
            // entry updates later, so it is waited for.
            assertEquals(modes[i], session.buddyList.find("hans").getStatus());
            waitForMode("hans", modes[i]);
            assertEquals(i == 0, MenuManager.findEntry("hans").marked);
        }
        // Restores available, mode 1, before the message checks.
        send(event(307, "fromName", "hans", "availability", "available"));
        waitForMode("hans", 1);

        // 306: a message shows in the friend's panel; a challenge does not.
        final FriendPanel panel = MenuManager.findEntry("hans");
        send(event(306, "fromName", "hans", "message", "+++ ChAlLeNgE +++: x"));
        // The challenge-formatted message is sent first, so "Hey" being the newest line shows the
        // challenge was not stored in the panel.
        send(event(306, "fromName", "hans", "message", "Hey"));
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !panel.seen;
            }
        });
        assertEquals("Hey", lastMessage(panel));
        assertEquals(2, panel.head);

        // 308: one dialog for two requests of the same user.
        Vector twice = new Vector();
        twice.addElement(event(308, "fromUserName", "ivan", "message", ""));
        twice.addElement(event(308, "fromUserName", "ivan", "message", ""));
        // Both requests go in one call, so the duplicate is merged within a single batch.
        session.processEvents(twice);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return app.dialogShown;
            }
        });
        // No second dialog is left queued behind the shown one.
        assertEquals(0, SnapClient.pendingDialogs.size());

        // 309: a refusal adds no friend, an acceptance does; 310 takes a friend away.
        ItemList refused = event(309, "fromUserName", "jane");
        // Neither user is a friend beforehand; only the acceptance adds one, and 310 then removes
        // the friend added earlier.
        refused.setItem("accepted", new Integer(0));
        ItemList accepted = event(309, "fromUserName", "kurt");
        accepted.setItem("accepted", new Integer(1));
        send(refused);
        send(accepted);
        send(event(310, "fromUserName", "hans"));
        assertNull(session.buddyList.find("jane"));
        assertNotNull(session.buddyList.find("kurt"));
        assertNull(session.buddyList.find("hans"));
    }

    /**
     * Builds an event item list holding its id and one string item.
     */
    static ItemList event(int id, String name, String value) {
        ItemList event = new ItemList();
        event.setItem("id", new Integer(id));
        event.setItem(name, value);
        return event;
    }

    /**
     * Adds a second string item to an event.
     */
    static ItemList event(int id, String name, String value, String name2, String value2) {
        ItemList event = event(id, name, value);
        event.setItem(name2, value2);
        return event;
    }

    /**
     * Wraps one event in a list and runs it through the session synchronously on the test thread.
     */
    static void send(ItemList event) {
        Vector events = new Vector();
        events.addElement(event);
        app.session.processEvents(events);
    }
}
