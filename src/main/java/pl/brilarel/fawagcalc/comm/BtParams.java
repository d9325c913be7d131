/*
 * Holds the params string, used whole as the remote Bluetooth address.
 */
package pl.brilarel.fawagcalc.comm;

class BtParams {
    private String address;

    public BtParams(String params){
        address=params;
    }
    public String getAddress() {
        return address;
    }
}
