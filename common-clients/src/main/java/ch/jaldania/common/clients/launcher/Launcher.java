/*
 * Turns a Program into an unquoted list of command parts in getCommandParts, which every public
 * operation shares. getLaunchCommand quotes those parts and, outside Windows, joins them.
 * isRunning matches them against running processes, and launch hands them to a ProcessBuilder. The
 * daemon's parts come from the running JVM's system properties, while the others depend on
 * getBasePath and so on where the running jar lies. Apart from final fields nothing is kept, so
 * every call reads the system properties afresh.
 */
package ch.jaldania.common.clients.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Builds the commands that start the programs of an installation and starts them, for one
 * platform.
 * <p>
 * Only the daemon is part of this repository. Its command is derived from the running JVM:
 * {@code <java.home>/bin/java -jar <running jar>}, or {@code -cp <class path> <main class>} when
 * the JVM was not started from a single jar. The browser wrapper and the updater are separate
 * programs that this repository does not contain; they are expected as executables named
 * {@code jaldania-browser-wrapper} and {@code jaldania-updater} ({@code .exe} on Windows) in the
 * base path, below {@code Contents/MacOS} on mac, and are started without arguments.
 * <p>
 * The boolean of {@link #getLaunchCommand(Program, boolean)} and {@link #launch(Program, boolean)}
 * asks for a start in the background, without a console window. It only changes the daemon on
 * Windows, which then runs with {@code javaw}.
 */
public final class Launcher {
    private static final String BROWSER_WRAPPER_NAME = "jaldania-browser-wrapper";
    private static final String UPDATER_NAME = "jaldania-updater";

    private final Platform platform;
    private final JaldaNiaPaths jaldaNiaPaths;
    private final Logger logger;

    private Launcher(final Platform platform, final JaldaNiaPaths jaldaNiaPaths, final Function<Class<?>, Logger> loggerFactory) {
        this.platform = platform;
        this.jaldaNiaPaths = jaldaNiaPaths;
        this.logger = loggerFactory.apply(Launcher.class);
    }

    /**
     * @throws IllegalStateException on an operating system other than those of {@link Platform}
     */
    public static Launcher getPlatformInstance(final JaldaNiaPaths jaldaNiaPaths, final Function<Class<?>, Logger> loggerFactory) {
        // The os.name value is put into the message so the unsupported system shows up in the log.
        final Platform platform = Platform.getCurrent()
                .orElseThrow(() -> new IllegalStateException("No launcher for the operating system " + System.getProperty("os.name")));
        return new Launcher(platform, jaldaNiaPaths, loggerFactory);
    }

    public static Launcher getLinuxInstance(final JaldaNiaPaths jaldaNiaPaths, final Function<Class<?>, Logger> loggerFactory) {
        // These factories fix the platform whatever the running OS is, so commands for another
        // system can be built on this one.
        return new Launcher(Platform.linux, jaldaNiaPaths, loggerFactory);
    }

    public static Launcher getWindowsInstance(final JaldaNiaPaths jaldaNiaPaths, final Function<Class<?>, Logger> loggerFactory) {
        return new Launcher(Platform.windows, jaldaNiaPaths, loggerFactory);
    }

    public static Launcher getMacInstance(final JaldaNiaPaths jaldaNiaPaths, final Function<Class<?>, Logger> loggerFactory) {
        return new Launcher(Platform.mac, jaldaNiaPaths, loggerFactory);
    }

    /**
     * The folder of the running jar (the working directory if the JVM was not started from a
     * jar). On mac it is the enclosing {@code .app} folder when there is one.
     */
    public Path getBasePath() {
        // getRunningJar returns an absolute path, so its parent is a real folder; the
        // working-directory fallback is made absolute too, keeping every result absolute.
        final Path jarFolder = getRunningJar()
                .map(Path::getParent)
                .orElseGet(() -> Path.of("").toAbsolutePath());
        if (platform == Platform.mac) {
            // Walks upward until the root, whose file name is null; for example
            // /Applications/X.app/Contents/Java gives /Applications/X.app, and with no .app
            // ancestor the jar folder is returned.
            for (Path folder = jarFolder; folder != null && folder.getFileName() != null; folder = folder.getParent()) {
                if (folder.getFileName().toString().endsWith(".app")) {
                    return folder;
                }
            }
        }
        return jarFolder;
    }

    /**
     * On Linux and mac the command is one element, its parts joined with spaces, as a systemd unit
     * or a plist takes it. On Windows each part is an element. Parts containing whitespace are
     * quoted. The list is empty when the daemon's command cannot be derived (logged).
     */
    public List<String> getLaunchCommand(final Program program, final boolean background) {
        final List<String> quotedParts = getCommandParts(program, background).stream()
                .map(part -> part.chars().anyMatch(Character::isWhitespace) ? '"' + part + '"' : part)
                .toList();
        // An empty list stays empty rather than becoming one empty string, so callers can still
        // detect an underivable command with isEmpty.
        if (platform == Platform.windows || quotedParts.isEmpty()) {
            return quotedParts;
        }
        return List.of(String.join(" ", quotedParts));
    }

    /**
     * Whether a process runs whose executable is the program's and whose arguments include the
     * program's arguments. The current process counts. Where the OS does not report arguments
     * (Windows), a program with arguments, like the daemon, is not found.
     */
    public boolean isRunning(final Program program) {
        final List<String> parts = getCommandParts(program, false);
        if (parts.isEmpty()) {
            return false;
        }
        // The raw, unquoted executable is compared as a file; the quoting of getLaunchCommand
        // plays no part here.
        final Path executable = Path.of(parts.getFirst());
        final List<String> arguments = parts.subList(1, parts.size());
        // containsAll ignores order and extra entries, so a daemon started with additional JVM
        // options still matches; an info field the OS withholds is empty, and a missing command
        // never matches.
        return ProcessHandle.allProcesses()
                .map(ProcessHandle::info)
                .anyMatch(info -> info.command().map(command -> isSameFile(Path.of(command), executable)).orElse(false)
                        && info.arguments().map(actual -> List.of(actual).containsAll(arguments)).orElse(arguments.isEmpty()));
    }

    /**
     * Starts the program as a new process that shares this process's console.
     *
     * @return the started process
     * @throws IOException if the process cannot be started, e.g. because the program is not installed
     */
    public Optional<Process> launch(final Program program, final boolean background) throws IOException {
        final List<String> parts = getCommandParts(program, background);
        if (parts.isEmpty()) {
            // ProcessBuilder.start fails with an IndexOutOfBoundsException on an empty command, so
            // that case becomes the declared IOException first.
            throw new IOException("No launch command for " + program);
        }
        logger.info("Launching {}: {}", program, parts);
        // inheritIO shares stdin, stdout and stderr with this process; the Optional is always
        // present, matching the action type that KeepProcessHierarchyAlive expects.
        return Optional.of(new ProcessBuilder(parts).inheritIO().start());
    }

    /**
     * Blocks until the given process, if any, has exited. An interrupt ends the wait early and
     * stays set on the thread.
     */
    public static void awaitCompletion(final Optional<Process> process) {
        if (process.isPresent()) {
            try {
                // The exit code is discarded; only the end of the process matters here.
                process.get().waitFor();
            } catch (InterruptedException e) {
                // Restoring the flag lets callers further up still see the interrupt after this
                // method returns normally.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The unquoted command: the executable first, then its arguments.
     */
    private List<String> getCommandParts(final Program program, final boolean background) {
        // The switch expression has no default, so a new Program constant fails to compile until
        // it gets a command here.
        return switch (program) {
            case daemon -> getDaemonCommandParts(background);
            case browserWrapper -> List.of(getExecutable(BROWSER_WRAPPER_NAME).toString());
            case updaterPhaseI -> List.of(getExecutable(UPDATER_NAME).toString());
        };
    }

    private List<String> getDaemonCommandParts(final boolean background) {
        // Only Windows has a separate javaw.exe, which opens no console; elsewhere java serves
        // both modes.
        final String javaName = platform == Platform.windows ? (background ? "javaw.exe" : "java.exe") : "java";
        final List<String> parts = new ArrayList<>();
        // java.home is the running runtime, so the daemon starts on the same Java as this process.
        parts.add(Path.of(System.getProperty("java.home"), "bin", javaName).toString());
        final Optional<Path> runningJar = getRunningJar();
        if (runningJar.isPresent()) {
            parts.add("-jar");
            parts.add(runningJar.get().toString());
            return parts;
        }
        // Not started from a jar, e.g. from an IDE: the class path and the main class, which is
        // the first word of the JVM's command.
        final String classPath = System.getProperty("java.class.path", "");
        final String command = System.getProperty("sun.java.command", "").strip();
        if (classPath.isEmpty() || command.isEmpty()) {
            logger.warn("Cannot derive the daemon's launch command: class path '{}', command '{}'", classPath, command);
            return List.of();
        }
        parts.add("-cp");
        // Absolute, because the command may run in another working directory.
        parts.add(Arrays.stream(classPath.split(File.pathSeparator))
                .map(entry -> Path.of(entry).toAbsolutePath().toString())
                .collect(Collectors.joining(File.pathSeparator)));
        // For example a command of a.b.Main --verbose yields a.b.Main; the original program
        // arguments are not carried over.
        parts.add(command.split("\\s+")[0]);
        return parts;
    }

    private Path getExecutable(final String name) {
        return switch (platform) {
            // Every case resolves against getBasePath, so on mac the executable lies inside the
            // .app folder found there.
            case linux -> getBasePath().resolve(name);
            case windows -> getBasePath().resolve(name + ".exe");
            case mac -> getBasePath().resolve("Contents").resolve("MacOS").resolve(name);
        };
    }

    /**
     * The jar the JVM was started from with {@code -jar}: then it is the whole class path.
     */
    private static Optional<Path> getRunningJar() {
        final String classPath = System.getProperty("java.class.path", "");
        // Only a single .jar entry counts as a -jar start; lib/a.jar:lib/b.jar contains the
        // separator, gives empty and sends the daemon down the -cp branch.
        if (classPath.endsWith(".jar") && !classPath.contains(File.pathSeparator)) {
            return Optional.of(Path.of(classPath).toAbsolutePath());
        }
        return Optional.empty();
    }

    private static boolean isSameFile(final Path a, final Path b) {
        try {
            // equals settles identical paths without touching the disk; isSameFile then follows
            // links, and a missing or unreadable file counts as different instead of breaking the
            // scan.
            return a.equals(b) || Files.isSameFile(a, b);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Launcher{" +
                "platform=" + platform +
                ", jaldaNiaPaths=" + jaldaNiaPaths +
                '}';
    }
}
