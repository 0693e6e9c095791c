/*
 * Drives the service's Bluetooth server, outbound connections and device enumeration under
 * Robolectric's Bluetooth shadows, and checks what reaches the engine through RecordingService's
 * call log. Each test starts with the engine running and the adapter switched on. The listening
 * socket is reached by reflection so its shadow can make a peer dial in. Engine callbacks come
 * from other threads, so checks poll with AndroidSystem.await, and scheduled work is driven with
 * AndroidSystem.advance. exchange checks both directions of one connection, and broadcast delivers
 * adapter and device intents to the app's receivers.
 */
package com.ixbeno.dartplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private AndroidSystem<RecordingService> system;
    private RecordingService service;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        system = new AndroidSystem<RecordingService>(RecordingService.class);
        service = system.startEngine();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // On by default, so a test that needs the adapter off turns it off itself and back on.
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothServerSocket serverSocket() {
        // Reads two private fields in turn, the service's m_btServer and its listening socket, and
        // gives whatever socket the server holds now, so after a restart it returns the new one.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "m_btServer"), "m_serverSocket");
    }

    /** Stops the server while the peer dials in: closing the socket ends a pending accept, as the Bluetooth stack does. */
    private void stopServer(BluetoothDevice peer) {
        // Captured before btStopServer runs, so the thread dials the socket that was listening
        // when the stop began.
        final BluetoothServerSocket listening = serverSocket();
        new Thread(() -> {
            // The 200 ms pause lets btStopServer start first, so the connection lands while the
            // server is stopping; stoppedServerHandsNothingOn checks that such a connection is not
            // passed on.
            AndroidSystem.sleep(200);
            shadowOf(listening).deviceConnected(peer);
        }).start();
        service.btStopServer();
    }

    private static String read(InputStream in, int count) throws Exception {
        byte[] bytes = new byte[count];
        // One read may return fewer bytes than asked, so reads repeat until count bytes have
        // arrived.
        for (int n = 0; n < count; ) {
            n += in.read(bytes, n, count - n);
        }
        return new String(bytes, "UTF-8");
    }

    /** Moves bytes both ways over an established connection whose socket is the app's end. */
    private void exchange(BtConnection conn, BluetoothSocket socket) throws Exception {
        // The first send returns 0; an empty send is then polled until it returns 4, the length of
        // the ping written here.
        assertEquals(0, conn.send("ping".getBytes("UTF-8")));
        // The shadow's output sink holds what the app wrote to its end of the socket.
        assertEquals("ping", read(shadowOf(socket).getOutputStreamSink(), 4));
        AndroidSystem.await(() -> 4 == conn.send(new byte[0]));

        // Nothing has been fed in yet, so receive gives null.
        assertNull(conn.receive(4));
        // Writing to the shadow's input feeder is how the peer sends to the app.
        shadowOf(socket).getInputStreamFeeder().write("pong".getBytes("UTF-8"));
        // A one-element array lets the lambda below store the result it polls for.
        DataRequestResult[] result = new DataRequestResult[1];
        AndroidSystem.await(() -> null != (result[0] = conn.receive(0)));
        assertEquals(4, result[0].returnValue);
        ByteBuffer got = result[0].buffer;
        // The buffer comes back with its position after the received bytes; flip sets the limit
        // there and the position to 0, so get reads exactly the four bytes.
        got.flip();
        byte[] bytes = new byte[4];
        got.get(bytes);
        assertEquals("pong", new String(bytes, "UTF-8"));
    }

    @Test
    public void serverHandsAcceptedConnectionsToTheEngine() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off the server does not start and false comes back.
        assertFalse(service.btStartServer());
        shadowOf(adapter).setEnabled(true);
        assertTrue(service.btStartServer());

        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        // deviceConnected completes the pending accept and returns the app's end of the new
        // socket.
        BluetoothSocket socket = shadowOf(serverSocket()).deviceConnected(peer);
        AndroidSystem.await(() -> !service.calls("UiEvent 7").isEmpty());
        // The accept reaches the engine as "UiEvent 7 <id> ...", so the third space-separated
        // token is the connection id.
        int id = Integer.parseInt(service.calls("UiEvent 7").get(0).split(" ")[2]);
        BtConnection conn = service.btConnection(id);
        assertEquals("00:11:22:33:44:55", conn.getPartner());
        exchange(conn, socket);
        // isConnected gives the connection id while it is up.
        assertEquals(id, conn.isConnected());

        conn.end();
        AndroidSystem.advance(1000);
        // A second of scheduled time after end, the engine gets UiEvent 8 with the id and two
        // zeros, and the id no longer resolves to a connection.
        assertEquals("[UiEvent 8 " + id + " 0 0]", service.calls("UiEvent 8").toString());
        assertNull(service.btConnection(id));

        // The listener dies: the engine hears of it
        serverSocket().close();
        // A dial on the closed socket wakes the listener; its end reaches the engine as UiEvent 9.
        shadowOf(serverSocket()).deviceConnected(peer);
        AndroidSystem.await(() -> !service.calls("UiEvent 9").isEmpty());

        // It starts again after its end and after a stop, while an enumeration goes on
        final int accepted = service.calls("UiEvent 7").size();
        // Enumeration begins first, so the restarts below happen while discovery runs.
        assertEquals(0, service.btBeginEnumeration());
        assertTrue(service.btStartServer());
        shadowOf(serverSocket()).deviceConnected(peer);
        AndroidSystem.await(() -> accepted + 1 == service.calls("UiEvent 7").size());
        // The stop has a connection arriving mid-stop; the restart right after must still succeed.
        stopServer(peer);
        assertTrue(service.btStartServer());
        shadowOf(serverSocket()).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:56"));
        AndroidSystem.await(() -> accepted + 2 == service.calls("UiEvent 7").size());
        broadcast(BluetoothDevice.ACTION_FOUND, peer, null);
        assertTrue(service.btCancelEnumeration());
        // Only the found peer (2) and the cancel's end (3 with null) are reported in this test, so
        // the log holds exactly these two.
        assertEquals("[BtAddress 2 00:11:22:33:44:55, BtAddress 3 null]", service.calls("BtAddress").toString());
    }

    @Test
    public void stoppedServerHandsNothingOn() throws Exception {
        assertTrue(service.btStartServer());
        stopServer(adapter.getRemoteDevice("00:11:22:33:44:66"));
        // Idling the main looper delivers any message already posted before checking that neither
        // an accept nor a server end reached the engine.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.calls("UiEvent 7").isEmpty());
        assertTrue(service.calls("UiEvent 9").isEmpty());
    }

    @Test
    public void outboundConnectionRetriesQuickFailuresOnly() throws Exception {
        BtConnection conn = service.btConnect("00:aa:bb:cc:dd:ee");
        AndroidSystem.await(() -> BtConnection.WORKING_STATE == conn.m_state);
        // The address was given in lower case; getPartner gives it in upper case.
        assertEquals("00:AA:BB:CC:DD:EE", conn.getPartner());
        assertEquals(conn.getId(), conn.isConnected());
        // A second call gives the same id, so asking does not change the connection.
        assertEquals(conn.getId(), conn.isConnected());
        // The socket was made by the connect, so it is read from the connection by reflection.
        BluetoothSocket socket = ReflectionHelpers.getField(conn, "m_socket");
        exchange(conn, socket);
        assertTrue(conn == service.btConnection(conn.getId()));
        // Closing while a send is still being written: the writer gives up instead of retrying
        assertEquals(0, conn.send(new byte[100000]));
        conn.m_state = BtConnection.CLOSING_STATE;
        shadowOf(socket).getOutputStreamSink().close();
        Thread writer = ReflectionHelpers.getField(conn, "m_writeThread");
        // The writer must end within two seconds of the sink closing.
        writer.join(2000);
        assertFalse(writer.isAlive());
        conn.end();

        // A connect that failed at once is tried again after a pause
        BtConnection quick = service.btConnect("00:AA:BB:CC:DD:01");
        AndroidSystem.await(() -> BtConnection.WORKING_STATE == quick.m_state);
        quick.m_state = BtConnection.CONNECT_FAIL_STATE;
        // A failure 120 ms into the connect counts as quick: isConnected returns 0 and moves the
        // connection to WAITING_TO_RETRY_STATE instead of giving up.
        ReflectionHelpers.setField(quick, "m_connectFailTime", 120L);
        assertEquals(0, quick.isConnected());
        assertEquals(BtConnection.WAITING_TO_RETRY_STATE, quick.m_state);
        // Two seconds of scheduled time let the retry run and reach WORKING_STATE again.
        AndroidSystem.advance(2000);
        AndroidSystem.await(() -> BtConnection.WORKING_STATE == quick.m_state);
        assertEquals(quick.getId(), quick.isConnected());
        // Ended while it waits to try again: it stays closed
        quick.m_state = BtConnection.CONNECT_FAIL_STATE;
        ReflectionHelpers.setField(quick, "m_connectFailTime", 120L);
        assertEquals(0, quick.isConnected());
        quick.end();
        // With end called during the wait, the retry's time passes and the state stays
        // EMPTY_STATE.
        AndroidSystem.advance(2000);
        assertEquals(BtConnection.EMPTY_STATE, quick.m_state);

        // One that took long is given up
        BtConnection slow = service.btConnect("00:AA:BB:CC:DD:02");
        AndroidSystem.await(() -> BtConnection.WORKING_STATE == slow.m_state);
        slow.m_state = BtConnection.CONNECT_FAIL_STATE;
        // A failure 3000 ms in counts as slow: isConnected gives -1, and
        // isBlockingOtherConnections also gives -1.
        ReflectionHelpers.setField(slow, "m_connectFailTime", 3000L);
        assertEquals(-1, slow.isConnected());
        assertEquals(-1, slow.isBlockingOtherConnections());
    }

    private void broadcast(String action, BluetoothDevice device, Parcelable[] uuids) {
        Intent intent = new Intent(action);
        // Extras go in only when given; the main looper is idled so receivers have run before the
        // caller checks.
        if (null != device) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        if (null != uuids) {
            intent.putExtra(BluetoothDevice.EXTRA_UUID, uuids);
        }
        system.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enumerationReportsFoundAndDartDevicesThenItsEnd() {
        BluetoothDevice dart = adapter.getRemoteDevice("00:00:00:00:00:0A");
        BluetoothDevice other = adapter.getRemoteDevice("00:00:00:00:00:0B");
        BluetoothDevice silent = adapter.getRemoteDevice("00:00:00:00:00:0C");
        BluetoothDevice silent2 = adapter.getRemoteDevice("00:00:00:00:00:0E");
        for (BluetoothDevice d : new BluetoothDevice[] { dart, other, silent, silent2 }) {
            // Each device's SDP fetch is made to succeed in the shadow, so results come by the
            // ACTION_UUID broadcasts below.
            shadowOf(d).setFetchUuidsWithSdpResult(true);
        }
        assertEquals(0, service.btBeginEnumeration());
        assertTrue(adapter.isDiscovering());
        // dart is found twice, yet the expected log reports it as found once.
        for (BluetoothDevice d : new BluetoothDevice[] { dart, other, dart, silent, silent2 }) {
            broadcast(BluetoothDevice.ACTION_FOUND, d, null);
        }
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null);
        // Only dart offers DartService.BT_UUID; other offers a random UUID.
        broadcast(BluetoothDevice.ACTION_UUID, dart, new Parcelable[] { new ParcelUuid(DartService.BT_UUID) });
        broadcast(BluetoothDevice.ACTION_UUID, other, new Parcelable[] { new ParcelUuid(UUID.randomUUID()) });
        // Devices whose SDP gives nothing are checked by connecting to them
        broadcast(BluetoothDevice.ACTION_UUID, silent, null);
        broadcast(BluetoothDevice.ACTION_UUID, silent2, null);
        // Right after the last broadcast no end is reported: the connect checks are still pending.
        assertTrue(service.calls("BtAddress 3").isEmpty());
        // Up to eight rounds of 100 ms real sleep and one second of scheduled time, stopping once
        // the end is reported, since the checks run on other threads and on scheduled steps.
        for (int i = 0; i < 8 && service.calls("BtAddress 3").isEmpty(); i++) {
            AndroidSystem.sleep(100);
            AndroidSystem.advance(1000);
        }
        // Found devices come first as 2 in discovery order, then 1 for dart and both silent
        // devices (the connect checks succeed), while other with its random UUID gets no 1; 3 with
        // null ends it.
        assertEquals("[BtAddress 2 00:00:00:00:00:0A, BtAddress 2 00:00:00:00:00:0B, BtAddress 2 00:00:00:00:00:0C,"
                     + " BtAddress 2 00:00:00:00:00:0E, BtAddress 1 00:00:00:00:00:0A, BtAddress 1 00:00:00:00:00:0C,"
                     + " BtAddress 1 00:00:00:00:00:0E, BtAddress 3 null]",
                     service.calls("BtAddress").toString());
    }

    @Test
    public void cancelledEnumerationEnds() {
        assertEquals(0, service.btBeginEnumeration());
        assertTrue(service.btCancelEnumeration());
        // The cancel stops discovery at once, and a device found afterwards is not reported.
        assertFalse(adapter.isDiscovering());
        broadcast(BluetoothDevice.ACTION_FOUND, adapter.getRemoteDevice("00:00:00:00:00:0D"), null);
        assertEquals("[BtAddress 3 null]", service.calls("BtAddress").toString());

        // Cancelled while a device whose SDP gave nothing is checked by connecting to it
        BluetoothDevice silent = adapter.getRemoteDevice("00:00:00:00:00:0C");
        shadowOf(silent).setFetchUuidsWithSdpResult(true);
        assertEquals(0, service.btBeginEnumeration());
        broadcast(BluetoothDevice.ACTION_FOUND, silent, null);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null);
        // Its SDP answer starts the check, and the cancel comes before the check's first look
        BroadcastReceiver receiver = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "m_btEnumerator"), "m_broadcastReceiver");
        receiver.onReceive(system.app, new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, silent));
        assertTrue(service.btCancelEnumeration());
        AndroidSystem.sleep(100);
        AndroidSystem.advance(3000);
        // After the first run's end, the second run reports the silent device as found and then
        // one end from the cancel; it is never reported as 1.
        assertEquals("[BtAddress 3 null, BtAddress 2 00:00:00:00:00:0C, BtAddress 3 null]", service.calls("BtAddress").toString());
    }
}
