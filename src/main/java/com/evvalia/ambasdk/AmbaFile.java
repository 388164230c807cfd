/*
 * Describes one remote file by path, name, time in seconds and size, with a directory test, a
 * newest-first comparator and a readable dump.
 */
package com.evvalia.ambasdk;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class AmbaFile
{
	public final static int AMBA_FILE_TYPE_NORMAL_VIDEO	= 0;
	public final static int AMBA_FILE_TYPE_EVENT_VIDEO = 1;
	public final static int AMBA_FILE_TYPE_PHOTO = 2;

	public String filepath = null;
	public String filename = null;
	public long filetime = 0;
	public long filesize = 0;

	/**
	 * A non-null name with no dot counts as a directory, for example "DCIM". A null name is never
	 * treated as a directory.
	 */
	public boolean isDirectory() 
	{
		if(filename == null)
		{
			return false;
		}
		else if(filename.lastIndexOf(".") == -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static Comparator<AmbaFile> fileTimeDescComparator = new Comparator<AmbaFile>()
	{
		@Override
		public int compare(AmbaFile file1, AmbaFile file2) 
		{
			// Sorts newest first, with ties ordered by name in reverse. For example, times 200 and
			// 100 give res = 100, which returns -1, so the file with time 200 comes first.
			int res = (int) (file1.filetime - file2.filetime);
			if(res == 0)
			{
				res = file1.filename.compareTo(file2.filename);
			}

			if(res < 0)
				return 1;
			else if(res > 0)
				return -1;
			else
				return 0;
		}
	};

	@Override
	public String toString() 
	{
		String str = null;
		Date date = null;
		SimpleDateFormat simpleDateFormat = null;
		StringBuffer sb = new StringBuffer();

		// filetime is in seconds and Date takes milliseconds, hence the factor of 1000.
		date = new Date(filetime * 1000);
		simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		str = "{\n";

		str += "\t" + "Name : " + filename + "\n";
		str += "\t" + "Time : " + simpleDateFormat.format(date) + "\n";
		str += "\t" + "Size : " + filesize + "\n";


		sb.append(str).append("}");

		return sb.toString();
	}
}
