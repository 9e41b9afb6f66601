package de.galberex.http.ws;

import com.google.gwt.core.shared.GwtIncompatible;

import de.galberex.pb.PbAlertable;
import de.galberex.pb.PbBuffer;
import de.galberex.pb.PbException;
import de.galberex.pb.PbFutureResult;
import de.galberex.pb.PbOptional;
import de.galberex.pb.PbSignalable;
import de.galberex.pb.PbVoid;
import de.galberex.pb.rc.PbRcObject;
import de.galberex.trace.TraceAnchorFactory;
import de.galberex.usr.UsrUser;
import de.galberex.xzwo.iri.Iri;

/**
 * {@code HttpWsSocket} is the abstract parent type of any websocket which can be established from
 * the client and the server.
 */
public interface HttpWsSocket
extends PbRcObject {
	
	/**
	 * Completes the specified trace anchor factory with the content to identify this websocket.
	 * @param anchorFactory
	 *        the anchor factory.
	 */
	public abstract void completeAnchor(TraceAnchorFactory anchorFactory);
	
	/**
	 * Returns the initiating user.
	 * @return
	 *         the initiating user or not present.
	 */
	public abstract PbOptional<UsrUser> initiatingUser();
	
	/**
	 * Returns the initiating user.
	 * @return
	 *         the initiating user or not present.
	 */
	public abstract PbOptional<UsrUser> getInitiatingUser();
	
	/**
	 * Returns the user.
	 * @return
	 *         the user.
	 */
	public abstract PbOptional<UsrUser> getUser();
	
	/**
	 * Sets the user.
	 * @param usr
	 *        the user or not present.
	 */
	public abstract void setUser(PbOptional<UsrUser> usr);
	
	/**
	 * Sets the user.
	 * @param usr
	 *        the user.
	 */
	public abstract void setUser(UsrUser usr);
	
	/**
	 * Returns the Iri.
	 * @return
	 *         the Iri.
	 */
	public abstract Iri getIri();
	
	/**
	 * Checks if a message or event is ready to receive.
	 * @return
	 *         {@code true} if a message is ready to receive; {@code false} if no message is
	 *         currently ready to receive.
	 */
	public abstract boolean isReceiveReady();
	
	/**
	 * Adds an alertable which is alerted when the socket is ready to receive.
	 * @param alertable
	 *        the alertable.
	 */
	public abstract void addReceiveReadyAlertable(PbAlertable alertable);
	
	/**
	 * Removes an alertable which is alerted when the socket is ready to receive.
	 * @param alertable
	 *        the alertable.
	 */
	public abstract void removeReceiveReadyAlertable(PbAlertable alertable);
	
	/**
	 * Receives the next message or event.
	 * @return
	 *         the message or absent optional if no message is available.
	 */
	public abstract PbOptional<HttpWsMessage> receive();
	
	/**
	 * Checks if a message is ready to send.
	 * @return
	 *         {@code true} if a message is ready to send; {@code false} if no message is currently
	 *         ready to send.
	 */
	public abstract boolean isSendReady();
	
	/**
	 * Waits until a message could be send.
	 * @throws InterruptedException
	 *         if interrupted while waiting.
	 */
	@GwtIncompatible
	public abstract void sendReadyWait()
			throws InterruptedException;
	
	/**
	 * Adds an alertable which is alerted when the socket is ready to send a message.
	 * @param alertable
	 *        the alertable.
	 */
	public abstract void addSendReadyAlertable(PbAlertable alertable);
	
	/**
	 * Removes an alertable which is alerted when the socket is ready to send a message.
	 * @param alertable
	 *        the alertable.
	 */
	public abstract void removeSendReadyAlertable(PbAlertable alertable);
	
	/**
	 * Sends the specified binary message via this socket.
	 * @param data
	 *        the data of the binary message.
	 * @return
	 *         the optional future result to receive the result of the send operation or an absent
	 *         optional if the socket is not ready to send (check via {@link #isSendReady()}).
	 */
	public abstract PbOptional<PbFutureResult<PbVoid, PbException>> sendBinaryMessage(PbBuffer data);
	
	/**
	 * Sends the specified text message via this socket.
	 * @param data
	 *        the data of the text message.
	 * @return
	 *         the optional future result to receive the result of the send operation or an absent
	 *         optional if the socket is not ready to send (check via {@link #isSendReady()}).
	 */
	public abstract PbOptional<PbFutureResult<PbVoid, PbException>> sendTextMessage(String data);
	
	/**
	 * Returns the error or an absent optional if there is no error.
	 * @return
	 *         the error or an absent optional if there is none.
	 */
	public abstract PbOptional<PbException> getError();
	
	/**
	 * Adds a signalable which is signaled when an error is available.
	 * @param signalable
	 *        the signalable.
	 */
	public abstract void addErrorSignalable(PbSignalable signalable);
	
	/**
	 * Removes a signalable which is signaled when an error is available.
	 * @param signalable
	 *        the signalable.
	 */
	public abstract void removeErrorSignalable(PbSignalable signalable);
	
	/**
	 * Returns the close state which shall be send to the peer.
	 * @return
	 *         the close state to send.
	 */
	public abstract HttpWsCloseState getCloseStateToSend();
	
	/**
	 * Sets the close state which shall be send to the peer.
	 * @param closeState
	 *        the close state to send.
	 */
	public abstract void setCloseStateToSend(HttpWsCloseState closeState);
	
	/**
	 * Checks if the socket is closed.
	 * @return
	 *         {@code true} if the socket was closed; {@code false} if the socket have not been
	 *         closed.
	 */
	public abstract boolean isClosed();
	
	/**
	 * Returns the closed state.
	 * @return
	 *         the closed state or an optional without value.
	 */
	public abstract PbOptional<HttpWsCloseState> getClosedState();
	
	/**
	 * Adds a signalable which is signaled when the socket is closed.
	 * @param signalable
	 *        the signalable.
	 */
	public abstract void addClosedSignalable(PbSignalable signalable);
	
	/**
	 * Removes a signalable which is signaled when the socket is closed.
	 * @param signalable
	 *        the signalable.
	 */
	public abstract void removeClosedSignalable(PbSignalable signalable);
}
