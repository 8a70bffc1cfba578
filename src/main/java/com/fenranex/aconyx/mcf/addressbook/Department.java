/*
 * Describes a department by id, code, name, description and location id. Departments sort by name
 * but are equal by id, so two departments with the same name and different ids compare as 0 yet
 * are not equal.
 */
package com.fenranex.aconyx.mcf.addressbook;

public class Department implements Comparable<Department> {
	private int mDepartmentId;
	private String mDepartmentCode;
	private String mDepartmentName;
	private String mDescription;
	private String mDepartmentLocationId;
	
	public Department( int departmentId,String departmentCode,String departmentName,String description,String departmentLocationId) {
		this.mDepartmentId = departmentId;
		this.mDepartmentCode = departmentCode;
		this.mDepartmentName = departmentName;
		this.mDescription = description;
		this.mDepartmentLocationId = departmentLocationId;		
	}
	public int getDepartmentId() {
		return mDepartmentId;
	}
	public void setDepartmentId(int mDepartmentId) {
		this.mDepartmentId = mDepartmentId;
	}
	public String getDepartmentCode() {
		return mDepartmentCode;
	}
	public void setDepartmentCode(String mDepartmentCode) {
		this.mDepartmentCode = mDepartmentCode;
	}
	public String getDepartmentName() {
		return mDepartmentName;
	}
	public void setDepartmentName(String mDepartmentName) {
		this.mDepartmentName = mDepartmentName;
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}
	public String getDepartmentLocationId() {
		return mDepartmentLocationId;
	}
	public void setDepartmentLocationId(String mDepartmentLocationId) {
		this.mDepartmentLocationId = mDepartmentLocationId;
	}
	
	/**
	 * Case-insensitive order by name. When either name is null the result is 0, so that department
	 * ranks equal to all others.
	 */
	@Override
	public int compareTo(Department another) {
		if(this.mDepartmentName != null && another.mDepartmentName != null){
			return this.mDepartmentName.compareToIgnoreCase(another.mDepartmentName);
		}else{
			return 0;
		}		
	}
	
	/**
	 * Equality rests on department id alone, ignoring code, name, description and location.
	 */
	@Override
	public boolean equals(Object o) {
		
		/* Check for identical objects */
		if (o == this) {
			return true;
		}
		
		if (o instanceof Department) {			
			/* Cast to the appropriate type. */
			Department tempObj = (Department) o;			
			/* Departments are equal when their ids match. */
			if (this.getDepartmentId() == 0)
				return (tempObj.getDepartmentId() == 0);
			else
				return (this.getDepartmentId() == tempObj.getDepartmentId());
		}
		// Anything that is not a Department, including null, is never equal.
		return false;
	}
}
