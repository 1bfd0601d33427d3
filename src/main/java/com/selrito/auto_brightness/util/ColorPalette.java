/*
 * Holds a fixed seven-color palette, each color with an index and a lowercase hex string. fromHex
 * maps stored hex strings back to colors. The class cannot be instantiated from outside its
 * private constructor.
 */
package com.selrito.auto_brightness.util;

public class ColorPalette {
    private static final ColorPalette instance = new ColorPalette();

    private ColorPalette(){}

    /**
     * The picker dialog maps grid positions with values()[position] and selects the current color
     * by ordinal(). Reordering the constants changes which color each grid cell stands for.
     */
    public static enum PaletteColor{
        BLACK(0, "#000000"),
        GRAY(1, "#626262"),
        YELLOW(2, "#fdec07"),
        LIGHT_ORANGE(3, "#fbb804" ),
        DARK_ORANGE(4,"#ee8500"),
        RED(5,"#e42419"),
        BORDEAUX(6,"#9e0e17");

        private final int index;
        private final String hexValue;

        PaletteColor(int index, String hexValue) {
            this.index = index;
            this.hexValue = hexValue;
        }

        public int getIndex() {
            return index;
        }

        public String getHexValue() {
            return hexValue;
        }

        /**
         * Matching is exact and case-sensitive. "#fdec07" gives YELLOW, while "#FDEC07", null or
         * an unknown string gives BLACK.
         */
        public static PaletteColor fromHex(String hexValue){
            for (PaletteColor color : PaletteColor.values()) {
                if(color.hexValue.equals(hexValue)){
                    return color;
                }
            }
            return BLACK;
        }
    }
}
