/*
 * Stateless object that the logged-in injector builds through the nested factory, which creates a
 * new instance on each call.
 */
package ch.jaldania.client.services.application.updater;

import ch.jaldania.client.services.state.login.LoggedInInjector;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;

/**
 * Loaded eagerly on login.
 */
@LoggedInInjector.EagerLoadOnLogin
public class MigrationTasks {

	@Dependent
	public static class Factory implements LoggedInObjectFactory<MigrationTasks> {

		@Override
		public MigrationTasks build(PreRequiredTypes preRequiredTypes) {
			// The prerequisite types go unused because the class has no fields to fill.
			return new MigrationTasks();
		}

	}

}
