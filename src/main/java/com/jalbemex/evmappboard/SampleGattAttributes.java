package com.jalbemex.evmappboard;

/**
 * The board's key service and its key notification characteristic, as UUID.toString() gives them.
 */
public class SampleGattAttributes {
    public static final String TI_KEYFOB_KEYS_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String TI_KEYFOB_KEYS_NOTIFICATION_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
}
