/* Stand-in for the game on its device: one module of the device, answering the packets sent to its module id. */
package device;

import java.io.IOException;

/**
 * A module of the stand-in device. Device.add registers it under id(); packets for ids that no part
 * has are ignored. Parts reply with Session.send and push data with Device.send.
 */
public interface Part {

	/** The module id of the frames (at most 8 ASCII chars), e.g. "COMMON". */
	String id();

	/** A debugger has connected (called before its first packet is read). */
	default void connected(Session session) throws IOException {
	}

	/** The debugger has been sent the module list, so its module tabs exist and take what is pushed to them. */
	default void modulesListed(Session session) throws IOException {
	}

	/** A packet for this module: its message id and a reader over its payload. */
	void packet(Session session, int message, In in) throws IOException;
}
