package com.nokia.sm.net;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Named values: a request description built by the application, or a server reply as
 * unnamed.ResponseParser reads it (String, Integer, Boolean, Date, byte[], Vector of ItemList).
 */
public class ItemList {
    private final Hashtable items = new Hashtable();

    public ItemList() {
    }

    /**
     * A null value removes the item.
     */
    public void setItem( String key, Object value ) {
        if ( value == null ) {
            items.remove( key );
        } else {
            items.put( key, value );
        }
    }

    public Object getItem( String key ) {
        return items.get( key );
    }

    public void removeItem( String key ) {
        items.remove( key );
    }

    /**
     * @return the value as text, or null when absent
     */
    public String getString( String key ) {
        Object value = items.get( key );
        if ( value == null || value instanceof String ) {
            return (String) value;
        }
        return value.toString();
    }

    /**
     * @return an Integer item, or a String item read as a decimal number
     * @throws RuntimeException when the item is absent or not a number
     */
    public int getInteger( String key ) {
        Object value = items.get( key );
        if ( value instanceof Integer ) {
            return ( (Integer) value ).intValue();
        }
        if ( value instanceof String ) {
            return Integer.parseInt( ( (String) value ).trim() );
        }
        throw new RuntimeException( "No integer item " + key );
    }

    /**
     * @return a Boolean item, or a String item equal to "true"
     * @throws RuntimeException when the item is absent
     */
    public boolean getBoolean( String key ) {
        Object value = items.get( key );
        if ( value instanceof Boolean ) {
            return ( (Boolean) value ).booleanValue();
        }
        if ( value instanceof String ) {
            return "true".equals( value );
        }
        throw new RuntimeException( "No boolean item " + key );
    }

    /**
     * @return the Date item, or null when absent
     */
    public Date getDate( String key ) {
        return (Date) items.get( key );
    }

    /**
     * @return the list item (a Vector of ItemList), or null when absent
     */
    public Vector getList( String key ) {
        return (Vector) items.get( key );
    }

    /**
     * @return the byte array item, or null when absent
     */
    public byte[] getByteArray( String key ) {
        return (byte[]) items.get( key );
    }

    public String toString() {
        return items.toString();
    }
}
