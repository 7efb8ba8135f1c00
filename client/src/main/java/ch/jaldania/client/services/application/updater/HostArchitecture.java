package ch.jaldania.client.services.application.updater;

import ch.jaldania.common.clients.launcher.Platform;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the JVM's reported architecture to the one whose build should be downloaded.
 */
class HostArchitecture {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private static final String AARCH64 = "aarch64";

	private final String jvmArchitecture;
	private final Optional<Platform> platform;
	private final BooleanSupplier rosettaProbe;

	/**
	 * Inputs are passed in so resolve() depends only on them; current() supplies the live values.
	 */
	HostArchitecture(String jvmArchitecture, Optional<Platform> platform, BooleanSupplier rosettaProbe) {
		this.jvmArchitecture = jvmArchitecture;
		this.platform = platform;
		this.rosettaProbe = rosettaProbe;
	}

	static String current() {
		return new HostArchitecture(System.getProperty("os.arch"), Platform.getCurrent(), HostArchitecture::isTranslatedByRosetta).resolve();
	}

	/**
	 * Whether {@link #current()} resolves to {@code aarch64}. On macOS this also returns {@code true} when the JVM is translated by Rosetta.
	 */
	static boolean currentIsAarch64() {
		return AARCH64.equals(current());
	}

	/**
	 * On macOS, returns {@code aarch64} when the JVM reports another architecture but the process is translated by Rosetta 2. Otherwise returns the raw JVM
	 * architecture.
	 */
	String resolve() {
		boolean isMac = platform.filter(current -> current == Platform.mac).isPresent();
		// Short-circuit order means the probe, which starts a process, runs only on macOS when the
		// JVM is not already aarch64.
		if (isMac && !jvmArchitecture.equals(AARCH64) && rosettaProbe.getAsBoolean()) {
			return AARCH64;
		}
		return jvmArchitecture;
	}

	@Override
	public String toString() {
		return "HostArchitecture{" + "jvmArchitecture=" + jvmArchitecture + ", platform=" + platform + '}';
	}

	/**
	 * Asks the kernel whether the current process is running under Rosetta 2 translation. Only meaningful on Darwin, and even then only when {@code platform=mac}.
	 */
	private static boolean isTranslatedByRosetta() {
		try {
			var process = new ProcessBuilder("sysctl", "-n", "sysctl.proc_translated").start();
			var output = new String(process.getInputStream().readAllBytes()).trim();
			// A timeout, an I/O error or an interrupt all resolve to false, so the caller falls
			// back to the raw JVM architecture.
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return false;
			}
			// A non-zero exit or any output other than "1" counts as not translated.
			return process.exitValue() == 0 && output.equals("1");
		} catch (IOException e) {
			logger.warn("Failed to determine Rosetta translation status", e);
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see it.
			Thread.currentThread().interrupt();
			return false;
		}
	}

}
