package com.ti.ccstudio.p2.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

/**
 * A collection of methods to help run update installer.
 * 
 */
public class RunHelper
{

	private static String getOsName()
	{
		return System.getProperty("os.name");
	}

	private static boolean isWindows()
	{
		return getOsName().startsWith("Windows");
	}

	public static class RC
	{
		public String[] cmds = null;
		public int exitCode = 0;
		public Throwable t = null;
	}

	/**
	 * A little wrapper around {@link Runtime#exec(String[])} that reports an
	 * exit code and on Windows runs the command through "cmd.exe /c".
	 * 
	 * @param cmds
	 *            the command to run
	 * @param waitForProcessExit
	 *            whether to wait for the process to finish
	 * @return the executed command, the exit code and any error raised.
	 */
	public static RC runCmd(String[] cmds, final boolean waitForProcessExit)
	{
		RC rc = new RC();
		try
		{
			if (isWindows())
			{
				cmds = convertCmdToUACCmd(cmds);
			}
			Runtime r = Runtime.getRuntime();
			rc.cmds = cmds;
			final Process process = r.exec(cmds);

			if (waitForProcessExit)
			{
				// Be sure to read all stream output from the installer program.
				Thread errorThread = new Thread()
				{
					@Override
					public void run()
					{
						readOffStream(process.getErrorStream());
					}
				};
				errorThread.start();
				Thread outputThread = new Thread()
				{
					@Override
					public void run()
					{
						readOffStream(process.getInputStream());
					}
				};
				outputThread.start();
				rc.exitCode = process.waitFor();
				rc.exitCode = process.exitValue();
			}
		}
		catch (Throwable t)
		{
			// Any failure, including a null command array, is reported as exit code -1 with its
			// cause. Without waiting, exitCode stays 0.
			rc.exitCode = -1;
			rc.t = t;
		}
		return rc;
	}

	private static void readOffStream(InputStream inputStream)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line = null;
		try
		{
			line = reader.readLine();
			while (line != null)
			{
				line = reader.readLine();
			}
		}
		catch (IOException ignored)
		{
			// Sets the interrupt flag of the reader thread only. The caller is not told.
			Thread.currentThread().interrupt();
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * 
	 * @param cmds
	 *            input command
	 * @return an updated command line
	 */
	private static String[] convertCmdToUACCmd(String[] cmds)
	{
		// Leaves an already prefixed command alone. Otherwise {"a.exe","-x"} becomes
		// {"cmd.exe","/c","a.exe","-x"}.
		if (cmds.length >= 2 && "cmd.exe".equalsIgnoreCase(cmds[0])
				&& "/c".equalsIgnoreCase(cmds[1]))
		{
			return cmds; // The command is probably already converted.
		}
		String[] result = new String[cmds.length + 2];
		result[0] = "cmd.exe";
		result[1] = "/c";
		System.arraycopy(cmds, 0, result, 2, cmds.length);
		return result;
	}

	/**
	 * Copies the contents of utilsDir to downloadsDir and looks there for the
	 * update installer with the highest version.
	 * 
	 * @param utilsDir
	 *            directory whose files are copied
	 * @param downloadsDir
	 *            directory the files are copied to and searched in
	 * @return the installer file found, or null
	 */
	public static File findUpdateInstaller(PrintWriter log, File utilsDir,
			File downloadsDir)
	{
		copyFiles(log, utilsDir, downloadsDir);
		File highestFile = findHighestFileToRun(downloadsDir);
		return highestFile;
	}

	/**
	 * Looks in downloadsDir for a file whose name ends with "_manifest.xml".
	 * 
	 * 
	 * @param downloadsDir
	 *            directory to search
	 * @return found flag
	 */
	public static boolean findManifest(PrintWriter log, File downloadsDir)
	{
		if (downloadsDir == null)
		{
			return false;
		}
		// Stops at the first match. A missing or unreadable directory counts as not found.
		File[] files = downloadsDir.listFiles();
		if (files == null)
		{
			return false;
		}
		boolean found = false;
		for (File f : files)
		{
			String name = f.getName();
			if (name.endsWith("_manifest.xml"))
			{
				log(log, "found manifest file " + f.getAbsolutePath());
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Copy all the files from folder fromDir to folder toDir
	 * 
	 * @param fromDir
	 *            source directory
	 * @param toDir
	 *            target directory
	 */
	public static void copyFiles(PrintWriter log, File fromDir, File toDir)
	{
		if (fromDir == null || toDir == null)
		{
			return;
		}
		File[] fromFiles = fromDir.listFiles();
		if (fromFiles == null || fromFiles.length == 0)
		{
			return; // no files to copy
		}
		if (!toDir.exists())
		{
			// mkdir creates one level only. This works for the recursive calls because each parent
			// was created first. If it fails, the loop still runs and each copyFile logs its own
			// failure.
			if (toDir.mkdir())
			{
				log(log, "Directory is created!");
			}
			else
			{
				log(log, "Failed to create directory!");
			}
		}

		for (File file : fromFiles)
		{
			String fn = file.getName();
			File dest = new File(toDir, fn);
			log(log, "copying " + fn);
			log(log, "in copyFiles, copying " + fromDir.getName() + " to "
					+ toDir.getName());
			if (file.isDirectory())
			{
				log(log, "trying to copy " + file.getAbsolutePath());
				copyFiles(log, file, dest);
			}
			else
			{
				copyFile(log, file, dest);

				{
					// Make sure this file can/may be run.
					boolean canexe = fn.endsWith(".exe") || fn.endsWith(".bin")
							|| fn.endsWith(".run") || fn.endsWith(".bat")
							|| fn.endsWith(".sh");

					if (!canexe)
					{
						try
						{
							// This may work under linux and MacOSX.
							canexe = file.canExecute();
						}
						catch (Exception e)
						{
							log(log, e.getMessage());
						}
					}
					if (canexe)
					{
						try
						{
							dest.setExecutable(true, false);
						}
						catch (Exception e)
						{
							log(log, e.getMessage());
						}
					}
				}
			}
		}

	}

	public static void copyFile(PrintWriter log, File source, File dest)
	{
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try
		{
			log(log, "copyFile: " + source.getAbsolutePath() + " to "
					+ dest.getAbsolutePath());
			// The destination is overwritten if it exists. Failures are logged, never thrown.
			inputChannel = new FileInputStream(source).getChannel();
			outputChannel = new FileOutputStream(dest).getChannel();
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		}
		catch (FileNotFoundException e)
		{
			log(log, "RunInstallerAction: unable to copyFile: "
					+ source.getAbsolutePath() + " to " + dest.getAbsolutePath());
		}
		catch (IOException e)
		{
			log(log, e.getMessage());
		}
		finally
		{
			try
			{
				if (inputChannel != null)
				{
					inputChannel.close();
				}
			}
			catch (IOException e)
			{
				log(log, e.getMessage());
			}
			try
			{
				if (outputChannel != null)
				{
					outputChannel.close();
				}
			}
			catch (IOException e)
			{
				log(log, e.getMessage());
			}
		}
	}

	/**
	 * Looks for the ccs_update_&lt;version&gt;.&lt;ext&gt; file with the
	 * highest version.
	 * 
	 * @param searchFromDir
	 *            to search for the latest installer file to run
	 * @return the file found, or null
	 */
	public static File findHighestFileToRun(File searchFromDir)
	{
		if (searchFromDir == null)
		{
			return null;
		}
		File[] files = searchFromDir.listFiles();
		if (files == null)
		{
			return null;
		}
		Version highest = new Version("0.0.0.0");
		File highestfile = null;
		Pattern p = Pattern
				.compile("ccs_update_(.+)\\.(exe|run|bin|app|bat|sh)?$");
		// A numeric fourth part is zero-padded so that, as a qualifier, it still
		// compares as a number: 1.2.3.9 before 1.2.3.10.
		Pattern fourthPart = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.)(\\d+)");
		for (File file : files)
		{
			// The extension is optional.
			String filename = file.getName();
			Matcher m = p.matcher(filename);
			// A match needs a literal dot before the optional extension, so a name without an
			// extension must still end in a dot.
			if (m.matches())
			{
				String ext = m.group(2);
				String ver = m.group(1);
				Matcher q = fourthPart.matcher(ver);
				if (q.matches())
				{
					ver = q.group(1) + String.format("%20s", q.group(2)).replace(' ', '0');
				}
				// exe, bin, run, app and files without extension get the
				// "-0" suffix, the others "-1".
				if ("exe".equals(ext) || "bin".equals(ext) || "run".equals(ext)
						|| "app".equals(ext) || ext == null)
				{
					// The suffix goes into the OSGi qualifier, so the captured version must
					// already have four dot-separated parts, or the Version constructor throws.
					// Qualifiers compare as strings, so for equal versions "-1" (bat, sh) beats
					// "-0"; e.g. ccs_update_1.2.3.4.sh beats ccs_update_1.2.3.4.exe.
					ver = ver + "-0";
				}
				else
				{
					ver = ver + "-1";
				}
				Version newVer = new Version(ver);
				// Strict comparison keeps the first file in listing order when two versions are
				// equal.
				if (highest.compareTo(newVer) < 0)
				{
					highest = newVer;
					highestfile = file;
				}
			}
		}
		return highestfile;

	}

	public static void log(PrintWriter out, String text)
	{
		// Each line is flushed so the log survives an abrupt exit. With no writer, lines go to
		// standard output.
		if (out != null)
		{
			out.println(getTimeStamp() + ": " + text);
			out.flush();
		}
		else
		{
			System.out.println(getTimeStamp() + ": " + text);
		}
	}

	public static String getTimeStamp()
	{
		// A new formatter per call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
				.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * @param dir
	 *            dir for which to setup all files in the directory dir to be
	 *            executable
	 */
	public static void makeExecutable(PrintWriter log, File dir)
	{
		// dir must be an existing, listable directory, since a null listing is not checked.
		// Subdirectories are not recursed into.
		File[] files = dir.listFiles();
		for (File file : files)
		{
			log(log, "setting permissions for " + file.getName());
			try
			{
				file.setExecutable(true, false);
			}
			catch (Exception e)
			{
				log(log, e.getMessage());
			}
		}
	}

}
