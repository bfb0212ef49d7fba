/*
 * Carries one connection's request/reply traffic over a WebtSocket: writes buffers out, reads
 * replies and server events back, and sorts each one into the sync queue, acall queue, dialogue
 * table, TE queue, RQ table or the event handler. It works in two modes. While active, a reader
 * thread started through the executor runs run(), which feeds enqueue(), and callers block on
 * those queues. While inactive, each calling thread reads the socket itself until its deadline,
 * routing unrelated messages through enqueue() and returning the one it wants. negotiate() must
 * finish before encrypted traffic, and setExecutableHandler() must come before anything that calls
 * start().
 */
package tmax.webt.io;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import jeus.util.logging.Journal;

import tmax.webt.WebtAttribute;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtDialogueException;
import tmax.webt.WebtEventHandler;
import tmax.webt.WebtException;
import tmax.webt.WebtIOException;
import tmax.webt.WebtMessageHandler;
import tmax.webt.WebtServiceException;
import tmax.webt.io.queue.AcallQueue;
import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.io.queue.DialogueTable;
import tmax.webt.io.queue.RQQueue;
import tmax.webt.io.queue.RQTable;
import tmax.webt.io.queue.SyncQueue;
import tmax.webt.io.queue.TEQueue;
import tmax.webt.io.queue.WebtRequest;
import tmax.webt.te.TEDialogue;
import tmax.webt.te.TEUtil;
import tmax.webt.util.MessageUtil;
import tmax.webt.util.SynchronizedBoolean;
import tmax.webt.util.WebtConnectionID;
import tmax.webt.util.WebtProperties;
import tmax.webt.util.WebtTimer;

/**
   WebtReceiver receives responses that was invoked by method-invocation or event sent by server comes here from network and enqueue them to appropriate queue so the sleepers on each queue can get their message.
   Transmit() Is just a wrapper func that writes the message. 
*/

public class WebtTransceiver implements Runnable {

    private final WebtConnectionID connectionID;
    private final WebtSocket socket;
    private final Journal logger;
    /**
     * Written into outgoing headers whose isChangeMagic() is set; see transmit().
     */
    private final int magic;

    private WebtInputStream input;
    private WebtOutputStream output;
    private EventHandler handler;
    
    private AcallQueue acallQueue;
    private SyncQueue syncQueue;
    private TEQueue teQueue;
    private DialogueTable dialTable;
    /**
     * Stays null until initRQTable() gets a positive size; enqueue() and getRQQueue() check for
     * null.
     */
    private RQTable rqTable;
    
    /**
     * Must be set before start(), which hands this Runnable to it, and before any event is
     * dispatched, since EventHandler calls it.
     */
    private ExecutableEventHandler executor;
    /**
     * The thread currently inside run(), or null; stop() waits while it is set, and run() clears
     * it on exit.
     */
    private Thread reader;


    /**
     * Streams are fetched once here; rqTable and executor stay unset until their own setters are
     * called.
     */
    public WebtTransceiver(WebtConnectionID connectionID, WebtSocket socket, int magic) {
    	this.connectionID = connectionID;
    	this.socket = socket;
    	this.magic = magic;
    	
    	input = socket.getInputStream();
    	output = socket.getOutputStream();
    	logger = WebtLogger.getLogger(connectionID);
    	
    	syncQueue = new SyncQueue(connectionID);
    	acallQueue = new AcallQueue(connectionID);
    	teQueue = new TEQueue(connectionID);
    	dialTable = new DialogueTable(connectionID);
    	handler = new EventHandler();
    }
   
    public void setExecutableHandler(ExecutableEventHandler executor) {
    	this.executor = executor;
    }
 
    /**
     * Runs a three-round key exchange. Each handshake() reply's bytes feed the next TmaxDHClient
     * step. Only after the third step are the cipher and decipher attached, so the handshake
     * messages themselves pass through the streams before setCypher/setDecypher. Errors other than
     * the two webt exceptions are wrapped as WebtIOException code 12.
     */
    public void negotiate(long timeout) throws WebtIOException, WebtServiceException {
    	logger.log(MessageUtil.getText(connectionID, 1031));

    	try {
    	    // 1st step
    	    WebtHeader cryptHeader = new WebtHeader(77777777);  
    	    WebtBuffer negoBuffer = new WebtCarrayBuffer(cryptHeader);
    	    cryptHeader.setOriginLen(10);
    	    cryptHeader.setCmprFlag(1);
    	    
            TmaxDHClient tmaxDHClient = new TmaxDHClient(connectionID);
            // The first step's output becomes the payload of the first handshake message.
            negoBuffer.setBytes(tmaxDHClient._1stStepOf3Steps());

            // 2nd step
            negoBuffer.setBytes(tmaxDHClient._2stStepOf3Steps(handshake(negoBuffer, timeout).getBytes()));
            // 3rd step
            tmaxDHClient._3stStepOf3Steps(handshake(negoBuffer, timeout).getBytes());
            
            // Both directions switch to the negotiated key together, after the last reply has been
            // read.
            input.setDecypher(tmaxDHClient);
            output.setCypher(tmaxDHClient);
            
            logger.log(MessageUtil.getText(connectionID, 1032));
    	} catch (WebtIOException e) {
    	    logger.log(MessageUtil.getText(connectionID, 1033)); 
    	    throw e;
    	} catch (WebtServiceException e) {
    	    logger.log(MessageUtil.getText(connectionID, 1033)); 
    	    throw e;
    	} catch (Exception e) {
    	    logger.log(MessageUtil.getText(connectionID, 1033)); 
    	    throw new WebtIOException(12, MessageUtil.getText(connectionID, 1033), e);
    	}
    }

    public void setCompressThreshold(int threshold) {
	output.setCompressThreshold(threshold);
    }
    
    /**
     * Sends one message and takes the next reply with no sequence or type check, from syncQueue if
     * the reader thread is running, otherwise straight from the socket.
     */
    private WebtBuffer handshake(WebtBuffer negoBuffer, long timeout) throws WebtIOException, WebtServiceException {
    	transmit(negoBuffer);
    	return (active()) ? syncQueue.get(timeout) : receive(timeout);
    }
    
    /**
     * Sends the request and blocks until a sync reply that matches it arrives or the timeout runs
     * out.
     */
    public WebtBuffer transceive(WebtBuffer sndbuf, long timeout) throws WebtIOException, WebtServiceException {
    	transmit(sndbuf);
    	return receiveSyncMessage(sndbuf, timeout);
    }

    private WebtBuffer receive(long timeout) throws WebtIOException, WebtServiceException {
    	WebtTimer timer = new WebtTimer(timeout);
    	return receive(timer);
    }

    /**
     * The socket timeout is set to the time left on the caller's deadline, so one blocking read
     * can't outlast it. Example: a 5000 ms timer with 3200 ms used sets a 1800 ms socket timeout.
     */
    private WebtBuffer receive(WebtTimer timer) throws WebtIOException, WebtServiceException {
    	// We need to set current remaining time as receive timeout
    	logger.log(MessageUtil.getText(connectionID, 1034, String.valueOf(timer.remaining())));
    	socket.setSoTimeout((int) timer.remaining());
    	return receive();
    }
    
    /**
     * A WebtServiceException is rethrown only when no reader thread is recorded. Otherwise it is
     * swallowed and null returned, which is why callers test for null. A WebtIOException always
     * force-closes the socket before it is rethrown.
     */
    private WebtBuffer receive() throws WebtIOException, WebtServiceException {
    	try {
            WebtBuffer rbuffer = input.readBuffer();
            logger.log(MessageUtil.getText(connectionID, 1035, rbuffer.getHeader()));
            return rbuffer;
    	} catch (WebtServiceException e) {
    		if (reader == null) {
		    logger.log(MessageUtil.getText(connectionID, 1036), e);

	    	    // With fast backup enabled, close the socket at once on timeout
	    	    if (WebtProperties.ENABLE_FAST_BACKUP && e.getTPError() == 13) {
	    	    	socket.closeForced();
	    	    }

	    	    throw e;
    		}
    	} catch (WebtIOException e) {
    		logger.log(MessageUtil.getText(connectionID, 1036), e);
    		socket.closeForced();
    		throw e;
    	}
    	
    	return null;
    }

    /**
     * Error handling matches receive(): an I/O failure always force-closes the socket, and a
     * service error does so only for code 13 with fast backup on.
     */
    public void transmit(WebtBuffer txdata) throws WebtIOException, WebtServiceException {
	
    	if (txdata.getHeader().isChangeMagic())
    	    txdata.getHeader().setMagic(magic);

    	try {
    	    output.writeBuffer(txdata);
    	    logger.log(MessageUtil.getText(connectionID, 1037, txdata.getHeader()));
    	} catch (WebtServiceException e) {
    		logger.log(MessageUtil.getText(connectionID, 1038), e);
    		if (WebtProperties.ENABLE_FAST_BACKUP && e.getTPError() == 13) {
    			socket.closeForced();
    		}
    		throw e;
    	} catch (WebtIOException e) {
    	    logger.log(MessageUtil.getText(connectionID, 1038), e);
    	    socket.closeForced();
    	    throw e;
    	}
    }

    /**
     * Runs on whichever thread read the message. Events the handler accepts stop here. Types are
     * compared modulo 1000, so 1004 routes as case 4. Types not listed, and type 25 when no RQ
     * table exists, fall through to the final log and are dropped.
     */
    private void enqueue(WebtBuffer rcvbuf) {
    WebtHeader header = rcvbuf.getHeader();
		
    logger.log(MessageUtil.getText(connectionID, 1039, header));

    	if (WebtTypes.eventMessage(header.getMessageType()) && handler.handleEvent(rcvbuf))
    	    return;

    	switch(header.getMessageType() % 1000) {
    	
    	// handle protocol 
    	case 1:
    	    // The acall capacity and dialogue limit come from the reply's return code and svci cd.
    	    // They are applied before the reply is queued, so the waiting caller already sees the
    	    // new limits.
    	    int maxacall = header.getReturnCode();
    	    int maxconv = header.getSvciCd();
    	    acallQueue.resize(maxacall);
    	    dialTable.setMaxDialogues(maxconv);
    	    syncQueue.put(rcvbuf);
    	    return; 
    	
    	case 2:
    	case 3:
    	case 5:
    	case 28:
    	case 32:
    	case 33:
    	case 46:
    	case 166:
    	    syncQueue.put(rcvbuf);
    	    return;
    	    
    	case 4:
    	    acallQueue.put(rcvbuf);
    	    return;
    	    
    	case 6:
    	case 7:
    	    try {
    	    	// If the table rejects the message, the dialogue is unregistered and the peer is
    	    	// told. Errors from that are dropped, since enqueue may run on the reader thread
    	    	// with no caller to report to.
    	    	dialTable.put(rcvbuf);
    	    } catch (WebtServiceException e) {
    	    	try {
    	    	    // unregister the dialogue and tell the peer
    	    	    unregisterDialogue(header.getSvciCd());
    	    	} catch (WebtException w) {
    	    	    // ignore
    	    	}
    	    }
    	    return;

    	case 25:
    	    if (rqTable != null) {
    	    	rqTable.put(rcvbuf);
    	    	return;
    	    }
    	    break;
    	    
    	case 51:
    	    teQueue.put(rcvbuf);
    	    return;

    	}

    	logger.log(MessageUtil.getText(connectionID, 1043, header));
    }

    /**
     * Acknowledges a server notification with message type 1014, which is type 14 modulo 1000, and
     * carries the client index as its cd. Any send failure is swallowed.
     */
    private void ackNotify(int cd) {
	WebtHeader header = new WebtHeader(9999);
	header.setMessageType(1014);
	header.setSvciCd(cd);

	WebtBuffer buffer = new WebtControlBuffer(header);
	try {
	    transmit(buffer);
	} catch (Throwable t) {}
    }

    /**
     * Setting the mask also starts the reader thread through EventHandler.start().
     */
    public void setEventMask(int mask) {
	handler.setEventMask(mask);
	// Prepare thread pool for event 
	handler.start();
    }
    
    public void setEventHandler(WebtEventHandler listener) {
    	handler.setEventHandler(listener);
	// Prepare thread pool for event
	handler.start();
    }

    /*-- Receive the message until sync-message come --*/

    private WebtBuffer receiveSyncMessage(WebtBuffer sndbuf, long timeout) throws WebtIOException, WebtServiceException {
    	// Opens with a fresh timer; the overload below does the matching.
    	WebtTimer timer = new WebtTimer(timeout);
    	return receiveSyncMessage(sndbuf, timer);
    }
    
    /**
     * Loops until the timer runs out. Events the handler accepts are consumed, and non-sync
     * messages go to their queues. Sync messages are matched against the request, and unmatched
     * ones are logged and discarded. Each read uses the time left on the same timer.
     */
    private WebtBuffer receiveSyncMessage(WebtBuffer sndbuf, WebtTimer timer) throws WebtIOException, WebtServiceException {
    	WebtHeader txHeader = sndbuf.getHeader();
    	
    	while(timer.remaining() > 0) {
    	    WebtBuffer rcvbuf = active() ? syncQueue.get(timer) : receive(timer);
    	    // A null read comes from a swallowed service error; the loop simply tries again while
    	    // time remains.
    	    if (rcvbuf == null) continue;
    	    WebtHeader rxHeader = rcvbuf.getHeader();
    	
    	    if (logger.isLoggable(500))
    	    	logger.log(MessageUtil.getText(connectionID, 1041, new String[]{
    	    		String.valueOf(txHeader.getSequenceNumber()),
    				String.valueOf(rxHeader.getSequenceNumber()),
    				String.valueOf(txHeader.getMessageType()),
    				String.valueOf(rxHeader.getMessageType())
    			}));

    	// handle events
    	    if (WebtTypes.eventMessage(rxHeader.getMessageType()) && handler.handleEvent(rcvbuf)) {
    		    timer.elapsed();
    		    continue;
    	    }
    	    
    	// non-sync messages go to their own queues
    	    if (!WebtTypes.syncMessage(rxHeader.getMessageType())) {
    		    enqueue(rcvbuf);
    		    timer.elapsed();
    		    continue;
    	    }
    	
    	    int txtype = txHeader.getMessageType();
    	    boolean sequenceMatched = (txHeader.getSequenceNumber() == rxHeader.getSequenceNumber());
    	    // The request type is compared with the reply type modulo 1000. Example: request type
    	    // 3, sequence 7, and reply type 1003, sequence 7 give 1003 % 1000 = 3, so both match
    	    // and the reply is returned.
    	    boolean typeMatched = (txHeader.getMessageType() == rxHeader.getMessageType() % 1000);
    	    
    	    logger.log(MessageUtil.getText(connectionID, 1042, new String[]{String.valueOf(sequenceMatched), String.valueOf(typeMatched)}));
    	    
    	    // The request type picks the rule: types 1–4 need both matches, 5, 32 and 33 only the
    	    // type, 178 only the sequence, and any other type either one.
    	    switch (txtype) {
    	    case 1:
	    		 if (sequenceMatched && typeMatched) {
	    		     int maxacall =  rxHeader.getReturnCode();
	    		     int maxconv =  rxHeader.getSvciCd();
	    	    	 acallQueue.resize(maxacall);
	    	    	 dialTable.setMaxDialogues(maxconv);
	    			 return rcvbuf;
	    		 }
	    		 break;
    	    	
    	    // A type 2 request stops the reader thread and then falls through to the same check as
    	    // types 3 and 4.
    	    case 2:
    		 stop();
	    	case 3:
	    	case 4: 
	    		if (sequenceMatched && typeMatched) return rcvbuf;
	    		break;
	    		 
	    	case 5:
	    	case 32:
	    	case 33:
	    		if (typeMatched) return rcvbuf;
	    		break;

	    	case 178:
	    		if (sequenceMatched) return rcvbuf;
	    		break;

	    	default:
		    	 if (sequenceMatched || typeMatched) return rcvbuf;
    	    }
    	    		
    	    logger.log(MessageUtil.getText(connectionID, 1043, rxHeader));
    	    timer.elapsed();
    	}
    	
    	logger.log(MessageUtil.getText(connectionID, 9000));
    	// Timeout is reported as service error code 13, the same code the fast-backup checks test.
    	throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
    }

    /*-- Acall Service --*/

    public WebtRequest sendAcall(WebtBuffer sndbuf, WebtAttribute attribute, long timeout, WebtMessageHandler callback) throws WebtIOException, WebtServiceException {
    // A single timer covers both the transmit and the optional sync wait.
    WebtTimer timer = new WebtTimer(timeout);
    WebtRequest request = null;

    	// Without attribute bit 4 a request is registered and its cd is stamped into the header.
    	// With bit 4 set, no request exists and null is returned.
    	if (! attribute.isSet(4)) {
    		request = acallQueue.registerRequest(callback);
    		sndbuf.getHeader().setSvciCd(request.cd());
    	}

    	try {
		    transmit(sndbuf);
	
		    // Wait for the sync reply only when the attribute asks for it.
		    if (! attribute.isSet(512))
		    	return request;
	
		    // The header is changed to type 28 after sending, so receiveSyncMessage() matches the
		    // type 28 acknowledgment through its default rule, by sequence or type.
		    sndbuf.getHeader().setMessageType(28);
		    receiveSyncMessage(sndbuf, timer);
	
		    return request;
    	} catch (WebtException we) {
    	    // The caller gets no request to wait on or cancel, so any failure cancels it.
    	    if (request != null) acallQueue.cancel(request);
    	    throw we;
    	}
    }
    
    public void cancelAcall(int cd) {
    	acallQueue.cancel(cd);
    }

    public void initRQTable(int size) {
    	// A size of zero or less leaves the table null. getRQQueue() then returns null and type 25
    	// messages are dropped.
    	if (size > 0) rqTable = new RQTable(connectionID, size);
    }
    
    public RQQueue getRQQueue(Integer cd) {
    	if (rqTable == null) return null;
    	return rqTable.get(cd);
    }
    
    /*-- Dialogue --*/
    
    public WebtBuffer tprecv(DialogueQueue queue, long timeout) throws WebtIOException, WebtServiceException, WebtDialogueException {
    // Active mode hands the whole wait to the queue with the original timeout. Otherwise each pass
    // checks the queue, reads one message from the socket, routes it, and tries again while time
    // remains.
    WebtTimer timer = new WebtTimer(timeout);

    	while(timer.remaining() > 0) {
	    if (active()) return queue.get(timeout);

	    // Try to check if it is in the buffer.
	    WebtBuffer rcvbuf = queue.check();
	    if (rcvbuf != null) return rcvbuf;

	    rcvbuf = receive(timer);
	    if (rcvbuf != null) enqueue(rcvbuf);

	    timer.elapsed();
    	}

    	logger.log(MessageUtil.getText(connectionID, 9000));
    	throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
    }

    public WebtBuffer tpdeq(RQQueue queue, long timeout) throws WebtIOException, WebtServiceException {
    // Same loop as tprecv, but in active mode the queue waits on the shared timer.
    WebtTimer timer = new WebtTimer(timeout);

	    while(timer.remaining() > 0) {
	    if (active()) return queue.get(timer);

	    // Try to check if it is in the buffer.
	    WebtBuffer rcvbuf = queue.check();
	    if (rcvbuf != null) return rcvbuf;

	    rcvbuf = receive(timer);
	    if (rcvbuf != null) enqueue(rcvbuf);

	    timer.elapsed();
    	}

    	logger.log(MessageUtil.getText(connectionID, 9000));
    	throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
    }

    public WebtBuffer receiveAcall(int cd, WebtAttribute attribute, long timeout) throws WebtIOException, WebtServiceException {
    	// Attribute bit 128 takes the reply of any outstanding acall instead of the one for cd.
    	boolean getAny = attribute.isSet(128);
    	WebtTimer timer = new WebtTimer(timeout);
    	
    	while (timer.remaining() > 0) {
    	    if (active()) return getAny ? acallQueue.getAny(timer) : acallQueue.get(cd, timer);
	    
    	    // Try to check if it is in the buffer.
    	    WebtBuffer rcvbuf = getAny ? acallQueue.checkAny() : acallQueue.check(cd);
    	    if (rcvbuf != null) return rcvbuf;

    	    rcvbuf = receive(timer);
    	    if (rcvbuf != null) {
    	    enqueue(rcvbuf);
    	    }
	    
    	    timer.elapsed();
    	}

    	logger.log(MessageUtil.getText(connectionID, 9000));
		throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
    }

	// TE
    
    public WebtBuffer teReceive(TEDialogue dial, long timeout) throws WebtIOException, WebtServiceException {
    	// In inactive mode a type 51 reply whose DID, taken from its svci cd, equals the
    	// dialogue's userId is returned directly and never queued. Every other message goes
    	// through enqueue().
    	WebtTimer timer = new WebtTimer(timeout);
    	
    	while(timer.remaining() > 0) {
    	    if (active()) return teQueue.get(dial, timer);

    	    WebtBuffer rcvbuf = receive(timer);
    	    if (rcvbuf == null) continue;
    	
    	    WebtHeader rxHeader = rcvbuf.getHeader();
    	    if ((rxHeader.getMessageType() % 1000) == 51) {
    		int rdid = TEUtil.getDIDFromDIDFUNCQ(rxHeader.getSvciCd());
    		if (dial.userId == rdid) return rcvbuf;
    	    }
	    	
    	    enqueue(rcvbuf);
    	    timer.elapsed();
    	}
    	logger.log(MessageUtil.getText(connectionID, 9000));
    	throw new WebtServiceException(13, MessageUtil.getText(connectionID, 9000));
    }

    public DialogueQueue registerDialogue(int index, boolean send) throws WebtServiceException {
    	return dialTable.register(index, send);
    }
    
    public void unregisterDialogue(int index) throws WebtIOException, WebtServiceException {
    	// The local entry is removed before control message 8 is sent, so if transmit fails the
    	// dialogue is already gone from the table.
    	dialTable.unregister(index);
	
    	WebtBuffer buf = new WebtControlBuffer(8);
    	buf.getHeader().setSvciCd(index);
    	transmit(buf);
    }

    // clean queues
    public void cleanup() {
    	if (logger.isLoggable(500))
    	    logger.log(MessageUtil.getText(connectionID, 1053));
    	// Queues are cleared first. Next, Disconnect sends a close for each open dialogue, the RQ
    	// table shuts down, and the reader stops last.
    	syncQueue.clear();
    	acallQueue.clear();
    	dialTable.shutdown(new Disconnect());
    	// RQ queue cleanup
    	if (rqTable != null) rqTable.shutdown();
    	if (logger.isLoggable(500))
    	    logger.log(MessageUtil.getText(connectionID, 1054));
    	stop();
    }

    /**
     * Flipped only by compare-and-set, so start() launches the reader only on a false-to-true
     * change, and repeated calls don't start a second thread.
     */
    private SynchronizedBoolean active = new SynchronizedBoolean();
    
    public void start() {
	if(active.commit(false, true)) executor.execute(this);
    }
    /**
     * Clears the flag, then waits on this monitor until run() clears reader and calls notifyAll.
     */
    public synchronized void stop() {
        active.commit(true, false);
	// the reader thread must not wait for itself
	while(reader != null && reader != Thread.currentThread()) {            
	    try {
        wait();         
	    } catch (InterruptedException e) {          
        e.printStackTrace();            
	    }
	}
	reader = null;
	logger.debug("stop reader > " + reader + ":" + active());      
    }

    /**
     * Each read waits at most 300 ms, so the loop checks active() again at least that often.
     * Service errors just continue. An I/O or unexpected error goes to handler.failed(), which
     * records it on the queues and calls stop(), ending the loop.
     */
    public void run() {
        String prevName = Thread.currentThread().getName();
        Thread.currentThread().setName("WebtReceiver" + connectionID);
	reader = Thread.currentThread();
	logger.log("start reader > " + reader);
        
        while(active()) {
            try {
		// READ MESSAGES
		WebtBuffer rcvbuf = receive(300);
		if(rcvbuf != null) {
		    enqueue(rcvbuf);
		    // Once a type 2 message has been routed, the reader ends on its own.
		    if(rcvbuf.getHeader().getMessageType() % 1000 == 2) {
			break;
		    }
		}
            } catch (WebtIOException ioe) {
        	// Socket error handling
        	logger.log(MessageUtil.getText(connectionID, 1036), ioe);
        	handler.failed(ioe);
            } catch (WebtServiceException e) {
	    } catch (Throwable t) {
        	// Unexpected error
        	logger.log(MessageUtil.getText(connectionID, 1036), t);
        	handler.failed(new WebtIOException(12, MessageUtil.getText(connectionID, 1036), t));
            }
        }
 
        // The thread is handed back with its previous name.
        if(reader != null) {
    	    reader.setName(prevName);
        }
        
    	synchronized(this) {
    	    // stop() waits only while a reader is set
    	    reader = null;
    	    notifyAll();
    	}
    }
    
    public boolean active() {
        return active.get();
    }

    // CALL DISCONN MESSAGE
    private class Disconnect implements DialogueTable.Shutdown {

    	/**
    	 * Sends control message 8 for one dialogue index. Failures are ignored so the table's
    	 * shutdown can go on with the other dialogues.
    	 */
    	public void shutdown(int index) {
    	    logger.log(MessageUtil.getText(connectionID, 1055, String.valueOf(index)));
	
    	    try {
        		WebtBuffer buf = new WebtControlBuffer(8);
        		buf.getHeader().setSvciCd(index);
        		transmit(buf);
    	    } catch (Exception e) {
    	    // ignore
    	    }
    	}
    }


    // Event handling
    private class EventHandler {
    	
    	/**
    	 * Bits used: 1 for type 12, 16 for type 4, 2 for type 13, 4 for type 14, 8 for type 19.
    	 */
    	private WebtAttribute eventMask = new WebtAttribute();

	public EventHandler() {
	}
	
	/**
	 * Returns true only when the message was handed to the executor. False leaves it to normal
	 * routing in enqueue() or receiveSyncMessage().
	 */
	public synchronized boolean handleEvent(WebtBuffer buffer) {
	    WebtHeader 	header = buffer.getHeader();
	    int type = header.getMessageType() % 1000;

	    switch(type) {
	    // Event
	    case 12:
		if (eventMask.isSet(1)) {
		    executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
		    return true;
		}
		break;
	
	    case 4:	// cancelled request reply
		if (eventMask.isSet(16)) {
		    // The acall is cancelled before dispatch, so no caller waiting on acallQueue also
		    // receives it.
		    cancelAcall(buffer.getCallDescriptor());
	    	    executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
		    return true;
		}
		break;
	    case 13:
		if (eventMask.isSet(2)) {
	    	    executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
		    return true;
		}
		break;
	    case 14:	// notification from server
		// The acknowledgment goes out whenever flag 0x8000 is set, whatever the mask.
		if ((header.getSvciFlags() & 0x8000) != 0) {
	    	    ackNotify(header.getClientIndex());
		}

		if (eventMask.isSet(4)) {
	    	    executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
		    return true;
		}
		break;
	    case 19:
		if (eventMask.isSet(8)) {
	    	    executor.handleEvent(type, buffer, header.getSvciLen(), header.getSvciFlags());
		    return true;
		}
		break;
	    } // switch

	    return false;
	}

	public synchronized void setEventHandler(WebtEventHandler handler) {
	    executor.setEventHandler(handler);
	}

	public synchronized void setEventMask(int mask) {
	    // mask by allowable event 
	    eventMask.value(mask).mask(31);
	    // Enabling bit 16 at once cancels every pending acall and runs each returned message
	    // through handleEvent().
	    if (eventMask.isSet(16)) {
		// cancel all requested asynchronous calls and report the error
		List messages = acallQueue.cancelAll();
		Iterator it = messages.iterator();
		while(it.hasNext()) {
		    WebtBuffer buffer = (WebtBuffer) it.next();
		    handleEvent(buffer);
		} 
	    }
	}
	
	public synchronized void start() {
	    // reset the network exceptions left on the queues
	    if (! eventMask.valueOf(0)) {
		syncQueue.setNetworkException(null);
		dialTable.setNetworkException(null);
		teQueue.setNetworkException(null);
	    }
	
	    try {
	   	    WebtTransceiver.this.start();
	    } catch (Throwable t) {
	        System.out.println("HDBG > " + t);
	    }
	}
	
	public synchronized void failed(WebtIOException ioe) {
	    // The exception is recorded on the sync, dialogue and TE queues, and stop() follows.
	    syncQueue.setNetworkException(ioe);
	    dialTable.setNetworkException(ioe);
	    teQueue.setNetworkException(ioe);
	    stop();
	}
    } 


    /** access raw stream **/
    public void send(byte[] in) throws IOException {
	// Writes bytes straight to the output stream, bypassing transmit(), so no magic is stamped and
	// nothing is logged.
	output.send(in);
    }
    
    public WebtBuffer recv() {
	return input.readBuffer();
    }

}
