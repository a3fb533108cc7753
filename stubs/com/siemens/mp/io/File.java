/*
 * Stand-in for the Siemens phone's file API: a working replacement over real files in the working
 * directory, with only the members that the game calls. A descriptor is an index into the table of
 * open files.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File
{
	static Vector openFiles = new Vector();

	/**
	 * Creates the file if it is missing and returns a descriptor at position 0.
	 */
	public int open(String name) throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(name, "rw");
		int fd = openFiles.indexOf(null);
		if (fd < 0)
		{
			openFiles.addElement(file);
			return openFiles.size() - 1;
		}
		openFiles.setElementAt(file, fd);
		return fd;
	}

	public int read(int fd, byte[] buf, int offset, int length) throws IOException
	{
		return file(fd).read(buf, offset, length);
	}

	public int write(int fd, byte[] buf, int offset, int length) throws IOException
	{
		file(fd).write(buf, offset, length);
		return length;
	}

	public int close(int fd) throws IOException
	{
		file(fd).close();
		openFiles.setElementAt(null, fd);
		return 0;
	}

	RandomAccessFile file(int fd)
	{
		return (RandomAccessFile) openFiles.elementAt(fd);
	}
}
