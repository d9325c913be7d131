/*
 * Protocol message carrying a text string given at construction and returned unchanged by getText.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus.messages7;

import pl.brilarel.smart003.core.comm.protocols.ProtocolMessage;

public class DisplayStatusMessage extends ProtocolMessage
{
	private String text;
	
	public DisplayStatusMessage(String txt)
	{
		this.text=txt;
	}
	
	public String getText()
	{
		return this.text;
	}
}
