/*
 * Prepares and starts firmware for devices whose build configuration has Cortex-A cores, or for
 * projects with one of two project natures, before a GDB launch proceeds. preLaunchCheck runs
 * checks before the launch. It confirms the configured serial device still exists and frees it
 * from open consoles. It then compares the target's address reported by ifconfig over serial with
 * the configured one, and checks that the address answers. execute, unless the engineering load
 * mode is selected, copies the binary and an optional launch script and README to the target. It
 * then runs SSH shell commands that stop the running coprocessor firmware through sysfs remoteproc
 * and start the new one. sendFilesToTarget must run before startCM, because the script name it
 * returns selects the remoteproc directory and the start command.
 */
package com.st.stm32cube.ide.mpu.debug.launching;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalyticsUtils;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.debug.MCUDebugPlugin;
import com.st.stm32cube.ide.mcu.debug.launch.IPreLaunch;
import com.st.stm32cube.ide.mcu.debug.launch.LoadListInfo;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32cube.ide.mpu.debug.ui.LoadImageMode;
import com.st.stm32cube.ide.mpu.ide.properties.RemoteSettings;
import com.st.stm32cube.ide.mpu.projectnatures.core.MPUEmbeddedMCUProjectNature;
import com.st.stm32cube.ide.mpu.remote.serial.SerialConsoleManager;
import com.st.stm32cube.ide.mpu.remote.ssh.files.RemoteCopyToTarget;
import com.st.stm32cube.ide.mpu.remote.ssh.shells.RemoteCommandSsh;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.core.DebugCoreMessages;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;

/**
 * Utilities that are needed to run a pre-launch operations
 */
public class MPUPreLaunch implements IPreLaunch {

	/**
	 * Project folder names searched in this order; the first one that exists is used as the source
	 * of the launch script and README.
	 */
	private static final String [] REMOTEPROC = {
			"RemoteProc", "Remoteproc"
	};
	/**
	 * Besides naming the script to copy, these two names pick the sysfs directory in startCM:
	 * remoteproc0 for the M4 script, remoteproc1 for the M0 script.
	 */
	private static final String REMOTEPROC_SCRIPT_CM4 = "fw_cortex_m4.sh";
	private static final String REMOTEPROC_SCRIPT_CM0 = "fw_cortex_m0.sh";
	/**
	 * Copied next to the launch script only when present; its absence is not an error.
	 */
	private static final String REMOTEPROC_README = "README";
	

	/**
	 * Returns whether the given launch configuration is supported by this launch delegate
	 * @param configuration
	 *            launch configuration
	 * @return whether the given launch configuration is supported
	 */
	public static boolean isLaunchConfigurationSupportedStatic(ILaunchConfiguration configuration) {
		
		// First test: the configuration is supported when its build configuration id resolves to
		// an MCU with at least one Cortex-A CPU. Any exception here, including a null C project in
		// the line below, is logged and the nature check runs instead.
		try {
			String buildConfId= configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", "");
			if(buildConfId!=null && !buildConfId.isEmpty()) {
				IProject proj= CDebugUtils.getCProject(configuration).getProject();
				IConfiguration config = ManagedBuildManager.getBuildInfo(proj).getManagedProject().getConfiguration(buildConfId);
				if(config!=null) {
					Mcu mcu = BuildSetupUtilities.getMcu(config);
					if(mcu!=null && !mcu.getCortexACpus().isEmpty()) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e);
		}
		
		// Fall back to the project nature
		try {
			// A configuration with no C project is reported as unsupported without logging.
			ICProject cProj = CDebugUtils.getCProject(configuration);
			if (cProj == null) {
				return false;
			}
			IProject proj = cProj.getProject();
			// Either of the two natures is enough; a CoreException while reading natures is logged
			// and yields false.
			if (ProjectUtilities.hasProjectNature(proj, MPUEmbeddedMCUProjectNature.NATURE_ID) || 
					ProjectUtilities.hasProjectNature(proj, "com.st.stm32cube.ide.mpu.MPUProjectNature") ) {
				return true;
			}
		} catch (CoreException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e);
		}
		return false;
	}

	@Override
	public boolean isLaunchConfigurationSupported(ILaunchConfiguration config) {
		// Delegates so the check can also be called without an instance.
		return isLaunchConfigurationSupportedStatic(config);
	}

	@Override
	public void execute(GdbLaunch launch) throws Exception {
        ILaunchConfiguration config = launch.getLaunchConfiguration();
        
        // When the attribute is absent, the default load mode from the constants decides.
        boolean isLoadImageEngineerMode = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice",
        		IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE.isLoadImageThruSerialDevice());
        
        IProject project = MCUDebugPlugin.getProject(config);
        
        // In engineering mode nothing is copied or started here; only the analytics entry is
        // recorded and the method returns early.
        if (isLoadImageEngineerMode) {
        	MCUAnalytics.registerData(project, "CubeIDE_debugMpuImageLoadingMode", MCUAnalyticsUtils.format(LoadImageMode.Engineering.toString()));
        	return;
        }
        
        // Loading happens only when the load list has a main-tab item marked for download, or when
        // the legacy attribute allows it (see isConfigLoadImage).
        if(isConfigLoadImage(config)) {	        	        		        	
            boolean bStarted = false;
            try {
                // Copy first: the returned script name, or null without a RemoteProc folder, tells
                // startCM which remoteproc to drive.
                String remoteFirmwareFile = sendFilesToTarget(config);
            	bStarted = startCM(config, remoteFirmwareFile);
            	// startCM returns false when the inet address is empty or when either SSH script
            	// ends with a non-zero exit code.
            	if(!bStarted) {
            		final String message = "Firmware remoteproc load failed, please:\n" +
                    	     "     1. make sure that /lib/firmware on your target has space\n" +
                    	     "     2. make sure that /lib/firmware has write access\n" +
                    	     "\n   > you can open a Console View for this..";
    	
            		throw new CoreException(
            				new Status(IStatus.ERROR, "com.st.stm32cube.ide.mpu.debug", message)
            			);
            	}
            }  catch (CoreException | FileNotFoundException e) {
        		// These carry user-facing messages built in sendFilesToTarget or above, so they
        		// are rethrown without logging; any other exception is logged first.
        		throw e;
			}  catch (Exception e) {
        		// Other exceptions are logged, then propagated
        		MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e);
        		throw e;
        	}
        	// Opened asynchronously on the UI thread, so execute does not wait for the console.
        	openSerialConsole(config);
        	
            // In run mode the launch is ended after loading. A failure to terminate is only
            // logged, so execute still completes normally.
            if (launch.getLaunchMode().equals(ILaunchManager.RUN_MODE)) {
            	// Nothing to debug in run mode, so terminate the launch
            	try {
					launch.terminate();
				} catch (DebugException ex) {
            		MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.debug.launch", ex,"Failed to terminate run launch");
				}
            }
        }
        // The production entry is recorded whether or not an image was loaded.
        MCUAnalytics.registerData(project, "CubeIDE_debugMpuImageLoadingMode", MCUAnalyticsUtils.format(LoadImageMode.Production.toString()));
    }

	/**
	 * Returns true at the first item that is both from the main tab and marked for download. An
	 * empty list, or one with no such item, gives false. Failing to read the attributes also gives
	 * false.
	 */
	private boolean isConfigLoadImage(ILaunchConfiguration  config)
	{
		try {
			// A parse failure becomes null, which selects the legacy-attribute branch. That branch
			// defaults to loading when the attribute is missing.
			LoadListInfo info = LoadListInfo.parseLoadListInfo(config.getAttributes()).orElse(null);
			if (info != null) {
				//there is a load list in this and it is cube-style
				for (LoadListInfo.LoadListItem item: info.getInternalItems()) {
					//if any item is from main and enabled to load, we should load.
					if (!item.isFromMainTab()) continue;
					if (!item.shouldDownload()) continue; //not needed
					return true; //at least one item needs to be loaded so return true;
				}
			} else {
				//we could not parse the load list from this config
				MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mpu.debug", "Failed to parse load list item for MPU launch");
				//fall back to the old attribute to check if we must load the image
				//if the old key does not exist, the image is loaded
				return config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImage",true);
			}
		} catch (CoreException e) {
    		//we will not allow the image to be loaded
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e, "Failed to get attributes for load list in MPU launch");
    		// Attribute read failure blocks the load instead of defaulting to it.
    		return false;
    	}
		return false; //there are no items OR none of the items is from main and enabled to be loaded.
	}
	    
    @SuppressWarnings("restriction")
	public void openSerialConsole(ILaunchConfiguration  config)
    {
        // Passes the attribute keys for the serial device and the connection, so the console
        // manager reads both from the configuration itself.
        ThreadHelper.runInUiThreadAsync(() -> SerialConsoleManager.openSerialConsole(config, 
        		"org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "org.eclipse.cdt.debug.gdbjtag.core.connectionSelected", true));
    }
    
    /**
     * All checks run only when an image will be loaded outside engineering mode; otherwise true is
     * returned. Dialogs that decide the outcome run synchronously on the UI thread, so their
     * answer is known before the method returns.
     */
    @SuppressWarnings("restriction")
	@Override
    public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
    		throws CoreException {
        final boolean isLoadImage = isConfigLoadImage(configuration);
        final boolean isLoadImageEngineerMode = configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice",
        		IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE.isLoadImageThruSerialDevice());
    	// A one-element array lets the UI-thread lambdas clear the result, since lambdas cannot
    	// assign local variables.
    	final boolean [] preCheckState=new boolean[]{true};
    	
                
        // The 10 ticks taken from the parent are spent as 2, 3 and 5 across the three checks.
        final IProgressMonitor preLaunchCheckMonitor = new SubProgressMonitor(monitor, 10, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		preLaunchCheckMonitor.beginTask(DebugCoreMessages.LaunchConfiguration_8, 10);
    	
    	preLaunchCheckMonitor.subTask("\nChecking Serial Device");
    	preLaunchCheckMonitor.worked(2);

    	if (isLoadImage && !isLoadImageEngineerMode) {    		
            // Check that serial device is still available
    		String serialDevicePortName = configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");    
    		// A port missing from the current list aborts this launch at once. The dialog below
    		// runs asynchronously, so false is returned before the user answers.
    		if (!Arrays.asList(SerialConsoleManager.getSerialPorts()).contains(serialDevicePortName)) {
    			
                ThreadHelper.runInUiThreadAsync(() -> {
                	String [] serials = SerialConsoleManager.getSerialPorts();
                    
                    // With no ports the launch is aborted; with exactly one port the user may
                    // switch to it; with several ports the user must edit the configuration.
                    if (serials.length <= 0) {
                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                        			"Error...", String.format("The selected serial device '%s' is not available anymore, "
                            		+ "and no serial device is plugged in, aborting launch...", serialDevicePortName));
                    } else if (serials.length == 1) {
                    	try {
							if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
						    		"Update required...", String.format("The selected serial device '%s' is not available anymore, "
                            		+ "would you like to replace it by '%s'?", serialDevicePortName, serials[0]))) {
								
								 // Change the configuration attributes for serial port
	                        	ILaunchConfigurationWorkingCopy configWC = configuration.getWorkingCopy();
	                            configWC.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", serials[0]);
	            	            // The saved copy is launched anew in the same mode, because the
	            	            // current launch has already been refused by the return below.
	            	            ILaunchConfiguration newConfig = configWC.doSave();
	            	            DebugUITools.launch(newConfig, mode);
							}
						} catch (CoreException e1) {
							MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e1);
						}                        
                    } else {
                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Launch aborted...", 
                               String.format("The selected serial device '%s' is not available anymore, please update the Debug configuration.", serialDevicePortName));
                    }
                });
                return false;
    		} // else serial is still available...
    		

    		preLaunchCheckMonitor.subTask("\nChecking Console");    	
    		preLaunchCheckMonitor.worked(3);

    	    // Console checks need a port name; with an empty name this step is skipped.
    	    if (!serialDevicePortName.isEmpty()) {
    	        // Check consoles
    	        ConsolePlugin plugin = ConsolePlugin.getDefault();
    	        IConsoleManager conMan = plugin.getConsoleManager();
    	        
    	        // Check if serial device is busy (connected to serial console)
		    	List<IConsole> serialConsoles = SerialConsoleManager.getConnectedSerialConsoles(serialDevicePortName);
				if (!serialConsoles.isEmpty()) {
				    // A synchronous dialog, so the flag is final by the check below. Refusing
				    // leaves the consoles open and stops the launch.
				    ThreadHelper.runInUiThreadSync(() -> {
			            if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
			            		"Close active console...", "A console is already opened on the selected device, and "
			            		+ "debug initialization requires to access the device.\n\nDo you agree to close the active console?")) {
							// Removing every console connected to the port frees the device for
							// the debug session.
							conMan.removeConsoles(serialConsoles.toArray(new IConsole[serialConsoles.size()]));
			            } else {
			                // Stop launch
			            	preCheckState[0] = false;
			            }    					
				    });
		
				}
    	    }
	
    		// Target checks run only if the user did not refuse to close the console.
    		if (preCheckState[0] == true) {
        		// We are still good to check the target!
        		try {
            		preLaunchCheckMonitor.subTask("\nChecking Target status");    	
            		preLaunchCheckMonitor.worked(5);
            		
            		String inetAddr = configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");
            		// An empty inet address skips both target checks, and the current flag (true)
            		// is returned.
            		if (!inetAddr.isEmpty()) {
		    			// check inet address
		    			try {
			        		SerialConsoleManager.SerialCommandResult result;
							// Runs ifconfig over the selected serial connection and extracts an
							// address from its output.
							result = SerialConsoleManager.sendCommand(
									SerialConsoleManager.getSerialConnectionByName(configuration.getAttribute(
			    							"org.eclipse.cdt.debug.gdbjtag.core.connectionSelected", "")), "ifconfig", true);
			        		
							if (result != null && result.exitCode == 0) {
			        			// Extract ip
			        			String pluggedInetAddr = RemoteUtil.extractIpFromOutput(result.output);
			        			// A mismatch needs an extracted address that differs from the
			        			// configured one. A failed command or an empty extraction falls
			        			// through to the ping test.
			        			if (!pluggedInetAddr.isEmpty() && !pluggedInetAddr.equals(inetAddr)) {
			        				// Mismatches with the configured address
				                    ThreadHelper.runInUiThreadSync(() -> MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			    							"Inet address problem...", String.format("The configured inet address '%s' does not correspond to the inet address '%s' configured with the plugged target\n\n"
			    									+ "Please check your Debug configuration and try again.", inetAddr, pluggedInetAddr)));
			                    	// The mismatch dialog has closed by now because it ran
			                    	// synchronously.
			                    	return false;
			        			}
			        		}
		    			} catch (SerialConsoleManager.SerialConsoleException e) {
		    				// Serial errors are only logged; the reachability test below still
		    				// runs.
		    				MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e);
		    			}
		        		
		        		// check ping
                		boolean reachable = RemoteUtil.isReachable(inetAddr);
                		
                		// For an unreachable target the user is told why, and the flag is cleared
                		// inside the synchronous lambda so the return below sees false.
                		if (!reachable) {
	                		// Check if we are using an Ethernet-over-USB connection
                			ThreadHelper.runInUiThreadSync(() -> {
		                		// This exact address gets the Ethernet-over-USB hint; any other
		                		// address gets the generic message.
		                		if (inetAddr.equals("192.168.7.1")) {
		                			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			    							"Unreachable target...", String.format("Configured inet address '%s' is not reachable...\n\nIt "
		                			   		+ "seems to be an Ethernet-over-USB connection, please check its network setup. ", inetAddr));
		                		} else {
		                			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			    							"Unreachable target...", String.format("Configured inet address '%s' is not reachable...\n\n"
		                			  		 + "Please update corresponding Debug Configuration.", inetAddr));
		                		}            			
		                		preCheckState[0] = false;
                			});
                		}
                		
	            		// Reached only with a non-empty address; true unless the ping test cleared
	            		// the flag.
	            		return preCheckState[0];
            		}

        			
        		} catch (Exception e) {
        			// Any other failure during target checks is logged and leaves the flag true,
        			// so the launch proceeds.
        			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e);
        		}        		        		        		        		
        	}
    	}
    	// True when no image is loaded, in engineering mode, or when every check passed.
    	return preCheckState[0];
    }
	
    @SuppressWarnings("restriction")
	@Override
    public boolean isDelegatedLoadImage(ILaunchConfiguration configuration)
    {
    	try {
    		// The inverse of the engineering-mode attribute. If the attribute cannot be read,
    		// false is returned after logging.
    		return !configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice",
    				IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE.isLoadImageThruSerialDevice());
    	} catch (CoreException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e);
			return false;
		}
    }
    
    /**
     * Builds two shell scripts and runs them over SSH: one stops the running coprocessor firmware,
     * one starts the new firmware. Returns true only if both exit with code 0.
     */
    private boolean startCM(ILaunchConfiguration config, String script) throws Exception {
    	String inetAddr = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");
    	if (inetAddr.isEmpty()) {
    		return false;
    	}
    	
    	IProject project = CDebugUtils.getCProject(config).getProject();

		// Compute binary full path
        String exePath = CDebugUtils.getProgramName(config);
        String destDir = RemoteSettings.getRemoteLocation(project);
        // Only the base name is kept, e.g. a program path "Debug/app.elf" gives "app.elf". It must
        // match the name of the binary copied into lib/firmware.
        String filename = Paths.get(exePath).getFileName().toString();        

        String remoteProcDir = null;
        
        // Samples on the target are looked up as /usr/local/examples/<sample>/<script>
        // where <script> is "fw_cortex_m4.sh" or "fw_cortex_m0.sh"
        
        if (script != null) {
        	// Chooses the sysfs node: remoteproc0 for the M4 script, remoteproc1 for the M0
        	// script.
        	if (REMOTEPROC_SCRIPT_CM4.equals(script)) {
	            remoteProcDir = "remoteproc0";
        	} else if  (REMOTEPROC_SCRIPT_CM0.equals(script)) {
	            remoteProcDir = "remoteproc1";
        	}        	
        } else {
        	// No launch script in the project: use a name that is not found on the target
        	script = "fakeScript4521IDE3694.sh";
            remoteProcDir = "remoteproc0";
        }
        
        // The stop script reads the remoteproc state and acts only when it is "running". It reads
        // the loaded firmware name and runs the script's stop command from the examples or
        // projects directory of that name. Otherwise it writes "stop" to the state file. A
        // non-running state exits 0 without doing anything.
        String script_unload = new StringBuilder().append("(  STATE=$(/bin/cat /sys/class/remoteproc/").append(remoteProcDir).append("/state); ")
            .append("  /bin/echo \"remoteproc state is $STATE\"; ")
            .append("  if [ \"$STATE\" == \"running\" ]; then ")
            .append("    REMOTE_FIRMWARE=$(/bin/cat /sys/class/remoteproc/").append(remoteProcDir).append("/firmware); ")
            .append("    /bin/echo \"loaded firmare is $REMOTE_FIRMWARE\"; ")
            .append("    if [ -f /usr/local/examples/\"$REMOTE_FIRMWARE\"/").append(script).append(" ]; then ")
            .append("      cd /usr/local/examples/\"$REMOTE_FIRMWARE\"/; ./").append(script).append(" stop; ")                                                         		
            .append("    elif [ -f /usr/local/projects/\"$REMOTE_FIRMWARE\"/").append(script).append(" ]; then ")
            .append("      cd /usr/local/projects/\"$REMOTE_FIRMWARE\"/;")
            .append("      ./").append(script).append(" stop; ")
            .append("    else ")
            .append("      /bin/echo -n stop > /sys/class/remoteproc/").append(remoteProcDir).append("/state; ")
            .append("    fi;")
        	.append("  fi; ")
        .append(")")
        .toString();    
        
        // The start script runs in the remote location. If the copied launch script is there, it
        // is made executable and started. Otherwise any existing /lib/firmware/<name> is removed
        // and replaced by a symlink to the copied binary. With name app.elf the link is
        // /lib/firmware/app.elf, pointing at <remote location>/lib/firmware/app.elf. A failed rm
        // or ln exits with 1; on success the name is written to the firmware file and "start" to
        // the state file.
        String script_load = new StringBuilder().append("(  cd ").append(destDir).append("; ")
            .append("  if [ -f ").append(script).append(" ]; then ")
            .append("    /bin/chmod +x ").append(script).append(";")
            .append("    ./").append(script).append(" start;")
            .append("  else ")
            .append("    cd lib/firmware;")
            .append("    FW_NAME=\"").append(filename).append("\"; ")
            .append("    /bin/echo \"Starting firmware $FW_NAME\"; ")
            .append("    if [ -f /lib/firmware/\"$FW_NAME\" ]; then ")
            .append("      /bin/rm -f /lib/firmware/\"$FW_NAME\"; ")
            .append("      if [ \"$?\" -ne 0 ]; then ")
            .append("        exit 1;")
            .append("      fi;")
            .append("    fi;")
            .append("    /bin/ln -s \"$PWD/$FW_NAME\" /lib/firmware/\"$FW_NAME\"; ")
            .append("    if [ \"$?\" -ne 0 ]; then ")
            .append("      exit 1;")
            .append("    fi;")
            .append("    /bin/echo -n \"$FW_NAME\" > /sys/class/remoteproc/").append(remoteProcDir).append("/firmware; ")
            .append("    /bin/echo -n start > /sys/class/remoteproc/").append(remoteProcDir).append("/state; ")                      
            .append("  fi;")
            .append(")")
        .toString();  
	
        // Both scripts are logged in full at info level.
        MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.debug", "script_load: " + script_load);
        MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.debug", "script_unload: " + script_unload);

        // unload firmware
		RemoteCommandSsh cmd_unload = new RemoteCommandSsh(inetAddr, script_unload);
		cmd_unload.setBatchCommands(true);
        // The returned code is the exit status of the stop script, which decides whether loading
        // runs.
        int code = cmd_unload.execute();

        // Loading is attempted only after a successful stop, with a 500 ms pause between the two.
        // An interrupted sleep is logged and loading still proceeds.
        if(code == 0) {
        	// sleep before loading
			try {
        		Thread.sleep(500);
        	} catch (InterruptedException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.debug", e, "Sleep before load interrupted");
        	}
        	
	        // load firmware
			RemoteCommandSsh cmd_load = new RemoteCommandSsh(inetAddr, script_load);
			cmd_load.setBatchCommands(true);
	        code = cmd_load.execute();
        }
    
        // A failed stop script means the load script never ran, and false is returned.
        if(code == 0) {
        	return true;
        } else {
        	return false;
        }
    }
    
    /**
     * Builds the copy batches: the binary goes to <remote location>/lib/firmware, and the launch
     * script and README go to the remote location itself. Returns the chosen script name, or null
     * when the project has no RemoteProc folder.
     */
    private String sendFilesToTarget(ILaunchConfiguration config) throws CoreException, IOException {
    	String scriptName = null;
    	
    	String inetAddr = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");
    	// The address is validated before any project lookups or copying.
    	if (inetAddr.isEmpty()) {
    		throw new CoreException(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mpu.debug", "The inet address cannot be empty"));
    	}
    	
    	IProject project = CDebugUtils.getCProject(config).getProject();

		// Compute binary full path
        String exePath = CDebugUtils.getProgramName(config);
        String destDir = RemoteSettings.getRemoteLocation(project);
        // This must match the "cd lib/firmware" in startCM's start script. For example, a remote
        // location "/home/root" gives "/home/root/lib/firmware".
        String destDirFirm = String.format("%s/lib/firmware", destDir);
    	
    	ArrayList<RemoteCopyToTarget.BatchFiles> batches = new ArrayList<>();

    	// binary
    	IResource binary = project.findMember(exePath);
    	// A missing binary raises FileNotFoundException, which execute rethrows without logging.
    	if (binary == null) {
			throw new FileNotFoundException(String.format("Unable to locate '%s' in project '%s'", exePath, project.getName()));    		
    	}
    	// The binary is referred to by its portable workspace path.
    	batches.add(new RemoteCopyToTarget.BatchFiles(destDirFirm, new String[] {
    			binary.getFullPath().toPortableString()
    	}));
    	
    	IFolder remoteProc = null;
    	// The first existing folder wins, so "RemoteProc" takes precedence over "Remoteproc".
    	for (String rp: REMOTEPROC) {
    		IFolder folder = project.getFolder(rp);
    		if (folder != null && folder.exists()) {
    			remoteProc = folder;
    			break;			
    		}
    	}
		if(remoteProc != null) {
	        List<String> otherRes = new ArrayList<String>();
	    	IResource readme = remoteProc.findMember(REMOTEPROC_README);
	    	IResource scriptCM4 = remoteProc.findMember(REMOTEPROC_SCRIPT_CM4);
	    	IResource scriptCM0 = remoteProc.findMember(REMOTEPROC_SCRIPT_CM0);	    
	    	// The M4 script is preferred when both exist, so only one script is ever copied. A
	    	// folder without either script is an error.
	    	if (scriptCM4 == null && scriptCM0 == null) {
	        	throw new FileNotFoundException(String.format("Unable to locate firmware launch script in project '%s'", project.getName()));    		
	    	} else if (scriptCM4 != null) {
	    		scriptName = REMOTEPROC_SCRIPT_CM4;
	    		otherRes.add(scriptCM4.getFullPath().toPortableString());    		
	    	} else if (scriptCM0 != null) {
	    		scriptName = REMOTEPROC_SCRIPT_CM0;
	    		otherRes.add(scriptCM0.getFullPath().toPortableString());    		
	    	}
	    	
	    	if (readme != null) {
	    		otherRes.add(readme.getFullPath().toPortableString());
	    	}
	    	
	    	// Forcing dos2unix
	    	for (String p: otherRes) {
	    		// Each script and README path is passed through RemoteUtil.dos2unix before the
	    		// copy is built.
	    		RemoteUtil.dos2unix(p);
	    	}
					
	    	// Copied to the remote location itself, where the start script looks for the launch
	    	// script.
	    	batches.add(new RemoteCopyToTarget.BatchFiles(destDir, otherRes.toArray(new String[otherRes.size()])));
		}
		
        // All batches are transferred in a single copy operation.
        RemoteCopyToTarget remoteCopy = new RemoteCopyToTarget(
            inetAddr, batches.toArray(new RemoteCopyToTarget.BatchFiles[batches.size()])
        );
        
		// A failed copy raises a CoreException whose message lists checks for the user and ends
		// with the copier's own error text.
		if(!remoteCopy.execute()) {
    		String message = "Transfer has failed, please:\n" +
    	     "     1. check your physical connection\n" +
    	     "     2. make sure that your target is still running Linux\n" +
    	     "     3. check your proxy bypass setup inside Network Connections Preferences\n" +
    	     "     4. make sure that your target has enough storage space\n" +
    	     "     5. make sure that remote directory has valid access rights\n" +
    	     "\n   > you can open a Console View for this...\n\nOriginal message: " + remoteCopy.getErrorMsg();

    		throw new CoreException(
    				new Status(IStatus.ERROR, "com.st.stm32cube.ide.mpu.debug", message)
    			);
        }
        
        // A null result makes startCM use the nonexistent script name and remoteproc0.
        return scriptName;
    }
    
}
