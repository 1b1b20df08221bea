/*
 * Integer codes for transfer events and results. Successes use 0 to 4 and failures start at 80, so
 * the two ranges stay apart.
 */
package com.pritara;

public class MessageType {
    public static final int DATA_SENT_OK = 0;
    public static final int READY_FOR_DATA = 1;
    public static final int DATA_RECEIVED = 2;
    public static final int DATA_PROGRESS_UPDATE = 3;
    public static final int SENDING_DATA = 4;
    public static final int DIGEST_DID_NOT_MATCH = 80;
    public static final int COULD_NOT_CONNECT = 81;
    public static final int INVALID_HEADER = 82;
}
