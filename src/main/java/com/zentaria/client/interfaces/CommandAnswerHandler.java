/*
 * Receiver for what the client bridge gets back from the server: queued answers, connection
 * answers, event data, server-initiated commands, lock state with the triggering command, conflict
 * lists, and renderer events or raw data blocks. ServerAnswerHandler implements it and acts only
 * on server commands and event data.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NConflict;
import com.zentaria.communication.ndata.NServerLockedInfo;
import com.zentaria.util.renderer.RendererEvent;

import java.util.List;

public interface CommandAnswerHandler {
	
	public void queueCommandAnswer(CommandAnswer commandAnswer);
	
	public void handleConnection(CommandAnswer commandAnswer);

	public void handleEventData(CommandAnswer commandAnswer, boolean isCall);
	
	public void handleServerCommand(CommandAnswer commandAnswer);

	public void handleServerLocked(ClientBridgeCommand command, NServerLockedInfo nServerLockedInfo, boolean isLocked);

	public void handleConflict(List<NConflict> conflicts);
	
	public void handleRendererEventType(int eventType, byte[] attachment);
	
	public void handleRendererDataBlock(byte[] block);
	
	public void handleRendererEvent(RendererEvent evt);
}
