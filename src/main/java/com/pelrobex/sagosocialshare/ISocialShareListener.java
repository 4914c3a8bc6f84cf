/*
 * One-method callback that SocialShareUtil calls with the outcome of launching a share.
 */
package com.pelrobex.sagosocialshare;

public interface ISocialShareListener {
	public void OnComplete(boolean sharedSuccessfully);
}
