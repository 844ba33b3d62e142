/*
 * Base for request parameters that send a bearer token as the Authorization header; a token abc is
 * sent as Bearer abc.
 */
package ru.pelraro.auth.request;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;

abstract class BearerAuth {

    @Param(httpMethod = HttpMethod.HEADER_SET, headerName = "Authorization")
    private final String bearerToken;

    public BearerAuth(String bearerToken) {
        this.bearerToken = "Bearer " + bearerToken;
    }
}
