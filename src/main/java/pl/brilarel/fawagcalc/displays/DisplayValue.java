/*
 * Base for a single numeric entry field. Each public edit calls a subclass hook and then onUpdate,
 * which has to call update to set the shown text and the numeric value together.
 */
package pl.brilarel.fawagcalc.displays;

public abstract class DisplayValue {
    String displStr;
    double value;

    public DisplayValue()
    {
        // Runs before subclass field initializers; at pos 0, the onClear and onUpdate of each
        // subclass never read chars.
        clear();
    }

    public void insertDigit(int val)
    {
        onInsertDigit(val);
        onUpdate();
    }

    public void setValue(double val)
    {
        clear();
        // Each subclass here returns false and calls update itself, so onUpdate is skipped.
        boolean res = onSetValue(val);
        if (res) onUpdate();

    }

    protected abstract boolean onSetValue(double val);
    protected abstract void onInsertDigit(int val);
    protected abstract void onUpdate();
    protected abstract void onInsertComma();
    protected abstract void onClear();

    public void insertComma()
    {
        onInsertComma();
        onUpdate();
    }

    public void clear()
    {
        onClear();
       onUpdate();
    }

    public String getText()
    {
        return displStr;
    }

    public double getValue()
    {
        return value;
    }

    protected void update(String disp, double val)
    {
        displStr=disp;
        value=val;
    }
}
