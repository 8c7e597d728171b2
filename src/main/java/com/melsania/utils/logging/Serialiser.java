package com.melsania.utils.logging;

/**
 * In fact, this interface does not specialise it's super at all, but is used to statically distinguish between
 * normal serialisers, and those used specifically for logging
 */
public interface Serialiser extends com.melsania.utils.serialisers.Serialiser
{
}
