/*
 * Free decimal entry in a seven-character buffer, with the point stored as '.' and shown as ','.
 * Before a comma, leading zeros are ignored. A comma on an empty entry writes "0." first, and no
 * more than two digits are accepted after the comma. Examples: keys 3, comma, 5 give "3,5" and
 * 3.5; a comma alone gives "0,", valued 0.
 */
package pl.brilarel.fawagcalc.displays;

public class FlPntDisplayValue extends DisplayValue {

    char[] chars = new char[7];
    int pos = 0;
    boolean comma;
    int fractDigits=0;

    @Override
    protected void onInsertDigit(int val) {

        //at start ignore 0
        if (val==0&&pos==0&&!comma) return;

        //allow only 2 fraction digits
        if (comma&&fractDigits>=2) return;

        if (val<0||val>9||pos>=chars.length) return;
        chars[pos]= (char) (val+'0');
        pos++;
        if (comma) fractDigits++;
    }

    @Override
    protected void onUpdate() {

        if (pos==0)
        {
            update("0", 0);
            return;
        }
        String str = new String(chars, 0, pos);
        // A trailing point, as in "12.", still parses to 12.0.
        double value = Double.parseDouble(str);
        str = str.replace('.', ',');
        update(str, value);
    }

    @Override
    protected void onInsertComma()
    {
        if (comma) return;
        if (pos==0)
        {
            chars[pos]='0';
            pos++;
        }
        // The point is added only if a digit slot remains after it; with six digits already typed,
        // the comma is ignored.
        if (pos<chars.length-1)
        {
            chars[pos]='.';
            pos++;
            comma = true;
            fractDigits = 0;
        }
    }

    @Override
    protected void onClear() {
        // fractDigits needs no reset here, because it only counts while comma is true and is reset
        // to zero when the comma is inserted.
        pos = 0;
        comma=false;
    }

    @Override
    protected boolean onSetValue(double val) {
        String str = String.format("%.2f", val);
        update(str, val);
        return false;
    }
}
