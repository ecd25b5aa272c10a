/*
 * Read-only contact entry: its mail, first and last name, and a classification string. No
 * constructor or setter here fills any field.
 */
package com.belrodor.api.shared.contact;

public class Contact {

	private String email;
	private String firstName;
	private String lastName;
	private String classifiedAs;

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getClassifiedAs() {
		return classifiedAs;
	}

}
