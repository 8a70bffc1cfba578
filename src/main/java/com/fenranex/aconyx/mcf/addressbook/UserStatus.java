/*
 * User account states, each tied to a fixed integer id.
 */
package com.fenranex.aconyx.mcf.addressbook;

public enum UserStatus {

	ACTIVE(1), INACTIVE(3) , DELETED(4);
	
	
	private final int id;
	
	public int getId() {
		return id;
	}
	private UserStatus(int id) {
		this.id = id;
	}
}
