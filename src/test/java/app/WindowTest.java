package app;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Test base: one main window for the tests of a class, built as the launcher builds it, and a folder per test. */
abstract class WindowTest {

	/**
	 * The window is static: one instance serves every test of the class, and its state carries
	 * over between them.
	 */
	static HAM_convert window;
	/**
	 * The folder is not static, so each test gets a fresh one.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void open() throws Exception {
		window = TestWindow.open();
	}

	@AfterAll
	static void close() throws Exception {
		TestWindow.close(window);
	}
}
