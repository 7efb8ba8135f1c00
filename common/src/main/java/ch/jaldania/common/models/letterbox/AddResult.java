package ch.jaldania.common.models.letterbox;

/**
 * The answer of a letterbox to a posted letter.
 *
 * @param addSuccessful           true if the letter was stored
 * @param secondsNotToSendNewData how long the sender should wait before posting again; with an
 *                                unsuccessful add, 0 means the letter is refused for good
 */
public record AddResult(boolean addSuccessful, int secondsNotToSendNewData) {
}
