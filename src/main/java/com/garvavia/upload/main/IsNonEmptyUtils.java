/*
 * Null-safe checks that a list has elements or that a string has visible text.
 */
package com.garvavia.upload.main;

import java.util.List;

public class IsNonEmptyUtils {
	
	/**
	 * 检查List<E>是否为非空
	 * @param lst
	 * @return
	 */
	public static boolean isList(List<?> lst){
		if(lst!=null){
			if(lst.size()>0){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	/**
	 * 检查String是否为非空
	 * @param ss
	 * @return
	 */
	public static boolean isString(String ss){
		if(ss!=null){
			// A blank string, or one that trims to the word null, counts as empty: both " null "
			// and "   " give false.
			if(ss.trim()!=null&&!ss.trim().equals("null")){
				if(ss.trim().length()>0){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
}
