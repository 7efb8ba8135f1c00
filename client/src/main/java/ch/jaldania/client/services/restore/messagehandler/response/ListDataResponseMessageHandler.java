/*
 * Routes one part of a hash-list response from a friend to the restore-cache event matched by that
 * friend and the message's correlation id. A supplier builds a new RestoreCacheEvent from the
 * services the handler stores. It follows the same pattern as the metadata handler but passes
 * hashes instead of metadata. The Factory obtains five services from the logged-in pre-required
 * types and the notification and translation services from injection.
 */
package ch.jaldania.client.services.restore.messagehandler.response;

import ch.jaldania.client.services.application.NotificationService;
import ch.jaldania.client.services.backup.BackupService;
import ch.jaldania.client.services.connectors.client.ConnectionFactory;
import ch.jaldania.client.services.connectors.client.details.AbstractMessageHandler;
import ch.jaldania.client.services.connectors.client.details.MessageSerializer;
import ch.jaldania.client.services.db.EventHistoryStorage;
import ch.jaldania.client.services.db.LocalItemCache;
import ch.jaldania.client.services.events.Events;
import ch.jaldania.client.services.i18n.Translations;
import ch.jaldania.client.services.messages.ListDataResponseMessage;
import ch.jaldania.client.services.restore.cache.RestoreCacheEvent;
import ch.jaldania.client.services.state.login.LoggedInObjectFactory;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Inject;

import java.util.Set;

public class ListDataResponseMessageHandler extends AbstractMessageHandler<ListDataResponseMessage> {
    /**
     * Only events is used directly; the other six fields exist to be passed to a new
     * RestoreCacheEvent.
     */
    private final Events events;
    private final ConnectionFactory connectionFactory;
    private final LocalItemCache localItemCache;
    private final BackupService backupService;
    private final EventHistoryStorage eventHistoryStorage;
    private final NotificationService notificationService;
    private final Translations translations;

    public ListDataResponseMessageHandler(final Events events, final ConnectionFactory connectionFactory, final LocalItemCache localItemCache, final BackupService backupService, final EventHistoryStorage eventHistoryStorage, final NotificationService notificationService, final Translations translations) {
        // Passing the message class to the base handler ties this handler to
        // ListDataResponseMessage.
        super(ListDataResponseMessage.class);

        this.events = events;
        this.connectionFactory = connectionFactory;
        this.localItemCache = localItemCache;
        this.backupService = backupService;
        this.eventHistoryStorage = eventHistoryStorage;
        this.notificationService = notificationService;
        this.translations = translations;
    }

    @Override
    public void handleReceive(MessageSerializer.ReceivedMessageAndSender<ListDataResponseMessage> messageAndSender) {
        final var message = messageAndSender.message();

        // Both sender and correlation id have to match, which keeps parallel restores for
        // different friends or requests apart. The matching event receives the hashes together
        // with the part number and total part count. The supplier creates an event with the same
        // sender and correlation id, so further parts of this response match it.
        this.events.doForEventOfType(RestoreCacheEvent.class, event -> event.isForFriend(messageAndSender.sender()) && event.hasCorrelationId(message.getCorrelationId()), event -> event.gotHashesResponse(message.getHashes(), messageAndSender.sender(), message.getPartNumber(), message.getTotalNumberOfParts()), () -> new RestoreCacheEvent(messageAndSender.sender(), this.connectionFactory, this.localItemCache, this.backupService, this.eventHistoryStorage, this.notificationService, this.events, this.translations, message.getCorrelationId()));
    }

    /**
     * Container-created factory holding the two services it gets by injection; the rest come from
     * the pre-required types.
     */
    @Dependent
    public static class Factory implements LoggedInObjectFactory<ListDataResponseMessageHandler> {
        private final NotificationService notificationService;
        private final Translations translations;

        @Inject
        public Factory(final NotificationService notificationService, final Translations translations) {
            this.notificationService = notificationService;
            this.translations = translations;
        }

        @Override
        public Set<Class<?>> getPreRequiredTypes() {
            // build fetches each of these five with getRequiredType, so none may be dropped from
            // this set.
            return Set.of(Events.class, ConnectionFactory.class, LocalItemCache.class, BackupService.class, EventHistoryStorage.class);
        }

        @Override
        public ListDataResponseMessageHandler build(final PreRequiredTypes preRequiredTypes) {
            // Arguments must follow the constructor order: five required types, then the
            // notification service and translations.
            return new ListDataResponseMessageHandler(preRequiredTypes.getRequiredType(Events.class), preRequiredTypes.getRequiredType(ConnectionFactory.class), preRequiredTypes.getRequiredType(LocalItemCache.class), preRequiredTypes.getRequiredType(BackupService.class), preRequiredTypes.getRequiredType(EventHistoryStorage.class), this.notificationService, this.translations);
        }
    }
}
