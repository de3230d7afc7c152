package com.nokia.sm.params;

import java.util.Hashtable;

/**
 * The library's settings (SNAP-Mobile-Host, SNAP-Mobile-Port, SNAP-Mobile-SKU, stat, ...): values
 * set here, then those of {@link #lookup}, then defaults.
 */
public class Parameters {
    private static Parameters instance;

    private final Hashtable values = new Hashtable();
    private final Hashtable defaults = new Hashtable();

    /**
     * @return the shared instance; a plain one is made when none was set
     */
    public static synchronized Parameters getInstance() {
        if ( instance == null ) {
            instance = new Parameters();
        }
        return instance;
    }

    public static synchronized void setInstance( Parameters parameters ) {
        instance = parameters;
    }

    public String get( String key ) {
        String value = (String) values.get( key );
        if ( value == null ) {
            value = lookup( key );
        }
        if ( value == null ) {
            value = (String) defaults.get( key );
        }
        return value;
    }

    /**
     * A null value removes the set value.
     */
    public void set( String key, String value ) {
        if ( value == null ) {
            values.remove( key );
        } else {
            values.put( key, value );
        }
    }

    /**
     * The default is used only while no value is set or found.
     */
    public void setDefault( String key, String value ) {
        defaults.put( key, value );
    }

    /**
     * @return the value from the settings' source, or null; a plain instance has none
     */
    protected String lookup( String key ) {
        return null;
    }
}
