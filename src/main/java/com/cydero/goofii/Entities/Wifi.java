/*
 * Mutable bean for one shared network, filled field by field from a server JSON row by
 * TabActivity's toWifi and handed to WifiDAO. Every field is text except signalStrength, which
 * toWifi never sets.
 */
package com.cydero.goofii.Entities;

/**
 * A shared network as stored in the wifis table; signalStrength comes from the latest scan.
 */
public class Wifi {

    private String mac;
    /**
     * The owner's id as text; the tests compare it with Integer.toString of the signed-in user's
     * id.
     */
    private String user_id;
    /**
     * Whatever the server row holds: in the tests this is EncryptionHelper.encrypt output for
     * secured networks, while open networks carry a plain value.
     */
    private String password;
    private String password_type;
    /**
     * Coordinates stay as the server's text, such as "59.33", with no parsing here.
     */
    private String longitude;
    private String latitude;
    /**
     * Counts are kept as text too; a reset failure count reads "0".
     */
    private String successful_connections;
    private String failed_connections;
    private String last_connect;
    private String name;
    /**
     * Not part of the server row, so it stays 0 until a caller sets it.
     */
    private int signalStrength;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword_type() {
        return password_type;
    }

    public void setPassword_type(String password_type) {
        this.password_type = password_type;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getSuccessful_connections() {
        return successful_connections;
    }

    public void setSuccessful_connections(String successful_connections) {
        this.successful_connections = successful_connections;
    }

    public String getFailed_connections() {
        return failed_connections;
    }

    public void setFailed_connections(String failed_connections) {
        this.failed_connections = failed_connections;
    }

    public String getLast_connect() {
        return last_connect;
    }

    public void setLast_connect(String last_connect) {
        this.last_connect = last_connect;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

}
