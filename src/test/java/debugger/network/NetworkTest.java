/*
 * Drives the network debugger's main window against two loopback devices that send each other
 * typed text as packets, and checks that the debugger pairs each sent packet with its received
 * one. The test builds MainFrame first, because device() connects through m_frame.m_finderFrame.
 * device() starts each device, records it for tearDown, and connects it on the Swing thread.
 * find() scans the event panel on the Swing thread and returns the last matching event. The end of
 * the test feeds a hand-built event to check ordering across a long time gap.
 */
package debugger.network;

import static debugger.DeviceTestBase.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import debugger.DataInputStreamLE;
import debugger.DeviceFinder;
import debugger.DeviceInfos;
import device.Device;

/** The network debugger with two stand-in devices sending each other game packets. */
public class NetworkTest {

	/**
	 * Every device started by device(); tearDown closes each one after the frames are gone.
	 */
	List<Device> m_devices = new ArrayList<>();
	MainFrame m_frame;

	@After
	public void tearDown() throws Exception {
		// m_frame stays null when MainFrame construction failed, and then there is no window to
		// dispose.
		if (m_frame != null)
			SwingUtilities.invokeAndWait(() -> {
				m_frame.m_finderFrame.dispose();
				m_frame.dispose();
			});
		for (Device d : m_devices)
			d.close();
	}

	Device device(String address) throws Exception {
		// Port 0 lets the system pick a free port, so the real one is read back with d.port() when
		// connecting.
		Device d = new Device(new String[] { "-address", address, "-port", "0", "-identifier", "Net" + address });
		d.start();
		m_devices.add(d);
		// what a double-click in "Find Devices..." does
		SwingUtilities.invokeAndWait(() -> m_frame.m_finderFrame.connectDevice(new DeviceInfos(address, d.port())));
		return d;
	}

	@Test
	public void packetsBetweenTwoDevicesGiveLinkedSentAndReceivedEvents() throws Exception {
		DeviceFinder.selectNetworkInterface("127.0.0.1");
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_frame = new MainFrame();
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so the failure is wrapped, and
				// invokeAndWait reports it to the test.
				throw new RuntimeException(e);
			}
		});
		Device a = device("127.0.10.11"), b = device("127.0.10.12");
		// Waits until both connections are listed as clients before typing anything.
		waitFor("two clients", () -> m_frame.m_clients.size() == 2);
		// lines typed before the debugger enabled the events are not reported: type until they are
		for (Device d : new Device[] { a, b })
			waitFor("events from " + d.address(), () -> {
				d.input("warm-up");
				Thread.sleep(100);
				return find(d.address(), Event.Type.LOG, "warm-up") != null;
			});
		a.m_settings.put("peer", b.address() + ":" + b.port());
		b.m_settings.put("peer", a.address() + ":" + a.port());
		a.input("hello");
		b.input("hi there");
		for (Device[] pair : new Device[][] { { a, b }, { b, a } }) {
			String text = pair[0] == a ? "hello" : "hi there";
			Event[] sent = new Event[1], received = new Event[1];
			// The one-element arrays carry the found events out of the lambda; && stops the
			// receiving side from being searched until the sent event exists.
			waitFor(text + " sent and received", () -> (sent[0] = find(pair[0].address(), Event.Type.PACKET_SENT, text)) != null
					&& (received[0] = find(pair[1].address(), Event.Type.PACKET_RECEIVED, text)) != null);
			// The received event must link to the very same object as the sent event, not an equal
			// copy.
			assertSame(sent[0], received[0].m_linkEvent);
		}
		// The two packets must get distinct ids.
		assertNotEquals(find(a.address(), Event.Type.PACKET_SENT, "hello").m_id, find(b.address(), Event.Type.PACKET_SENT, "hi there").m_id);

		// a long session: an event 50 minutes (over 2^31 us) after the last one sorts after it
		Event last = m_frame.m_eventPanel.m_events.lastElement();
		// 30 bytes, little-endian to match DataInputStreamLE: a 4-byte type ordinal, an 8-byte
		// zero, the 6 bytes of "later\0", an 8-byte timestamp and a 4-byte zero. The timestamp is
		// 3,000,000,000 µs after the last event, which is above 2^31 = 2,147,483,648, so a 32-bit
		// difference would wrap negative.
		byte[] later = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN).putInt(Event.Type.LOG.ordinal()).putLong(0)
				.put("later\0".getBytes()).putLong(last.m_timeStamp + 3000000000L).putInt(0).array();
		Event e = new Event(last.m_client, new DataInputStreamLE(new ByteArrayInputStream(later)));
		SwingUtilities.invokeAndWait(() -> m_frame.m_eventPanel.addEvent(e));
		// addEvent must place the later event last, not before the older ones.
		assertSame(e, m_frame.m_eventPanel.m_events.lastElement());
	}

	/** The event of that client, type and text (the device adds "(to ...)" or "(from ...)"), read on the Swing thread. */
	Event find(String host, Event.Type type, String text) throws Exception {
		// The loop has no break, so when several events match, the last one in list order is
		// returned.
		Event[] found = new Event[1];
		SwingUtilities.invokeAndWait(() -> {
			// Only the text before the first " (" is compared, so "hello (to ...)" matches
			// "hello".
			for (Event e : m_frame.m_eventPanel.m_events)
				if (e.m_client.m_device.getHost().equals(host) && e.m_type == type && e.m_text.split(" \\(")[0].equals(text))
					found[0] = e;
		});
		// null when nothing matches yet, which the waitFor conditions above treat as not yet.
		return found[0];
	}
}
