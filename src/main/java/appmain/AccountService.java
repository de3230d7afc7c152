/*
 * Sends account commands (login, user creation, logout) through the session and turns the server's
 * replies into integer result codes. Each call builds an ItemList that names this object as
 * listener, hands it to session.sendCommand and then returns the result field. onResponse handles
 * the reply: it writes result, updates session state after a login, and calls cancelWait. The
 * result field is shared between the calling method and the reply handler.
 */
package appmain;

import com.nokia.sm.net.ItemList;

import java.util.Vector;

class AccountService implements ResponseListener, Constants
{    
  /** cross-reference for the session in which this service operates */
  SnapClient session = null;

  private int result;
  private boolean busy = false;

  AccountService(SnapClient session)
  {
    this.session = session;
  }

  public int login(String loginname, String password)
  {
    // Reset to -1, so a reply that sets nothing, such as a failed login with an unlisted code,
    // reports -1; an existing login returns 0 without contacting the server.
    this.result = -1;

    synchronized (this) {
      if (!session.isLoggedIn()) {
        ItemList il = new ItemList();
        il.setItem("cmd", "extendedLogin");
  
        il.setItem("user", loginname);
        il.setItem("pass", password);
        il.setItem("gcid", session.getGameClassId());
        il.setItem("presence", "EXTENDEDPRESENCEHERE");
  
        il.setItem("listener", this);
        il.setItem("asyncListener", this);
  
        // The value returned below is whatever onResponse has stored in result by the time
        // sendCommand returns.
        session.sendCommand(il, true);
      }
      else {
        this.result = 0;
      }
    }    
    return this.result;
  }

  public void logout()
  {
    if (session.isLoggedIn()) {
      ItemList il = new ItemList();
      il.setItem("cmd", "unifiedLogout");
  
      il.setItem("listener", this);
      session.sendCommand(il, false);
    }
  }

  public int createUser(String loginname, String password, String dob, String altemail)
  {
    synchronized (this) {
      this.result = -1;
      if (!this.busy) {
        // Nothing is sent while logged in, so the call returns -1.
        if (!session.isLoggedIn()) {
          ItemList il = new ItemList();
          il.setItem("cmd", "createUser");
    
          il.setItem("user", loginname);
          il.setItem("pass", password);
          il.setItem("email", altemail);
          il.setItem("dob", dob);
          il.setItem("listener", this);
          il.setItem("asyncListener", this);
          session.sendCommand(il, true);
        }
      }
    }
    return this.result;
  }

  public boolean onResponse(String responsetype, String errtext, int errorType, ItemList il)
  {
    boolean handled = false;

    if (responsetype.equals("extendedLogin")) {
      if (errtext == null) {
        // success
        this.session.applySessionInfo(il);
        
        // The buddy list is cleared first, and the server's list is loaded only when clearing
        // leaves it empty.
        session.buddyList.load((Vector) null);
        if (session.buddyList.size() == 0) {
          session.buddyList.load(il.getList("buddyList"));
        }
        session.messages = new Vector();
        session.messages = il.getList("messageList");

        this.result = 0;
      }
      else {
        // login failed
        if (errtext != null) {
          // Any of these codes appearing anywhere in the error text gives 4.
          if (errtext.indexOf("715") >= 0
              ||  errtext.indexOf("719") >= 0
              ||  errtext.indexOf("722") >= 0
              ||  errtext.indexOf("812") >= 0
              ||  errtext.indexOf("965") >= 0
              ||  errtext.indexOf("966") >= 0
              ||  errtext.indexOf("973") >= 0) {
            this.result = 4;
          }
        }
      }

      // cancelWait runs for both success and failure, so the waiting sender is released either
      // way.
      this.session.cancelWait();
      handled = true;
    }
    else if (responsetype.equals("createUser")) {
      // Error text containing 999 counts as success, the same as no error.
      if (errtext == null  ||  errtext.indexOf("999") >= 0) {
        this.result = 0;
      }
      else {
        if (errtext.indexOf("973") >= 0)
          this.result = 4;
        // A 973 match gives 4 unless 962 also appears, which gives 6; the last two cases need the
        // whole error text to match exactly.
        if (errtext.indexOf("962") >= 0)
          this.result = 6;
        else if (errtext.equals("WebServiceAgeViolation 974"))
          this.result = 12;
        else if (errtext.equals("WebServiceDupEmail 972"))
          this.result = 13;
      }
      session.cancelWait();
      handled = true;
    }
    else if (responsetype.equals("unifiedLogout")) {
      session.cancelWait();
      handled = true;
    }

    return handled;
  }
}
