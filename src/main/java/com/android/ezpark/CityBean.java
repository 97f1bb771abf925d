/*
 * Holds a pair of city name strings, set either through the two-argument constructor or the
 * setters.
 */
package com.android.ezpark;

public class CityBean {

	private String cnname; 
	private String enname;
	
	public CityBean(){
		
	}
	
	public CityBean(String cnname,String enname){
		this.cnname = cnname;
		this.enname = enname;
	}
	
	public void setCnname(String cnname) { 
		this.cnname = cnname; 
	} 
	public String getCnname() { 
		return cnname; 
	} 
	
	public void setEnname(String enname) { 
		this.enname = enname; 
	} 
	public String getEnname() { 
		return enname; 
	} 
	
}
