/*
 * One hook through which MainService passes a Configs code and its object.
 */
package com.garvavia.upload.main;

public interface UploadCallbackInterface {
	public abstract void refresh(Object... params);
}
