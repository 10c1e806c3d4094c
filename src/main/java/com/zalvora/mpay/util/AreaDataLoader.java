/*
 * Parses the bundled province_data.xml asset with AreaXmlHandler and flattens the resulting
 * province, city and district tree into name arrays and name-keyed maps, returned together in one
 * Map. AreaXmlHandler builds the tree; this loader only reads it.
 */
package com.zalvora.mpay.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.zalvora.mpay.address.CityModel;
import com.zalvora.mpay.address.DistrictModel;
import com.zalvora.mpay.address.ProvinceModel;

public class AreaDataLoader {
	
	/**
	 * Returns a raw Map with four keys: PROVINCE (String[] of province names in file order), CITY
	 * (province name to city names), DISTRICT (city name to district names) and ZIPCODE (district
	 * name to zipcode). Any error is printed and swallowed. Entries are added only after all loops
	 * finish, so after an error the map is empty.
	 */
	public static Map loadAreaData(Context context) {
		Map<String, String[]> cityMap = new HashMap<String, String[]>();
		Map<String, String[]> districtMap = new HashMap<String, String[]>();
		Map<String, String> zipcodeMap = new HashMap<String, String>();
		Map map = new HashMap();
		
		AssetManager asset = context.getAssets();

		try {
			// The asset name must match exactly. A missing file throws and yields the empty map.
			InputStream input = asset.open("province_data.xml");
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();
			AreaXmlHandler handler = new AreaXmlHandler();
			parser.parse(input, handler);
			input.close();

			List<ProvinceModel> provinces = handler.getProvinces();
			if (provinces != null && !provinces.isEmpty()) {
				provinces.get(0).getName();
				List<CityModel> city_list = provinces.get(0).getCityList();
				if(city_list != null && !city_list.isEmpty()){
					city_list.get(0).getName();
					List<DistrictModel> district_list = city_list.get(0).getDistrictList();
					
					district_list.get(0).getName();
					district_list.get(0).getZipcode();
				}
					
			}

			// Arrays are sized from the model lists, so an empty province list gives an empty
			// PROVINCE array.
			String[] strProvinceArr = new String[provinces.size()];
			for(int iLoop = 0; iLoop < provinces.size(); iLoop++) {
				strProvinceArr[iLoop] = provinces.get(iLoop).getName();
				List<CityModel> city_list = provinces.get(iLoop).getCityList();
				String[] strCityArr = new String[city_list.size()];
				for(int jLoop = 0; jLoop < city_list.size(); jLoop++) {
					strCityArr[jLoop] = city_list.get(jLoop).getName();
					List<DistrictModel> districtList = city_list.get(jLoop).getDistrictList();
					String[] districtArr = new String[districtList.size()];
					DistrictModel[] districtModels = new DistrictModel[districtList.size()];
					for(int k = 0; k < districtList.size(); k++) {
						DistrictModel tempDistrict = new DistrictModel(districtList.get(k).getName(), districtList.get(k).getZipcode());
						
						// Keyed by name alone, so a repeated district name keeps the last zipcode
						// read. Example: two districts named A, with zipcodes 100000 then 200000,
						// leave A mapped to 200000.
						zipcodeMap.put(districtList.get(k).getName(), districtList.get(k).getZipcode());
						
						districtModels[k] = tempDistrict;
						districtArr[k] = tempDistrict.getName();
					}
					// The same rule applies to cities: two cities with one name share a key, and
					// the later district list wins.
					districtMap.put(strCityArr[jLoop], districtArr);
				}
				cityMap.put(provinces.get(iLoop).getName(), strCityArr);
			}
			map.put("PROVINCE", strProvinceArr);
			map.put("CITY", cityMap);
			map.put("DISTRICT", districtMap);
			map.put("ZIPCODE", zipcodeMap);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return map;
	}
}
