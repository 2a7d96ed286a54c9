/*
 * Runs client commands against a server and passes the answers to a fixed array of answer handlers
 * and an error handler. A command goes one of two ways. runAndWait sends it on the calling thread
 * and processes the answer before returning. run puts it in one of four per-channel FIFO queues,
 * sends it on a background thread, and starts the next queued command when it finishes. Commands
 * marked blocking are serialized by a shared lock and reported to the blocker while they run.
 * Subclasses supply the sending through sendCommand and the waiting through pauseOn, and a task is
 * ended through complete, cancel or reportFailure.
 */
package com.zentaria.client.interfaces;

import com.zentaria.client.util.BridgeHelper;
import com.zentaria.communication.ClientType;
import com.zentaria.communication.CommandAnswer;
import com.zentaria.communication.CommandInput;
import com.zentaria.util.classes.BackgroundExecutor;
import com.zentaria.util.classes.ServerAddress;
import com.zentaria.util.renderer.RendererEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractClientBridge implements ClientSession
{

  /**
   * Every answer, server command and renderer event is passed to each of these handlers, in array
   * order.
   */
  private final CommandAnswerHandler[] handlers;
  /**
   * Receives block and unblock calls for blocking-channel commands, and is handed the next queued
   * command after a blocking background command finishes.
   */
  private final CommandBlocker scheduler;
  protected ExceptionHandler errorHandler;

  protected ClientType clientType;
  protected ServerAddress server;

  protected String username;
  protected String passwordHash;
  /**
   * Starts empty, so the first non-null token that differs from it counts as a change and triggers
   * handleConnection.
   */
  protected String sessionToken = "";
  private boolean graphicsServer;

  /**
   * Holds one FIFO queue per logical channel, all created in the constructor. The map is not
   * changed afterwards, so run and isIdle only read it.
   */
  private final Map<String, ChannelQueue> channelQueues = new HashMap<String, ChannelQueue>();

  /**
   * Held while a blocking command is sent and awaited, so at most one blocking command is in
   * flight at a time.
   */
  private final Lock lock = new ReentrantLock();
  private volatile boolean blockingRunning;

  /**
   * Set once any RESET_MODEL command is executed, and nothing in this class sets it back. Together
   * with lastExceptionTime it is passed to commandIsSendable to decide whether a background
   * command is still sent.
   */
  private volatile boolean resetRequested;
  private volatile long lastExceptionTime;

  private static final String BLOCKING_KEY = "blocking";
  private static final String NONBLOCKING_KEY = "nonblocking";
  private static final String RENDERER_KEY = "renderer";
  private static final String DB_NONBLOCKING_KEY = "dbnonblocking";

  public AbstractClientBridge(CommandAnswerHandler[] handlers, CommandBlocker scheduler, ExceptionHandler errorHandler)
  {
    this.handlers = handlers;
    this.scheduler = scheduler;
    this.errorHandler = errorHandler;
    channelQueues.put(BLOCKING_KEY, new ChannelQueue());
    channelQueues.put(NONBLOCKING_KEY, new ChannelQueue());
    channelQueues.put(RENDERER_KEY, new ChannelQueue());
    channelQueues.put(DB_NONBLOCKING_KEY, new ChannelQueue());
  }
  
  public boolean isNull() {
	  return false;
  }

  public boolean isGraphicsServer()
  {
    return graphicsServer;
  }

  public CommandAnswer runAndWait(ClientBridgeCommand command)
  {
    // A timeout of 0 means a blocking command waits on the lock without limit.
    return runAndWait(command, 0);
  }

  public CommandAnswer runAndWait(ClientBridgeCommand command, long timeout)
  {
    boolean waitForCompletion = true;
    // No channel queue is used here, so these commands never wait behind queued ones and do not
    // count for isIdle. The command's answer is cleared before sending and is only set when an
    // answer is processed.
    execute(waitForCompletion, timeout, null, command);
    return command.getAnswer();
  }

  public void run(ClientBridgeCommand command)
  {
    String channel = channelKey(command);
    ChannelQueue channelQueue = channelQueues.get(channel);
    // enqueue returns true only when the queue was empty, and only then is execution started here.
    // Otherwise the command waits until the one ahead of it finishes and nextCommand hands it on.
    if (channelQueue.enqueue(command))
    {
      boolean waitForCompletion = false;
      execute(waitForCompletion, 0, channelQueue, command);
    }
  }

  protected void execute(boolean waitForCompletion, long timeout, ChannelQueue channelQueue, ClientBridgeCommand command)
  {
    if (command.getCommandType() == CommandInput.CommandType.RESET_MODEL)
    {
      resetRequested = true;
    }
    // start either runs the send to completion on this thread or hands it to the background
    // executor, depending on waitForCompletion.
    new CommandTask(waitForCompletion, timeout, channelQueue, command).start();
  }

  /**
   * Returns true only when all four queues are empty. A queued command stays at the head of its
   * queue while it runs, so a running background command also counts as busy.
   */
  public boolean isIdle()
  {
    for (Map.Entry<String, ChannelQueue> mapEntry : channelQueues.entrySet())
    {
      if (!mapEntry.getValue().isEmpty())
      {
        return false;
      }
    }
    return true;
  }

  public String getSessionToken()
  {
    return sessionToken;
  }

  public void setClientType(ClientType clientType)
  {
    this.clientType = clientType;
  }

  public ClientType getClientType()
  {
    return clientType;
  }

  public ServerAddress getServer()
  {
    return server;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public String getUsername()
  {
    return username;
  }

  public void setPasswordHash(String passwordHash)
  {
    this.passwordHash = passwordHash;
  }

  public String getPasswordHash()
  {
    return passwordHash;
  }

  public boolean isRunningBlockingCommand()
  {
    return blockingRunning;
  }

  protected String channelKey(ClientBridgeCommand command)
  {
    // Maps the command's logical channel to one of the four queue keys; any other channel value
    // throws IllegalStateException.
    String channel = null;
    ClientBridgeCommand.Channel comChannel = command.getLogicalCommunicationChannel();
    switch (comChannel)
    {
      case BLOCKING:
        channel = BLOCKING_KEY;
        break;
      case NONBLOCKING:
        channel = NONBLOCKING_KEY;
        break;
      case RENDERER:
        channel = RENDERER_KEY;
        break;
      case DBNONBLOCKING:
        channel = DB_NONBLOCKING_KEY;
        break;
      default:
        throw new IllegalStateException("Unknown communication channel.");

    }
    return channel;
  }

  public void block(ClientBridgeCommand command, boolean flag)
  {
    // Only blocking-channel commands reach the scheduler. A command on another channel that
    // reports isBlocking still takes the lock in tryExecute but is not blocked in the scheduler.
    if (BLOCKING_KEY.equals(channelKey(command)))
    {
      scheduler.block(command, flag);
    }
  }

  public void processCommandAnswer(CommandAnswer answer, ClientBridgeCommand command, boolean waitForCompletion)
  {
    // The steps run in a fixed order. First the session token and connection handlers, then event
    // data to each handler, then the answer is stored on the command, and last the license,
    // exception and conflict/lock status.
    applySessionToken(answer);
    dispatchEventData(answer, waitForCompletion);

    command.setAnswer(answer);

    handleAnswerStatus(command, answer, waitForCompletion);
  }

  public void processServerCommand(CommandAnswer answer)
  {
    for (CommandAnswerHandler handler : handlers)
    {
      handler.handleServerCommand(answer);
    }
    boolean waitForCompletion = false;
    // A server-initiated answer has no command, so SERVER_LOCKED handlers receive null for it.
    handleAnswerStatus(null, answer, waitForCompletion);
  }

  private void dispatchEventData(CommandAnswer answer, boolean waitForCompletion)
  {
    for (CommandAnswerHandler handler : handlers)
    {
      handler.handleEventData(answer, waitForCompletion);
    }
  }

  protected void queueAnswer(CommandAnswer answer)
  {
    for (CommandAnswerHandler handler : handlers)
    {
      handler.queueCommandAnswer(answer);
    }
  }

  public void handleRendererEventType(int ev, byte[] data)
  {
    for (CommandAnswerHandler handler : handlers)
    {
      handler.handleRendererEventType(ev, data);
    }
  }

  public void handleRendererDataBlock(byte[] data)
  {
    for (CommandAnswerHandler handler : handlers)
    {
      handler.handleRendererDataBlock(data);
    }
  }

  public void handleRendererEvent(RendererEvent event)
  {
    for (CommandAnswerHandler handler : handlers)
    {
      handler.handleRendererEvent(event);
    }
  }

  private void applySessionToken(CommandAnswer answer)
  {
    // graphicsServer only ever turns true here; a later answer without the flag does not reset it.
    if (answer.isGraphicsServer)
    {
      graphicsServer = true;
    }
    // A null token keeps the current one, and an equal token does nothing, so handleConnection
    // runs once per new token. For example, with current token t1, an answer with t2 stores t2 and
    // notifies all handlers, while a second answer with t2 skips this block.
    if (answer.getSessionToken() != null && !answer.getSessionToken().equals(sessionToken))
    {
      sessionToken = answer.getSessionToken();
      for (CommandAnswerHandler handler : handlers)
      {
        handler.handleConnection(answer);
      }

      // The user name is taken over only when the token changed, and only if the answer carries a
      // different non-null name.
      if (answer.getUserName() != null && !answer.getUserName().equals(username))
      {
        username = answer.getUserName();
      }
    }
  }

  protected void handleAnswerStatus(ClientBridgeCommand command, CommandAnswer answer, boolean waitForCompletion)
  {

    // A null answer is ignored here.
    if (answer != null)
    {
      if (answer.licenseExpired != null)
      {
        errorHandler.handleLicenseExpired(
            BridgeHelper.convertException(answer.licenseExpired.exception, isSingleProcess()),
            answer.licenseExpired.link);
      }
      if (answer.getException() != null)
      {
        // Recorded before the handler runs; background commands pass it to commandIsSendable.
        lastExceptionTime = System.currentTimeMillis();
        errorHandler.handleException(BridgeHelper.convertException(answer.getException(), isSingleProcess()));
      }

      switch (answer.getServerAnswer())
      {
        case CONFLICT:
          for (CommandAnswerHandler handler : handlers)
          {
            handler.handleConflict(answer.conflicts);
          }
          break;
        case SERVER_LOCKED:
          for (CommandAnswerHandler handler : handlers)
          {
            handler.handleServerLocked(command, answer.serverLockedInfo, waitForCompletion);
          }
          break;
        case OK:
          // No special handling needed.
          break;
        default:
          break;
      }
    }
  }

  /**
   * With a task, the failure is stored and the task completed, which releases a thread waiting in
   * tryExecute; the code that started the command then reports the failure. Without a task, the
   * failure goes to handleFatalCommunicationException.
   */
  protected void reportFailure(Throwable e, Task task)
  {
    if (task != null)
    {
      task.setFailure(e);
      task.complete();
    }
    else
    {
      errorHandler.handleFatalCommunicationException(e);
    }
  }

  public void closeConnection()
  {
    // Each step waits for its answer before the next is sent: prepare close, then reset without a
    // library reload, then shutdown. dispose runs after the shutdown command returns.
    runAndWait(new PrepareCloseCommand());
    runAndWait(new ResetModelCommand(false));
    runAndWait(new ShutdownCommand());
    dispose();
  }

  @Override
  public final void dispose()
  {
    // Delegates to the boolean overload with false.
    dispose(false);
  }

  /**
   * Holds per-send state filled in during the send: the answer, any failure, and how many empty
   * blocks must arrive before the task counts as complete.
   */
  protected abstract class Task
  {

    private int expectedCount;
    private int completedCount;
    private CommandAnswer answer;
    protected boolean failed;
    protected Throwable failure;

    public CommandAnswer getAnswer()
    {
      return answer;
    }

    public void setFailure(Throwable failure)
    {
      this.failed = true;
      this.failure = failure;
    }

    public void setAnswer(CommandAnswer answer)
    {
      this.answer = answer;
    }

    public void setExpectedCount(int expectedCount)
    {
      this.expectedCount = expectedCount;
    }

    /**
     * With no expected count set, both counters are 0, so the task counts as complete until
     * setExpectedCount raises the target. For example, with an expected count of 2, two empty
     * blocks bring completedCount to 2 and this returns true.
     */
    public boolean isComplete()
    {
      if (expectedCount == completedCount)
      {
        return true;
      }
      return false;
    }

    public void storeBlock(int blockContentType, byte[] block)
    {
      // Every block is passed to the answer, the empty one too; only an empty block raises
      // completedCount.
      answer.storeBinaryData(blockContentType, block);
      if (block.length == 0)
        completedCount++;
    }

    /**
     * Does nothing by default; CommandTask overrides it to release its waiting thread.
     */
    public void cancel()
    {
    }

    public abstract void complete();

  }

  /**
   * Completes messages the server sends on its own. The answer is queued to the handlers and then
   * processed as a server command, while a failure with a cause goes to the error handler.
   */
  protected class ServerCommandTask extends Task
  {

    @Override
    public void complete()
    {
      if (!failed)
      {
        queueAnswer(getAnswer());
        processServerCommand(getAnswer());
      }
      else if (failure != null)
      {
        errorHandler.handleException(failure);
      }

    }

  }

  /**
   * Covers one send of one client command. Its semaphore starts with no permits, so pauseOn in
   * tryExecute waits until complete or cancel releases it.
   */
  protected class CommandTask extends Task
  {

    private final boolean waitForCompletion;
    private final long timeout;
    private final ClientBridgeCommand command;
    private final Semaphore doneSignal = new Semaphore(0);
    private final ChannelQueue channelQueue;
    private volatile boolean cancelled;

    public CommandTask(boolean waitForCompletion, long timeoutMillis, ChannelQueue channelQueue,
        ClientBridgeCommand command)
    {
      this.waitForCompletion = waitForCompletion;
      this.timeout = timeoutMillis;
      this.channelQueue = channelQueue;
      this.command = command;
    }

    public ClientBridgeCommand getCommand()
    {
      return command;
    }

    public void start()
    {
      // isBlocking decides both whether tryExecute takes the lock and whether the command is
      // blocked and unblocked around the send.
      boolean blocking = command.isBlocking();
      if (blocking)
      {
        block(command, true);
      }
      // Clears any earlier answer, so a stale result is not returned if this send fails.
      command.setAnswer(null);

      if (waitForCompletion)
      {
        try
        {
          if (tryExecute(this, blocking, timeout))
          {
            if (!failed)
            {
              processCommandAnswer(getAnswer(), command, true);
            }
          }
        }
        catch (RuntimeException ex)
        {
          errorHandler.handleException(ex);
        }
        finally
        {
          // Runs whether the send succeeded, timed out or threw. It marks the command processed,
          // lifts the block and reports any stored failure.
          command.commandProcessed();
          if (blocking)
          {
            block(command, false);
          }
          if (failure != null)
          {
            errorHandler.handleException(failure);
          }
        }
      }
      else
      {
        BackgroundExecutor.execute(new Runnable()
        {

          public void run()
          {
            // Passes the next queued command of this channel to execute; nextCommand first removes
            // the finished command from the head.
            Runnable runnable = new Runnable()
            {

              public void run()
              {
                ClientBridgeCommand clientCommand = channelQueue.nextCommand();
                if (clientCommand != null)
                {
                  execute(false, 0, channelQueue, clientCommand);
                }
              }
            };
            // If the command may not be sent, nothing is sent and no answer is processed, but the
            // cleanup below still runs and the queue moves on.
            boolean sendAllowed = command.commandIsSendable(resetRequested, lastExceptionTime);

            try
            {
              if (sendAllowed)
              {
                tryExecute(CommandTask.this, blocking, 0);
              }
            }
            catch (RuntimeException ex)
            {
              // A throw from the send does its own cleanup and returns, so the try/finally below
              // does not run a second time for this command.
              command.commandProcessed();
              errorHandler.handleException(ex);
              if (blocking)
              {
                block(command, false);
              }
              if (channelQueue != null)
              {
                runnable.run();
              }
              return;
            }

            // For a blocking command on a queue, the next command is handed to the scheduler
            // before the block is lifted. Without a block, the next command runs at once on this
            // background thread.
            boolean delayedBlockRemove = blocking;
            try
            {
              if (sendAllowed)
              {
                if (!failed)
                {
                  processCommandAnswer(getAnswer(), command, false);
                }
              }
            }
            catch (RuntimeException ex)
            {
              errorHandler.handleException(ex);
              // The finally below still runs after this return, so the queue advances even when
              // processing the answer throws.
              return;
            }
            finally
            {
              command.commandProcessed();
              if (channelQueue != null)
              {
                if (delayedBlockRemove)
                {
                  scheduler.runQueuedCommand(runnable);
                  block(command, false);
                }
                else
                {
                  runnable.run();
                }

              }
              else if (delayedBlockRemove)
              {
                block(command, false);
              }
              if (failure != null)
              {
                errorHandler.handleException(failure);
              }
            }
          }
        });
      }
    }

    private boolean tryExecute(CommandTask task, boolean blocking, long timeout)
    {
      // Blocking commands take the shared lock. With a positive timeout, tryLock gives up and
      // returns false without sending; otherwise lock waits without limit.
      if (blocking)
      {
        if (timeout > 0)
        {
          try
          {
            if (!lock.tryLock(timeout, TimeUnit.MILLISECONDS))
            {
              return false;
            }
          }
          catch (InterruptedException ex)
          {
            // In this case, simply do not send. 
            return false;
          }
        }
        else
        {
          lock.lock();
        }
        blockingRunning = true;
      }
      try
      {
        task.command.setWaitingFlag(task.waitForCompletion);
        if (sendCommand(task))
        {
          // Waits until the task is completed or cancelled; a cancel marks the task failed.
          pauseOn(doneSignal);
          if (cancelled)
          {
            failed = true;
          }
        }
        else
        {
          // A send that could not be started is marked failed, and the caller then skips answer
          // processing.
          failed = true;
        }
      }
      finally
      {
        // The lock is released even if sendCommand or pauseOn throws.
        if (blocking)
        {
          blockingRunning = false;
          lock.unlock();
        }
      }
      // True only means the send was attempted; callers check failed to know whether an answer can
      // be used.
      return true;
    }

    public void complete()
    {
      // Background answers are queued to the handlers here. Wait-for-completion answers are
      // instead processed on the calling thread after tryExecute returns.
      if (!failed && !waitForCompletion)
      {
        queueAnswer(getAnswer());
      }
      doneSignal.release();
    }

    @Override
    public void cancel()
    {
      cancelled = true;
      doneSignal.release();
    }

  }

  /**
   * Hands the task to the subclass for sending; false means it could not be sent, and tryExecute
   * marks the task failed.
   */
  protected abstract boolean sendCommand(CommandTask task);

  /**
   * Keeps the FIFO of commands for one channel, guarded by its own monitor. The running command
   * stays at the head until nextCommand removes it. mergeCounts counts the queued commands per
   * positive merge id, so a command is dropped when a later one with the same id is waiting.
   */
  protected static class ChannelQueue
  {

    private final Object LOCK = new Object();
    private final Queue<ClientBridgeCommand> queue = new LinkedList<ClientBridgeCommand>();
    private final HashMap<Integer, Integer> mergeCounts = new HashMap<Integer, Integer>();

    public ClientBridgeCommand nextCommand()
    {
      synchronized (LOCK)
      {
        if (queue.size() > 0)
        {
          // Removes the finished head before looking for the next command.
          removeCommand(queue.peek());
        }
        while (queue.size() > 0)
        {
          ClientBridgeCommand command = queue.peek();
          if (command.getMessageMergeId() > 0)
          {
            // A count above 1 means another command with this id is still queued behind, so this
            // one is dropped. For example, after the head is removed, a queue of B(id 5) and C(id
            // 5) has count 2: B is removed (count 1) and C is returned.
            if (mergeCounts.get(command.getMessageMergeId()) > 1)
            {
              removeCommand(command);
              continue;
            }
          }
          return command;
        }
        return null;
      }
    }

    public boolean enqueue(ClientBridgeCommand command)
    {
      synchronized (LOCK)
      {
        // Tells run whether it must start execution itself: true only if the queue was empty
        // before this add.
        boolean wasEmpty = queue.isEmpty();
        queue.add(command);
        command.setSendDeadline(System.currentTimeMillis());
        incrementMergeCount(command.getMessageMergeId());
        return wasEmpty;
      }
    }

    public boolean isEmpty()
    {
      synchronized (LOCK)
      {
        return queue.isEmpty();
      }
    }

    private void removeCommand(ClientBridgeCommand command)
    {
      decrementMergeCount(command.getMessageMergeId());
      queue.poll();
    }

    private void incrementMergeCount(int messageMergeId)
    {
      // Ids of 0 or less are not counted, so such commands are never merged.
      if (messageMergeId > 0)
      {
        if (!mergeCounts.containsKey(messageMergeId))
        {
          mergeCounts.put(messageMergeId, 1);
        }
        else
        {
          int count = mergeCounts.get(messageMergeId);
          count++;
          mergeCounts.put(messageMergeId, count);
        }
      }
    }

    private void decrementMergeCount(int messageMergeId)
    {
      if (messageMergeId > 0)
      {
        int count = 0;
        // An id with no count is left alone, so a count never goes below zero, and a count that
        // reaches 0 is removed from the map.
        if (!mergeCounts.containsKey(messageMergeId))
        {
          return;
        }
        else
        {
          count = mergeCounts.get(messageMergeId);
          count--;
          if (count > 0)
          {
            mergeCounts.put(messageMergeId, count);
          }
          else
          {
            mergeCounts.remove(messageMergeId);
          }
        }
      }
    }

  }

  /**
   * The subclass decides how the calling thread waits until doneSignal is released.
   */
  protected abstract void pauseOn(Semaphore doneSignal);

}
