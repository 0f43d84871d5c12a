/*
 * Maps pool IDs 1 and 2 to names; any other ID gives an empty string.
 */
package com.CysaVik.Cricket;

public class Group
{
	public static String getGroupName(int ID)
	{
		String groupName = "";
		
		switch(ID)
		{
			case 1:
				groupName = "Pool A";
				break;
			case 2:
				groupName = "Pool B";
				break;
			default:
				break;
		}
		return groupName;
	}
}
