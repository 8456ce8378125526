/*
 * Holds the fixed identifiers of a stored card payment.
 */
package com.cybetec.services.data.airdr.payment;

public class CreditCard {
	public final String pelecardTransactionId;
	public final String token;
	public final String confirmationKey;

	public CreditCard(String pelecardTransactionId, String token, String confirmationKey) {
		this.pelecardTransactionId = pelecardTransactionId;
		this.token = token;
		this.confirmationKey = confirmationKey;
	}

	public String getSuffix() {
		// Last four characters of the token; a token shorter than four characters makes substring
		// throw.
		return token.substring(token.length() - 4, token.length());
	}
}
