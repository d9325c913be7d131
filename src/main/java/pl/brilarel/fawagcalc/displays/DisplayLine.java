/*
 * Models one calculator line: a price entry, an optional quantity entry, and the line total.
 * Without a quantity, the total is mass times price; insertMult adds a quantity entry, and from
 * then on digits go to it and the total is price times quantity. Each edit reruns calc; key edits
 * also drop any static text, which getText shows in place of the formatted line.
 */
package pl.brilarel.fawagcalc.displays;

import pl.brilarel.fawagcalc.MainActivity;

public class DisplayLine {

    DisplayValue priceDisplay;
    DisplayValue quantityDisplay;
    double mass;
    double value;
    String staticText;

    public DisplayLine (String mode)
    {
        setMode(mode);
    }

    public void setMode(String mode){
        // "gr" selects entry that fills from the right with two implied decimals; any other mode
        // uses free decimal entry.
        if (mode.equals("gr"))
            priceDisplay=new FixedPntDisplayValue();
        else
            priceDisplay=new FlPntDisplayValue();
        clear();
    }

    public void insertDigit(int val)
    {
        staticText = null;
        activeDisplay().insertDigit(val);
        calc();
    }
    public void insertComma()
    {
        staticText = null;
        activeDisplay().insertComma();
        calc();
    }
    public void setPrice(double val)
    {
        staticText = null;
        // Once a quantity exists, the price is locked and only the total is recalculated.
        if (quantityDisplay==null)
            priceDisplay.setValue(val);
        calc();
    }
    public double getPrice()
    {
        return priceDisplay.getValue();
    }
    public double getQuantity()
    {
        // -1 signals that no quantity entry exists.
        return quantityDisplay!=null?quantityDisplay.getValue():-1;
    }
    public void insertMult()
    {
        staticText = null;
        // A repeated multiply keeps the quantity already typed.
        if (quantityDisplay==null)
        {
            quantityDisplay=new IntegerDisplayValue();
        }
        calc();
    }
    public void setMass(double val)
    {
        mass=val;
        // Unlike the key edits, a new mass leaves any static text in place.
        calc();
    }
    public void setStaticText(String txt)
    {
        staticText = txt;
    }
    public double getMass()
    {
        return mass;
    }
    DisplayValue activeDisplay()
    {
        return quantityDisplay!=null?quantityDisplay:priceDisplay;
    }

    public String getText()
    {
        return staticText!=null?
            staticText :
                quantityDisplay!=null?
                    String.format("%s zł/szt*%s szt=%.2f zł", priceDisplay.getText(), quantityDisplay.getText(), value):
                    String.format("*%s zł/kg=%.2f zł", priceDisplay.getText(), value);
    }

    public void clear()
    {
        priceDisplay.clear();
        // The price entry is reset in place but the quantity entry is discarded, so the line goes
        // back to price-per-kg mode.
        quantityDisplay=null;
        staticText=null;
        calc();
    }

    void calc()
    {
        if (quantityDisplay!=null)
        {
            value=MainActivity.toCurrency(priceDisplay.getValue()* quantityDisplay.getValue());
        }
        else
        {
            value=MainActivity.toCurrency(mass* priceDisplay.getValue());
        }
    }

    public double getValue()
    {
        return value;
    }

}
