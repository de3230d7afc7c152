package com.nokia.sm.params;

import javax.microedition.midlet.MIDlet;

/**
 * Settings from the MIDlet: values set in code, then the application properties (JAD and
 * manifest), then defaults.
 */
public class MIDletParameterAdapter extends Parameters {
    private final MIDlet midlet;

    public MIDletParameterAdapter( MIDlet midlet ) {
        this.midlet = midlet;
    }

    protected String lookup( String key ) {
        return midlet.getAppProperty( key );
    }
}
