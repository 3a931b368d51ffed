package com.obretia.license.manager;

/**
 * Tags of the requests that the tool sends to the license server over TCP and of the
 * server's answers. Each tag and each value stands on its own line.
 */
public class ProtocolTags
{
    public static final String REQUEST_OPEN = "<Request";
    public static final String REQUEST_CLOSE = "</Request>";
    public static final String ID_ATTRIBUTE = "id";

    public static final String SYNC_OPEN = "<Sync>";
    public static final String SYNC_CLOSE = "</Sync>";
    public static final String SESSIONS_OPEN = "<Sessions>";
    public static final String SESSIONS_CLOSE = "</Sessions>";
    public static final String UNITS_OPEN = "<Units>";
    public static final String UNITS_CLOSE = "</Units>";

    public static final String PRODUCT_OPEN = "<Product>";
    public static final String PRODUCT_CLOSE = "</Product>";
    public static final String FEATURE_OPEN = "<Feature>";
    public static final String FEATURE_CLOSE = "</Feature>";
    public static final String VERSION_OPEN = "<Version>";
    public static final String VERSION_CLOSE = "</Version>";

    public static final String STATUS_OPEN = "<Status>";
    public static final String STATUS_CLOSE = "</Status>";
    public static final String SESSION_OPEN = "<Session>";
    public static final String SESSION_CLOSE = "</Session>";
    public static final String LICENSE_OPEN = "<License>";
    public static final String LICENSE_CLOSE = "</License>";
}
