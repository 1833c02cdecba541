/*
 * Loads NetCDF variables, from a file path or from an in-memory byte array, into NCReaderData
 * records kept in the gridDatas list, which findNcGridData then searches by full name. Each load
 * method opens the source, copies each selected variable's name, units, dimensions, missing value
 * and fully read data array, and closes the source before returning. gridDatas is never cleared,
 * so records from successive loads accumulate in one list. Global attributes are kept only by
 * loadInMemory, so readGroupAttr and getType return data only after that call. The remaining
 * methods print dimension and variable summaries to standard output.
 */
package com.hw.weather.nwp.data.netcdf;

import com.hw.commons.lang.utils.Convert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Instances are not reset between loads, so use a new reader when results from earlier loads
 * should not be mixed in.
 */
public class NetCDFReader {
	/**
	 * Holds the global "DataType" attribute from the last loadInMemory call, or null if that
	 * attribute was absent or no in-memory load has run.
	 */
	public String getType() {
		return type;
	}

	private List<NCReaderData> gridDatas = new ArrayList<NCReaderData>();
	private List<Attribute> groupAttrs;
	private String type;

	/**
	 * Reads every variable in the file, with no name filter, and returns false only on an
	 * IOException, after printing its stack trace; records added before the failure stay in
	 * gridDatas.
	 */
	public boolean loadFile(String uri) {
		try (NetcdfFile ncfile = NetcdfFile.open(uri)) {
			List<Variable> variables = ncfile.getVariables();
			for (Variable v : variables) {
				NCReaderData ncGridData = new NCReaderData();
				ncGridData.setFullName(v.getFullName());
				ncGridData.setUnits(v.getUnitsString());
				ncGridData.setDimensions(v.getDimensions());

				// Stays null when none of the missing-value attributes exists, unlike
				// GetNcGridData, which substitutes 9.999e+20f.
				Float missing_value = null;
				Attribute attribute = readMissingAttribute(v);
				if (attribute != null) {
					// Goes through a string, so any numeric type is read as a float.
					missing_value = Convert.toFloat(attribute.getValue(0) + "");
				}
				ncGridData.setMissing_value(missing_value);
				// read() loads the variable's whole array into memory, so large files cost their
				// full size here.
				ncGridData.setArrayData(v.read());
				gridDatas.add(ncGridData);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns "" when no in-memory load has run or no attribute matches; the loop has no break, so
	 * if several trimmed names match, the last one wins, and any exception leaves the value found
	 * so far.
	 */
	public String readGroupAttr(String shortName){
		String value="";
		try{
			if(groupAttrs != null){
				for(Attribute att : groupAttrs){
					if(att.getShortName().trim().equals(shortName)){
						value = att.getStringValue();
					}
				}
			}
		}catch(Exception e){
		}
		return value;
	}

	/**
	 * "hdf4" is only the name passed to openInMemory along with the bytes; the data is read from
	 * the array itself.
	 */
	public boolean loadInMemory(byte[] data) {
		try (NetcdfFile ncfile = NetcdfFile.openInMemory("hdf4", data)) {
			List<Variable> variables = ncfile.getVariables();
			// Stored for later readGroupAttr lookups; a later in-memory load replaces it.
			groupAttrs = ncfile.getGlobalAttributes();
			for(Attribute att : groupAttrs){
				if(att.getShortName().trim().equals("DataType")){
					type = att.getStringValue();
					break;
				}
			}
			
			for(Variable v : variables){
				NCReaderData ncGridData = new NCReaderData();
				ncGridData.setFullName(v.getFullName());
				ncGridData.setUnits(v.getUnitsString());
				ncGridData.setDimensions(v.getDimensions());
				
				Float missing_value = null;
				Attribute attribute = readMissingAttribute(v);
				if(attribute != null){
					missing_value = Convert.toFloat(attribute.getValue(0) + "");
				}
				ncGridData.setMissing_value(missing_value);
				
				ncGridData.setArrayData(v.read());
				gridDatas.add(ncGridData);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true even when no variable matches ele, so a caller checks findNcGridData for null
	 * to tell a match from a miss.
	 */
	public boolean GetNcGridData(String uri, String ele) {
		try (NetcdfFile ncfile = NetcdfFile.open(uri)) {
			List<Variable> variables = ncfile.getVariables();
			for (Variable v : variables) {
				NCReaderData ncGridData = new NCReaderData();
				ncGridData.setFullName(v.getFullName());
				ncGridData.setUnits(v.getUnitsString());
				ncGridData.setDimensions(v.getDimensions());

				Float missing_value = null;
				Attribute attribute = readMissingAttribute(v);
				if (attribute != null) {
					missing_value = Convert.toFloat(attribute.getValue(0) + "");
				}else{
					missing_value = 9.999e+20f;
				}
				ncGridData.setMissing_value(missing_value);

				// Every variable's data is read before the name test, so non-matching variables
				// are still read in full and then dropped.
				ncGridData.setArrayData(v.read());
				if (ncGridData.getFullName().trim().equals(ele))
					gridDatas.add(ncGridData);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Variables with no dimensions (scalars) are skipped even if named; a name repeated in ele
	 * adds the same variable twice, and only the matching variables are read.
	 */
	public boolean GetNcGridDataList(String uri, List<String> ele) {
		try (NetcdfFile ncfile = NetcdfFile.open(uri)) {
			List<Variable> variables = ncfile.getVariables();
			for (Variable v : variables) {

				for (int i = 0; i < ele.size(); i++) {
					if (v.getFullName().trim().equals(ele.get(i))) {
						if (v.getDimensions().size() > 0) {
							NCReaderData ncGridData = new NCReaderData();
							ncGridData.setFullName(v.getFullName());
							ncGridData.setUnits(v.getUnitsString());
							ncGridData.setDimensions(v.getDimensions());

							Float missing_value = null;
							// This chain omits MissingValue. Each value goes through a string
							// conversion, so it may be any numeric type.
							Attribute attribute = v.findAttribute("missing_value");
							if (attribute != null) {
								missing_value = Convert.toFloat(attribute.getValue(0) + "");
							} else {
								attribute = v.findAttribute("_Fill_value");
								if (attribute != null) {
									missing_value = Convert.toFloat(attribute.getValue(0) + "");
								} else {
									attribute = v.findAttribute("_FillValue");
									if (attribute != null) {
										missing_value = Convert.toFloat(attribute.getValue(0) + "");
									} else {
										missing_value = 9.999e+20f;
									}
								}
							}

							ncGridData.setMissing_value(missing_value);

							ncGridData.setArrayData(v.read());
							gridDatas.add(ncGridData);
						}
					}
				}

			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The match is exact, with no trimming, and the first record in load order is returned, so a
	 * name added by several loads resolves to the earliest one.
	 */
	public NCReaderData findNcGridData(String fullName) {
		for (NCReaderData ncData : gridDatas) {
			if (ncData.getFullName().equals(fullName)) {
				return ncData;
			}
		}
		return null;
	}

	public void readDimensions(NetcdfFile ncfile) {
		List<Dimension> list = ncfile.getDimensions();
		System.out.print("输出 Dimension：");
		System.out.println(list.size());
		for (Dimension d : list) {
			StringBuilder sbBuilder = new StringBuilder();
			sbBuilder.append(",length=").append(d.getLength());
			sbBuilder.append(",fullName=").append(d.getFullName());
			sbBuilder.append(",shortName=").append(d.getShortName());
			sbBuilder.append(",dodsName=").append(d.getDODSName());
			sbBuilder.append(",FullNameEscaped=").append(d.getFullNameEscaped());
			System.out.println(sbBuilder);
		}
	}

	/**
	 * Opens the file itself, prints one line per variable, and closes it again.
	 */
	public void readVariables(String uri) {
		try {
			NetcdfFile ncfile = NetcdfFile.open(uri);
			List<Variable> list = ncfile.getVariables();
			System.out.print("输出 Variable：");
			System.out.println(list.size());
			for (Variable v : list) {
				StringBuilder sbBuilder = new StringBuilder();
				sbBuilder.append(",fullName=").append(v.getFullName());
				sbBuilder.append(",dataType=").append(v.getDataType());
				sbBuilder.append(",dimensions=").append(v.getDimensionsString());
				sbBuilder.append(",units=").append(v.getUnitsString());
				System.out.println(sbBuilder);
			}
			ncfile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Precedence is missing_value, then _Fill_value, then _FillValue, then MissingValue; the first
	 * one present is returned, or null if none is.
	 */
	private Attribute readMissingAttribute(Variable v) {
		Attribute attribute = v.findAttribute("missing_value");
		if (attribute == null) {
			attribute = v.findAttribute("_Fill_value");
		}
		if (attribute == null) {
			attribute = v.findAttribute("_FillValue");
		}
		if (attribute == null) {
			attribute = v.findAttribute("MissingValue");
		}
		return attribute;
	}
}
