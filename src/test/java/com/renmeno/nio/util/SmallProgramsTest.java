/*
 * Runs the revision-file maker as a separate JVM inside a temporary directory and checks that
 * calls with zero or two arguments create no file, while one argument writes a source holding that
 * revision and replaces any older, longer content. A second test checks the text built for one
 * message key from its source and argument.
 */
package com.renmeno.nio.util;

import static org.junit.jupiter.api.Assertions.*;

import com.renmeno.nio.common.MessageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmallProgramsTest {

	/**
	 * Starts the running JVM with this test's classpath and the maker's main class, followed by
	 * the given arguments. dir becomes the working directory, and the test looks for the maker's
	 * output under it. The maker must exit with 0 within 20 seconds; destroyForcibly in finally
	 * stops it if the wait failed.
	 */
	private static void runMaker(File dir, String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = WebtAsyncRevisionMaker.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		try {
			assertTrue(p.waitFor(20, TimeUnit.SECONDS), "maker did not end");
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	void revisionMakerRewritesRevisionFileOnlyWithOneArgument(@TempDir Path dir) throws Exception {
		Path file = Files.createDirectories(dir.resolve("src/main/java/com/renmeno/nio/util")).resolve("WebtAsyncRevision.java");
		runMaker(dir.toFile());
		runMaker(dir.toFile(), "1", "2");
		assertFalse(Files.exists(file));
		// The seed is longer than the generated source, so finding no "old content" afterwards
		// shows the file was truncated rather than written over in place.
		Files.write(file, "old content that is longer than the new file will be..........................................................................".getBytes("UTF-8"));
		runMaker(dir.toFile(), "r4711");
		String src = new String(Files.readAllBytes(file), "UTF-8");
		assertTrue(src.startsWith("package com.renmeno.nio.util;"), src);
		assertTrue(src.contains("public static String revision = \"r4711\";"), src);
		assertFalse(src.contains("old content"), src);
	}

	@Test
	void messageTextHasKeySourceAndArguments() {
		assertEquals("[WEBT-1000]src failed to connect to main server host:1", MessageUtil.getText("src", 1000, "host:1"));
	}
}
