/*
 * Finds classes under one package by annotation, implemented interface or superclass, using a
 * ClassGraph scan of the classpath and non-system modules limited to that package. Each public
 * method runs its own scan, takes the names of the matching classes and passes them to
 * loadClasses, which loads each one by name through this class's class loader without initializing
 * it.
 */
package ch.jaldania.client.services.helpers;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.util.List;

public class FindClassesHelper {
    private FindClassesHelper() {
    }

    public static List<Class<?>> getClassesWithAnnotation(Class<?> annotation, String inPackage) {
        // The scan result is closed when the try block ends, so the matching classes are loaded
        // inside the block, before that happens.
        try (final var scanResult = new ClassGraph()
                .enableNonSystemModules()
                .enableClasspath()
                .enableClassInfo()
                .enableAnnotationInfo()
                .acceptPackages(inPackage)
                .scan()) {
            ClassInfoList allClasses = scanResult.getClassesWithAnnotation(annotation.getName());
            return loadClasses(allClasses);
        }
    }

    public static <T> List<Class<? extends T>> getClassesImplementing(Class<T> anInterface, String inPackage) {
        try (final var scanResult = new ClassGraph()
                .enableNonSystemModules()
                .enableClasspath()
                .enableClassInfo()
                .enableAnnotationInfo()
                .acceptPackages(inPackage)
                .scan()) {
            ClassInfoList allClasses = scanResult.getAllClassesImplementing(anInterface);
            return forceCast(loadClasses(allClasses));
        }
    }

    public static <T> List<Class<? extends T>> getClassesExtending(Class<T> aClass, String inPackage) {
        try (final var scanResult = new ClassGraph()
                .enableNonSystemModules()
                .enableClasspath()
                .enableClassInfo()
                .enableAnnotationInfo()
                .acceptPackages(inPackage)
                .scan()) {
            ClassInfoList allClasses = scanResult.getAllSubclasses(aClass);
            return forceCast(loadClasses(allClasses));
        }
    }

    private static List<Class<?>> loadClasses(ClassInfoList classInfos) {
        return classInfos.getNames().stream()
                .map(FindClassesHelper::loadClass)
                .toList();
    }

    private static Class<?> loadClass(String className) {
        try {
            // Passing false loads the class without running its static initializers; they run
            // later, on first real use.
            return Class.forName(className, false, FindClassesHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // The checked exception is wrapped in an unchecked one so it can leave the stream
            // lambda in loadClasses; one class that fails to load fails the whole lookup.
            throw new IllegalArgumentException("Could not load class " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<Class<? extends T>> forceCast(List<Class<?>> loadedClasses) {
        // Raw cast with no check per element; the element type rests on what the scan returned.
        return (List)loadedClasses;
    }
}
