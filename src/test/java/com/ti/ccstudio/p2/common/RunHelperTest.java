/*
 * JUnit 4 tests for RunHelper covering process launching, picking the update installer, tree
 * copying, run bits, manifest lookup and time-stamped logging. The tests share only the
 * TemporaryFolder rule and the two UTF-8 file helpers. Each test builds its own files, so no test
 * depends on another's order.
 */
package com.ti.ccstudio.p2.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunHelperTest
{
	/**
	 * Each test gets a fresh root that is removed afterwards, so fixed names such as "utils" and
	 * "from" never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the file so a call can be passed straight into a copy.
	 */
	private static File write(File dir, String name, String text)
			throws IOException
	{
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * The child writes 300000 bytes to each stream; if either went unread it could block, so the
	 * timeout turns a hang into a failure.
	 */
	@Test(timeout = 20000)
	public void runCmdReportsExitCodeAndDrainsBothStreams()
	{
		RunHelper.RC rc = RunHelper.runCmd(new String[] { "sh", "-c", "exit 3" }, true);
		assertEquals(3, rc.exitCode);
		assertNull(rc.t);
		rc = RunHelper.runCmd(new String[] { "sh", "-c",
				"head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2" }, true);
		assertEquals(0, rc.exitCode);
	}

	@Test
	public void runCmdWithoutWaitingOrWithoutCommand()
	{
		// The child exits with 3 but 0 is expected, so without waiting the reported code is not
		// the child's.
		assertEquals(0, RunHelper.runCmd(new String[] { "sh", "-c", "exit 3" },
				false).exitCode);
		// A null command gives -1 and a recorded throwable rather than an exception.
		RunHelper.RC rc = RunHelper.runCmd(null, true);
		assertEquals(-1, rc.exitCode);
		assertNotNull(rc.t);
	}

	@Test
	public void runCmdOnWindowsGoesThroughCmdExe()
	{
		String os = System.getProperty("os.name");
		// Faking the OS name forces the Windows branch; the finally block restores it for later
		// tests.
		System.setProperty("os.name", "Windows 10");
		try
		{
			assertArrayEquals(new String[] { "cmd.exe", "/c", "a.exe", "-x" },
					RunHelper.runCmd(new String[] { "a.exe", "-x" }, false).cmds);
			// The prefix is matched regardless of case, and an already prefixed array comes back
			// unwrapped a second time.
			String[] prefixed = { "CMD.EXE", "/C", "a.exe" };
			assertArrayEquals(prefixed, RunHelper.runCmd(prefixed, false).cmds);
		}
		finally
		{
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void findUpdateInstallerCopiesAndPicksHighest() throws IOException
	{
		File utils = tmp.newFolder("utils");
		write(utils, "ccs_update_1.0.0.1.exe", "old");
		write(utils, "ccs_update_1.0.0.2.exe", "new");
		write(tmp.newFolder("utils", "sub"), "data.txt", "d");
		File downloads = new File(tmp.getRoot(), "downloads");
		File found = RunHelper.findUpdateInstaller(null, utils, downloads);
		assertEquals(new File(downloads, "ccs_update_1.0.0.2.exe"), found);
		assertEquals("new", read(found));
		assertEquals("d", read(new File(downloads, "sub/data.txt")));
	}

	@Test
	public void findHighestFileToRunByVersionThenExtension() throws IOException
	{
		File dir = tmp.newFolder();
		write(dir, "ccs_update_1.0.0.1.sh", "");
		write(dir, "ccs_update_1.0.0.2.exe", "");
		write(dir, "ccs_update_9.0.0.0.txt", "");
		write(dir, "readme", "");
		// Only .exe and .sh names count, so 9.0.0.0.txt and readme are ignored and 1.0.0.2.exe
		// beats 1.0.0.1.sh.
		assertEquals("ccs_update_1.0.0.2.exe",
				RunHelper.findHighestFileToRun(dir).getName());
		write(dir, "ccs_update_1.0.0.2.sh", "");
		// At an equal version the .sh file wins over the .exe.
		assertEquals("ccs_update_1.0.0.2.sh",
				RunHelper.findHighestFileToRun(dir).getName());
		write(dir, "ccs_update_1.0.0.10.exe", "");
		// 10 beats 2, so version parts compare as numbers, not text.
		assertEquals("ccs_update_1.0.0.10.exe",
				RunHelper.findHighestFileToRun(dir).getName());
		assertNull(RunHelper.findHighestFileToRun(null));
		assertNull(RunHelper.findHighestFileToRun(new File(dir, "missing")));
	}

	@Test
	public void findManifest() throws IOException
	{
		File dir = tmp.newFolder();
		write(dir, "ccs_update.xml", "");
		// Only the exact name ccs_update_manifest.xml counts.
		assertFalse(RunHelper.findManifest(null, dir));
		write(dir, "ccs_update_manifest.xml", "");
		assertTrue(RunHelper.findManifest(null, dir));
		assertFalse(RunHelper.findManifest(null, null));
	}

	@Test
	public void copyFilesCopiesTreeAndMarksScriptsExecutable() throws IOException
	{
		File from = tmp.newFolder("from");
		write(from, "run.sh", "s");
		write(from, "notes.txt", "n");
		write(tmp.newFolder("from", "sub"), "inner.txt", "i");
		File to = new File(tmp.getRoot(), "to");
		RunHelper.copyFiles(null, from, to);
		assertTrue(new File(to, "run.sh").canExecute());
		assertFalse(new File(to, "notes.txt").canExecute());
		assertEquals("i", read(new File(to, "sub/inner.txt")));
		// A null source or target copies nothing, leaving run.sh, notes.txt and sub, hence 3
		// entries.
		RunHelper.copyFiles(null, null, to);
		RunHelper.copyFiles(null, from, null);
		assertEquals(3, to.list().length);
	}

	@Test
	public void copyFileOverwritesAndLogsMissingSource() throws IOException
	{
		File dir = tmp.newFolder();
		// The old content is longer than the new, so leftover bytes would show if dest were not
		// truncated.
		File dest = write(dir, "dest", "a much longer old content");
		RunHelper.copyFile(null, write(dir, "src", "new"), dest);
		assertEquals("new", read(dest));
		StringWriter out = new StringWriter();
		RunHelper.copyFile(new PrintWriter(out), new File(dir, "missing"), dest);
		assertTrue(out.toString().contains("unable to copyFile"));
	}

	@Test
	public void makeExecutableSetsRunBit() throws IOException
	{
		File dir = tmp.newFolder();
		File f = write(dir, "tool", "");
		// Given the directory, the run bit is set on the files inside it.
		RunHelper.makeExecutable(null, dir);
		assertTrue(f.canExecute());
	}

	@Test
	public void logWritesTimeStampedLines()
	{
		// Expects date, time with milliseconds, a colon, the message and one line break.
		String line = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}: hello\\R";
		StringWriter out = new StringWriter();
		RunHelper.log(new PrintWriter(out), "hello");
		assertTrue(out.toString(), out.toString().matches(line));
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A null writer falls back to System.out, so stdout is swapped to capture it.
		System.setOut(new PrintStream(bytes));
		try
		{
			RunHelper.log(null, "hello");
		}
		finally
		{
			System.setOut(stdout);
		}
		assertTrue(bytes.toString().matches(line));
	}
}
