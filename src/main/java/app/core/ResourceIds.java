/*
 * Holds one fixed, shared array of nine int resource values.
 */
package app.core;

public final class ResourceIds {
    public static final int[] resourceIds = {2130903277, 2130903411, 2130903486, 2130903487, 2130903488, 2130903489, 2130903579,
            2130903707, 2130903708};

}
