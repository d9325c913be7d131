/*
 * Driver with no behaviour: standardFunction sends nothing and the display text is always empty.
 */
package pl.brilarel.smart003.core.comm.protocols.modbus;

public class Modbus4ProtocolDriver extends ModbusProtocolDriver {

    @Override
    public void standardFunction() {

    }

    @Override
    public String getDisplay() {
        return "";
    }

}
