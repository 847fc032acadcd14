/*
 * Keeps, for each signal name, the set of elements registered as starting targets, for use by
 * concurrent callers. The map lock only guards finding or creating a name's set. Each set is then
 * locked on its own, and readers get a copy.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.bpmn.model.base.Base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SignalService {
	
	private final Map<String,Set<Base>> _startingSignalReferences = new HashMap();
	
	public void registerStartingSignalTarget(String name, Base item){
		Set<Base> set;
		synchronized(_startingSignalReferences){
			set = _startingSignalReferences.get(name);
			if(set == null){
				set = new HashSet();
				_startingSignalReferences.put(name, set);
			}
		}
		synchronized(set){
			set.add(item);
		}
	}
	
	public void unRegisterStartingSignalTarget(String name, Base item){
		Set<Base> set;
		synchronized(_startingSignalReferences){
			set = _startingSignalReferences.get(name);
			if(set == null){
				// Unregistering an unknown name still creates an empty set for it.
				set = new HashSet();
				_startingSignalReferences.put(name, set);
			}
		}
		synchronized(set){
			set.remove(item);
		}
	}
	
	public Collection<Base> getStartingSignalTarget(String name){
		Set<Base> set;
		synchronized(_startingSignalReferences){
			set = _startingSignalReferences.get(name);
		}
		if(set == null) return Collections.EMPTY_LIST;
		else{
			synchronized(set){
				// Returns a snapshot copy, so callers can iterate over it while others register or
				// unregister targets.
				return new ArrayList(set);
			}
		}
	}
}
