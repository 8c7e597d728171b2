package com.melsania.utils;

/**
 * Exclusive XML canonicaliser, available from this package.
 *
 */
public class ExclusiveCanonicaliser
extends com.melsania.utils.serialisers.ExclusiveCanonicaliser
{

    public ExclusiveCanonicaliser(boolean trim)
    {
        super(trim);
    }

    public ExclusiveCanonicaliser()
    {
        super();
    }
}
