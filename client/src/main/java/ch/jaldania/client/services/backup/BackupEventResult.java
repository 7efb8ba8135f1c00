/*
 * Holds the immutable outcome of a backup event. The factories create either a success carrying
 * the BackupExecution, or a failure carrying only a user message or only an exception.
 */
package ch.jaldania.client.services.backup;

import ch.jaldania.client.services.entities.backup.BackupExecution;

import java.util.Optional;

public class BackupEventResult {
  private final Optional<BackupExecution> backupExecution;
  private final Optional<Throwable> exception;
  private final Optional<String> userMessage;

  private BackupEventResult(
      Optional<BackupExecution> backupExecution,
      Optional<Throwable> exception,
      Optional<String> userMessage) {

    this.backupExecution = backupExecution;
    this.exception = exception;
    this.userMessage = userMessage;
  }

  public static BackupEventResult success(BackupExecution backupExecution) {
    return new BackupEventResult(Optional.of(backupExecution), Optional.empty(), Optional.empty());
  }

  public static BackupEventResult failure(String userMessage) {
    return new BackupEventResult(Optional.empty(), Optional.empty(), Optional.of(userMessage));
  }

  public static BackupEventResult failure(Throwable exception) {
    return new BackupEventResult(Optional.empty(), Optional.of(exception), Optional.empty());
  }

  /**
   * Success depends only on the execution being present; only the success factory sets it.
   */
  public boolean isSuccess() {
    return backupExecution.isPresent();
  }

  public Optional<BackupExecution> getBackupExecution() {
    return backupExecution;
  }

  public Optional<Throwable> getException() {
    return exception;
  }

  public Optional<String> getUserMessage() {
    // An explicit user message wins; otherwise the exception's message is used. The result is
    // empty when getMessage returns null, because Optional.map turns null into empty.
    return userMessage.isPresent() ? userMessage : exception.map(Throwable::getMessage);
  }

  @Override
  public String toString() {
    return "BackupEventResult{"
        + "backupExecution="
        + backupExecution
        + ", exception="
        + exception
        + ", userMessage="
        + userMessage
        + '}';
  }
}
