package pl.brilarel.smart003.core.comm.protocols.modbus.messages7;

import pl.brilarel.smart003.core.comm.protocols.ProtocolMessage;

/**
 * Wiadomosc zerowania wagi
 */
public class ZeroMessage extends ProtocolMessage
{
	
}
