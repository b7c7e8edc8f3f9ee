package com.rallenex.Moonlight.model;

/**
 * Names of the subscriptions table and of the columns that are written by name.
 */
public class Subscription {

    public static String TABLE_NAME = "subscriptions";
    public static String COL_ACCOUNT = "account";
    public static String COL_EMAIL1 = "email1";
}
