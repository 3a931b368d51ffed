package com.obretia.license.core;

import com.obretia.license.network.NetworkInfo;

/**
 * Holds the product ID of this installation. A product ID is the prefix followed by an id
 * made by <code>NetworkInfo</code> from a network address.
 */
public class ProductIdManager
{
    /** Prefix of every product ID */
    private static final String prefix = "0000-0001-";

    /** Current id, <code>null</code> while none is set */
    private static String productId = null;

    /** @return <code>true</code> if a product ID is set */
    public static boolean isProductIdSet()
    {
        return productId != null;
    }

    /** @param id the id, without the prefix */
    public static void setProductId( String id )
    {
        productId = id;
    }

    /** @return the prefix of the product ID */
    public static String getPrefix()
    {
        return prefix;
    }

    /** @return the id, without the prefix, or <code>null</code> */
    public static String getProductId()
    {
        return productId;
    }

    /** @return this machine's own id, used while no product ID is set */
    public static String getAlternateId()
    {
        return NetworkInfo.nextHash();
    }

    /** Clears the product ID. */
    public static void reset()
    {
        productId = null;
    }
}
