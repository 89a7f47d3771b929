/*
 * Process-wide cache of display strings read from app resources. load must run with a Context
 * before the getters return anything, since every field stays null until then. It reads each
 * string resource once and passes five of them through hexToString first. load holds the instance
 * lock while writing, but the getters read without it.
 */
package com.test.test.download.model;

import android.content.Context;

import com.snowwhiteapps.downloader.R;

public class LocalizedLabels {
    /**
     * Created eagerly at class load, so getInstance returns the same object every time.
     */
    private static LocalizedLabels instance = new LocalizedLabels();
    private String label141;
    private String label151;
    private String label152;
    private String label13;
    private String label10;
    private String label11;
    private String label12;
    private String label16;
    private String label17;
    private String label1;
    private String label2;
    private String label3;
    private String label4;
    private String label5;
    private String label6;
    private String label7;
    private String label8;
    private String label9;

    private String qualitiesLabel;
    private String autoLabel;
    private String typeLabel;
    private String urlLabel;

    public String getLabel13() {
        return label13;
    }

    public String getLabel1() {
        return label1;
    }

    public String getLabel10() {
        return label10;
    }

    public String getLabel11() {
        return label11;
    }

    public String getLabel12() {
        return label12;
    }

    public String getLabel16() {
        return label16;
    }

    public String getLabel17() {
        return label17;
    }

    public String getLabel2() {
        return label2;
    }

    public String getLabel3() {
        return label3;
    }

    public String getLabel4() {
        return label4;
    }

    public String getLabel5() {
        return label5;
    }

    public String getLabel6() {
        return label6;
    }

    public String getLabel7() {
        return label7;
    }

    public String getLabel8() {
        return label8;
    }

    public String getLabel9() {
        return label9;
    }

    public static LocalizedLabels getInstance() {
        return instance;
    }

    public String getUrlLabel() {
        return urlLabel;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getQualitiesLabel() {
        return qualitiesLabel;
    }

    public String getAutoLabel() {
        return autoLabel;
    }

    // Decodes a string of hex byte pairs into text
    public static String hexToString(String hexIn) {
        // Each two-character pair becomes one byte, so an 8-character input yields 4 bytes. An odd
        // length makes the last substring call throw StringIndexOutOfBoundsException, and a pair
        // above 7f throws NumberFormatException because Byte.parseByte accepts only -128 to 127.
        byte[] hexRaw = new byte[hexIn.length() / 2];
        for (int i = 0; i < hexIn.length(); i = i + 2) {
            hexRaw[(i / 2)] = Byte.parseByte(hexIn.substring(i, i + 2), 16);
        }
        // The bytes are decoded with the platform default charset.
        return new String(hexRaw);
    }

    public String getLabel141() {
        return label141;
    }

    public String getLabel151() {
        return label151;
    }

    public String getLabel152() {
        return label152;
    }

    /**
     * Calling again overwrites every field with strings from the given Context's resources.
     */
    public synchronized void load(Context context) {
        label1 = context.getString(R.string.c1);
        label2 = context.getString(R.string.c2);
        label3 = context.getString(R.string.c3);
        label4 = context.getString(R.string.c4);
        label5 = context.getString(R.string.c5);
        label6 = context.getString(R.string.c6);
        label7 = context.getString(R.string.c7);
        label8 = context.getString(R.string.c8);
        label9 = context.getString(R.string.c9);
        label10 = context.getString(R.string.c10);
        label11 = context.getString(R.string.c11);
        // This and the other hexToString lines throw if the resource is not well-formed hex pairs,
        // leaving the fields assigned earlier in this call already updated.
        label12 = hexToString(context.getString(R.string.c12));
        label16 = context.getString(R.string.c16);
        label17 = hexToString(context.getString(R.string.c17));
        label13 = context.getString(R.string.c13);
        label141 = hexToString(context.getString(R.string.c141));
        label151 = hexToString(context.getString(R.string.c151));
        label152 = hexToString(context.getString(R.string.c152));

        autoLabel = context.getString(R.string.auto);
        urlLabel = context.getString(R.string.url);
        typeLabel = context.getString(R.string.type);
        qualitiesLabel = context.getString(R.string.qualities);
    }
}
