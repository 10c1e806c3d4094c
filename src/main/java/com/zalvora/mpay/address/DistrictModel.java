/*
 * Leaf of the address tree, pairing a district name with its zip code as plain strings with no
 * checking. The no-argument constructor leaves both null until the setters run.
 */
package com.zalvora.mpay.address;

public class DistrictModel {
	private String name;
	private String zipcode;

	public DistrictModel() {
		super();
	}

	public DistrictModel(String name, String zipcode) {
		super();
		this.name = name;
		this.zipcode = zipcode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	@Override
	public String toString() {
		return "DistrictModel [name=" + name + ", zipcode=" + zipcode + "]";
	}

}
