package elnerix.tresos.flexray;

import java.util.Comparator;
import java.util.Set;

/**
 * Orders the found LPdu groups so that the largest group comes first; groups of the same size
 * keep the order in which they were found.
 */
class SizeComparator implements Comparator<Set<Integer>>{
	/**
	 * Second before first gives descending size; Integer.compare cannot overflow as subtraction
	 * might.
	 */
	public int compare(Set<Integer> firstGroup, Set<Integer> secondGroup){
		return Integer.compare(secondGroup.size(), firstGroup.size());
	}
}
