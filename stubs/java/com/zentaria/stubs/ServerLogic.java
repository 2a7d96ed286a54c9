package com.zentaria.stubs;

import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.ndata.NException;
import com.zentaria.communication.ndata.NExceptionMessage;
import com.zentaria.communication.ndata.NInterruptTransfer;
import com.zentaria.communication.ndata.NMultiFileDataBlock;
import com.zentaria.systemutils.JsonMapParser;
import com.zentaria.util.classes.FlVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Zentaria computing server, which is not part of this library: the logic that both of its doors
 * (the WebSocket endpoint StandInServer and the in-process StandInContributor) share. It logs in one user, answers
 * the application server's service operations, cuts the blocks of the files in its folder that the client asks
 * for, keeps the files that the client sends, migrates the preferences of an older version and takes the
 * preference changes that the client sends. It computes nothing else: other commands are answered as done.
 */
public class ServerLogic {

	private final File folder;
	private final String user;
	private final String password;
	private final String serverToken;
	private final PrintStream log;
	private final BlockingQueue<ReceivedCommand> received = new LinkedBlockingQueue<ReceivedCommand>();
	private final AtomicInteger sessions = new AtomicInteger();
	private volatile boolean locked;
	private volatile String baseUri = "";

	/** The state of one client's session. */
	public class Session {
		private String sessionToken;
		private final Map<String, Integer> sent = new HashMap<String, Integer>();
		private final List<String> receiving = new ArrayList<String>();
	}

	public ServerLogic(File folder, String user, String password, String serverToken, PrintStream log) {
		this.folder = folder;
		this.user = user;
		this.password = password;
		this.serverToken = serverToken;
		this.log = log;
		folder.mkdirs();
	}

	public File getFolder() {
		return folder;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}

	public void log(String line) {
		log.println(line);
	}

	/**
	 * Waits for the next command of the type, or with the Operation, that is given.
	 *
	 * @return the command, or null if none comes within 20 seconds
	 */
	public ReceivedCommand await(String typeOrOperation) throws InterruptedException {
		return poll(typeOrOperation, 20000);
	}

	/**
	 * @return the next command of the type, or with the Operation, that is given; null if none comes in time
	 */
	public ReceivedCommand poll(String typeOrOperation, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
			ReceivedCommand command = received.poll(left, TimeUnit.MILLISECONDS);
			if (command != null && (typeOrOperation.equals(command.type) || typeOrOperation.equals(command.get("Operation")))) {
				return command;
			}
		}
		return null;
	}

	public CommandAnswer handle(Session session, ReceivedCommand command) {
		log("command " + command);
		received.add(command);
		CommandAnswer answer = new CommandAnswer();
		try {
			String[] props = command.parameters.get("PrefChangeProps");
			if (props != null && props.length > 0) {
				answer.preferenceChange = new CommandAnswer.PreferenceChange();
				answer.preferenceChange.props = props;
				answer.preferenceChange.values = command.parameters.get("PrefChangeValues");
			}
			switch (command.type) {
			case "LOGIN":
				login(session, command, answer);
				break;
			case "PREFERENCES":
				if ("true".equals(command.get("ShouldForceMigration"))) {
					answer.preferences = migrate(command.parameters.get("Prefs"));
				}
				break;
			case "REQUEST":
				serviceOperation(session, command, answer);
				break;
			case "ATTACHMENT":
				transfer(session, command, answer);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			answer.exception = error(e.toString());
		}
		return answer;
	}

	/**
	 * @return an error of the product, with the message as its text
	 */
	public static NException error(String message) {
		NException error = new NException();
		error.zentariaError = true;
		error.messageResource = message;
		NExceptionMessage text = new NExceptionMessage();
		text.message = message;
		error.messageList = new ArrayList<NExceptionMessage>(List.of(text));
		return error;
	}

	private void login(Session session, ReceivedCommand command, CommandAnswer answer) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((password + serverToken).getBytes(StandardCharsets.US_ASCII));
		if (!user.equals(command.get("Username")) || !Base64.getEncoder().encodeToString(digest).equals(command.get("Hash"))) {
			answer.exception = error("Wrong user name or password.");
			return;
		}
		session.sessionToken = UUID.randomUUID().toString();
		answer.sessionToken = session.sessionToken;
		answer.userName = user;
	}

	private CommandAnswer.Preferences migrate(String[] prefs) {
		CommandAnswer.Preferences migrated = new CommandAnswer.Preferences();
		List<String> lines = new ArrayList<String>();
		lines.add("version=" + FlVersion.currentVersion().getFullName());
		for (String line : prefs) {
			if (!line.startsWith("version=")) {
				lines.add(line);
			}
		}
		migrated.prefs = lines.toArray(new String[lines.size()]);
		migrated.writeMarkerFile = true;
		return migrated;
	}

	private void serviceOperation(Session session, ReceivedCommand command, CommandAnswer answer) throws IOException {
		if (session.sessionToken == null) {
			answer.serviceAnswer = CommandAnswer.ServiceAnswer.permissiondenied;
			return;
		}
		Map<String, String> input = JsonMapParser.parse(command.get("input"));
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("operationid", command.get("operationid"));
		switch (command.get("operationid")) {
		case "40":
			result.put("uri", baseUri + "?session=" + sessions.incrementAndGet());
			result.put("appsessionauthenticationtoken", UUID.randomUUID().toString());
			log("new session of " + input.get("applicationid") + " at " + result.get("uri"));
			break;
		case "110":
			File model = resolve(input.get("path") + File.separator + input.get("name"));
			model.getParentFile().mkdirs();
			Files.write(model.toPath(), command.attachments.get("filestream"));
			log("upload " + model + " (" + model.length() + " bytes)");
			result.put("applicationid", model.getAbsolutePath());
			break;
		case "80":
			log("shutdown requested");
			break;
		default:
			answer.serviceAnswer = CommandAnswer.ServiceAnswer.fail;
			return;
		}
		answer.serviceAnswer = CommandAnswer.ServiceAnswer.ok;
		answer.jsonmap = JsonMapParser.toJson(result);
	}

	private void transfer(Session session, ReceivedCommand command, CommandAnswer answer) throws IOException {
		String operation = command.get("Operation");
		String blockSize = command.get("BlockSize");
		byte[] data = command.attachments.get("Data");
		if (("SAVE_FILES".equals(operation) || "WRITE_EXCEL_FILE".equals(operation)) && Integer.parseInt(blockSize) > 0) {
			answer.fileTransfer = nextBlock(session, command.parameters.get("ServerPaths"), Integer.parseInt(blockSize));
		} else if (data != null) {
			String serverPath = command.get("ServerPath");
			File file = serverPath == null ? null : resolve(serverPath);
			if (file == null || !file.toPath().normalize().startsWith(folder.toPath().normalize()) || file.isDirectory()) {
				answer.fileTransfer = new NInterruptTransfer();
				return;
			}
			file.getParentFile().mkdirs();
			boolean append = session.receiving.contains(serverPath);
			try (OutputStream out = new FileOutputStream(file, append)) {
				out.write(data);
			}
			if (data.length > 0 && !append) {
				session.receiving.add(serverPath);
			} else if (data.length == 0) {
				session.receiving.remove(serverPath);
				log("upload " + file + " (" + file.length() + " bytes)");
			}
		}
	}

	/**
	 * Cuts the next block of the files: each whole file that fits, then the part of the next one that fits, with
	 * the length -1.
	 */
	private NMultiFileDataBlock nextBlock(Session session, String[] serverPaths, int blockSize) throws IOException {
		NMultiFileDataBlock block = new NMultiFileDataBlock();
		List<Integer> lengths = new ArrayList<Integer>();
		byte[] data = new byte[blockSize];
		int size = 0;
		for (String serverPath : serverPaths) {
			byte[] content = Files.readAllBytes(resolve(serverPath).toPath());
			int offset = session.sent.getOrDefault(serverPath, 0);
			int length = Math.min(content.length - offset, blockSize - size);
			System.arraycopy(content, offset, data, size, length);
			size += length;
			if (offset + length < content.length) {
				session.sent.put(serverPath, offset + length);
				lengths.add(-1);
				break;
			}
			session.sent.remove(serverPath);
			lengths.add(length);
		}
		block.lengths = lengths.stream().mapToInt(Integer::intValue).toArray();
		block.data = Arrays.copyOf(data, size);
		return block;
	}

	private File resolve(String serverPath) {
		return new File(folder, serverPath);
	}
}
