package com.cydero.goofii.Entities;

/**
 * A connect attempt recorded on this device, uploaded with the next sync.
 */
public class Connect {

    private String mac;
    /**
     * Sent as the "type" key next to "mac"; the tests record "failed".
     */
    private String type;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
