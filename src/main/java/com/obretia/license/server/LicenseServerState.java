package com.obretia.license.server;

import com.obretia.license.core.ProductIdManager;

/**
 * Standby switch of a license server. A server hears its own discovery broadcast, so an answer
 * only counts while the server stands by: an active server with the same id answered, and this
 * one stays on standby; no answer within the round, and this one serves.
 */
public class LicenseServerState
{
    /** Whether this server stands by */
    private boolean standby =
        ServerConfig.isCheckProductIdConflict() && ServerConfig.isStandbyMode();

    /** Whether the standby message was printed */
    private boolean standbyPrinted = false;

    /** @return <code>true</code> while this server answers discovery requests */
    public synchronized boolean canReply()
    {
        return !standby;
    }

    /** @return <code>true</code> while no product ID is set */
    public boolean usesAlternateId()
    {
        return !ProductIdManager.isProductIdSet();
    }

    /** @return the id this server answers with, without the prefix */
    public String getId()
    {
        return usesAlternateId() ? ProductIdManager.getAlternateId()
            : ProductIdManager.getProductId();
    }

    /**
     * Ends a discovery round on standby.
     * @param received whether an active server with the same id answered
     */
    public synchronized void setResponseReceived( boolean received )
    {
        if( !standby )
            return;
        if( !received )
        {
            standby = false;
            System.out.println( "This server now serves " + ProductIdManager.getPrefix() + getId() );
        }
        else if( !standbyPrinted )
        {
            standbyPrinted = true;
            System.out.println( "This server stands by for " + ProductIdManager.getPrefix() + getId() );
        }
    }
}
