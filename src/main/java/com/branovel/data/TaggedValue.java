package com.branovel.data;

/**
 * A saved file's path with a selection flag. The flag starts false.
 */
public class TaggedValue
{
    public boolean selected;
    public String path;

    public TaggedValue(String path) {
        this.path = path;
    }
}
