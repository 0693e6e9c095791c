/*
 * Runs the native Dart engine inside an Android service and routes everything between it and the
 * Android side. Intents, UI input, timers, Bluetooth and contact results become native calls,
 * mostly through uiEvent, which queues a processing pass. The engine's up-calls create helper
 * objects and keep them in this service's list and map: HTTP threads, sound devices, queries,
 * Bluetooth servers and connections. m_engineContext stays zero until a "go" start command arrives
 * and returns to zero in onDestroy. A screen size reported before then is kept and passed to the
 * engine once it starts.
 */
package com.ixbeno.dartplayer;

import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Hosts the Dart engine. The engine runs on this service's main looper: every
 * returnToEngineProcessing() posts one processing pass, and the engine's up-calls below hand its
 * requests to the classes that carry them out.
 */
public class DartService extends Service implements ContactsQueryControl, BluetoothEnumerationClient, BtConnectionControl {

    static {
        // Runs when the class initializes, so the native methods below are bound before any
        // instance can call them.
        System.loadLibrary("dartengine");
    }

    // Service record of Dart devices, offered by BtServer and asked for by enumeration and connect
    public static final UUID BT_UUID = UUID.fromString("6f1c3a52-8d2e-4b7a-9c15-2e7d04a9b3f1");

    // UI event types handed to CDartEngineUiEvent
    public static final int UI_EVENT_SCREEN_SIZE = 1;
    public static final int UI_EVENT_PTT = 2;
    public static final int UI_EVENT_PTT_SPECIFIC = 3;
    public static final int UI_EVENT_CURSOR = 4;
    public static final int UI_EVENT_TEXT_CHANGED = 5;
    public static final int UI_EVENT_CONTACTS_READY = 6;
    public static final int UI_EVENT_BT_CONNECTION_ACCEPTED = 7;
    public static final int UI_EVENT_BT_CONNECTION_CLOSED = 8;
    public static final int UI_EVENT_BT_SERVER_ENDED = 9;
    public static final int UI_EVENT_MEDIA_PLAYER = 11;

    // The "what" of CDartEngineBtAddress
    public static final int BT_ADDRESS_DART_DEVICE = 1;
    public static final int BT_ADDRESS_FOUND = 2;
    public static final int BT_ENUMERATION_END = 3;
    public static final int BT_ENUMERATION_END_FLAGGED = 4;

    // m_messageHandler codes; any other code is a OneShotTimer's type
    public static final int ENGINE_PROCESS_MSG = 1000000;
    public static final int SCREEN_SIZE_MSG = 1000009;
    public static final int AUDIO_FEED_MSG = 1000016;
    public static final int HTTP_DONE_MSG = 1000018;
    public static final int BT_SERVER_ENDED_MSG = 1000019;
    public static final int BT_ACCEPTED_MSG = 1000020;

    /**
     * Zero means no engine is running; ENGINE_PROCESS_MSG and SCREEN_SIZE_MSG check it before
     * calling into the engine.
     */
    long m_engineContext = 0;
    /**
     * Created in onCreate, so its messages are handled on the main thread; DartUI and OneShotTimer
     * post here too.
     */
    Handler m_messageHandler;
    TransitionalInfo m_transitionInfo = new TransitionalInfo();
    int m_screenFlags = 0;

    private ErrorLogger m_logger;
    private WaitCursor m_waitCursor;
    private final ResourceUsageManager m_resources = new ResourceUsageManager();
    private final ArrayList<HttpThread> m_httpThreads = new ArrayList<HttpThread>();
    /**
     * Keyed by BtConnection.getId(); filled by accepted and outgoing connections, emptied only by
     * btFinishedClosing.
     */
    private final HashMap<Integer, BtConnection> m_btConnections = new HashMap<Integer, BtConnection>();
    private BtServer m_btServer = null;
    // Enumerations run on a BtServer of their own, since a listener is made anew for each start
    private BtServer m_btEnumerator = null;
    // The last screen size DartScreen reported, handed to the engine when it starts
    private int[] m_screenSize = null;
    private DartUI m_ui = null;
    private final IBinder m_binder = new DartServiceBinder();

    public class DartServiceBinder extends Binder {
        DartService getService() {
            return DartService.this;
        }
    }

    // The engine
    static native void CDartEngineClassLoaded(long ctx, String className);
    native long CDartEngineStart(String homeDir);
    native void CDartEngineProcess(long ctx);
    native void CDartEngineStop(long ctx);
    native void CDartEngineLogMessage(long ctx, String text);
    native void CDartEngineQuickLog(long ctx, int atype, int fi, int fd, int tid, int mid);
    native int CDartEngineDescribeScreen(long ctx, ScreenDescription desc);
    native int CDartEngineScreenUpdate(long ctx, int x, int y, int w, int h);
    native int CDartEngineDrawScreen(long ctx, Bitmap bitmap);
    native void CDartEngineHttpTransactionData(long ctx, int id, ByteBuffer data, int countOrStatus);
    native void CDartEngineCameraComplete(long ctx, ByteBuffer jpeg);
    native void CDartEngineUiEvent(long ctx, int type, int a, int b, int c);
    native int CDartEngineAudioUnloadMe(long ctx, int id, int recordedBlocks);
    native void CDartEngineAudioFeedMe(long ctx, int id, int status, int unused);
    native void CDartEngineGesture(long ctx, GestureInfo gesture);
    native void CDartEngineBtAddress(long ctx, int what, String address);

    /**
     * The engine's home folder: the storage path InstallInfo saved, else the default location.
     */
    static String homeFolder(Context context) {
        // A path saved under this key in the "dartplayer" preferences takes priority over the
        // default.
        String path = context.getSharedPreferences("dartplayer", Context.MODE_PRIVATE)
                             .getString("com.ixbeno.dartplayer.storagePath", null);
        // Without a saved path, the first default install location is used.
        return (null != path) ? path : InstallInfo.defaultInstallLocations(context)[0];
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler built without a looper binds to the calling thread's looper, here the main
        // thread, so every native call made from handleServiceMessage happens on that one thread.
        m_messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleServiceMessage(msg);
            }
        };
        m_logger = new ErrorLogger(this, "Service: ");
        m_resources.init(this, (PowerManager) getSystemService(Context.POWER_SERVICE), 0);
        m_waitCursor = new WaitCursor(getApplicationContext());
        m_waitCursor.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // Command 1 starts the engine; command 5 carries a push-to-talk event from the intent
            // extras.
            switch (intent.getIntExtra("com.ixbeno.dartplayer.command", 0)) {
                case 1:
                    // The zero check makes a repeated "go" a no-op while an engine is already
                    // running.
                    if ("go".equals(intent.getStringExtra("com.ixbeno.dartservice.gocmd")) && 0 == m_engineContext) {
                        m_engineContext = CDartEngineStart(homeFolder(this));
                        // Sent through the handler so the stored size takes the normal
                        // SCREEN_SIZE_MSG path, which now passes the running-engine check.
                        if (null != m_screenSize) {
                            m_messageHandler.obtainMessage(SCREEN_SIZE_MSG, m_screenSize).sendToTarget();
                        }
                        returnToEngineProcessing();
                    }
                    break;
                case 5:
                    // The booleans become 1 or 0: a = released, b = click count (0 if absent), c =
                    // canceled.
                    uiEvent(UI_EVENT_PTT,
                            intent.getBooleanExtra("com.ixbeno.dartplayer.ptt.up", false) ? 1 : 0,
                            intent.getIntExtra("com.ixbeno.dartplayer.ptt.clicks", 0),
                            intent.getBooleanExtra("com.ixbeno.dartplayer.ptt.canceled", false) ? 1 : 0);
                    break;
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent is null-checked above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public void onDestroy() {
        if (0 != m_engineContext) {
            CDartEngineStop(m_engineContext);
            // Zeroing it means ENGINE_PROCESS_MSG passes still queued on the handler skip the
            // engine.
            m_engineContext = 0;
        }
        m_waitCursor.stopProcessing();
        m_resources.clear();
        for (HttpThread t : m_httpThreads) {
            t.stopTheThread();
        }
        btStopServer();
        super.onDestroy();
    }

    /**
     * Asks for one engine processing pass on this service's looper.
     */
    public void returnToEngineProcessing() {
        m_messageHandler.sendEmptyMessage(ENGINE_PROCESS_MSG);
    }

    /**
     * The engine gets the event at once, but acts on it during the pass queued right after.
     */
    void uiEvent(int type, int a, int b, int c) {
        CDartEngineUiEvent(m_engineContext, type, a, b, c);
        returnToEngineProcessing();
    }

    private void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case ENGINE_PROCESS_MSG:
                if (0 != m_engineContext) {
                    CDartEngineProcess(m_engineContext);
                }
                break;
            case SCREEN_SIZE_MSG:
                // Stored even before the engine starts, so onStartCommand can resend it; three
                // values are read, so the array needs at least three entries.
                m_screenSize = (int[]) msg.obj;
                if (0 != m_engineContext) {
                    uiEvent(UI_EVENT_SCREEN_SIZE, m_screenSize[0], m_screenSize[1], m_screenSize[2]);
                }
                break;
            // A message whose obj holds a Long is reposted for that uptime with a null obj. At
            // that time the else branch feeds device arg1. For example, obj = now + 20 gives the
            // feed 20 ms later.
            case AUDIO_FEED_MSG:
                // The sound pump's deadline comes first; it is then re-sent without one
                if (null != msg.obj) {
                    m_messageHandler.sendMessageAtTime(m_messageHandler.obtainMessage(AUDIO_FEED_MSG, msg.arg1, 0),
                                                       (Long) msg.obj);
                }
                else {
                    CDartEngineAudioFeedMe(m_engineContext, msg.arg1, 0, 0);
                    returnToEngineProcessing();
                }
                break;
            case HTTP_DONE_MSG:
                m_logger.Log("HTTP fetch " + msg.arg1 + " finished");
                break;
            // The ended server is dropped first so the next btStartServer builds a new listener;
            // the engine is then told.
            case BT_SERVER_ENDED_MSG:
                btStopServer();
                uiEvent(UI_EVENT_BT_SERVER_ENDED, 0, 0, 0);
                break;
            // obj is the accepted socket; the connection is registered and reported only if init
            // succeeds, otherwise nothing reaches the engine.
            case BT_ACCEPTED_MSG: {
                BtConnection conn = new BtConnection();
                if (conn.init(this, (BluetoothSocket) msg.obj, m_logger)) {
                    m_btConnections.put(conn.getId(), conn);
                    uiEvent(UI_EVENT_BT_CONNECTION_ACCEPTED, conn.getId(), 0, 0);
                }
                break;
            }
            // OneShotTimer messages end here: the timer's type becomes the event type, its two
            // data values become a and b, and c is 0.
            default:
                uiEvent(msg.what, msg.arg1, msg.arg2, 0);
                break;
        }
    }

    //////////////////////////////////////////
    // Callbacks of the classes this service starts
    //////////////////////////////////////////

    @Override
    public void ContactQueryReady(ContactsQuery query) {
        // Only a signal; the engine reads the results from the ContactsQuery that contactsQuery
        // returned to it.
        uiEvent(UI_EVENT_CONTACTS_READY, 0, 0, 0);
    }

    @Override
    public void addBtAddress(String address) {
        // These enumeration calls pass the address straight in without queueing a processing pass.
        CDartEngineBtAddress(m_engineContext, BT_ADDRESS_DART_DEVICE, address);
    }

    @Override
    public void infoBtAddress(String address) {
        CDartEngineBtAddress(m_engineContext, BT_ADDRESS_FOUND, address);
    }

    @Override
    public void endBtEnumeration(boolean flagged) {
        // The end of an enumeration carries a null address.
        CDartEngineBtAddress(m_engineContext, flagged ? BT_ENUMERATION_END_FLAGGED : BT_ENUMERATION_END, null);
    }

    @Override
    public void btSomethingHappened(BtConnection who) {
        // Carries no detail of what happened on the connection; it only queues a pass.
        returnToEngineProcessing();
    }

    @Override
    public void btFinishedClosing(int who) {
        // Removed before the engine hears of the close, so btConnection(who) already returns null
        // when it handles the event.
        m_btConnections.remove(who);
        uiEvent(UI_EVENT_BT_CONNECTION_CLOSED, who, 0, 0);
    }

    public void pttSpecificEvent() {
        uiEvent(UI_EVENT_PTT_SPECIFIC, 0, 0, 0);
    }

    //////////////////////////////////////////
    // Up-calls from the engine
    //////////////////////////////////////////

    public void httpFetch(int id, String uri, String postData) {
        HttpThread fetcher = null;
        for (HttpThread t : m_httpThreads) {
            if (!t.m_isBusy) {
                fetcher = t;
                break;
            }
        }
        if (null == fetcher) {
            fetcher = new HttpThread();
            m_httpThreads.add(fetcher);
        }
        fetcher.beginFetching(this, id, uri, postData);
    }

    public SoundDevice soundOpen(int id, int freq, int inChannelConfig, int outChannelConfig, int format,
                                 int blockSize, int blockCount, int recBlockSize, int recBlockCount) {
        SoundDevice device = new SoundDevice();
        device.freq = freq;
        device.inChannelConfig = inChannelConfig;
        device.outChannelConfig = outChannelConfig;
        device.format = format;
        device.blockSize = blockSize;
        device.blockCount = blockCount;
        device.recBlockSize = recBlockSize;
        device.recBlockCount = recBlockCount;
        // Returns null, not a device, when initialize reports a non-zero result.
        return (0 == device.initialize(this, id)) ? device : null;
    }

    /**
     * The oldest recorded block not yet handed over, or null when none is waiting.
     */
    public RecordBlockInfo soundRecordedBlock(SoundDevice device) {
        if (device.pulledBlockCount >= device.recordedBlockCount) {
            return null;
        }
        // pulledBlockCount and recordedBlockCount count up without wrapping, and the slot is their
        // position in a ring of recBlockCount buffers. For example, with 4 buffers, pulled block 5
        // sits in slot 1; equal counts mean nothing is waiting.
        int slot = device.pulledBlockCount % device.recBlockCount;
        RecordBlockInfo block = new RecordBlockInfo(device.pulledBlockCount, device.recordedBlockTimestamp[slot],
                                                    device.recordBuffers.get(slot));
        device.pulledBlockCount++;
        return block;
    }

    public int addWait(int id, int atWhen, String message) {
        return m_waitCursor.addWait(this, id, atWhen, message);
    }

    public int removeWait(int id) {
        return m_waitCursor.removeWait(id);
    }

    public void addResource(String id) {
        m_resources.addResource(id);
    }

    public void removeResource(String id) {
        m_resources.removeResource(id);
    }

    public OneShotTimer startTimer(int type, int data, int data2, long millis) {
        // The timer is given this service's handler; its message reaches the default branch of
        // handleServiceMessage.
        OneShotTimer timer = new OneShotTimer(type, data, data2, millis, m_messageHandler);
        timer.start();
        return timer;
    }

    public void showAlert(String prompt, int timeoutMs) {
        Intent intent = new Intent(this, DartAlert.class);
        // A service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.ixbeno.dartplayer.alert_prompt", prompt);
        intent.putExtra("com.ixbeno.dartplayer.alert_timeout", timeoutMs);
        startActivity(intent);
    }

    public void takePicture() {
        Intent intent = new Intent(this, CameraGrab.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public ContactsQuery contactsQuery(String name, int columns) {
        // Passing this as the control makes the query call ContactQueryReady; MediaQuery below
        // gets no such callback.
        ContactsQuery query = new ContactsQuery(this, getContentResolver(), name, columns, m_logger);
        query.start();
        return query;
    }

    public MediaQuery mediaQuery(String name, int columns) {
        MediaQuery query = new MediaQuery(getContentResolver(), name, columns, m_logger);
        query.start();
        return query;
    }

    private BtServer btServer() {
        // Created on first use and kept until btStopServer clears it.
        if (null == m_btServer) {
            m_btServer = new BtServer(this, m_logger);
        }
        return m_btServer;
    }

    public boolean btStartServer() {
        return btServer().start();
    }

    /**
     * A BtServer's listener runs once: after a stop, or its end, the next start makes a new one.
     */
    public void btStopServer() {
        if (null != m_btServer) {
            m_btServer.stop();
            m_btServer = null;
        }
    }

    public int btBeginEnumeration() {
        // Unlike m_btServer, the enumerator is never cleared here, so later enumerations reuse it.
        if (null == m_btEnumerator) {
            m_btEnumerator = new BtServer(this, m_logger);
        }
        return m_btEnumerator.beginBluetoothEnumeration(this);
    }

    public boolean btCancelEnumeration() {
        // With no enumerator there is nothing to cancel, so the result is true.
        return (null == m_btEnumerator) || m_btEnumerator.cancelEnumeration();
    }

    public BtConnection btConnect(String address) {
        BtConnection conn = new BtConnection();
        conn.init(this, address, m_logger);
        conn.connect();
        // The id is registered as soon as the connection is created, so btConnection(id) finds it
        // even before any accept or close event.
        m_btConnections.put(conn.getId(), conn);
        return conn;
    }

    public BtConnection btConnection(int id) {
        return m_btConnections.get(id);
    }

    //////////////////////////////////////////
    // The screen of the attached DartUI
    //////////////////////////////////////////

    public void setUI(DartUI ui) {
        // DartUI passes null when it is destroyed; the screen methods below then do nothing or
        // return -1 or null.
        m_ui = ui;
    }

    public void drawScreen(boolean clearFirst) {
        if (null != m_ui) {
            m_ui.m_dartLayout.drawScreen(clearFirst);
        }
    }

    public int beginTextEdit(String initial, int maxInput, int kybd, int retKeyType, int retOnCR,
                             int x, int y, int w, int h) {
        return (null == m_ui) ? -1 : m_ui.m_dartLayout.beginTextEdit(initial, maxInput, kybd, retKeyType, retOnCR, x, y, w, h);
    }

    public String getEditText() {
        return (null == m_ui) ? null : m_ui.m_dartLayout.getEditText();
    }

    public void hideTextEdit() {
        if (null != m_ui) {
            m_ui.m_dartLayout.hideTextEdit();
        }
    }

    public int moveEditTextTo(int x, int y, int w, int h) {
        return (null == m_ui) ? -1 : m_ui.m_dartLayout.moveEditTextTo(x, y, w, h);
    }

    public long mediaCommand(String cmd, String data, int playerId, int i1, int i2, int i3, int i4) {
        return (null == m_ui) ? -1 : m_ui.m_dartLayout.mediaCommand(cmd, data, playerId, i1, i2, i3, i4);
    }
}
