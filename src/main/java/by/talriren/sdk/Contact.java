package by.talriren.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Contact {

	private String lookup;
	private ArrayList<String> numbersList = new ArrayList<String>();
	private ArrayList<String> digitsMD5List = new ArrayList<String>();
	private ArrayList<String> e164sList = new ArrayList<String>();
	private ArrayList<String> e164sMD5List = new ArrayList<String>();
	private ArrayList<String> emailsList = new ArrayList<String>();
	private String name;
	
	public List<String> getMD5Digits(){
		return digitsMD5List!=null ? digitsMD5List : new ArrayList<String>();
	}
	
	public List<String> getDialableDigits(){
		return numbersList!=null ? numbersList : new ArrayList<String>();
	}
	
	public List<String> getE164sList(){
		return e164sList;
	}
	
	public List<String> getE164sMD5List(){
		return e164sMD5List;
	}

	public List<String> getEmailsList(){
		return emailsList;
	}
	
	public String getLookup() {
		return lookup;
	}
	public void setLookup(String lookup) {
		this.lookup = lookup;
	}

	/**
	 * Never returns null; an unset name reads as "".
	 */
	public String getName() {
		return name != null ? name : "";
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Joins the hashed E.164 numbers in list order. An empty list gives "", and a different order
	 * gives a different result.
	 */
	public String getID() {
		String key="";
		Iterator<String> iter=e164sMD5List.iterator();
		while(iter.hasNext()){
			key+=iter.next();
		}
		return key;
	}
	
	/**
	 * Joins the dialable numbers the same way. For example, "123" and "456" give "123456".
	 */
	public String getKey() {
		String key="";
		Iterator<String> iter=numbersList.iterator();
		while(iter.hasNext()){
			key+=iter.next();
		}
		return key;
	}

}
