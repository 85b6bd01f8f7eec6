package com.midetor.midetorApp.ui.view.java.adapter;

import java.util.Arrays;
import java.util.List;

/**
 * The letters of the contact lists' index bar: "#" then A to Z.
 */
public class DataHelper {

    public static List<String> getAlphabetData() {
        return Arrays.asList("#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
                "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    }
}
