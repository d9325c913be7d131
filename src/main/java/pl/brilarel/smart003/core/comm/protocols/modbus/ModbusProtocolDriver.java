/*
 * Base for device drivers that receive decoded Modbus replies from ModbusProtocol. create maps
 * device type numbers 4, 6 and 7 to concrete subclasses and throws for any other number. Each
 * callback is an empty default that subclasses override for the replies they handle.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus;

import pl.brilarel.smart003.core.comm.protocols.ProtocolDriver;

public abstract class ModbusProtocolDriver extends ProtocolDriver
{
	/**
	 * Device address, which stays 1 until setAddress is called.
	 */
	protected int address = 1;

	public static ModbusProtocolDriver create(int devType) throws Exception
	{
		ModbusProtocolDriver driver;
		
		switch(devType)
		{
		case 4:
			driver=new Modbus4ProtocolDriver();
			break;
		case 6:
			driver=new Modbus6ProtocolDriver();
			break;
		case 7:
			driver=new Modbus7ProtocolDriver();
			break;
			default: 
				throw new Exception("Invalid protocol version");
		}
		
		return driver;
	}

	public void setAddress(int address)
	{
		this.address=address;
	}

	public int getAddress()
	{
		return this.address;
	}

	public void processModbusRegQueryData(byte[] data, int offset, short regNr)
	{
	}

	public void processModbusRegSetAnswer(short regNr, short value)
	{
	}

	public void processModbusRegSetErrorData(byte[] data)
	{
	}

	public void processModbusRegSet10Answer(short regNr)
	{
	}

	public void processModbusRegSetError10(byte[] data)
	{
	}

	public void processModbusFunction(byte[] data)
	{
	}
}
