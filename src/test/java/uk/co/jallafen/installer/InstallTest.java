/*
 * Tests the installer end to end by building a runnable jar from the folder holding Install's
 * compiled classes plus entries each test supplies, launching it in a fresh JVM inside a temporary
 * work folder, and checking the files and output it leaves. Each test calls start once, which sets
 * the shared work field before anything reads it. The child's standard output and error go to
 * out.txt and err.txt beside work, and tests read them after waiting for the process.
 */
package uk.co.jallafen.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as its users do: java -jar setup.jar in the folder that holds it
 */
class InstallTest {
	/**
	 * Jar entry name of the settings file; a map entry under this name replaces the built one,
	 * because start skips any class-folder file whose relative name is a map key.
	 */
	private static final String INI = "uk/co/jallafen/installer/install.ini";

	@TempDir
	Path tmp;

	/**
	 * The working directory of the started installer, inside tmp
	 */
	private Path work;

	@Test
	void quietInstallExtractsPayloadAndDeletesJar() throws Exception {
		// The settings use mixed-case values that the test expects to take effect; "docs/" with
		// empty content becomes a directory entry.
		Process p = start(Map.of(INI, "Quiet=true\nDebug=TRUE\nDelete=True\n",
				"readme.txt", "read me", "docs/", "", "docs/guide.txt", "the guide"));
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("read me", Files.readString(work.resolve("readme.txt")));
		assertEquals("the guide", Files.readString(work.resolve("docs/guide.txt")));
		// An exact, sorted listing proves setup.jar was deleted and that install.ini and class
		// files were not extracted.
		assertEquals(List.of("docs", "readme.txt"), list(work));
		String out = Files.readString(tmp.resolve("out.txt"));
		assertTrue(out.contains("Extracting: readme.txt"), out);
		assertTrue(out.contains("Extracting: docs/guide.txt"), out);
	}

	@Test
	void entryOutsideInstallDirectoryIsRefused() throws Exception {
		// "../outside.txt" would resolve to tmp/outside.txt, a sibling of work, so its absence
		// shows the entry was refused.
		Process p = start(Map.of(INI, "Quiet=true\n", "../outside.txt", "escaped"));
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertFalse(Files.exists(tmp.resolve("outside.txt")));
		String err = Files.readString(tmp.resolve("err.txt"));
		assertTrue(err.contains("../outside.txt"), err);
	}

	@Test
	void windowStaysUpUntilCloseButtonIsClicked() throws Exception {
		Process p = start(Map.of("readme.txt", "read me"));
		// Polls up to 300 × 100 ms, about 30 s, for extraction to finish.
		for(int i = 0; i < 300 && !Files.exists(work.resolve("readme.txt")); i++) Thread.sleep(100);
		// waitFor returns false when the process is still running after 2 s, which is the expected
		// outcome here.
		assertFalse(p.waitFor(2, TimeUnit.SECONDS), "the window closed by itself");
		assertEquals("read me", Files.readString(work.resolve("readme.txt")));
		// With no window manager the 300x200 frame sits at the top-left corner; the Close button is
		// the middle third of the bottom grid row, inside a 10 pixel border
		Robot robot = new Robot();
		robot.mouseMove(150, 175);
		// Clicks up to 20 times with 500 ms waits, about 10 s in all, since one click may not be
		// enough to close the window.
		for(int i = 0; i < 20 && p.isAlive(); i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			p.waitFor(500, TimeUnit.MILLISECONDS);
		}
		assertFalse(p.isAlive(), "Close did not end the program");
		assertEquals(0, p.exitValue());
		assertEquals("", Files.readString(tmp.resolve("err.txt")));
		// With no settings entry in the map, the built install.ini is used, and the jar must
		// survive.
		assertTrue(Files.exists(work.resolve("setup.jar")));
	}

	/**
	 * Makes setup.jar in a new work folder from the built classes and the given entries, an install.ini among
	 * them taking the shipped one's place, and starts it there with its output beside work
	 */
	private Process start(Map<String, String> entries) throws Exception {
		work = Files.createDirectory(tmp.resolve("work"));
		// Files.walk below needs this location to be a folder rather than a jar.
		Path classes = Paths.get(Install.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Install.class.getName());
		try(JarOutputStream jar = new JarOutputStream(Files.newOutputStream(work.resolve("setup.jar")), manifest);
			Stream<Path> files = Files.walk(classes)) {
			for(Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Converts to '/' separators so names match jar entry names and map keys on every
				// platform.
				String name = classes.relativize(f).toString().replace(File.separatorChar, '/');
				// Writing both copies would repeat an entry name, which JarOutputStream rejects
				// with a ZipException.
				if(entries.containsKey(name)) continue;
				jar.putNextEntry(new ZipEntry(name));
				jar.write(Files.readAllBytes(f));
			}
			for(Map.Entry<String, String> e : entries.entrySet()) {
				jar.putNextEntry(new ZipEntry(e.getKey()));
				jar.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Output files sit outside work so list(work) never sees them.
		return new ProcessBuilder(java, "-jar", "setup.jar").directory(work.toFile())
				.redirectOutput(work.resolveSibling("out.txt").toFile())
				.redirectError(work.resolveSibling("err.txt").toFile()).start();
	}

	/**
	 * Sorting makes the listing comparable regardless of filesystem order.
	 */
	private static List<String> list(Path dir) throws IOException {
		try(Stream<Path> s = Files.list(dir)) {
			return s.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}
}
