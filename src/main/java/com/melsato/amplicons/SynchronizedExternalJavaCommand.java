/*
 * Starts a Java main class in a new JVM under the lock launcher. The constructor builds the full
 * java command line. It holds the JVM path, heap and metaspace limits, client mode, this JVM's
 * class path, the logging, CPU-count and headless properties, some copied system properties,
 * optional diagnostic and enable strings, and the main class. It saves this as the synchronized
 * command, together with the lock file, background and mute settings. When the class path matches
 * the amplicons one-jar pattern, the main class goes in a property and the one-jar Boot class is
 * started in its place.
 */
package com.melsato.amplicons;

import com.melsato.ExternalCommand;
import com.melsato.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SynchronizedExternalJavaCommand extends SynchronizedExternalCommand
{
	public SynchronizedExternalJavaCommand(File lock,boolean background,
		Class classWithMainToRun, String[] args)
		{
		// Defaults: not muted, 500 MB heap, 128 MB metaspace and numCPUs 0.
		this(lock,background,false,classWithMainToRun, args, 500, 128, 0);
		}

    public SynchronizedExternalJavaCommand(File lock,boolean isBackground, boolean mute,
		Class classWithMainToRun, String[] args, int heapMB, int permMB, int numCPUs)
		{
		List<String> fullArgs=new ArrayList<String>(15+args.length);
		fullArgs.add(getJVMPath());
		// -mx sets the maximum heap.
		fullArgs.add("-mx"+heapMB+"M");
		// The permMB value limits Metaspace.
		fullArgs.add("-XX:MaxMetaspaceSize="+permMB+"m");
        fullArgs.add("-client");
		fullArgs.add("-cp");
		fullArgs.add(getClassPath());
        fullArgs.add("-Dlog4j.configuration=log4j-cli.properties");	
        // numCPUs is passed on unchanged, including the 0 from the short constructor.
        fullArgs.add("-Dcom.melsato.numCPUs="+numCPUs);			
        fullArgs.add("-Djava.awt.headless=true");
        // The child uses the same settings folder and outside programs as this JVM.
        for (String property : new String[] {"user.home", ExternalCommand.TOOLS_DIR_PROPERTY}) {
            if (System.getProperty(property) != null) {
                fullArgs.add("-D" + property + "=" + System.getProperty(property));
            }
        }

        if (Utilities.isDiagnosticMode()) {
            fullArgs.add(Utilities.getDiagnosticJvmString());
        }
        if (Utilities.isEnableMode()) {
            fullArgs.add(Utilities.getEnableJvmString());
        }
        
        if (isOneJar()) {
            fullArgs.add("-Done-jar.main.class=" + classWithMainToRun.getCanonicalName());
            fullArgs.add("com.simontuffs.onejar.Boot");
        } else {
            fullArgs.add(classWithMainToRun.getCanonicalName());
        }
        

		// The caller's arguments come after the main class, so they reach the child's main method
		// rather than the JVM.
		fullArgs.addAll(Arrays.asList(args));
		// Saved as the synchronized arguments; the launcher arguments are added in front only when
		// initCommand runs.
		setSynchronizedCommand(fullArgs.toArray(new String[fullArgs.size()]));
		setLockFile(lock);
		setBackground(isBackground);
		setMute(mute);
		}

	private static String getClassPath()
		{
		return System.getProperty("java.class.path");
		}
		
	private static String getJVMPath()
		{
		// Looks for java.exe first and then java, both under java.home/bin.
		String javaHome=System.getProperty("java.home");
		File binPath=new File(javaHome,"bin");
		File java1Path=new File(binPath,"java.exe");
		if(java1Path.exists())
			return(java1Path.getAbsolutePath());
		File java2Path=new File(binPath,"java");
		if(java2Path.exists())
			return(java2Path.getAbsolutePath());
		return(null);
		}
        
    private boolean isOneJar() {
        // The regex must match the whole class-path string; for example, a class path containing
        // "lib/amplicons-app-one-jar.jar" matches.
        return getClassPath().matches(".*amplicons-.*one-jar.jar.*");
    }
}
