package com.fenranex.aconyx.mcf.groupPolicy.request;

/**
 * Has no fields, so it serializes as {}. This keeps "message-body" present in the request.
 */
public class MessageBody {

    // No Fields
}
