/*
 * Runs a Bluetooth RFCOMM listener and, separately, an enumeration that finds nearby devices
 * offering the service UUID. The accept thread hands each incoming socket to the service's message
 * handler, and stop() ends it by setting the state and closing the server socket. An enumeration
 * runs as a chain of callbacks. beginBluetoothEnumeration registers the broadcast receiver and
 * starts discovery, and ACTION_FOUND fills m_btDevices. ACTION_DISCOVERY_FINISHED starts SDP
 * requests, and each ACTION_UUID either reports a match, moves on, or saves the device for a
 * secondary connection check polled by m_checkTimer. Every path ends in endDiscovery, which
 * cancels the timers, notifies the client once and unregisters the receiver, so the list and
 * client fields are only valid between those two calls.
 */
package com.ixbeno.dartplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Implements BtConnectionControl so the connections opened during secondary checking can report
 * activity back through btSomethingHappened.
 */
public class BtServer implements BtConnectionControl {

    /**
     * Timeouts in milliseconds: 30 s for one device's SDP request or connect attempt, 60 s for a
     * whole all-at-once SDP batch, and 60 s for device discovery.
     */
    private static final int SINGLE_SDP_TIMEOUT    = 30 * 1000;
    private static final int ALL_SDP_TIMEOUT       = 60 * 1000;
    private static final int DISCOVERY_TIMEOUT     = 60 * 1000;
    /**
     * States of the secondary connection-check phase; they are reset to NOT_RUNNING at the start
     * of each enumeration.
     */
    private static final int SECONDARY_NOT_RUNNING = 1;
    private static final int SECONDARY_RUNNING     = 2;
    private static final int SECONDARY_DONE        = 3;
    /**
     * Listener states; m_state is written both by the accept thread and by stop().
     */
    private static final int STOPPED               = 1;
    private static final int LISTENING             = 2;
    private static final int LISTEN_CLOSED         = 3;
    /**
     * Supplies the message handler that receives accepted sockets, and the context that registers
     * and unregisters the broadcast receiver.
     */
    private DartService                    m_master = null;     // Call back to this during normal service
    private int                            m_state = STOPPED;   // State of the BT listener

    // dynamic data collected & maintained during an enumeration attempt
    private BluetoothAdapter                m_btAdapter;
    /**
     * Created in start(); closing it in stop() is what unblocks the accept thread.
     */
    private BluetoothServerSocket           m_serverSocket = null;
    private BluetoothEnumerationClient      m_enumClient;
    /**
     * Addresses collected during discovery, drained one by one by the SDP step; null outside an
     * enumeration.
     */
    private Queue<String>                   m_btDevices = null;
    /**
     * Addresses with an SDP request still pending; when it becomes empty, the SDP phase is over.
     */
    private ArrayList<String>               m_sdpOutstanding = null;
    /**
     * Devices whose UUID broadcast carried no UUIDs; these are the input to the secondary phase,
     * and the list is set to null when that phase ends.
     */
    private ArrayList<FailedSdpDevice>      m_failedSDP = null;
    private CountDownTimer                  m_sdpTimer = null;
    private CountDownTimer                  m_discoveryTimer = null;
    private CountDownTimer                  m_checkTimer = null;     // secondary connect checking
    private ErrorLogger                     m_logger;
    /**
     * When non-null, only a device whose upper-cased address equals this value is collected.
     */
    private String                          m_testTarget = null;
    private boolean                         m_enumerationFailed;
    /**
     * Chooses between one SDP request at a time, each with its own timeout, and all requests at
     * once under one batch timeout.
     */
    private boolean                         m_allSdpAtOneTime = false;
    private int                             m_secondarySdpTaskState;
    private IntentFilter                    m_intentFilter = null;
    private boolean                         m_deviceDiscoveryActive = false;

    // Thread to listen for incoming connections.
    private Thread m_acceptThread = new Thread() {
        // Blocks in accept until a socket arrives. Each socket goes to the master's handler as
        // BT_ACCEPTED_MSG, and ownership passes with the message. An accept failure while still
        // LISTENING is a real error, reported as BT_SERVER_ENDED_MSG. A failure after stop()
        // changed the state is the expected result of the close, so it exits quietly.
        public void run() {
            try {
                BluetoothSocket socket;
                m_state = LISTENING;
                while (LISTENING == m_state) {
                    try {
                        m_logger.Log("Waiting for connection...");
                        socket = m_serverSocket.accept();
                    } catch (IOException btE) {
                        if (LISTENING == m_state) {
                            throw new BtFlowException(4, 1, "I/O error at accept");
                        }
                        else {
                            m_logger.Log("ending BT server");
                            break;
                        }
                    }
                    // stop() may have run while a connection was arriving; in that case the socket
                    // is not forwarded.
                    if (LISTENING != m_state) {
                        break;
                    }
                    if (null != socket) {
                        m_logger.Log("Connection");
                        Message msg = m_master.m_messageHandler.obtainMessage(DartService.BT_ACCEPTED_MSG, socket);
                        m_master.m_messageHandler.sendMessage(msg);
                    }
                }
            }
            catch (BtServer.BtFlowException btE) {
                // Formats as "(level/severity) reason"; an accept failure, for example, logs
                // "(4/1) I/O error at accept".
                String msg = "(" + Integer.toString(btE.m_level) + "/" +
                             Integer.toString(btE.m_severity) + ") " +
                             btE.m_reason;
                m_logger.Log(msg);
                Message endMsg = m_master.m_messageHandler.obtainMessage(DartService.BT_SERVER_ENDED_MSG);
                m_master.m_messageHandler.sendMessage(endMsg);
            }
            // Reached on every exit path. stop() treats any state other than STOPPED as needing
            // cleanup.
            m_state = LISTEN_CLOSED;
        }
    };    // BT device listener thread

    /**
     * A checked Throwable used only for local control flow. The level names the failing step (1 no
     * adapter, 2 disabled, 3 socket creation, 4 null socket or accept). Severity is 0 in start()
     * and 1 in the accept thread.
     */
    private class BtFlowException extends Throwable {   // call back level, severity
        public String m_reason = null;  public int m_level, m_severity;
        BtFlowException(int level, int severity, String reason) {
            m_reason = reason;
            m_level = level;
            m_severity = severity;
        }
    }   // Bluetooth flow exception

    /**
     * Builds the filter for the three broadcasts the receiver handles. The filter is registered
     * only while an enumeration runs.
     */
    BtServer(DartService master, ErrorLogger logger) {
        m_master = master;
        m_logger = logger;
        // set up the filter for the discovery broadcasts we listen to
        m_intentFilter = new IntentFilter();
        m_intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        m_intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        m_intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    }   // constructor

    /**
     * Fetches the adapter lazily and keeps it only if it is enabled. It then opens an insecure
     * RFCOMM listener under BT_UUID, the same UUID the enumeration matches in SDP results, and
     * starts the accept thread. Any failure is logged with code 20016 and level/severity, and
     * start() returns false.
     */
    public boolean start() {
        boolean ok = true;
        // Already listening: returns true without opening a second server socket.
        if (LISTENING == m_state) {
            return true;
        }

        try {
            if (null == m_btAdapter) {
                m_btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (null == m_btAdapter) {
                    throw new BtFlowException(1, 0, "Cannot get bluetooth adapter");
                }
                if (false == m_btAdapter.isEnabled()) {
                    // Dropping the adapter makes the next start or enumeration fetch it and check
                    // it again.
                    m_btAdapter = null;
                    throw new BtFlowException(2, 0, "Bluetooth not enabled");
                }
            }
            try {
                m_serverSocket = m_btAdapter.listenUsingInsecureRfcommWithServiceRecord("DartPlayer", DartService.BT_UUID);
            } catch (IOException btE) {
                throw new BtFlowException(3, 0, "Failed creating server socket");
            }
            if (null == m_serverSocket) {
                throw new BtFlowException(4, 0, "Null returned for bluetooth socket");
            }
            // A daemon thread does not keep the process's JVM alive on its own.
            m_acceptThread.setDaemon(true);
            m_acceptThread.start();
        }
        catch(BtFlowException a) {
            String msg = "(" + Integer.toString(a.m_level) + "/" +
                         Integer.toString(a.m_severity) + ") " +
                         a.m_reason;
            m_logger.Log(20016, a.m_level, a.m_severity, 0,0,msg);
            ok = false;
        }
        if (ok) {
            m_logger.Log("Bluetooth server running");
        }
        return ok;
    }   // start

    /**
     * Sets STOPPED before closing, so the accept thread, woken by the close, takes its quiet exit
     * branch. It then waits for that thread to end, which blocks the caller until it does.
     */
    public void stop() {
        if (m_state != STOPPED) {
            m_state = STOPPED;
            if (null != m_serverSocket) {
                try {
                    m_serverSocket.close();
                } catch (IOException btE) {
                }
            }
            if (m_acceptThread.isAlive()) {
                // An interrupt only retries the join, so stop() returns only after the accept
                // thread has finished.
                while (true) {
                    try {
                        m_acceptThread.join();
                    } catch (InterruptedException ix) {
                        continue;
                    }
                    break;
                }
            }
        }
    }   // stop

    /**
     * Starts discovery of nearby Bluetooth devices, followed by service discovery on the
     * devices found.
     *
     * @param client - the context to call back into at the end of enumeration
     * @return 0 returned on success, otherwise -1
     */
    public int beginBluetoothEnumeration(BluetoothEnumerationClient client) {
        // Stays -1 when the adapter is missing or disabled; becomes 0 only once discovery has been
        // started.
        int result = -1;
        // Clears the previous run's secondary state and failure flag.
        m_secondarySdpTaskState = SECONDARY_NOT_RUNNING;
        m_enumerationFailed = false;
        if (null == m_btAdapter) {
            m_btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (null == m_btAdapter) {
                return result;
            }
            if (false == m_btAdapter.isEnabled()) {
                m_btAdapter = null;
                return result;
            }
        }
        // Register for broadcasts when a device is discovered; endDiscovery unregisters it
        m_master.registerReceiver(m_broadcastReceiver, m_intentFilter);
        m_enumClient = client;
        // A discovery already under way is cancelled before this run's discovery starts.
        if (m_btAdapter.isDiscovering()) {
            m_btAdapter.cancelDiscovery();
        }

        // Fresh lists for this run; endDiscovery sets them back to null.
        m_btDevices = new LinkedList<String>();
        if (null == m_btDevices) {
            m_logger.Log("Can't allocate bluetooth device list");
        }
        else {
            m_sdpOutstanding = new ArrayList<String>();
            if (null == m_sdpOutstanding) {
                m_logger.Log("Can't allocate SDP requests");
            }
            else {
                m_failedSDP = new ArrayList<FailedSdpDevice>();
                if (null == m_failedSDP) {
                    m_logger.Log("Can't allocate found devices list");
                }
                else {
                    // Replaces any discovery timer left from an earlier run.
                    if (null != m_discoveryTimer) {
                        m_discoveryTimer.cancel();
                    }
                    // A one-shot timer, since the tick interval equals the duration. If
                    // ACTION_DISCOVERY_FINISHED has not cancelled it within 60 s, the enumeration
                    // ends as failed and no SDP runs.
                    m_discoveryTimer = new CountDownTimer(DISCOVERY_TIMEOUT, DISCOVERY_TIMEOUT) {
                        public void onTick(long l) {
                        }
                        public void onFinish() {
                            if (m_btAdapter != null) {
                                if (m_btAdapter.isDiscovering()) {
                                    m_btAdapter.cancelDiscovery();
                                }
                            }
                            m_enumerationFailed = true;
                            endDiscovery();
                            m_logger.Log("Ended discovery at discovery timeout");
                        }
                    };
                    m_discoveryTimer.start();
                    m_logger.Log("Enumeration starting");
                    // Found devices arrive as ACTION_FOUND broadcasts; ACTION_DISCOVERY_FINISHED
                    // then starts the SDP step.
                    m_btAdapter.startDiscovery();
                    m_deviceDiscoveryActive = true;
                    result = 0;
                }
            }
        }
        return result;
    }   // beginBluetoothEnumeration

    /**
     * Sets a timeout for the enumeration SDP phase running with the specified number
     * of milliseconds.  If the timer ends without being cleared, the enumeration is ended when
     * all SDP requests run at once, otherwise the next device is tried.
     *
     * @param delay - how many milliseconds to wait
     */
    private void startSdpTimer(long delay) {
        // Only one SDP timer exists at a time, so each call replaces the previous deadline with a
        // new one.
        if (null != m_sdpTimer) {
            m_sdpTimer.cancel();
        }
        // A one-shot timer. In one-at-a-time mode, expiry drops the pending request and moves to
        // the next device. In all-at-once mode it ends the enumeration without marking it failed.
        m_sdpTimer = new CountDownTimer(delay, delay) {
            public void onTick(long l) {}
            public void onFinish() {
                // A null client means the enumeration has already ended, so a late expiry does
                // nothing.
                if (null != m_enumClient) {
                    if (m_allSdpAtOneTime) {
                        endDiscovery();
                        m_logger.Log("SDP timed out, ended discovery.");
                    } else {
                        m_logger.Log("SDP timed out one device, going to next.");
                        // Once the address is removed, a late ACTION_UUID for the timed-out device
                        // fails the contains check and is ignored.
                        m_sdpOutstanding.clear();
                        enqueueNextSdp();
                    }
                }
            }
        };
        m_sdpTimer.start();
    }   // startSdpTimer

    /**
     * Does all the book-keeping to ask the next bluetooth device for its SDP record.
     * When no request is outstanding any more, the enumeration proceeds to its end.
     */
    private void enqueueNextSdp() {
        // Polls the queue until one device accepts fetchUuidsWithSdp; devices that refuse are
        // logged and dropped. Example: with queue [A, B], A refuses and B starts, so B is
        // outstanding under a 30 s timer. When B's ACTION_UUID later calls back here, the queue is
        // empty and nothing is outstanding, so the enumeration proceeds to its end.
        boolean started = false;
        String nextName;
        while ((!started) && (null != (nextName = m_btDevices.poll()))) {
            BluetoothDevice nextDevice = m_btAdapter.getRemoteDevice(nextName);
            if (nextDevice.fetchUuidsWithSdp()) {
                m_logger.Log("Started SDP on " + nextName);
                m_sdpOutstanding.add(nextName);
                started = true;
                startSdpTimer(SINGLE_SDP_TIMEOUT);
            }
            else {
                m_logger.Log("Could not SDP to " + nextDevice.getAddress());
            }
        }
        if (m_sdpOutstanding.isEmpty()) {
            m_logger.Log("SDP finished");
            proceedToEndDiscovery();
        }
    }   // enqueueNextSdp

    /**
     * A failure of any sort in trying to discover the SDP information about a device was discovered.
     * So must clean up some things and go to the next device, or clean up if we're done anyway.
     * @param reason - externally determined reason, for informational purposes only.
     */
    private void actionUuidError(String reason) {
        // In all-at-once mode it waits until the last outstanding reply arrives; in one-at-a-time
        // mode it moves straight to the next device.
        m_logger.Log(reason);
        if (m_allSdpAtOneTime) {
            if (m_sdpOutstanding.isEmpty()) {
                proceedToEndDiscovery();
                m_logger.Log("SDP/Enumeration done since nothing is left.");
            }
        } else {
            enqueueNextSdp();
        }
    }   // actionUuidError

    /**
     * Per-device record for secondary checking. EMPTY means not yet loaded or finished. WAITING
     * means a connection object exists but connect has not been called. CONNECTING means connect
     * was called and the wait clock is running.
     */
    private class FailedSdpDevice {
        public static final int EMPTY = 0;
        public static final int CONNECTING = 1;
        public static final int WAITING = 2;

        public int         m_state = EMPTY;
        public String      m_addr = null;
        public BtConnection m_conn = null;
        public long        m_connectStartTime;

        public void startWaitClock() {
            m_connectStartTime = SystemClock.elapsedRealtime();
        }

        /**
         * Uses elapsedRealtime, so wall-clock changes do not matter. Example: clock started at
         * 100000, now 131000, limit 30000; 31000 > 30000 gives true.
         */
        public boolean waitingTooLong(long msGivenUp) {
            long current = SystemClock.elapsedRealtime();
            return msGivenUp < current - m_connectStartTime ;
        }
    }   // FailedSdpDevice

    /**
     * Returns true when the secondary phase has just been started or is already active, meaning
     * the caller must not end the enumeration now. Returns false when the caller should end it. On
     * the first call with failed devices, it cancels the SDP timer, gives each entry a
     * BtConnection and the WAITING state, connects only the first entry whose init succeeds, and
     * starts the check timer that finishes the rest.
     */
    private boolean checkingFailures() {
        boolean needsSmartSDP = false;
        if (SECONDARY_NOT_RUNNING == m_secondarySdpTaskState) {      // secondary phase not started yet
            if ((null != m_failedSDP) && (m_failedSDP.size() > 0)) {    // some device(s) had no SDP results
                m_sdpTimer.cancel();
                boolean connectPhase = false;
                // Every failed device is loaded here; none is connected yet.
                for(int h=0; h<m_failedSDP.size(); h++) {
                    FailedSdpDevice device = m_failedSDP.get(h);
                    BtConnection btConn = new BtConnection();
                    if (null == btConn) {
                        m_logger.Log("Can't allocate a bluetooth connection object for: " + device.m_addr);
                    }
                    else {
                        m_logger.Log("Loading " + device.m_addr + " as a target for secondary service discovery");
                        connectPhase = true;
                        device.m_conn = btConn;
                        device.m_state = FailedSdpDevice.WAITING;
                    }
                }
                if (connectPhase) {
                    needsSmartSDP = true;
                    boolean somethingStarted = false;
                    // The break after the first successful init means exactly one connection
                    // starts here. Entries before it whose init failed stay WAITING.
                    for(int h=0; h<m_failedSDP.size(); h++) {
                        FailedSdpDevice entry = m_failedSDP.get(h);
                        if (false == (entry.m_conn.init(this, entry.m_addr, new ErrorLogger(m_logger.m_master, "BT 2nd level SDP [" + entry.m_addr + "] ")))) {
                            m_logger.Log("Can't start " + entry.m_addr);
                        } else {
                            entry.m_conn.connect();
                            entry.m_state = FailedSdpDevice.CONNECTING;
                            entry.startWaitClock();
                            somethingStarted = true;
                            break;
                        }
                    }
                    // If no connection could start, the list is dropped and false makes the caller
                    // end the enumeration normally.
                    if (!somethingStarted) {
                        // could not start connection to any device
                        for (int h = 0; h < m_failedSDP.size(); h++) {
                            FailedSdpDevice entry = m_failedSDP.get(h);
                            entry.m_conn = null;
                        }
                        m_failedSDP = null;
                        return false;
                    }
                    m_secondarySdpTaskState = SECONDARY_RUNNING;
                    // Raised so the first tick performs a pass.
                    m_deviceActivityDiscovered = true;   // start off by check activity
                    // The overall budget grows with the number of devices: 3 failed devices give
                    // (3 + 2) × 30000 = 150000 ms, ticking every second.
                    final int totalSmartSdpTimeout = (m_failedSDP.size() + 2) * SINGLE_SDP_TIMEOUT;
                    // Each tick runs a pass only when the activity flag is set, either by
                    // btSomethingHappened or by a previous pass that changed something. A pass
                    // checks whether any entry was connecting at its start, then polls CONNECTING
                    // entries, handles WAITING entries and counts finished ones.
                    m_checkTimer = new CountDownTimer(totalSmartSdpTimeout, 1000) {
                        public void onTick(long l) {
                            if ((null != m_failedSDP) && (m_failedSDP.size() > 0)) {
                                if ((SECONDARY_RUNNING == m_secondarySdpTaskState) && m_deviceActivityDiscovered) {
                                    boolean anyConnecting = false;
                                    boolean stateChanged = false;
                                    m_deviceActivityDiscovered = false;

                                    // check whether any device is connecting
                                    for(int h=0; h<m_failedSDP.size(); h++) {
                                        FailedSdpDevice device = m_failedSDP.get(h);
                                        if (FailedSdpDevice.CONNECTING == device.m_state) {
                                            anyConnecting = true;
                                            break;
                                        }
                                    }

                                    // Starts at the entry count and drops once for each entry
                                    // already EMPTY at the start of the pass. An entry that turns
                                    // EMPTY during a pass is counted on the next pass. Example:
                                    // with 2 entries where one has just finished and the other is
                                    // connecting, unfinished ends at 1.
                                    int unfinished = m_failedSDP.size();
                                    for(int h=0; h<m_failedSDP.size(); h++) {
                                        FailedSdpDevice device = m_failedSDP.get(h);
                                        switch(device.m_state) {
                                            case FailedSdpDevice.CONNECTING: {
                                                // isConnected returns 0 while pending, a negative
                                                // value when rejected and a positive value on
                                                // success.
                                                int connectResult = device.m_conn.isConnected();
                                                if (0 == connectResult) {
                                                    // Abandons an attempt pending for more than 30 s.
                                                    // The check runs only on passes triggered by
                                                    // activity; if the connection stays silent, the
                                                    // overall timer's onFinish covers it.
                                                    if (device.waitingTooLong(SINGLE_SDP_TIMEOUT)) {
                                                        device.m_state = FailedSdpDevice.EMPTY;
                                                        device.m_conn.end();
                                                        device.m_conn = null;
                                                        stateChanged = true;
                                                        m_logger.Log("Device [" + device.m_addr + "] connect timeout");
                                                    }
                                                } else if (0 > connectResult) {     // negative result: connection rejected
                                                    device.m_state = FailedSdpDevice.EMPTY;
                                                    device.m_conn.end();
                                                    device.m_conn = null;
                                                    stateChanged = true;
                                                    m_logger.Log("Non Dart device [" + device.m_addr + "] rejected at secondary checking");
                                                } else { // success state
                                                    device.m_state = FailedSdpDevice.EMPTY;
                                                    device.m_conn.end();
                                                    device.m_conn = null;
                                                    stateChanged = true;
                                                    m_logger.Log("Found Dart device [" + device.m_addr + "] during secondary checking");
                                                    // A successful connection is reported to the client
                                                    // the same way as an SDP match.
                                                    m_enumClient.addBtAddress(device.m_addr);
                                                }
                                            }
                                            break;
                                            // A waiting device is connected only if some device
                                            // was connecting at the start of this pass. Once one
                                            // is connected, anyConnecting stays true, so every
                                            // later waiting entry in the list is also connected in
                                            // the same pass.
                                            case FailedSdpDevice.WAITING: {
                                                // With nothing connecting at the start of the pass,
                                                // the waiting entry is given up and counted as
                                                // finished on a later pass.
                                                if (false == anyConnecting) {
                                                    m_logger.Log("Can't initialize BT conn object: " + device.m_addr);
                                                    device.m_conn = null;
                                                    device.m_state = FailedSdpDevice.EMPTY;
                                                } else {
                                                    // Only the first device was given its address in checkingFailures
                                                    device.m_conn.init(BtServer.this, device.m_addr, new ErrorLogger(m_logger.m_master, "BT 2nd level SDP [" + device.m_addr + "] "));
                                                    device.m_conn.connect();
                                                    device.m_state = FailedSdpDevice.CONNECTING;
                                                    device.startWaitClock();
                                                    anyConnecting = true;
                                                }
                                                // Either outcome counts as a change, so another pass
                                                // follows.
                                                stateChanged = true;
                                            }
                                            break;
                                            default: {
                                                unfinished--;
                                            }
                                            break;
                                        }
                                    }
                                    if (0 == unfinished) {              // not one is still pending, so terminate
                                        // endDiscovery drops the settled list
                                        m_secondarySdpTaskState = SECONDARY_DONE;
                                        m_logger.Log("Ended secondary service discovery cleanly");
                                        endDiscovery();
                                    }
                                    else {
                                        if (stateChanged) {
                                            // Passes pause when nothing changed, until
                                            // btSomethingHappened raises the flag again.
                                            m_deviceActivityDiscovered = true;
                                        }
                                    }
                                }
                            }
                        }   // onTick
                        // Runs the cleanup only if the tick handler has not already finished the
                        // phase; endDiscovery ends the devices still connecting, and the
                        // enumeration is ended without being marked failed.
                        public void onFinish() {
                            if (SECONDARY_RUNNING == m_secondarySdpTaskState) {
                                m_logger.Log("Secondary service discovery timed out");
                                endDiscovery();
                            }
                        }   // onFinish
                    };  // CountDownTimer
                    m_checkTimer.start();

                } else {

                    for (int h = 0; h < m_failedSDP.size(); h++) {
                        FailedSdpDevice entry = m_failedSDP.get(h);
                        entry.m_conn = null;
                    }
                    m_failedSDP = null;
                    needsSmartSDP = false;
                }
            } else {
                m_logger.Log("No secondary discovery needed");
            }
        }   // not yet secondary discovery activated
        else {
            needsSmartSDP = true;
        }   // secondary discovery already activated
        return needsSmartSDP;
    }   // checkingFailures

    @Override
    public void btSomethingHappened(BtConnection conn) {
        m_deviceActivityDiscovered = true;
    }   // btSomethingHappened

    @Override
    public void btFinishedClosing(int n) {
    }   // btFinishedClosing

    /**
     * Shared between the connection callback and the check timer's tick.
     */
    private boolean m_deviceActivityDiscovered = false;

    // listen for discovery broadcasts
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        // Does nothing when no enumeration is running, because endDiscovery clears m_enumClient.
        public void onReceive(Context context, Intent intent) {
            if ((null != m_enumClient) && (null != m_logger)) {
                String action = intent.getAction();
                if (null == action) {
                    m_logger.Log("No action for broadcast message");
                }
                else {
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (null == device) {
                            m_logger.Log("No device for ACTION_FOUND");
                        }
                        else {
                            // Compares the upper-cased address, so m_testTarget has to be
                            // upper-case to match.
                            if ((null == m_testTarget) || (m_testTarget.equals(device.getAddress().toUpperCase()))) {
                                m_logger.Log("Discovered device " + device.getAddress());
                                // A device reported more than once in one discovery is queued and
                                // passed to infoBtAddress only once.
                                if (m_btDevices.contains(device.getAddress())) {
                                    m_logger.Log("... which was already discovered");
                                }
                                else {
                                    m_btDevices.add(device.getAddress());
                                    m_enumClient.infoBtAddress(device.getAddress());
                                }
                            }
                        }
                    }
                    else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        m_logger.Log("Discovery done");
                        // Cancelling here keeps the discovery timeout from ending the run as
                        // failed.
                        if (null != m_discoveryTimer) {
                            m_discoveryTimer.cancel();
                            m_discoveryTimer = null;
                        }
                        if (m_allSdpAtOneTime) {
                            enqueueAllSdp();
                        }
                        else {
                            enqueueNextSdp();
                        }
                        m_deviceDiscoveryActive = false;
                    }
                    else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                        // Any UUID broadcast restarts a 30 s timer. In all-at-once mode this
                        // replaces the 60 s batch timer.
                        startSdpTimer(SINGLE_SDP_TIMEOUT);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (null == device) {
                            actionUuidError("No device returned at ACTION_UUID");
                            if (!m_allSdpAtOneTime) {
                                enqueueNextSdp();
                            }
                        }
                        else {
                            Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                            if (null == uuids) {
                                m_logger.Log("No SDP results returned for device [" + device.getAddress() +  "] at ACTION_UUID");
                            }
                            // Only an address with a pending request is handled; later broadcasts
                            // for it, or for an address dropped by a timeout, are ignored.
                            if (m_sdpOutstanding.contains(device.getAddress())) {
                                m_sdpOutstanding.remove(device.getAddress());
                                if (null == uuids) {
                                    // A device with no SDP results is kept for a direct connection
                                    // attempt in the secondary phase.
                                    FailedSdpDevice connInfo = new FailedSdpDevice();
                                    if (null != connInfo) {
                                        connInfo.m_addr = device.getAddress();
                                        m_failedSDP.add(connInfo);
                                        m_logger.Log("Saving " + connInfo.m_addr + " to try later");
                                    }
                                    actionUuidError("Device discarded from SDP list");
                                }
                                else {
                                    boolean hit = false;
                                    // Compares each UUID's string form with BT_UUID, ignoring
                                    // case, and stops at the first match.
                                    for(int i =0; !(hit) && (i<uuids.length); i++) {
                                        if (uuids[i].toString().equalsIgnoreCase(DartService.BT_UUID.toString())) {
                                            m_logger.Log("Discovered Dart device " + device.getAddress());
                                            m_enumClient.addBtAddress(device.getAddress());
                                            hit = true;
                                        }
                                    }
                                    if (!hit) {
                                        m_logger.Log("Non-Dart device " + device.getAddress());
                                    }
                                    // One-at-a-time mode moves to the next device; all-at-once
                                    // mode ends only after the last outstanding reply.
                                    if (!m_allSdpAtOneTime) {
                                        enqueueNextSdp();
                                    }
                                    else {
                                        if (m_sdpOutstanding.isEmpty()) {
                                            m_logger.Log("SDP all-at-once done");
                                            proceedToEndDiscovery();
                                        }
                                    }
                                }
                            }
                            else {
                                m_logger.Log("Ignoring duplicate of " + device.getAddress());
                            }
                        }
                    }
                }
            }
        }
    };   // broadcastReceiver

    /**
     * Ends the enumeration now unless checkingFailures started or is running the secondary phase;
     * in that case the check timer ends it later.
     */
    private void proceedToEndDiscovery() {
        if (!checkingFailures()) {
            endDiscovery();
        }
    }   // proceedToEndDiscovery

    /**
     * Common teardown for success, timeout and cancellation. It cancels all three timers and ends
     * live secondary connections. It notifies the client once, with the failure flag, then clears
     * the client so repeat calls, late timers and late broadcasts skip notification. Finally it
     * stops adapter discovery and unregisters the receiver.
     */
    private void endDiscovery() {
        if (null != m_discoveryTimer) {
            m_discoveryTimer.cancel();
            m_discoveryTimer = null;
        }
        if (null != m_sdpTimer) {
            m_sdpTimer.cancel();
            m_sdpTimer = null;
        }
        // A cancel or an end during secondary checking stops it and ends its open connections
        if (null != m_checkTimer) {
            m_checkTimer.cancel();
            m_checkTimer = null;
        }
        if (null != m_failedSDP) {
            for (FailedSdpDevice device : m_failedSDP) {
                // Only CONNECTING entries had connect called on them; WAITING entries never did.
                if (FailedSdpDevice.CONNECTING == device.m_state) {
                    device.m_conn.end();
                }
            }
            m_failedSDP = null;
        }
        if (null != m_enumClient) {
            m_logger.Log("Notifying client of completed enumeration");
            // The flag is true only when the discovery timeout fired.
            m_enumClient.endBtEnumeration(m_enumerationFailed);
            m_enumClient = null;
        }
        if (null != m_btDevices) {
            m_btDevices = null;
        }
        if (null != m_sdpOutstanding) {
            m_sdpOutstanding = null;
        }

        if (m_btAdapter != null) {
            if (m_btAdapter.isDiscovering()) {
                m_btAdapter.cancelDiscovery();
            }
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // catching it lets a second teardown run without an exception.
            m_master.unregisterReceiver(m_broadcastReceiver);
        }
        catch(IllegalArgumentException iae) {
            ;
        }
        m_deviceDiscoveryActive = false;
        m_logger.Log("Device enumeration finished");
    }   // endDiscovery

    /**
     * Starts SDP on every queued device at once, recording those that started, and guards them
     * with one 60 s timer. If none started, it proceeds straight to the end.
     */
    private void enqueueAllSdp() {
        String nextName;
        while ((null != (nextName = m_btDevices.poll()))) {
            BluetoothDevice nextDevice = m_btAdapter.getRemoteDevice(nextName);
            if ((null == nextDevice) || (false == nextDevice.fetchUuidsWithSdp())) {
                m_logger.Log("Could not SDP to " + nextName);
            }
            else {
                m_logger.Log("Started SDP on " + nextName);
                m_sdpOutstanding.add(nextName);
            }
        }
        if (m_sdpOutstanding.isEmpty()) {
            proceedToEndDiscovery();
            m_logger.Log("SDP failed for all devices, ended discovery");
        }
        else {
            startSdpTimer(ALL_SDP_TIMEOUT);
        }
    }   // enqueueAllSdp

    /**
     * True from startDiscovery until the discovery-finished broadcast or the teardown; SDP and
     * secondary checking may still be running while this is false.
     */
    public boolean deviceDiscoveryActive() {
        return m_deviceDiscoveryActive;
    }   // deviceDiscoveryActive

    /**
     * Runs the normal teardown, so a running enumeration's client receives endBtEnumeration with
     * the current failure flag. Returns true whether or not an enumeration was running.
     */
    public boolean cancelEnumeration() {
        endDiscovery();
        return true;
    }   // cancelEnumeration
}
