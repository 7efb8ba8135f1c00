/*
 * Leaves compare states by declaration order, so a later state counts as every earlier one.
 */
package ch.jaldania.client.services.events.progress;

public enum ProgressState {
	INDEXED,
	SENT,
	RECEIVED,
}
