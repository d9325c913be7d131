/*
 * Supplies a device's driver with the next message to queue, given the last one it sent.
 */
package pl.brilarel.smart003.core.comm.devices;

import pl.brilarel.smart003.core.comm.protocols.ProtocolMessage;

public interface ZotDeviceListener {

    ProtocolMessage getNextMessage(ProtocolMessage lastMessage);

}
