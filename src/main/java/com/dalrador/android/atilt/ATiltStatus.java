/*
 * Integer status codes grouped by range: 0 is success; the 10s name records or lists not found;
 * the 50s invalid requests, keys or tokens; the 100s unknown errors, empty responses and
 * connection failures; and the 150s Facebook session and friend-query problems.
 */
package com.dalrador.android.atilt;

public class ATiltStatus
{
	public static final int Success = 0;
	public static final int UserNotFound = 10;
	public static final int MapNotFound = 11;
	public static final int MapPackNotFound = 12;
	public static final int PhoneIdNotFound = 13;
	public static final int EmptyMapsList = 14;
	public static final int EmptyMapPacksList = 15;
	public static final int UnknownException = 100;
	public static final int EmptyResponse = 101;
	public static final int SocketTimeout = 102;
	public static final int UnableToConnect = 103;
	public static final int InvalidRequest = 50;
	public static final int InvalidApiKey = 51;
	public static final int InvalidFacebookToken = 52;
	public static final int NoFacebookSession = 150;
	public static final int FacebookSessionNotOpen = 151;
	public static final int NoFacebookToken = 152;
	public static final int FacebookUnableToQueryFriends = 153;
}
