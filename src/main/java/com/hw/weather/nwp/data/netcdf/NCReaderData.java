/*
 * A plain holder for one variable, which NetCDFHelper.ByteArrayDataToGrids reads. The array data
 * is flattened to floats and sliced into one layer for each level, and the missing value, when it
 * is not null, becomes the grid's null value.
 */
package com.hw.weather.nwp.data.netcdf;

import java.util.List;

import ucar.ma2.Array;
import ucar.nc2.Dimension;

/**
 * One variable as NetCDFReader read it: full name, units, dimensions, missing value and values.
 */
public class NCReaderData {
	private String fullName;
	private String units;
	private List<Dimension> dimensions;
	/**
	 * A boxed Float, so a variable without missing_value shows as null and is not mistaken for one
	 * whose value is 0.
	 */
	private Float missing_value;
	private Array arrayData;

	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getUnits() {
		return units;
	}
	public void setUnits(String units) {
		this.units = units;
	}
	public List<Dimension> getDimensions() {
		return dimensions;
	}
	public void setDimensions(List<Dimension> dimensions) {
		this.dimensions = dimensions;
	}
	public Float getMissing_value() {
		return missing_value;
	}
	public void setMissing_value(Float missing_value) {
		this.missing_value = missing_value;
	}
	public Array getArrayData() {
		return arrayData;
	}
	public void setArrayData(Array arrayData) {
		this.arrayData = arrayData;
	}
}
