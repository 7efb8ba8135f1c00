/*
 * Runs an action only after the logged-in user enters the password again; on a mismatch it returns
 * 401 and never runs the action.
 */
package ch.jaldania.client.controllers;

import ch.jaldania.client.services.state.login.LoggedInUser;

import jakarta.ws.rs.core.Response;

import java.util.function.Supplier;

public class ControllerHelper {
    public static Response whenReAuthenticated(LoggedInUser loggedInUser, String reAuthPassword, Supplier<Response> action) {
        final var passwordCorrect = loggedInUser.checkPassword(reAuthPassword.toCharArray());
        if (passwordCorrect) {
            return action.get();
        }
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }
}
