/*
 * Ordered list of trunk records, each a raw Hashtable, indexed from zero in the order they were
 * added.
 */
package com.renmeno.nio.util;

import java.util.Hashtable;
import java.util.Vector;

public class TmaxAliveInfo {
	private Vector trunks = new Vector();
	
	public int getTrunkSize() {
		return trunks.size();
	}
	public Hashtable getTrunk(int index) {
		return (Hashtable)trunks.get(index);
	}
	public void addTrunk(Hashtable trunk){
		trunks.add(trunk);
	}	
	
}
