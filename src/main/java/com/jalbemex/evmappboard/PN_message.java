/*
 * Holds one message's fields: sender, recipient, channel and command as strings, and enumGameName,
 * dataType and data as ints. The fields are set one at a time or filled from a JSON object by
 * convertFromJson, which copies only the keys that are present.
 */
package com.jalbemex.evmappboard;

import org.json.JSONException;
import org.json.JSONObject;

public class PN_message {
    private String sender;
    private String recipient;
    private String channel;
    private int enumGameName;
    private String command;
    private int dataType;
    private int data;

    /**
     * Starts with empty strings and zeros, so the getters return no null before any setter runs.
     */
    public PN_message() {
        sender = "";
        recipient = "";
        channel = "";
        enumGameName = 0;
        command = "";
        dataType = 0;
        data = 0;
    }

    public String getSender() { return sender;}
    public String getRecipient() { return recipient; }
    public String getChannel() { return channel; }
    public int getEnumGameName() { return enumGameName; }
    public String getCommand() { return command; }
    public int getDataType() { return dataType; }
    public int getData() { return data; }

    public void setSender(String sender) {
        this.sender = sender;
    }
    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }
    public void setChannel(String channel) {
        this.channel = channel;
    }
    public void setEnumGameName(int enumGameName) {
        this.enumGameName = enumGameName;
    }
    public void setCommand(String command) {
        this.command = command;
    }
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
    public void setData(int data) {
        this.data = data;
    }

    /**
     * Each key that is present overwrites its field, and absent keys keep their earlier values. A
     * value that cannot be read as the needed type throws JSONException, which stops the remaining
     * keys. For example, a bad "channel" leaves sender and recipient updated but channel through
     * data unchanged.
     */
    public void convertFromJson(JSONObject pnMessJSON) {
        try {
            if ( pnMessJSON.has("sender") ) {
                this.sender = pnMessJSON.getString("sender");
            }
            if ( pnMessJSON.has("recipient") ) {
                this.recipient = pnMessJSON.getString("recipient");
            }
            if ( pnMessJSON.has("channel") ) {
                this.channel = pnMessJSON.getString("channel");
            }
            if ( pnMessJSON.has("enumGameName") ) {
                this.enumGameName = pnMessJSON.getInt("enumGameName");
            }
            if ( pnMessJSON.has("command") ) {
                this.command = pnMessJSON.getString("command");
            }
            if ( pnMessJSON.has("dataType") ) {
                this.dataType = pnMessJSON.getInt("dataType");
            }
            if ( pnMessJSON.has("data") ) {
                this.data = pnMessJSON.getInt("data");
            }

        } catch (JSONException e1) {
            // The error is only printed, so the caller is not told that parsing stopped partway.
            e1.printStackTrace();
        }

    }
}
