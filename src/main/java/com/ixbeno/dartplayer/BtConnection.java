/*
 * Wraps one Bluetooth RFCOMM link and exposes it through polled, non-blocking receive() and send()
 * calls. The link is either adopted from an already connected socket or dialled out to an address
 * in the sequence init(control, address), connect(), then repeated isConnected() polls. Those
 * polls start the read and write threads once the connect thread reaches WORKING_STATE, and they
 * schedule retries after quick connect failures. The volatile m_state is shared by the caller, the
 * connect thread and both worker threads. Each worker sleeps on its ConditionVariable until a
 * request is posted, does the blocking I/O and then calls btSomethingHappened so the owner polls
 * again.
 */
package com.ixbeno.dartplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ConditionVariable;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BtConnection
{
    /**
     * Set during outbound init and again once the settle timer started by end() has run.
     */
    public static final int EMPTY_STATE = 1;
    // Just one step, assigned a starting address and can be kicked off into connecting state
    public static final int CREATED_ONLY_STATE = 2;
    // In an async connect() call
    public static final int CONNECTING_STATE = 3;
    /**
     * Streams are open; both worker loops keep running only while this state holds.
     */
    public static final int WORKING_STATE = 4;
    // Shutting down the bluetooth connections
    public static final int CLOSING_STATE = 5;
    /**
     * The connect thread failed; the next isConnected() poll decides between a retry and
     * FAIL_STATE.
     */
    public static final int CONNECT_FAIL_STATE = 6;
    /**
     * Final state, reached after exhausted or slow connect failures, or when receive() or send()
     * pick up a worker error.
     */
    public static final int FAIL_STATE = 7;
    /**
     * A retry timer is pending; when it fires, it re-enters connect() through CREATED_ONLY_STATE.
     */
    public static final int WAITING_TO_RETRY_STATE = 8;

    /**
     * Error codes are negative so they never collide with a positive byte count in results.
     */
    public static final int ERROR_NOT_INITIALIZED_RC = -1;
    public static final int ERROR_BUFFER_TOO_SMALL_RC = -2;
    public static final int ERROR_SOCKET_GONE_BAD_RC = -3;
    public static final int ERROR_SOCKET_EOF_RC = -4;
    public static final int ERROR_COULD_NOT_ALLOCATE_MEMORY_RC = -5;

    /**
     * Retries continue while the countdown is above 0, so a run of quick failures gets 5 retries
     * after the first attempt, 6 attempts in all.
     */
    public static final int CONNECT_RETRY_COUNT = 5;
    /**
     * A connect failure taking at most this long is retried. A slower one goes straight to
     * FAIL_STATE, as does a stream failure, which leaves the time at 0.
     */
    public static final int IS_SHORT_CONNECT_FAILURE_MS = 500;
    public static final int TO_DELAY_BETWEEN_CONNECT_FAILURES_MS = 2000;
    /**
     * Upper bound on each thread join in end() and on the retry join, and the delay before
     * btFinishedClosing is reported.
     */
    public static final int CLOSE_SETTLE_TIME_MS = 1000;

    /**
     * Shared by all instances; each constructor pre-increments it, so the first connection gets id
     * 1, the next 2.
     */
    public static int s_counter = 0;

    private BtConnectionControl m_control = null;
    private BluetoothSocket m_socket = null;
    private String m_addr = null;
    private InputStream m_inStream = null;
    private OutputStream m_outStream = null;
    private ErrorLogger m_logger = null;
    /**
     * A receive is pending while m_toRecv differs from m_haveRecv, and finished but unclaimed
     * while both are equal and non-zero.
     */
    private int m_toRecv = 0;
    private int m_haveRecv = 0;
    private byte[] m_recvBuffer = null;
    private int m_recvError;
    private ConditionVariable m_recvBlock;
    /**
     * Send bookkeeping, used in the same way as the receive counters above.
     */
    private int m_toSend = 0;
    private int m_haveSend = 0;
    private byte[] m_sendBuffer = null;
    private int m_sendError;
    private ConditionVariable m_sendBlock;
    private Thread m_connectThread;
    private int m_connectTryCountdown;
    private long m_connectFailTime;

    /**
     * Volatile so the worker loops and the connect thread see state changes made by end() and by
     * the polling thread.
     */
    public volatile int m_state;

    private Thread m_readThread = new Thread()
    {
        public void run()
        {
            // Created with the object but started only after streams exist, either by init(socket)
            // or by the first WORKING_STATE poll of isConnected().
            if (m_inStream != null)
            {
                m_logger.Log("[T] read starting");
                while (WORKING_STATE == m_state)
                {
                    // Waits for receive() to open the gate, then closes it again so the next pass
                    // waits for the next request.
                    m_recvBlock.block();
                    m_recvBlock.close();
                    // A wake with nothing requested comes from end(), which zeroes m_toRecv before
                    // opening the gate; the loop then exits on the state check.
                    if (0 != m_toRecv)
                    {
                        // Just allocate a bit extra to be safe
                        if ((m_recvBuffer == null) || (m_toRecv > m_recvBuffer.length))
                        {
                            // The buffer only grows: a request for 100 allocates 150 bytes, and a
                            // later request for 120 reuses it.
                            m_recvBuffer = new byte[m_toRecv + 50];
                            if (m_recvBuffer == null)
                            {
                                m_recvError = ERROR_COULD_NOT_ALLOCATE_MEMORY_RC;
                                break;
                            }
                        }
                        do
                        {
                            m_recvError = 0;
                            try
                            {
                                // Reads into the unfilled remainder and loops until the request is
                                // full: asking for 10 and getting 4 leads to a second read of 6 at
                                // offset 4.
                                int count = m_inStream.read(m_recvBuffer, m_haveRecv, m_toRecv - m_haveRecv);
                                m_haveRecv += count;
                                if (-1 == count)
                                {
                                    m_recvError = ERROR_SOCKET_EOF_RC;
                                }
                            }
                            catch (IndexOutOfBoundsException e)
                            {
                                m_logger.Log("[T] Buffer not large enough");
                                m_recvError = ERROR_BUFFER_TOO_SMALL_RC;
                                break;
                            }
                            catch (IOException e)
                            {
                                // While closing, end() has closed the stream itself, so the
                                // exception is expected and no error is recorded.
                                if (CLOSING_STATE != m_state)
                                {
                                    m_logger.Log("[T] I/O Exception at read: " + e.getMessage());
                                    m_recvError = ERROR_SOCKET_GONE_BAD_RC;
                                }
                                break;
                            }
                        }
                        while ((m_recvError == 0) && m_toRecv - m_haveRecv > 0);
                        // Reports completion, an error or an interrupted close, so the owner calls
                        // receive() to collect the outcome.
                        m_control.btSomethingHappened(BtConnection.this);
                    }
                }
                m_logger.Log("[T] read exiting");
            }
        }
    };

    private Thread m_writeThread = new Thread()
    {
        public void run()
        {
            if (m_outStream != null)
            {
                // Cleared once per thread start; after a failure it stays set until send() reports
                // it and moves to FAIL_STATE.
                m_sendError = 0;
                m_logger.Log("[T] write starting");
                while (WORKING_STATE == m_state)
                {
                    m_sendBlock.block();
                    m_sendBlock.close();
                    if (0 != m_toSend)
                    {
                        do
                        {
                            try
                            {
                                // OutputStream.write either writes every byte or throws, so a
                                // normal return completes the whole request and the loop runs
                                // once.
                                m_outStream.write(m_sendBuffer, 0, m_toSend);
                                m_haveSend = m_toSend;
                            }
                            catch (IOException e)
                            {
                                // As at read: while closing the stream is gone, so nothing is retried.
                                if (CLOSING_STATE != m_state)
                                {
                                    m_logger.Log("[T] I/O Exception at write");
                                    m_sendError = ERROR_SOCKET_GONE_BAD_RC;
                                }
                                break;
                            }
                        } while ((m_sendError == 0) && m_toSend - m_haveSend > 0);
                        m_control.btSomethingHappened(BtConnection.this);
                    }
                }
                m_logger.Log("[T] write exiting");
            }
        }
    };

    /**
     * Assigned at construction and reported by isConnected() and btFinishedClosing to identify
     * this link.
     */
    private int m_id = ++BtConnection.s_counter;

    public int getId() { return m_id; }

    BtConnection()
    {
    }

    public String getPartner()
    {
        // Placeholder text when no socket exists yet, as for an outbound connection before
        // connect().
        return m_socket == null ? "no partner" : m_socket.getRemoteDevice().getAddress();
    }

    public boolean nonIntrusiveIsConnected()
    {
        return m_socket == null ? false : m_socket.isConnected();
    }

    /**
     * Both gates start closed so the workers block until the first request, and zeroed counters
     * mean no transfer is pending or finished.
     */
    private void commonInit()
    {
        m_recvBlock = new ConditionVariable();
        m_recvBlock.close();
        m_sendBlock = new ConditionVariable();
        m_sendBlock.close();
        m_haveRecv = 0;
        m_haveSend = 0;
        m_toRecv = 0;
        m_toSend = 0;
        m_sendError = 0;
        m_recvError = 0;
        m_sendBuffer = null;
        m_recvBuffer = null;
        m_connectThread = null;
    }

    /**
     * Adopts a socket that is already connected; returns false if a socket is already held or the
     * streams cannot be obtained.
     */
    public boolean init(BtConnectionControl control, BluetoothSocket socket, ErrorLogger logger)
    {
        boolean ret = false;
        if (m_socket==null)
        {
            m_control = control;
            // Must be set before the threads start, because their loops run only in WORKING_STATE.
            m_state = WORKING_STATE;
            m_logger = logger;
            m_socket = socket;
            m_addr = getPartner();
            try
            {
                m_inStream = m_socket.getInputStream();
                m_outStream = m_socket.getOutputStream();
            }
            catch (IOException e)
            {
                m_logger.Log("Could not assign input/output streams");
                return ret;
            }
            commonInit();

            m_readThread.start();
            m_writeThread.start();
            m_logger.Log("BtConnection created from socket");
            ret = true;
        }
        return ret;
    }

    /**
     * Outbound setup only records the address and resets the retry budget; nothing touches the
     * radio until connect(). Returns false if a socket is already held.
     */
    public boolean init(BtConnectionControl control, String partner, ErrorLogger logger)
    {
        boolean ret = true;
        if (m_socket != null)
        {
            ret = false;
        }
        else
        {
            m_control = control;
            m_state = EMPTY_STATE;
            m_logger = logger;
            // BluetoothAdapter.getRemoteDevice accepts only upper-case hardware addresses.
            m_addr = partner.toUpperCase();
            m_connectTryCountdown = CONNECT_RETRY_COUNT;
            commonInit();
            m_state = CREATED_ONLY_STATE;
            m_logger.Log("Outbound BtConnection created and ready");
        }
        return ret;
    }

    public void end()
    {
        // Set first so the worker and connect threads treat the IOExceptions caused by the closes
        // below as expected rather than as failures.
        m_state = CLOSING_STATE;
        if (m_inStream != null)
        {
            try { m_inStream.close(); }
            catch (IOException e) { m_logger.Log("WARNING: exception closing in stream: " + e.getMessage()); }
            m_inStream = null;
        }
        if (m_outStream != null)
        {
            try { m_outStream.close(); }
            catch (IOException e) { m_logger.Log("WARNING: exception closing out stream: " + e.getMessage()); }
            m_outStream = null;
        }
        if (m_socket != null)
        {
            try { m_socket.close(); }
            catch (IOException e) { m_logger.Log("WARNING: exception closing socket: " + e.getMessage()); }
            m_socket = null;
        }

        // The connect thread may never have been created
        if ((m_connectThread != null) && m_connectThread.isAlive())
        {
            try { m_connectThread.join(CLOSE_SETTLE_TIME_MS); }
            catch (InterruptedException e) { m_logger.Log("WARNING: exception joining connect thread"); }
        }

        // Zeroed before the gates open, so a woken worker skips I/O, sees CLOSING_STATE and leaves
        // its loop.
        m_toSend = 0;
        m_toRecv = 0;
        if (m_readThread.isAlive())
        {
            m_recvBlock.open();
            try { m_readThread.join(CLOSE_SETTLE_TIME_MS); }
            catch (InterruptedException e) { m_logger.Log("WARNING: exception joining read thread"); }
        }
        if (m_writeThread.isAlive())
        {
            m_sendBlock.open();
            try { m_writeThread.join(CLOSE_SETTLE_TIME_MS); }
            catch (InterruptedException e) { m_logger.Log("WARNING: exception joining write thread"); }
        }
        // CountDownTimer needs a Looper on the calling thread. After 1000 ms the state returns to
        // EMPTY_STATE and the owner gets btFinishedClosing with this id.
        new CountDownTimer(CLOSE_SETTLE_TIME_MS, CLOSE_SETTLE_TIME_MS)
            {
                public void onTick(long millisUntilFinished) {}
                public void onFinish()
                {
                    m_state = EMPTY_STATE;
                    m_control.btFinishedClosing(m_id);
                    m_logger.Log("Connection ended");
                }
            }.start();
    }

    // e.g., "read some data as it arrives from the other side"
    // never more than the passed in amount
    public DataRequestResult receive(int len)
    {
        // Each call advances one step of a polled exchange. receive(20) posts the request and
        // returns null, later calls return null until all 20 bytes arrive, and the next call
        // returns them and clears the counters. A worker error is returned once and moves the link
        // to FAIL_STATE.
        DataRequestResult ret;
        // Dump out ASAP if anything is broke
        if (WORKING_STATE != m_state)
        {
            ret = new DataRequestResult(ERROR_SOCKET_GONE_BAD_RC, null);
        }
        else if (m_inStream==null)
        {
            ret = new DataRequestResult(ERROR_NOT_INITIALIZED_RC, null);
        }
        else if (m_recvError != 0)  // Had an issue reading
        {
            // Later calls and isConnected() then report failure.
            m_state = FAIL_STATE;
            ret = new DataRequestResult(m_recvError, null);
        }
        else if (m_toRecv != m_haveRecv)    // Awaiting response
        {
            ret = null; // for asynchronous responses
        }
        else if (0 != m_haveRecv)   // Had good response and we've not handled it yet
        {
            // Copied out so the receive buffer can be reused; after put() the position sits at the
            // end of the data.
            ByteBuffer retBuff = ByteBuffer.allocateDirect(m_haveRecv);
            retBuff.put(m_recvBuffer, 0, m_haveRecv);
            ret = new DataRequestResult(m_haveRecv, retBuff);
            m_haveRecv = 0;
            m_toRecv = 0;
        }
        else if (len > 0) // Receiver wants more
        {
            // Only reached when nothing is pending or unclaimed, so at most one receive is
            // outstanding.
            m_toRecv = len;
            m_recvBlock.open();
            ret = null;
        }
        else    // No response and no wait requested
        {
            ret = null;
        }
        return ret;
    }

    /**
     * Returns -1 when not working or without a stream, a negative error once, 0 while a write is
     * pending or newly queued, and the byte count once it has finished. With 8 bytes queued, the
     * call after completion returns 8 and does not queue the buffer it was passed, so another call
     * is needed for that.
     */
    public int send(byte[] buffer)
    {
        int ret = -1;    // Negative on failure

        if (WORKING_STATE != m_state)
        {
            // Leave as error
        }
        else if (m_outStream==null)
        {
            // Leave as error
        }
        else if (m_sendError != 0)
        {
            m_state = FAIL_STATE;
            ret = m_sendError;
        }
        else if (m_toSend != m_haveSend)
        {
            ret = 0;
        }
        else if (0 != m_haveSend)
        {
            ret = m_haveSend;
            m_haveSend = 0;
            m_toSend = 0;
        }
        else if (buffer.length > 0)
        {
            m_toSend = buffer.length;
            // Copied so the caller may reuse its array while the write thread sends.
            m_sendBuffer = buffer.clone();
            m_sendBlock.open();
            ret = 0;
        }
        else
        {
            ret = 0;
        }

        return ret;
    }

    /**
     * Does nothing unless the state is CREATED_ONLY_STATE. Setup failures set CONNECT_FAIL_STATE
     * here, and the blocking connect runs on its own thread.
     */
    public void connect()
    {
        if (CREATED_ONLY_STATE == m_state)
        {
            m_logger.Log("Starting connection");
            BluetoothDevice connectToDevice;
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null)
            {
                m_state = CONNECT_FAIL_STATE;
                m_logger.Log("Can't get bluetooth adapter");
            }
            else
            {
                try { connectToDevice = btAdapter.getRemoteDevice(m_addr); }
                catch (IllegalArgumentException e)
                {
                    m_state = CONNECT_FAIL_STATE;
                    m_logger.Log("Can't create device connection info");
                    return;
                }
                try { m_socket = connectToDevice.createInsecureRfcommSocketToServiceRecord(DartService.BT_UUID); }
                catch (IOException e)
                {
                    m_state = CONNECT_FAIL_STATE;
                    m_logger.Log("Failed to created outbound socket");
                    return;
                }
                // Cleared so the retry decision in isConnected() cannot act on an earlier
                // attempt's timing.
                m_connectFailTime = 0;
                m_state = CONNECTING_STATE;
                startConnectThread();
            }
        }
    }

    /**
     * Returns 1 while a connect, close, retry wait or unpolled connect failure is in progress, -1
     * after final failure, and 0 when idle or working.
     */
    public int isBlockingOtherConnections()
    {
        int ret;
        switch (m_state)
        {
            case EMPTY_STATE : { ret = 0; break; }
            case CREATED_ONLY_STATE : { ret = 0; break; }
            case CONNECTING_STATE : { ret = 1; break; }
            case WORKING_STATE : { ret = 0; break; }
            case CLOSING_STATE : { ret = 1; break; }
            case CONNECT_FAIL_STATE : { ret = 1; break; }
            case FAIL_STATE : { ret = -1; break; }
            case WAITING_TO_RETRY_STATE : { ret = 1; break; }
            default : { ret = 0; break; }
        }
        return ret;
    }

    public boolean readyToConnect() { return CREATED_ONLY_STATE == m_state; }

    /**
     * Polling drives the state machine: it returns the id while working, -1 on final failure and 0
     * otherwise, and it may start threads or schedule a retry.
     */
    public int isConnected()
    {
        int ret;
        switch (m_state)
        {
            case EMPTY_STATE : { ret = 0; break; }
            case CREATED_ONLY_STATE : { ret = 0; break; }
            case CONNECTING_STATE : { ret = 0; break; }
            case WORKING_STATE :
            {
                ret = m_id;
                // A Thread can start only once: a later call in WORKING_STATE, or a call on a
                // connection made by init(socket), finds them started already.
                if (Thread.State.NEW == m_readThread.getState())
                {
                    m_logger.Log("Connected, starting read/write threads");
                    m_readThread.start();
                    m_writeThread.start();
                }
                break;
            }
            case CLOSING_STATE : { ret = 0; break; }
            case CONNECT_FAIL_STATE :
            {
                // Example: a failure after 300 ms with 5 retries left drops the countdown to 4 and
                // waits 2000 ms before trying again. A failure after 800 ms, or one with no time
                // recorded, goes to FAIL_STATE.
                if (0 != m_connectFailTime && IS_SHORT_CONNECT_FAILURE_MS >= m_connectFailTime)
                {
                    if (m_connectTryCountdown > 0)
                    {
                        m_connectTryCountdown--;
                        m_logger.Log("Attempting short-time failed re-connect");
                        // Closing the socket makes sure a connect thread that is still blocked
                        // returns before the join.
                        try { m_socket.close(); }
                        catch (IOException e)
                        {
                            m_logger.Log("WARNING: exception closing socket: " + e.getMessage());
                        }
                        try { m_connectThread.join(CLOSE_SETTLE_TIME_MS); }
                        catch (InterruptedException e)
                        {
                            m_logger.Log("WARNING: interrupt joining connection thread on retry");
                        }
                        // Cleared so that connect() creates a fresh socket on the retry.
                        m_socket = null;
                        m_state = WAITING_TO_RETRY_STATE;
                        // Needs a Looper on this thread. After 2000 ms, unless end() ran, it
                        // re-enters connect(), which requires CREATED_ONLY_STATE.
                        new CountDownTimer(TO_DELAY_BETWEEN_CONNECT_FAILURES_MS, TO_DELAY_BETWEEN_CONNECT_FAILURES_MS)
                            {
                                public void onTick(long millisUntilFinished) {}
                                public void onFinish()
                                {
                                    // end() in the meantime leaves the connection closed.
                                    if (WAITING_TO_RETRY_STATE == m_state)
                                    {
                                        m_state = CREATED_ONLY_STATE;
                                        connect();
                                    }
                                }
                            }.start();
                        ret = 0;
                        break;
                    }
                    m_logger.Log("Retries expired on short-time failure connect attempts");
                    m_state = FAIL_STATE;
                    ret = -1;
                    break;
                }
                m_logger.Log("Error state reported from connect thread");
                m_state = FAIL_STATE;
                ret = -1;
                break;
            }
            case FAIL_STATE :
            {
                ret = -1;
                break;
            }
            case WAITING_TO_RETRY_STATE:
                ret = 0;
                break;
            default : { ret = 0; break; }
        }
        return ret;
    }

    /**
     * The thread blocks in BluetoothSocket.connect(), records the result in m_state and always
     * notifies the owner, who then learns the outcome from isConnected().
     */
    private void startConnectThread()
    {
        m_connectThread = new Thread()
            {
                public void run()
                {
                    // Guards against end() or another state change between scheduling and running.
                    if (CONNECTING_STATE != m_state)
                    {
                        m_logger.Log("[T] Trying to connect on wrong state: " + m_state);
                        return;
                    }
                    m_connectFailTime = 0;
                    // The elapsed time of the blocking connect, measured on the monotonic clock,
                    // is what decides in isConnected() whether a failure counts as quick.
                    long timeStart = SystemClock.elapsedRealtime();
                    try { m_logger.Log("[T] Connecting..."); m_socket.connect(); }
                    catch (IOException e)
                    {
                        // A failure caused by end() closing the socket is not recorded as a
                        // connect failure, so no retry is scheduled.
                        if (CLOSING_STATE != m_state)
                        {
                            m_connectFailTime = SystemClock.elapsedRealtime() - timeStart;
                            m_logger.Log("[T] connect error: " + e.getMessage());
                            m_state = CONNECT_FAIL_STATE;
                        }
                        m_logger.Log("[T] Exiting connect thread without connecting");
                        m_control.btSomethingHappened(BtConnection.this);
                        return;
                    }
                    try
                    {
                        m_inStream = m_socket.getInputStream();
                        m_outStream = m_socket.getOutputStream();
                    }
                    catch (IOException e)
                    {
                        m_logger.Log("[T] Could not assign input/output streams: " + e.getMessage());
                        m_state = CONNECT_FAIL_STATE;
                        m_control.btSomethingHappened(BtConnection.this);
                        return;
                    }
                    // Set before notifying so the owner's next isConnected() poll sees
                    // WORKING_STATE and starts the worker threads.
                    m_state = WORKING_STATE;
                    m_control.btSomethingHappened(BtConnection.this);
                    m_logger.Log("[T] Connected");
                }
            };
        m_connectThread.start();
    }
}
