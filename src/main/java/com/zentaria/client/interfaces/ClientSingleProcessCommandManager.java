/*
 * Runs client commands against a server in the same process, reached through one plugin-supplied
 * ServerContributor rather than a network connection. The constructor marks the JVM as
 * single-process, hands the contributor two of this object's public methods by reflection, and
 * keeps the returned handle, which sendCommand passes on every call. Commands execute
 * synchronously inside runCommand. Server-initiated commands come back through the reflected
 * callback and are queued before the inherited processing runs.
 */
package com.zentaria.client.interfaces;

import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ServerContributor;
import com.zentaria.util.methods.PluginUtil;
import com.zentaria.util.renderer.RendererEvent;

import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;

public class ClientSingleProcessCommandManager extends AbstractClientBridge {
	
	private static ServerContributor serverContributor;
	private Object serverHandle;

	public ClientSingleProcessCommandManager(ClientType clientType, CommandAnswerHandler[] answerHandler, CommandBlocker blocker,
			ExceptionHandler exceptionHandler) {
		super(answerHandler, blocker, exceptionHandler);
		System.setProperty("cs.singleprocess", "on");		 
			
		Method serverCmdHandlerMethod;
		Method rendererMethod;

		try {
			// getMethod matches exact parameter types, so changing the signature of
			// handleIncomingServerCommand or handleRendererEvent makes construction fail with a
			// RuntimeException.
			serverCmdHandlerMethod = this.getClass().getMethod("handleIncomingServerCommand", Integer.TYPE, CommandAnswer.class, Integer.TYPE);
			rendererMethod = this.getClass().getMethod("handleRendererEvent", RendererEvent.class);
		} catch (SecurityException ex) {
			throw new RuntimeException(ex);
		} catch (NoSuchMethodException ex) {
			throw new RuntimeException(ex);
		}
				
		serverHandle = getServerContributor().init(clientType, this, serverCmdHandlerMethod, rendererMethod);
	}
	
	public static ServerContributor getServerContributor() {
		// The lookup is done once and kept in a static field, so every instance shares the same
		// contributor.
		if (serverContributor == null) {	
			ServerContributor[] contributors = (ServerContributor[]) PluginUtil.getExtensions("com.zentaria.communication.servercontributor",
					ServerContributor.class);

			// Exactly one extension must be registered; zero and several are both treated as
			// fatal.
			if (contributors.length == 0) {
				throw new RuntimeException("No server contributor");
			}

			if (contributors.length != 1) {
				throw new RuntimeException("Multiple server contributors");
			}
			
			serverContributor = contributors[0];
		}
		return serverContributor;
	}
	
	@Override
	protected boolean sendCommand(CommandTask task) {
		ClientBridgeCommand cmd = task.getCommand();
		
		try {
			// The answer is stored on the task directly, and any exception from the contributor is
			// rethrown unchecked, so the method returns true or throws.
			task.setAnswer(getServerContributor().runCommand(cmd.getCommandInput(), serverHandle, cmd));
			
			return true;
			
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public boolean handleIncomingServerCommand(int sender, CommandAnswer csa, int msgId) {		
		// Attachments held for the sender are cleared before the answer is processed.
		getServerContributor().clearAttachmentsInClientCommunicator(sender);
		
		processServerCommand(csa);

		return true;
	}
	
	@Override
	protected void pauseOn(Semaphore sem) {
		// Intentionally empty.
	}

	@Override
	public void processCommandAnswer(CommandAnswer answer, ClientBridgeCommand cmd, boolean blocking) {				
		if (!blocking) {
            queueAnswer(answer);               
        }
		                
		super.processCommandAnswer(answer, cmd, blocking);
	}
	

	@Override
	public void processServerCommand(CommandAnswer srvCmd) {
		queueAnswer(srvCmd);			    			
		
		super.processServerCommand(srvCmd);
	}
	
	@Override
	public void dispose(boolean interactive) {		
		getServerContributor().close(interactive);
	}	
		
	@Override
	public boolean isServerLocked() {
		return false;
	}

	@Override
	public boolean isSingleProcess() {
		return true;
	}

	@Override
	public boolean isConnected() {
		return true;
	}	

}
