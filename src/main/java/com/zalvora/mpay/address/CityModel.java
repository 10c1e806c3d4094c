/*
 * Holds a city's name and its list of DistrictModel entries, the middle level of a province, city
 * and district address tree; toString prints the nested districts too.
 */
package com.zalvora.mpay.address;

import java.util.List;

public class CityModel {
	private String name;
	private List<DistrictModel> districtList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDistrictList(List<DistrictModel> districtList) {
		this.districtList = districtList;
	}

	public List<DistrictModel> getDistrictList() {
		return districtList;
	}

	@Override
	public String toString() {
		return "CityModel [name=" + name + ", districtList=" + districtList + "]";
	}
}
