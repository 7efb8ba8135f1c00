/*
 * Supplies JAX-RS with the shared ObjectMapper from JsonService for every requested type, so all
 * JSON conversion uses one configuration.
 */
package ch.jaldania.client.services.framework;

import ch.jaldania.common.services.JsonService;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

@Provider
public class JacksonConfig implements ContextResolver<ObjectMapper> {
	@Override
	public ObjectMapper getContext(Class<?> type) {
		return JsonService.get().getObjectMapper();
	}
}
