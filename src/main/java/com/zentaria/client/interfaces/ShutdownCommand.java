/*
 * Builds a SHUTDOWN command that carries the decision's enum name and, as ResetOnExit, whether
 * this is an application client. The no-argument form uses the DEFAULT decision, and
 * closesConnection reports true.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.ClientShutdownDecision;
import com.zentaria.communication.CommandInput.CommandType;
import com.zentaria.systemutils.SystemUtil;

public class ShutdownCommand extends ClientBridgeCommand {

  public ShutdownCommand(ClientShutdownDecision decision) {
    super(CommandType.SHUTDOWN);
    addParameter("ShutdownDecision", decision.name());
    addParameter("ResetOnExit", SystemUtil.isApplicationClient());
  }

  public ShutdownCommand() {
    this(ClientShutdownDecision.DEFAULT);
  }

  @Override
  public boolean closesConnection() {
    return true;
  }

}
