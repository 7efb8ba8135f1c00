package ch.jaldania.client.services.events.progress;

import java.util.stream.Stream;

/**
 * A node in a composite progress tree. A leaf counts as one node. Counts for INDEXED equal the
 * totals, since every leaf is at least INDEXED.
 */
public interface EventProgressNode {
	/**
	 * @return	Number of leaf nodes in this subtree
	 */
	long getNumberOfNodesInTotal();

	/**
	 * @return		Number of bytes in this subtree
	 */
	long getNumberOfBytesInTotal();

	/**
	 * @param state	State to get the number of leaf nodes in this subtree for
	 * @return		Number of leaf nodes in this subtree that are at least in the given state
	 */
	long getNumberOfNodes(ProgressState state);

	/**
	 * @param state	State to get the number of bytes in this subtree for
	 * @return		Number of bytes in this subtree that are at least in the given state
	 */
	long getNumberOfBytes(ProgressState state);

	/**
	 * @param listener	Listener to execute if the state changed
	 */
	void onStateChange(Runnable listener);

	/**
	 * @return	Descriptions of all leaf elements which are not yet complete (for debugging purpose)
	 */
	Stream<String> getLogDescriptionOfIncompleteItems();
}
