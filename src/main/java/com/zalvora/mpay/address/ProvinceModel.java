/*
 * Top level of the address tree: a province name and its list of CityModel entries; toString
 * prints each city and, through it, each district in turn.
 */
package com.zalvora.mpay.address;

import java.util.List;

public class ProvinceModel {
	private String name;
	private List<CityModel> cityList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCityList(List<CityModel> cityList) {
		this.cityList = cityList;
	}

	public List<CityModel> getCityList() {
		return cityList;
	}

	@Override
	public String toString() {
		return "ProvinceModel [name=" + name + ", cityList=" + cityList + "]";
	}

}
