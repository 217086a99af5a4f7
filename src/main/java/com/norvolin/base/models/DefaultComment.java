/*
 * A plain data holder pairing a comment text with an ordinal number on top of BaseModel, declaring
 * the constant KEY, which the class does not read itself.
 */
package com.norvolin.base.models;

public class DefaultComment extends BaseModel{

    public static final String KEY = "default-comments";

    private int ordinalNumber;
    private String text;

    public int getOrdinalNumber() {
        return ordinalNumber;
    }

    public String getText() {
        return text;
    }

    public void setOrdinalNumber(int ordinalNumber) {
        this.ordinalNumber = ordinalNumber;
    }

    public void setText(String text) {
        this.text = text;
    }
}
