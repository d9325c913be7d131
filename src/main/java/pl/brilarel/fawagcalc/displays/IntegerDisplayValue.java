/*
 * Whole-number entry of up to three digits (0–999). The buffer keeps leading zeros, and the value
 * drops them: keys 0,0,7 show "007" and give the value 7. A comma is ignored.
 */
package pl.brilarel.fawagcalc.displays;

public class IntegerDisplayValue extends DisplayValue {

    char[] chars = new char[3];
    int pos = 0;

    @Override
    protected void onInsertDigit(int val) {
        if (val<0||val>9||pos>=chars.length) return;
        chars[pos]= (char) (val+'0');
        pos++;
    }

    @Override
    protected void onUpdate() {

        if (pos==0)
        {
            update("0", 0);
            return;
        }
        String str = new String(chars, 0, pos);
        int value = Integer.parseInt(str);
        update(str, value);
    }

    @Override
    protected void onInsertComma()
    {
        //nothing here
    }

    @Override
    protected void onClear() {
        pos = 0;
    }

    @Override
    protected boolean onSetValue(double val) {
        // The cast truncates the fractional part for display only, while the full value is kept:
        // 2.7 shows "2" but getValue returns 2.7.
        String str = String.valueOf((int)val);
        update(str, val);
        return false;
    }
}
