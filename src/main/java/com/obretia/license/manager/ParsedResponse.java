package com.obretia.license.manager;

/**
 * The status and units of a license server answer.
 */
public class ParsedResponse
{
    private final int status;
    private final int units;

    public ParsedResponse( int status, int units )
    {
        this.status = status;
        this.units = units;
    }

    /** @return 0 when the request was done, negative on error */
    public int getStatus()
    {
        return status;
    }

    public int getUnits()
    {
        return units;
    }
}
