/*
 * Holds one audio entry: file path, title, artist, duration, a type code and an album. All values
 * are fixed in the constructor and only read back through getters.
 */
package com.tellavel.tools.mp3cutter.adapter;

public class MusicRow {
	
	/**
	 * Codes 0 to 3 for the type field; the constructor does not check the value.
	 */
	public static final int TYPE_MUSIC = 0;
	public static final int TYPE_RINGTONE = 1;
	public static final int TYPE_NOTIFICATION = 2;
	public static final int TYPE_ALARM = 3;
	
	private String filePath;
	private String title;
	private String artist;
	private int duration;
	private int type;
	private String album;
	/**
	 * Always false: nothing builds ad rows yet.
	 */
	private boolean isAd = false;
	
	public MusicRow(String _filePath, String _title, String _artist, int _duration, int _type)
	{
		filePath = _filePath;
		title = _title;
		artist = _artist;
		duration = _duration;
		type = _type;
	}
	
	public MusicRow(String _filePath, String _title, String _artist, int _duration, int _type, String _album)
	{
		this(_filePath, _title, _artist, _duration, _type);
		album = _album;
	}
	
	public String getFilePath()
	{
		return filePath;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getArtist()
	{
		return artist;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getType()
	{
		return type;
	}
	
	public String getAlbum()
	{
		return album;
	}
	
	public boolean isAd()
	{
		return isAd;
	}
}
