/*
 * Wraps a String-keyed HashMap so it can travel in an Android Parcel: writeToParcel writes it with
 * Parcel.writeMap, and CREATOR rebuilds an instance through the Parcel constructor, whose
 * readFromParcel replaces the map with what readHashMap returns using this class's class loader.
 */
package com.fenranex.aconyx.mc.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Parcelable implementation of HashMap
 * 
 */
public class ParcelableMap<T> implements Parcelable {
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ParcelableMap createFromParcel(Parcel in) {
			return new ParcelableMap(in);
		}

		public ParcelableMap[] newArray(int size) {
			return new ParcelableMap[size];
		}
	};
	private HashMap<String, T> recipientMap = new HashMap<String, T>();

	/**
	 * Constructor to read from parcel
	 * 
	 * @param in
	 */
	public ParcelableMap(Parcel in) {
		super();
		this.recipientMap = new HashMap<String, T>();
		readFromParcel(in);
	}

	public ParcelableMap(HashMap<String, T> map) {
		super();
		// Keeps the caller's map object itself, so later changes to it show through getMap.
		this.recipientMap = map;
	}

	/**
	 * Get the map
	 * 
	 * @return
	 */
	public HashMap<String, T> getMap() {
		return recipientMap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeMap(recipientMap);
	}

	public void readFromParcel(Parcel in) {
		this.recipientMap = in.readHashMap(getClass().getClassLoader());
	}
}
