/*
 * Exposes a websocket session as a reference-counted task whose public methods take the shared
 * isMonitor, reject calls after release, and delegate to an inner Imp. Imp drains framework events
 * from an event queue into a bounded receive queue, starts asynchronous sends as coroutines
 * limited to ten pending, and reports errors and the peer's close through signals. Its runImpl is
 * the single driver: receive, send completion callbacks and timers reschedule the task, and each
 * run re-derives a chain of flags (halt, send timeout, halting sends, closing the session, close
 * timeout, halting the task) in that order, because each flag reads the ones before it.
 */
package de.galberex.http.ws;

import de.galberex.pb.PbAlert;
import de.galberex.pb.PbAlertable;
import de.galberex.pb.PbArguments;
import de.galberex.pb.PbAsserts;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.PbException;
import de.galberex.pb.PbFieldVar;
import de.galberex.pb.PbFutureResult;
import de.galberex.pb.PbHaltException;
import de.galberex.pb.PbIntPositive;
import de.galberex.pb.PbLongs;
import de.galberex.pb.PbNoExceptCoroutine;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbPendingNoExceptCoroutineList;
import de.galberex.pb.PbSignal;
import de.galberex.pb.PbSignalable;
import de.galberex.pb.PbSimpleFutureResult;
import de.galberex.pb.PbUnreachableCodeError;
import de.galberex.pb.PbVoid;
import de.galberex.pb.rc.PbRcObjectSort;
import de.galberex.pb.rc.PbRcReferences;
import de.galberex.task.AsyncHaltTaskTemplate;
import de.galberex.task.Timer;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.usr.UsrUser;
import de.galberex.xzwo.iri.Iri;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;

/**
 * Public facade over Imp. Every call takes isMonitor, fails once released, and forwards to Imp;
 * sendReadyWait waits outside isMonitor.
 */
public abstract class HttpWsBaseSocket extends AsyncHaltTaskTemplate implements HttpWsSocket {
  /**
   * The Imp is handed to the superclass, which keeps it in the inherited imp field that imp()
   * casts back.
   */
  protected HttpWsBaseSocket(PbRcObjectSort sort, Imp imp) {
    super(sort, imp);
  }

  @Override
  public final PbOptional<UsrUser> initiatingUser() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().initiatingUser();
    }
  }

  @Override
  public final PbOptional<UsrUser> getInitiatingUser() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().getInitiatingUser();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final PbOptional<UsrUser> getUser() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().getUser();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void setUser(PbOptional<UsrUser> user) {
    synchronized (isMonitor) {
      checkReleased();
      imp().setUser(user);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void setUser(UsrUser user) {
    synchronized (isMonitor) {
      checkReleased();
      imp().setUser(user);
    }
  }

  @Override
  public final Iri getIri() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().getIri();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final boolean isReceiveReady() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().isReceiveReady();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void addReceiveReadyAlertable(PbAlertable alertable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().addReceiveReadyAlertable(alertable);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void removeReceiveReadyAlertable(PbAlertable alertable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().removeReceiveReadyAlertable(alertable);
    }
  }

  @Override
  public final PbOptional<HttpWsMessage> receive() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().receive();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final boolean isSendReady()  {
    synchronized (isMonitor) {
      checkReleased();
      return imp().isSendReady();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void sendReadyWait() throws InterruptedException {
    synchronized (isMonitor) {
      checkReleased();
    }
    // Imp.sendReadyWait repeats the release check under the same monitor and then blocks on the
    // send-ready alert without holding it.
    imp().sendReadyWait();
  }

  /** {@inheritDoc} */
  @Override
  public final void addSendReadyAlertable(PbAlertable alertable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().addSendReadyAlertable(alertable);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void removeSendReadyAlertable(PbAlertable alertable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().removeSendReadyAlertable(alertable);
    }
  }

  @Override
  public final PbOptional<PbFutureResult<PbVoid, PbException>> sendBinaryMessage(PbBuffer message) {
    synchronized (isMonitor) {
      checkReleased();
      return imp().sendBinaryMessage(message);
    }
  }

  @Override
  public final PbOptional<PbFutureResult<PbVoid, PbException>> sendTextMessage(String message) {
    synchronized (isMonitor) {
      checkReleased();
      return imp().sendTextMessage(message);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final PbOptional<PbException> getError() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().getError();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void addErrorSignalable(PbSignalable signalable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().addErrorSignalable(signalable);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void removeErrorSignalable(PbSignalable signalable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().removeErrorSignalable(signalable);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final HttpWsCloseState getCloseStateToSend() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().getCloseStateToSend();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void setCloseStateToSend(HttpWsCloseState closeStateToSend) {
    synchronized (isMonitor) {
      checkReleased();
      imp().setCloseStateToSend(closeStateToSend);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final boolean isClosed() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().isClosed();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final PbOptional<HttpWsCloseState> getClosedState() {
    synchronized (isMonitor) {
      checkReleased();
      return imp().getClosedState();
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void addClosedSignalable(PbSignalable signalable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().addClosedSignalable(signalable);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void removeClosedSignalable(PbSignalable signalable) {
    synchronized (isMonitor) {
      checkReleased();
      imp().removeClosedSignalable(signalable);
    }
  }

  /**
   * The cast holds because the only constructor accepts nothing but an Imp for the field it reads.
   */
  private Imp imp() {
    return (Imp) imp;
  }

  /**
   * Fields prefixed fix are set once in the constructor, int fields are working state of runImpl,
   * and ext fields hold what the public getters return; all are read and written under isMonitor
   * except where SendCoroutine uses its own monitor.
   */
  protected static abstract class Imp extends AsyncHaltTaskTemplate.Imp
      implements HttpWsSocket {
    private final Session fixSession;

    private final Iri fixIri;

    private final PbOptional<UsrUser> fixInitiatingUser;

    /**
     * Source of incoming text, binary, close and error events; runImpl is the only consumer.
     */
    private final HttpWsEventQueue intEventQueue;

    /**
     * Once true, runImpl traces and discards every further event without counting it.
     */
    private boolean intCloseEventReceived;

    /**
     * Incremented by each SendCoroutine constructor, which runs only inside the send methods under
     * isMonitor, so ids are unique and increasing within one socket.
     */
    private int intSendId;

    private final PbPendingNoExceptCoroutineList intSendCoroutines;

    /**
     * Accumulates the sent and received counters that getState snapshots; both increments assert
     * against long overflow first.
     */
    private final HttpWsSocketState.Builder intState = HttpWsSocketState.Builder.newInstance();

    /**
     * Becomes true once the task is halting and never returns to false, because its recompute
     * starts from the current value and only ever raises it.
     */
    private final PbFieldVar<Boolean> intHalt = PbFieldVar.newInstance();

    private final PbFieldVar<Boolean> intSendTimeoutEnabled = PbFieldVar.newInstance();

    private final Timer intSendTimeoutTimer = isTask.newTimer();

    private final PbFieldVar<Boolean> intSendCoroutinesHalt = PbFieldVar.newInstance();

    private final PbFieldVar<Boolean> intCloseSession = PbFieldVar.newInstance();

    private final PbFieldVar<Boolean> intCloseTimeoutEnabled = PbFieldVar.newInstance();

    private final Timer intCloseTimeoutTimer = isTask.newTimer();

    private final PbFieldVar<Boolean> intHaltTask = PbFieldVar.newInstance();

    /**
     * Bounded hand-off to callers of receive; when it is full, runImpl stops pulling events so
     * back-pressure reaches the event queue.
     */
    private final HttpWsMessageQueue extReceiveQueue = HttpWsMessageQueue.newInstance();

    /**
     * Set while another send can be accepted; cleared by a send that fills the pending list and
     * set again by runImpl when a slot frees.
     */
    private final PbAlert extSendReadyAlert = PbAlert.newInstance();

    /**
     * Owns its own reference, released on replacement in setUser or in onReleaseImpl.
     */
    private PbOptional<UsrUser> extUser;

    private HttpWsSocketState extState;

    /**
     * Keeps only the first error event; later errors are traced but neither stored nor signalled.
     */
    private PbOptional<PbException> extError = PbOptional.empty();

    private final PbSignal extErrorSignal = PbSignal.newInstance();

    /**
     * Status code and optional reason used when this side closes the session in runImpl.
     */
    private HttpWsCloseState extCloseStateToSend = HttpWsCloseState.getDefaultInstance();

    /**
     * Filled from the peer's close event; empty until one arrives.
     */
    private PbOptional<HttpWsCloseState> extClosedState = PbOptional.empty();

    private final PbSignal extClosedSignal = PbSignal.newInstance();

    /**
     * The alert starts set because the pending-send list is empty and can accept a send.
     */
    protected Imp(PbRcObjectSort sort, Class<?> clazz, Iri iri, Session session,
        HttpWsEventQueue eventQueue, PbOptional<UsrUser> initiatingUser,
        TraceAnchorFactory anchorFactory) {
      super(sort, clazz, anchorFactory);
      PbArguments.checkNotNull(iri, "iri");
      PbArguments.checkNotNull(session, "session");
      PbArguments.checkNotNull(eventQueue, "eventQueue");
      PbArguments.checkNotNull(initiatingUser, "initiatingUser");

      fixSession = session;
      // The initiating user is retained twice, once for fixInitiatingUser and once for extUser,
      // and onReleaseImpl cleans up both references.
      fixInitiatingUser = PbRcReferences.retain(initiatingUser);
      extUser = PbRcReferences.retain(fixInitiatingUser);
      extSendReadyAlert.set();

      fixIri = iri;
      intEventQueue = eventQueue;
      // At most 10 sends may be pending at the same time
      intSendCoroutines = PbPendingNoExceptCoroutineList.newInstance(PbIntPositive.valueOf(10));
    }

    /**
     * Returns the held reference without retaining it, unlike getInitiatingUser, so the caller
     * must not clean it up.
     */
    @Override
    public final PbOptional<UsrUser> initiatingUser() {
      synchronized (isMonitor) {
        checkReleased();
        return fixInitiatingUser;
      }
    }

    @Override
    public final PbOptional<UsrUser> getInitiatingUser() {
      synchronized (isMonitor) {
        checkReleased();
        // The caller receives its own retained reference and is responsible for cleaning it up.
        return PbRcReferences.retain(fixInitiatingUser);
      }
    }

    /** {@inheritDoc} */
    @Override
    public final PbOptional<UsrUser> getUser() {
      synchronized (isMonitor) {
        checkReleased();
        return extUser;
      }
    }

    /** {@inheritDoc} */
    @Override
    public final void setUser(PbOptional<UsrUser> user) {
      // Retaining the new user before cleaning up the old one keeps the count from dropping to
      // zero in between when the same user is passed again.
      PbArguments.checkNotNull(user, "user");
      synchronized (isMonitor) {
        checkReleased();
        PbOptional<UsrUser> oldUser = extUser;
        extUser = PbRcReferences.retain(user);
        PbRcReferences.cleanup(oldUser);
      }
    }

    /** {@inheritDoc} */
    @Override
    public final void setUser(UsrUser user) {
      // Wraps the user and goes through the optional overload, so the null check and reference
      // handling live in one place.
      setUser(PbOptional.of(user));
    }

    /** {@inheritDoc} */
    @Override
    public final Iri getIri() {
      synchronized (isMonitor) {
        checkReleased();
        return fixIri;
      }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isReceiveReady() {
      synchronized (isMonitor) {
        checkReleased();
        return extReceiveQueue.canPoll();
      }
    }

    /** {@inheritDoc} */
    @Override
    public final void addReceiveReadyAlertable(PbAlertable alertable) {
      synchronized (isMonitor) {
        checkReleased();
        extReceiveQueue.addCanPollAlertable(alertable);
      }
    }

    /** {@inheritDoc} */
    @Override
    public final void removeReceiveReadyAlertable(PbAlertable alertable) {
      synchronized (isMonitor) {
        checkReleased();
        extReceiveQueue.removeCanPollAlertable(alertable);
      }
    }

    /** {@inheritDoc} */
    @Override
    public final PbOptional<HttpWsMessage> receive() {
      synchronized (isMonitor) {
        checkReleased();
        // Running the loop right after polling lets the freed slot pull the next pending event,
        // and asserts the closed signal once the last message after a close event has been taken.
        PbOptional<HttpWsMessage> message = extReceiveQueue.poll();
        runImpl();
        return message;
      }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isSendReady() {
      synchronized (isMonitor) {
        checkReleased();
        return extSendReadyAlert.isSet();
      }
    }

    /** {@inheritDoc} */
    @Override
    public final void sendReadyWait() throws InterruptedException {
      synchronized (isMonitor) {
        checkReleased();
      }
      // Waits outside the monitor: the run that sets the alert needs it.
      extSendReadyAlert.waitSet();
    }

    /** {@inheritDoc} */
    @Override
    public final void addSendReadyAlertable(PbAlertable alertable) {
      synchronized (isMonitor) {
        checkReleased();
        extSendReadyAlert.addAlertable(alertable);
      }
    }

    /** {@inheritDoc} */
    @Override
    public final void removeSendReadyAlertable(PbAlertable alertable) {
      synchronized (isMonitor) {
        checkReleased();
        extSendReadyAlert.removeAlertable(alertable);
      }
    }

    /** {@inheritDoc} */
    @Override
    public final PbOptional<PbFutureResult<PbVoid, PbException>> sendBinaryMessage(PbBuffer message) {
      PbArguments.checkNotNull(message, "message");

      synchronized (isMonitor) {
        checkReleased();
        // With ten sends pending, the eleventh call returns empty instead of blocking; callers can
        // wait with sendReadyWait or an alertable.
        if (!intSendCoroutines.canAdd()) {
          return PbOptional.empty();
        }

        SendCoroutine sendCoroutine = new SendCoroutine(HttpWsBinaryMessage.newInstance(message));
        PbAsserts.assertTrue(intSendCoroutines.add(sendCoroutine), "intSendCoroutines.add(sendCoroutine)");
        // Clears send readiness as soon as this send fills the list, e.g. on the tenth pending
        // send, so isSendReady matches canAdd.
        if (!intSendCoroutines.canAdd()) {
          extSendReadyAlert.unset();
        }
        // The send only starts when runImpl calls processAll, so the task must be scheduled here.
        isTask.schedule();
        return PbOptional.of(sendCoroutine.getSendResult());
      }
    }

    /** {@inheritDoc} */
    @Override
    public final PbOptional<PbFutureResult<PbVoid, PbException>> sendTextMessage(String message) {
      PbArguments.checkNotNull(message, "message");

      synchronized (isMonitor) {
        checkReleased();
        if (!intSendCoroutines.canAdd()) {
          return PbOptional.empty();
        }

        SendCoroutine sendCoroutine = new SendCoroutine(HttpWsTextMessage.newInstance(message));
        PbAsserts.assertTrue(intSendCoroutines.add(sendCoroutine), "intSendCoroutines.add(sendCoroutine)");
        if (!intSendCoroutines.canAdd()) {
          extSendReadyAlert.unset();
        }
        isTask.schedule();
        return PbOptional.of(sendCoroutine.getSendResult());
      }
    }

    /**
     * Starts one asynchronous write on its first process call and completes with the write's
     * outcome; its result future is what the send methods return.
     */
    private final class SendCoroutine extends PbNoExceptCoroutine<PbVoid> {
      private final int fixSendId;

      private final HttpWsMessage fixMessage;

      private boolean intSendDone;

      /**
       * Serialises the framework's write callbacks with releaseImpl, so exactly one of success,
       * failure or abort sets the future.
       */
      private final Object intSendMonitor = new Object();

      private final PbSimpleFutureResult<PbVoid, PbException> extSendResult;

      public SendCoroutine(HttpWsMessage message) {
        PbArguments.checkNotNull(message, "message");

        extSendResult = PbSimpleFutureResult.newInstance();
        fixSendId = intSendId++;
        fixMessage = message;
      }

      public PbFutureResult<PbVoid, PbException> getSendResult() {
        return extSendResult;
      }

      /** {@inheritDoc} */
      protected void processImpl() {
        final String trsMethod = "processImpl";
        // The first call starts the write and later calls only check the future, so the message is
        // handed to the session once.
        if (!intSendDone) {
          if (fixMessage.isBinary()) {
            HttpWsBinaryMessage binaryMessage = fixMessage.asBinary();
            isTrs.appendFmt(getClass(), trsMethod, "Sending binary message... ID: %d, Size: %d", fixSendId,
                binaryMessage.getMessage().size());
            fixSession.getRemote().sendBytes(binaryMessage.getMessage().toByteBuffer(), new WriteCallbackImpl());
          } else if (fixMessage.isText()) {
            HttpWsTextMessage textMessage = fixMessage.asText();
            isTrs.appendFmt(getClass(), trsMethod, "Sending text message... ID: %d, Length: %d", fixSendId,
                textMessage.getMessage().length());
            fixSession.getRemote().sendString(textMessage.getMessage(), new WriteCallbackImpl());
          } else {
            throw new PbUnreachableCodeError();
          }
          intSendDone = true;
        }

        // Still waiting for the write: returns to be processed again after a callback schedules
        // the task, unless the task is halting, in which case the coroutine ends with a halt
        // exception.
        if (!extSendResult.isEnd()) {
          if (extHalt) {
            setHaltException();
          }
          return;
        }
        // Completes only after the future has ended, whether by success, failure or abort.
        setResult(PbVoid.getInstance());
      }

      /** {@inheritDoc} */
      protected boolean releaseImpl() {
        final String trsMethod = "releaseImpl";
        synchronized (intSendMonitor) {
          if (!extSendResult.isEnd()) {
            if (fixMessage.isBinary()) {
              isTrs.appendFmtNotable(getClass(), trsMethod, "Sending binary message aborted. ID: %d", fixSendId);
            } else if (fixMessage.isText()) {
              isTrs.appendFmtNotable(getClass(), trsMethod, "Sending text message aborted. ID: %d", fixSendId);
            } else {
              throw new PbUnreachableCodeError();
            }

            // Set an exception, but only if no other result was already set
            extSendResult.setException(PbHaltException.newInstance());
          }
        }

        return true;
      }

      private final class WriteCallbackImpl implements WriteCallback {
        /** {@inheritDoc} */
        public void writeSuccess() {
          final String trsMethod = "writeSuccess";
          synchronized (intSendMonitor) {
            // The future may already have ended through releaseImpl; the late callback then
            // changes nothing.
            if (extSendResult.isEnd()) {
              return;
            }

            if (fixMessage.isBinary()) {
              isTrs.appendFmt(getClass(), trsMethod, "Sending binary message successful. ID: %d", fixSendId);
            } else if (fixMessage.isText()) {
              isTrs.appendFmt(getClass(), trsMethod, "Sending text message successful. ID: %d", fixSendId);
            } else {
              throw new PbUnreachableCodeError();
            }

            extSendResult.set(PbVoid.getInstance());
            PbLongs.assertAddOk(intState.getMessagesSent(), "intState.getMessagesSent()", 1, "1");
            intState.setMessagesSent(intState.getMessagesSent() + 1);
            // Wakes runImpl so processAll sees the ended future, completes the coroutine and frees
            // its slot.
            isTask.schedule();
          }
        }

        /** {@inheritDoc} */
        public void writeFailed(Throwable e) {
          final String trsMethod = "writeFailed";

          synchronized (intSendMonitor) {
            if (extSendResult.isEnd()) {
              return;
            }

            if (fixMessage.isBinary()) {
              isTrs.appendFmtExceptionNotable(getClass(), trsMethod, "Sending binary message failed. ID: %d", e,
                  fixSendId);
              extSendResult.setException(PbException.newInstance("Sending binary message failed.", e));
            } else if (fixMessage.isText()) {
              isTrs.appendFmtExceptionNotable(getClass(), trsMethod, "Sending text message failed. ID: %d", e,
                  fixSendId);
              extSendResult.setException(PbException.newInstance("Sending text message failed.", e));
            } else {
              throw new PbUnreachableCodeError();
            }

            isTask.schedule();
          }
        }
      };
    }

    public final void setSendCompleted() {
    }

    /**
     * Builds a fresh snapshot of the counters on each call and also keeps it in extState.
     */
    public final HttpWsSocketState getState() {
      synchronized (isMonitor) {
        checkReleased();
        // Built on every call, so the counts are current.
        extState = intState.build();
        return extState;
      }
    }

    @Override
    public final PbOptional<PbException> getError() {
      synchronized (isMonitor) {
        checkReleased();
        return extError;
      }
    }

    @Override
    public final void addErrorSignalable(PbSignalable signalable) {
      synchronized (isMonitor) {
        checkReleased();
        extErrorSignal.addSignalable(signalable);
      }
    }

    @Override
    public final void removeErrorSignalable(PbSignalable signalable) {
      synchronized (isMonitor) {
        checkReleased();
        extErrorSignal.removeSignalable(signalable);
      }
    }

    @Override
    public final HttpWsCloseState getCloseStateToSend() {
      synchronized (isMonitor) {
        checkReleased();
        return this.extCloseStateToSend;
      }
    }

    @Override
    public final void setCloseStateToSend(HttpWsCloseState closeStateToSend) {
      synchronized (isMonitor) {
        checkReleased();
        this.extCloseStateToSend = closeStateToSend;
      }
    }

    @Override
    public final boolean isClosed() {
      synchronized (isMonitor) {
        checkReleased();
        // Asserted by runImpl only after the peer's close event arrived and every message before
        // it has been received.
        return extClosedSignal.isAsserted();
      }
    }

    @Override
    public final PbOptional<HttpWsCloseState> getClosedState() {
      synchronized (isMonitor) {
        checkReleased();
        return extClosedState;
      }
    }

    @Override
    public final void addClosedSignalable(PbSignalable signalable) {
      synchronized (isMonitor) {
        checkReleased();
        this.extClosedSignal.addSignalable(signalable);
      }
    }

    @Override
    public final void removeClosedSignalable(PbSignalable signalable) {
      synchronized (isMonitor) {
        checkReleased();
        this.extClosedSignal.removeSignalable(signalable);
      }
    }

    /**
     * Registers the task for new events before the first run, so events that arrive later schedule
     * it again.
     */
    protected final void startImpl() {
      intEventQueue.addCanPollAlertable(isTask.asAlertable());
      runImpl();
    }

    /**
     * Only flags intHalt for recomputation; runImpl performs the actual halting steps.
     */
    protected final void onHaltCustomImpl() {
      intHalt.obsolete();
    }

    /**
     * Drains events while the receive queue has room, or while halting, when received messages are
     * dropped, then advances pending sends and the flag chain.
     */
    protected final void runImpl() {
      final String trsMethod = "runImpl";
      while (true) {
        // A full receive queue stops draining unless the task is halting, when events are still
        // consumed so a close event can be reached.
        if (!extReceiveQueue.canOffer() && !extHalt) {
          break;
        }

        PbOptional<HttpWsEvent> event = intEventQueue.poll();
        if (!event.isPresent()) {
          // The alertable is registered again each time the queue runs dry, so the next event
          // reschedules the task.
          intEventQueue.addCanPollAlertable(isTask.asAlertable());
          break;
        }

        if (intCloseEventReceived) {
          isTrs.setNotable();
          isTrs.appendFmt(getClass(), trsMethod, "Unexpected event received. Event: %s", event.get().getType());
          continue;
        }

        // Every event before the close event counts as received, including the close and error
        // events themselves.
        PbLongs.assertAddOk(intState.getMessagesReceived(), "intState.getMessagesReceived()", 1, "1");
        intState.setMessagesReceived(intState.getMessagesReceived() + 1);
        if (event.get() instanceof HttpWsTextMessageEvent) {
          HttpWsTextMessageEvent eventCasted = (HttpWsTextMessageEvent) event.get();
          isTrs.appendFmtBuffer(getClass(), trsMethod, "Text message received. Length: %d", eventCasted.getMessage(),
              true, eventCasted.getMessage().length());
          // While halting, message events are counted and traced but not queued for receive.
          if (!extHalt) {
            extReceiveQueue.offer(HttpWsTextMessage.newInstance(eventCasted.getMessage()));
          }
        } else if (event.get() instanceof HttpWsBinaryMessageEvent) {
          HttpWsBinaryMessageEvent eventCasted = (HttpWsBinaryMessageEvent) event.get();
          isTrs.appendFmt(getClass(), trsMethod, "Binary message received. Bytes: %d",
              eventCasted.getMessage().size());
          if (!extHalt) {
            extReceiveQueue.offer(HttpWsBinaryMessage.newInstance(eventCasted.getMessage()));
          }
        } else if (event.get() instanceof HttpWsCloseEvent) {
          HttpWsCloseEvent eventCasted = (HttpWsCloseEvent) event.get();
          isTrs.appendFmt(getClass(), trsMethod, "Close event received. Status code: %d, Reason: %s",
              eventCasted.getStatusCode().intValue(), eventCasted.getReason());
          // The close event records the peer's status and reason and flags the close-timeout and
          // halt-task decisions for recomputation.
          intCloseEventReceived = true;
          extClosedState = PbOptional.of(HttpWsCloseState.newInstance(eventCasted.getStatusCode(),
              PbOptional.of(eventCasted.getReason())));
          intCloseTimeoutEnabled.obsolete();
          intHaltTask.obsolete();
        } else if (event.get() instanceof HttpWsErrorEvent) {
          HttpWsErrorEvent eventCasted = (HttpWsErrorEvent) event.get();
          isTrs.setNotable();
          isTrs.appendException(getClass(), trsMethod, "Error event received.", eventCasted.getError());
          // Only the first error is stored and signalled; later ones are only traced.
          if (!extError.isPresent()) {
            extError = PbOptional.of(eventCasted.getError());
            extErrorSignal.setAsserted();
          }
        } else {
          throw new PbUnreachableCodeError();
        }
      }

      // When a caller frees space in a full receive queue, the task is scheduled to resume
      // draining.
      extReceiveQueue.addCanOfferAlertable(isTask.asAlertable());
      // The closed signal waits until the receive queue is empty, so callers see every message
      // that came before the close.
      if (!extClosedSignal.isAsserted()
          && intCloseEventReceived
          && extReceiveQueue.isEmpty()) {
        extClosedSignal.setAsserted();
      }

      // Pass messages to framework, start asynchronous send over websocket
      boolean sendCoroutinesEmpty = intSendCoroutines.isEmpty();
      intSendCoroutines.processAll();
      // Restores send readiness as soon as a slot is free, undoing the unset from the send
      // methods.
      if (intSendCoroutines.canAdd()) {
        extSendReadyAlert.set();
      }
      if (sendCoroutinesEmpty != intSendCoroutines.isEmpty()) {
        intSendTimeoutEnabled.obsolete();
        intCloseSession.obsolete();
        intHaltTask.obsolete();
      }

      // Subclass hook placed after send processing and before the halt chain, for deriving further
      // flags in the same run.
      onProcessFurtherFieldVarsImpl();

      // An uninitialised flag counts as false; once halting, it goes to true and stays there, and
      // its change triggers the rest of the chain.
      if (intHalt.updateNeeded()) {
        boolean newValue = intHalt.isInitialized() ? intHalt.getValue() : false;
        if (extHalt) {
          newValue = true;
        }
        if (intHalt.update(newValue)) {
          isTrs.setProperty("halt", intHalt.getValue());

          intSendTimeoutEnabled.obsolete();
          intCloseSession.obsolete();
          intHaltTask.obsolete();
        }
      }

      if (intSendTimeoutEnabled.updateNeeded()) {
        // While halting with sends still pending, the pending sends get five seconds to finish;
        // when that changes, the timer is started or cancelled.
        boolean newValue = !intSendCoroutines.isEmpty() && intHalt.getValue();
        if (intSendTimeoutEnabled.update(newValue)) {
          isTrs.setProperty("sendTimeoutEnabled", intSendTimeoutEnabled.getValue());
          if (intSendTimeoutEnabled.getValue()) {
            intSendTimeoutTimer.schedule(5, TimeUnit.SECONDS);
          } else {
            intSendTimeoutTimer.unschedule();
          }

          intSendCoroutinesHalt.obsolete();
        }
      }
      // A send timer that was started and is no longer scheduled counts as elapsed, and triggers
      // the next step even if nothing else changed.
      if (intSendTimeoutEnabled.getValue() && !intSendTimeoutTimer.isScheduled()) {
        // The send timeout has elapsed, the pending sends get halted
        intSendCoroutinesHalt.obsolete();
      }

      if (intSendCoroutinesHalt.updateNeeded()) {
        // Becomes true after the send timeout elapses and stays true; the pending-send list is
        // then told to halt, so each coroutine sees the halt and ends.
        boolean newValue = intSendCoroutinesHalt.isInitialized() ? intSendCoroutinesHalt.getValue() : false;
        if (intSendTimeoutEnabled.getValue() && !intSendTimeoutTimer.isScheduled()) {
          newValue = true;
        }
        if (intSendCoroutinesHalt.update(newValue)) {
          isTrs.setProperty("sendCoroutinesHalt", intSendCoroutinesHalt.getValue());
          if (intSendCoroutinesHalt.getValue()) {
            intSendCoroutines.setHalt();
            isTask.schedule();
          }
        }
      }

      // Closes the session exactly once, when the task is halting and no send is pending any more.
      if (intCloseSession.updateNeeded()) {
        boolean newValue = intCloseSession.isInitialized() ? intCloseSession.getValue() : false;
        if (intSendCoroutines.isEmpty() && intHalt.getValue()) {
          newValue = true;
        }
        if (intCloseSession.update(newValue)) {
          isTrs.setProperty("closeSession", intCloseSession.getValue());
          if (intCloseSession.getValue()) {
            isTrs.appendFmt(getClass(), trsMethod, "Closing websocket session. Status code: %s, Reason: %s",
                extCloseStateToSend.getStatusCode(), extCloseStateToSend.getReason().toString("-"));
            // An absent reason is passed to the session's close as null.
            fixSession.close(extCloseStateToSend.getStatusCode().intValue(),
                extCloseStateToSend.getReason().orElse(null));
            intCloseTimeoutEnabled.obsolete();
          }
        }
      }

      if (intCloseTimeoutEnabled.updateNeeded()) {
        // After this side closes, the peer gets three seconds to answer with its own close event;
        // if it already answered, no timer is started.
        boolean newValue = intCloseSession.getValue() && !intCloseEventReceived;
        if (intCloseTimeoutEnabled.update(newValue)) {
          isTrs.setProperty("closeTimeoutEnabled", intCloseTimeoutEnabled.getValue());
          if (intCloseTimeoutEnabled.getValue()) {
            intCloseTimeoutTimer.schedule(3, TimeUnit.SECONDS);
          } else {
            intCloseTimeoutTimer.unschedule();
          }

          intHaltTask.obsolete();
        }
      }
      // An elapsed close timer triggers the halt-task decision even if no other flag changed in
      // this run.
      if (intCloseTimeoutEnabled.getValue() && !intCloseTimeoutTimer.isScheduled()) {
        intHaltTask.obsolete();
      }

      // The task halts once halting with no pending sends and either the peer's close event has
      // arrived or the close timer has run out; for example, a peer that never answers ends the
      // task three seconds after the session was closed.
      if (intHaltTask.updateNeeded()) {
        boolean newValue = intHaltTask.isInitialized() ? intHaltTask.getValue() : false;
        if (((intCloseTimeoutEnabled.getValue() && !intCloseTimeoutTimer.isScheduled()) || intCloseEventReceived)
            && intSendCoroutines.isEmpty() && intHalt.getValue()) {
          newValue = true;
        }
        if (intHaltTask.update(newValue)) {
          if (intHaltTask.getValue()) {
            // The subclass hook runs before haltTask, while the socket's state is still intact.
            onHaltTaskImpl();
            haltTask();
          }
        }
      }

    }

    /**
     * Subclass hook called once, right before the task is halted.
     */
    protected void onHaltTaskImpl() {
    }

    /**
     * Subclass hook called on each run of runImpl between send processing and the halt chain.
     */
    protected void onProcessFurtherFieldVarsImpl() {
    }

    /**
     * Subclass hook called first in onReleaseImpl, before the user references and timers are
     * cleaned up.
     */
    protected void onBaseSocketReleaseImpl() {
    }

    /** {@inheritDoc} */
    @Override
    protected final void onReleaseImpl() {
      onBaseSocketReleaseImpl();
      PbRcReferences.cleanup(fixInitiatingUser);
      PbRcReferences.cleanup(intSendTimeoutTimer);
      PbRcReferences.cleanup(intCloseTimeoutTimer);
      PbRcReferences.cleanup(extUser);
    }
  }
}
