/*
 * Plain row holder whose public fields callers write directly; only the two boolean flags also
 * have getters, which return those fields unchanged.
 */
package com.cydero.goofii.CustomAdapters;

/**
 * The texts and state of one ListAdapter row.
 */
public class ListViewDetails {

    public String title;
    public String subtitle;
    public String macAddress;
    public String successfulConnects;
    public String lastConnect;
    public boolean disabled;
    public boolean connected;

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isConnected() {
        return connected;
    }

}
