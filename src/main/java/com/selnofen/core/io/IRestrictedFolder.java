package com.selnofen.core.io;

import com.selnofen.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.util.Set;

/**
 * Restricted folder grant a fixed size folder and only contains a number of IRestrictedFolderItem.
 * */
public interface IRestrictedFolder<T extends IRestrictedFolderItem>
{
	/**
	 * Put an object in the RestrictedFolder and return the fileName of saved file.
	 * */
	String put(T object);
	
	/**
	 * Gets the oldest valid item.
	 * */
	T peek() throws SerializeException ;
	
	/**
	 * Gets and removes the oldest valid item.
	 * */
	T remove();
	
	/**
	 * Removes the given item.
	 * */
	T remove(T object);
	
	/**
	 * Gets the item named fileName.
	 * */
	T peek(String fileName) throws SerializeException ;
	
	/**
	 * Removes the item named fileName.
	 * */
	T remove(String fileName);
	
	/**
	 * Replace an earlier created file with the objects argument.
	 * you can replace just valid keys, received from validKeysSet().
	 * */
	public String replace(T object, String fileName) throws FileNotFoundException, SerializeException;
	
	/**
	 * Replace the oldest valid file with the objects argument.
	 * */
	public String replace(T object) throws FileNotFoundException, SerializeException;
	
	/**
	 * Gets the name of oldest file in this folder.
	 * */
	public String getOldestKey();
	
	/**
	 * Gets the name of oldest valid file in this folder.
	 * */
	public String getOldestValidKey() throws SerializeException;
	
	/**
	 * Return a set with the file names in the folder.
	 * */
	Set<String> keysSet();
	
	/**
	 * Return a set with file names which has a valid object inside.
	 * */
	Set<String> validKeysSet();
	
	/**
	 * Return true if there is an item named key.
	 * */
	boolean contains(String key);
	
	/**
	 * Return true if there is an object equals to the argument.
	 * */
	boolean contains(T object);
}
