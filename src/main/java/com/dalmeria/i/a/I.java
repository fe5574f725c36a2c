package com.dalmeria.i.a;

public class I {

    /**
     * Package of the game whose Android/obb and Android/data folders the original installer fills.
     */
    public static final String APK_PACKAGE_NAME = "com.example.game";
}
