import java.io.File;
import java.io.PrintWriter;

import com.ti.ccstudio.p2.common.RunHelper;

/**
 * Example caller: copies a utils folder into a downloads folder, then runs the
 * update installer with the highest version found there.
 * Usage: RunUpdate UTILS_DIR DOWNLOADS_DIR
 */
public class RunUpdate
{
	public static void main(String[] args)
	{
		PrintWriter log = new PrintWriter(System.out);
		File downloads = new File(args[1]);
		File installer = RunHelper.findUpdateInstaller(log, new File(args[0]),
				downloads);
		if (installer == null)
		{
			RunHelper.log(log, "no update installer found");
			return;
		}
		RunHelper.log(log, "installer: " + installer);
		RunHelper.log(log, "manifest found: "
				+ RunHelper.findManifest(log, downloads));
		RunHelper.RC rc = RunHelper.runCmd(
				new String[] { installer.getAbsolutePath() }, true);
		RunHelper.log(log, "exit code: " + rc.exitCode);
	}
}
