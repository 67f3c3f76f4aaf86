package com.branovel.data;

/**
 * The account a login answer names. It has the same keys as any other user object.
 */
public class LoggedInUser extends HistoryUser {
}
