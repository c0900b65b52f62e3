/*
 * One entry of a folder listing: a folder (DIR) or an audio file (FILE), its name and the folder
 * that holds it. The "..." row carries the parent folder itself as its path.
 */
package com.tellavel.tools.mp3cutter.adapter;

public class BrowseRow {

	public static final int DIR = 0;
	public static final int FILE = 1;

	private int type;
	private String name;
	private String path;

	public BrowseRow(int _type, String _name, String _path)
	{
		type = _type;
		name = _name;
		path = _path;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isDirectory()
	{
		return type == DIR;
	}
}
