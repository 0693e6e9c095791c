/*
 * Callback that ContactsQuery invokes from its worker thread when its query finishes.
 */
package com.ixbeno.dartplayer;

interface ContactsQueryControl {
	public void ContactQueryReady(ContactsQuery query);
}
