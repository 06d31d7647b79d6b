/*
 * Runs an external command through a lock launcher program and records whether the launcher
 * reported that it got the lock. initCommand puts the launcher's arguments in front of the
 * synchronized command and hands the whole array to ExternalCommand. The launcher arguments are
 * the executable path taken from resources, the absolute lock-file path, the optional -b and -m
 * flags, and a closing "--". run builds this command, runs it, and then reads the launcher's
 * status from stderr into lockObtained and lockObtainedMessage. If that read fails, the command is
 * marked as not having the lock and is closed.
 */
package com.melsato.amplicons;

import com.melsato.ExternalCommand;
import com.melsato.ui.ResourceFactory;
import com.melsato.ui.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SynchronizedExternalCommand extends ExternalCommand
{
	private final Resources resources = ResourceFactory.get(this.getClass());
	
	private static final Log LOG =
		LogFactory.getLog(SynchronizedExternalCommand.class);
	private static final String LOCK_LAUNCHER_STATUS_OK = "OK";
	private File lockFile;
	private boolean background;
	private boolean mute;
	/**
	 * Meaningful only after run; it is false whenever reading the status fails.
	 */
	private boolean lockObtained;
	private String lockObtainedMessage;
	private String[] synchronizedArgs;

	public SynchronizedExternalCommand()
		{}

	public SynchronizedExternalCommand(File lockFile,boolean background,String[] command)
		{
		this.background=background;
		this.lockFile=lockFile;
		setSynchronizedCommand(command);
		}

	// must set lock file and command (args) before using this command

	public void initCommand()
		{
		// Rebuilt on every call, so setter changes take effect at the next run. For example, lock
		// file /tmp/x with background on and command {"a","b"} gives {launcher, "-l", "/tmp/x",
		// "-b", "--", "a", "b"}.
		String[] launcherArgs=makeLauncherArgs();
		String[] syncArgs=getSynchronizedArgs();
		String[] fullArgs=new String[launcherArgs.length+syncArgs.length];
		System.arraycopy(launcherArgs,0,fullArgs,0,launcherArgs.length);
		System.arraycopy(syncArgs,0,fullArgs,launcherArgs.length,syncArgs.length);
		setCommand(fullArgs);
		}

	public String getLockObtainedMessage()
		{
		return lockObtainedMessage;
		}

	public void setLockObtainedMessage(String lockObtainedMessage)
		{
		this.lockObtainedMessage=lockObtainedMessage;
		}

	public void run()
		{
		initCommand();
		super.run();
		BufferedReader stderr = getCmdStderr();

		try
			{
			// The launcher writes its status as the first stderr line: a status word, whitespace,
			// then a message. For example "OK lock held" gives true with the message "lock held".
			// A line with no whitespace gives an empty message, and a null line counts as a read failure.
			String statusLine=stderr.readLine();
			LOG.debug("statusline="+statusLine);
			if(statusLine==null) throw new IOException("no status line from lock launcher");
			String[] status=statusLine.split("\\s+",2);
			setLockObtained(status[0].equals(LOCK_LAUNCHER_STATUS_OK));
			setLockObtainedMessage(status.length>1 ? status[1] : "");
			}
		catch(IOException e)
			{
			// On any failure to read the status line, the lock counts as not obtained, the message
			// is set to empty, and close() is called.
			LOG.error(e.getMessage());
			setLockObtained(false);
			setLockObtainedMessage("");
			close();
			}
		}

	private String[] makeLauncherArgs()
		{
		List<String> args=new ArrayList<String>(6);
		// The launcher path comes from the LOCKLAUNCHER_CMD resource string, turned into a file
		// path by resourceNameToFilePath.
		args.add(resourceNameToFilePath(resources.getString("LOCKLAUNCHER_CMD")));
		args.add("-l");
		args.add(lockFile.getAbsolutePath());
		if(background) args.add("-b");
		if(mute) args.add("-m");
		// Marks the end of the launcher's options; initCommand puts the synchronized command after
		// it.
		args.add("--");
		return(args.toArray(new String[args.size()]));
		}
	
	public boolean isMute()
		{
		return mute;
		}

	public void setMute(boolean mute)
		{
		this.mute=mute;
		}

	public boolean isBackground()
		{
		return background;
		}

	public void setBackground(boolean background)
		{
		this.background=background;
		}

	public File getLockFile()
		{
		return lockFile;
		}

	public void setLockFile(File lockFile)
		{
		this.lockFile=lockFile;
		}

	public boolean isLockObtained()
		{
		return lockObtained;
		}

	public void setLockObtained(boolean lockObtained)
		{
		this.lockObtained=lockObtained;
		}

	public void setSynchronizedCommand(String[] command)
		{
		setSynchronizedArgs(command);
		}

	public void setSynchronizedCommand(String command)
		{
		// Splits on runs of whitespace, so "sort -n in.txt" becomes {"sort","-n","in.txt"}; an
		// argument that contains spaces cannot be passed this way.
		setSynchronizedArgs(command.split("\\s+"));
		}

	public void setSynchronizedArgs(String[] synchronizedArgs)
		{
		this.synchronizedArgs=synchronizedArgs;
		}

	public String[] getSynchronizedArgs()
		{
		return synchronizedArgs;
		}

	public static void main(String[] args)
		{
		// Runs a sample command in the background, logs the lock result and every stdout line, and
		// closes the command in finally.
		SynchronizedExternalCommand sec = new SynchronizedExternalCommand(new File("c:\\lockFile2.txt"),true,
			new String[] {"d:\\AmpInstall\\src\\lockAndLaunch\\sleeper.exe", "5"});
		sec.run();
		LOG.debug("Got lock ="+sec.isLockObtained());
		LOG.debug("Got lock message ="+sec.getLockObtainedMessage());
		LOG.debug("Here is the standard output of the command:");
		BufferedReader stdOutput = sec.getCmdStdout();
		try
			{
			String s;
			while((s=stdOutput.readLine())!=null)
				{
				LOG.debug(s);
				}
			}
		catch(IOException e)
			{
			LOG.debug(e);
			}
		finally
			{
			sec.close();
			}
		}
}
