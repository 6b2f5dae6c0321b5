/*
 * Copies arrays, Lists and Maps with null elements and null map values removed, descending into
 * nested containers. The public methods keep an empty top-level result, while nested containers
 * that end up empty are dropped from their parent, so [1, null, [null], []] compacts to [1]. New
 * Lists and Maps come from Reflection.newInstance with the input's class. Anything that is not a
 * container is returned as is.
 */
package com.zenmemex.util;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class NullCompact {
	
	public static Object compactArray(Object object) {
		return compactArray(object, true);
	}
	
	/**
	 * Non-null elements are counted first to size a scratch array. Nested results can still
	 * vanish, so the filled part is copied into an array of exactly count elements with the same
	 * component type. Primitive arrays hold no nulls and come back as equal-length copies. A
	 * non-array argument gives null.
	 */
	private static Object compactArray(Object object, boolean keepEmpty) {
		Class type = object.getClass();
		if (type.isArray()) {
			int size = 0;
			int length = Array.getLength(object);
			for (int i=0; i<length; i++) {
				if (Array.get(object, i) != null) {
					size ++;
				}
			}
			if (size>0 || keepEmpty) {
				Class elementType = type.getComponentType();
				
				Object array = Array.newInstance(elementType, size);
				Object element;
				
				int count = 0;
				for (int i=0; i<length; i++) {
					element = Array.get(object, i);
					if (element != null) {
						element = compact(element, false);
						if (element!=null) {
							Array.set(array, count++, element);
						}
					}
				}
				
				if (!keepEmpty && count == 0) {
					return null;
				}
				
				Object newarray = Array.newInstance(elementType, count);
				for (int i=0; i<count; i++) {
					Array.set(newarray, i, Array.get(array, i));
				}
				return newarray;					
			}
		}
		return null;
	}
	
	public static <T extends List> T compactList(T list) {
		return compactList(list, true);
	}
	
	private static <T extends List> T compactList(T list, boolean keepEmpty) {
		T newlist = (T)Reflection.newInstance(list.getClass());
		// When no instance of the list's class can be made, the input is returned uncompacted,
		// nested nulls included.
		if (newlist == null) {
			//无法创建新的List实例时，返回原List
			return list;
		}
		
		Object entry;
		Iterator iter = list.iterator();
		while(iter.hasNext()) {
			entry = iter.next();
			if (entry !=null) {
				entry = compact(entry, false);
				if (entry!=null) {
					newlist.add(entry);
				}
			}
		}
		
		if (!keepEmpty && newlist.isEmpty()) {
			return null;
		}
		
		return newlist;
	}
	
	public static <T extends Map> T compactMap(T map) {
		return compactMap(map, true);
	}
	
	private static <T extends Map> T compactMap(T map, boolean keepEmpty) {
		T newmap = (T)Reflection.newInstance(map.getClass());
		if (newmap == null) {
			//无法创建新的Map实例时，返回原Map
			return map;
		}
		
		Object key, val;
		Iterator iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			key = entry.getKey();
			val = entry.getValue();
			// Entries are dropped by null value only, so a null key with a non-null value is kept.
			if (val!=null) {
				val = compact(val, false);
				if (val!=null) {
					newmap.put(key, val);
				}
			}
		}
		
		if (!keepEmpty && newmap.isEmpty()) {
			return null;
		}
		
		return newmap;
	}
	
	public static Object compact(Object obj) {
		return compact(obj, true);
	}
	
	/**
	 * obj must not be null because getClass would throw; the internal callers skip nulls before
	 * calling.
	 */
	private static Object compact(Object obj, boolean keepEmpty) {
		if (obj instanceof Map) {
			return compactMap((Map)obj, keepEmpty);
		} else if (obj.getClass().isArray()) {
			return compactArray(obj, keepEmpty);
		} else if (obj instanceof List) {
			return compactList((List)obj, keepEmpty);
		}
		
		return obj;
	}

}
