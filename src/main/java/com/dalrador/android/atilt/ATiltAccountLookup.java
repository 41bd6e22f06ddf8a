/*
 * Returns the first device account name that, after trimming whitespace, passes ATiltUtility's
 * email check; returns null when no account qualifies or the account query throws.
 */
package com.dalrador.android.atilt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class ATiltAccountLookup {
	public static String getPrimaryEmailAddress(Context context) {
	    try {
	    	final Account[] accounts = AccountManager.get(context).getAccounts();
	        for (Account account : accounts) {
	        	String email = account.name;
	        	if (email != null) {
	        		email = email.trim();
	        	}
	        	if (ATiltUtility.isEmailAddressValid(email) == true) { 
	        		return email;
	        	}
	        }
	    } catch (Exception ee) {}
	    return null;
	}

}
