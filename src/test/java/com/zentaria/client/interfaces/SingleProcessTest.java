package com.zentaria.client.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zentaria.client.communicationutil.ClientCadOperation;
import com.zentaria.client.communicationutil.ClientFileManager;
import com.zentaria.client.communicationutil.DatabaseRequestHandler;
import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NGetClientUserHomeDirectory;
import com.zentaria.stubs.StandInContributor;

import org.junit.jupiter.api.Test;

class SingleProcessTest {

	@Test
	void commandsAndServerRequestsRunInTheProcess() throws Exception {
		Recorder recorder = new Recorder();
		ClientFileManager files = new ClientFileManager();
		ClientSingleProcessCommandManager client = new ClientSingleProcessCommandManager(ClientType.DESKTOP,
				new CommandAnswerHandler[] { new ServerAnswerHandler(files, new ClientCadOperation(null), new DatabaseRequestHandler()),
						recorder }, recorder, recorder);
		// The file manager answers server requests through this client, so it must be wired before
		// any file-transfer request is pushed.
		files.setClientChannel(client);

		CommandAnswer login = client.runAndWait(new LoginCommand("zentaria", "standin", "zentaria"));
		assertNotNull(login.getSessionToken());
		assertEquals(login.getSessionToken(), client.getSessionToken());
		assertEquals("zentaria", client.getUsername());

		CommandAnswer request = new CommandAnswer();
		request.fileTransfer = new NGetClientUserHomeDirectory();
		StandInContributor.current().push(request);
		assertEquals(System.getProperty("user.home"),
				StandInContributor.logic.await("GET_CLIENT_USER_HOME").get("ClientUserHomeDirectory"));
		// Both handlers in the array receive the answer, so the recorder sees the same request
		// that was pushed.
		assertEquals(request, recorder.next(CommandAnswer.class));
		client.dispose();
	}
}
