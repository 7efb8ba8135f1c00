/*
 * Defines factories that build a session object once its prerequisite objects exist. The caller
 * passes an InstanceCreator, and the default build wraps it in PreRequiredTypes. That object asks
 * the creator for each class named by getPreRequiredTypes, and the abstract build then takes them
 * out by class. getTypeOfFactory reports the produced class by reading the factory's generic
 * interface declaration.
 */
package ch.jaldania.client.services.state.login;

import ch.jaldania.architecture.ActualValueIsImmutable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface LoggedInObjectFactory<T> {
    @SuppressWarnings("unchecked")
    default Class<T> getTypeOfFactory() {
        // Only interfaces declared directly on the concrete class are scanned. A factory that
        // inherits this interface through a superclass, or whose type argument is a type variable
        // or a parameterized type, therefore reaches the exception. For example,
        // BrowserAuthenticationToken.Factory resolves to BrowserAuthenticationToken.
        Type[] typesOfImplementedInterfaces = getClass().getGenericInterfaces();
        for (Type typeOfImplementedInterface : typesOfImplementedInterfaces) {
            if (typeOfImplementedInterface instanceof ParameterizedType parameterizedType &&
                    parameterizedType.getRawType().equals(LoggedInObjectFactory.class)) {
                Type firstTypeParameter = parameterizedType.getActualTypeArguments()[0];
                if (firstTypeParameter instanceof Class<?> genericType) {
                    return (Class<T>) genericType;
                }
            }
        }
        throw new IllegalStateException("Could not determine what " + getClass() + " will produce");
    }

    default Set<Class<?>> getPreRequiredTypes() {
        return Set.of();
    }

    T build(PreRequiredTypes preRequiredTypes);

    default T build(PreRequiredTypes.InstanceCreator loggedInInstanceCreator) {
        return build(new LoggedInObjectFactory.PreRequiredTypes(this, loggedInInstanceCreator));
    }

    class PreRequiredTypes {
        @ActualValueIsImmutable
        private final Map<Class<?>, Object> types;

        public PreRequiredTypes(LoggedInObjectFactory<?> factory, InstanceCreator instanceCreator) {
            // Every prerequisite is created at construction, one creator call per listed class.
            // Collectors.toUnmodifiableMap throws a NullPointerException if the creator returns
            // null for any class.
            this.types = factory.getPreRequiredTypes().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            Function.identity(),
                            instanceCreator::create
                    ));
        }

        @SuppressWarnings("unchecked")
        public <T> T getRequiredType(Class<T> type) {
            // Asking for a class the factory did not list fails with a NullPointerException naming
            // that class.
            return (T) Objects.requireNonNull(types.get(type), "Missing an instance of " + type.getSimpleName());
        }

        @Override
        public String toString() {
            return "PreRequiredTypes{" +
                    "types=" + types +
                    '}';
        }

        @FunctionalInterface
        public interface InstanceCreator {
            <T> T create(Class<T> type);
        }
    }
}
