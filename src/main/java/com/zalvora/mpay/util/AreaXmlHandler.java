/*
 * SAX handler that rebuilds the province, city and district hierarchy from the area XML.
 * startElement creates a new model from the tag's attributes, and endElement attaches the finished
 * model to its parent. The current* fields carry state between those two callbacks, so district
 * must nest inside city and city inside province. Text content is ignored.
 */
package com.zalvora.mpay.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.zalvora.mpay.address.CityModel;
import com.zalvora.mpay.address.DistrictModel;
import com.zalvora.mpay.address.ProvinceModel;

public class AreaXmlHandler extends DefaultHandler{
	
	/**
	 * Grows with every province end tag, so reusing one handler for a second parse adds to the
	 * same list.
	 */
	private List<ProvinceModel> provinces = new ArrayList<ProvinceModel>();
	
	public List<ProvinceModel> getProvinces() {
		return provinces;
	}

	ProvinceModel currentProvince = new ProvinceModel();
	CityModel currentCity = new CityModel();
	DistrictModel currentDistrict = new DistrictModel();
	
	
	@Override
	public void characters(char[] ch, int start, int length)  {
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)  {
		// A model is attached only when its end tag is seen.
		if(qName.equals("district")) {
			currentCity.getDistrictList().add(currentDistrict);
		} else if(qName.equals("city")) {
			currentProvince.getCityList().add(currentCity);
		} else if(qName.equals("province")) {
			provinces.add(currentProvince);
		}
	}

	@Override
	public void startDocument()  {
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes)  {
		if(qName.equals("province")) {
			currentProvince = new ProvinceModel();
			currentProvince.setName(attributes.getValue(0));
			currentProvince.setCityList(new ArrayList<CityModel>());
		} else if(qName.equals("city")) {
			currentCity = new CityModel();
			currentCity.setName(attributes.getValue(0));
			currentCity.setDistrictList(new ArrayList<DistrictModel>());
		} else if(qName.equals("district")) {
			currentDistrict = new DistrictModel();
			currentDistrict.setName(attributes.getValue(0));
			// Attributes are read by position, not by name: index 0 is the name, and for districts
			// index 1 is the zipcode.
			currentDistrict.setZipcode(attributes.getValue(1));
		}
	}
	
}
