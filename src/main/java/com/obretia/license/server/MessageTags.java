package com.obretia.license.server;

/**
 * Tags of the discovery messages that license servers exchange over UDP.
 */
public class MessageTags
{
    public static final String REQUEST_TAG = "<Request>";
    public static final String SERVER_OPEN_TAG = "<Server>";
    public static final String SERVER_CLOSE_TAG = "</Server>";
    /** Left open: the broadcaster adds the closing '>' */
    public static final String RESPONSE_OPEN_TAG = "<Response";
    public static final String RESPONSE_CLOSE_TAG = "</Response>";
    public static final String ID_OPEN_TAG = "<Id>";
    public static final String ID_CLOSE_TAG = "</Id>";
}
