/*
 * Maps one-byte entity type ids to entity classes and to the constructors that rebuild them from
 * bytes. The constructor registers five types through a Builder and keeps read-only maps for both
 * directions. AbstractBackupEntity.getData writes the id from getClassId as its first byte, and
 * create reads that byte back to choose the constructor.
 */
package ch.jaldania.client.services.entities.backup;

import ch.jaldania.architecture.ImmutableMap;
import ch.jaldania.architecture.NotThreadSafe;
import ch.jaldania.architecture.NotThreadSafeReason;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

public class BackupEntityCreator {

    private final ImmutableMap<Byte, BiFunction<UUID, ByteBuffer, ? extends AbstractBackupEntity>> entityConstructors;
    private final ImmutableMap<Class<? extends AbstractBackupEntity>, Byte> entityTypes;


    @NotThreadSafe(reason = NotThreadSafeReason.onlyUsedLocally)
    private static class Builder {

        private final Map<Byte, BiFunction<UUID, ByteBuffer, ? extends AbstractBackupEntity>> entityConstructors = new HashMap<>();
        private final Map<Class<? extends AbstractBackupEntity>, Byte> entityTypes = new HashMap<>();

        /**
         * Fills both maps at once so they stay consistent; registering the same id or class again
         * replaces the earlier entry.
         */
        private <A extends AbstractBackupEntity> void registerClass(Class<A> clazz, byte classesId, BiFunction<UUID, ByteBuffer, A> constructor) {
            entityTypes.put(clazz, classesId);
            entityConstructors.put(classesId, constructor);
        }

        public ImmutableMap<Byte, BiFunction<UUID, ByteBuffer, ? extends AbstractBackupEntity>> getEntityConstructors() {
            return new ImmutableMap<>(entityConstructors);
        }

        public ImmutableMap<Class<? extends AbstractBackupEntity>, Byte> getEntityTypes() {
            return new ImmutableMap<>(entityTypes);
        }

        @Override
        public String toString() {
            return "Builder{" + "entityConstructors=" + entityConstructors + ", entityTypes=" + entityTypes + '}';
        }
    }

    public BackupEntityCreator() {
        Builder builder = new Builder();
        // These ids are written into serialized data, so renumbering an entry makes stored bytes
        // decode as the wrong type.
        builder.registerClass(File.class, (byte) 0, File::new);
        builder.registerClass(Folder.class, (byte) 1, Folder::new);
        builder.registerClass(Symlink.class, (byte) 2, Symlink::new);
        builder.registerClass(BackupExecution.class, (byte) 3, BackupExecution::new);
        builder.registerClass(BackupConfiguration.class, (byte) 4, BackupConfiguration::new);
        this.entityConstructors = builder.getEntityConstructors();
        this.entityTypes = builder.getEntityTypes();
    }

    /**
     * Consumes the type byte and hands the rest of the buffer to the constructor, which reads the
     * version byte next. An unregistered id throws a RuntimeException. R is unchecked, so asking
     * for the wrong subclass fails with a ClassCastException at the caller.
     */
    public <R extends AbstractBackupEntity> R create(UUID id, byte[] metadata) {
        var byteBuffer = ByteBuffer.wrap(metadata);
        byte entityTypeId = byteBuffer.get();
        var constructor = entityConstructors.get(entityTypeId).orElseThrow(() -> new RuntimeException("Cannot instantiate entity with type " + entityTypeId));
        return (R) constructor.apply(id, byteBuffer);
    }

    /**
     * Fails for a class that was never registered, so each new subclass needs an entry in the
     * constructor.
     */
    byte getClassId(Class<? extends AbstractBackupEntity> aClass) {
        return entityTypes.get(aClass).orElseThrow();
    }

    @Override
    public String toString() {
        return "BackupEntityCreator{" + "entityConstructors=" + entityConstructors.keySet() + ", entityTypes=" + entityTypes + '}';
    }
}
