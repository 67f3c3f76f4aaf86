package com.branovel.data;

/**
 * A label with an on/off flag. The flag starts false.
 */
public class TaggedValue
{
    public boolean enabled;
    public String label;

    public TaggedValue(String label) {
        this.label = label;
    }
}
