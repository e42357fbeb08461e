/*
 * Holds a comparator that orders master sequential node names by their numeric suffix.
 */
package tenx.common.ring.common;

import java.util.Comparator;

import tenx.common.utils.Snippets;

public class RingUtils 
{
	private RingUtils()
	{
		
	}
	
	/**
	 * Null or empty names sort before any non-empty name and tie with each other; otherwise names
	 * compare by the integer after the last underscore, e.g. a_b_7 before a_12 because 7 < 12.
	 */
	public static Comparator<String> MASTER_SEQUENTIAL_NODE_COMPARATOR = (node1, node2) -> 
	{
		if (Snippets.IsStringNullOrEmpty(node1) && Snippets.IsStringNullOrEmpty(node2))
		{
			return 0;
		}
		else if (Snippets.IsStringNullOrEmpty(node1) && !Snippets.IsStringNullOrEmpty(node2))
		{
			return -1;
		}
		else if (!Snippets.IsStringNullOrEmpty(node1) && Snippets.IsStringNullOrEmpty(node2))
		{
			return 1;
		}
		else
		{
			int node1_seqNo = getSequentialNumberFromHostId(node1);
			int node2_seqNo = getSequentialNumberFromHostId(node2);
			return Integer.compare(node1_seqNo, node2_seqNo);
		}
	};
	
	// The sequential number is the part after the last underscore
	private static int getSequentialNumberFromHostId(String hostID)
	{
		// A name with no underscore is parsed whole, and a non-numeric suffix throws
		// NumberFormatException.
		String[] splits = hostID.split("_");
		String num = splits[splits.length - 1];
		return Integer.parseInt(num);
	}
}
