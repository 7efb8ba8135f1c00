/*
 * Holds the URL path templates for the client's local API and its client-to-client endpoints, with
 * each template's placeholder name as its own constant. The placeholder constants let annotated
 * handlers and the static builder methods refer to the same name. Builders fill the templates
 * through replaceParam. For example, setAutostart(true) gives /api/config/autostart/true. Some
 * templates, such as GET_STORAGE_OVERVIEW or SET_STORAGE_LIMIT, have no builder and are used only
 * as constants.
 */
package ch.jaldania.client.routes;

public class Routes {

    public static final String API_BASE_PATH = "/api/";

    public static final String SET_AUTOSTART__USER_WANTS_AUTOSTART = "userWantsAutostart";
    /**
     * Resolves to /api/config/autostart/{userWantsAutostart}; the braces mark the segment replaced
     * by setAutostart or bound by a path parameter.
     */
    public static final String SET_AUTOSTART = API_BASE_PATH + "config/autostart/{" + SET_AUTOSTART__USER_WANTS_AUTOSTART + "}";

    public static String setAutostart(boolean userWantsAutostart) {
        return replaceParam(SET_AUTOSTART, SET_AUTOSTART__USER_WANTS_AUTOSTART, userWantsAutostart);
    }

    public static final String SET_DARK_MODE__DARK_MODE = "darkMode";
    public static final String SET_DARK_MODE = API_BASE_PATH + "config/darkMode/{" + SET_DARK_MODE__DARK_MODE + "}";

    public static String setDarkMode(boolean darkMode) {
        return replaceParam(SET_DARK_MODE, SET_DARK_MODE__DARK_MODE, darkMode);
    }

    public static final String GET_USED_BYTES_BY_FRIEND__FRIEND_ID = "friendId";
    /**
     * Template only: no builder exists, so the friendId segment is filled by whoever matches or
     * calls this path.
     */
    public static final String GET_USED_BYTES_BY_FRIEND = API_BASE_PATH + "friends/{" + GET_USED_BYTES_BY_FRIEND__FRIEND_ID + "}/usedBytes";

    public static final String DELETE_FRIEND__FRIEND_ID = "friendId";
    public static final String DELETE_FRIEND = API_BASE_PATH + "friends/{" + DELETE_FRIEND__FRIEND_ID + "}/delete";

    public static String deleteFriend(long friendId) {
        return replaceParam(DELETE_FRIEND, DELETE_FRIEND__FRIEND_ID, friendId);
    }

    public static final String DECLINE_FRIENDSHIP__FRIEND_ID = "friendId";
    public static final String DECLINE_FRIENDSHIP = API_BASE_PATH + "friends/{" + DECLINE_FRIENDSHIP__FRIEND_ID + "}/decline";

    public static String declineFriendship(long friendId) {
        return replaceParam(DECLINE_FRIENDSHIP, DECLINE_FRIENDSHIP__FRIEND_ID, friendId);
    }

    public static final String GET_STORAGE_OVERVIEW = API_BASE_PATH + "friends/storageOverview";

    public static final String SET_STORAGE_LIMIT__FRIEND_ID = "friendId";
    public static final String SET_STORAGE_LIMIT__LIMIT_BYTES = "limitBytes";
    /**
     * Two placeholders, friendId and limitBytes; the template has no builder method.
     */
    public static final String SET_STORAGE_LIMIT = API_BASE_PATH + "friends/{" + SET_STORAGE_LIMIT__FRIEND_ID + "}/limit/{" + SET_STORAGE_LIMIT__LIMIT_BYTES + "}";

    public static final String START_BACKUP__BACKUP_ID = "backupId";
    public static final String START_BACKUP = API_BASE_PATH + "backups/{" + START_BACKUP__BACKUP_ID + "}/start";

    public static String startBackup(String backupId) {
        return replaceParam(START_BACKUP, START_BACKUP__BACKUP_ID, backupId);
    }

    public static final String DELETE_BACKUP__BACKUP_ID = "backupId";
    public static final String DELETE_BACKUP = API_BASE_PATH + "backups/{" + DELETE_BACKUP__BACKUP_ID + "}/delete";

    public static String deleteBackup(String backupId) {
        return replaceParam(DELETE_BACKUP, DELETE_BACKUP__BACKUP_ID, backupId);
    }

    public static final String GET_BACKUP_NODE__BACKUP_ID = "backupId";
    public static final String GET_BACKUP_NODE = API_BASE_PATH + "backups/{" + GET_BACKUP_NODE__BACKUP_ID + "}";

    public static String getBackupNode(String backupId) {
        return replaceParam(GET_BACKUP_NODE, GET_BACKUP_NODE__BACKUP_ID, backupId);
    }

    public static final String RESTORE__FRIEND_ID = "friendId";
    public static final String RESTORE__DATA_ID = "dataId";
    /**
     * Two distinct placeholders that are replaced one after the other by restore.
     */
    public static final String RESTORE = API_BASE_PATH + "friends/{" + RESTORE__FRIEND_ID + "}/restores/data/{" + RESTORE__DATA_ID + "}";

    /**
     * Each placeholder is replaced in its own step, so restore(5, "abc") yields
     * /api/friends/5/restores/data/abc.
     */
    public static String restore(long friendId, String dataId) {
        String path = RESTORE;

        path = replaceParam(path, RESTORE__FRIEND_ID, friendId);
        path = replaceParam(path, RESTORE__DATA_ID, dataId);

        return path;
    }

    public static final String TRIGGER_RESTORING_CACHE__FRIEND_ID = "friendId";
    public static final String TRIGGER_RESTORING_CACHE = API_BASE_PATH + "friends/{" + TRIGGER_RESTORING_CACHE__FRIEND_ID + "}/restores/cache";


    public static final String GET_DATABLOCK_HASHES_COUNT__FRIEND_ID = "friendId";
    public static final String GET_DATABLOCK_HASHES_COUNT = API_BASE_PATH + "friends/{" + GET_DATABLOCK_HASHES_COUNT__FRIEND_ID + "}/datablockHashes";

    /**
     * Client-to-client paths live outside /api/ under their own base.
     */
    private static final String CLIENT_TO_CLIENT_BASE_PATH = "/client-client/";

    public static final String CLIENT_TO_CLIENT_ANONYMOUS_PING = CLIENT_TO_CLIENT_BASE_PATH + "ping";

    public static final String CLIENT_TO_CLIENT_PING__RECIPIENT_ID = "recipientId";
    public static final String CLIENT_TO_CLIENT_PING = CLIENT_TO_CLIENT_BASE_PATH + "{" + CLIENT_TO_CLIENT_PING__RECIPIENT_ID + "}/ping";

    public static String client2clientPing(long recipientId) {
        return replaceParam(CLIENT_TO_CLIENT_PING, CLIENT_TO_CLIENT_PING__RECIPIENT_ID, recipientId);
    }

    public static final String CLIENT_TO_CLIENT_PUSH__RECIPIENT_ID = "recipientId";
    public static final String CLIENT_TO_CLIENT_PUSH = CLIENT_TO_CLIENT_BASE_PATH + "{" + CLIENT_TO_CLIENT_PUSH__RECIPIENT_ID + "}/push";

    public static String client2clientPush(long recipientId) {
        return replaceParam(CLIENT_TO_CLIENT_PUSH, CLIENT_TO_CLIENT_PUSH__RECIPIENT_ID, recipientId);
    }

    public static final String CLIENT_TO_CLIENT_POLL__RECIPIENT_ID = "recipientId";
    public static final String CLIENT_TO_CLIENT_POLL__FRIEND_ID = "friendId";
    /**
     * Recipient and friend ids occupy separate placeholders, for example /client-client/7/poll/9
     * for client2clientPoll(7, 9).
     */
    public static final String CLIENT_TO_CLIENT_POLL = CLIENT_TO_CLIENT_BASE_PATH + "{" + CLIENT_TO_CLIENT_POLL__RECIPIENT_ID + "}/poll/{" + CLIENT_TO_CLIENT_POLL__FRIEND_ID + "}";

    public static String client2clientPoll(long recipientId, long friendId) {
        String path = CLIENT_TO_CLIENT_POLL;

        path = replaceParam(path, CLIENT_TO_CLIENT_POLL__RECIPIENT_ID, recipientId);
        path = replaceParam(path, CLIENT_TO_CLIENT_POLL__FRIEND_ID, friendId);

        return path;
    }

    /**
     * The opening brace is escaped because it is a regex metacharacter; the closing brace is taken
     * literally. Only the first occurrence of the placeholder is replaced, and the value is turned
     * into text with String.valueOf. For example, a long 42 becomes the segment 42.
     */
    private static String replaceParam(String basePath, String param, Object value) {
        return basePath.replaceFirst("\\{" + param + "}", String.valueOf(value));
    }

}
