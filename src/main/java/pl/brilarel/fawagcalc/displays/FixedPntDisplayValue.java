/*
 * Fixed-point price entry: up to six digits shift in from the right with two implied decimals, so
 * the largest value is 9999,99. A value set directly is shown formatted until the next digit or
 * clear.
 */
package pl.brilarel.fawagcalc.displays;

public class FixedPntDisplayValue extends DisplayValue {

    char[] chars = new char[6];
    int pos = 0;
    // Set by onSetValue while the shown price is not in chars, so a comma keeps it.
    boolean valueSet;

    @Override
    protected void onInsertDigit(int val) {
        valueSet = false;

        // Leading zeros are ignored, so 0,5 entered as keys gives just "5".
        if (val==0&&pos==0) return;

        if (val<0||val>9||pos>=chars.length) return;
        chars[pos]= (char) (val+'0');
        pos++;
    }

    @Override
    protected void onUpdate() {

        if (valueSet) return;
        StringBuilder sb = new StringBuilder(100);
        // Pads to at least three digits and puts the point before the last two; keys 1,2,5 give
        // "1.25", and key 5 alone gives "0.05".
        for (int i=0;i<Math.max(pos,3);i++)
        {
            int idx = pos-i-1;
            sb.insert(0, idx>=0 ? chars[idx] :'0');
            if (i==1) sb.insert(0, '.');
        }

        String disp = sb.toString();
        double value = Double.parseDouble(disp);
        update(disp.replace('.', ','), value);
    }

    @Override
    protected void onInsertComma()
    {
        //nothing here
    }

    @Override
    protected void onClear() {
        pos = 0;
        valueSet = false;
    }

    @Override
    protected boolean onSetValue(double val) {
        // The shown text keeps whatever separator the default locale formats with, not the comma
        // that onUpdate produces.
        String str = String.format("%1$.2f", val);
        update(str, val);
        valueSet = true;
        return false;
    }
}
