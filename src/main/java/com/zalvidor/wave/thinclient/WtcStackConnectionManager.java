/*
 * Runs one client connection on its own thread. It first resolves the stack's server URIs into
 * proxy addresses, using wtcp URIs directly and http/https URIs through the locator, then opens a
 * TCP socket to the first address that accepts, optionally sends a key exchange request, and
 * finally loops reading bytes into pooled messages until each one is complete. Completed incoming
 * messages and outgoing messages are queued as work items to one worker thread, which numbers,
 * byte-orders, encrypts and writes outgoing messages, and decrypts, filters and dispatches
 * received ones. The socket, the worker reference and the exit reason are guarded by syncObject,
 * and the first recorded exit reason decides whether shutdown runs in error. startup must have
 * created the worker before send is called, because send enqueues on that worker.
 */
package com.zalvidor.wave.thinclient;

import com.zalvidor.wave.thinclient.kexcrypto.WtcKexCryptoBase;
import com.zalvidor.wave.thinclient.kexcrypto.WtcKexCryptoClient;
import com.zalvidor.wave.thinclient.logging.WtcLog;
import com.zalvidor.wave.thinclient.logging.WtcLogPlatform;
import com.zalvidor.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.zalvidor.wave.thinclient.net.WtcNetworkExceptionPlatform;
import com.zalvidor.wave.thinclient.net.WtcSocket;
import com.zalvidor.wave.thinclient.net.WtcSocketExceptionPlatform;
import com.zalvidor.wave.thinclient.net.WtcSocketPlatform;
import com.zalvidor.wave.thinclient.net.WtcSocketTimeoutException;
import com.zalvidor.wave.thinclient.net.WtcUri;
import com.zalvidor.wave.thinclient.protocol.WtcpMessage;
import com.zalvidor.wave.thinclient.protocol.WtcpMessagePool;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpHeader;
import com.zalvidor.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.zalvidor.wave.thinclient.util.IWtcMemoryStream;
import com.zalvidor.wave.thinclient.util.IntegerPlatform;
import com.zalvidor.wave.thinclient.util.WtcArrayBlockingQueue;
import com.zalvidor.wave.thinclient.util.WtcArrayQueue;
import com.zalvidor.wave.thinclient.util.WtcString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * Runs as its own thread through run, and also serves as the timeout listener handed to its
 * message filter, so a request whose response never arrives tears the connection down through
 * disconnect.
 */
public class WtcStackConnectionManager extends Thread implements WtcMessageFilter.IRequestTxResponseRxTimeoutListener {
	private static final String TAG = WtcLog.TAG(WtcStackConnectionManager.class);
	
	/*============================================================================*/
	/* fields */
	// Classes/Objects
	private final WtcStack stack;
	/**
	 * Taken from the stack rather than created here, so the counters updated in this class
	 * (locator, proxy connect, TX, disconnects) are the same object the listener receives in
	 * onDisconnected.
	 */
	private final WtcConnectionStatistics connectionStatistics;
	/**
	 * Supplies every message, incoming and outgoing; the worker returns a message here only after
	 * its work item has finished without an exception.
	 */
	private final WtcpMessagePool messagePool;
	/**
	 * Builds the key exchange request, processes the response, and encrypts or decrypts payloads,
	 * each time receiving the extended sequence number that belongs to the message.
	 */
	private final WtcKexCryptoClient kexCryptoClient;
	/**
	 * When this is 0, run sends no key exchange, send does not refuse messages that need
	 * encryption, and send failures are labelled network-order only.
	 */
	private final int kexSize;
	/**
	 * start is called for each outgoing message in prepareToSend and cancel for each received one;
	 * expired requests come back through onRequestTxResponseRxTimeout.
	 */
	private final WtcMessageFilter messageFilter;
	/**
	 * Dedicated media worker threads are not used; all media is handled by threadWorkerMainProcessTx.
	 */
	private final boolean dedicatedMediaThreads = false;
	// Threads
	private ThreadWorker threadWorkerMainProcessTx;
	private ThreadWorker threadWorkerMediaRx;
	private ThreadWorker threadWorkerMediaTx;
	// Message Tracing
	public boolean traceMessageMediaRx = false;
	public boolean traceMessageMediaTx = false;
	public boolean traceKeyExchange = false; // traces Key Exchange messages
	/**
	 * When logging is enabled, each message is hex-dumped twice: once as bytes on the socket
	 * (labelled encrypted) and once before encryption or after decryption (labelled decrypted).
	 */
	public boolean traceMessageRawBytes = false; // traces raw bytes received/transmitted over the network
	public boolean traceMessageRawBytesAfterSessionOpen = false;
	/**
	 * Header lines are written in onMessageReceived for RX and in sendToSocket for TX.
	 */
	public boolean traceMessageHeaders = false; // traces message headers
	// Exiting
	private final Object syncObject = new Object();
	/**
	 * Kept separate from exitReason so that a first disconnect with a null reason still counts as
	 * set and blocks later reasons from replacing it.
	 */
	private boolean exitReasonSet = false;
	private Exception exitReason = null;

	/**
	 * Remote address of the connected socket, set in startup; run counts a proxy disconnect only
	 * when it is non-null, which means a connection was made.
	 */
	private WtcInetSocketAddressPlatform proxyAddress;
	/**
	 * adjustFields stamps the current value and then increments it, so the first outgoing message
	 * carries extended number 0.
	 */
	private long lastTXedWtcpSequenceNumberExtended;
	/**
	 * Written only inside send while syncObject is held; its value is copied into the control
	 * subheader and returned to the caller.
	 */
	private int lastTXingWtcpControlTransactionId;
	/**
	 * The control and media counters are pre-incremented in adjustFields, so the first message of
	 * each kind carries 1 before normalization, unlike the header counter above.
	 */
	private long lastTXedWtcpControlSequenceNumber;
	private long lastTXedWtcpMediaSequenceNumber;

	/**
	 * Set by startup and cleared by shutdown, both under syncObject; while it is null, send drops
	 * non-media messages without error.
	 */
	private WtcSocket socketTcp;

	/*============================================================================*/
	/* constructor */
	public WtcStackConnectionManager(WtcStack stack, int priority, int kexSize) {
		// The priority set below is also the base from which startup derives the worker's
		// priority.
		super("ThreadConnection");

		this.stack = stack;
		this.setPriority(priority);
		this.connectionStatistics = this.stack.connectionStatistics;
		this.messagePool = new WtcpMessagePool();
		this.kexCryptoClient = new WtcKexCryptoClient();
		this.kexSize = kexSize;
		// The filter receives this manager as its timeout listener, plus the stack and statistics,
		// so it is created only after those fields are assigned.
		this.messageFilter = new WtcMessageFilter(this, this.stack, this.connectionStatistics);
	}

	/*============================================================================*/
	/* IRequestTxResponseRxTimeoutListener */
	@Override
	public void onRequestTxResponseRxTimeout(long timeoutStartMs, long timeoutEndMs, byte messageType, int messageOperationId, int messageTransactionId) {
		// Any request/response timeout is fatal to the connection: its start, end, type, operation
		// and transaction are wrapped, logged, and passed to disconnect as a non-null reason, so
		// shutdown runs in error.
		WtcStackException.WtcStackMessageRequestResponseTimeoutException theException; 
		theException = new WtcStackException.WtcStackMessageRequestResponseTimeoutException(timeoutStartMs, timeoutEndMs, messageType, messageOperationId, messageTransactionId);
		WtcLog.error(TAG, "RequestTxResponseRxTimeout", theException);		

		this.disconnect(theException);
	}

	/*============================================================================*/
	/* methods */
	/**
	 * setExitReason (only sets first)
	 * @param localExitReason
	 */
	private void setExitReason(Exception localExitReason) {
		// Only the first call records a reason, even a null one; later calls, such as run's catch
		// after a disconnect closed the socket under a blocked read, leave it unchanged.
		synchronized (this.syncObject) {
			if (!exitReasonSet) {
				exitReasonSet = true;
				exitReason = localExitReason;
			}
		}
	}
	/**
	 * getExitReason
	 */
	private Exception getExitReason() {
		synchronized (this.syncObject) {
			return exitReason;
		}
	}
	/**
	 * Records the exit reason, shuts down the connection (in error if a reason is given) and interrupts this thread.
	 */
	public void disconnect(Exception exceptionReason) {
		try {
			WtcLog.debug(TAG, "+disconnect(exitReason=" + (exceptionReason == null ? "null" : exceptionReason.toString()) + ')');
			// Recording, shutdown and interrupt run in one syncObject block, and setExitReason and
			// shutdown re-enter the same monitor, which Java allows. Closing the socket ends run's
			// read loop, and run's finally then calls shutdown again, which finds socketTcp
			// already null and only logs that.
			synchronized (this.syncObject) {
				this.setExitReason(exceptionReason);
				this.shutdown(exceptionReason != null);
				WtcStack.interrupt(this, false);
			}
		} finally {
			WtcLog.debug(TAG, "-disconnect(...)");
		}
	}
	
	/**
	 * maintenance
	 */
	public void maintenance() {
		// The pools are told they are in closed shutdown only when both the speaker and the
		// microphone are closed; the same flag goes to the message pool, every worker that exists,
		// and the speaker.
		boolean speakerIsClosedShutdown = !stack.speaker.isOpen();
		boolean microphoneIsClosedShutdown = !stack.microphone.isOpen();
		boolean isClosedShutdown = speakerIsClosedShutdown && microphoneIsClosedShutdown;

		messagePool.maintenance(isClosedShutdown);
		
		WtcStackConnectionManager.ThreadWorker threadWorker;
		threadWorker = this.threadWorkerMainProcessTx;
		if (threadWorker != null) {
			threadWorker.maintenance(isClosedShutdown);
		}
		threadWorker = this.threadWorkerMediaRx;
		if (threadWorker != null) {
			threadWorker.maintenance(isClosedShutdown);
		}
		threadWorker = this.threadWorkerMediaTx;
		if (threadWorker != null) {
			threadWorker.maintenance(isClosedShutdown);
		}
		
		stack.speaker.maintenance(isClosedShutdown);

		connectionStatistics.log();
	}

	/**
	 * Logs a message after decryption, by type: media is logged only as a length under
	 * traceMessageMediaRx, and key exchange is logged through toString('x') only under
	 * traceKeyExchange. Every other type is always logged through toString, preceded by a raw dump
	 * when traceMessageRawBytes is set.
	 */
	private void logRxMessage(final WtcpMessage message) {
		if (WtcLog.isEnabled()) {
			switch (message.getMessageType()) {
			case 5: // Media
				if (this.traceMessageMediaRx) {
					WtcLog.debug(TAG, "RX " + message.stream.getLength() + "b: Media");
				}
				break;
			case 3: { // Key Exchange
				if (this.traceMessageRawBytes) {
					int messageLength = message.stream.getLength();
					String raw = WtcString.toHexString(message.stream.getBuffer(), 0, messageLength);
					WtcLog.debug(TAG, "RX " + messageLength + "b (decrypted): " + raw);
				}
				if (this.traceKeyExchange) {
					WtcLog.debug(TAG, "RX " + message.stream.getLength() + "b: " + message.toString('x'));
				}
				} break;
			default:
				if (this.traceMessageRawBytes) {
					int messageLength = message.stream.getLength();
					String raw = WtcString.toHexString(message.stream.getBuffer(), 0, messageLength);
					WtcLog.debug(TAG, "RX " + messageLength + "b (decrypted): " + raw);
				}
				WtcLog.debug(TAG, "RX " + message.stream.getLength() + "b: " + message.toString());
				break;
			}
		} 
	}

	/**
	 * logTxMessage
	 * @param message
	 */
	private void logTxMessage(WtcpMessage message) {
		// Mirrors logRxMessage for outgoing messages. It is called in prepareToSend after the
		// header is in network order but before encryptPayload, so its raw dump, though labelled
		// decrypted, shows bytes that have not yet been encrypted.
		if (WtcLog.isEnabled()) {
			switch (message.getMessageType()) {
			case 5: // Media
				if (this.traceMessageMediaTx) {
					WtcLog.debug(TAG, "TX " + message.stream.getLength() + "b: Media");
				}
				break;
			case 3: { // Key Exchange
				if (this.traceKeyExchange) {
					WtcLog.debug(TAG, "TX " + message.stream.getLength() + "b: " + message.toString('x'));
				}
				if (this.traceMessageRawBytes) {
					int messageLength = message.stream.getLength();
					String raw = WtcString.toHexString(message.stream.getBuffer(), 0, messageLength);
					WtcLog.debug(TAG, "TX " + messageLength + "b (decrypted): " + raw);
				}
				} break;
			default:
				WtcLog.debug(TAG, "TX " + message.stream.getLength() + "b: " + message.toString());
				if (this.traceMessageRawBytes) {
					int messageLength = message.stream.getLength();
					String raw = WtcString.toHexString(message.stream.getBuffer(), 0, messageLength);
					WtcLog.debug(TAG, "TX " + messageLength + "b (decrypted): " + raw);
				}
				break;
			}
		}
	}

	/******************************************************************************/
	/* create outgoing messages WtcpMessage.type=... */
	
	/**
	 * getMessage(messageType)
	 * @param messageType
	 */
	public WtcpMessage getMessage(byte messageType) {
		// All four overloads only delegate to messagePool; the choice depends on whether the
		// caller has a message type, a media header, an op type, or a type plus an id.
		return messagePool.get(messageType);
	}
	/**
	 * getMessage(headerMedia)
	 * @param headerMedia
	 */
	public WtcpMessage getMessage(WtcpMediaHeader headerMedia) {
		return messagePool.get(headerMedia);
	}
	/**
	 * getMessage(opType)
	 * @param opType
	 */
	public WtcpMessage getMessage(int opType) {
		return messagePool.get(opType);
	}
	/**
	 * getMessage(messageType, id)
	 * @param messageType
	 * @param id
	 */
	public WtcpMessage getMessage(int messageType, int id) {
		return messagePool.get(messageType, id);
	}

	/**
	 * sendKeyExchange: sends the key exchange request payload in a Key Exchange message
	 * @param payload
	 */
	public void sendKeyExchange(IWtcMemoryStream payload) {
		try {
			WtcLog.info(TAG, "+sendKeyExchange([" + payload.getLength() + " bytes])");
			// The message goes through send like any non-media message, so it is silently dropped
			// if no TCP socket exists; run calls this only after connectFirstProxyAddress has set
			// one.
			WtcpMessage message = this.getMessage((byte) 3);
			message.payloadAppend(payload);
			send(message);
		} finally {
			WtcLog.info(TAG, "-sendKeyExchange([" + payload.getLength() + " bytes])");
		}
	}

	/**
	 * Returns the control transaction id assigned to the message, or null for media, for other
	 * non-control types, and for messages dropped because there is no socket.
	 */
	public Integer send(WtcpMessage message) {
        if (message == null) {
			throw new IllegalArgumentException("message cannot be null");
		}
        Integer transactionId = null;
		// Media (type 5) skips the crypto check, the socket check and the lock, and goes straight
		// to the worker queue, so threadWorkerMainProcessTx must already exist.
		if (message.getIsMessageType(5)) {
        	this.threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_TXing, -1L, message);
        } else {
        	// Refuses messages marked for encryption until key exchange has initialized the crypto
        	// client, unless kexSize is 0, in which case no key exchange takes place at all.
        	if (message.getShouldBeCrypted() && !this.kexCryptoClient.getIsInitialized() && this.kexSize != 0) {
        		throw new IllegalStateException("message requires secure connection");
        	}
        	// The lock keeps the socket and worker checks and the transaction id update consistent
        	// with startup and shutdown, which change those fields on other threads.
        	synchronized (this.syncObject) {
        		if (this.socketTcp == null) {
        			/* silently drop the message while there is no TCP socket */
        		} else if (this.threadWorkerMainProcessTx == null) {
        			Exception exceptionReason = new IllegalStateException("threadWorkerMainProcessTx == null; Cannot send message either over TCP or UDP");
        			this.disconnect(exceptionReason);
        		} else {
					if (message.getIsMessageType(4)) {
						// Control messages (type 4) get a fresh id from
						// WtcpControlHeader.getNextTransactionId; the id is stored in the field
						// and in the control subheader, then boxed as the return value.
						lastTXingWtcpControlTransactionId = WtcpControlHeader.getNextTransactionId(lastTXingWtcpControlTransactionId++);
						WtcpControlHeader subHeader = (WtcpControlHeader)message.getSubHeader();
						subHeader.transactionId = lastTXingWtcpControlTransactionId;
						message.setSubHeader(subHeader);
						transactionId = IntegerPlatform.valueOf(lastTXingWtcpControlTransactionId);
					}
					this.threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_TXing, -1L, message);
        		}
        	}
        }
        
        return transactionId;
	}
	
	/******************************************************************************/
	/* receive */
	/**
	 * Loads the header of a completely received message, checks its sequence number and queues the message for processing.
	 */
	protected void onMessageReceived(WtcpHeader.ExtendedNumber lastReceivedWtcpSequenceNumberExtended, final WtcpMessage messageRx) {
		WtcpHeader headerRx = messageRx.getHeader();
		IWtcMemoryStream streamRx = messageRx.stream;
		/* populate headerRx w/host order values from messageRef using network order values */
		headerRx.loadNetworkToHostOrder(streamRx);

		/* confirm sequence numbers & maybe called out invalid header */
		long expectedWtcpSequenceNumberExtended = lastReceivedWtcpSequenceNumberExtended.large + 1L;
		// The expected number is one past the last extended value, normalized by the header; for
		// example, last extended 9 gives an expected 10 before normalization.
		int expectedWtcpSequenceNumber = headerRx.normalizeSequenceNumber(expectedWtcpSequenceNumberExtended);
		int actualWtcpSequenceNumber = headerRx.getSequenceNumber();
		// A mismatch is only logged, never rejected. The check is skipped for the first message,
		// while the extended value is still 0, and when the received number is 0. For example,
		// expected 10 and received 12 log difference=2, and the message is still queued.
		if (lastReceivedWtcpSequenceNumberExtended.large != 0L && actualWtcpSequenceNumber != 0 && actualWtcpSequenceNumber != expectedWtcpSequenceNumber) {
			WtcLog.warn(TAG, "*POSSIBLY* invalid Header: lastReceivedWtcpSequenceNumberExtended=0x" + WtcString.toHexString(lastReceivedWtcpSequenceNumberExtended.large, 8) + ", expected sequenceNumber=" + WtcString.toHexString(expectedWtcpSequenceNumber, 2) + ", actual sequenceNumber=" + WtcString.toHexString(actualWtcpSequenceNumber, 2) + ", difference=" + (actualWtcpSequenceNumber - expectedWtcpSequenceNumber) + ", header=" + headerRx.toString());
		}
		
		// Decrypting the payload is done later by the worker thread, along with processing the message
		
        if (this.traceMessageRawBytes && WtcLog.isEnabled()) {
        	int messageLength = streamRx.getLength();
        	String raw = WtcString.toHexString(streamRx.getBuffer(), 0, messageLength);
            WtcLog.debug(TAG, "RX " + messageLength + "b (encrypted): " + raw);
        }
		if (this.traceMessageHeaders) {
			int messageLength = streamRx.getLength();
			WtcLog.debug(TAG, "RX " + messageLength + "b: header=" + headerRx.toString());
		}
		
		// The received small number is folded into the extended counter, which the caller keeps
		// across messages; the resulting large value is stored with the work item because
		// decryption needs it.
		lastReceivedWtcpSequenceNumberExtended.small = headerRx.getSequenceNumber();
		headerRx.extendSequenceNumber(lastReceivedWtcpSequenceNumberExtended);
		// Both branches enqueue the same way on the single worker, so received and outgoing
		// messages are processed in one queue order.
		switch (messageRx.getMessageType()) {
			case 5: // Media
				this.threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_RXed, lastReceivedWtcpSequenceNumberExtended.large /*For Decrypt*/, messageRx);
				break;
			default:
				this.threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_RXed, lastReceivedWtcpSequenceNumberExtended.large, messageRx);
				break;
		}
		
		return;
	}

	/******************************************************************************/
	/* threads */
	/**
	 * A Work Item
	 */
	public class WtcStackWorkItem {
		/**
		 * Reusable carrier of one queued job: its type, the extended sequence number used for
		 * decryption (-1 for outgoing messages), and the message. reset clears the message
		 * reference before the item goes back into its pool.
		 */
		public static final int TYPE_TXing = 1; 
		public static final int TYPE_RXed = 2;
		private static final int TYPE_UNKNOWN = -1;
		private int workItemType;
		private long lastRXedWtcpSequenceNumberExtended;
		private WtcpMessage workItemMessage;
		
		private WtcStackWorkItem() {
			this.reset();
		}
		private void reset() {
			this.set(TYPE_UNKNOWN, -1L, null);
		}
		private void set(int workItemType, long lastRXedWtcpSequenceNumberExtended, WtcpMessage workItemMessage) {
			this.workItemType = workItemType;
			this.lastRXedWtcpSequenceNumberExtended = lastRXedWtcpSequenceNumberExtended;
			this.workItemMessage = workItemMessage;
		}
	}
	/**
	 * WorkItemPool
	 */
	public class WtcStackWorkItemPool {
		private final String TAG = WtcLog.TAG(WtcStackWorkItemPool.class);
		/**
		 * Free list of work items. get reuses a pooled item or allocates a new one when the pool
		 * is empty, and add resets an item before storing it. Each access is synchronized on the
		 * queue because items are taken on the threads that enqueue work and returned on the
		 * worker thread.
		 */
		private final WtcArrayQueue pool;
		public WtcStackWorkItemPool(String subTAG) {
			this.pool = new WtcArrayQueue(subTAG);
		}
		public void add(WtcStackWorkItem workItem) {
			workItem.reset();
			synchronized (this.pool) {
				this.pool.add(workItem);
			}
		}
		public WtcStackWorkItem get(int workItemType, long lastRXedWtcpSequenceNumberExtended, WtcpMessage workItemMessage) {
			WtcStackWorkItem workItem; 
			synchronized (this.pool) {
				workItem = (WtcStackWorkItem) (this.pool.isEmpty() ? new WtcStackWorkItem() : this.pool.remove());
			}
			workItem.set(workItemType, lastRXedWtcpSequenceNumberExtended, workItemMessage);
			return workItem;
		}
		public void maintenance(boolean isClosedShutdown) {
			synchronized (this.pool) {
				this.pool.maintenance(isClosedShutdown);
			}
		}
	}
	/**
	 * ThreadWorker processes received messages and sends transmitted messages.
	 * Only threadWorkerMainProcessTx is started; it sends all messages and processes all received messages.
	 */
	private class ThreadWorker extends Thread { 
		private final String TAG;
		private final WtcArrayBlockingQueue workItemQueue;
		private final WtcStackWorkItemPool workItemPool;
	    /**
	     * 16-byte scratch buffers passed to the crypto client, one for each direction, so
	     * encryption and decryption never share one.
	     */
	    private final byte workingBlockBufferEncrypt[];
	    private final byte workingBlockBufferDecrypt[];
	    private final OutputStream outputStreamTcp;
	    /**
	     * startup passes null here; run selects this stream only for message type 2.
	     */
	    private final OutputStream outputStreamUdp;

		public ThreadWorker(String name, int priority, OutputStream outputStreamTcp, OutputStream outputStreamUdp) {
			super(name);
			this.setPriority(priority);
			this.TAG = name;
			// Upper-cases the first letter of the name and uses it as a suffix for the pool and
			// queue names. For example, threadWorkerMainProcessTx gives
			// WorkItemPoolThreadWorkerMainProcessTx. An empty name would throw from substring.
			String workerName = name.substring(0, 1).toUpperCase() + name.substring(1);
			this.workItemPool = new WtcStackWorkItemPool("WorkItemPool" + workerName);
			this.workItemQueue = new WtcArrayBlockingQueue("WorkItemQueue" + workerName);
			this.outputStreamTcp = outputStreamTcp;
			this.outputStreamUdp = outputStreamUdp;
			this.workingBlockBufferEncrypt = new byte[16];
			this.workingBlockBufferDecrypt = new byte[16];
		}
		private void maintenance(boolean isClosedShutdown) {
			this.workItemPool.maintenance(isClosedShutdown);
			this.workItemQueue.maintenance();
		}
		public void enqueue(int workItemType, long rxDecryptId, WtcpMessage workItemMessage) {
			// Called from other threads. The item comes from this worker's pool and is handed over
			// through the blocking queue, where take in run picks it up.
			WtcStackWorkItem workItem = this.workItemPool.get(workItemType, rxDecryptId, workItemMessage);
            this.workItemQueue.add(workItem);
		}
		
		@Override
		public void run() {
			try {
				WtcLog.info(TAG, "+run()");
				
				// Signal that the thread is ready to take work
	            synchronized (this) {
					// startup holds this monitor while it starts the thread and then waits on it,
					// so this block can only enter once startup's wait has released the monitor.
					// The notifyAll therefore wakes startup exactly when the worker is ready.
					notifyAll();					
	            }
				
				// Wait for work items to arrive
	            while (true) {
					Thread.yield();
					// Blocks until work arrives; an interrupt from shutdown surfaces here as
					// InterruptedException and ends the worker through the handler below.
					WtcStackWorkItem workItem = (WtcStackWorkItem) this.workItemQueue.take();
					int workItemType = workItem.workItemType;
					WtcpMessage workItemMessage = workItem.workItemMessage;
					switch (workItemType) {
						case WtcStackWorkItem.TYPE_TXing:
							try {
								byte messageType = workItemMessage.getMessageType();
								OutputStream outputStream;
								// Type 2 goes to the UDP stream; every other type needs the TCP
								// stream, and without one the send fails before anything is
								// written.
								if (messageType == 2) {
									outputStream = this.outputStreamUdp;
								} else if (this.outputStreamTcp != null) {
									outputStream = this.outputStreamTcp;
								} else {
									Exception causeException = new IllegalStateException();
									throw new WtcStackException.WtcStackThreadSendException("Cannot obtain TCP or UDP outputStream", workItemMessage, causeException);
								}
								this.doMessageSend(outputStream, workItemMessage);
							} catch (Exception exception) {
								// Every send failure is wrapped once as a send exception, logged
								// and rethrown, which ends this worker and reaches the general
								// catch that disconnects.
								if (!(exception instanceof WtcStackException.WtcStackThreadSendException)) {
									exception = new WtcStackException.WtcStackThreadSendException("UNEXPECTED", workItemMessage, exception);
								}
								WtcLog.error(TAG, "run(): EXCEPTION", exception);
								throw exception;
							}
							break;
						case WtcStackWorkItem.TYPE_RXed:
							try {
								long lastReceivedWtcpSequenceNumberExtended = workItem.lastRXedWtcpSequenceNumberExtended;
								this.processMessageReceived(lastReceivedWtcpSequenceNumberExtended, workItemMessage);
							} catch (Exception exception) {
								// A session close is only warned about, but like every other
								// receive failure it is rethrown, ends this worker, and reaches
								// one of the catches below that disconnect.
								if (exception instanceof WtcStackException.WtcStackSessionCloseException) {
									WtcLog.warn(TAG, "run(): WtcStackSessionCloseException; gracefully closing thread");
								} else {
									if (!(exception instanceof WtcStackException.WtcStackThreadProcessReceivedMessagesException)) {
										exception = new WtcStackException.WtcStackThreadProcessReceivedMessagesException("UNEXPECTED", workItemMessage, exception);
									}
									WtcLog.error(TAG, "run(): EXCEPTION", exception);
								}
								throw exception;
							}
							break;
						
						default: {
							WtcLog.error(TAG, "UNHANDLED WtcStackWorkItem type " + workItemType);
							break;
						}
					}
					// Reached only when the item was handled without an exception. The message
					// returns to the shared message pool and the item to this worker's pool, so
					// callers must not reuse a message after passing it to send.
					messagePool.add(workItemMessage);
					this.workItemPool.add(workItem);
	            }
			} catch (InterruptedException interruptedException) {
				// Ends the worker without calling disconnect; shutdown interrupts workers only
				// after it has already closed the socket.
				WtcLog.info(TAG, "run(): InterruptedException; gracefully closing thread");
				return;
			} catch (WtcStackException.WtcStackThreadProcessReceivedMessagesException exception) {
				// Receive processing failures end this worker and shut the whole connection down.
				WtcLog.info(TAG, "WtcStackThreadProcessReceivedMessagesException: " + exception.toString());
				disconnect(exception);
			} catch (Exception exception) {
				// Any other failure, such as a wrapped send error or a session close, disconnects
				// with that exception as the reason; shutdown then interrupts this same worker
				// thread.
				disconnect(exception);
			} finally {
				WtcLog.info(TAG, "-run()");
			}
		}

		/**
		 * doMessageSend prepares the message (sequence numbers, network byte order, encryption when enabled)
		 * and then writes it to the given output stream.
		 * @param outputStream
		 * @param message
		 * @throws WtcStackException.WtcStackThreadSendException
		 */
		private void doMessageSend(OutputStream outputStream, WtcpMessage message) throws WtcStackException.WtcStackThreadSendException {
			// Failures are wrapped with the stage that failed, so a log shows whether preparing
			// (numbering, byte order, encryption) or writing broke.
			try {
				this.prepareToSend(message);
			} catch (Exception exception) {
				throw new WtcStackException.WtcStackThreadSendException("prepareToSend", message, exception);
			}
			try {
				this.sendToSocket(outputStream, message);
			} catch (Exception exception) {
				// The label says whether the bytes on the wire were encrypted, judged from kexSize
				// alone.
				String messageSegment = (kexSize == 0 ? "[NETWORK_ORDER]" : "[ENCRYPTED & NETWORK_ORDER]");
				throw new WtcStackException.WtcStackThreadSendException("sendToSocket " + messageSegment, message, exception);
			}
		}
		/**
		 * Prepare the record to send by adjusting the header fields and encrypting the message.
		 * The transmitted record has header fields and the payload in the WTCP spec network byte order.
		 * @throws WtcKexCryptoBase.WtcKexCryptoException 
		 */
		private void prepareToSend(WtcpMessage message) throws WtcKexCryptoBase.WtcKexCryptoException {
			// Order matters here. Fields are numbered and the header is written in network order
			// before logging and before the filter starts, so both see final values.
			// encryptPayload receives the same extended number adjustFields stamped, and the
			// header is dumped again after encryption.
			long sequenceNumberExtended = this.adjustFields(message);
			message.dumpHeaderHostToNetworkOrder();
			
			logTxMessage(message);
			messageFilter.start(message);
			
			/* at this point, the entire message is set to network byte order */
			kexCryptoClient.encryptPayload(sequenceNumberExtended, message, this.workingBlockBufferEncrypt);
			message.dumpHeaderHostToNetworkOrder();
		}

	    /**
	     * Adjust fields (ex. wtcpSequenceNumber, header.sequenceNumber, calculate CRC) in the header and payload
	     * @return the extended WTCP header sequence number
	     */
		private long adjustFields(WtcpMessage messageTxRef) {
			WtcpHeader headerTxRef = messageTxRef.getHeader();

			// Stamps the current counter value and then increments it. For example, with the
			// counter at 7, this message gets 7 after normalization and the counter is left at 8.
			long sequenceNumberExtended = lastTXedWtcpSequenceNumberExtended++;
			int sequenceNumber = headerTxRef.normalizeSequenceNumber(sequenceNumberExtended);
			headerTxRef.setSequenceNumber(sequenceNumber);

			IWtcMemoryStream payload = messageTxRef.stream;
			byte[] payloadBuffer = payload.getBuffer();
			int payloadLength = payload.getLength();
			byte messageType = headerTxRef.getMessageType();

			// Statistics are given the whole stream length, header included.
			connectionStatistics.incTxed(messageType, payloadLength);
			
			// The payload length excludes the header and is clamped at 0. For example, a 20-byte
			// stream with a getSize of 4 stores 16, and a stream shorter than the header stores 0.
			int messagePayloadLength = Math.max(0, payloadLength - headerTxRef.getSize());
			headerTxRef.setPayloadLength(messagePayloadLength);

			switch (headerTxRef.getMessageType()) {
				case 4: { // Control
					WtcpControlHeader subHeader = (WtcpControlHeader)messageTxRef.getSubHeader();
					
					// The control subheader gets the next control number and is written into the
					// stream; only then is the CRC computed over the stream's bytes up to its
					// length, so it covers the subheader in network order.
					long controlSequenceNumber = ++lastTXedWtcpControlSequenceNumber;
					int controlSequenceNumberNormalized = subHeader.normalizeSequenceNumber(controlSequenceNumber);
					subHeader.sequenceNumber = controlSequenceNumberNormalized;
					
					subHeader.dumpHostToNetworkOrder(payload); // ... across the wire as-is
					subHeader.crc = subHeader.calculateCrc(payloadBuffer, payloadLength);
					
					messageTxRef.setSubHeader(subHeader);
					} break;
				case 5: { // Media
					WtcpMediaHeader subHeader = (WtcpMediaHeader)messageTxRef.getSubHeader();

					// Media messages use their own counter; types other than 4 and 5 keep only the
					// header sequence number.
					long mediaSequenceNumber = ++lastTXedWtcpMediaSequenceNumber;
					int mediaSequenceNumberNormalized = subHeader.normalizeSequenceNumber(mediaSequenceNumber);
					subHeader.setSequenceNumber(mediaSequenceNumberNormalized);
					
					subHeader.dumpHostToNetworkOrder(payload); // ... across the wire as-is
					messageTxRef.setSubHeader(subHeader);
					} break;
				default:
					break;
			}
			
			return sequenceNumberExtended;
		}
		/**
		 * sendToSocket
		 * @param networkOutputStream
		 * @param message
		 * @throws IOException
		 */
		private void sendToSocket(OutputStream networkOutputStream, WtcpMessage message) throws IOException {
			// Writes the stream's bytes from index 0 to its length in one call and flushes, so
			// each message is pushed out as soon as it has been prepared.
			IWtcMemoryStream payload = message.stream;
			byte[] payloadBuffer = payload.getBuffer();
			int payloadLength = payload.getLength();
	        
	        if (traceMessageHeaders) {
	    		WtcpHeader header = message.getHeader();
				WtcLog.debug(TAG, "TX " + payloadLength + "b: header=" + header.toString());
	        }
	        if (traceMessageRawBytes  && WtcLog.isEnabled()) {
					String raw = WtcString.toHexString(payloadBuffer, 0, payloadLength);
					WtcLog.debug(TAG, "TX " + payloadLength + "b (encrypted): " + raw);
	        } 
			networkOutputStream.write(payloadBuffer, 0, payloadLength);
			networkOutputStream.flush();
		}

		/**
		 * Decrypts a received message, passes it to the Message Filter and processes it (key exchange or stack message).
		 * @param lastRXedWtcpSequenceNumberExtended
		 * @param messageRx
		 */
		private void processMessageReceived(long lastRXedWtcpSequenceNumberExtended, final WtcpMessage messageRx) throws WtcStackException.WtcStackThreadProcessReceivedMessagesException, WtcStackException.WtcStackSessionCloseException, WtcStackException.WtcStackSecurityAgreementException {
			/* populate headerRx using the network order values */
			WtcpHeader headerRx = messageRx.getHeader();
			IWtcMemoryStream payload = messageRx.stream;
			// Reloads the header from the stream on the worker thread, as onMessageReceived
			// already did on the reading thread.
			headerRx.loadNetworkToHostOrder(payload);

			// Decrypt the payload
			try {
				// Uses the extended number recorded in onMessageReceived; a failure becomes a
				// receive exception, which ends the worker and disconnects.
				kexCryptoClient.decryptPayload(lastRXedWtcpSequenceNumberExtended, messageRx, this.workingBlockBufferDecrypt);
			} catch (Exception e) {
				throw new WtcStackException.WtcStackThreadProcessReceivedMessagesException("decryptMessage", messageRx, e);
			}
			
			/* log the RX message */
			logRxMessage(messageRx);
			
			/* use the RX message to "cancel" any filtered TX messages that were waiting for the message just received; */
			boolean pendingResponse = false;
			try {
				// cancel reports whether the received message answered a pending request; that
				// flag is passed on to stack.processReceivedMessage.
				pendingResponse = messageFilter.cancel(messageRx);
			} catch (Throwable ex) {
				String stackTraceString = WtcLogPlatform.getStackTraceString(this, ex);
				WtcLog.error(TAG, stackTraceString);
				Exception exception = (Exception)ex;
				throw new WtcStackException.WtcStackThreadProcessReceivedMessagesException("messageFilter.cancel(message)", messageRx, exception);
			}

			/* process the RX message */
			switch (messageRx.getMessageType()) {
				case 3: // Key Exchange
					try {
						// Key exchange responses go to the crypto client first and then to the
						// stack; any failure is rethrown as a security agreement exception that
						// carries kexSize.
						kexCryptoClient.processKexResponse(payload);
						stack.processKeyExchangeMessage(payload);
					} catch (Exception exception) {
						throw new WtcStackException.WtcStackSecurityAgreementException(kexSize, exception);
					}
					break;
				default:
					try {
						stack.processReceivedMessage(messageRx, pendingResponse);
					} catch (WtcStackException.WtcStackSessionCloseException exception) {
						throw exception;
					} catch (Exception exception) {
						throw new WtcStackException.WtcStackThreadProcessReceivedMessagesException("processReceivedMessage", messageRx, exception);
					}
					break;
			}
		}
	}

	/**
	 * getBytesRemaining: records bytesReceived in the stream of messageRef and
	 * returns the number of bytes still needed to complete the header or the message.
	 * @param bytesReceived received from socket this tick
	 * @param messageRef currently being populated
	 * @return bytes remaining to receive; 0 when the message is complete
	 * @throws WtcStackException.WtcStackMessageReceiveOverflowException
	 * @throws WtcStackException.WtcStackMessageReceiveHeaderInvalidException
	 */
	private int getBytesRemaining(int bytesReceived, WtcpMessage messageRef) throws WtcStackException.WtcStackMessageReceiveOverflowException, WtcStackException.WtcStackMessageReceiveHeaderInvalidException {
		// Rejects negative counts, counts above 65531, and counts above the stream length before
		// the position is advanced.
		if (bytesReceived < 0) {
			throw new IllegalArgumentException("received must be >= 0");
		} else if (bytesReceived > 65531) {
			/* caution: perform safety check to prevent memory exhaustion */
			throw new WtcStackException.WtcStackMessageReceiveOverflowException(65531, bytesReceived);
		} else if (bytesReceived > messageRef.stream.getLength()) {
			/* caution: perform safety check to prevent array index out of bounds */
			throw new WtcStackException.WtcStackMessageReceiveOverflowException(messageRef.stream.getLength(), bytesReceived);
		}
		
		IWtcMemoryStream payload = messageRef.stream;
		payload.setPosition(payload.getPosition() + bytesReceived);
		int bufferPosition = payload.getPosition();

		int bytesRemaining;
		// Until 4 bytes are in, the header cannot be read; for example, after 3 bytes the result
		// is 4 - 3 = 1 and an underflow warning is logged.
		if (bufferPosition < 4) {
			/* not even enough data to figure out the version number */
			int expectedBytes = 4;
			WtcLog.warn(TAG, "Message Underflow: expected=" + expectedBytes + ", actual=" + bytesReceived);
			bytesRemaining = expectedBytes - bufferPosition;
		} else {
			WtcpHeader headerRx = messageRef.getHeader();
			if (bufferPosition == 4) {
				// The header is parsed from the stream when the position is exactly 4.
				headerRx.loadNetworkToHostOrder(payload);
			}
			// Only version 1 and message types 3, 4 and 5 are accepted; anything else throws and
			// ends run with that reason.
			if (headerRx.getVersion() != 1) {
				throw new WtcStackException.WtcStackMessageReceiveHeaderInvalidException(headerRx);
			}
			int payloadLength;
			switch (headerRx.getMessageType()) {
				case 5: // Media
				case 4: // Control
				case 3: // Key Exchange
					payloadLength = headerRx.getPayloadLength();
					break;
				default:
					throw new WtcStackException.WtcStackMessageReceiveHeaderInvalidException(headerRx);
			}
			// Total length is 4 plus the payload length. For example, a payload length of 100 at
			// position 4 needs 100 more bytes, and at position 104 the result is 0, which marks
			// the message complete.
			int expectedBytes = 4 + payloadLength;
			bytesRemaining = expectedBytes - bufferPosition;
		}

		return bytesRemaining;
	}

	/******************************************************************************/
	/* connect */
	
	/**
	 * mayTryNextServer determines, based on throwable, whether a given server address should be retried (vs. throwing an exception).
	 * @param throwable
	 * @return true if the given throwable should cause the next server (if available) to be tried, false otherwise
	 */
	public boolean mayTryNextServer(Throwable throwable) {
		// Only unknown-host and socket-timeout failures, in either the platform or the java.net
		// form, allow moving on to the next address; any other connect failure stops the search.
		boolean mayTryNextServer = false;
		mayTryNextServer |= throwable instanceof WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException;
		mayTryNextServer |= throwable instanceof WtcSocketTimeoutException;
		mayTryNextServer |= throwable instanceof SocketTimeoutException;
		return mayTryNextServer;
	}
	
	/**
	 * findFirstProxyInfos resolves the servers contained in uriServers, in order, into IP Address:Port combinations.
	 * @return the proxyInfos of the first server that could be located
	 * @throws InterruptedException 
	 * @throws WtcLocatorException.WtcLocatorErrorException if a locator returned a non-zero error code
	 * @throws WtcStackException.WtcStackProxyLocateException if no server could be located
	 */
	private WtcProxyInfo[] findFirstProxyInfos(WtcUri[] uriServers) throws InterruptedException, WtcStackException.WtcStackProxyLocateException, WtcLocatorException.WtcLocatorErrorException {
    	if (uriServers == null || uriServers.length == 0) {
    		throw new IllegalArgumentException("uriServers cannot be null or empty");
    	}
    	
		WtcProxyInfo[] proxyInfos = null;
		WtcUri uriServer = null;
		Throwable localException = null;
		
	    // Stops at the first URI that resolves. A locator error with a non-zero code is rethrown
	    // at once; other failures are kept and the next URI is tried. If none resolves, the last
	    // URI and the last failure go into the thrown exception.
	    for (int i = 0; i < uriServers.length; i++) {
	    	// Checked before each URI, so an interrupt ends the search between attempts.
	    	stack.checkForInterruptedException();
	    	uriServer = uriServers[i];
	    	try {
				proxyInfos = findProxyInfos(uriServer);
				break; // no exception during findProxyInfos()
	    	} catch (Throwable throwable) {
	    		localException = throwable;
	    		if (throwable instanceof WtcLocatorException.WtcLocatorErrorException) {
	    			WtcLocatorException.WtcLocatorErrorException exception = (WtcLocatorException.WtcLocatorErrorException) throwable;
	    			if (exception.errorCode != 0) {
	    				throw exception;
	    			}
	    		}
	        }
	    }
	    
	    if (proxyInfos == null) {
	    	throw new WtcStackException.WtcStackProxyLocateLocatorException(uriServer, localException);
	    }
	    return proxyInfos;
	}
	
	/**
	 * findProxyInfos resolves uriServer into IP Address:Port combinations.
	 * A 'wtcp' uri gives a single address/port (default port 4502);
	 * an 'http' or 'https' uri is resolved through the locator into 1-n addresses and ports.
	 * @return the proxyInfos located at the uriServer
	 * @throws IOException 
	 * @throws WtcLocatorException.WtcLocatorResponseInvalidException 
	 * @throws WtcLocatorException.WtcLocatorErrorException 
	 * @throws WtcLocatorException.WtcLocatorResponseEmptyException 
	 */
	private WtcProxyInfo[] findProxyInfos(WtcUri uriServer) throws InterruptedException, IOException, WtcLocatorException.WtcLocatorResponseInvalidException, WtcLocatorException.WtcLocatorErrorException, WtcLocatorException.WtcLocatorResponseEmptyException {
		if (uriServer == null) {
			throw new IllegalArgumentException("uriServer cannot be null");
		}
    	String scheme = uriServer.getScheme();
		WtcProxyInfo[] proxyInfos;
		// A wtcp URI is used directly, with WtcStack.PORT_WTCP_DEFAULT when getPort returns -1,
		// and yields exactly one proxy info.
		if ("wtcp".equalsIgnoreCase(scheme)) {
    		WtcInetSocketAddressPlatform inetSocketAddress;
    		int port = uriServer.getPort();
    		if (port == -1) {
    			port = WtcStack.PORT_WTCP_DEFAULT;
    		}
    		inetSocketAddress = new WtcInetSocketAddressPlatform(uriServer.getHost(), port);
			proxyInfos = new WtcProxyInfo[] { new WtcProxyInfo(inetSocketAddress) };
		} else if ("http".equalsIgnoreCase(scheme)
		        || "https".equalsIgnoreCase(scheme)) {
    		WtcLocatorResponse locatorResponse;
    		
    		// The listener field is copied to a local before the null check and read again later,
    		// so each callback uses the current listener and never calls through a reference
    		// cleared in between.
    		WtcStackListener listener = stack._listener;
    		if (listener != null) {
    			listener.onProxyLocating(stack, uriServer);
    		}
    		
    		connectionStatistics.incLocatorAttempts();
    		// A locator response that reports an error becomes a WtcLocatorErrorException carrying
    		// its code; the success counter and onProxyLocated are reached only when there is no
    		// error.
    		locatorResponse = WtcLocator.locate(uriServer);
			stack.checkForInterruptedException();
    		if (locatorResponse.isError()) {
				throw new WtcLocatorException.WtcLocatorErrorException(locatorResponse.errorCode);
    		}
    		connectionStatistics.incLocatorSuccess();

    		listener = stack._listener;
    		if (listener != null) {
    			listener.onProxyLocated(stack, locatorResponse.proxyInfos);
    		}
			
			proxyInfos = locatorResponse.proxyInfos;
		} else {
			throw new IllegalArgumentException("remoteAddress scheme must be either wtcp, http, or https");
		}
		return proxyInfos;
	}

	/**
	 * connectFirstProxyAddress resolves the servers contained in uriServers into IP Address:Port combinations
	 * and connects to the first proxy address that accepts a socket connection.
	 * @param uriServers
	 * @return the input stream of the first connected socket
	 * @throws IOException 
	 * @throws WtcStackException.WtcStackProxyConnectException 
	 * @throws WtcStackException.WtcStackProxyLocateException 
	 * @throws WtcLocatorException.WtcLocatorErrorException 
	 */
	private InputStream connectFirstProxyAddress(WtcUri[] uriServers) throws InterruptedException, IOException, WtcStackException.WtcStackProxyLocateException, WtcStackException.WtcStackProxyConnectException, WtcLocatorException.WtcLocatorErrorException {
    	WtcProxyInfo[] proxyInfos;
		try {
			proxyInfos = findFirstProxyInfos(uriServers);
		} catch (WtcLocatorException.WtcLocatorErrorException e) {
			throw e;
		}

    	if (proxyInfos == null || proxyInfos.length == 0) {
    		throw new IllegalArgumentException("proxyInfos cannot be null or empty");
    	}
    	
	    WtcInetSocketAddressPlatform proxyAddress = null;
	    Throwable localException = null;
	    
	    // Tries every socket address of every proxy info in order. Each attempt uses a new socket,
	    // counted in the statistics, with the stack's connect timeout and local address.
	    for (int i = 0; i < proxyInfos.length; i++) {
    		WtcProxyInfo proxyInfo = proxyInfos[i];
			WtcInetSocketAddressPlatform[] inetSocketAddresses = proxyInfo.getInetSocketAddresses();
		    for (int j = 0; j < inetSocketAddresses.length; j++) {
				stack.checkForInterruptedException();
		    	
				proxyAddress = inetSocketAddresses[j];
		    	
		    	WtcStackListener listener = stack._listener;
		    	if (listener != null) {
		    		listener.onProxyConnecting(stack, proxyAddress);
		    	}
		    	
		    	connectionStatistics.incProxyConnectAttempts();
		    	
		    	WtcSocket proxySocket = new WtcSocketPlatform();
				try {
					WtcLog.info(TAG, "+proxySocket.connect(" + proxyAddress + ", " + stack.connectTimeoutMs + ", " + stack.localAddress + ")");
					proxySocket.connect(proxyAddress, stack.connectTimeoutMs, stack.localAddress);
					WtcLog.info(TAG, "-proxySocket.connect(" + proxyAddress + ", " + stack.connectTimeoutMs + ", " + stack.localAddress + ")");
					stack.checkForInterruptedException();
					// Replaces the target with the socket's actual remote address, which is what
					// the log and the listener then report.
					proxyAddress = proxySocket.getRemoteAddress();
					WtcLog.info(TAG, "Connected: " + proxyAddress);
				} catch (Throwable throwable) {
					WtcLog.warn(TAG, "-proxySocket.connect(" + proxyAddress + ", " + stack.connectTimeoutMs + ", " + stack.localAddress + ")", throwable);
					localException = throwable;
					// A failed socket is closed, with any close error only logged. Timeouts and
					// unknown hosts continue to the next address; any other error aborts with a
					// proxy connect exception.
					try {
						proxySocket.close();
					} catch (IOException ex) {
						WtcLog.error(TAG, "proxySocket.close(); // ignore", ex);
					}
					if (this.mayTryNextServer(localException)) {
						WtcLog.warn(TAG, "Connect Error: " + proxyAddress, localException);
						continue; // silently try next server (if available)
					}
					WtcLog.error(TAG, "Connect Error: " + proxyAddress, localException);
					throw new WtcStackException.WtcStackProxyConnectException(proxyAddress, localException);
				}
				connectionStatistics.incProxyConnectSuccess();
				// The first success starts the worker through startup and returns its input stream
				// without trying further addresses.
				InputStream networkInputStream = startup(proxySocket);

				listener = stack._listener;
		    	if (listener != null) {
		    		listener.onProxyConnected(stack, proxyInfo, proxyAddress);
		    	}

				return networkInputStream;
		    }
	    }
		
	    // Reached only when every address failed with a retryable error, or when there were no
	    // addresses at all; it carries the last address and failure, which may be null.
	    throw new WtcStackException.WtcStackProxyConnectException(proxyAddress, localException);
	}
	
	/**
	 * Perform start up actions after connection is successful.
	 * @param proxySocketTcp
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	protected InputStream startup(WtcSocket proxySocketTcp) throws IOException, InterruptedException {
		InputStream networkInputStream;
		try {
			WtcLog.info(TAG, "+startup(proxySocketTcp=" + proxySocketTcp + ")");
			// Everything runs under syncObject so that send and shutdown see the socket and the
			// worker set together.
			synchronized (syncObject) {
				proxyAddress = proxySocketTcp.getRemoteAddress();
				socketTcp = proxySocketTcp;
				networkInputStream = socketTcp.getInputStream();
				OutputStream networkOutputStreamTCP = socketTcp.getOutputStream();
				// No UDP stream is created, so the worker has only the TCP stream to write to.
				OutputStream networkOutputStreamUDP = null;
			
				stack.microphone.setBufferListener(stack);
			 
				int threadPriority = this.getPriority();
				// The worker runs one priority step below this connection thread.
				int mainProcessPriority = threadPriority - 1; // 1 lower than this thread's priority
				int mediaRxPriority = threadPriority + 1; // 1 higher than this thread's priority
				int mediaTxPriority = threadPriority + 1; // 1 higher than this thread's priority

		        WtcLog.info(TAG, "Starting threadWorkerMainProcessTx");
		    	this.threadWorkerMainProcessTx = new ThreadWorker("threadWorkerMainProcessTx", mainProcessPriority, networkOutputStreamTCP, networkOutputStreamUDP);
		        // start and wait on the worker's monitor pair with the notifyAll at the beginning
		        // of ThreadWorker.run, so startup returns only once the worker is ready;
		        // syncObject stays held during this wait.
		        synchronized (this.threadWorkerMainProcessTx) {
	                this.threadWorkerMainProcessTx.start();
	                this.threadWorkerMainProcessTx.wait();
		        }
		        WtcLog.info(TAG, "Started threadWorkerMainProcessTx");
			}
		} finally {
			WtcLog.info(TAG, "-startup(proxySocketTcp=" + proxySocketTcp + ")");
		}
		return networkInputStream;
	}

	/**
	 * Perform the actual shut down actions
	 * @param inError
	 */
	protected void shutdown(boolean inError) {
		try {
			WtcLog.info(TAG, "+shutdown(error=" + inError + ")");
			// Closes the microphone (after detaching the stack as its buffer listener), then the
			// speaker, the message filter, the socket, and finally the worker threads, all under
			// syncObject. Each try/finally only pairs the log lines and does not catch failures.
			synchronized (syncObject) {
				try {
					WtcLog.info(TAG, "+shutdown microphone");
					stack.microphone.setBufferListener(null);
					stack.microphone.close(inError, null);
				} finally {
					WtcLog.info(TAG, "-shutdown microphone");
				}
				try {
					WtcLog.info(TAG, "+shutdown speaker");
					stack.speaker.close(inError);
				} finally {
					WtcLog.info(TAG, "-shutdown speaker");
				}
				try {
					WtcLog.info(TAG, "+shutdown messageFilter");
					messageFilter.close();
				} finally {
					WtcLog.info(TAG, "-shutdown timeoutTxRequestRxResponse");
				}
				try {
					WtcLog.info(TAG, "+shutdown socketTcp");
					if (socketTcp != null) {
						// The socket is shut down before it is closed. A close IOException is
						// logged and ignored, and the field is cleared so a second shutdown skips
						// this step.
						socketTcp.shutdown();
						try {
							WtcLog.info(TAG, "+socketTcp.close()");
							socketTcp.close();
							WtcLog.info(TAG, "-socketTcp.close()");
						} catch (IOException ex) {
							WtcLog.error(TAG, "socketTcp.close(); // ignore", ex);
						}
						socketTcp = null;
					} else {
						WtcLog.info(TAG, "socketTcp == null; // ignore");
					}
				} finally {
					WtcLog.info(TAG, "-shutdown socketTcp");
				}
				try {
					WtcLog.info(TAG, "+shutdown threads");
					// Workers are interrupted after the socket is closed, which ends their blocked
					// take, and the fields are cleared so later maintenance and send see null.
					WtcStack.interrupt(this.threadWorkerMainProcessTx, false);
					this.threadWorkerMainProcessTx = null;
					WtcStack.interrupt(this.threadWorkerMediaRx, false);
					this.threadWorkerMediaRx = null;
					WtcStack.interrupt(this.threadWorkerMediaTx, false);
					this.threadWorkerMediaTx = null;
				} finally {
					WtcLog.info(TAG, "-shutdown threads");
				}
			}
		} finally {
			WtcLog.info(TAG, "-shutdown(error=" + inError + ")");
		}
	}
	
	/******************************************************************************/
	/* run */
	
	@Override
	public void run() {
		boolean shutdownInError = true;
				
		try {
			WtcLog.info(TAG, "+run()");

			/* create a security handler to establish an encrypted channel (if applicable) */
			int localKexSize = this.kexSize;
			try {
				// Request generation starts before connecting; waitForKexRequest collects the
				// result after the socket is up, and a failure in either step becomes a security
				// initialization exception.
				kexCryptoClient.createKexRequestAsync(localKexSize);
			} catch (Exception exception) {
				WtcLog.error(TAG, "createKexRequest", exception);
				throw new WtcStackException.WtcStackSecurityInitializationException(localKexSize, exception);
			}

			InputStream inputStream = connectFirstProxyAddress(stack.remoteAddresses);
			
			/* request a Secure Channel from the security handler (if applicable) */
			stack.checkForInterruptedException();
			// With kexSize 0 the listener is told at once that the connection is secured and no
			// key exchange is sent; otherwise it hears securing, and the request is sent before
			// the read loop starts.
			if (localKexSize == 0) {
		    	WtcStackListener listener = stack._listener;
		    	if (listener != null) {
		    		listener.onProxySecured(stack, localKexSize);
		    	}
			} else {
		    	WtcStackListener listener = stack._listener;
		    	if (listener != null) {
		    		listener.onProxySecuring(stack, localKexSize);
		    	}

		    	IWtcMemoryStream payload;
		    	try {
					payload = kexCryptoClient.waitForKexRequest();
				} catch (Exception e) {
					WtcLog.error(TAG, "waitForKexRequest", e);
					throw new WtcStackException.WtcStackSecurityInitializationException(localKexSize, e);
				}
				sendKeyExchange(payload);
				stack.checkForInterruptedException();
			}
			
		    // let messages flow!
			WtcpMessage messageRx = null;
			int bytesRemaining = 0;
			WtcpHeader.ExtendedNumber lastReceivedWtcpSequenceNumberExtended = new WtcpHeader.ExtendedNumber();
			
	    	while (true) {
		    	Thread.yield();
		    	
				IWtcMemoryStream streamRx;
				// bytesRemaining 0 starts a fresh pooled message and reads up to its stream
				// length; otherwise the same message continues with what getBytesRemaining still
				// expects.
				if (bytesRemaining == 0) {
					messageRx = messagePool.get();
					streamRx = messageRx.stream;
		    		bytesRemaining = streamRx.getLength();
				} else {
					streamRx = messageRx.stream;
					// The stream length is raised to the current position plus the remaining count
					// so the read cannot run past the message. For example, position 4 with 100
					// remaining gives length 104.
					streamRx.setLength(streamRx.getPosition() + bytesRemaining);
				}
	    		byte[] byteBuffer = streamRx.getBuffer();
	    		int bufferPosition = streamRx.getPosition();
	    		int bytesReceived = inputStream.read(byteBuffer, bufferPosition, bytesRemaining);
	    		// End of stream becomes a remote disconnect exception, which ends the loop through
	    		// the catch below.
	    		if (bytesReceived == -1) { // end of stream: the remote side closed the connection
					String message = "received " + bytesReceived + " bytes; remote disconnect (end of stream)";
					WtcLog.warn(TAG, message);
					WtcStackException exception = new WtcStackException.WtcStackRemoteDisconnectException();
					throw exception;
	    		}
	    		bytesRemaining = getBytesRemaining(bytesReceived, messageRx);
	    		// A complete message is handed off; the next pass takes a new message from the
	    		// pool because bytesRemaining is now 0.
	    		if (bytesRemaining == 0) {
	    			onMessageReceived(lastReceivedWtcpSequenceNumberExtended, messageRx);
	    		}
	    	}
		} catch (Exception exception) {
	    	// Records the failure only if no reason was set earlier, for example by a disconnect
	    	// whose socket close made the blocked read throw.
	    	this.setExitReason(exception);
		} finally {
			// Runs on every exit from run. Shutdown is in error exactly when some reason was
			// recorded; session closes and socket exceptions are logged as warnings, everything
			// else as errors, and the listener receives the reason and statistics before shutdown.
			Exception exceptionReason = this.getExitReason();
			shutdownInError = exceptionReason != null;
			if (shutdownInError) {
				if (exceptionReason instanceof WtcStackException.WtcStackSessionCloseException) {
					WtcLog.warn(TAG, "run(): EXCEPTION " + exceptionReason);
				} else if (exceptionReason instanceof WtcSocketExceptionPlatform) {
					WtcLog.warn(TAG, "run(): EXCEPTION", exceptionReason);
				} else {
					WtcLog.error(TAG, "run(): EXCEPTION", exceptionReason);
				}
			}

			// proxyAddress is set only by startup, so a disconnect is counted only when a
			// connection was actually made.
			if (proxyAddress != null) {
				connectionStatistics.incProxyDisconnects();
			}

			WtcStackListener listener = stack._listener;
	        if (listener != null) {
	        	listener.onDisconnected(stack, proxyAddress, exceptionReason, connectionStatistics);
	        }
	        
			this.shutdown(shutdownInError);

			WtcLog.info(TAG, "-run()");
		}
	}

}
