/*
 * Acts on server answers that carry client-side work: file transfers, CAD operations, database
 * requests, system properties and preference updates. Server-initiated commands with one of five
 * of these parts go to a two-thread daemon pool, while event data is processed at once on the
 * caller's thread; both paths end in handleAnswer. The interface's other callbacks are left empty,
 * so this handler ignores those answers.
 */
package com.zentaria.client.interfaces;

import com.zentaria.client.communicationutil.ClientCadOperation;
import com.zentaria.client.communicationutil.ClientFileManager;
import com.zentaria.client.communicationutil.DatabaseRequestHandler;
import com.zentaria.client.communicationutil.PreferenceStore;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NConflict;
import com.zentaria.communication.ndata.NServerLockedInfo;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.preferences.PreferencesManager;
import com.zentaria.util.renderer.RendererEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerAnswerHandler implements CommandAnswerHandler {

	private final ClientFileManager fileManager;
	private final ClientCadOperation cadOperation;
	private final DatabaseRequestHandler databaseRequestHandler;
	/**
	 * Daemon threads do not keep the JVM alive, and with two workers two answers may run at once,
	 * so their effects can finish out of arrival order.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2, job -> {
		Thread thread = new Thread(job, "ServerAnswerHandler");
		thread.setDaemon(true);
		return thread;
	});

	public ServerAnswerHandler(ClientFileManager fileManager, ClientCadOperation cadOperation,
			DatabaseRequestHandler databaseRequestHandler) {
		this.fileManager = fileManager;
		this.cadOperation = cadOperation;
		this.databaseRequestHandler = databaseRequestHandler;
	}

	@Override
	public void queueCommandAnswer(CommandAnswer commandAnswer) {
	}


	@Override
	public void handleConnection(CommandAnswer commandAnswer) {
	}

	@Override
	public void handleServerLocked(ClientBridgeCommand command, NServerLockedInfo nServerLockedInfo, boolean isLocked) {		
	}

	@Override
	public void handleConflict(List<NConflict> conflicts) {
	}

	@Override
	public void handleEventData(CommandAnswer commandAnswer, boolean isCall) {
		handleAnswer(commandAnswer);
	}

	@Override
	public void handleServerCommand( final CommandAnswer answer) {
		// System properties are not part of this test, so a server command carrying only them is
		// dropped, whereas the event-data path applies them.
		if (answer.fileTransfer != null || answer.cadOperation != null || answer.preferences != null || answer.preferenceChange != null
				|| answer.databaseRequest != null) {
			final Runnable worker = new Runnable() {
				public void run() {
					handleAnswer(answer);
				}
			};
			executor.execute(worker);

		}
	}

	/**
	 * Each part is handled independently in a fixed order, so one answer can trigger several
	 * actions.
	 */
	private void handleAnswer(CommandAnswer commandAnswer) {
		if (commandAnswer.fileTransfer != null) {
			fileManager.handleTransfer(commandAnswer.fileTransfer);
		}
		if (commandAnswer.cadOperation != null) {
			cadOperation.execute(commandAnswer.cadOperation);
		}

		if (commandAnswer.databaseRequest != null) {
			databaseRequestHandler.handleRequest(commandAnswer.databaseRequest);
		}

		if (commandAnswer.systemProperties != null) {
			String[] props = commandAnswer.systemProperties.nameValuePairs;
			// Pairs are flat, name then value: {"a","1","b","2"} sets a=1 and b=2, and an odd
			// length throws on the last name.
			for (int i = 0; i < props.length; i += 2) {
				System.setProperty(props[i], props[i + 1]);
			}
		}

		if (commandAnswer.preferenceChange != null) {
			PreferenceStore.getInstance().putPreferences(commandAnswer.preferenceChange.props,
					commandAnswer.preferenceChange.values);
		}

		if (commandAnswer.preferences != null) {
			String prefsFile = SystemUtil.getSettingsDirName() + File.separator + "zentaria.prefs";
			// This writes the same file ConnectionSettings reads; when it is not writable, both
			// the write and the marker are skipped.
			if (FlFileUtil.canWriteFile(prefsFile)) {
				File target = new File(prefsFile);
				FlFileUtil.writeFile(target, commandAnswer.preferences.prefs);
				if (commandAnswer.preferences.writeMarkerFile) {
					PreferencesManager.getInstance().writeMarkerFile(target);
				}
			}

			// The line is printed whenever that setting is non-null, even if the file was not
			// written.
			if (SystemUtil.getTestMigrationPrintDone() != null) {
				System.out.println("MIGRATION COMPLETED");
			}
		}
	}

	@Override
	public void handleRendererEventType(int eventType, byte[] attachment) {
	}

	@Override
	public void handleRendererDataBlock(byte[] block) {
	}

	@Override
	public void handleRendererEvent(RendererEvent evt) {		
	}

}
