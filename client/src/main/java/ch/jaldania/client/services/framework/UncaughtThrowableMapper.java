/*
 * Turns any throwable escaping request processing into an HTTP response: a WebApplicationException
 * keeps the response it carries, and anything else is logged and answered with a plain-text 500.
 */
package ch.jaldania.client.services.framework;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class UncaughtThrowableMapper implements ExceptionMapper<Throwable> {
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Override
	public Response toResponse(Throwable throwable) {
		if (throwable instanceof WebApplicationException webApplicationException) {
			return webApplicationException.getResponse();
		} else {
			logger.error("Uncaught exception while processing a request", throwable);
			// The body is the simple class name and the message, for example
			// "IllegalStateException: null" when the exception has no message.
			return Response.
				status(Response.Status.INTERNAL_SERVER_ERROR)
				.entity(throwable.getClass().getSimpleName() + ": " + throwable.getMessage())
				.type(MediaType.TEXT_PLAIN)
				.build();
		}
	}
}
