/*
 * Maps HTTP status codes to named constants and back. of(int) returns a constant for a numeric
 * code, and of(Response) applies it to a JAX-RS response's status.
 */
package ch.jaldania.client.routes;

import jakarta.ws.rs.core.Response;

public enum HttpStatus {
    // informational
    continue_(100),
    switchingProtocols(101),

    // success
    ok(200),
    created(201),
    accepted(202),
    nonAuthoritativeInformation(203),
    noContent(204),
    resetContent(205),
    partialContent(206),
    multiStatus(207),

    // redirect
    multipleChoices(300),
    movedPermanently(301),
    found(302),
    seeOther(303),
    notModified(304),
    useProxy(305),
    temporaryRedirect(307),
    permanentRedirect(308),

    // client error
    badRequest(400),
    unauthorized(401),
    paymentRequired(402),
    forbidden(403),
    notFound(404),
    methodNotAllowed(405),
    notAcceptable(406),
    proxyAuthenticationRequired(407),
    requestTimeout(408),
    conflict(409),
    gone(410),
    lengthRequired(411),
    preconditionFailed(412),
    requestEntityTooLarge(413),
    requestUriTooLong(414),
    unsupportedMediaType(415),
    requestedRangeNotSatisfiable(416),
    expectationFailed(417),
    imATeapot(418),
    unprocessableEntity(422),
    locked(423),
    failedDependency(424),
    upgradeRequired(426),
    preconditionRequired(428),
    tooManyRequests(429),
    requestHeaderFieldsTooLarge(431),

    // server error
    internalServerError(500),
    notImplemented(501),
    badGateway(502),
    serviceUnavailable(503),
    gatewayTimeout(504),
    httpVersionNotSupported(505),
    insufficientStorage(507),
    networkAuthenticationRequired(511);


    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Codes 200, 204, 400, 403, 404, 408 and 503 are answered directly by the switch. Any other
     * code falls back to a scan of all constants, so of(418) yields imATeapot. A code with no
     * constant, such as 306, throws IllegalArgumentException.
     */
    public static HttpStatus of(int statusCode) {
        return switch (statusCode) {
            case 200 -> ok;
            case 204 -> noContent;
            case 400 -> badRequest;
            case 403 -> forbidden;
            case 404 -> notFound;
            case 408 -> requestTimeout;
            case 503 -> serviceUnavailable;
            default -> {
                for (HttpStatus status : HttpStatus.values()) {
                    if (status.statusCode == statusCode) {
                        yield status;
                    }
                }

                throw new IllegalArgumentException("Unknown HTTP status code: " + statusCode);
            }
        };
    }

    /**
     * Same lookup applied to the response's numeric status, so an unlisted status also throws
     * here.
     */
    public static HttpStatus of(Response response) {
        return of(response.getStatus());
    }
}
