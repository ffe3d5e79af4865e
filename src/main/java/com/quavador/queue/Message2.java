/*
 * Carries an int code and an optional payload through MessageQueue; the one-argument constructor
 * leaves obj null.
 */
package com.quavador.queue;

public final class Message2 {

	public int   what	= 0;
	public Object obj	= null;

	public Message2(int what) {
		this.what = what;
	}

	public Message2(int what, Object obj) {
		this.what 	= what;
		this.obj 	= obj;
	}
}
