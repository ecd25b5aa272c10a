/*
 * Plain holder for the box list, a virtual-box record, a level for each box and a level count.
 */
package com.welrevia.appmail;

import java.util.ArrayList;

public class BoxesData {
	public ArrayList<Box> _alBoxes = new ArrayList<Box>();
	public CacheDataVirtualBox _vBox = new CacheDataVirtualBox(); 
	public ArrayList<Integer> _BOXES_LEVEL = new ArrayList<Integer>();
	public int _LEVEL_NUMBER;
}
