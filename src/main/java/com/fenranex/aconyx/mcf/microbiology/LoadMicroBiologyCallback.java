/*
 * Receives the outcome of a microbiology fetch: the parsed message body on success, or a bare
 * failure signal.
 */
package com.fenranex.aconyx.mcf.microbiology;

import com.fenranex.aconyx.mcf.microbiology.response.MessageBody;

public interface LoadMicroBiologyCallback {

    void onMicroBiologyLoaded(MessageBody microBiologyResponse);

    void onFailure();
}
