/*
 * Builds a RESET_MODEL command. The default constructor and a true flag also unload and reload the
 * library through LibraryLoader, but only if it is already loaded, and this happens at
 * construction rather than when the command is sent.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandInput.CommandType;
import com.zentaria.util.library.LibraryLoader;

public class ResetModelCommand extends ClientBridgeCommand {

  public ResetModelCommand() {
    this(true);
  }

  public ResetModelCommand(boolean reloadLibrary) {
    super(CommandType.RESET_MODEL);
    addParameter("ResetModel", true);
    if (reloadLibrary && LibraryLoader.isLoaded()) {
      LibraryLoader.unload();
      LibraryLoader.load();
    }
  }

}
