/*
 * Plain mutable pair of public fields; nothing checks the hex text.
 */
package com.welrevia.appmail;

/**
 * One entry of the color_name/color arrays: a display name and its ARGB hex text without '#'.
 */
public class Color {
	public String name;
	public String color;
}
