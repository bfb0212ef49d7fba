/*
 * Holds an int of bit flags with chainable setters: value(6).mask(2) leaves 2, so isSet(2) and
 * valueOf(2) are then true and isSet(4) is false.
 */
package tmax.webt;

public class WebtAttribute {
    private int value;

    public WebtAttribute value(int value) {
        this.value = value;
        return this;
    }

    public WebtAttribute mask(int mask) {
        value &= mask;
        return this;
    }

    public boolean isSet(int bit) {
        return (value & bit) != 0;
    }

    public boolean valueOf(int v) {
        return value == v;
    }
}
