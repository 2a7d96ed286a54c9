/*
 * Builds a SYSTEM_INFO command at construction from host and client details: host name, addresses,
 * client root, settings dir, version, user account and temp dir. It optionally loads the library.
 * An optional busy callback is returned by getServerBusyCallback, which falls back to the
 * inherited callback when none was given.
 */
package com.zentaria.client.interfaces;

import com.zentaria.client.util.OptionalRunPair;
import com.zentaria.communication.CommandInput.CommandType;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.library.LibraryLoader;

import java.io.IOException;

public class SystemInfoCommand extends ClientBridgeCommand
{

  private final OptionalRunPair busyCallback;

  public SystemInfoCommand()
  {
    // The default form has no busy callback and loads the library.
    this(null, true);
  }

  public SystemInfoCommand(OptionalRunPair busyCallback, boolean loadLibrary)
  {
    super(CommandType.SYSTEM_INFO);
    this.busyCallback = busyCallback;

    addParameter("HostName", SystemUtil.getHostName());
    addParameter("IPv4", SystemUtil.getHostAddress());
    addParameter("IPv4Addresses", SystemUtil.getIPv4Addresses());
    addParameter("ClientRoot", SystemUtil.getCsRoot());
    addParameter("SettingsDir", SystemUtil.getSettingsDirName());
    addParameter("Version", FlVersion.currentVersion().getFullName());
    addParameter("ClientUserAccount", System.getProperty("user.name"));
    addParameter("ClientTempDir", readTempDirectory());
    
    if (loadLibrary) {
        LibraryLoader.load();
      }
    
  }
	
	/**
	 * If the temp dir lookup throws IOException, an empty string is sent instead.
	 */
	private String readTempDirectory()
	{
	    try
	    {
	      return SystemUtil.getTempDir();
	    }
	    catch (IOException ex)
	    {
	      return "";
	    }
	  }
@Override
  public OptionalRunPair getServerBusyCallback()
  {
    return busyCallback != null ? busyCallback : super.getServerBusyCallback();
  }
}
