/*
 * Builds Modbus RTU request frames, sends them through the inherited write, and collects the reply
 * in a buffer sized for the expected answer. Each public request first calls startReceive, which
 * replaces any pending Query. As a result, only one request is tracked at a time, and a late reply
 * to an earlier request is lost. process fills the buffer from incoming chunks. When it is full,
 * processAnswer checks the CRC, address and function code and passes the frame to the
 * ModbusProtocolDriver callback chosen by function code.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus;

import pl.brilarel.smart003.core.BinUtils;
import pl.brilarel.smart003.core.comm.protocols.Protocol;
import pl.brilarel.smart003.core.comm.protocols.ProtocolDriver;

public class ModbusProtocol extends Protocol
{
	public ModbusProtocol(ProtocolDriver protocolDriver) 
	{
		super(protocolDriver);
	}

	/**
	 * Pending request and its reply buffer; null while no reply is awaited.
	 */
	private Query query;
	
	void stopReceive()
	{
		query=null;
	}
	
	void startReceive(byte addr, byte f, int rlen)
    {
		stopReceive();
		query=new Query();
		query.function=f;
		query.addr=addr;
		query.inBuf=new byte[rlen];
		query.pos=0;
    }
	
	public void sendFunction(byte fnNr, byte address, int bytesExpected)
	{
		startReceive(address,(byte)10,bytesExpected);
		doSendFunction(fnNr, address);
	}
	
	private void doSendFunction(byte fnNr, byte address)
	{
		byte[] data=new byte[4];
		
		data[0]=address;
		data[1]=fnNr;
		setCrc(data);
		
		write(data);
	}
	
	public void queryRegister(short regNr, short regCnt, byte address)
	{
		// The reply is address, function, byte count, two bytes per register and two CRC bytes, so
		// regCnt 2 expects 9 bytes.
		startReceive(address,(byte)3,regCnt*2+5);
		query.register=regNr;
		doQueryRegister(regNr,regCnt,address);
	}
	
	private void doQueryRegister(short regNr, short regCnt, byte address) 
	{
		byte[] data=new byte[8];
		
		data[0]=address;
		data[1]=3;
		BinUtils.writeInt16BE(regNr, data, 2);
		BinUtils.writeInt16BE(regCnt, data, 4);
		setCrc(data);
		
		write(data);
		
	}
	
	public void writeRegister(short regNr, short value, byte address)
	{
		startReceive(address,(byte)6,8);
		doWriteRegister(regNr,value,address);
	}
	
	void doWriteRegister(short regNr, short value, byte address) 
	{
		byte[] data=new byte[8];
		
		data[0]=address;
		data[1]=6;
		BinUtils.writeInt16BE(regNr, data, 2);
		BinUtils.writeInt16BE(value, data, 4);
		setCrc(data);
		
		write(data);
	}
	
	public void writeData(short regNr, byte[] data, byte address)
	{
		startReceive(address,(byte)16,8);
		doWriteData(regNr, data, address);
	}
	
	void doWriteData(short regNr, byte[] data, byte address) 
	{
		// Seven header bytes plus the data plus two CRC bytes; the register count is
		// data.length/2, so four data bytes write two registers.
		byte[] bytes=new byte[data.length+9];

		bytes[0]=address;
		bytes[1]=16;
		BinUtils.writeInt16BE(regNr,bytes,2);
		BinUtils.writeInt16BE((short)(data.length/2), bytes, 4);
		bytes[6]=(byte)data.length;
		for(int i=0;i<data.length;i++)
			bytes[i+7]=data[i];
		
		setCrc(bytes);
		write(bytes);
	}
	
	private void setCrc(byte[] data)
	{
		// Standard Modbus CRC-16 over every byte but the last two, stored low byte first in those
		// last two.
		BinUtils.writeInt16LE(ModRTU_CRC(data,data.length-2),data,data.length-2);
	}
	
	boolean crcOk(byte data[])
	{
		short incrc=BinUtils.readInt16LE(data, data.length-2);
		short chcrc=ModRTU_CRC(data,data.length-2);
		return (incrc==chcrc);
	}
	
	private static short ModRTU_CRC(byte[] buf, int len)
	{
	  int crc = 0xFFFF;
	  int pos,i;
	  
	  for (pos = 0; pos < len; pos++) { 
		crc ^= buf[pos] & 0xff;
		for (i = 8; i != 0; i--) {
		  if ((crc & 0x0001) != 0) {
			crc >>= 1;
			crc ^= 0xA001;
		  } else{
			crc >>= 1;
		  }
		}
	  }

	  return (short)crc;
	}
	
	private void processAnswer()
	{
		// Masking with 0x7f also accepts exception replies, whose function code has the high bit
		// set, such as 134 for function 6 and 144 for function 16. A frame that fails any check is
		// dropped without a callback.
		if (crcOk(query.inBuf) && query.inBuf[0]==query.addr && (query.inBuf[1]&0x7f)==query.function)
		{
			ModbusProtocolDriver driver=(ModbusProtocolDriver)getProtocolDriver();
			if (query.inBuf[1]==3)
			{
				// Register values start at offset 3, after the address, function and byte count.
				if (query.register>=0)
					driver.processModbusRegQueryData(query.inBuf, 3,(short)query.register);
			}
			else if (query.inBuf[1]==6)
				driver.processModbusRegSetAnswer(BinUtils.readInt16BE(query.inBuf, 2),BinUtils.readInt16BE(query.inBuf, 4));
			else if ((query.inBuf[1]&0xff)==134)
				driver.processModbusRegSetErrorData(query.inBuf);
			else if (query.inBuf[1]==16)
				driver.processModbusRegSet10Answer(BinUtils.readInt16BE(query.inBuf, 2));
			else if ((query.inBuf[1]&0xff)==144)
				driver.processModbusRegSetError10(query.inBuf);
			else
				driver.processModbusFunction(query.inBuf);
			
			if (getDevice()!=null)
				getDevice().onMessageReceived();
		}
		
	}
	
	
	@Override
	public boolean process(byte[] data, int len) 
	{
		boolean answered=false;
		if (query!=null)
		{
			for(int i=0;i<len;i++)
			{
				if (query.pos<query.inBuf.length)
				{
					query.inBuf[query.pos]=data[i];
					query.pos++;
				}
				
				// Bytes that arrive after the buffer is full in the same chunk are ignored, and
				// the query is cleared even when validation fails.
				if (query.pos>=query.inBuf.length)
				{
					processAnswer();
					answered=true;
					stopReceive();
					break;
				}
			}
		}
		return answered;
	}
}
