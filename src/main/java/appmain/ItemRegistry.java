/*
 * Keeps a list of Buddy contacts, unique by login, with counters of online contacts and of
 * contacts whose message history was first filled. load rebuilds the list from ItemList entries
 * through add, and find is the lookup that add, remove, setStatus and setExtra share. All mutators
 * are synchronized on the registry, while get and size read the vector without that lock.
 */
package appmain;

import com.nokia.sm.net.ItemList;

import java.util.Vector;

public class ItemRegistry {

    private int emptyCount;
    private int activeCount;
    private Vector items = new Vector();

    public synchronized void add(Buddy contact) {
        // A second add for a login already present is ignored, so neither the list nor activeCount
        // changes.
        if (find(contact.getLogin()) != null) {
            return;
        }
        items.addElement(contact);
        if (contact.isOnline()) {
            activeCount++;
        }
    }

    /**
     * Clears the list and both counters first, so a null vector leaves an empty registry.
     */
    public synchronized void load(Vector rawItems) {
        items.removeAllElements();
        activeCount = 0;
        emptyCount = 0;
        if (rawItems == null) {
            return;
        }
        for (int i = 0; i < rawItems.size(); i++) {
            ItemList entry = (ItemList) rawItems.elementAt(i);
            String login = entry.getString("name");
            // Only entries whose "status" is "both" become contacts, each created with status 0.
            if ("both".equals(entry.getString("status"))) {
                add(new Buddy(login, 0));
            }
        }
    }

    public Buddy get(int index) {
        return (Buddy) items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    /**
     * Linear scan by login; login must be non-null, since equals is called on it.
     */
    public synchronized Buddy find(String login) {
        for (int i = 0; i < items.size(); i++) {
            Buddy contact = (Buddy) items.elementAt(i);
            if (login.equals(contact.getLogin())) {
                return contact;
            }
        }
        return null;
    }

    public synchronized void remove(String login) {
        Buddy contact = find(login);
        if (contact != null) {
            items.removeElement(contact);
            if (contact.isOnline()) {
                activeCount--;
            }
            if (contact.getHistory() != null) {
                emptyCount--;
            }
        }
    }

    public synchronized void setStatus(String login, int status, Integer subStatus) {
        Buddy contact = find(login);
        if (contact != null) {
            boolean wasOnline = contact.isOnline();
            contact.setStatus(status);
            contact.setGroupId(subStatus);
            // activeCount moves only on a transition: offline to any nonzero status adds one,
            // online to 0 subtracts one, and 3 to 5 changes nothing.
            if (!wasOnline && status != 0) {
                activeCount++;
            }
            if (wasOnline && status == 0) {
                activeCount--;
            }
        }
    }

    public synchronized void setExtra(String login, String extra) {
        Buddy contact = find(login);
        if (contact != null) {
            Vector history = contact.getHistory();
            // Checked before addMessage, so the counter rises only when the first message goes
            // into a null or empty history.
            if (history == null || history.size() == 0) {
                emptyCount++;
            }
            contact.addMessage(extra);
        }
    }
}
