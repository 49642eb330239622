/*
 * Callback for a dismissed tip, with its key, attached object and don't-show-again choice.
 */
package com.fenvelin.libs.managers;

public interface MessagesActionListener {

	void onTipDismissed(String messagekey, Object object, boolean dontShowAgain);

}
