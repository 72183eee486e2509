/*
 * Checks FileTool's copy, merge, path and SD card helpers under Robolectric, against files in a
 * JUnit temporary folder. Each test writes its inputs with write, calls FileTool, then compares
 * what read gives back; the folder is fresh for each test, so no state carries over. Together the
 * tests set the expected behaviour: a copy creates missing parent folders, append mode adds to an
 * existing target, a missing or null source returns false and writes nothing, and a merge joins
 * the files of a folder.
 */
package cn.gardario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileToolTest {

	/**
	 * Gives each test a new empty root folder, deleted afterwards, so no target exists before a
	 * test starts.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyFileFormsCopyToNewTargets() throws Exception {
		File src = write("a.txt", "abc");
		File byName = new File(tmp.getRoot(), "new/b.txt");
		File byFile = new File(tmp.getRoot(), "c/c.txt");
		File byStream = new File(tmp.getRoot(), "d/d.txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The first three targets sit in folders that don't exist yet, so each copy form must
		// create them.
		assertTrue(FileTool.copyFile(src.getPath(), byName.getPath(), false));
		assertTrue(FileTool.copyFile(src, byFile, false));
		assertTrue(FileTool.copyFile(new FileInputStream(src), byStream));
		assertTrue(FileTool.copyFile(new FileInputStream(src), out));
		assertEquals("abc", read(byName));
		assertEquals("abc", read(byFile));
		assertEquals("abc", read(byStream));
		assertEquals("abc", out.toString("UTF-8"));
	}

	@Test
	public void copyFileAppendsOnlyWhenAsked() throws Exception {
		File src = write("a.txt", "abc");
		File target = write("t.txt", "x");

		assertTrue(FileTool.copyFile(src.getPath(), target.getPath(), true));
		assertTrue(FileTool.copyFile(src, target, true));
		// Worked result: the target starts as x and two appends of abc give xabcabc; the next call
		// without append replaces it with abc.
		assertEquals("xabcabc", read(target));
		assertTrue(FileTool.copyFile(src, target, false));
		assertEquals("abc", read(target));
	}

	@Test
	public void copyAndMergeFromMissingSourceFail() throws Exception {
		File missing = new File(tmp.getRoot(), "missing.txt");
		File target = new File(tmp.getRoot(), "t/target.txt");

		assertFalse(FileTool.copyFile(missing.getPath(), target.getPath(), false));
		assertFalse(FileTool.copyFile(null, target.getPath(), false));
		assertFalse(FileTool.copyFile(missing, target, false));
		assertFalse(FileTool.copyFile((InputStream) null, target));
		assertFalse(target.exists());
		FileTool.mergeFiles(missing.getPath(), target.getPath());
		// A merge from a missing folder is still expected to create the target, empty.
		assertEquals("", read(target));
	}

	@Test
	public void mergeFilesJoinsEveryFileOfTheFolder() throws Exception {
		write("parts/1.txt", "one");
		write("parts/2.txt", "two");
		File merged = new File(tmp.getRoot(), "out/merged.txt");

		FileTool.mergeFiles(tmp.getRoot() + "/parts", merged.getPath());

		String text = read(merged);
		// The files of a folder come back in no fixed order, so either join passes.
		assertTrue(text, text.equals("onetwo") || text.equals("twoone"));
	}

	@Test
	public void isPathValidMakesMissingParentsOnly() {
		File file = new File(tmp.getRoot(), "a/b/c.txt");

		assertTrue(FileTool.isPathValid(file.getAbsolutePath()));
		assertTrue(file.getParentFile().isDirectory());
		assertFalse(file.exists());
		// A bare name with no parent folder is expected to fail.
		assertFalse(FileTool.isPathValid("c.txt"));
	}

	@Test
	public void sdCardFollowsExternalStorageState() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(FileTool.isSDCardExists());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), FileTool.getSDCardPath());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(FileTool.isSDCardExists());
	}

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
