/*
 * Kinds of connection a ConnectionQuality can report, including two disconnected states.
 */
package ch.jaldania.client.viewmodels;

public enum ConnectionKind {
    noConnection, noConnectionButForceSend, direct, byFriend, byYou, byServer
}
