/*
 * Stores one contact: its login forced to lowercase, an integer status where 1 counts as online,
 * an optional group id that starts as null, and a history that keeps only the five most recent
 * messages.
 */
package appmain;

import java.util.Vector;

/**
 * Holds contact information.
 */
public class Buddy
{

    private String login;
    private Vector history;
    private int status;
    private Integer groupId;

    public Buddy(String login,int status)
    {
        // The login is lowercased here, so getLogin always returns lowercase text, and a null
        // login throws NullPointerException.
        this.login=login.toLowerCase();
        this.status=status;
        this.groupId=null;
        this.history=new Vector(5);
    }

    // Keep at most the last 5 messages.
    public void addMessage(String message)
    {
        // When the history is full, the oldest entry at index 0 is removed before appending, so
        // the size never goes above 5.
        if(history.size()>=5)
        {
            history.removeElementAt(0);
        }
        history.addElement(message);
    }

    public Vector getHistory()
    {
        // Returns the live Vector, so any changes a caller makes alter this buddy's history.
        return history;
    }
    
    public String getLogin()
    {
        return this.login;
    }

    public void setStatus(int status)
    {
        this.status=status;
    }

    public void setGroupId(Integer i){
        this.groupId=i;
    }
    public int getStatus()
    {
        return status;
    }

    public Integer getGroupId()
    {
        return groupId;
    }

    public boolean isOnline()
    {
        return status==1;
    }

    public String toString()
    {
        return "buddy '"+this.login+"': status = "+this.status;
    }

}
