/*
 * Builds section ranges for an alphabetic index over an already sorted list. Each entry is
 * {letter, first index, last index}, and entries that do not start with a letter are grouped under
 * "#".
 */
package com.fenranex.aconyx.mc.util;

import java.util.ArrayList;

public class CreateIndexList {

    public ArrayList<Object[]> createIndex(String[] streetList) {

        ArrayList list = new ArrayList();
        String prevLetter = "";
        int letterIndex = 0;
        for (int index = 0; index < streetList.length; index++) {
            String data = streetList[index];
            if (!data.matches("[a-zA-Z].*")) {
                data = "#";
            } else {
                data = data.substring(0, 1);
                data = data.toUpperCase();
            }
            if (!data.equalsIgnoreCase(prevLetter)) {
                // Closes the previous run; the first change writes a placeholder {"", -1, -1},
                // removed below. For ["apple","avocado","banana","1x"] the result is A 0–1, B 2–2,
                // # 3–3.
                list.add(new Object[]{(prevLetter), letterIndex - 1, index - 1});
                letterIndex = index + 1;
                prevLetter = data;
            }
        }
        list.add(new Object[]{prevLetter, letterIndex - 1, streetList.length - 1});
        // An empty input yields only the placeholder, so this returns an empty list.
        if (list.size() > 0) {
            list.remove(0);
        }
        return list;
    }
}
