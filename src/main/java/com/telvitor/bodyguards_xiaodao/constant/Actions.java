/*
 * Holds action strings namespaced by this class's fully qualified name.
 */
package com.telvitor.bodyguards_xiaodao.constant;

public class Actions {

    private static final String CLASS_NAME = Actions.class.getName();

    public static final String LOGOUT = CLASS_NAME + ".LOGOUT";
}
